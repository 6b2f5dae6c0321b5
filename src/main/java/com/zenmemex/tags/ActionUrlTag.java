/*
 * JSP tag that extends Spring's UrlTag to turn symbolic action names into URLs before the normal
 * rendering in doEndTag. A value with a colon but no "://" is looked up through the WebApplication
 * bean, optionally given an extension, and combined with the servlet context's baseURL attribute.
 * Any other value goes to UrlTag unchanged.
 */
package com.zenmemex.tags;

import com.zenmemex.util.Reflection;
import com.zenmemex.util.WebApplication;

import javax.servlet.jsp.JspException;

import org.springframework.web.servlet.tags.UrlTag;

/**
 * <strong>Action形式的URL</strong>
 * 
 */
public class ActionUrlTag extends UrlTag {
  private String value;
  private String extension;
  /**
   * Selects which of the URLs returned by getActionUrl is used, defaulting to the first.
   */
  private int index = 0;

  public void setValue(String value) {
    this.value = value;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  @Override
  public int doEndTag() throws JspException {
    if (value.contains(":") && !value.contains("://")) {
      WebApplication webApplication = getRequestContext().getWebApplicationContext().getBean(WebApplication.class);
      if (webApplication != null) {
    	  String[] urls = webApplication.getActionUrl(value);
    	  String url = urls[index];
    	  if (extension!=null && !extension.isEmpty()) {
    		  // The extension goes before any query string, so "/user/list?id=3" with extension
    		  // "do" becomes "/user/list.do?id=3", and "/user/list" becomes "/user/list.do".
    		  int pos = url.indexOf("?");
    		  if (pos >=0) {
    			  url = url.substring(0, pos) + "." + extension + url.substring(pos);
    		  } else {
    			  url += ("." + extension);
    		  }
    	  }
    	  String baseURL = (String)pageContext.getServletContext().getAttribute("baseURL");
    	  baseURL = baseURL==null ? "" : baseURL;
    	  // An absolute baseURL is joined to the path directly. A relative one is given to UrlTag
    	  // as the context. An empty one is written into the field named context by
    	  // Reflection.setField instead of going through setContext.
    	  if (baseURL.contains("://")) {
    		  super.setValue(baseURL + url);
    	  } else {
    		  super.setValue(url);
    		  if (baseURL.isEmpty()) {
    			  Reflection.setField(this, "context", baseURL);
    		  } else {
    			  super.setContext(baseURL);
    		  }
    	  }    	  
      }
    } else {
      // Action的相对URL或绝对URL不需要自动生成
      super.setValue(value);
    }
    return super.doEndTag();
  }

}
