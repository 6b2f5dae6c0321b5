package com.zenmemex.crypto;

import com.zenmemex.util.HexString;
import com.zenmemex.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DES
 * 
 * <pre>
 * 加密.
 * 每个方法提供base64格式、hex字符串格式、原始二进制字节数组三种格式
 * Base64：base64编码,常用做互联网之间传输的编码
 * Hex：方便阅读无歧义的编码格式
 * 默认格式：原始二进制字节数组格式(方法者可自行转化任何自己需要的格式)
 * 默认转换是指，自动将字符序列根据UTF-8转换成字节数组，自动将Base64格式的KEY转换成原始字节数组，自动将字节数组转换成Base64格式的编码
 * KEY为String时是Base64格式，为byte[]时是原始字节数组格式；IV同理
 * KEY长度大于8时使用DESede(3层DES)，否则使用DES
 * 不带IV时模式为ECB_PKCS5Padding，带IV时模式为CBC_PKCS5Padding
 * </pre>
 * 
 */
public class DES {

	protected static final Logger logger = LoggerFactory.getLogger(DES.class);

	/** 默认缓冲区大小(byte) */
	private static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

	/**
	 * 加密后Base64编码并返回String，KEY是Base64编码的字符序列，
	 * {@link #encryptToBase64String(String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @return String Base64编码的String
	 */
	public static String encryptToBase64String(String data, String key) {
		try {
			// UTF-8 is a charset every Java platform must support, so this catch branch is not
			// expected to run. If it does, it logs and returns null like the cipher failures.
			return encryptToBase64String(data.getBytes("UTF-8"), Base64.decodeBase64(key));
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密后Base64编码并返回String，KEY是原始字节数组，
	 * {@link #encryptToBase64String(String, byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @return String Base64编码的String
	 */
	public static String encryptToBase64String(String data, byte[] key) {
		try {
			return encryptToBase64String(data.getBytes("UTF-8"), key);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密后Base64编码并返回String，KEY是Base64编码的字符序列，
	 * {@link #encryptToBase64String(byte[], String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @return String Base64编码的String
	 */
	public static String encryptToBase64String(byte[] data, String key) {
		return encryptToBase64String(data, Base64.decodeBase64(key));
	}

	/**
	 * 加密后Base64编码并返回String，KEY是原始字节数组，
	 * {@link #encryptToBase64String(byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @return String Base64编码的String
	 */
	public static String encryptToBase64String(byte[] data, byte[] key) {
		// A null result from encrypt is passed straight to the encoder. A 16-byte ciphertext
		// becomes 24 Base64 characters.
		return Base64.encodeBase64String(encrypt(data, key));
	}

	/**
	 * 加密后Base64编码并返回String，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，
	 * {@link #encryptToBase64String(String, String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return String Base64编码的String
	 */
	public static String encryptToBase64String(String data, String key, String iv) {
		try {
			return encryptToBase64String(data.getBytes("UTF-8"), Base64.decodeBase64(key), Base64.decodeBase64(iv));
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密后Base64编码并返回String，KEY是原始字节数组，IV是原始字节数组，
	 * {@link #encryptToBase64String(String, byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return String Base64编码的String
	 */
	public static String encryptToBase64String(String data, byte[] key, byte[] iv) {
		try {
			return encryptToBase64String(data.getBytes("UTF-8"), key, iv);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密后Base64编码并返回String，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，
	 * {@link #encryptToBase64String(byte[], String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return String Base64编码的String
	 */
	public static String encryptToBase64String(byte[] data, String key, String iv) {
		return encryptToBase64String(data, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	/**
	 * 加密后Base64编码并返回String，KEY是原始字节数组，IV是原始字节数组，
	 * {@link #encryptToBase64String(byte[], byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return String Base64编码的String
	 */
	public static String encryptToBase64String(byte[] data, byte[] key, byte[] iv) {
		return Base64.encodeBase64String(encrypt(data, key, iv));
	}

	/**
	 * 加密后HEX转换并返回String，KEY是Base64编码的字符序列，
	 * {@link #encryptToHexString(String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @return String HEX转换后的String
	 */
	public static String encryptToHexString(String data, String key) {
		try {
			return encryptToHexString(data.getBytes("UTF-8"), Base64.decodeBase64(key));
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密后HEX转换并返回String，KEY是原始字节数组，
	 * {@link #encryptToHexString(String, byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组KEY
	 * @return String HEX转换后的String
	 */
	public static String encryptToHexString(String data, byte[] key) {
		try {
			return encryptToHexString(data.getBytes("UTF-8"), key);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密后HEX转换并返回String，KEY是Base64编码的字符序列，
	 * {@link #encryptToHexString(byte[], String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @return String HEX转换后的String
	 */
	public static String encryptToHexString(byte[] data, String key) {
		return encryptToHexString(data, Base64.decodeBase64(key));
	}

	/**
	 * 加密后HEX转换并返回String，KEY是原始字节数组，
	 * {@link #encryptToHexString(byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @return String HEX转换后的String
	 */
	public static String encryptToHexString(byte[] data, byte[] key) {
		return HexString.bytesToHexString(encrypt(data, key));
	}

	/**
	 * 加密后HEX转换并返回String，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，
	 * {@link #encryptToHexString(String, String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return String HEX转换后的String
	 */
	public static String encryptToHexString(String data, String key, String iv) {
		try {
			return encryptToHexString(data.getBytes("UTF-8"), Base64.decodeBase64(key), Base64.decodeBase64(iv));
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密后HEX转换并返回String，KEY是原始字节数组，IV是原始字节数组，
	 * {@link #encryptToHexString(String, byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return String HEX转换后的String
	 */
	public static String encryptToHexString(String data, byte[] key, byte[] iv) {
		try {
			return encryptToHexString(data.getBytes("UTF-8"), key, iv);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密后HEX转换并返回String，KEY是Base64编码的字符序列, IV是Base64编码的字符序列，
	 * {@link #encryptToHexString(byte[], String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return String HEX转换后的String
	 */
	public static String encryptToHexString(byte[] data, String key, String iv) {
		return encryptToHexString(data, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	/**
	 * 加密后HEX转换并返回String，KEY是原始字节数组, IV是原始字节数组，
	 * {@link #encryptToHexString(byte[], byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return String HEX转换后的String
	 */
	public static String encryptToHexString(byte[] data, byte[] key, byte[] iv) {
		return HexString.bytesToHexString(encrypt(data, key, iv));
	}

	/**
	 * 加密并返回byte[]，KEY是Base64编码的字符序列，
	 * {@link #encrypt(String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(String data, String key) {
		try {
			return encrypt(data.getBytes("UTF-8"), Base64.decodeBase64(key));
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密并返回byte[]，KEY是原始字节数组，
	 * {@link #encrypt(String, byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(String data, byte[] key) {
		try {
			return encrypt(data.getBytes("UTF-8"), key);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密并返回byte[]，KEY是Base64编码的字符序列，
	 * {@link #encrypt(byte[], String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(byte[] data, String key) {
		return encrypt(data, Base64.decodeBase64(key));
	}

	/**
	 * 加密并返回byte[]，KEY是原始字节数组，模式ECB_PKCS5Padding
	 * {@link #encrypt(byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		// Keys longer than 8 bytes select DESede, and all others select DES in ECB mode with no
		// IV. The same length test is repeated in encrypt(byte[], byte[], byte[], String), so the
		// two always agree.
		return encrypt(data, key, key.length > 8 ? "DESede/ECB/PKCS5Padding" : "DES/ECB/PKCS5Padding");
	}

	/**
	 * 加密并返回byte[]，KEY是原始字节数组，
	 * {@link #encrypt(byte[], byte[], String)}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param transformation 加密算法
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(byte[] data, byte[] key, String transformation) {
		// A null IV selects parameterless init. This is meant for transformations such as ECB that
		// take no IV.
		return encrypt(data, key, null, transformation);
	}

	/**
	 * 加密并返回byte[]，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，
	 * {@link #encrypt(String, String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(String data, String key, String iv) {
		try {
			return encrypt(data.getBytes("UTF-8"), Base64.decodeBase64(key), Base64.decodeBase64(iv));
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密并返回byte[]，KEY是原始字节数组，IV是原始字节数组，
	 * {@link #encrypt(String, byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(String data, byte[] key, byte[] iv) {
		try {
			return encrypt(data.getBytes("UTF-8"), key, iv);
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * 加密并返回byte[]，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，
	 * {@link #encrypt(byte[], String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(byte[] data, String key, String iv) {
		return encrypt(data, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	/**
	 * 加密并返回byte[]，KEY是原始字节数组，IV是原始字节数组，
	 * {@link #encrypt(byte[], byte[], byte[])}, 模式CBC_PKCS5Padding
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
		// Same length rule as the ECB variant, but in CBC mode. The same key and IV must be passed
		// to decrypt.
		return encrypt(data, key, iv, key.length > 8 ? "DESede/CBC/PKCS5Padding" : "DES/CBC/PKCS5Padding");
	}

	/**
	 * 加密并返回byte[]，KEY是原始字节数组，IV是原始字节数组(为null时不使用IV)，
	 * {@link #encrypt(byte[], byte[], byte[], String)}
	 *
	 * 出错时记录日志并返回null
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @param transformation 加密算法
	 * @return byte[] 原始字节数组
	 */
	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, String transformation) {
		try {
			// The key family always follows key length, even when the caller supplies the
			// transformation, so the transformation must name the same family. An 8-byte key
			// selects DES and a 24-byte key selects DESede.
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, key.length > 8 ? "DESede" : "DES");
			Cipher cipher = Cipher.getInstance(transformation);
			// A null IV means init gets no parameters. For CBC decryption the IV must be given,
			// otherwise init fails and the method returns null. A supplied IV must be 8 bytes, the
			// DES block size, or InvalidAlgorithmParameterException is raised.
			if (iv != null) {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			}
			// PKCS5Padding always adds 1 to 8 bytes, rounding up to the next multiple of 8. A
			// 15-byte input gives 16 bytes, a 16-byte input gives 24, and an empty input gives 8.
			return cipher.doFinal(data);
		} catch (InvalidAlgorithmParameterException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (BadPaddingException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (IllegalBlockSizeException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (NoSuchPaddingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		// Every cryptographic failure is logged and collapses to null. Callers of the byte[] and
		// String variants get null, not an exception.
		return null;
	}

	/**
	 * 加密，KEY是Base64编码的字符序列，模式ECB_PKCS5Padding
	 * {@link #encrypt(InputStream, OutputStream, String)}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key Base64格式的KEY
	 */
	public static void encrypt(InputStream in, OutputStream out, String key) {
		encrypt(in, out, Base64.decodeBase64(key));
	}

	/**
	 * 加密，KEY是原始字节数组，模式ECB_PKCS5Padding
	 * {@link #encrypt(InputStream, OutputStream, byte[])}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key 原始字节数组的KEY
	 */
	public static void encrypt(InputStream in, OutputStream out, byte[] key) {
		// Stream variant of the ECB rule. The method closes both streams when it returns or fails.
		encrypt(in, out, key, key.length > 8 ? "DESede/ECB/PKCS5Padding" : "DES/ECB/PKCS5Padding");
	}

	/**
	 * 加密，KEY是原始字节数组，不使用IV
	 * {@link #encrypt(InputStream, OutputStream, byte[], String)}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key 原始字节数组的KEY
	 * @param transformation 加密算法
	 */
	public static void encrypt(InputStream in, OutputStream out, byte[] key, String transformation) {
		// The transformation still has to match the key family chosen by key length.
		encrypt(in, out, key, null, transformation);
	}

	/**
	 * 加密，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，模式CBC_PKCS5Padding
	 * {@link #encrypt(InputStream, OutputStream, String, String)}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 */
	public static void encrypt(InputStream in, OutputStream out, String key, String iv) {
		encrypt(in, out, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	/**
	 * 加密，KEY是原始字节数组，IV是原始字节数组，模式CBC_PKCS5Padding
	 * {@link #encrypt(InputStream, OutputStream, byte[], byte[])}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 */
	public static void encrypt(InputStream in, OutputStream out, byte[] key, byte[] iv) {
		// Stream variant of the CBC rule. The method closes both streams when it returns or fails.
		encrypt(in, out, key, iv, key.length > 8 ? "DESede/CBC/PKCS5Padding" : "DES/CBC/PKCS5Padding");
	}

	/**
	 * 加密，完成后(包括出错时)关闭输入输出流
	 * {@link #encrypt(InputStream, OutputStream, byte[], byte[], String)}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @param transformation 加密算法
	 */
	public static void encrypt(InputStream in, OutputStream out, byte[] key, byte[] iv, String transformation) {
		try {
			// key.length is read before anything else, so a null key throws NullPointerException
			// rather than being logged. The same applies to every wrapper that tests key.length.
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, key.length > 8 ? "DESede" : "DES");
			Cipher cipher = Cipher.getInstance(transformation);
			if (iv != null) {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			}
			// out is reassigned to the cipher stream so that the finally block closes the wrapper.
			// The close writes the final padded block, so skipping it would drop the last 1 to 8
			// bytes of ciphertext.
			out = new CipherOutputStream(out, cipher);
			// Copies through a 16 KiB (16 * 1024 = 16384 byte) buffer until in is exhausted.
			IOUtil.copyStream(in, out, DEFAULT_BUFFER_SIZE);
		} catch (InvalidAlgorithmParameterException ex) {
			logger.error(ex.getMessage(), ex);
			// Unlike the byte[] variants, stream failures are rethrown: configuration errors
			// become IllegalArgumentException and I/O errors become UncheckedIOException. Partial
			// output may already have been written to out.
			throw new IllegalArgumentException(ex);
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		} catch (NoSuchPaddingException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new UncheckedIOException(ex);
		} finally {
			try {
				// out is closed before in. The nested finally still closes in when out.close()
				// throws. An exception thrown here replaces any exception already propagating from
				// the try block.
				out.close();
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
				throw new UncheckedIOException(ex);
			} finally {
				try {
					in.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * 解密，KEY是Base64编码的字符序列，base64编码缓式，
	 * {@link #decryptFromBase64String(String, String)}
	 *
	 * @param data 原始数据的Base64编码
	 * @param key Base64格式的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decryptFromBase64String(String data, String key) {
		// The data is Base64-decoded before decryption, so it must carry the full ciphertext. A
		// truncated string leaves a length that is not a multiple of 8 and decrypt returns null.
		return decrypt(Base64.decodeBase64(data), Base64.decodeBase64(key));
	}

	/**
	 * 解密，KEY是原始字节数组，base64编码缓式，
	 * {@link #decryptFromBase64String(String, byte[])}
	 *
	 * @param data 原始数据的Base64编码
	 * @param key 原始字节数组的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decryptFromBase64String(String data, byte[] key) {
		return decrypt(Base64.decodeBase64(data), key);
	}

	/**
	 * 解密，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，base64编码缓式，
	 * {@link #decryptFromBase64String(String, String, String)}
	 *
	 * @param data 原始数据的Base64编码
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decryptFromBase64String(String data, String key, String iv) {
		return decrypt(Base64.decodeBase64(data), Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	/**
	 * 解密，KEY是原始字节数组，IV是原始字节数组，base64编码缓式，
	 * {@link #decryptFromBase64String(String, byte[], byte[])}
	 *
	 * @param data 原始数据的Base64编码
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decryptFromBase64String(String data, byte[] key, byte[] iv) {
		return decrypt(Base64.decodeBase64(data), key, iv);
	}

	/**
	 * 解密，KEY是Base64编码的字符序列，HEX字符串缓式，
	 * {@link #decryptFromHexString(String, String)}
	 *
	 * @param data 原始数据的HEX字符串
	 * @param key Base64格式的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decryptFromHexString(String data, String key) {
		// The HEX text is turned back into raw bytes before decryption. Apart from that, the same
		// length and key rules as decrypt apply.
		return decrypt(HexString.hexStringToBytes(data), Base64.decodeBase64(key));
	}

	/**
	 * 解密，KEY是原始字节数组，HEX字符串缓式，
	 * {@link #decryptFromHexString(String, byte[])}
	 *
	 * @param data 原始数据的HEX字符串
	 * @param key 原始字节数组的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decryptFromHexString(String data, byte[] key) {
		return decrypt(HexString.hexStringToBytes(data), key);
	}

	/**
	 * 解密，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，HEX字符串缓式，
	 * {@link #decryptFromHexString(String, String, String)}
	 *
	 * @param data 原始数据的HEX字符串
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decryptFromHexString(String data, String key, String iv) {
		return decrypt(HexString.hexStringToBytes(data), Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	/**
	 * 解密，KEY是原始字节数组，IV是原始字节数组，HEX字符串缓式，
	 * {@link #decryptFromHexString(String, byte[], byte[])}
	 * 
	 * @param data 原始数据的HEX字符串
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decryptFromHexString(String data, byte[] key, byte[] iv) {
		return decrypt(HexString.hexStringToBytes(data), key, iv);
	}

	/**
	 * 解密，KEY是Base64编码的字符序列，
	 * {@link #decrypt(byte[], String)}
	 * 
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decrypt(byte[] data, String key) {
		return decrypt(data, Base64.decodeBase64(key));
	}

	/**
	 * 解密，KEY是原始字节数组，模式ECB_PKCS5Padding
	 * {@link #decrypt(byte[], byte[])}
	 * 
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decrypt(byte[] data, byte[] key) {
		// Must match the mode used for encryption. Data encrypted with an IV cannot be decrypted
		// through this ECB variant.
		return decrypt(data, key, key.length > 8 ? "DESede/ECB/PKCS5Padding" : "DES/ECB/PKCS5Padding");
	}

	/**
	 * 解密，KEY是原始字节数组，
	 * {@link #decrypt(byte[], byte[], String)}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param transformation 加密算法
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decrypt(byte[] data, byte[] key, String transformation) {
		// A null IV here only suits a transformation that needs none. A CBC transformation fails
		// in init and returns null.
		return decrypt(data, key, null, transformation);
	}

	/**
	 * 解密，KEY是Base64编码的字符序列，IV是Base64编码的字符序列，
	 * {@link #decrypt(byte[], String, String)}
	 *
	 * @param data 原始数据
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decrypt(byte[] data, String key, String iv) {
		return decrypt(data, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	/**
	 * 解密，KEY是原始字节数组，IV是原始字节数组，模式CBC_PKCS5Padding
	 * {@link #decrypt(byte[], byte[], byte[])}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
		// CBC needs the same 8-byte IV that was used for encryption. A different IV corrupts only
		// the first block, after which padding may still pass.
		return decrypt(data, key, iv, key.length > 8 ? "DESede/CBC/PKCS5Padding" : "DES/CBC/PKCS5Padding");
	}

	/**
	 * 解密，IV为null时不使用IV，出错时记录日志并返回null
	 * {@link #decrypt(byte[], byte[], byte[], String)}
	 *
	 * @param data 原始数据
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @param transformation 加密算法
	 * @return byte[] 原始字节数组
	 */
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, String transformation) {
		try {
			// Mirrors encrypt: the key family comes from key length regardless of the
			// transformation string.
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, key.length > 8 ? "DESede" : "DES");
			Cipher cipher = Cipher.getInstance(transformation);
			if (iv != null) {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			} else {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			}
			// A wrong key or corrupted data usually ends in BadPaddingException here. Input whose
			// length is not a multiple of 8 ends in IllegalBlockSizeException. Both return null.
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (NoSuchPaddingException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (InvalidAlgorithmParameterException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (IllegalBlockSizeException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (BadPaddingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * 解密，KEY是Base64编码的字符序列，模式ECB_PKCS5Padding
	 * {@link #decrypt(InputStream, OutputStream, String)}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key Base64格式的KEY
	 */
	public static void decrypt(InputStream in, OutputStream out, String key) {
		decrypt(in, out, Base64.decodeBase64(key));
	}

	/**
	 * 解密，KEY是原始字节数组，模式ECB_PKCS5Padding
	 * {@link #decrypt(InputStream, OutputStream, byte[])}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key 原始字节数组的KEY
	 */
	public static void decrypt(InputStream in, OutputStream out, byte[] key) {
		// Must use the same key length and mode as the stream that produced the ciphertext.
		decrypt(in, out, key, key.length > 8 ? "DESede/ECB/PKCS5Padding" : "DES/ECB/PKCS5Padding");
	}

	/**
	 * 解密，KEY是原始字节数组，不使用IV
	 * {@link #decrypt(InputStream, OutputStream, byte[], String)}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key 原始字节数组的KEY
	 * @param transformation 加密算法
	 */
	public static void decrypt(InputStream in, OutputStream out, byte[] key, String transformation) {
		// The transformation must match both the key family and the mode used for encryption.
		decrypt(in, out, key, null, transformation);
	}

	/**
	 * 解密，KEY是Base64编码的字符序列，IV是Base64编码的字符序列
	 * {@link #decrypt(InputStream, OutputStream, String, String)}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key Base64格式的KEY
	 * @param iv Base64格式的IV
	 */
	public static void decrypt(InputStream in, OutputStream out, String key, String iv) {
		decrypt(in, out, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	/**
	 * 解密，KEY是原始字节数组，IV是原始字节数组，模式CBC_PKCS5Padding
	 * {@link #decrypt(InputStream, OutputStream, byte[], byte[])}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 */
	public static void decrypt(InputStream in, OutputStream out, byte[] key, byte[] iv) {
		// The IV must equal the one given to the matching stream encrypt.
		decrypt(in, out, key, iv, key.length > 8 ? "DESede/CBC/PKCS5Padding" : "DES/CBC/PKCS5Padding");
	}

	/**
	 * 解密，完成后(包括出错时)关闭输入输出流
	 * {@link #decrypt(InputStream, OutputStream, byte[], byte[], String)}
	 *
	 * @param in 数据输入流
	 * @param out 数据输出流
	 * @param key 原始字节数组的KEY
	 * @param iv 原始字节数组的IV
	 * @param transformation 加密算法
	 */
	public static void decrypt(InputStream in, OutputStream out, byte[] key, byte[] iv, String transformation) {
		try {
			// Same key, IV and transformation rules as the stream encrypt. Here the input side is
			// wrapped instead of the output side.
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, key.length > 8 ? "DESede" : "DES");
			Cipher cipher = Cipher.getInstance(transformation);
			if (iv != null) {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			} else {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			}
			in = new CipherInputStream(in, cipher);
			// in now refers to the CipherInputStream, so the finally block closes the wrapper and,
			// through it, the caller's stream. Both streams are owned by this method once it is
			// called.
			IOUtil.copyStream(in, out, DEFAULT_BUFFER_SIZE);
		} catch (InvalidAlgorithmParameterException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		} catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		} catch (NoSuchPaddingException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new UncheckedIOException(ex);
		} finally {
			try {
				out.close();
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
				throw new UncheckedIOException(ex);
			} finally {
				try {
					in.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * @param args 参数
	 */
	public static void main(String[] args) {
		SecureRandom random = new SecureRandom();
		// An 8-byte key selects DES, and the 8-byte IV matches the DES block size that CBC
		// requires.
		byte[] key = new byte[8];
		byte[] iv = new byte[8];
		random.nextBytes(key);
		random.nextBytes(iv);
		String sourceString = "this is a test.";
		// The 15-byte UTF-8 test string pads to 16 bytes of ciphertext, which prints as 24 Base64
		// characters.
		String encrypted = encryptToBase64String(sourceString, key, iv);
		byte[] decryptedByte = decryptFromBase64String(encrypted, key, iv);
		try {
			// decryptedByte is null if decryption failed, and then this constructor throws
			// NullPointerException.
			String decryptedString = new String(decryptedByte, "UTF-8");
			System.out.println("sourceString: " + sourceString);
			System.out.println("encryptedString: " + encrypted);
			System.out.println("decryptedString: " + decryptedString);
		} catch (UnsupportedEncodingException ex) {
		}

	}

}
