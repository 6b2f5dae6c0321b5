package com.zenmemex.beans.factory.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.zenmemex.util.Application;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;

/**
 * ZooKeeper locations against the ZooKeeper server of the zookeeper jar, started here on a free
 * localhost port.
 */
public class ZkPropertiesTest {

    private static ServerCnxnFactory factory;
    private static ZooKeeperServer server;
    private static ZooKeeper client;
    private static String hosts;

    @Configuration
    public static class ZkConfig {
        @Bean
        public Application application() {
            return new Application();
        }

        @Bean
        public PropertiesFactoryBean zkProps() {
            PropertiesFactoryBean bean = new PropertiesFactoryBean();
            // hosts is read when the bean is created, after startServer has set it. Ignoring a
            // missing resource lets the context start even when the node is absent.
            bean.setLocation(new DefaultResourceLoader().getResource("zk:/" + hosts + "/app/conf"));
            bean.setIgnoreResourceNotFound(true);
            return bean;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        // A tick time of 2000 ms; one temporary directory serves for both the snapshots and the
        // log.
        server = new ZooKeeperServer(dir, dir, 2000);
        // Port 0 takes a free port; at most 10 client connections.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(server);
        hosts = "127.0.0.1:" + factory.getLocalPort();
        // The watcher ignores connection events; readiness is checked by polling instead.
        client = new ZooKeeper(hosts, 5000, event -> { });
        // The client connects asynchronously, so exists is retried every 100 ms. The 52nd failure
        // (i = 51), after about 5.1 s, is rethrown.
        for (int i = 0; ; i++) {
            try {
                client.exists("/", false);
                break;
            } catch (KeeperException.ConnectionLossException ex) {
                if (i > 50) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The client is closed before the server shuts down.
        client.close();
        factory.shutdown();
        server.shutdown();
    }

    private static Properties node(String path) throws Exception {
        Properties properties = new Properties();
        // Node data is properties text in UTF-8.
        properties.load(new StringReader(new String(client.getData(path, false, null), StandardCharsets.UTF_8)));
        return properties;
    }

    private static Properties props(String key, String value) {
        Properties properties = new Properties();
        properties.setProperty(key, value);
        return properties;
    }

    @Test
    public void saveLoadWatchAndReload() throws Exception {
        String address = "zk:/" + hosts + "/app/conf";
        // Version -1 writes whatever the node's version. The missing parent /app is created, as
        // the next line checks.
        ZkPropertiesFactory.saveProperties(address, props("color", "red"), -1);
        assertNotNull(client.exists("/app", false));
        assertEquals("red", node("/app/conf").getProperty("color"));

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ZkConfig.class)) {
            Properties entry = Application.getProperties(context, "zkProps");
            assertEquals("red", entry.getProperty("color"));
            // The bean itself is returned, so updates through the watch show in this same object.
            assertSame(context.getBean("zkProps"), entry);

            ZkPropertiesFactory.saveProperties(address, props("color", "blue"), -1);
            // The change arrives asynchronously; this polls up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && !"blue".equals(entry.getProperty("color")); i++) {
                Thread.sleep(50);
            }
            assertEquals("blue", entry.getProperty("color"));
            assertEquals("blue", Application.getProperty(context, "color"));
        }
    }

    @Test
    public void malformedAddressAndWrongVersionAreRefused() throws Exception {
        // An address with hosts but no node path is refused.
        assertThrows(MalformedURLException.class,
                () -> ZkPropertiesFactory.saveProperties("zk:/" + hosts, props("a", "1"), -1));
        String address = "zk:/" + hosts + "/versioned";
        ZkPropertiesFactory.saveProperties(address, props("a", "1"), -1);
        // Version 99 does not match the node, so the write is not applied. No exception is
        // expected; the node keeps "1".
        ZkPropertiesFactory.saveProperties(address, props("a", "2"), 99);
        assertEquals("1", node("/versioned").getProperty("a"));
    }
}
