package com.zenmemex.format.html;

import com.zenmemex.util.HtmlFilter;

import java.util.Locale;

import org.springframework.format.Formatter;

/**
 * Runs submitted text through an HtmlFilter; printing gives the value as it is.
 */
public class FilteredHtmlFormatter implements Formatter<String> {

	private final HtmlFilter filter;

	public FilteredHtmlFormatter(HtmlFilter filter) {
		this.filter = filter;
	}

	@Override
	public String parse(String text, Locale locale) {
		// Filtering happens on binding only; print() gives the value unchanged, so a bound value
		// is not filtered twice.
		return filter.filter(text);
	}

	@Override
	public String print(String object, Locale locale) {
		return object;
	}

}
