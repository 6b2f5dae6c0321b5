/*
 * Adapts the shared Application property and message support to a servlet web application.
 * Injection callbacks record the root and latest web contexts, the session cookie name, and a map
 * from "SimpleClassName:methodName" to URL patterns built from the handler mapping. init() then
 * puts a UTF-8 string converter in place, applies the ObjectMapper and extra media types to the
 * JSON and XML converters and the JSON view, and publishes each named Properties entry plus the
 * resolved base URL as servlet context attributes. The instance, the cookie name and both base
 * URLs are static, so the last instance configured sets them for every caller. configureProperties
 * runs again when properties change, and the interceptor from getInterceptor evaluates per-request
 * attributes on each handled request.
 */
package com.zenmemex.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenmemex.format.html.FilteredHtmlAnnotationFormatterFactory;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.SessionCookieConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * Description: 表示一个web应用。</br>
 *
 */
public class WebApplication extends Application {
    private static final Logger logger = LoggerFactory.getLogger(WebApplication.class);
    /**
     * Assigned by setInstance and returned by getInstance; it is static, so a second instance
     * wired later replaces the first.
     */
    private static WebApplication INSTANCE;
    /**
     * Session cookie name read from the servlet context of the topmost web context. It is set only
     * on the first web context injection, and it is null when the container exposes no name.
     */
    private static String cookieName;
    private ServletContext servletContext;
    @Autowired(required = false)
    private RequestMappingHandlerAdapter requestMappingHandlerAdapter;
    /**
     * Keys are "SimpleClassName:methodName" and values are that handler's URL patterns. It is
     * filled once by setRequestMappingHandlerMapping and only read afterwards.
     */
    private final Map<String, String[]> urlMap = new HashMap<String, String[]>();
    @Autowired(required = false)
    private MappingJackson2JsonView mappingJackson2JsonView;
    /**
     * Extra media types added to the converters' defaults in init(). If these stay null, the
     * converters keep only their own types.
     */
    private MediaType[] jsonMediaTypes;
    private MediaType[] xmlMediaTypes;
    private ObjectMapper objectMapper;
    /**
     * Kept as a Boolean, so it stays null unless setRegisterJaxb is called, and init() passes it
     * to RestUtil as it stands.
     */
    private Boolean registerJaxb;
    private String propertyNamingStrategy;
    /**
     * Cookie name read from this instance's own servlet context, as opposed to the static
     * root-context cookieName.
     */
    private String servletCookieName;
    /**
     * baseURL holds only what setBaseURL supplied. effectiveBaseURL is the value actually served,
     * recomputed by configureProperties() from baseURL, then the "baseURL" property, then the
     * context path.
     */
    private static String baseURL;
    private static String effectiveBaseURL;

    /**
     * 获取BeanName为beanName的Properties实例。</br>
     *
     * @param applicationContext
     * @param beanName
     * @return Properties实例。
     */
    public static Properties getProperties(ApplicationContext applicationContext, String beanName) {
        // Each static overload from here on delegates unchanged to Application, so callers can use
        // WebApplication alone for property and message lookups.
        return Application.getProperties(applicationContext, beanName);
    }

    /**
     * 获取BeanName为beanName的Properties实例。</br>
     *
     * @param beanName beanName
     * @return Properties实例。
     */
    public static Properties getProperties(String beanName) {
        return Application.getProperties(beanName);
    }

    /**
     * 获取Properties中key值为propertyKey的值。</br>
     * 如果未找到，则返回null。</br>
     *
     * @param applicationContext applicationContext
     * @param beanName           beanName
     * @param propertyKey        propertyKey
     * @return String
     */
    public static String getPropertiesProperty(ApplicationContext applicationContext, String beanName, String propertyKey) {
        return Application.getPropertiesProperty(applicationContext, beanName, propertyKey);
    }

    /**
     * 获取Properties中key值为propertyKey的值。</br>
     * 如果未找到，则返回null。</br>
     *
     * @param beanName    beanName
     * @param propertyKey propertyKey
     * @return String
     */
    public static String getPropertiesProperty(String beanName, String propertyKey) {
        return Application.getPropertiesProperty(beanName, propertyKey);
    }

    /**
     * 获取Properties中key值为propertyKey的值。</br>
     * 如果未找到，则返回defaultPropertyValue。</br>
     *
     * @param applicationContext   applicationContext
     * @param beanName             beanName
     * @param propertyKey          propertyKey
     * @param defaultPropertyValue defaultPropertyValue
     * @return String
     */
    public static String getPropertiesProperty(ApplicationContext applicationContext, String beanName, String propertyKey, String defaultPropertyValue) {
        return Application.getPropertiesProperty(applicationContext, beanName, propertyKey, defaultPropertyValue);
    }

    /**
     * 获取Properties中key值为propertyKey的值。</br>
     * 如果未找到，则返回defaultPropertyValue。</br>
     *
     * @param beanName      beanName
     * @param propertyKey   propertyKey
     * @param defaultPropertyValue defaultPropertyValue
     * @return String
     */
    public static String getPropertiesProperty(String beanName, String propertyKey, String defaultPropertyValue) {
        return Application.getPropertiesProperty(beanName, propertyKey, defaultPropertyValue);
    }

    /**
     * 获取Properties中key值为propertyKey的值。</br>
     * 在applicationContext的所有BeanName为properties的Properties里进行查找。</br>
     * 如果未找到，则返回null。</br>
     *
     * @param applicationContext applicationContext
     * @param propertyKey        propertyKey
     * @return String
     */
    public static String getProperty(ApplicationContext applicationContext, String propertyKey) {
        return Application.getProperty(applicationContext, propertyKey);
    }

    /**
     * 获取Properties中key值为propertyKey的值。</br>
     * 在当前applicationContext的所有BeanName为properties的Properties里进行查找。</br>
     * 如果未找到，则返回null。</br>
     *
     * @param propertyKey propertyKey
     * @return String
     */
    public static String getProperty(String propertyKey) {
        return Application.getProperty(propertyKey);
    }

    /**
     * 获取Properties中key值为propertyKey的值。</br>
     * 在applicationContext的所有BeanName为properties的Properties里进行查找。</br>
     * 如果未找到，则返回defaultPropertyValue。</br>
     *
     * @param applicationContext   applicationContext
     * @param propertyKey          key
     * @param defaultPropertyValue 默认值
     * @return String
     */
    public static String getProperty(ApplicationContext applicationContext, String propertyKey, String defaultPropertyValue) {
        return Application.getProperty(applicationContext, propertyKey, defaultPropertyValue);
    }

    /**
     * 获取Properties中key值为propertyKey的值。</br>
     * 在当前applicationContext的所有BeanName为properties的Properties里进行查找。</br>
     * 如果未找到，则返回defaultPropertyValue。</br>
     *
     * @param propertyKey          key
     * @param defaultPropertyValue 默认值
     * @return String
     */
    public static String getProperty(String propertyKey, String defaultPropertyValue) {
        return Application.getProperty(propertyKey, defaultPropertyValue);
    }

    /**
     * 获取MessageSource。</br>
     *
     * @return MessageSource
     */
    public static MessageSource getMessageSource() {
        return Application.getMessageSource();
    }

    /**
     * 获取code所对应的消息。</br>
     *
     * @param code           code
     * @param args           args
     * @param defaultMessage defaultMessage
     * @return String
     */
    public static String getMessage(String code, Object[] args, String defaultMessage) {
        return Application.getMessage(code, args, defaultMessage);
    }

    /**
     * 获取code所对应的消息。</br>
     * 如果未找到，则返回code。</br>
     *
     * @param code code
     * @return String
     */
    public static String getMessage(String code) {
        return Application.getMessage(code);
    }

    /**
     * 获取code所对应的消息。</br>
     *
     * @param code code
     * @param args args
     * @return String
     */
    public static String getMessage(String code, Object[] args) {
        return Application.getMessage(code, args);
    }

    /**
     * Returns the context most recently passed to setApplicationContext. This class only ever
     * assigns web contexts there, and the cast relies on that.
     */
    public static WebApplicationContext getApplicationContext() {
        return (WebApplicationContext) Application.lastApplicationContext;
    }

    public static WebApplicationContext getRootApplicationContext() {
        return (WebApplicationContext) Application.rootApplicationContext;
    }

    @Autowired
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Contexts that are not configurable web contexts are ignored entirely; they change
        // neither the root nor the last context.
        if (applicationContext instanceof ConfigurableWebApplicationContext) {
            // The root is fixed once. Later injections from child contexts, such as a
            // DispatcherServlet context, reach only the branch below.
            if (Application.rootApplicationContext == null) { // 第一次调用时
                ConfigurableWebApplicationContext wac = (ConfigurableWebApplicationContext) applicationContext;
                ApplicationContext parent;
                // Climbs parents while they are still configurable web contexts, so a plain
                // non-web parent stops the climb. For example, servlet context -> root web context
                // -> plain parent stops at the root web context.
                while ((parent = wac.getParent()) != null && parent instanceof ConfigurableWebApplicationContext) {
                    wac = (ConfigurableWebApplicationContext) parent;
                }
                Application.rootApplicationContext = wac;
                // The static cookie name comes from the root's servlet context and is computed
                // only here, once.
                cookieName = getCookieName(wac.getServletContext());
            }
            this.applicationContext = applicationContext;
            // Every web injection overwrites this, so getApplicationContext() returns whichever
            // context was injected last.
            Application.lastApplicationContext = applicationContext;
        }
    }

    @Autowired
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
        // Resolved per instance, independently of the static name taken from the root context.
        this.servletCookieName = getCookieName(servletContext);
    }

    public static WebApplication getInstance() {
        return WebApplication.INSTANCE;
    }

    @Autowired
    public void setInstance(WebApplication instance) {
        // Registers the instance with the base class first, then keeps the typed reference for
        // getInstance().
        super.setInstance(instance);
        WebApplication.INSTANCE = instance;
    }

    public static String getCookieName() {
        return cookieName;
    }

    public String getServletCookieName() {
        return servletCookieName;
    }

    /**
     * Finds the session cookie name by probing the running container. Under Servlet 3 it asks
     * SessionCookieConfig, and if that reports no name it reads the container's configured name
     * through reflection. Without Servlet 3 it tries a vendor context class. It returns null when
     * no path yields a String.
     */
    private static String getCookieName(ServletContext sc) {
        boolean servlet3 = true;
        try {
            // Probing for the class decides the Servlet API level without calling any method that
            // could be missing at runtime.
            WebApplication.class.getClassLoader().loadClass("javax.servlet.SessionCookieConfig");
        } catch (ClassNotFoundException ex) {
            servlet3 = false;
        }
        String name = null;
        if (servlet3) {
            // The field-style name is tried first. If it yields null, the standard getter is tried
            // next.
            SessionCookieConfig sessionCookieConfig = (SessionCookieConfig) Reflection.invoke(sc, "sessionCookieConfig");
            if (sessionCookieConfig == null) {
                sessionCookieConfig = (SessionCookieConfig) Reflection.invoke(sc, "getSessionCookieConfig");
            }
            if (sessionCookieConfig != null) {
                name = sessionCookieConfig.getName();
                // The standard config returns null when no name was set explicitly, so the
                // container's own configured default name is looked up instead.
                if (name == null) {
                    try {
                        // This only applies when the config object is that container's class. A
                        // ClassNotFoundException simply means another container is running, and
                        // name stays null.
                        Class<?> tomcatConfigClass = WebApplication.class.getClassLoader().loadClass("org.apache.catalina.core.ApplicationSessionCookieConfig");
                        if (tomcatConfigClass.isAssignableFrom(sessionCookieConfig.getClass())) {
                            Object context = Reflection.getField(sessionCookieConfig, "context");
                            if (context != null) {
                                Object configuredName = Reflection.getField(context, "sessionCookieName");
                                if (configuredName != null && configuredName instanceof String) {
                                    name = (String) configuredName;
                                }
                            }
                        }
                    } catch (ClassNotFoundException ex) {
                        // ignore
                    }
                }
            }
        } else {
            // Pre-Servlet-3 path: the name is reached through the sessionContext, then configMgr,
            // then cookieName fields. Each null link ends the search with null.
            try {
                Class<?> weblogicContextClass = WebApplication.class.getClassLoader().loadClass("weblogic.servlet.internal.WebAppServletContext");
                if (weblogicContextClass.isAssignableFrom(sc.getClass())) {
                    Object context = Reflection.getField(sc, "sessionContext");
                    if (context != null) {
                        Object configMgr = Reflection.getField(context, "configMgr");
                        if (configMgr != null) {
                            Object configuredName = Reflection.getField(configMgr, "cookieName");
                            if (configuredName != null && configuredName instanceof String) {
                                name = (String) configuredName;
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException ex) {
                // ignore
            }
        }
        // May be null. Callers such as getCookieName() pass that null on unchanged.
        return name;
    }

    public static String getCookieValue(HttpServletRequest request, String name) {
        // getCookies() returns null when the request carries no cookies, so that case falls
        // through to null.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Matching is exact and case-sensitive. With duplicate names, the first cookie in
                // request order wins.
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public static void removeCookie(HttpServletResponse response, String name) {
        removeCookie(response, name, null, null, false);
    }

    public static void removeCookie(HttpServletResponse response, String name, String path, String domain, boolean httpOnly) {
        // Deletes by sending a same-named cookie with an empty value and max age 0. Path and
        // domain must match the original cookie, or the browser keeps it.
        Cookie cookie = new Cookie(name, "");
        // A null path defaults to "/". The one-argument overload passes null for path and domain
        // and false for httpOnly.
        cookie.setPath(path == null ? "/" : path);
        if (domain != null) {
            cookie.setDomain(domain);
        }
        cookie.setMaxAge(0);
        cookie.setHttpOnly(httpOnly);
        response.addCookie(cookie);
    }

    @Autowired
    public void setRequestMappingHandlerMapping(RequestMappingHandlerMapping rmhm) {
        // Turns every registered handler method into a lookup key. For example,
        // UserController.list mapped to "/users" becomes "UserController:list" -> ["/users"].
        Map<RequestMappingInfo, HandlerMethod> m = rmhm.getHandlerMethods();
        if (m != null) {
            for (Map.Entry<RequestMappingInfo, HandlerMethod> e : m.entrySet()) {
                HandlerMethod hm = e.getValue();
                String clazz = hm.getBeanType().getSimpleName();
                String method = hm.getMethod().getName();
                Set<String> patterns = e.getKey().getPatternsCondition().getPatterns();
                if (patterns != null) {
                    // Overloaded methods, or same-named controllers in different packages, produce
                    // the same key, and the later entry overwrites the earlier one.
                    urlMap.put(clazz + ":" + method, patterns.toArray(new String[0]));
                }
            }
        }
        // The check comes first so the string concatenation per pattern is skipped unless trace
        // logging is on.
        if (logger.isTraceEnabled()) {
            for (Map.Entry<String, String[]> e : urlMap.entrySet()) {
                String key = e.getKey();
                String[] value = e.getValue();
                for (String s : value) {
                    logger.trace(key + ": " + s);
                }
            }
        }
    }

    public String[] getActionUrl(String controllerAndMethod) {
        // Returns null for unknown keys. The argument must use the exact
        // "SimpleClassName:methodName" form built above.
        return urlMap.get(controllerAndMethod);
    }

    public void setBaseURL(String baseURL) {
        // effectiveBaseURL is set too, so getBaseURL() reflects the value before init().
        // configureProperties() later recomputes it from baseURL.
        WebApplication.baseURL = baseURL;
        WebApplication.effectiveBaseURL = baseURL;
    }

    public static String getBaseURL() {
        // Before init() this is null unless setBaseURL was called. After init() it holds the
        // explicit, property, or context-path value.
        return effectiveBaseURL;
    }

    @Autowired
    public void setFormattingConversionService(FormattingConversionService[] formattingConversionServices, WebApplicationContext applicationContext) {
        // Creates one formatter factory, autowired by type with dependency checking on, and
        // registers that same instance with every conversion service given.
        AutowireCapableBeanFactory acbf = applicationContext.getAutowireCapableBeanFactory();
        FilteredHtmlAnnotationFormatterFactory bean =
                (FilteredHtmlAnnotationFormatterFactory) acbf.createBean(FilteredHtmlAnnotationFormatterFactory.class, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, true);
        // An empty array still creates the bean, but registers it nowhere.
        for (FormattingConversionService formattingConversionService : formattingConversionServices) {
            formattingConversionService.addFormatterForFieldAnnotation(bean);
        }
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void setRegisterJaxb(boolean registerJaxb) {
        this.registerJaxb = registerJaxb;
    }

    public void setPropertyNamingStrategy(String propertyNamingStrategy) {
        this.propertyNamingStrategy = propertyNamingStrategy;
    }

    public void setJsonMediaTypes(String jsonMediaTypes) {
        // Accepts a comma-separated list. For example, "text/json, application/x-json" gives two
        // media types, which init() appends after the JSON converters' defaults.
        List<MediaType> mediaTypes = MediaType.parseMediaTypes(jsonMediaTypes);
        this.jsonMediaTypes = mediaTypes.toArray(new MediaType[0]);
    }

    public void setXmlMediaTypes(String xmlMediaTypes) {
        List<MediaType> mediaTypes = MediaType.parseMediaTypes(xmlMediaTypes);
        this.xmlMediaTypes = mediaTypes.toArray(new MediaType[0]);
    }

    /**
     * 获取系统的配置文件。</br>
     * 与<code>getProperties("siteConfig")</code>一样。</br>
     *
     * @return Properties
     */
    @Deprecated
    public static Properties getSiteConfig() {
        return getProperties("siteConfig");
    }

    /**
     * Replaces the first converter whose class is the same as, or a superclass of, the new
     * converter's class. It reuses that index so the converter keeps its place in the ordered list
     * Spring searches. If nothing matches, the new converter goes to the end. A null list is left
     * alone.
     */
    private static void setMessageConverter(List<HttpMessageConverter<?>> messageConverters, HttpMessageConverter<?> newMessageConverter) {
        if (messageConverters != null) {
            int size = messageConverters.size();
            for (int i = 0; i < size; i++) {
                HttpMessageConverter<?> messageConverter = messageConverters.get(i);
                // The test runs existing-class.isInstance(new), not the other way round. So a
                // subclass already in the list is not replaced by its superclass; the new one is
                // appended after it.
                if (messageConverter.getClass().isInstance(newMessageConverter)) {
                    messageConverters.remove(i);
                    messageConverters.add(i, newMessageConverter);
                    return;
                }
            }
            messageConverters.add(newMessageConverter);
        }
    }

    /**
     * Returns the first converter that is an instance of clazz, subclasses included, or null when
     * there is none or the list is null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getMessageConverter(List<HttpMessageConverter<?>> messageConverters, Class<T> clazz) {
        if (messageConverters != null) {
            for (HttpMessageConverter<?> messageConverter : messageConverters) {
                if (clazz.isInstance(messageConverter)) {
                    return (T) messageConverter;
                }
            }
        }
        return null;
    }

    /**
     * Collects every matching converter in list order. An empty list is returned, never null, so
     * the configure loops need no null check for it.
     */
    private static <T> List<T> getMessageConverters(List<HttpMessageConverter<?>> messageConverters, Class<T> clazz) {
        List<T> list = new ArrayList<T>();
        if (messageConverters != null) {
            for (HttpMessageConverter<?> messageConverter : messageConverters) {
                if (clazz.isInstance(messageConverter)) {
                    list.add((T) messageConverter);
                }
            }
        }
        return list;
    }

    /**
     * Sets the UTF-8 string converter inside a form converter's multipart part converters, so
     * string parts are read and written as UTF-8.
     */
    private static void configureFormHttpMessageConverter(FormHttpMessageConverter messageConverter) {
        if (messageConverter != null) {
            // partConverters is read by reflection. If it comes back null, setMessageConverter
            // leaves it unchanged.
            List<HttpMessageConverter<?>> partConverters = (List<HttpMessageConverter<?>>) Reflection.getField(messageConverter, "partConverters");
            setMessageConverter(partConverters, new StringHttpMessageConverter(Charset.forName("UTF-8")));
        }
    }

    private static void configureFormHttpMessageConverter(List<FormHttpMessageConverter> messageConverters) {
        if (messageConverters != null) {
            for (FormHttpMessageConverter messageConverter : messageConverters) {
                configureFormHttpMessageConverter(messageConverter);
            }
        }
    }

    /**
     * Always installs this.objectMapper. The media types are added after the converter's current
     * ones, so the defaults keep priority. For example, two defaults plus one configured type
     * gives three, in that order.
     */
    private void configureJackson2(MappingJackson2HttpMessageConverter messageConverter, MediaType... mediaTypes) {
        if (messageConverter != null) {
            messageConverter.setObjectMapper(this.objectMapper);
            // Null or empty extra types leave the supported list untouched.
            if (mediaTypes != null && mediaTypes.length > 0) {
                ArrayList<MediaType> supportedMediaTypes = new ArrayList<MediaType>();
                supportedMediaTypes.addAll(messageConverter.getSupportedMediaTypes());
                supportedMediaTypes.addAll(Arrays.asList(mediaTypes));
                messageConverter.setSupportedMediaTypes(supportedMediaTypes);
            }
        }
    }

    private void configureJackson2(List<MappingJackson2HttpMessageConverter> messageConverters, MediaType... mediaTypes) {
        if (messageConverters != null) {
            for (MappingJackson2HttpMessageConverter messageConverter : messageConverters) {
                configureJackson2(messageConverter, mediaTypes);
            }
        }
    }

    /**
     * Gives the JSON view a fixed UTF-8 content type and the same ObjectMapper as the converters,
     * so views and response bodies serialize alike.
     */
    private void configureJackson2(MappingJackson2JsonView jsonView) {
        if (jsonView != null) {
            jsonView.setContentType("application/json;charset=UTF-8");
            jsonView.setObjectMapper(this.objectMapper);
        }
    }

    /**
     * Same appending rule as for JSON, with no mapper involved. The converter only changes when at
     * least one extra type is given.
     */
    private static void configureJaxb2(Jaxb2RootElementHttpMessageConverter messageConverter, MediaType... mediaTypes) {
        if (messageConverter != null && mediaTypes != null && mediaTypes.length > 0) {
            ArrayList<MediaType> supportedMediaTypes = new ArrayList<MediaType>();
            supportedMediaTypes.addAll(messageConverter.getSupportedMediaTypes());
            supportedMediaTypes.addAll(Arrays.asList(mediaTypes));
            messageConverter.setSupportedMediaTypes(supportedMediaTypes);
        }
    }

    private static void configureJaxb2(List<Jaxb2RootElementHttpMessageConverter> messageConverters, MediaType... mediaTypes) {
        if (messageConverters != null) {
            for (Jaxb2RootElementHttpMessageConverter messageConverter : messageConverters) {
                configureJaxb2(messageConverter, mediaTypes);
            }
        }
    }

    /**
     * Evaluates one named Properties set against baseURL and a snapshot of servlet attributes. It
     * then publishes each key starting with the config prefix as a servlet attribute.
     */
    @SuppressWarnings("unchecked")
    private void configureProperties(Properties properties, String beanName, HashMap<String, Object> applicationScope) {
        HashMap<String, Object> webappScope = new HashMap<String, Object>();
        webappScope.put("baseURL", WebApplication.effectiveBaseURL);
        webappScope.put("applicationScope", applicationScope);
        // A null delegate is passed because the scope map is already filled before the call.
        Application.evalProperties(beanName, properties, webappScope, null);
        logger.trace(beanName + "=" + properties);
        {
            // For example, "webapp.config.setAttribute.theme=dark" becomes servlet attribute
            // "theme" with value "dark". A key equal to the bare prefix is skipped.
            final String PREFIX = "webapp.config.setAttribute.";
            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                String key = (String) e.getKey();
                if (!key.startsWith(PREFIX)) {
                    continue;
                }
                key = key.substring(PREFIX.length());
                if (key.isEmpty()) {
                    continue;
                }
                String value = e.getValue().toString();
                logger.debug(key + "=" + value);
                // Values are stored as Strings via toString(). An existing attribute of the same
                // name is overwritten on each run.
                servletContext.setAttribute(key, value);
            }
        }
    }

    /**
     * Resolves the effective base URL, publishes every named Properties set and the base URL as
     * servlet attributes, snapshots all servlet attributes, then evaluates each set against that
     * snapshot.
     */
    @SuppressWarnings("unchecked")
    private void configureProperties() {
        // Starts again from the explicit value on every run, so a changed "baseURL" property takes
        // effect on reload. For example, with nothing set and context path "/shop", the result is
        // "/shop".
        WebApplication.effectiveBaseURL = WebApplication.baseURL;
        if (WebApplication.effectiveBaseURL == null) {
            WebApplication.effectiveBaseURL = getProperty("baseURL");
            if (WebApplication.effectiveBaseURL == null) {
                WebApplication.effectiveBaseURL = servletContext.getContextPath();
            }
        }
        // Each Properties set is published under its bean name before the snapshot, so evaluation
        // can refer to the sets themselves.
        Map<String, Properties> propertiesMap = getNamedPropertiesMap();
        for (Map.Entry<String, Properties> propertiesMapEntry : propertiesMap.entrySet()) {
            servletContext.setAttribute(propertiesMapEntry.getKey(), propertiesMapEntry.getValue());
        }
        servletContext.setAttribute("baseURL", WebApplication.effectiveBaseURL);
        HashMap<String, Object> applicationScope = new HashMap<String, Object>();
        // The snapshot is taken once, so attributes set by one set's config prefix are not visible
        // to sets evaluated after it.
        Enumeration<String> attributes = servletContext.getAttributeNames();
        while (attributes.hasMoreElements()) {
            String name = attributes.nextElement();
            Object value = servletContext.getAttribute(name);
            applicationScope.put(name, value);
        }
        for (Map.Entry<String, Properties> e : propertiesMap.entrySet()) {
            configureProperties(e.getValue(), e.getKey(), applicationScope);
        }
    }

    /**
     * The order matters: the ObjectMapper must exist before the converters and the JSON view
     * receive it, and configureProperties() runs last.
     */
    @PostConstruct
    @Override
    public void init() {
        super.init();
        // An injected ObjectMapper takes precedence. Otherwise one is built from registerJaxb and
        // propertyNamingStrategy, which must be set before init().
        if (this.objectMapper == null) {
            this.objectMapper = RestUtil.createObjectMapper(this.registerJaxb, this.propertyNamingStrategy);
        }
        // The adapter is optional. Without it, only the JSON view and the properties are
        // configured.
        if (this.requestMappingHandlerAdapter != null) {
            List<HttpMessageConverter<?>> messageConverters = requestMappingHandlerAdapter.getMessageConverters();
            // Replaces the adapter's string converter in place. If there is none, a UTF-8 one is
            // appended at the end.
            setMessageConverter(messageConverters, new StringHttpMessageConverter(Charset.forName("UTF-8")));
            configureFormHttpMessageConverter(getMessageConverter(messageConverters, FormHttpMessageConverter.class));
            // Every Jackson converter in the list is configured, not only the first one.
            configureJackson2(getMessageConverters(messageConverters, MappingJackson2HttpMessageConverter.class), this.jsonMediaTypes);
            configureJaxb2(getMessageConverters(messageConverters, Jaxb2RootElementHttpMessageConverter.class), this.xmlMediaTypes);
        }
        // A missing JSON view is tolerated, because configureJackson2 checks for null.
        configureJackson2(this.mappingJackson2JsonView);
        configureProperties();
    }

    /**
     * Republishes the servlet attributes before the base class handles the change, so any
     * listeners it notifies already see the refreshed values.
     */
    @Override
    protected void onPropertiesChanged(List<PropertiesEntry> changed) {
        configureProperties();
        super.onPropertiesChanged(changed);
    }

    public static String getRequestURL(HttpServletRequest request) {
        // A non-empty X-Request-URL header is returned as it stands. Otherwise the URL is rebuilt.
        // For example, a request to /app/list with query page=2 gives ".../app/list?page=2".
        String requestURL = request.getHeader("X-Request-URL");
        if (requestURL == null || requestURL.length() == 0) {
            requestURL = request.getRequestURL().toString();
            String queryString = request.getQueryString();
            if (queryString != null) {
                requestURL += ("?" + queryString);
            }
        }
        return requestURL;
    }

    /**
     * A non-empty X-Real-IP header is returned unchanged. Otherwise the socket peer address is
     * used.
     */
    public static String getRemoteAddr(HttpServletRequest request) {
        String remoteAddr = request.getHeader("X-Real-IP");
        if (remoteAddr == null || remoteAddr.length() == 0) {
            remoteAddr = request.getRemoteAddr();
        }
        return remoteAddr;
    }

    /**
     * Prefers the context that DispatcherServlet stores on the request, then falls back to
     * Spring's lookup. It throws IllegalStateException when neither finds one.
     */
    public static WebApplicationContext getWebApplicationContext(HttpServletRequest request) {
        WebApplicationContext webApplicationContext = (WebApplicationContext) request.getAttribute(RequestContext.WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        if (webApplicationContext == null) {
            webApplicationContext = RequestContextUtils.findWebApplicationContext(request, request.getServletContext());
            if (webApplicationContext == null) {
                throw new IllegalStateException("No WebApplicationContext found: not in a DispatcherServlet request and no ContextLoaderListener registered?");
            }
        }
        return webApplicationContext;
    }

    /**
     * Returns a new interceptor on each call. preHandle always returns true, so it adds request
     * attributes and never blocks a request.
     */
    public static HandlerInterceptorAdapter getInterceptor() {
        return new HandlerInterceptorAdapter() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
                // These attributes are set before any evaluation, so they are included in the
                // requestScope snapshot below.
                request.setAttribute("x_real_ip", getRemoteAddr(request));
                request.setAttribute("x_request_url", getRequestURL(request));
                // The properties map is taken from the request's own context on every request, so
                // reloaded values are used.
                Map<String, Properties> propertiesMap = Application.getPropertiesMap(getWebApplicationContext(request));
                HashMap<String, Object> webappScope = new HashMap<String, Object>();
                for (Map.Entry<String, Properties> e : propertiesMap.entrySet()) {
                    Properties properties = e.getValue();
                    // Collects the attribute names this set wants. Sets without any such key are
                    // skipped before any scope building or evaluation.
                    List<String> attrsProperties = new ArrayList<String>();
                    {
                        final String PREFIX = "webapp.request.setAttribute.";
                        for (Map.Entry<Object, Object> property : properties.entrySet()) {
                            String key = property.getKey().toString();
                            if (!key.startsWith(PREFIX)) {
                                continue;
                            }
                            key = key.substring(PREFIX.length());
                            if (key.isEmpty()) {
                                continue;
                            }
                            attrsProperties.add(key);
                        }
                    }
                    if (attrsProperties.isEmpty()) {
                        continue;
                    }
                    // Evaluation runs on a copy, and the values are read back from it below,
                    // leaving the set's shared Properties untouched by this request.
                    properties = new Properties();
                    properties.putAll(e.getValue());
                    // fills the shared scope map lazily, only once per request
                    EvalPropertiesPrepareDelegate delegate = new EvalPropertiesPrepareDelegate() {
                        @Override
                        public void prepare(Map<String, ? extends Object> propertiesMap) {
                            // The snapshot is taken at the first prepare call in this request.
                            // Request attributes set later, including those set below for earlier
                            // sets, are not added to it.
                            if (webappScope.isEmpty()) {
                                HashMap<String, Object> applicationScope = new HashMap<String, Object>();
                                Enumeration<String> applicationAttributes = request.getServletContext().getAttributeNames();
                                while (applicationAttributes.hasMoreElements()) {
                                    String name = applicationAttributes.nextElement();
                                    Object value = request.getServletContext().getAttribute(name);
                                    applicationScope.put(name, value);
                                }
                                HashMap<String, Object> sessionScope = new HashMap<String, Object>();
                                // getSession() creates a session when none exists, so the first
                                // evaluation in a request without a session starts one.
                                Enumeration<String> sessionAttributes = request.getSession().getAttributeNames();
                                while (sessionAttributes.hasMoreElements()) {
                                    String name = sessionAttributes.nextElement();
                                    Object value = request.getSession().getAttribute(name);
                                    sessionScope.put(name, value);
                                }
                                HashMap<String, Object> requestScope = new HashMap<String, Object>();
                                Enumeration<String> requestAttributes = request.getAttributeNames();
                                while (requestAttributes.hasMoreElements()) {
                                    String name = requestAttributes.nextElement();
                                    Object value = request.getAttribute(name);
                                    requestScope.put(name, value);
                                }
                                // baseURL is read from the servlet attribute that
                                // configureProperties() published, not from the static field.
                                webappScope.put("baseURL", request.getServletContext().getAttribute("baseURL"));
                                webappScope.put("applicationScope", applicationScope);
                                webappScope.put("sessionScope", sessionScope);
                                webappScope.put("requestScope", requestScope);
                            }
                        }
                    };
                    // The webappScope map is shared by every set in this request. The delegate
                    // fills it only when it is still empty.
                    Application.evalProperties(e.getKey(), properties, webappScope, delegate);
                    for (String attr : attrsProperties) {
                        // Each attribute takes the evaluated value of its prefixed key.
                        // getProperty yields null if that value is not a String, and null is then
                        // set on the request.
                        String value = properties.getProperty("webapp.request.setAttribute." + attr);
                        request.setAttribute(attr, value);
                        logger.debug(attr + "=" + value);
                    }
                }
                // Returning true lets the handler chain continue whatever was or was not set.
                return true;
            }
        };
    }
}
