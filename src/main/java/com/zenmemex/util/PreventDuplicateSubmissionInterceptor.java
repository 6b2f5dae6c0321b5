/*
 * Rejects a second submission of the same request parameters to the same URL within one HTTP
 * session, as a Spring MVC handler interceptor. preHandle decides from the handler's annotation
 * and the HTTP method whether to check, then builds a canonical string of the chosen parameters
 * and calls lockAndCheck. While holding a per-session list of records, it drops expired ones and
 * either denies the request on a match or adds a new record. The record is also kept as a request
 * attribute, so afterCompletion can stamp its finish time, after which it survives only keeptime
 * more.
 */
package com.zenmemex.util;

import com.zenmemex.crypto.MD5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class PreventDuplicateSubmissionInterceptor extends HandlerInterceptorAdapter {
    private static final Logger logger = LoggerFactory.getLogger(PreventDuplicateSubmissionInterceptor.class);

    private String submissionSessionListName = "SUBMISSION_SESSION_LIST";
    private String submissionRequestRecordName = "SUBMISSION_REQUEST_RECORD";
    private String defaultInvalidSessionUrl = null;
    private String defaultDenyAccessUrl = null;
    /**
     * Milliseconds, since checkProcess adds it to a finish time taken from Date.getTime(); 300
     * keeps a finished record 0.3 s longer.
     */
    private int defaultKeepTime = 300;
    /**
     * Milliseconds added to the time of the check to give a record's absolute expiry; 60000 lets
     * an unfinished record block repeats for one minute.
     */
    private int defaultLifeTime = 60000;
    /**
     * Only triggers a warning in checkProcess; the list has no cap.
     */
    private int submissionSessionListWarningSize = 100;

    public void setSubmissionSessionListName(String submissionSessionListName) {
        this.submissionSessionListName = submissionSessionListName;
    }

    public void setSubmissionRequestRecordName(String submissionRequestRecordName) {
        this.submissionRequestRecordName = submissionRequestRecordName;
    }

    public void setDefaultInvalidSessionUrl(String defaultInvalidSessionUrl) {
        this.defaultInvalidSessionUrl = defaultInvalidSessionUrl;
    }

    public void setDefaultDenyAccessUrl(String defaultDenyAccessUrl) {
        this.defaultDenyAccessUrl = defaultDenyAccessUrl;
    }

    public void setDefaultKeepTime(int defaultKeepTime) {
        this.defaultKeepTime = defaultKeepTime;
    }

    public void setDefaultLifeTime(int defaultLifeTime) {
        this.defaultLifeTime = defaultLifeTime;
    }

    public void setSubmissionSessionListWarningSize(int submissionSessionListWarningSize) {
        this.submissionSessionListWarningSize = submissionSessionListWarningSize;
    }

    /**
     * Unlike keeptime, lifetime holds an absolute time in ms. finished stays 0 until
     * afterCompletion stamps it.
     */
    protected class SubmissionRecord {
        String url;
        String key;
        long finished;
        long keeptime;
        long lifetime;
    }

    /**
     * Being an inner class, each new instance copies the enclosing interceptor's current defaults
     * through these field initialisers.
     */
    protected class PreventDuplicateSubmissionConfig {

        boolean enabled = false;
        String invalidSessionUrl = defaultInvalidSessionUrl;
        String denyAccessUrl = defaultDenyAccessUrl;
        long keepTime = defaultKeepTime;
        long lifeTime = defaultLifeTime;
        String[] includesParamters = null;
        String[] excludesParamters = null;
    }

    /**
     * Pairs the session id, used only in log lines, with the shared list that lockAndCheck locks
     * on.
     */
    protected static class SubmissionSessionContext {
        String sessionId;
        List<SubmissionRecord> submissionList;
    }

    /**
     * Splits on commas, trims each item and drops blanks, so " a, ,b " gives [a, b]; null or blank
     * input gives an empty array, never null.
     */
    protected String[] split(String string) {
        List<String> items = new ArrayList<String>();
        if(string != null) {
            String[] arr = string.split(",");
            if(arr != null) {
                for(String e: arr) {
                    e = e.trim();
                    if(!e.isEmpty())
                        items.add(e);
                }
            }
        }
        return items.toArray(new String[0]);
    }

    /**
     * Callers stop right after this returns, so a forwarded request never reaches the handler;
     * without a usable URL the exception ends the request instead.
     */
    protected void denyRequest(HttpServletRequest request, HttpServletResponse response, String errorUrl) throws Exception {
        if(errorUrl != null && !errorUrl.isEmpty()) {
            RequestDispatcher dispatcher = request.getRequestDispatcher(errorUrl);
            if(dispatcher != null) {
                dispatcher.forward(request, response);
                return;
            }
        }
        throw new ServletException("duplicate submission found.");
    }

    /**
     * Returns null to mean skip. With the annotation, POST and PUT follow enabledOnPost, GET and
     * HEAD follow enabledOnGet, and any other method is skipped; the annotation's values then
     * replace every default. Without it, only POST and PUT are checked, using the interceptor
     * defaults.
     */
    protected PreventDuplicateSubmissionConfig getPreventDuplicateSubmissionConfig(HttpServletRequest request,
            HandlerMethod handlerMethod) {
        PreventDuplicateSubmissionConfig config = new PreventDuplicateSubmissionConfig();

        PreventDuplicateSubmission annotation = handlerMethod.getMethodAnnotation(PreventDuplicateSubmission.class);
        if(annotation != null) {
            boolean enabled = false;
            if(request.getMethod().equalsIgnoreCase("post") || request.getMethod().equalsIgnoreCase("put"))
                enabled = annotation.enabledOnPost();
            else if(request.getMethod().equalsIgnoreCase("get") || request.getMethod().equalsIgnoreCase("head"))
                enabled = annotation.enabledOnGet();

            if(!enabled)
                return null;

            config.invalidSessionUrl = annotation.invalidSessionUrl();
            config.denyAccessUrl = annotation.denyAccessUrl();
            String includes = annotation.includes();
            String excludes = annotation.excludes();
            config.keepTime = annotation.keepTime();
            config.lifeTime = annotation.lifeTime();

            // split can still return an empty array, for example for " , ", which preHandle treats
            // like having no includes.
            if(includes != null && !includes.isEmpty())
                config.includesParamters = split(includes);
            if(excludes != null && !excludes.isEmpty())
                config.excludesParamters = split(excludes);

        } else {
            if(!request.getMethod().equalsIgnoreCase("post") && !request.getMethod().equalsIgnoreCase("put"))
                return null;
        }

        config.enabled = true;

        return config;
    }

    protected boolean isRequestedSessionIdValid(HttpServletRequest request) {
        return request.isRequestedSessionIdValid();
    }

    /**
     * Requires an existing session, which preHandle's validity check ensures first. The list is
     * read again under the session lock, so two first requests do not each store their own list.
     */
    protected SubmissionSessionContext getSubmissionSessionContext(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Assert.notNull(session);
        List<SubmissionRecord> submissionList = (List<SubmissionRecord>)session.getAttribute(submissionSessionListName);
        if(submissionList == null) {
            synchronized (session) {
                submissionList = (List<SubmissionRecord>)session.getAttribute(submissionSessionListName);
                if(submissionList == null) {
                    submissionList = new ArrayList<SubmissionRecord>();
                    session.setAttribute(submissionSessionListName, submissionList);
                }
            }
        }

        SubmissionSessionContext context = new SubmissionSessionContext();
        context.sessionId = session.getId();
        context.submissionList = submissionList;

        return context;
    }

    /**
     * The session's list is the lock, so the scan, the cleanup and the add happen as one step per
     * session. Returns true to let the handler run, or false after a forward; if denyRequest
     * throws, the exception propagates.
     */
    protected boolean lockAndCheck(HttpServletRequest request, HttpServletResponse response,
            PreventDuplicateSubmissionConfig config, String data) throws Exception {
        SubmissionSessionContext submissionSessionContext = getSubmissionSessionContext(request);
        List<SubmissionRecord> submissionList = submissionSessionContext.submissionList;

        synchronized (submissionList) {
            SubmissionRecord submissionRecord = checkProcess(request, response, config, data, submissionSessionContext); // include denyRequest
            if(submissionRecord != null) // check ok! record it.
                submissionList.add(submissionRecord);
            return submissionRecord != null;
        }
    }

    /**
     * Two records match only when both the URL and this hex digest are equal.
     */
    protected String generateKey(String data) {
        return MD5.hashToHexString(data);
    }

    /**
     * Must run while the list lock is held. A record expires once finished and past finished +
     * keeptime, or once past lifetime. With the defaults, a check at t=1000 gives lifetime 61000;
     * if it finishes at 1500 it is removed after 1800, and if unfinished, after 61000.
     */
    protected SubmissionRecord checkProcess(HttpServletRequest request, HttpServletResponse response,
            PreventDuplicateSubmissionConfig config, String data,
            SubmissionSessionContext submissionSessionContext) throws Exception {
        List<SubmissionRecord> submissionList = submissionSessionContext.submissionList;
        // getRequestURL leaves out the query string, but query parameters still count through the
        // parameter map.
        String url = request.getRequestURL().toString();
        String key = generateKey(data);
        long now = new Date().getTime();
        if(submissionList.size() >= submissionSessionListWarningSize)
            logger.warn("submissionList is too large. client: " + WebApplication.getRemoteAddr(request) +
                    " sessionId: " + submissionSessionContext.sessionId);

        for(int i = 0, cnt = submissionList.size(); i < cnt;) {
            SubmissionRecord submissionRecord = submissionList.get(i);
            if((submissionRecord.finished != 0 && now > submissionRecord.finished + submissionRecord.keeptime) ||
                    now > submissionRecord.lifetime) {
                // i is not advanced, because the next record has shifted into slot i.
                submissionList.remove(i); // clean up old data!
                cnt--;
                continue;
            }

            i++;
            if(submissionRecord.url.equals(url) && submissionRecord.key.equals(key)) { // duplicate!
                logger.info("duplicate submission found. client: " + WebApplication.getRemoteAddr(request) +
                        " sessionId: " + submissionSessionContext.sessionId);
                logger.trace("key: " + key);
                // The scan stops here, so records after the match are not cleaned on this pass.
                denyRequest(request, response, config.denyAccessUrl);
                return null;
            }
        }

        SubmissionRecord submissionRecord = new SubmissionRecord();
        submissionRecord.url = url;
        submissionRecord.key = key;
        submissionRecord.keeptime = config.keepTime;
        submissionRecord.lifetime = now + config.lifeTime;

        // Lets afterCompletion find this exact record without searching the list.
        request.setAttribute(submissionRequestRecordName, submissionRecord);

        return submissionRecord;
    }

    /**
     * Steps run in order: resolve the config, require a valid session, expire any record from an
     * earlier pass, collect parameters, build the canonical string, then check under the lock.
     * Handlers that are not HandlerMethods pass unchecked.
     */
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            PreventDuplicateSubmissionConfig config = getPreventDuplicateSubmissionConfig(request, handlerMethod);
            if(config == null || !config.enabled)
                return true; // skip!

            // Records live in the session, so a request without a valid session id cannot be
            // checked and is denied.
            if(!isRequestedSessionIdValid(request)) {
                logger.info("request has no valid session. client: " + WebApplication.getRemoteAddr(request));
                denyRequest(request, response, config.invalidSessionUrl);
                return false;
            }

            {
                SubmissionRecord savedSubmissionRecord =
                        (SubmissionRecord)request.getAttribute(submissionRequestRecordName);
                if(savedSubmissionRecord != null)  // a record left by an earlier pass of this request expires at once
                    savedSubmissionRecord.lifetime = 0;
            }

            Map<String, String[]> testMap;
            if(config.includesParamters == null || config.includesParamters.length == 0) {
                // a copy, since the container's parameter map is read-only and excludes remove from it
                testMap = new HashMap<String, String[]>(request.getParameterMap());
            } else {
                // A listed name absent from the request maps to null. That keeps the map non-empty
                // but adds nothing to the string.
                Map<String, String[]> parameterMap = request.getParameterMap();
                testMap = new HashMap<String, String[]>();
                for(String name: config.includesParamters)
                    testMap.put(name, parameterMap.get(name));
            }

            // Excludes apply after includes, so a name in both is dropped.
            if(config.excludesParamters != null) {
                for(String name: config.excludesParamters)
                    testMap.remove(name);
            }

            if(testMap.isEmpty()) {
                logger.warn("tocheck parameter map is empty. not using form-data?");
                return true; // skip
            }

            // Sorting by name keeps the string independent of HashMap iteration order.
            Entry<String, String[]>[] entries = testMap.entrySet().toArray(new Entry[0]);
            if(entries.length > 1)
                Arrays.sort(entries, new Comparator<Entry<String, String[]>>() {
                    @Override
                    public int compare(Entry<String, String[]> entry0, Entry<String, String[]> entry1) {
                        String key0 = entry0.getKey();
                        String key1 = entry1.getKey();
                        return key0.compareTo(key1);
                    }
                });

            StringBuilder sb = new StringBuilder();

            for(Entry<String, String[]> entry: entries) {
                String name = entry.getKey();
                String[] values = entry.getValue();
                if(values == null)
                    continue;

                // Sorting the values makes a=2&a=1 and a=1&a=2 give the same key.
                if(values.length > 1)
                    Arrays.sort(values, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o1.compareTo(o2);
                        }
                    });

                name = RestUtil.urlEncode(name);
                // For a=[3,1] and b=[2], the pairs come out as a=1, a=3, b=2, each name and value
                // passed through RestUtil.urlEncode.
                for(String value: values) {
                    if(sb.length() != 0)
                        sb.append("&");
                    sb.append(name).append("=").append(RestUtil.urlEncode(value));
                }
            }

            {
                String data = sb.toString();
                return lockAndCheck(request, response, config, data); // check or deny! a denial ends the request here.
            }

        } else
            return true; // skip!

    }

    /**
     * Spring calls this after the handler, with or without an exception, whenever preHandle
     * returned true. With no stored record, such as a skipped request, nothing happens. Otherwise
     * the finish stamp shortens the record's remaining life from lifetime to keeptime.
     */
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
            Object handler, Exception ex) throws Exception {
        SubmissionRecord savedSubmissionRecord =
                (SubmissionRecord)request.getAttribute(submissionRequestRecordName);
        if(savedSubmissionRecord != null) {
            long now = new Date().getTime();
            savedSubmissionRecord.finished = now; // removed by a later check once keeptime has passed
        }
    }
}
