/*
 * Lets a placeholder configurer report the Properties it resolves placeholders with: each merge
 * passes the result, the bean name and this configurer to Application's
 * processNewSpringPropertiesBean through Reflection.
 */
package com.zenmemex.beans.factory.config;

import com.zenmemex.util.Application;
import com.zenmemex.util.Reflection;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.support.PropertiesLoaderSupport;

public class PropertyPlaceholderConfigurer extends org.springframework.beans.factory.config.PropertyPlaceholderConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesFactoryBean.class);

    private String beanName;

    /**
     * The name is copied here so mergeProperties can pass it on; it stays null if Spring never
     * sets it.
     */
    @Override
    public void setBeanName(String beanName) {
        super.setBeanName(beanName);
        this.beanName = beanName;
    }

    /**
     * Unlike the factory-bean version, this runs on every merge and passes the plain bean name as
     * the last argument, not an "&"-prefixed one.
     */
    @Override
    protected Properties mergeProperties() throws IOException {
        Properties properties = super.mergeProperties();
        logger.trace("PropertyPlaceholderConfigurer " + (beanName == null ? " unknown " : beanName) + " invoke processNewSpringPropertiesBean...");
        Reflection.invoke(Application.class, null, "processNewSpringPropertiesBean", new Class[]{Properties.class, String.class, PropertiesLoaderSupport.class, String.class}, new Object[]{properties, beanName, this, beanName});
        return properties;
    }
}
