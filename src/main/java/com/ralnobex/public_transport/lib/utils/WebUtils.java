/*
 * Decompresses a gzip byte array fully in memory and decodes the result as text in the given
 * charset.
 */
package com.ralnobex.public_transport.lib.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class WebUtils {

    public static String gunzipToString(byte[] gzipped, String charset) throws IOException {
        // try-with-resources closes the gzip stream even when reading fails; an unknown charset
        // name makes toString throw UnsupportedEncodingException, which is an IOException.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString(charset);
        }
    }
}
