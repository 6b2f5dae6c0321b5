package com.zenmemex.format.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HTML过滤注解：绑定时对字段值进行HTML过滤
 */
@Documented
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface FilteredHtml {

	//htmlfilter.properties中的过滤器名称，为空时使用默认过滤器
	String value() default "";
}
