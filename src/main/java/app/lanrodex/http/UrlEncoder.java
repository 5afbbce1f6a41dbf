/*
 * Wraps URLEncoder and URLDecoder with a fixed UTF-8 charset and exposes them through one shared
 * instance.
 */
package app.lanrodex.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * application/x-www-form-urlencoded coding in UTF-8: "a b&c=é" encodes to "a+b%26c%3D%C3%A9".
 */
final class UrlEncoder {
    private static final UrlEncoder INSTANCE = new UrlEncoder();

    private UrlEncoder() {}

    public static UrlEncoder getInstance() {
        return INSTANCE;
    }

    public String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns '+' into a space and throws IllegalArgumentException on a malformed escape such as
     * "%G1".
     */
    public String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
