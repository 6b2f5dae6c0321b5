package com.zenmemex.crypto;

import com.zenmemex.util.HexString;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hmac-SHA1消息摘要
 *
 */
public class HmacSHA1 {

	private static final String ALGORITHM = "HmacSHA1";

	protected static final Logger logger = LoggerFactory.getLogger(HmacSHA1.class);

	/**
	 * The read chunk is 16 KiB (16384 bytes). It caps memory for any stream size, and changing it
	 * does not change the digest.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 16;

	/**
	 * Hmac-SHA1消息摘要，BASE64编码
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToBase64String(final String data, final String key) {
		// The String key is read as Base64 text and decoded here; it is never used as its own
		// character bytes. Pass a byte[] to use a raw key.
		return hashToBase64String(data, Base64.decodeBase64(key));
	}

	/**
	 * Hmac-SHA1消息摘要，BASE64编码
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToBase64String(final String data, final byte[] key) {
		try {
			// Every Java platform must support UTF-8, so this catch is not expected to run.
			return hashToBase64String(data.getBytes("UTF-8"), key);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Hmac-SHA1消息摘要，BASE64编码
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToBase64String(final byte[] data, final String key) {
		return hashToBase64String(data, Base64.decodeBase64(key));
	}

	/**
	 * Hmac-SHA1消息摘要，Base64编码
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToBase64String(final byte[] data, final byte[] key) {
		return Base64.encodeBase64String(hash(data, key));
	}

	/**
	 * Hmac-SHA1消息摘要，十六进制编码
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToHexString(final String data, final String key) {
		return hashToHexString(data, Base64.decodeBase64(key));
	}

	/**
	 * Hmac-SHA1消息摘要，十六进制编码
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToHexString(final String data, final byte[] key) {
		try {
			return hashToHexString(data.getBytes("UTF-8"), key);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Hmac-SHA1消息摘要，十六进制编码
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToHexString(final byte[] data, final String key) {
		return HexString.bytesToHexString(hash(data, Base64.decodeBase64(key)));
	}

	/**
	 * Hmac-SHA1消息摘要，十六进制编码
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToHexString(final byte[] data, final byte[] key) {
		return HexString.bytesToHexString(hash(data, key));
	}

	/**
	 * Hmac-SHA1消息摘要，字节摘要
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字节摘要
	 */
	public static byte[] hash(final String data, final String key) {
		return hash(data, Base64.decodeBase64(key));
	}

	/**
	 * Hmac-SHA1消息摘要，字节摘要
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字节摘要
	 */
	public static byte[] hash(final String data, final byte[] key) {
		try {
			return hash(data.getBytes("UTF-8"), key);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Hmac-SHA1消息摘要，字节摘要
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字节摘要
	 */
	public static byte[] hash(final byte[] data, final String key) {
		return hash(data, Base64.decodeBase64(key));
	}

	/**
	 * Hmac-SHA1消息摘要，字节摘要
	 *
	 * @param data 要加密的数据 data
	 * @param key  用于加密的密钥 key
	 * @return 返回消息摘要字节摘要
	 */
	public static byte[] hash(final byte[] data, final byte[] key) {
		try {
			// SecretKeySpec rejects a null or empty key with IllegalArgumentException. That
			// exception is not caught here, so it reaches the caller.
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORITHM);
			// A new Mac is created on every call, so no state is shared between calls or between
			// threads using these static methods.
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(secretKeySpec);
			// The HMAC-SHA1 result is always 20 bytes, so its Base64 text is 28 characters ending
			// in one "=".
			return mac.doFinal(data);
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
		}
		// Algorithm and key errors are only logged and turned into null, so callers must check the
		// result for null.
		return null;
	}

	/**
	 * Hmac-SHA1消息摘要，BASE64编码
	 *
	 * @param in  要加密的数据 in
	 * @param key 用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToBase64String(final InputStream in, final String key) {
		return hashToBase64String(in, Base64.decodeBase64(key));
	}

	/**
	 * Hmac-SHA1消息摘要，BASE64编码
	 *
	 * @param in  要加密的数据 in
	 * @param key 用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToBase64String(final InputStream in, final byte[] key) {
		return Base64.encodeBase64String(hash(in, key));
	}

	/**
	 * Hmac-SHA1消息摘要，十六进制编码
	 *
	 * @param in  要加密的数据 in
	 * @param key 用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToHexString(final InputStream in, final String key) {
		return hashToHexString(in, Base64.decodeBase64(key));
	}

	/**
	 * Hmac-SHA1消息摘要，十六进制编码
	 *
	 * @param in  要加密的数据 in
	 * @param key 用于加密的密钥 key
	 * @return 返回消息摘要字串
	 */
	public static String hashToHexString(final InputStream in, final byte[] key) {
		return HexString.bytesToHexString(hash(in, key));
	}

	/**
	 * Hmac-SHA1消息摘要，字节摘要
	 *
	 * @param in  要加密的数据 in
	 * @param key 用于加密的密钥 key
	 * @return 返回消息摘要字节摘要
	 */
	public static byte[] hash(final InputStream in, final String key) {
		return hash(in, Base64.decodeBase64(key));
	}

	/**
	 * Hmac-SHA1消息摘要，字节摘要
	 *
	 * @param in  要加密的数据 in
	 * @param key 用于加密的密钥 key
	 * @return 返回消息摘要字节摘要
	 */
	public static byte[] hash(final InputStream in, final byte[] key) {
		// The stream is read to its end but never closed, so the caller still owns it. After an
		// IOException it is left partly read and null is returned.
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORITHM);
			Mac md = Mac.getInstance(ALGORITHM);
			md.init(secretKeySpec);
			byte[] data = new byte[DEFAULT_BUFFER_SIZE];
			int len;
			while ((len = in.read(data)) != -1) {
				// Only the first len bytes of the buffer hold new data. Hashing the whole
				// 16384-byte buffer would mix in leftovers from an earlier read.
				md.update(data, 0, len);
			}
			return md.doFinal();
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	public static void main(String[] args) {
		// create a random key
		SecureRandom random = new SecureRandom();
		// HMAC accepts a key of any non-empty length, and keys longer than the 64-byte block are
		// hashed down first. The key here is random, so the printed output changes every run.
		byte[] key = new byte[8];
		random.nextBytes(key);

		// test
		String sourceString = "this is a test.";
		String s1 = HmacSHA1.hashToBase64String(sourceString, key);
		String s2 = HmacSHA1.hashToHexString(sourceString, key);

		System.out.println("sourceString: " + sourceString);
		System.out.println("key: " + HexString.bytesToHexString(key));
		System.out.println("hmac-sha1 base64: " + s1);
		System.out.println("hmac-sha1 hex: " + s2);
	}

}
