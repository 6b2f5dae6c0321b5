/*
 * Loads and holds named sets of properties for the application and serves them through static
 * lookups. When the class loads, it reads a config file chosen by a system property, merges its
 * profile variants and "app.config.include" files, and resolves EL expressions. It then loads each
 * file listed under "app.config.load." keys. When Spring injects an instance,
 * setPropertiesFactoryBeans wraps each properties bean of the context and its parents in an entry
 * and adds that entry to a per-context named map. refreshProperties reloads every entry that read
 * a given path, copies the new values into the same Properties objects, re-evaluates expressions
 * and notifies Application beans and the root context. The class also keeps the current context,
 * the message source and the instance for static access.
 */
package com.zenmemex.util;

import com.zenmemex.beans.factory.config.PropertiesChangedEvent;
import com.zenmemex.beans.factory.config.PropertyPlaceholderConfigurer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.PropertiesPersister;

public class Application {

    private static final Logger logger = LoggerFactory.getLogger(Application.class);

    /**
     * Probes for the optional ZooKeeper and EL libraries, and lists classpath URLs when it is a
     * URLClassLoader.
     */
    private final static ClassLoader classLoader = Application.class.getClassLoader();

    /**
     * Resolves every location string used here: the config file, includes, "app.config.load."
     * values and paths passed to getProperties.
     */
    private static final ResourceLoader resourceLoader = new DefaultResourceLoader();

    /**
     * Passed to PropertiesLoaderUtils.fillProperties together with a UTF-8 EncodedResource, so
     * files are read as UTF-8.
     */
    private static final PropertiesPersister propertiesPersister = new DefaultPropertiesPersister();

    /**
     * Filled once during static initialisation. Each name causes a "name-profile.properties"
     * variant to be merged on every later load and refresh. getActiveProfiles hands out this same
     * list.
     */
    private static final List<String> activeProfiles = new ArrayList<>();

    /**
     * Properties entries loaded from a path, keyed by that path.
     */
    private static final Map<String, DefaultPropertiesEntry> pathPropertiesEntryMap = new ConcurrentHashMap<>();

    /**
     * Properties entries backed by Spring properties beans, keyed by bean.
     */
    private static final Map<PropertiesLoaderSupport, SpringPropertiesEntry> beanPropertiesEntryMap = new ConcurrentHashMap<>();

    /**
     * Holds the config set under its config name and each "app.config.load." set under its suffix.
     * Insertion order decides which set getProperty searches first.
     */
    private static final Map<String, Properties> globalNamedPropertiesMap = new LinkedHashMap<>();

    /**
     * Maps each context to the named map that setPropertiesFactoryBeans built for it. A context
     * already present here is skipped on later calls, and refreshProperties re-evaluates and
     * notifies every context listed.
     */
    private static final Map<ApplicationContext, Map<String, Properties>> springNamedPropertiesMap = new ConcurrentHashMap<>();

    /**
     * Seeded lazily from the global map. This same instance is stored in springNamedPropertiesMap,
     * so bean sets added here are seen by the static lookups.
     */
    protected final Map<String, Properties> contextNamedPropertiesMap = new LinkedHashMap<>();

    /**
     * Cache of parsed EL expressions.
     */
    private static final Map<String, StandardELContext.ValueExpressionWithVariables> valueExpressionWithVariablesMap = new ConcurrentHashMap<>();

    /**
     * True only if both the ZooKeeper client class and the factory class load. Locations starting
     * with "zk:/" are read only when it is true; otherwise an error is logged.
     */
    private static boolean haveZooKeeper = false;

    /**
     * getProperties(String) is invoked on this class reflectively with a null target, that is, as
     * a static method.
     */
    private static Class zkPropertiesFactoryClass;

    /**
     * When false, evalProperties returns at once and expressions stay in the values as written.
     */
    private static boolean haveEL = false;

    /**
     * Set only once, by the first configurable context passed to setApplicationContext.
     * refreshProperties publishes PropertiesChangedEvent to it.
     */
    protected static ApplicationContext rootApplicationContext;

    /**
     * Overwritten by each configurable context that is injected; getApplicationContext returns the
     * latest one.
     */
    protected static ApplicationContext lastApplicationContext;

    protected ApplicationContext applicationContext;

    private static MessageSource messageSource;

    private static Application INSTANCE;

    static {
        // The library flags must be set before initConfigProperties runs, because loading checks
        // haveZooKeeper and evaluation checks haveEL.
        try {
            haveZooKeeper = classLoader.loadClass("org.apache.zookeeper.ZooKeeper") != null;
            zkPropertiesFactoryClass = classLoader.loadClass("com.zenmemex.beans.factory.config.ZkPropertiesFactory");
        } catch (ClassNotFoundException e) {
            haveZooKeeper = false;
        }
        try {
            haveEL = classLoader.loadClass("javax.el.ELContext") != null;
        } catch (ClassNotFoundException e) {
            haveEL = false;
            logger.error("EL library not found!");
        }
        // The scan only feeds trace logging; its result is discarded.
        if (logger.isDebugEnabled()) {
            listClassPathProperties();
        }
        initConfigProperties();
    }

    /**
     * One loaded set. properties is the live object handed to callers. additions holds keys set by
     * code that must survive a reload. relations lists the path of every file read into the set,
     * including includes and profile files, and refreshProperties matches against it.
     */
    public static abstract class PropertiesEntry {

        String name;

        Properties properties = new Properties();

        Properties additions = new Properties();

        final List<String> relations = new ArrayList<>();

        /**
         * The private constructor limits subclasses to the nested entry types.
         */
        private PropertiesEntry() {
        }

        /**
         * Stores the resourceToPath form, which is what refreshProperties compares against. A path
         * already present is not added twice.
         */
        public void addRelations(Resource resource) {
            if (resource != null) {
                String path = Application.resourceToPath(resource);
                synchronized (relations) {
                    if (!relations.contains(path)) {
                        relations.add(path);
                    }
                }
            }
        }

        public void addRelations(Resource[] resources) {
            if (resources != null) {
                synchronized (relations) {
                    for (Resource resource : resources) {
                        if (resource != null) {
                            String path = Application.resourceToPath(resource);
                            if (!relations.contains(path)) {
                                relations.add(path);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Requires an exact string match with the stored resourceToPath form.
         */
        public boolean hasRelation(String path) {
            return relations.contains(path);
        }

        /**
         * Passes the entry's own name, so an expression can reach this set by its name as well as
         * by its bare keys.
         */
        public void evalProperties(Map<String, Properties> propertiesMap) {
            Application.evalProperties(name, properties, propertiesMap, null);
        }

    }

    /**
     * location is read again on every refresh that matches one of the entry's relations.
     */
    private static class DefaultPropertiesEntry extends PropertiesEntry {

        final Resource location;

        private DefaultPropertiesEntry(String name, Resource location) {
            super();
            this.name = name;
            this.location = location;
        }

    }

    /**
     * Wraps a Spring properties bean. It reads the bean's private locations, localOverride and
     * localProperties fields reflectively. savedProperties is a copy of what the bean produced at
     * registration, and a refresh starts again from that copy.
     */
    private static class SpringPropertiesEntry extends PropertiesEntry {

        String beanName;

        PropertiesLoaderSupport bean;

        Resource[] locations;

        boolean localOverride;

        Properties[] localProperties;

        Properties savedProperties;

        private SpringPropertiesEntry(String beanName,
                                      PropertiesLoaderSupport bean, Properties properties) {
            super();
            this.beanName = beanName;
            this.bean = bean;
            this.locations = (Resource[]) Reflection.getField(bean, "locations");
            this.localOverride = (boolean) Reflection.getField(bean, "localOverride");
            if (this.localOverride) {
                this.localProperties = (Properties[]) Reflection.getField(bean, "localProperties");
            }
            // The copy is taken before mergeProperties changes the bean's object in place, so a
            // refresh does not apply the merged values twice.
            this.savedProperties = new Properties();
            if (properties != null) {
                this.savedProperties.putAll(properties);
            }
            // The bean's own locations become relations, so a refresh of any of them reloads this
            // entry.
            super.addRelations(this.locations);
        }

        /**
         * Within this method, only locations beginning with "zk:/" are read as files. Expressions
         * and includes are handled next, then each location's profile variants. Local properties
         * go last when localOverride is set, so they win. For example, a location db.properties
         * with profile dev merges db-dev.properties, and a local value then overrides both.
         */
        void mergeProperties(Properties properties) {
            if (locations != null) {
                for (Resource location : locations) {
                    String path = Application.resourceToPath(location);
                    if (path != null && path.startsWith("zk:/")) {
                        if (haveZooKeeper) {
                            Properties p = (Properties) Reflection.invoke(
                                    zkPropertiesFactoryClass, null, "getProperties",
                                    new Class[] { String.class }, new Object[] { path }
                            );
                            if (p != null) {
                                properties.putAll(p);
                            }
                        } else {
                            logger.error("ZooKeeper library not found!");
                        }
                    }
                }
            }
            Application.afterLoadProperties(properties, this);
            if (locations != null) {
                for (Resource location : locations) {
                    if (location != null) {
                        for (String profile : activeProfiles) {
                            Application.mergeProfileProperties(properties, location, profile, this);
                        }
                    }
                }
            }
            if (localOverride && localProperties != null) {
                for (Properties p : localProperties) {
                    properties.putAll(p);
                }
            }
        }

    }

    /**
     * Splits on commas, semicolons and whitespace; separators inside double quotes are kept.
     */
    private static String[] split(String source) {
        // Example: `a.properties, "b c.properties";d` gives ["a.properties", "b c.properties",
        // "d"]. The quotes are dropped, and the space inside them is kept.
        List<String> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean seenQuotation = false;
        for (int i = 0, len = source.length(); i < len; i++) {
            char ch = source.charAt(i);
            switch (ch) {
                case ' ':
                case '\t':
                    // Whitespace seen while the buffer is empty is skipped. Otherwise it falls
                    // through and acts like a comma.
                    if (sb.length() == 0) {
                        break;
                    }
                case ',':
                case ';':
                    if (seenQuotation) {
                        sb.append(ch);
                    } else {
                        String s = sb.toString().trim();
                        if (!s.isEmpty()) {
                            list.add(s);
                        }
                        sb.setLength(0);
                    }
                    break;
                case '"':
                    seenQuotation = !seenQuotation;
                    break;
                default:
                    sb.append(ch);
            }
        }
        String s = sb.toString().trim();
        if (!s.isEmpty()) {
            list.add(s);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns an empty list when the class loader is not a URLClassLoader. Directory URLs are
     * scanned recursively, ".jar" URLs by entry name, and other URLs are ignored.
     */
    private static List<String> listClassPathProperties() {
        List<String> list = new ArrayList<String>();
        if (classLoader instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader)classLoader).getURLs();
            // The separator is only used to join the URLs for the trace message.
            String sep = System.getProperty("os.name").toLowerCase().contains("windows")? ";": ":";
            if (logger.isTraceEnabled()) {
                StringBuilder sb = new StringBuilder();
                for (URL url : urls) {
                    if (sb.length() > 0) {
                        sb.append(sep);
                    }
                    sb.append(url);
                }
                logger.trace("classpath: " + sb.toString());
            }
            for (URL url : urls) {
                try {
                    URI uri = URIUtil.toURI(url);
                    File file = URIUtil.toFile(uri);
                    String uriString = uri.toString();
                    if (file.isDirectory()) {
                        searchPropertiesInDirectory(uriString, file, list);
                    } else if (uriString.endsWith(".jar")) {
                        searchPropertiesInJar(file, list);
                    }
                } catch (URISyntaxException ex) {
                    logger.error("url: " + url.toString() + " URISyntaxException: " + ex.getMessage(), ex);
                }
            }
            if (logger.isDebugEnabled()) {
                for (String propertiesFile : list) {
                    if (propertiesFile != null) {
                        logger.trace(propertiesFile);
                    }
                }
            }
        }
        return list;
    }

    /**
     * base is the root URI of the classpath, removed from each file URI to give a
     * classpath-relative name. For example, base file:/app/classes/ and file
     * file:/app/classes/a/b.properties give a/b.properties. A name already in the list is not
     * added again.
     */
    private static void searchPropertiesInDirectory(String base, File dir, List<String> list) {
        // listFiles returns null for an unreadable directory, which is then skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    searchPropertiesInDirectory(base, file, list);
                } else {
                    String fileURI = file.toURI().toString();
                    if (fileURI.endsWith(".properties")) {
                        if (fileURI.startsWith(base)) {
                            fileURI = fileURI.substring(base.length());
                            boolean exist = false;
                            for (String item : list) {
                                if (fileURI.equals(item)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                list.add(fileURI);
                            }
                        } else {
                            logger.warn(fileURI + " not startsWith " + base);
                        }
                    }
                }
            }
        }
    }

    /**
     * Jar entry names are already relative to the jar root. An IOException is logged, and names
     * found before it stay in the list.
     */
    private static void searchPropertiesInJar(File file, List<String> list) {
        try (JarFile jar = new JarFile(file)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.endsWith(".properties")) {
                    boolean exist = false;
                    for (String item : list) {
                        if (name.equals(item)) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        list.add(name);
                    }
                }
            }
        } catch (IOException ex) {
            logger.error("file: " + file.toString() + " IOException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds the startup config set. It picks the file, resolves the active profiles and merges
     * their variants. It then records the keys it derives as additions, evaluates the set and
     * loads each "app.config.load." file as its own named set.
     */
    private static void initConfigProperties() {
        String app_config_properties = System.getProperty("app.config.properties");
        // With no system property set, the file is config.properties, resolved through
        // resourceLoader.
        if (app_config_properties == null || app_config_properties.isEmpty()) {
            app_config_properties = "config.properties";
        }
        Resource configLocation = resourceLoader.getResource(app_config_properties);
        DefaultPropertiesEntry propertiesEntry = new DefaultPropertiesEntry("config", configLocation);
        Properties properties = loadProperties(configLocation, propertiesEntry);
        propertiesEntry.properties = properties;
        String app_profiles_active = System.getProperty("app.profiles.active");
        // Profile sources are checked in order: the app.profiles.active system property, the same
        // key in the config file, the spring.profiles.active system property, then
        // spring.profiles.active from application.properties on the classpath.
        if (app_profiles_active == null || app_profiles_active.isEmpty()) {
            app_profiles_active = properties.getProperty("app.profiles.active");
            // A value that still contains "${" or "#{" is an unreplaced build placeholder. It is
            // dropped from the set and the next source is tried.
            if (app_profiles_active != null && (app_profiles_active.contains("${") || app_profiles_active.contains("#{"))) {
                logger.error("app.profiles.active: " + app_profiles_active + " is not valid. maven profile not work?");
                properties.remove("app.profiles.active");
                app_profiles_active = null;
            }
        }
        if (app_profiles_active == null || app_profiles_active.isEmpty()) {
            app_profiles_active = System.getProperty("spring.profiles.active");
            if (app_profiles_active == null || app_profiles_active.isEmpty()) {
                // If application.properties cannot be read, the IOException is ignored and no
                // profiles are active unless an earlier source gave some.
                try {
                    app_profiles_active = PropertiesLoaderUtils.loadAllProperties("application.properties")
                            .getProperty("spring.profiles.active");
                } catch (IOException ex) {
                }
            }
        }
        if (app_profiles_active != null && !app_profiles_active.isEmpty()) {
            // For example, "dev, local" adds dev and then local and merges config-dev.properties
            // and then config-local.properties, so later profiles override earlier ones. This
            // happens before the load keys are read, so profile files can add or change
            // "app.config.load." entries.
            String[] arr = app_profiles_active.split(",");
            for (String s : arr) {
                s = s.trim();
                if (!s.isEmpty()) {
                    activeProfiles.add(s);
                    mergeProfileProperties(properties, configLocation, s, propertiesEntry);
                }
            }
        }
        String app_config_name = System.getProperty("app.config.name");
        if (app_config_name == null || app_config_name.isEmpty()) {
            app_config_name = properties.getProperty("app.config.name");
            if (app_config_name == null || app_config_name.isEmpty()) {
                app_config_name = "config";
            }
        }
        // Each derived key is written to additions as well, because a refresh rebuilds the set
        // from the file and then puts the additions back.
        properties.setProperty("app.config.properties", app_config_properties);
        propertiesEntry.additions.setProperty("app.config.properties", app_config_properties);
        if (app_profiles_active != null && !app_profiles_active.isEmpty()) {
            properties.setProperty("app.profiles.active", app_profiles_active);
            propertiesEntry.additions.setProperty("app.profiles.active", app_profiles_active);
        }
        properties.setProperty("app.config.name", app_config_name);
        propertiesEntry.additions.setProperty("app.config.name", app_config_name);
        // The name is set before evaluation so expressions in the file can refer to this set by
        // that name.
        propertiesEntry.name = app_config_name;
        propertiesEntry.evalProperties(null);
        // Keyed by the raw setting, so getProperties("config.properties") returns this same entry
        // instead of loading the file again.
        pathPropertiesEntryMap.put(app_config_properties, propertiesEntry);
        globalNamedPropertiesMap.put(app_config_name, properties);
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            if (!key.startsWith("app.config.load.")) {
                continue;
            }
            // 16 is the length of "app.config.load.". For example,
            // app.config.load.db=db.properties gives a set named db. Each such set is loaded with
            // the active profiles and evaluated on its own.
            key = key.substring(16);
            if (key.isEmpty()) {
                continue;
            }
            String value = entry.getValue().toString();
            if (!value.isEmpty()) {
                Resource resource = resourceLoader.getResource(value);
                DefaultPropertiesEntry loadPropertiesEntry = new DefaultPropertiesEntry(key, resource);
                loadPropertiesEntry.properties = loadProperties(resource, activeProfiles, loadPropertiesEntry);
                loadPropertiesEntry.evalProperties(null);
                pathPropertiesEntryMap.put(value, loadPropertiesEntry);
                globalNamedPropertiesMap.put(key, loadPropertiesEntry.properties);
            }
        }
    }

    /**
     * ClassPathResource and FileSystemResource give their path through getters. Other types have a
     * private "path" field read reflectively. If that yields null, toString is used and a warning
     * is logged. refreshProperties callers must pass this same form.
     */
    private static String resourceToPath(Resource resource) {
        String path;
        if (resource instanceof ClassPathResource) {
            path = ((ClassPathResource) resource).getPath();
        } else if (resource instanceof FileSystemResource) {
            path = ((FileSystemResource) resource).getPath();
        } else {
            path = (String) Reflection.getField(resource, "path");
        }
        if (path == null) {
            path = resource.toString();
            logger.warn("resource " + path + " unable get path.");
        }
        return path;
    }

    /**
     * A null location gives an empty set and records no relation. The path is recorded as a
     * relation before reading. A "zk:/" path goes to the ZooKeeper factory; any other path is read
     * with fillProperties.
     */
    private static Properties loadProperties(Resource location, PropertiesEntry propertiesEntry) {
        Properties properties = new Properties();
        if (location != null) {
            propertiesEntry.addRelations(location);
            String path = resourceToPath(location);
            if (path != null && path.startsWith("zk:/")) {
                if (haveZooKeeper) {
                    Properties p = (Properties) Reflection.invoke(
                            zkPropertiesFactoryClass, null, "getProperties",
                            new Class[] { String.class }, new Object[] { path }
                    );
                    if (p != null) {
                        properties.putAll(p);
                    }
                } else {
                    logger.error("ZooKeeper library not found!");
                }
            } else {
                Reflection.invoke(
                        PropertiesLoaderUtils.class, null, "fillProperties",
                        new Class[] {
                                Properties.class, EncodedResource.class, PropertiesPersister.class
                        }, new Object[] {
                                properties, new EncodedResource(location, "UTF-8"), propertiesPersister
                        }
                );
            }
            // Includes found here call back into this method with the same entry, so their paths
            // become relations of that entry too.
            afterLoadProperties(properties, propertiesEntry);
        }
        return properties;
    }

    /**
     * The profile variants are merged after the base file, so their values override it.
     */
    private static Properties loadProperties(Resource location, List<String> profiles, PropertiesEntry propertiesEntry) {
        Properties properties = loadProperties(location, propertiesEntry);
        for (String profile : profiles) {
            mergeProfileProperties(properties, location, profile, propertiesEntry);
        }
        return properties;
    }

    /**
     * Evaluates expressions and loads the files listed in "app.config.include".
     */
    private static void afterLoadProperties(Properties properties, PropertiesEntry propertiesEntry) {
        // Evaluation runs first so the include list itself may contain expressions.
        evalProperties(null, properties, null, null);
        String include = properties.getProperty("app.config.include");
        if (include != null) {
            // Removed so the key is not in the result and is not processed again when the caller
            // merges sets.
            properties.remove("app.config.include");
            if (!include.isEmpty()) {
                String[] arr = split(include);
                for (String s : arr) {
                    Properties p = loadProperties(resourceLoader.getResource(s), propertiesEntry);
                    // Included values are put last, so they override the including file's values
                    // for the same key.
                    properties.putAll(p);
                }
            }

        }
    }

    /**
     * Merges "name-profile.properties" next to the given location into the properties.
     */
    private static void mergeProfileProperties(Properties properties, Resource location,
                                               String profile, PropertiesEntry propertiesEntry) {
        // For example, location conf/db.properties with profile dev loads conf/db-dev.properties
        // through createRelative. pos > 0 skips names without text before ".properties" and files
        // with other extensions. An IOException from createRelative is logged and that profile is
        // skipped.
        if (profile != null && !profile.isEmpty()) {
            String filename = location.getFilename();
            if (filename != null && !filename.isEmpty()) {
                int pos = filename.lastIndexOf(".properties");
                if (pos > 0) {
                    filename = filename.substring(0, pos) + "-" + profile + ".properties";
                    try {
                        properties.putAll(loadProperties(location.createRelative(filename), propertiesEntry));
                    } catch (IOException ex) {
                        if (logger.isWarnEnabled()) {
                            logger.warn("Could not load properties from " + location + ": " + ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses double-checked caching under a lock on the cache map. Null results are not cached, so a
     * string that is not an expression is parsed again on every call.
     */
    private static StandardELContext.ValueExpressionWithVariables checkExpression(String expression) {
        StandardELContext.ValueExpressionWithVariables expressionWithVariables = valueExpressionWithVariablesMap.get(expression);
        if (expressionWithVariables == null) {
            synchronized (valueExpressionWithVariablesMap) {
                expressionWithVariables = valueExpressionWithVariablesMap.get(expression);
                if (expressionWithVariables == null) {
                    expressionWithVariables = StandardELContext.checkExpression(expression);
                    if (expressionWithVariables != null) {
                        valueExpressionWithVariablesMap.put(expression, expressionWithVariables);
                    }
                }
            }
        }
        return expressionWithVariables;
    }

    /**
     * Called once per evalProperties call, only when a map is passed and some value needs a
     * context, before the map's sets are added to it.
     */
    protected interface EvalPropertiesPrepareDelegate {

        void prepare(Map<String, ? extends Object> propertiesMap);

    }

    /**
     * Resolves EL expressions in property values, re-evaluating each value at most 10 times.
     */
    protected static void evalProperties(String name, Properties properties,
                                         Map<String, ? extends Object> propertiesMap,
                                         EvalPropertiesPrepareDelegate prepareDelegate) {
        // Values are trimmed before parsing. A result that equals its input is not written back,
        // so the stored text keeps its whitespace.
        if (!haveEL) {
            return;
        }
        // The context is built only once a value with variables appears, and it is then reused for
        // all keys. It holds the passed named sets, then this set under its name, then this set's
        // own keys as variables.
        StandardELContext ctx = null;
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            Object value = entry.getValue().toString().trim();
            int i = 0;
            // A result may itself be an expression, so it is evaluated again, up to ten passes.
            // The loop stops when there are no variables, a variable is unknown, the result equals
            // the input, or evaluation throws; the last value is kept.
            for (int max = 10; i < max; i++) {
                StandardELContext.ValueExpressionWithVariables expressionWithVariables = checkExpression(value.toString());
                if (expressionWithVariables == null) {
                    break;
                }
                String[] variables = expressionWithVariables.variables;
                if (variables == null || variables.length == 0) {
                    break;
                }
                if (ctx == null) {
                    ctx = new StandardELContext();
                    if (propertiesMap != null) {
                        if (prepareDelegate != null) {
                            prepareDelegate.prepare(propertiesMap);
                        }
                        ctx.putAll(propertiesMap);
                    }
                    if (name != null && !name.isEmpty()) {
                        ctx.put(name, properties);
                    }
                    ctx.putAll(properties);
                }
                boolean allResolved = true;
                for (String variable : variables) {
                    // If any variable is missing, the value is left as it is. A later call with a
                    // fuller map, such as from setPropertiesFactoryBeans or refreshProperties, can
                    // resolve it.
                    if (!ctx.containsKey(variable)) {
                        allResolved = false;
                        break;
                    }
                }
                if (!allResolved) {
                    break;
                }
                try {
                    Object obj = ctx.getValue(expressionWithVariables.valueExpression);
                    // A null result becomes the empty string.
                    obj = obj == null? "": obj.toString();
                    if (!obj.equals(value)) {
                        // The result is written to both the context and the set, so keys handled
                        // later see the resolved value.
                        ctx.put(key, obj);
                        properties.setProperty(key, obj.toString());
                        value = obj;
                    } else {
                        break;
                    }
                } catch (Exception ex) {
                    break;
                }
            }
        }
    }

    /**
     * Evaluates each set with the whole map as context, in map order, so sets can refer to each
     * other by name. Sets are updated in place, so later sets see values already resolved in
     * earlier ones.
     */
    protected static void evalProperties(Map<String, Properties> propertiesMap) {
        for (Map.Entry<String, Properties> propertiesEntry : propertiesMap.entrySet()) {
            String name = propertiesEntry.getKey();
            Properties properties = propertiesEntry.getValue();
            evalProperties(name, properties, propertiesMap, null);
        }
    }

    /**
     * Makes the target hold exactly the source's entries while keeping the same instance.
     */
    private static void copyProperties(Properties sourceProperties, Properties targetProperties) {
        // Example: target {a=1,b=2} and source {b=3,c=4}. The target becomes {a=1,b=3,c=4}, saved
        // is reduced to {a=1}, and a is then removed, giving {b=3,c=4}. The instance is kept
        // because the named maps and callers hold it.
        Properties savedProperties = new Properties();
        savedProperties.putAll(targetProperties);
        targetProperties.putAll(sourceProperties);
        for (Map.Entry<Object, Object> entry : sourceProperties.entrySet()) {
            savedProperties.remove(entry.getKey());
        }
        for (Map.Entry<Object, Object> entry : savedProperties.entrySet()) {
            targetProperties.remove(entry.getKey());
        }
    }

    /**
     * path must be in resourceToPath form. Path entries are reloaded with the profiles, and bean
     * entries are rebuilt from savedProperties. The additions are put back, the values are copied
     * in and the set is evaluated. Every context map is then re-evaluated and notified, even when
     * no entry matched, and the event is published with the possibly empty list.
     */
    public static synchronized void refreshProperties(String path) {
        logger.trace("refreshProperties: " + path);
        List<PropertiesEntry> list = new ArrayList<>();
        for (Map.Entry<String, DefaultPropertiesEntry> entry : pathPropertiesEntryMap.entrySet()) {
            DefaultPropertiesEntry propertiesEntry = entry.getValue();
            if (propertiesEntry.hasRelation(path)) {
                list.add(propertiesEntry);
                Properties properties = loadProperties(propertiesEntry.location, activeProfiles, propertiesEntry);
                properties.putAll(propertiesEntry.additions);
                copyProperties(properties, propertiesEntry.properties);
                propertiesEntry.evalProperties(null);
            }
        }
        for (Map.Entry<PropertiesLoaderSupport, SpringPropertiesEntry> entry : beanPropertiesEntryMap.entrySet()) {
            SpringPropertiesEntry propertiesEntry = entry.getValue();
            if (propertiesEntry.hasRelation(path)) {
                list.add(propertiesEntry);
                Properties properties = new Properties();
                properties.putAll(propertiesEntry.savedProperties);
                propertiesEntry.mergeProperties(properties);
                properties.putAll(propertiesEntry.additions);
                copyProperties(properties, propertiesEntry.properties);
                propertiesEntry.evalProperties(null);
            }
        }
        for (Map.Entry<ApplicationContext, Map<String, Properties>> entry : springNamedPropertiesMap.entrySet()) {
            ApplicationContext applicationContext = entry.getKey();
            Map<String, Properties> namedPropertiesMap = entry.getValue();
            evalProperties(namedPropertiesMap);
            try {
                // An error here, such as a context without an Application bean, is logged, and the
                // other contexts are still processed.
                Application app = applicationContext.getBean(Application.class);
                if (app != null) {
                    app.onPropertiesChanged(list);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        if (rootApplicationContext != null) {
            rootApplicationContext.publishEvent(new PropertiesChangedEvent(list));
        }
    }

    /**
     * getBeanNamesForType looks only at the given context's own definitions. The recursion brings
     * in ancestors, with parent names before child names.
     */
    private static void collectPropertiesFactoryBeans(ArrayList<String> beanNames, ApplicationContext applicationContext) {
        if (applicationContext.getParent() != null) {
            collectPropertiesFactoryBeans(beanNames, applicationContext.getParent());
        }
        beanNames.addAll(Arrays.asList(applicationContext.getBeanNamesForType(PropertiesLoaderSupport.class)));
    }

    /**
     * Runs once per context. It seeds the context map from the global sets, then wraps or renames
     * each properties bean of the context and its ancestors and adds it by name. Finally it
     * evaluates the whole map so cross-set references resolve.
     */
    @Autowired(required = false)
    public synchronized void setPropertiesFactoryBeans(ApplicationContext applicationContext,
                                                       PropertiesFactoryBean[] beans) {
        logger.trace("setPropertiesFactoryBeans...");
        Map<String, Properties> namedPropertiesMap = springNamedPropertiesMap.get(applicationContext);
        if (namedPropertiesMap != null) {
            logger.trace("setPropertiesFactoryBeans skip");
            return;
        }
        logger.trace("setPropertiesFactoryBeans for new applicationContext...");
        if (contextNamedPropertiesMap.isEmpty()) {
            contextNamedPropertiesMap.putAll(globalNamedPropertiesMap);
        }
        namedPropertiesMap = contextNamedPropertiesMap;
        springNamedPropertiesMap.put(applicationContext, namedPropertiesMap);
        ArrayList<String> beanNames = new ArrayList<>();
        collectPropertiesFactoryBeans(beanNames, applicationContext);
        for (String beanName : beanNames) {
            // A FactoryBean matched by its own type is reported with Spring's "&" factory prefix.
            // substring(1) removes it, so "&dbProperties" is named dbProperties.
            // PropertyPlaceholderConfigurer is not a FactoryBean, so its name is used as it is.
            PropertiesLoaderSupport bean = applicationContext.getBean(beanName, PropertiesLoaderSupport.class);
            SpringPropertiesEntry propertiesEntry = beanPropertiesEntryMap.get(bean);
            if (propertiesEntry == null) {
                // Plain Spring PropertiesFactoryBeans are wrapped here. The com.zenmemex subclass is
                // left out, because it is expected to register its own entry in
                // beanPropertiesEntryMap.
                if (bean instanceof PropertiesFactoryBean && !(bean instanceof com.zenmemex.beans.factory.config.PropertiesFactoryBean)) {
                    try {
                        // The Properties object the bean returns becomes the entry's live set and
                        // is merged into in place.
                        Properties properties = ((PropertiesFactoryBean) bean).getObject();
                        propertiesEntry = processNewSpringPropertiesBean(properties, beanName.substring(1), bean, beanName);
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            } else {
                if (bean instanceof com.zenmemex.beans.factory.config.PropertiesFactoryBean) {
                    propertiesEntry.beanName = beanName;
                    propertiesEntry.name = beanName.substring(1);
                } else if (bean instanceof PropertyPlaceholderConfigurer) {
                    propertiesEntry.name = beanName;
                    propertiesEntry.beanName = beanName;
                }
            }
            // Beans that got no entry, or whose entry has no name, are left out of the named map.
            if (propertiesEntry != null && propertiesEntry.name != null) {
                synchronized (namedPropertiesMap) {
                    namedPropertiesMap.put(propertiesEntry.name, propertiesEntry.properties);
                }
            }
        }
        evalProperties(namedPropertiesMap);
    }

    /**
     * The constructor copies the bean's output before mergeProperties changes it. Registering the
     * entry in beanPropertiesEntryMap lets refreshProperties and later contexts find and reuse it.
     */
    private static SpringPropertiesEntry processNewSpringPropertiesBean(Properties properties,
                                                                        String name, PropertiesLoaderSupport bean,
                                                                        String beanName) {
        SpringPropertiesEntry propertiesEntry = new SpringPropertiesEntry(beanName, bean, properties);
        propertiesEntry.name = name;
        propertiesEntry.properties = properties;
        propertiesEntry.mergeProperties(properties);
        propertiesEntry.evalProperties(null);
        beanPropertiesEntryMap.put(bean, propertiesEntry);
        return propertiesEntry;
    }

    /**
     * Returns a new map, but the Properties values are the live shared objects.
     */
    protected Map<String, Properties> getNamedPropertiesMap() {
        Map<String, Properties> namedPropertiesMap = new LinkedHashMap<>();
        synchronized (contextNamedPropertiesMap) {
            if (contextNamedPropertiesMap.isEmpty()) {
                contextNamedPropertiesMap.putAll(globalNamedPropertiesMap);
            }
            namedPropertiesMap.putAll(contextNamedPropertiesMap);
        }
        return namedPropertiesMap;
    }

    /**
     * Global sets go in first, then the context's sets, so a same-named context set replaces the
     * global one and keeps its position. With a null context, all contexts are merged, and later
     * ones replace earlier ones. An unknown context yields only the global sets and logs a
     * warning.
     */
    protected static Map<String, Properties> getPropertiesMap(ApplicationContext applicationContext) {
        Map<String, Properties> result = new LinkedHashMap<>();
        result.putAll(globalNamedPropertiesMap);
        if (applicationContext != null) {
            Map<String, Properties> namedPropertiesMap = springNamedPropertiesMap.get(applicationContext);
            if (namedPropertiesMap != null) {
                synchronized (namedPropertiesMap) {
                    result.putAll(namedPropertiesMap);
                }
            } else {
                logger.warn("applicationContext not found in springNamedPropertiesMap.");
            }
        } else {
            for (Map.Entry<ApplicationContext, Map<String, Properties>> entry : springNamedPropertiesMap.entrySet()) {
                Map<String, Properties> namedPropertiesMap = entry.getValue();
                synchronized (namedPropertiesMap) {
                    result.putAll(namedPropertiesMap);
                }
            }
        }
        return result;
    }

    /**
     * Names ending with ".properties" are loaded as files; other names are looked up as named properties.
     */
    public static Properties getProperties(ApplicationContext applicationContext, String beanName) {
        // A name ending in ".properties" is a location. It is loaded once with the active
        // profiles, cached under that string and not evaluated here. It is not added to any named
        // map, so getProperty does not search it. Any other name returns null when no set has that
        // name.
        if (beanName.endsWith(".properties")) {
            DefaultPropertiesEntry propertiesEntry = pathPropertiesEntryMap.get(beanName);
            if (propertiesEntry == null) {
                synchronized (pathPropertiesEntryMap) {
                    propertiesEntry = pathPropertiesEntryMap.get(beanName);
                    if (propertiesEntry == null) {
                        Resource location = resourceLoader.getResource(beanName);
                        propertiesEntry = new DefaultPropertiesEntry(beanName, location);
                        propertiesEntry.properties = loadProperties(location, activeProfiles, propertiesEntry);
                        pathPropertiesEntryMap.put(beanName, propertiesEntry);
                    }
                }
            }
            return propertiesEntry.properties;
        } else {
            return getPropertiesMap(applicationContext).get(beanName);
        }
    }

    public static Properties getProperties(String beanName) {
        return getProperties(null, beanName);
    }

    public static String getPropertiesProperty(ApplicationContext applicationContext, String beanName, String key) {
        Properties properties = getProperties(applicationContext, beanName);
        if (properties != null) {
            return properties.getProperty(key);
        }
        return null;
    }

    public static String getPropertiesProperty(String beanName, String key) {
        return getPropertiesProperty((ApplicationContext) null, beanName, key);
    }

    public static String getPropertiesProperty(ApplicationContext applicationContext,
                                               String beanName, String key, String defaultValue) {
        String val = getPropertiesProperty(applicationContext, beanName, key);
        return val == null? defaultValue: val;
    }

    public static String getPropertiesProperty(String beanName, String key, String defaultValue) {
        return getPropertiesProperty((ApplicationContext) null, beanName, key, defaultValue);
    }

    /**
     * Searches the sets in map order and returns the first non-null value, so the global config
     * set is checked before the bean sets.
     */
    public static String getProperty(ApplicationContext applicationContext, String key) {
        Map<String, Properties> propertiesMap = getPropertiesMap(applicationContext);
        if (propertiesMap != null) {
            for (Map.Entry<String, Properties> propertiesEntry : propertiesMap.entrySet()) {
                String value = propertiesEntry.getValue().getProperty(key);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    public static String getProperty(String key) {
        return getProperty((ApplicationContext) null, key);
    }

    public static String getProperty(ApplicationContext applicationContext, String key, String defaultValue) {
        String val = getProperty(applicationContext, key);
        return val == null? defaultValue: val;
    }

    public static String getProperty(String key, String defaultValue) {
        return getProperty((ApplicationContext) null, key, defaultValue);
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List<String> getActiveProfiles() {
        return activeProfiles;
    }

    public static MessageSource getMessageSource() {
        return messageSource;
    }

    @Autowired(required = false)
    public void setMessageSource(MessageSource source) {
        messageSource = source;
    }

    /**
     * Returns null when no MessageSource is set.
     */
    public static String getMessage(String code, Object[] args, String defaultMessage) {
        if (messageSource == null) {
            return null;
        } else {
            return messageSource.getMessage(code, args, defaultMessage, LocaleContextHolder.getLocale());
        }
    }

    public static String getMessage(String code) {
        if (messageSource == null) {
            return null;
        } else {
            // The empty default means an unknown code yields "" instead of a
            // NoSuchMessageException.
            return messageSource.getMessage(code, null, "", LocaleContextHolder.getLocale());
        }
    }

    public static String getMessage(String code, Object[] args) {
        if (messageSource == null) {
            return null;
        } else {
            return messageSource.getMessage(code, args, "", LocaleContextHolder.getLocale());
        }
    }

    public static ApplicationContext getApplicationContext() {
        return lastApplicationContext;
    }

    public static ApplicationContext getRootApplicationContext() {
        return rootApplicationContext;
    }

    /**
     * Only configurable contexts are recorded. The root is fixed by the first one and found by
     * walking up parents while they are configurable. The current context is replaced on every
     * call.
     */
    @Autowired
    public void setApplicationContext(ApplicationContext context) {
        if (context instanceof ConfigurableApplicationContext) {
            if (rootApplicationContext == null) {
                ApplicationContext current = context;
                // walk up to the topmost configurable parent
                while (true) {
                    ApplicationContext parentContext = current.getParent();
                    if (parentContext == null || !(parentContext instanceof ConfigurableApplicationContext)) {
                        break;
                    }
                    current = parentContext;
                }
                rootApplicationContext = current;
            }
            this.applicationContext = context;
            lastApplicationContext = context;
        }
    }

    public static Application getInstance() {
        return INSTANCE;
    }

    /**
     * Every instance that Spring injects overwrites the static reference, so getInstance returns
     * the last one set.
     */
    @Autowired
    public void setInstance(Application app) {
        INSTANCE = app;
    }

    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destory() {
        RestUtil.destory();
    }

    /**
     * Called by refreshProperties with the entries it reloaded. It does nothing here; subclasses
     * can override it to react.
     */
    protected void onPropertiesChanged(List<PropertiesEntry> list) {
    }

}
