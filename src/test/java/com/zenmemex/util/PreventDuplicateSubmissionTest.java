/*
 * Builds a standalone MockMvc with FormController and the duplicate-submission interceptor, and
 * shares one MockHttpSession across all requests of a test so the interceptor can remember earlier
 * submissions. Each handler counts its runs in the static calls map, so a refused request can be
 * told from an accepted one by its unchanged count. A refusal shows up as a ServletException with
 * a fixed message, or as a forward when the annotation names a URL. setUp resets the counters and
 * the session before each test.
 */
package com.zenmemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The interceptor registered on a Spring MVC handler chain.
 */
public class PreventDuplicateSubmissionTest {

    /**
     * This map is static and shared by all handlers, keyed by handler name, which is why setUp
     * clears it.
     */
    static final ConcurrentHashMap<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    @RestController
    public static class FormController {
        private String count(String name) {
            // computeIfAbsent creates the counter on a handler's first run, so a name appears only
            // after that handler has run.
            calls.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
            return name;
        }

        @PostMapping("/save")
        @PreventDuplicateSubmission(keepTime = 100)
        public String save() {
            return count("save");
        }

        @PostMapping("/deny")
        @PreventDuplicateSubmission(denyAccessUrl = "/denied", invalidSessionUrl = "/login")
        public String deny() {
            return count("deny");
        }

        @PostMapping("/narrow")
        @PreventDuplicateSubmission(includes = "a, b", excludes = "b")
        public String narrow() {
            return count("narrow");
        }

        @PostMapping("/exclude")
        @PreventDuplicateSubmission(excludes = "token")
        public String exclude() {
            return count("exclude");
        }

        @GetMapping("/search")
        @PreventDuplicateSubmission(enabledOnGet = true)
        public String search() {
            return count("search");
        }

        @GetMapping("/list")
        @PreventDuplicateSubmission
        public String list() {
            return count("list");
        }
    }

    private MockMvc mvc;
    private MockHttpSession session;

    @Before
    public void setUp() {
        calls.clear();
        // A fresh session means no submission remembered by an earlier test can cause a refusal.
        session = new MockHttpSession();
        mvc = MockMvcBuilders.standaloneSetup(new FormController())
                .addInterceptors(new PreventDuplicateSubmissionInterceptor()).build();
    }

    private void send(MockHttpServletRequestBuilder request) throws Exception {
        mvc.perform(request.session(session));
    }

    private int calls(String name) {
        AtomicInteger count = calls.get(name);
        // A handler that never ran counts as 0.
        return count == null ? 0 : count.get();
    }

    private void assertRefused(MockHttpServletRequestBuilder request) {
        ServletException ex = assertThrows(ServletException.class, () -> send(request));
        assertEquals("duplicate submission found.", ex.getMessage());
    }

    @Test
    public void sameFormTwiceIsRefusedUntilKeepTimePassed() throws Exception {
        mvc.perform(post("/save").param("a", "1").session(session)).andExpect(content().string("save"));
        assertRefused(post("/save").param("a", "1"));
        send(post("/save").param("a", "2"));
        assertEquals(2, calls("save"));
        Thread.sleep(150);
        send(post("/save").param("a", "1"));
        assertEquals(3, calls("save"));
    }

    @Test
    public void denialByForwardDoesNotRunTheHandler() throws Exception {
        send(post("/deny").param("a", "1"));
        mvc.perform(post("/deny").param("a", "1").session(session)).andExpect(forwardedUrl("/denied"));
        assertEquals(1, calls("deny"));
        // This request has a new value, so it is not a duplicate; the invalid session id alone
        // sends it to /login, and the handler still does not run.
        mvc.perform(post("/deny").param("a", "2").session(session).with(request -> {
            request.setRequestedSessionIdValid(false);
            return request;
        })).andExpect(forwardedUrl("/login"));
        assertEquals(1, calls("deny"));
    }

    @Test
    public void orderOfParametersAndValuesDoesNotMatter() throws Exception {
        send(post("/save").param("a", "1", "2").param("b", "3"));
        // The same names and values in another order count as the same form.
        assertRefused(post("/save").param("b", "3").param("a", "2", "1"));
        assertEquals(1, calls("save"));
    }

    @Test
    public void includesAndExcludesNarrowTheComparison() throws Exception {
        send(post("/narrow").param("a", "1").param("b", "1").param("c", "1"));
        // b and c differ but a does not, so this counts as a duplicate; a=2 then passes, which
        // gives 2 runs.
        assertRefused(post("/narrow").param("a", "1").param("b", "2").param("c", "2"));
        send(post("/narrow").param("a", "2"));
        send(post("/exclude").param("a", "1").param("token", "x"));
        assertRefused(post("/exclude").param("a", "1").param("token", "y"));
        assertEquals(2, calls("narrow"));
        assertEquals(1, calls("exclude"));
    }

    @Test
    public void getIsCheckedOnlyWhenEnabled() throws Exception {
        send(get("/search").param("q", "x"));
        assertRefused(get("/search").param("q", "x"));
        // /list is not checked on GET, so both identical requests run.
        send(get("/list").param("q", "x"));
        send(get("/list").param("q", "x"));
        assertEquals(2, calls("list"));
    }
}
