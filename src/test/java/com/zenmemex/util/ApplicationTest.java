/*
 * Tests the static Application configuration API against properties files on the test class path
 * and a Spring context built from application-context.xml. The context is built once before all
 * tests and closed afterwards. Tests that pass the context read beans from it as named property
 * entries. The two nested classes are public and static with default constructors, so a context
 * definition can create them. The refresh test counts reload notifications through
 * ChangeListener's static list.
 */
package com.zenmemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenmemex.beans.factory.config.PropertiesChangedEvent;
import com.zenmemex.beans.factory.config.PropertiesFactoryBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Configuration, reload, Spring property beans and messages through Application, with
 * config.properties of the test class path.
 */
public class ApplicationTest {

    /**
     * The app.title value is written with a ${config.greeting} placeholder, and the test at 221
     * reads it expanded, so loaded values are resolved against the global configuration.
     */
    public static class CollectionLoader implements PropertiesFactoryBean.PropertiesLoader {
        @Override
        public void load(Properties properties, String collection) {
            properties.setProperty("collection", collection);
            properties.setProperty("app.title", "${config.greeting} from loader");
        }
    }

    public static class ChangeListener implements ApplicationListener<PropertiesChangedEvent> {
        /**
         * The list is static so the test can read events from whatever instance the context
         * created. Sizes are compared right after refreshProperties returns, so it counts only
         * events published during that call.
         */
        static final List<PropertiesChangedEvent> events = new ArrayList<>();

        @Override
        public void onApplicationEvent(PropertiesChangedEvent event) {
            events.add(event);
        }
    }

    private static GenericXmlApplicationContext context;

    @BeforeClass
    public static void startContext() {
        context = new GenericXmlApplicationContext("classpath:application-context.xml");
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    @Test
    public void globalConfigurationWithProfileIncludeNamedEntryAndExpressions() {
        // The greeting carries the dev profile's value, "included" comes from an included file,
        // and "home" is a value built from an expression.
        assertEquals("hello from dev", Application.getProperty("greeting"));
        assertEquals("yes", Application.getProperty("included"));
        assertEquals("http://localhost/app", Application.getProperty("home"));
        assertEquals("config", Application.getProperty("app.config.name"));
        assertEquals("dev", Application.getActiveProfiles().get(0));
        assertEquals("sa", Application.getProperties("db").getProperty("user"));
        assertEquals("jdbc:test://db/main", Application.getPropertiesProperty("db", "url"));
        // The three-argument form returns the given default when the entry lacks the key.
        assertEquals("none", Application.getPropertiesProperty("db", "nosuch", "none"));
    }

    @Test
    public void missingFilesAndUnknownVariablesLeaveValuesInPlace() {
        // db.properties includes a file that does not exist and has no db-dev.properties
        assertEquals(2, Application.getProperties("db").size());
        // An unresolved placeholder is kept as literal text rather than replaced with an empty
        // string.
        assertEquals("${nosuch}", Application.getProperty("unknown"));
        // An unknown entry name gives null rather than empty Properties.
        assertNull(Application.getProperties("nosuch"));
    }

    @Test
    public void refreshRefillsTheSameProperties() throws Exception {
        Properties properties = Application.getProperties("reload");
        assertEquals("first", properties.getProperty("mode"));
        // Converts the class-path URL to a file on disk, which is the file refresh rereads; this
        // works only while resources are unpacked files and not inside a jar.
        File file = new File(getClass().getResource("/reload.properties").toURI());
        // The original bytes are restored in the finally block, so reruns and later tests still
        // read "first".
        byte[] original = Files.readAllBytes(file.toPath());
        try {
            Files.write(file.toPath(), "mode=second ${config.host}\n".getBytes(StandardCharsets.UTF_8));
            int before = ChangeListener.events.size();
            Application.refreshProperties("reload.properties");
            // The same Properties object is refilled in place, so any holder of the old reference
            // sees the new values; the "old" key is gone, so the object is cleared before the
            // refill.
            assertSame(properties, Application.getProperties("reload"));
            assertEquals("second localhost", properties.getProperty("mode"));
            assertFalse(properties.containsKey("old"));
            // One refresh publishes exactly one change event.
            assertEquals(before + 1, ChangeListener.events.size());
        } finally {
            Files.write(file.toPath(), original);
        }
    }

    @Test
    public void springPropertyBeansBecomeNamedEntries() {
        Properties appProps = Application.getProperties(context, "appProps");
        assertEquals("main", appProps.getProperty("collection"));
        assertEquals("hello from dev from loader", Application.getProperty(context, "app.title"));
        assertEquals("from bean", appProps.getProperty("local"));
        Application.refreshProperties("spring.properties");
        // A value set on the Spring bean itself survives a refresh of spring.properties.
        assertEquals("from bean", appProps.getProperty("local"));
        assertEquals("1234", Application.getPropertiesProperty(context, "placeholder", "placeholder.time"));
        // The placeholder value "1234" reaches the date bean as its epoch-millisecond time.
        assertEquals(1234L, context.getBean("date", Date.class).getTime());
        assertEquals("jdbc:test://db/main", Application.getProperty(context, "jdbc"));
        assertSame(context.getBean("plainProps"), Application.getProperties(context, "plainProps"));
    }

    @Test
    public void messagesFollowTheLocale() {
        // LocaleContextHolder is bound to the thread, so getMessage picks its bundle from the
        // locale set here.
        LocaleContextHolder.setLocale(Locale.FRENCH);
        assertEquals("Bonjour Zen", Application.getMessage("hello", new Object[] { "Zen" }));
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        assertEquals("Hello Zen", Application.getMessage("hello", new Object[] { "Zen" }));
        assertEquals("fallback", Application.getMessage("nosuch", null, "fallback"));
    }
}
