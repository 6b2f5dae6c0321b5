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
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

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
 * AES 加解密工具类。
 *
 */
public class AES {

	/**
	 * 日志对象。
	 */
	protected final static Logger logger = LoggerFactory.getLogger(AES.class);
	
	/**
	 * 默认缓存大小，单位为字节。
	 */
	private final static int DEFAULT_BUFFER_SIZE = 16 * 1024;
	
	/**
	 * Set to true only after the BouncyCastle provider has been added to Security.
	 */
	private static boolean haveBC = false;
	
	// 如果类路径中存在 BouncyCastle，则注册其安全提供者。
	static {
		try {
			// Registration is attempted once, when the class loads. If BouncyCastle is absent, the
			// ClassNotFoundException is logged and only the platform providers are used.
			Class<?> clazz = AES.class.getClassLoader().loadClass("org.bouncycastle.jce.provider.BouncyCastleProvider");
			if(clazz != null) {
				Provider provider = (Provider) clazz.newInstance();
				if(provider != null) {
					// addProvider appends at the lowest priority, so this provider is chosen only
					// for transformations the earlier providers do not supply.
					Security.addProvider(provider);
					haveBC = true;
				}
			}
		}
		catch (ClassNotFoundException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (InstantiationException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (IllegalAccessException ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * String data is encoded as UTF-8 and a String key is Base64-decoded. The overloads below
	 * follow the same two rules. A null result means either the encoding or the encryption failed.
	 */
	public static String encryptToBase64String(String data, String key) {
		try {
			return encryptToBase64String(data.getBytes("UTF-8"), Base64.decodeBase64(key));
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			// Returning null here keeps the String overloads consistent with the null result of a
			// failed encryption.
			return null;
		}
	}

	public static String encryptToBase64String(String data, byte[] key) {
		try {
			return encryptToBase64String(data.getBytes("UTF-8"), key);
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static String encryptToBase64String(byte[] data, String key) {
		return encryptToBase64String(data, Base64.decodeBase64(key));
	}

	public static String encryptToBase64String(byte[] data, byte[] key) {
		// Base64 output has no line breaks, so it can be passed straight to
		// decryptFromBase64String.
		return Base64.encodeBase64String(encrypt(data, key));
	}

	public static String encryptToBase64String(String data, String key, String iv) {
		try {
			return encryptToBase64String(data.getBytes("UTF-8"), Base64.decodeBase64(key), Base64.decodeBase64(iv));
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static String encryptToBase64String(String data, byte[] key, byte[] iv) {
		try {
			return encryptToBase64String(data.getBytes("UTF-8"), key, iv);
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static String encryptToBase64String(byte[] data, String key, String iv) {
		return encryptToBase64String(data, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	public static String encryptToBase64String(byte[] data, byte[] key, byte[] iv) {
		return Base64.encodeBase64String(encrypt(data, key, iv));
	}

	public static String encryptToHexString(String data, String key) {
		try {
			return encryptToHexString(data.getBytes("UTF-8"), Base64.decodeBase64(key));
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static String encryptToHexString(String data, byte[] key) {
		try {
			return encryptToHexString(data.getBytes("UTF-8"), key);
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static String encryptToHexString(byte[] data, String key) {
		return encryptToHexString(data, Base64.decodeBase64(key));
	}

	public static String encryptToHexString(byte[] data, byte[] key) {
		// Hex output doubles the size, so a 16-byte ciphertext becomes 32 characters.
		return HexString.bytesToHexString(encrypt(data, key));
	}

	public static String encryptToHexString(String data, String key, String iv) {
		try {
			return encryptToHexString(data.getBytes("UTF-8"), Base64.decodeBase64(key), Base64.decodeBase64(iv));
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static String encryptToHexString(String data, byte[] key, byte[] iv) {
		try {
			return encryptToHexString(data.getBytes("UTF-8"), key, iv);
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	public static String encryptToHexString(byte[] data, String key, String iv) {
		return encryptToHexString(data, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}

	public static String encryptToHexString(byte[] data, byte[] key, byte[] iv) {
		return HexString.bytesToHexString(encrypt(data, key, iv));
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(String data, String key) {
		try {
			return encrypt(data.getBytes("UTF-8"), Base64.decodeBase64(key));
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key 密钥。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(String data, byte[] key) {
		try {
			return encrypt(data.getBytes("UTF-8"), key);
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(byte[] data, String key) {
		return encrypt(data, Base64.decodeBase64(key));
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key 密钥。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		// ECB takes no IV, so this default passes null down to the general method.
		return encrypt(data, key, "AES/ECB/PKCS5Padding");
	}
	
	/**
	 * 指定特定的算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key 密钥。
	 * @param transformation 算法。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(byte[] data, byte[] key, String transformation) {
		return encrypt(data, key, null, transformation);
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @param iv Base64 格式的初始化向量字符串。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(String data, String key, String iv) {
		try {
			return encrypt(data.getBytes("UTF-8"), Base64.decodeBase64(key), Base64.decodeBase64(iv));
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(String data, byte[] key, byte[] iv) {
		try {
			return encrypt(data.getBytes("UTF-8"), key, iv);
		}
		catch (UnsupportedEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @param iv Base64 格式的初始化向量字符串。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(byte[] data, String key, String iv) {
		return encrypt(data, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
		// The same key and IV must be given to decrypt, or the first block and the padding check
		// will not match.
		return encrypt(data, key, iv, "AES/CBC/PKCS5Padding");
	}
	
	/**
	 * 指定特定的算法来加密数据。
	 * 
	 * @param data 将要加密的数据。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @param transformation 算法。
	 * @return 加密后的数据。
	 */
	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, String transformation) {
		try {
			// SecretKeySpec rejects a null or empty key with IllegalArgumentException, which none
			// of the catch blocks below handle, so it reaches the caller.
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(transformation);
			// A null IV selects the no-IV init, which the ECB defaults rely on. If a
			// transformation that needs an IV gets null here, the cipher chooses its own IV, and
			// this method never returns it. Callers should pass the IV whenever the mode uses one.
			if(iv != null) {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			}
			else {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			}
			
			// With PKCS5 padding the output is the input rounded up to the next whole 16-byte
			// block, and there is always at least one padding byte. For example, 15 bytes gives 16
			// and 16 bytes gives 32.
			return cipher.doFinal(data);
		}
		catch (InvalidAlgorithmParameterException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (BadPaddingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (IllegalBlockSizeException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (NoSuchPaddingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return null;
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来加密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key Base64 格式的密钥字符串。
	 */
	public static void encrypt(InputStream in, OutputStream out, String key) {
		encrypt(in, out, Base64.decodeBase64(key));
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来加密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key 密钥。
	 */
	public static void encrypt(InputStream in, OutputStream out, byte[] key) {
		encrypt(in, out, key, "AES/ECB/PKCS5Padding");
	}
	
	/**
	 * 指定特定的算法来加密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key 密钥。
	 * @param transformation 算法。
	 */
	public static void encrypt(InputStream in, OutputStream out, byte[] key, String transformation) {
		encrypt(in, out, key, null, transformation);
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来加密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key Base64 格式的密钥字符串。
	 * @param iv Base64 格式的初始化向量字符串。
	 */
	public static void encrypt(InputStream in, OutputStream out, String key, String iv) {
		encrypt(in, out, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来加密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 */
	public static void encrypt(InputStream in, OutputStream out, byte[] key, byte[] iv) {
		encrypt(in, out, key, iv, "AES/CBC/PKCS5Padding");
	}
	
	/**
	 * 指定特定的算法来加密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @param transformation 算法。
	 */
	public static void encrypt(InputStream in, OutputStream out, byte[] key, byte[] iv, String transformation) {
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(transformation);

			if(iv != null) {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			}
			else {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			}
			
			// Closing this wrapper runs the cipher's final step and writes the last padded block,
			// so the close in the finally block is what completes the ciphertext. Closing the
			// wrapper also closes the caller's stream. On every path this method closes both
			// streams.
			out = new CipherOutputStream(out, cipher);
			// Data moves through a 16 KiB buffer (16 * 1024 = 16384 bytes), so memory use does not
			// grow with the stream length.
			IOUtil.copyStream(in, out, DEFAULT_BUFFER_SIZE);
		}
		catch (InvalidAlgorithmParameterException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		}
		catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		}
		catch (NoSuchPaddingException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		}
		catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new UncheckedIOException(ex);
		}
		finally {
			try {
				// If closing the output fails, that error is rethrown and replaces any exception
				// already leaving the try block. The nested finally still closes the input.
				out.close();
			}
			catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
				throw new UncheckedIOException(ex);
			}
			finally {
				try {
					in.close();
				}
				catch (IOException ex) {
					// A failure to close the input is only logged, so it never hides the result or
					// an earlier exception.
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @return 解密后的数据。
	 */
	public static byte[] decryptFromBase64String(String data, String key) {
		// Both the data and the key are Base64 here, matching what encryptToBase64String(String,
		// String) produces.
		return decrypt(Base64.decodeBase64(data), Base64.decodeBase64(key));
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key 密钥。
	 * @return 解密后的数据。
	 */
	public static byte[] decryptFromBase64String(String data, byte[] key) {
		return decrypt(Base64.decodeBase64(data), key);
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @param iv Base64 格式的初始化向量字符串。
	 * @return 解密后的数据。
	 */
	public static byte[] decryptFromBase64String(String data, String key, String iv) {
		return decrypt(Base64.decodeBase64(data), Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @return 解密后的数据。
	 */
	public static byte[] decryptFromBase64String(String data, byte[] key, byte[] iv) {
		return decrypt(Base64.decodeBase64(data), key, iv);
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @return 解密后的数据。
	 */
	public static byte[] decryptFromHexString(String data, String key) {
		// The data is hex while the key stays Base64, mirroring encryptToHexString(String,
		// String).
		return decrypt(HexString.hexStringToBytes(data), Base64.decodeBase64(key));
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key 密钥。
	 * @return 解密后的数据。
	 */
	public static byte[] decryptFromHexString(String data, byte[] key) {
		return decrypt(HexString.hexStringToBytes(data), key);
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @param iv Base64 格式的初始化向量字符串。
	 * @return 解密后的数据。
	 */
	public static byte[] decryptFromHexString(String data, String key, String iv) {
		return decrypt(HexString.hexStringToBytes(data), Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @return 解密后的数据。
	 */
	public static byte[] decryptFromHexString(String data, byte[] key, byte[] iv) {
		return decrypt(HexString.hexStringToBytes(data), key, iv);
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @return 解密后的数据。
	 */
	public static byte[] decrypt(byte[] data, String key) {
		return decrypt(data, Base64.decodeBase64(key));
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key 密钥。
	 * @return 解密后的数据。
	 */
	public static byte[] decrypt(byte[] data, byte[] key) {
		return decrypt(data, key, "AES/ECB/PKCS5Padding");
	}
	
	/**
	 * 指定特定的算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key 密钥。
	 * @param transformation 算法。
	 * @return 解密后的数据。
	 */
	public static byte[] decrypt(byte[] data, byte[] key, String transformation) {
		return decrypt(data, key, null, transformation);
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key Base64 格式的密钥字符串。
	 * @param iv Base64 格式的初始化向量字符串。
	 * @return 解密后的数据。
	 */
	public static byte[] decrypt(byte[] data, String key, String iv) {
		return decrypt(data, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @return 解密后的数据。
	 */
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
		return decrypt(data, key, iv, "AES/CBC/PKCS5Padding");
	}
	
	/**
	 * 指定特定的算法来解密数据。
	 * 
	 * @param data 将要解密的数据。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @param transformation 算法。
	 * @return 解密后的数据。
	 */
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, String transformation) {
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(transformation);
			if(iv != null) {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			}
			else {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			}
			
			// Ciphertext whose length is not a multiple of 16 fails as IllegalBlockSizeException.
			// A wrong key or IV usually fails the padding check, and both cases return null. The
			// padding check can still pass by chance, giving wrong bytes instead of null.
			return cipher.doFinal(data);
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (NoSuchPaddingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (InvalidAlgorithmParameterException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (IllegalBlockSizeException ex) {
			logger.error(ex.getMessage(), ex);
		}
		catch (BadPaddingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return null;
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来解密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key Base64 格式的密钥字符串。
	 */
	public static void decrypt(InputStream in, OutputStream out, String key) {
		decrypt(in, out, Base64.decodeBase64(key));
	}
	
	/**
	 * 使用默认的 AES/ECB/PKCS5Padding 算法来解密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key 密钥。
	 */
	public static void decrypt(InputStream in, OutputStream out, byte[] key) {
		decrypt(in, out, key, "AES/ECB/PKCS5Padding");
	}
	
	/**
	 * 指定特定的算法来解密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key 密钥。
	 * @param transformation 算法。
	 */
	public static void decrypt(InputStream in, OutputStream out, byte[] key, String transformation) {
		decrypt(in, out, key, null, transformation);
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来解密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key Base64 格式的密钥字符串。
	 * @param iv Base64 格式的初始化向量字符串。
	 */
	public static void decrypt(InputStream in, OutputStream out, String key, String iv) {
		decrypt(in, out, Base64.decodeBase64(key), Base64.decodeBase64(iv));
	}
	
	/**
	 * 使用默认的 AES/CBC/PKCS5Padding 算法来解密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 */
	public static void decrypt(InputStream in, OutputStream out, byte[] key, byte[] iv) {
		decrypt(in, out, key, iv, "AES/CBC/PKCS5Padding");
	}
	
	/**
	 * 指定特定的算法来解密数据。
	 * 
	 * @param in 输入流。
	 * @param out 输出流。
	 * @param key 密钥。
	 * @param iv 初始化向量。
	 * @param transformation 算法。
	 */
	public static void decrypt(InputStream in, OutputStream out, byte[] key, byte[] iv, String transformation) {
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance(transformation);
			if(iv != null) {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			}
			else {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			}
			
			in = new CipherInputStream(in, cipher);
			IOUtil.copyStream(in, out, DEFAULT_BUFFER_SIZE);
		}
		catch (InvalidAlgorithmParameterException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		}
		catch (InvalidKeyException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		}
		catch (NoSuchPaddingException ex) {
			logger.error(ex.getMessage(), ex);
			throw new IllegalArgumentException(ex);
		}
		catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new UncheckedIOException(ex);
		}
		finally {
			try {
				out.close();
			}
			catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
				throw new UncheckedIOException(ex);
			}
			finally {
				try {
					in.close();
				}
				catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
	}
	
	/**
	 * This is a round-trip demo. Both the key and the IV are random and never stored, so the
	 * printed ciphertext can only be decrypted within this run.
	 */
	public static void main(String[] args) {
		SecureRandom random = new SecureRandom();
		// A 16-byte key selects AES-128. The 16-byte IV matches the AES block size that CBC
		// requires.
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		random.nextBytes(key);
		random.nextBytes(iv);
		
		String sourceString = "this is a test.";
		// The key and IV go in as raw bytes, so no Base64 decoding is involved in this round trip.
		String encrypted = encryptToBase64String(sourceString, key, iv);
		byte[] decryptedByte = decryptFromBase64String(encrypted, key, iv);
		try {
			// The decrypted bytes are read as UTF-8, the same encoding used when encrypting the
			// source string.
			String decryptedString = new String(decryptedByte, "UTF-8");
			System.out.println("sourceString: " + sourceString);
			System.out.println("encryptedString: " + encrypted);
			System.out.println("decryptedString: " + decryptedString);
		}
		catch (UnsupportedEncodingException e) {
		}
	}
}
