package com.zenmemex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

public class IOUtil {

    private static final Logger logger = LoggerFactory.getLogger(IOUtil.class);

    /**
     * Copies to the end of the input; the caller closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // bufferSize must be positive; with an empty buffer, read returns 0 and the loop never
        // ends.
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Reads the whole body at a URL as text, in the charset the response names or else UTF-8.
     * A failure is logged and gives null.
     */
    public static String readText(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            String charset = "UTF-8";
            String contentType = connection.getContentType();
            if (contentType != null) {
                // A header such as "text/html; charset=ISO-8859-1" selects ISO-8859-1; a malformed
                // header throws, which ends in null below.
                MediaType mediaType = MediaType.parseMediaType(contentType);
                if (mediaType.getCharset() != null) {
                    charset = mediaType.getCharset().name();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // Buffer of 16 × 1024 = 16384 bytes.
                copyStream(in, out, 1024 * 16);
            }
            // Decoding only after the whole body is read keeps a multi-byte character split across
            // two reads intact.
            return out.toString(charset);
        } catch (Exception ex) {
            logger.error(url + ": " + ex, ex);
            return null;
        }
    }

}
