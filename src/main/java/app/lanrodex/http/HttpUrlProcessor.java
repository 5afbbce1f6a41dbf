/*
 * Adapts UrlEncoder to the native IHttpUrl interface through one shared instance, converting byte
 * arrays to strings and the results back to bytes with the platform default charset.
 */
package app.lanrodex.http;

import com.lanrodex.sdk.jni.IHttpUrl;

public final class HttpUrlProcessor extends IHttpUrl {
    private static final HttpUrlProcessor INSTANCE = new HttpUrlProcessor();

    private HttpUrlProcessor() {}

    public static HttpUrlProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public byte[] urlDecode(byte[] url) {
        return UrlEncoder.getInstance().decode(new String(url)).getBytes();
    }

    @Override
    public byte[] urlEncode(byte[] url) {
        return UrlEncoder.getInstance().encode(new String(url)).getBytes();
    }
}
