/*
 * Supplies Spring formatters for String fields annotated with FilteredHtml, each wrapping an
 * HtmlFilter chosen by the annotation's value. init must run after the web application context is
 * injected. It picks a default filter, which is OWASP-based when that library's HtmlSanitizer
 * class can be loaded and comes from HtmlFilterBuilder otherwise, then fills a name-to-filter map
 * from htmlfilter.properties. getPrinter and getParser both go through getFormatter, which reads
 * that map and the default filter, so they only give useful formatters once init has finished.
 */
package com.zenmemex.format.html;

import com.zenmemex.format.annotation.FilteredHtml;
import com.zenmemex.util.Application;
import com.zenmemex.util.HtmlFilter;
import com.zenmemex.util.HtmlFilterBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.format.AnnotationFormatterFactory;
import org.springframework.format.Parser;
import org.springframework.format.Printer;
import org.springframework.util.Assert;
import org.springframework.web.context.WebApplicationContext;

public final class FilteredHtmlAnnotationFormatterFactory implements AnnotationFormatterFactory<FilteredHtml> {

	/**
	 * Only String fields qualify, and the set is unmodifiable so callers of getFieldTypes cannot
	 * change it.
	 */
	private static final Set<Class<?>> FIELD_TYPES;
	static
	{
		Set<Class<?>> fieldTypes = new HashSet<Class<?>>();
		fieldTypes.add(String.class);
		FIELD_TYPES = Collections.unmodifiableSet(fieldTypes);
	}
	
	protected final static Logger logger = LoggerFactory.getLogger(FilteredHtmlAnnotationFormatterFactory.class);
	
	private WebApplicationContext applicationContext = null;
	
	@Autowired
	public void setWebApplicationContext(WebApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public Set<Class<?>> getFieldTypes() {
		return FIELD_TYPES;
	}

	@Override
	public Printer<?> getPrinter(FilteredHtml annotation, Class<?> fieldType) {
		return getFormatter(annotation, fieldType);
	}

	@Override
	public Parser<?> getParser(FilteredHtml annotation, Class<?> fieldType) {
		return getFormatter(annotation, fieldType);
	}
	
	/**
	 * Set once in init and used whenever the annotation names no filter or names one that is not
	 * configured.
	 */
	private HtmlFilter defaultFilter = null;
	
	/**
	 * Keyed by property name with its case kept, while lookups in getFormatter ignore case.
	 */
	private final HashMap<String, HtmlFilter> filters = new HashMap<String, HtmlFilter>();
	
	@PostConstruct
	public void init() {
		Assert.notNull(applicationContext, "WebApplicationContext required");

        //如果org.owasp.html.HtmlSanitizer在类路径上找到，则优先使用它
		//否则，使用自己的HtmlFilter
        Class<?> sanitizerClass = null;
        // The class is only probed, so a missing OWASP jar is a normal case and the empty catch
        // falls through to the built-in filter.
        try {
            sanitizerClass = FilteredHtmlAnnotationFormatterFactory.class.getClassLoader()
            	.loadClass("org.owasp.html.HtmlSanitizer");
        } catch(ClassNotFoundException ex) {}
        
        if (sanitizerClass != null) {
        	logger.info("Sanitizer found.");
        	//org.owasp.html.HtmlSanitizer found
        	defaultFilter = new SanitizerHtmlFilter();
        } else {
        	logger.info("Sanitizer not found.");
        	defaultFilter = HtmlFilterBuilder.defaultBuilder().build();
        }		
		
		Properties config = Application.getProperties("htmlfilter.properties");
		// With no configuration file or an empty one, only the default filter exists and every
		// annotation value resolves to it.
		if (config ==null || config.isEmpty()) {
			return;
		}
		
		AutowireCapableBeanFactory beanFactory = applicationContext.getAutowireCapableBeanFactory();
		HtmlFilter filter;
		Class<?> filterClass;
		
        for(Map.Entry<Object, Object> entry : config.entrySet()) {
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            
            try {
            	// Keys with the app.config. prefix are not treated as filter entries and are
            	// skipped.
            	if (key.startsWith("app.config.")) {
            		continue;
            	}
            	
            	filterClass = FilteredHtmlAnnotationFormatterFactory.class.getClassLoader()
            			.loadClass(value);
        		// Classes that do not implement HtmlFilter are ignored without a log entry.
        		// Matching ones are built by the bean factory with autowiring by type and
        		// dependency checking on, so their own dependencies get injected.
        		if (filterClass != null && HtmlFilter.class.isAssignableFrom(filterClass)) {
        			filter = (HtmlFilter)beanFactory.createBean(filterClass
        					, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE
        					, true);
        			filters.put(key, filter);
        		}
            } catch(ClassNotFoundException ex) {
            	// An unloadable class name is logged and only that entry is lost, and the loop
            	// goes on with the rest.
            	logger.error(ex.getMessage(), ex);
            }
        }
	}
	
	public FilteredHtmlFormatter getFormatter(FilteredHtml annotation
			, Class<?> fieldType)
    {
    	// Matching is a linear, case-insensitive scan. With a key "rich" configured, the value
    	// "RICH" selects it, while "basic" with no such key falls back to the default filter. If
    	// two keys differ only by case, the one met first in HashMap iteration order wins.
    	String filter = annotation.value();
    	if (filter!=null && !filter.isEmpty()) {
    		for(Map.Entry<String, HtmlFilter> entry : filters.entrySet()) {
    			if (filter.equalsIgnoreCase(entry.getKey())) {
    				return new FilteredHtmlFormatter(entry.getValue());
    			}
    		}
    	}
    	
    	return new FilteredHtmlFormatter(defaultFilter);
    }

}
