/*
 * Servlet filter that reads client TLS details from request headers and exposes them as request
 * attributes for the rest of the chain. It records whether X-HTTPS is on, parses X-SSL-Client-Cert
 * into an X509Certificate, takes or computes a SHA-1 fingerprint, and stores the certificate under
 * the standard servlet attribute. A per-filter marker attribute keeps a request that re-enters
 * this filter from being processed twice. Once the chain returns, the certificate attributes and
 * the marker are removed.
 */
package com.zenmemex.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCertificateFilter implements Filter {
	
	protected final static Logger logger = LoggerFactory.getLogger(ClientCertificateFilter.class);
	
	//Servlet过滤器的配置
	protected FilterConfig filterConfig = null;
	/**
	 * Name of the request attribute that marks a request as already handled, built in init as the
	 * filter name plus ".FILTERED".
	 */
	protected String filteredTag = null;

	/**
	 * Each byte is masked to 0..255 and written as two lowercase hex digits, so 10 gives "0a" and
	 * -1 gives "ff", and a 20-byte SHA-1 digest yields 40 characters.
	 */
	private static String bytesToHexString(byte[] bytes) 
	{ 
		// 需要一个字符串缓冲区来构建十六进制字符串 
		StringBuilder sb = new StringBuilder(); 
		String hex;
		for (int i = 0; i < bytes.length; i++) { 
			// 将字节转换为 十六进制 字符串
			hex = Integer.toHexString(bytes[i] & 0xFF); 
			// 不足两位时在前面补0
			if (hex.length() == 1) { 
				hex = '0' + hex; 
			} 
			sb.append(hex); 
		} 
		//返回数据
		return sb.toString(); 
	}
	
	/**
	 * Logs the error and returns null when the text does not parse as an X.509 certificate. The
	 * string becomes bytes in the platform default charset.
	 */
	private static X509Certificate generateCertificate(String source) {

		InputStream inStream = new ByteArrayInputStream(source.getBytes());
		X509Certificate cert = null;
		try {
			//生成X509Certificate证书实例
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) cf.generateCertificate(inStream);
		} catch (CertificateException ex) {
			logger.error(ex.getMessage(), ex);
		}
		
		return cert;
	}
	
	/**
	 * Hashes the certificate's DER encoding and returns null if either the digest or the encoding
	 * fails.
	 */
	private static String getFingerPrint(X509Certificate cert) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			messageDigest.reset();
			messageDigest.update(cert.getEncoded());
			return bytesToHexString(messageDigest.digest());
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (CertificateEncodingException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	protected final String getFilterName() {
		// Before init, the class name stands in for the configured filter name.
		return (filterConfig != null ? filterConfig.getFilterName() :
			this.getClass().getName());
	}
	
	//初始化拦截器
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		this.filteredTag = getFilterName() + ".FILTERED";
		
		logger.info("init");
	}
  
	public void doFilter(ServletRequest request
			, ServletResponse response
			, FilterChain chain) 
			throws IOException, ServletException {
		// The marker is already present when this request came through this filter earlier in the
		// same call chain, so it is only passed on.
		if (request.getAttribute(filteredTag) != null) {
			chain.doFilter(request, response);
			return;
		}
		
		request.setAttribute(filteredTag, Boolean.TRUE);
		
		if (!(request instanceof HttpServletRequest)) {
			throw new ServletException("only supports HTTP requests");
		}
		
		HttpServletRequest httpRequest = (HttpServletRequest)request;	
		
		String x_https = httpRequest.getHeader("X-HTTPS");
		// The check ignores case, so "ON" and "on" both set Boolean true, and anything else,
		// including a missing header, sets false.
		if (x_https!=null && x_https.equalsIgnoreCase("on")){
			request.setAttribute("x_https", true);
		}else {
			request.setAttribute("x_https", false);
		}
		
		boolean has_client_cert = false;
		
		String certText = httpRequest.getHeader("X-SSL-Client-Cert");
		String fingerPrint = httpRequest.getHeader("X-SSL-Client-Fingerprint");
		if (certText !=null && !certText.isEmpty()) {
			//把制表符(Tab)替换成换行符
			certText = certText.replace('\t', '\n');
			X509Certificate cert = generateCertificate(certText);
			if (cert!=null) {
				has_client_cert = true;
				
				//写入HttpServletRequest
				httpRequest.setAttribute("x_ssl_client_cert", certText);
				// A non-empty fingerprint header is kept as sent and otherwise one is computed. A
				// null result leaves the attribute unset, because setting null removes it.
				if (fingerPrint ==null || fingerPrint.isEmpty()) {
					fingerPrint = getFingerPrint(cert);
				}
				httpRequest.setAttribute("x_ssl_client_fingerprint", fingerPrint);
				
				X509Certificate[] certs = new X509Certificate[1];
				certs[0] = cert;
				// The standard servlet attribute holds an array, here containing only this
				// certificate.
				httpRequest.setAttribute("javax.servlet.request.X509Certificate", certs);
			}
		}
	
		try {
			chain.doFilter(request, response);
			
		}finally {
			
			//移除证书相关属性
			if (has_client_cert) {
				// Removal runs in finally, so these attributes are gone even if the chain throws.
				// Clearing the marker lets a later pass of this request be processed again.
				httpRequest.removeAttribute("javax.servlet.request.X509Certificate");
				httpRequest.removeAttribute("x_ssl_client_fingerprint");
				httpRequest.removeAttribute("x_ssl_client_cert");
			}
			//移除拦截器标记
			request.removeAttribute(this.filteredTag);
		}
	}
	
	public void destroy() {
		logger.info( "destroy");
	}

}
