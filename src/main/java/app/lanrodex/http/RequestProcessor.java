/*
 * Receives HTTP requests from the native layer and runs them synchronously through HttpManager.
 * process copies the byte-array arguments into a Request, blocks on execute, and writes the result
 * into the caller's output arrays. cancel and reuse set and clear the cancelled mark for an id.
 */
package app.lanrodex.http;

import com.lanrodex.sdk.jni.HttpRequestProcessorBase;

public final class RequestProcessor extends HttpRequestProcessorBase {
        private static final RequestProcessor INSTANCE = new RequestProcessor();

        private RequestProcessor() {}

        public static RequestProcessor getInstance() {
            return INSTANCE;
        }

        @Override
        public boolean cancel(int reqId) {
            HttpManager.getInstance().cancel(reqId);
            return true;
        }

        /**
         * Every byte array must be non-null and is decoded with the default charset; an empty
         * array gives an empty string, which HttpManager checks with IoUtils.isEmpty. Always
         * returns true and reports failure only through the first slot of each output array; a
         * cancelled id, for example, yields curlErr 5001, respCode 0, an empty header and a null
         * body.
         */
        @Override
        public boolean process(int reqId, byte[] url, byte[] formBody, int type,
            byte[] prefix, byte[] suffix, byte[] xmlFileName, boolean encodeBase64,
            long xmlFileSize, byte[] xmlBody, byte[] proxyHost, int proxyPort, byte[] userAgent,
            int[] curlErr, int[] respCode, byte[][] header, byte[][] body) {
            HttpManager.Request request = new HttpManager.Request();
            request.url = new String(url);
            request.formBody = new String(formBody);
            request.requestType = type;
            request.prefix = new String(prefix);
            request.suffix = new String(suffix);
            request.filePath = new String(xmlFileName);
            request.encodeBase64 = encodeBase64;
            request.xmlBody = new String(xmlBody);
            request.proxyHost = new String(proxyHost);
            request.proxyPort = proxyPort;
            request.userAgent = new String(userAgent);

            HttpManager.Response response = HttpManager.getInstance().execute(reqId, request);

            curlErr[0] = response.errorCode;
            respCode[0] = response.statusCode;
            header[0] = response.getContentTypeBytes();
            body[0] = response.body;

            return true;
        }

        @Override
        public boolean reuse(int reqId) {
            HttpManager.getInstance().uncancel(reqId);
            return true;
        }
    }
