package com.zenmemex.beans.factory.config;

import com.zenmemex.util.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZkPropertiesFactory {

    private static final Logger logger = LoggerFactory.getLogger(ZkPropertiesFactory.class);

    public static abstract class ZkConnectionFactory implements Watcher {

        /**
         * Fallback session timeout in milliseconds, read once at class load from
         * zookeeper.sessionTimeout, or 3000 if unset.
         */
        private static final int DEFAULT_SESSION_TIMEOUT = Integer.parseInt(Application.getProperty("zookeeper.sessionTimeout", "3000"));

        private ZkConnectionFactory() {
        }

        @Override
        public void process(WatchedEvent event) {
            logger.debug("event: " + event.toString());
        }


        /**
         * The private constructor makes this anonymous subclass the only instance; it is the
         * shared connection watcher and only logs events.
         */
        private static final ZkConnectionFactory DEFAULT_WATCHER = new ZkConnectionFactory() {
                };

        /**
         * The timeout is looked up per connect string first, e.g.
         * zookeeper.sessionTimeout[h1:2181,h2:2181], then the default above. ZooKeeper connects in
         * the background, so the handle may not be connected yet. Returns null if the constructor
         * throws IOException; a non-numeric property throws NumberFormatException.
         */
        public static ZooKeeper createConnection(String connectString) {
            ZooKeeper zk = null;
            try {
                int sessionTimeout = Integer.parseInt(Application.getProperty("zookeeper.sessionTimeout[" + connectString + "]",
                        String.valueOf(DEFAULT_SESSION_TIMEOUT)));
                zk = new ZooKeeper(connectString, sessionTimeout, DEFAULT_WATCHER);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
            return zk;
        }

    }

    private static final Map<String, PropertiesWatcher> watcherMap = Collections.synchronizedMap(new LinkedHashMap());

    private static class PropertiesWatcher implements Watcher {

        ZooKeeper zk;
        boolean watch;
        Properties properties = new Properties();
        String originPath;
        String connectString;
        String path;

        Stat stat = new Stat();

        public PropertiesWatcher(String path) throws MalformedURLException {
            this(path, true);

        }

        /**
         * A string that parsePathWithConnectString rejects becomes a MalformedURLException, so no
         * watcher is cached for it.
         */
        public PropertiesWatcher(String path, boolean watch) throws MalformedURLException {
            this.watch = watch;
            this.originPath = path;
            ConnectStringAndPath connectStringAndPath = parsePathWithConnectString(path);
            if (connectStringAndPath == null) {
                throw new MalformedURLException(path);
            }
            this.connectString = connectStringAndPath.connectString;
            this.path = connectStringAndPath.path;
        }

        void loadProperties() throws KeeperException, InterruptedException {
            logger.debug("loadProperties: " + connectString + " " + path);
            Properties p = new Properties();
            // The connection is created lazily and double-checked under the watcher's lock so
            // concurrent loads open only one; if creation fails zk stays null, nothing is read,
            // and the next load retries.
            if (zk == null) {
                synchronized (this) {
                    if (zk == null) {
                        zk = ZkConnectionFactory.createConnection(connectString);
                    }
                }
            }
            if (zk != null) {
                // Passing this registers a one-shot ZooKeeper watch; process calls back into this
                // method, which registers it again, so watching continues across changes. A
                // missing node throws NoNodeException to the caller.
                byte[] data = zk.getData(path, watch ? this : null, this.stat);
                if (data != null) {
                    InputStreamReader reader = null;
                    try {
                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                        reader = new InputStreamReader(stream, "UTF-8");
                        // Parsing into a fresh object first means a read error leaves the previous
                        // entries untouched; the reader decodes UTF-8 rather than the ISO-8859-1
                        // that Properties.load uses for streams.
                        p.load(reader);
                        this.properties.clear();
                        this.properties.putAll(p);
                        logger.debug(p.toString());
                    } catch (UnsupportedEncodingException ex) {
                        logger.error(ex.getMessage(), ex);
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    } finally {
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                        } catch (IOException ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }
            }
        }

        @Override
        public void process(WatchedEvent event) {

            logger.debug("path: " + path + " event: " + event.toString());

            // Events in other states, such as Disconnected or Expired, are only logged and cause
            // no reload.
            if (event.getState() == Event.KeeperState.SyncConnected) {
                try {
                    this.loadProperties();
                    Application.refreshProperties(originPath);
                } catch (KeeperException ex) {
                    logger.error(ex.getMessage(), ex);
                } catch (InterruptedException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

        }

    }

    public static Properties getProperties(String path) throws IOException, KeeperException, InterruptedException {
        return getProperties(path, true);
    }

    /**
     * Only the thread that creates the watcher loads it, outside the map lock; later callers for
     * the same address get the cached object, and their watch flag is ignored.
     */
    public static Properties getProperties(String path, boolean watch) throws IOException, KeeperException, InterruptedException {
        PropertiesWatcher watcher = watcherMap.get(path);
        if (watcher == null) {
            boolean needLoad = false;
            synchronized (watcherMap) {
                watcher = watcherMap.get(path);
                if (watcher == null) {
                    needLoad = true;
                    watcher = new PropertiesWatcher(path, watch);
                    watcherMap.put(path, watcher);
                }
            }
            if (needLoad) {
                watcher.loadProperties();
            }
        }
        return watcher.properties;
    }

    private static class ConnectStringAndPath {
        String connectString;
        String path;
    }

    private static ConnectStringAndPath parsePathWithConnectString(String path) {
        if (path.startsWith("zk:/")) {
            int i = 4;
            for (; i < path.length(); i++) {
                char ch = path.charAt(i);
                if (ch != '/') {
                    break;
                }
            }
            if (i >= path.length()) {
                return null;
            }
            path = path.substring(i);

            i = 0;
            for (; i < path.length(); i++) {
                char ch = path.charAt(i);
                if (ch == '/') {
                    break;
                }
            }
            if (i <= 0 || i >= path.length()) {
                return null;
            }
            ConnectStringAndPath connectStringAndPath = new ConnectStringAndPath();
            connectStringAndPath.connectString = path.substring(0, i);
            connectStringAndPath.path = path.substring(i);
            return connectStringAndPath;
        }
        return null;
    }

    /**
     * All segments are checked before anything is created, so /app//conf, /app/.x or "/" (one
     * empty segment) fails with BadArgumentsException and leaves the tree unchanged. Then each
     * prefix, e.g. /app then /app/conf, is created as an empty persistent node with open ACL if
     * absent, the target included.
     */
    private static void mkdir(ZooKeeper zk, String path) throws KeeperException, InterruptedException {
        Stat state = null;
        if (!path.startsWith("/")) {
            throw new KeeperException.BadArgumentsException(path);
        }
        String[] array = path.substring(1).split("/");

        String dir = "";

        for (String str : array) {
            if (str.isEmpty() || str.startsWith(".")) {
                throw new KeeperException.BadArgumentsException(path);
            }
            dir = dir + "/" + str;
        }

        dir = "";
        for (String str : array) {
            dir = dir + "/" + str;
            state = zk.exists(dir, false);
            if (state == null) {
                zk.create(dir, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        }

    }

    /**
     * Opens a connection just for this write and closes it afterwards; errors from the write are
     * logged rather than thrown, and nothing is written if no connection can be created.
     */
    public static void saveProperties(String path, Properties properties, int version) throws KeeperException, InterruptedException, IOException {
        ConnectStringAndPath connectStringAndPath = parsePathWithConnectString(path);
        if (connectStringAndPath == null) {
            throw new MalformedURLException(path);
        }
        ZooKeeper zk = ZkConnectionFactory.createConnection(connectStringAndPath.connectString);

        if (zk != null) {
            try {
                saveProperties(zk, connectStringAndPath.path, properties, version);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            } finally {
                try {
                    zk.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }


    public static void saveProperties(ZooKeeper zk, String path, Properties properties, int version) throws KeeperException, InterruptedException, IOException {
        OutputStreamWriter writer = null;

        try {
            mkdir(zk, path);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writer = new OutputStreamWriter(stream, "UTF-8");
            // store flushes the writer, so the byte array is complete before toByteArray; with a
            // null comment only store's date line precedes the entries.
            properties.store(writer, null);
            // ZooKeeper throws BadVersionException when version differs from the node's current
            // one, and -1 skips the check; a node just created by mkdir has version 0.
            zk.setData(path, stream.toByteArray(), version);
        } catch (UnsupportedEncodingException ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }

        }

    }

}
