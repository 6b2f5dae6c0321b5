package com.zenmemex.underline;

import java.beans.PropertyDescriptor;

/**
 * Property过滤器
 * 可根据属性名，属性类型，属性值，属性的注解等判断是否进行拷贝。
 *
 */
public interface PropertyFilter {
	/**
	 * 是否拷贝属性
	 * @param descriptor 属性描述
	 * @return 如果允许拷贝该属性，返回true，否则false
	 */
	boolean isCopiable(PropertyDescriptor descriptor);
	/**
	 * 是否拷贝属性值
	 * @param value 属性值
	 * @return 如果允许拷贝该属性值，返回true，否则false
	 */
	boolean isCopiable(Object value);
}
