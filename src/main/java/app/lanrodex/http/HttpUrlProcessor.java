package app.lanrodex.http;

import com.lanrodex.sdk.jni.IHttpUrl;

/**
 * Exposes UrlEncoder to native code, converting bytes with the platform default charset in both
 * directions.
 */
public final class HttpUrlProcessor extends IHttpUrl {
    private static final HttpUrlProcessor INSTANCE = new HttpUrlProcessor();

    private HttpUrlProcessor() {}

    public static HttpUrlProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public byte[] urlDecode(byte[] url) {
        String decodedUrl = UrlEncoder.getInstance().decode(new String(url));
        return decodedUrl.getBytes();
    }

    @Override
    public byte[] urlEncode(byte[] url) {
        String encodedUrl = UrlEncoder.getInstance().encode(new String(url));
        return encodedUrl.getBytes();
    }
}
