package com.zenmemex.example;

import com.zenmemex.format.annotation.FilteredHtml;
import com.zenmemex.util.PreventDuplicateSubmission;
import com.zenmemex.util.WebApplication;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ExampleController {

    public static class Message {
        /**
         * Filtered when the request is bound, so post() gives back the filtered text, not what was
         * sent.
         */
        @FilteredHtml
        private String content;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    /**
     * Public fields with no getters; they are serialized as they stand.
     */
    public static class Info {
        public String siteTitle;
        public String requestUrl;
    }

    @GetMapping("/")
    public String index() {
        return "index";
    }

    @PostMapping("/post")
    @PreventDuplicateSubmission
    @ResponseBody
    public String post(Message message) {
        return message.getContent();
    }

    @GetMapping("/info")
    @ResponseBody
    public Info info(HttpServletRequest request) {
        Info info = new Info();
        // Null when the servlet context has no siteTitle attribute.
        info.siteTitle = (String) request.getServletContext().getAttribute("siteTitle");
        info.requestUrl = WebApplication.getRequestURL(request);
        return info;
    }
}
