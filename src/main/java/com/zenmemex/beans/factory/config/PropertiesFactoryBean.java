/*
 * Builds a Spring Properties bean that can add entries from a pluggable PropertiesLoader for a
 * named collection, then hands each merged result to Application. Spring's mergeProperties calls
 * loadProperties, so loader entries are added after the location files and override any keys they
 * share. The bean name captured through BeanNameAware is passed along with the merged Properties.
 */
package com.zenmemex.beans.factory.config;

import com.zenmemex.util.Application;
import com.zenmemex.util.Reflection;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.core.io.support.PropertiesLoaderSupport;

/**
 * <p>
 * 1, 添加setter方法：loader, collection。loader用来加载配置，collection是配置的集合名称。<br/>
 * 2, 重写loadProperties方法，进行collection配置加载<br/>
 * 3, 注册BeanNameAware接口，以便获取当前bean的name<br/>
 * 4, 重写mergeProperties方法，调用Application的processNewSpringPropertiesBean进行配置的最终处理<br/>
 */
public class PropertiesFactoryBean extends org.springframework.beans.factory.config.PropertiesFactoryBean implements BeanNameAware {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesFactoryBean.class);

    /**
     * Optional; when null only the Spring-configured sources are loaded.
     */
    private PropertiesLoader loader;
    private String collection;
    private String name;

    public PropertiesLoader getLoader() {
        return loader;
    }

    public void setLoader(PropertiesLoader loader) {
        this.loader = loader;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    @Override
    public void setBeanName(String name) {
        this.name = name;
    }

    /**
     * Runs after the location files are read into props, so the loader sees those values and can
     * overwrite them.
     */
    @Override
    public void loadProperties(Properties props) throws IOException {
        super.loadProperties(props);
        if (loader != null) {
            loader.load(props, collection);
        }
    }

    /**
     * Only singleton beans are reported. The call passes the merged Properties, the bean name,
     * this bean, and the name prefixed with "&", Spring's prefix for the factory itself rather
     * than its product; with no name both name arguments are null.
     */
    @Override
    protected Properties mergeProperties() throws IOException {
        Properties properties = super.mergeProperties();
        if (isSingleton()) {
            logger.trace("PropertiesFactoryBean " + (name == null ? " unknown " : name) + " invoke processNewSpringPropertiesBean...");
            Reflection.invoke(Application.class, null, "processNewSpringPropertiesBean", new Class[]{Properties.class, String.class, PropertiesLoaderSupport.class, String.class}, new Object[]{properties, name, this, name == null ? null : "&" + name});
        }
        return properties;
    }

    public static interface PropertiesLoader {
        public void load(Properties properties, String collection) throws IOException;
    }
}
