package com.zenmemex.underline;

/**
 * 参数名转换器
 */
public interface PropertyNameConvertor {
	/**
	 * 返回转换后的参数
	 * @param name 参数名
	 * @return 返回转换后的参数
	 */
	String convert(String name);
}
