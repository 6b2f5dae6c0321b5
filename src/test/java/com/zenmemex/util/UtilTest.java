/*
 * Tests several utilities in turn: the whitelist HTML filter and its builder, the sanitizer
 * filter, the client-certificate header filter, how the Accept-header locale resolver maps Chinese
 * script tags, NullCompact's deep removal of nulls, and the AbstractSimpleTask loop. Each test
 * builds its own objects and shares no state with the others. The task tests use a latch to wait
 * for runs, then sleep briefly to make sure no further runs happen.
 */
package com.zenmemex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenmemex.format.html.SanitizerHtmlFilter;
import com.zenmemex.web.servlet.i18n.AcceptHeaderLocaleResolver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UtilTest {

    @Test
    public void htmlFilterKeepsWhitelistOnly() {
        HtmlFilter filter = HtmlFilterBuilder.defaultBuilder().build();
        // The onclick attribute is dropped, and the script element is removed with its text. The
        // javascript: link loses its tag but keeps its text y.
        assertEquals("<p><b>bold</b></p><a href=\"http://ok/\">x</a>y",
                filter.filter("<p onclick=\"x()\"><b>bold</b><script>alert(1)</script></p>"
                        + "<a href=\"http://ok/\">x</a><a href=\"javascript:alert(1)\">y</a>"));
        // Style declarations are filtered one by one: the expression() declaration is dropped, and
        // the color declaration is kept and written with a trailing semicolon.
        assertEquals("<div style=\"color:red;\">t</div>", filter.filter("<div style=\"width:expression(alert(1));color:red\">t</div>"));

        HtmlFilterBuilder builder = HtmlFilterBuilder.defaultBuilder();
        // A disallowed element is unwrapped, so its text "bold" stays.
        builder.disallowElements("b");
        builder.setImageFilterDelegate(new HtmlFilterBuilder.ImageFilterDelegate() {
            @Override
            public String filterImage(String element, String attribute, String src) {
                return src + "?v=1";
            }
        });
        // The delegate's returned src is stored with '=' percent-encoded, the onerror attribute is
        // dropped, and the img element is written self-closing.
        assertEquals("bold<img src=\"http://h/a.gif?v%3d1\" />",
                builder.build().filter("<b>bold</b><img src=\"http://h/a.gif\" onerror=\"x\">"));

        // values are checked decoded, so a second level of references must not reach the browser raw
        assertEquals("<p title=\"&amp;lt;b&amp;gt; &amp;\">t</p>", filter.filter("<p title=\"&amp;lt;b&amp;gt; &amp;\">t</p>"));
    }

    @Test
    public void sanitizerDropsScript() {
        assertEquals("<p>hi</p>", new SanitizerHtmlFilter().filter("<p onclick=\"x()\">hi<script>alert(1)</script></p>"));
    }

    @Test
    public void clientCertificateHeaderBecomesAttributes() throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("src/test/resources/client.pem")), StandardCharsets.US_ASCII);
        ClientCertificateFilter filter = new ClientCertificateFilter();
        // The filter is initialized with no configuration here.
        filter.init(null);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-SSL-Client-Cert", pem.trim().replace('\n', '\t'));
        request.addHeader("X-HTTPS", "on");
        final Map<String, Object> seen = new HashMap<>();
        // The chain is overridden to capture the request attributes while the filter is still
        // running.
        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain() {
            @Override
            public void doFilter(ServletRequest req, ServletResponse res) {
                seen.put("fingerprint", req.getAttribute("x_ssl_client_fingerprint"));
                seen.put("certs", req.getAttribute("javax.servlet.request.X509Certificate"));
                seen.put("https", req.getAttribute("x_https"));
            }
        });
        assertEquals("48003e1caaa035a6de2736216e4a3b5ad8b096be", seen.get("fingerprint"));
        assertEquals("CN=client", ((X509Certificate[]) seen.get("certs"))[0].getSubjectX500Principal().getName());
        assertEquals(true, seen.get("https"));
        // After the chain returns, the fingerprint attribute is gone from the request.
        assertNull(request.getAttribute("x_ssl_client_fingerprint"));

        MockHttpServletRequest bad = new MockHttpServletRequest();
        bad.addHeader("X-SSL-Client-Cert", "not a certificate");
        // A header that does not parse adds no certificate attribute, and without an X-HTTPS
        // header x_https is false.
        filter.doFilter(bad, new MockHttpServletResponse(), new MockFilterChain());
        assertNull(bad.getAttribute("x_ssl_client_cert"));
        assertEquals(false, bad.getAttribute("x_https"));
    }

    @Test
    public void acceptHeaderLocaleFoldsChineseScripts() {
        AcceptHeaderLocaleResolver resolver = new AcceptHeaderLocaleResolver();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The HANT and HANS script tags arrive in the country field and map to the traditional and
        // simplified Chinese locales; other locales, such as Canadian French, pass through
        // unchanged.
        request.addPreferredLocale(new Locale("zh", "HANT"));
        assertEquals(Locale.TRADITIONAL_CHINESE, resolver.resolveLocale(request));
        request = new MockHttpServletRequest();
        request.addPreferredLocale(new Locale("zh", "HANS"));
        assertEquals(Locale.SIMPLIFIED_CHINESE, resolver.resolveLocale(request));
        request = new MockHttpServletRequest();
        request.addPreferredLocale(Locale.CANADA_FRENCH);
        assertEquals(Locale.CANADA_FRENCH, resolver.resolveLocale(request));
    }

    @Test
    public void nullCompactDropsNullsDeeply() {
        Map<String, Object> map = new HashMap<>();
        map.put("a", null);
        map.put("b", new ArrayList<>(Arrays.asList(1, null, new String[] { null, "x" })));
        map.put("c", new HashMap<>(java.util.Collections.singletonMap("d", null)));
        // Tracing the input: "a" is dropped; b's list [1, null, [null, "x"]] becomes [1, ["x"]];
        // c's map {d=null} becomes empty and is dropped, which leaves one key.
        Map<String, Object> compacted = NullCompact.compactMap(map);
        assertEquals(1, compacted.size());
        List<?> list = (List<?>) compacted.get("b");
        assertEquals(2, list.size());
        assertArrayEquals(new String[] { "x" }, (Object[]) list.get(1));
        List<Integer> fixed = Arrays.asList(1, null);
        // Arrays.asList is returned as the same object instead of a compacted copy.
        assertSame("a list that cannot be created again is kept", fixed, NullCompact.compactList(fixed));
        // An array with only nulls compacts to an empty array that keeps its String component
        // type.
        assertArrayEquals(new String[0], (Object[]) NullCompact.compactArray(new String[] { null }));
    }

    /**
     * The returned task counts each run and returns wait as its delay; a negative wait makes it
     * throw instead.
     */
    private static AbstractSimpleTask task(final AtomicInteger count, final CountDownLatch ran, final long wait) {
        return new AbstractSimpleTask() {
            @Override
            public long execute() throws Exception {
                count.incrementAndGet();
                ran.countDown();
                if (wait < 0) {
                    throw new Exception("stop");
                }
                return wait;
            }
        };
    }

    @Test
    public void simpleTaskLoopsUntilDestroy() throws Exception {
        AtomicInteger count = new AtomicInteger();
        CountDownLatch ran = new CountDownLatch(3);
        AbstractSimpleTask task = task(count, ran, 5);
        task.init();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        task.destroy();
        // destroy stops the loop: the count taken here must not grow during the next 30 ms.
        int after = count.get();
        Thread.sleep(30);
        assertEquals(after, count.get());
    }

    @Test
    public void simpleTaskWaitsOnZeroAndStopsOnException() throws Exception {
        // Both a return value of 0 and a thrown exception leave exactly one run after 50 ms; each
        // task is destroyed before the next value is tried.
        for (long wait : new long[] { 0, -1 }) {
            AtomicInteger count = new AtomicInteger();
            CountDownLatch ran = new CountDownLatch(1);
            AbstractSimpleTask task = task(count, ran, wait);
            task.init();
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            Thread.sleep(50);
            assertEquals(1, count.get());
            task.destroy();
        }
    }
}
