/*
 * Starts the example application once on an embedded Tomcat and drives it over real HTTP. The send
 * helper does a GET, or a form POST when given a form, fails the test on any status other than
 * 200, and returns the session cookie pair and the body, so a later request can carry the same
 * session. The tests check four things: request headers shown on the page, session-encoded action
 * URLs and the JSON link they lead to, the cookie helpers on mock requests, and HTML filtering of
 * a posted field. All tests share the server through the static fields, so start must run before
 * any send.
 */
package com.zenmemex.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmemex.util.IOUtil;
import com.zenmemex.util.WebApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.Cookie;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The web application, action URLs, cookies and filtered form fields through the example
 * application on embedded Tomcat.
 */
public class ExampleAppTest {

    private static Tomcat tomcat;
    /**
     * Holds the scheme, host, the port the connector actually bound and the context path; send
     * prefixes every path with it.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The real port is read back from the connector with getLocalPort, so the URL does not
        // depend on the number passed to start.
        tomcat = ExampleApp.start(0);
        base = "http://localhost:" + tomcat.getConnector().getLocalPort() + ExampleApp.CONTEXT_PATH;
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stopping comes before destroy in Tomcat's lifecycle, so the connector is closed before
        // its resources are released.
        tomcat.stop();
        tomcat.destroy();
    }

    /** Sends a request; headers come as name, value pairs. Returns the body, the session cookie first. */
    private static String[] send(String path, String form, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Headers come in name, value pairs, so an odd number of arguments would overrun the array
        // at headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (form != null) {
            // Turning on output makes HttpURLConnection send a POST with the encoded form as the
            // body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Checking the status first gives a clear failure, because getInputStream throws on error
        // statuses instead of returning the body.
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            IOUtil.copyStream(in, body, 4096);
        }
        // Splitting on ';' keeps only name=value and drops attributes such as Path; the result is
        // null when the response sets no cookie.
        String cookie = connection.getHeaderField("Set-Cookie");
        return new String[] { cookie == null ? null : cookie.split(";")[0], body.toString("UTF-8") };
    }

    @Test
    public void pageShowsRequestAttributesAndActionUrlsAndItsJsonLinkAnswers() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("src/test/resources/client.pem")), StandardCharsets.US_ASCII);
        // The PEM's line breaks become tabs because a header value cannot span lines.
        String page = send("/", null, "X-Real-IP", "203.0.113.7", "X-Request-URL", "https://zen.example/",
                "X-SSL-Client-Cert", pem.trim().replace('\n', '\t'))[1];
        assertTrue(page, page.contains("<h1>Zen example at /example</h1>"));
        assertTrue(page, page.contains("Visitor: 203.0.113.7 via https://zen.example/"));
        assertTrue(page, page.contains("Client certificate: 48003e1caaa035a6de2736216e4a3b5ad8b096be"));
        // The first request has no cookie, so the form action carries the session id in the URL
        // path.
        assertTrue(page, page.contains("action=\"/example/post;EXAMPLESESSIONID="));
        assertArrayEquals(new String[] { "/info" }, WebApplication.getInstance().getActionUrl("ExampleController:info"));

        String prefix = "href=\"" + ExampleApp.CONTEXT_PATH;
        int start = page.indexOf(prefix) + prefix.length();
        // Takes the first link after the context path up to its closing quote, which yields a path
        // that send can prefix with base again.
        String link = page.substring(start, page.indexOf('"', start));
        assertTrue(link, link.startsWith("/info.json;EXAMPLESESSIONID="));
        // the JSON follows the naming strategy, and the configured site title reaches the servlet context
        String json = send(link, null, "X-Request-URL", "https://zen.example/info")[1];
        assertEquals("{\"site_title\":\"Zen example at /example\",\"request_url\":\"https://zen.example/info\"}", json);
    }

    @Test
    public void sessionCookieNameAndCookieHelpers() throws Exception {
        assertEquals("EXAMPLESESSIONID", WebApplication.getCookieName());
        assertTrue(send("/", null)[0].startsWith("EXAMPLESESSIONID="));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("a", "1"), new Cookie("b", "2"));
        // The lookup returns the matching cookie's value, and null when no cookie has that name.
        assertEquals("2", WebApplication.getCookieValue(request, "b"));
        assertEquals(null, WebApplication.getCookieValue(request, "c"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        WebApplication.removeCookie(response, "b");
        // A max age of 0 on the root path tells the browser to delete the cookie for the whole
        // site.
        assertEquals(0, response.getCookie("b").getMaxAge());
        assertEquals("/", response.getCookie("b").getPath());
    }

    @Test
    public void filteredHtmlFieldDropsScript() throws Exception {
        // The first request opens a session, and its cookie goes with the post so the handler runs
        // in that session.
        String cookie = send("/", null)[0];
        String content = URLEncoder.encode("<b>ok</b><script>alert(1)</script>", "UTF-8");
        // The body echoes the filtered field: the script element and its text are removed and the
        // bold element is kept.
        assertEquals("<b>ok</b>", send("/post", "content=" + content, "Cookie", cookie)[1]);
    }
}
