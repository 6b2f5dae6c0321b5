/*
 * Marks a method for duplicate-submission handling, carrying settings that default to a token
 * check on POST only, a 1000 ms keep time and a 60000 ms life time.
 */
package com.zenmemex.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 防重复提交注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PreventDuplicateSubmission {
	
	/**
	 * Both default to an empty string, so an annotation with no arguments sets neither.
	 */
	public String includes() default "";
	public String excludes() default "";

	//拒绝访问时转向的URL
	public String denyAccessUrl() default "";
	
	//session失效时重定向URL
	public String invalidSessionUrl() default "";
	
	//请求保持超时(单位:ms)
	public long keepTime() default 1000;
	
	//请求失败超时(单位:ms)
	public long lifeTime() default 60000;

	//POST请求开启token机制
	public boolean enabledOnPost() default true;

	//GET请求开启token机制
	public boolean enabledOnGet() default false;
}
