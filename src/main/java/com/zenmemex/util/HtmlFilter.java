/*
 * Turns an HTML string into a filtered string; implementations set the rules.
 */
package com.zenmemex.util;

/**
 * HTML过滤器
 */
public interface HtmlFilter {
	String filter(String html);
}
