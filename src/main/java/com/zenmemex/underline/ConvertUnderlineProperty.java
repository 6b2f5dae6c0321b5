package com.zenmemex.underline;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>使用此注解的对象，在copy属性时，会自动把copy源对象的属性命名为小写下划线形式，然后在copy源对象中查询该属性，
 * 如果源对象中有该属性，才执行copy操作，否则不执行copy。</p>
 * <p>例如：源对象中的属性为memberId,会被修改为member_id.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConvertUnderlineProperty {
}
