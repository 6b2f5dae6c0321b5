package com.zenmemex.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Conversions between class-path URLs, URIs and files.
 */
public class URIUtil {

    public static URI toURI(URL url) throws URISyntaxException {
        return url.toURI();
    }

    public static File toFile(URI uri) {
        // The scheme-specific part is decoded: "file:/tmp/a%20b" gives "/tmp/a b".
        return new File(uri.getSchemeSpecificPart());
    }

}
