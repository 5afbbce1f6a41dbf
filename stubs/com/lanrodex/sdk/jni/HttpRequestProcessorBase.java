// Stand-in for the native SDK's Java binding of the HTTP service, which no registry serves.
package com.lanrodex.sdk.jni;

public abstract class HttpRequestProcessorBase {
    public abstract boolean cancel(int reqId);

    public abstract boolean process(int reqId, byte[] url, byte[] formBody, int type,
            byte[] prefix, byte[] suffix, byte[] xmlFileName, boolean encodeBase64,
            long xmlFileSize, byte[] xmlBody, byte[] proxyHost, int proxyPort, byte[] userAgent,
            int[] curlErr, int[] respCode, byte[][] header, byte[][] body);

    public abstract boolean reuse(int reqId);
}
