package com.zenmemex.example;

import com.zenmemex.util.ClientCertificateFilter;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The example web application on embedded Tomcat, at http://localhost:PORT/example/ (PORT from
 * -Dexample.port, 8080 by default).
 */
public class ExampleApp {

    public static final String CONTEXT_PATH = "/example";

    public static Tomcat start(int port) throws LifecycleException {
        // Set only when absent, so a -Dapp.config.properties given on the command line wins over
        // the example's own file.
        if (System.getProperty("app.config.properties") == null) {
            System.setProperty("app.config.properties", "file:example/config.properties");
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(port);
        tomcat.setHostname("localhost");
        // Setting the connector's address, not only the host name, keeps the port bound to the
        // loopback interface alone.
        tomcat.getConnector().setProperty("address", "localhost");
        Context context = tomcat.addContext(CONTEXT_PATH, new File("example/webapp").getAbsolutePath());
        // The web application loads its classes through this class path, so the classes of the
        // library are seen without a WEB-INF/lib.
        context.setParentClassLoader(ExampleApp.class.getClassLoader());
        Tomcat.initWebappDefaults(context);
        context.addServletContainerInitializer(new JasperInitializer(), null);
        // the tag library descriptor is in the library's META-INF, a directory on the class path
        ((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
        context.setSessionCookieName("EXAMPLESESSIONID");

        AnnotationConfigWebApplicationContext wac = new AnnotationConfigWebApplicationContext();
        wac.register(ExampleConfig.class);
        // Load on startup creates the dispatcher, and with it the Spring context, during
        // tomcat.start() rather than on the first request.
        Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(wac)).setLoadOnStartup(1);
        context.addServletMappingDecoded("/", "dispatcher");

        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("clientCertificateFilter");
        filterDef.setFilter(new ClientCertificateFilter());
        context.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("clientCertificateFilter");
        filterMap.addURLPattern("/*");
        context.addFilterMap(filterMap);

        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        // Integer.getInteger gives 8080 when the property is absent or not a number.
        Tomcat tomcat = start(Integer.getInteger("example.port", 8080));
        // getLocalPort gives the port actually bound.
        System.out.println("Example at http://localhost:" + tomcat.getConnector().getLocalPort() + CONTEXT_PATH + "/");
        tomcat.getServer().await();
    }
}
