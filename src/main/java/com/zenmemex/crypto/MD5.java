package com.zenmemex.crypto;

import com.zenmemex.util.HexString;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MD5消息摘要
 *
 */
public class MD5 {

	private static final String ALGORITHM = "MD5";

	protected static final Logger logger = LoggerFactory.getLogger(MD5.class);

	/**
	 * MD5消息摘要，十六进制编码
	 *
	 * @param data 要摘要的数据 data, 按UTF-8编码
	 * @return 返回消息摘要字串
	 */
	public static String hashToHexString(final String data) {
		try {
			// A MessageDigest keeps state, so each call gets its own instance.
			MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
			// A null data throws NullPointerException.
			return HexString.bytesToHexString(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		}
		// Reached only when no MD5 provider exists.
		return null;
	}

}
