/*
 * Takes the request's locale as the servlet request reports it (from the Accept-Language header)
 * and turns Chinese locales whose country field is HANS into zh_CN and HANT into zh_TW; changing
 * the locale is refused.
 */
package com.zenmemex.web.servlet.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.LocaleResolver;

/**
 * AcceptHeaderLocaleResolver：中文繁体（地区字段为HANT）统一使用zh_TW表示；
 * 中文简体（地区字段为HANS）统一使用zh_CN表示。
 */
public class AcceptHeaderLocaleResolver implements LocaleResolver {

	public Locale resolveLocale(HttpServletRequest request) {
		Locale locale = request.getLocale();
		if(locale.getLanguage().equals("zh")) {
			try {
				String c = locale.getCountry();
				// This is an exact, case-sensitive match, so zh with HANS gives zh_CN, while zh_HK
				// or zh_TW pass through unchanged.
				if(c.equals("HANS")) {
					locale = Locale.SIMPLIFIED_CHINESE;
				} else if(c.equals("HANT")) {
					locale = Locale.TRADITIONAL_CHINESE;
				}
			} catch (Exception e) {
			}
		}
		return locale;
	}

	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		// Always throws, because the header the locale comes from cannot be rewritten here.
		throw new UnsupportedOperationException(
				"Cannot change HTTP accept header - use a different locale resolution strategy");
	}

}
