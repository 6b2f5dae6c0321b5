package com.zenmemex.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RestUtil {

    /**
     * Builds the ObjectMapper of a WebApplication. The strategy is the name of a constant of
     * Jackson's PropertyNamingStrategies, such as SNAKE_CASE; an unknown name is refused.
     */
    public static ObjectMapper createObjectMapper(Boolean registerJaxb, String propertyNamingStrategy) {
        ObjectMapper objectMapper = new ObjectMapper();
        // Null or empty keeps Jackson's default naming, which uses the Java property names.
        if (propertyNamingStrategy != null && !propertyNamingStrategy.isEmpty()) {
            try {
                // getField finds only public fields and is case-sensitive, so "snake_case" is
                // refused; get(null) reads the static constant.
                objectMapper.setPropertyNamingStrategy((PropertyNamingStrategy)
                        PropertyNamingStrategies.class.getField(propertyNamingStrategy).get(null));
            } catch (NoSuchFieldException | IllegalAccessException ex) {
                throw new IllegalArgumentException("unknown propertyNamingStrategy: " + propertyNamingStrategy, ex);
            }
        }
        // Boolean.TRUE.equals treats null as false.
        if (Boolean.TRUE.equals(registerJaxb)) {
            objectMapper.registerModule(new JaxbAnnotationModule());
        }
        return objectMapper;
    }

    /**
     * Form URL encoding in UTF-8.
     */
    public static String urlEncode(String s) {
        try {
            // A space becomes "+", not "%20": "a b&c" gives "a+b%26c".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new IllegalStateException(ex);
        }
    }

    public static void destory() {
        // nothing is held here to release
    }

}
