/*
 * Runs HTTP requests for numbered request ids on a shared thread pool and reduces each outcome to
 * a Response holding either a local error code or an HTTP status with content type and body.
 * execute submits sendRequest to the executor and blocks on the result. sendRequest opens the
 * connection with proxy, timeouts, user agent and an optional pinned certificate, then hands off
 * to executePut when a file path is set, or to executeRequest by request type otherwise. cancel
 * and uncancel share the cancelledRequests and pendingFutures maps with execute under the instance
 * lock, and a cancelled id stays cancelled until uncancel is called. SourceRegistry supplies the
 * cache directory, the certificate asset and cookie support.
 */
package app.lanrodex.http;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

final class HttpManager {
    /**
     * Shared zero-length body for error statuses and for downloads, where the data goes to a file
     * instead of the caller.
     */
    private static final byte[] EMPTY_BYTES = "".getBytes();
    // Proxy schemes that are routed through a SOCKS proxy
    private static final Set<String> SOCKS_SCHEMES = new HashSet<String>() {{
        add("socks4");
        add("socks4a");
        add("socks5");
        add("socks5h");
    }};

    /**
     * Result of one request. errorCode carries the numeric codes chosen in this class, such as
     * 10006 for an unknown host or 5001 for a cancelled id, while statusCode, contentType and body
     * come from the server. A Response built from an error code has status 0 and a null body.
     */
    public static class Response {
        public final int errorCode;
        public final int statusCode;
        public final String contentType;
        public final byte[] body;

        public Response(int errorCode) {
            this.errorCode = errorCode;
            this.statusCode = 0;
            this.contentType = null;
            this.body = null;
        }

        public Response(int statusCode, String contentType, byte[] bytes) {
            // Every Response built from a status code gets error code 0, because toErrorCode
            // returns 0 for any status.
            this.errorCode = toErrorCode(statusCode);
            this.statusCode = statusCode;
            this.contentType = contentType;
            this.body = bytes;
        }

        /**
         * Used for statuses other than 200, including those of 400 and above with an empty body,
         * so the content type is dropped for them.
         */
        public Response(int statusCode, byte[] bytes) {
            this.errorCode = toErrorCode(statusCode);
            this.statusCode = statusCode;
            this.contentType = null;
            this.body = bytes;
        }

        private static int toErrorCode(int statusCode) {
            return 0;
        }

        /**
         * Gives the native caller an empty array instead of null when no content type was
         * recorded, as with every non-200 response.
         */
        public byte[] getContentTypeBytes() {
            return IoUtils.isEmpty(contentType) ? new byte[0] : contentType.getBytes();
        }
    }

    /**
     * Mutable description of one call, filled field by field by RequestProcessor. requestType
     * selects GET (0), POST (1) or download-to-cache (2) in executeRequest, but a non-empty
     * filePath makes sendRequest upload with PUT regardless of it.
     */
    public static class Request {
        public String formBody;
        public String url;
        public String prefix;
        public String suffix;
        public String filePath;
        public boolean encodeBase64;
        public String xmlBody;
        public String proxyHost;
        public int proxyPort;
        public String userAgent;
        /**
         * Timeouts are in milliseconds, as URLConnection takes them, so 15000 is 15 s for
         * connecting and for each read.
         */
        public int connectTimeout = 15000;
        public int readTimeout = 15000;
        /**
         * Only download requests (type 2) use this; it overrides both the connect and the read
         * timeout with 60 s.
         */
        public int requestTimeout = 60000;
        public int requestType = 0;
    }

    /**
     * Holder idiom: the manager is built on the first getInstance call, so a
     * SourceRegistry.setSource made before that call decides whether cookies are enabled.
     */
    private static class InstanceHolder {
        private static final HttpManager INSTANCE = new HttpManager();
    }

    /**
     * 1 << 20 = 1,048,576 bytes; caps both response bodies read into memory and files sent by PUT.
     */
    private static final int MAX_RESPONSE_SIZE = 1 << 20;

    /**
     * Cached pool: each concurrent execute gets a worker thread, and idle threads are reused.
     */
    private static ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Futures still running per request id, kept so that cancel can interrupt all of them; guarded
     * by the instance lock.
     */
    private final Map<Integer, Set<Future<Response>>> pendingFutures = new HashMap<Integer, Set<Future<Response>>>();
    /**
     * Ids marked by cancel. A mark stays until uncancel removes it, so later execute calls for the
     * same id return 5001 at once.
     */
    private final Map<Integer, Boolean> cancelledRequests = new HashMap<Integer, Boolean>();
    private SSLContext sslContext = null;

    /**
     * Installs a process-wide CookieManager as the default CookieHandler, so HttpURLConnection
     * keeps cookies between requests, but only when the source reports support.
     */
    private HttpManager() {
        if (SourceRegistry.getSource().isSupported()) {
            enableCookies();
        }
    }

    public static HttpManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Builds a TLS context whose only trust anchor is the X.509 certificate read from the source's
     * asset, so HTTPS peers must chain to it. Returns null when there is no asset or loading
     * fails. A failure is logged and not cached, so the next HTTPS request tries again; until a
     * context exists, connections keep the platform default socket factory.
     */
    private SSLContext createSslContext() {
        if (sslContext == null) {
            InputStream stream = null;
            try {
                stream = SourceRegistry.getSource().openAsset();
                if (stream != null) {
                    BufferedInputStream bufferedStream = null;
                    try {
                        bufferedStream = new BufferedInputStream(stream);
                        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(bufferedStream);

                        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // load(null, null) initialises an empty key store, which must happen
                        // before any entry can be set.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", certificate);

                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustManagerFactory.init(keyStore);
                        SSLContext newSslContext = SSLContext.getInstance("TLS");
                        newSslContext.init(null, trustManagerFactory.getTrustManagers(), null);

                        sslContext = newSslContext;
                    } catch (IOException e) {
                        Logger.logError(e);
                    } catch (KeyManagementException e) {
                        Logger.logError(e);
                    } catch (NoSuchAlgorithmException e) {
                        Logger.logError(e);
                    } catch (CertificateException e) {
                        Logger.logError(e);
                    } catch (KeyStoreException e) {
                        Logger.logError(e);
                    } finally {
                        IoUtils.closeQuietly(bufferedStream);
                    }
                }
            } finally {
                IoUtils.closeQuietly(stream);
            }
        }
        return sslContext;
    }

    /**
     * Caller must hold the instance lock; an id absent from the map counts as not cancelled.
     */
    private boolean isCancelled(int requestId) {
        Boolean value = cancelledRequests.get(requestId);
        return value != null && value;
    }

    /**
     * Applies the method chosen by requestType and builds the Response; an unknown type gives
     * 10001. For GET and POST the status is read before the body, because getInputStream throws
     * for statuses of 400 and above. Those statuses come back with an empty body, a body over the
     * size limit becomes 10005, and only status 200 keeps the content type.
     */
    private Response executeRequest(HttpURLConnection connection, Request request) throws IOException {
        switch (request.requestType) {
        case 0:
            connection.setRequestMethod("GET");
            break;
        case 1:
            connection.setRequestMethod("POST");
            String body;
            // An xml body takes precedence; form encoding is used only when xmlBody is empty.
            if (IoUtils.isEmpty(request.xmlBody)) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                body = request.formBody;
            } else {
                connection.setRequestProperty("Content-Type", "text/xml");
                body = request.xmlBody;
            }
            connection.setDoOutput(true);
            byte[] bodyBytes = body.getBytes();
            // Fixed-length mode sends a Content-Length equal to the byte count, so exactly
            // bodyBytes must be written.
            connection.setFixedLengthStreamingMode(bodyBytes.length);
            BufferedOutputStream requestStream = null;
            OutputStream outputStream = null;
            try {
                outputStream = connection.getOutputStream();
                requestStream = new BufferedOutputStream(outputStream);
                requestStream.write(bodyBytes);
            } finally {
                // Closing the stream completes the request body; the response is read only
                // afterwards, at the status check below.
                IoUtils.closeQuietly(requestStream, outputStream);
            }
            break;
        // Download: streams the response into the cache directory under the last segment of the
        // URL path, so a path /a/b/data.xml becomes cacheDir/data.xml, replacing any earlier file
        // of that name.
        case 2:
            connection.setConnectTimeout(request.requestTimeout);
            connection.setReadTimeout(request.requestTimeout);
            connection.setRequestMethod("GET");
            String fileName = new File(connection.getURL().getPath()).getName();

            File cacheDir = SourceRegistry.getSource().getCacheDir();
            // Without a usable cache directory, as with the default source, nothing is fetched and
            // 10007 is returned.
            if (cacheDir == null || !cacheDir.exists()) {
                return new Response(10007);
            }
            File file = new File(cacheDir, fileName);

            BufferedInputStream responseStream = null;
            BufferedOutputStream streamToFile = null;
            InputStream is = null;
            FileOutputStream fileOutputStream = null;
            try {
                is = connection.getInputStream();
                responseStream = new BufferedInputStream(is);
                fileOutputStream = new FileOutputStream(file);
                streamToFile = new BufferedOutputStream(fileOutputStream);
                IoUtils.copy(responseStream, streamToFile);
            } finally {
                IoUtils.closeQuietly(streamToFile, fileOutputStream);
                IoUtils.closeQuietly(responseStream, is);
            }

            // The status is checked after the copy. A non-200 download has its file removed and
            // returns only the status; a 200 returns the content type with an empty body, since
            // the data lives in the file.
            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (!file.delete()) {
                    Logger.log("Failed to delete file " + file.getPath());
                }
                return new Response(responseCode, EMPTY_BYTES);
            } else {
                return new Response(responseCode, connection.getContentType(), EMPTY_BYTES);
            }

        default:
            return new Response(10001);
        }

        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            return new Response(code, EMPTY_BYTES);
        } else {
            byte[] bytes = readBody(connection);
            if (bytes == null) {
                return new Response(10005);
            }
            String contentType = connection.getContentType();
            return HttpURLConnection.HTTP_OK != code ? new Response(code, bytes) : new Response(code, contentType, bytes);
        }
    }

    /**
     * Reads the whole body into memory, or disconnects and returns null when it would exceed
     * MAX_RESPONSE_SIZE. The declared Content-Length is checked first; it is -1 when unknown,
     * which passes. A false result from copyLimited is then handled the same way.
     */
    private byte[] readBody(HttpURLConnection connection) throws IOException {
        InputStream is = null;
        BufferedInputStream responseStream = null;
        ByteArrayOutputStream outStream = null;
        try {
            is = connection.getInputStream();
            responseStream = new BufferedInputStream(is);
            outStream = new ByteArrayOutputStream();

            if (connection.getContentLength() > MAX_RESPONSE_SIZE) {
                connection.disconnect();
                return null;
            }
            if (!IoUtils.copyLimited(responseStream, outStream, MAX_RESPONSE_SIZE)) {
                connection.disconnect();
                return null;
            }

            return outStream.toByteArray();
        } finally {
            IoUtils.closeQuietly(outStream);
            IoUtils.closeQuietly(responseStream, is);
        }
    }

    Proxy createProxy(Request request) {
        if (!IoUtils.isEmpty(request.proxyHost)) {
            try {
                URI proxyUri = new URI(request.proxyHost);
                if (IoUtils.isEmpty(proxyUri.getScheme())) {
                    proxyUri = new URI("http://" + request.proxyHost);
                }

                SocketAddress proxySocketAddress = new InetSocketAddress(proxyUri.getHost(), request.proxyPort);
                final String proxyType = proxyUri.getScheme();
                if (SOCKS_SCHEMES.contains(proxyType)) {
                    return new Proxy(Proxy.Type.SOCKS, proxySocketAddress);
                } else {
                    return new Proxy(Proxy.Type.HTTP, proxySocketAddress);
                }
            } catch (URISyntaxException e) {
                Logger.logError(e);
            }
        }

        return Proxy.NO_PROXY;
    }

    /**
     * Runs on an executor thread. Every step, from opening the connection to reading the reply, is
     * inside the try, so network and TLS failures at any stage become error codes. The catch order
     * matters: the specific IOException subclasses must come before IOException itself.
     */
    private Response sendRequest(final Request request) {
        try {
            URLConnection connection = new URL(request.url).openConnection(createProxy(request));

            // Schemes that do not yield an HttpURLConnection are rejected with 10003.
            if (!(connection instanceof HttpURLConnection)) {
                return new Response(10003);
            }

            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setConnectTimeout(request.connectTimeout);
            httpConnection.setReadTimeout(request.readTimeout);
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestProperty("User-Agent", request.userAgent);

            if (httpConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) httpConnection;
                SSLContext sslContext = createSslContext();
                if (sslContext != null) {
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }

            if (!IoUtils.isEmpty(request.filePath)) {
                return executePut(httpConnection, request);
            } else {
                return executeRequest(httpConnection, request);
            }
        } catch (UnknownHostException e) {
            return new Response(10006);
        } catch (MalformedURLException e) {
            Logger.logError(e);
            return new Response(10011);
        } catch (SSLHandshakeException e) {
            Logger.logError(e);
            return new Response(10077);
        } catch (SSLPeerUnverifiedException e) {
            Logger.logError(e);
            return new Response(10077);
        } catch (SocketTimeoutException e) {
            Logger.logError(e);
            return new Response(10028);
        } catch (EOFException e) {
            Logger.logError(e);
            return new Response(10012);
        } catch (IOException e) {
            Logger.logError(e);
            // An IOException whose message has this form is reported with the same 10077 as TLS
            // failures; any other IOException becomes 10012.
            String message = e.getMessage();
            if (message != null && Pattern.matches("^Hostname '.*' was not verified$", message)) {
                return new Response(10077);
            }
            return new Response(10012);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void enableCookies() {
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * Uploads the file at filePath with PUT as text/xml, written between prefix and suffix and
     * optionally Base64-encoded. Files over MAX_RESPONSE_SIZE are refused with 10005 before
     * anything is sent. Content-Length is computed up front: a 10-byte file encoded in Base64
     * gives (10 + 2) / 3 * 4 = 16, and a 4-byte prefix plus a 5-byte suffix bring it to 25. The
     * response is handled as in executeRequest.
     */
    private Response executePut(HttpURLConnection connection, Request request) throws IOException {
        final File file = new File(request.filePath);

        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");

        long fileSize = file.length();

        if (fileSize > MAX_RESPONSE_SIZE) {
            return new Response(10005);
        }

        if (request.encodeBase64) {
            // Base64 without line wrapping pads to whole 4-character groups, which this formula
            // counts; it must match what NO_WRAP writes below.
            fileSize = (fileSize + 2) / 3 * 4;
        }

        if (!IoUtils.isEmpty(request.prefix)) {
            // Counted in the default charset, the same encoding used when the prefix is written,
            // so the length matches.
            fileSize += request.prefix.getBytes().length;
        }

        if (!IoUtils.isEmpty(request.suffix)) {
            fileSize += request.suffix.getBytes().length;
        }

        connection.setFixedLengthStreamingMode((int) fileSize);

        connection.setRequestProperty("Content-Type", "text/xml");

        BufferedOutputStream fileToHttpStream = null;
        BufferedInputStream fileStream = null;
        OutputStream os = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            fileStream = new BufferedInputStream(fileInputStream);
            os = connection.getOutputStream();
            fileToHttpStream = new BufferedOutputStream(os);

            if (!IoUtils.isEmpty(request.prefix)) {
                fileToHttpStream.write(request.prefix.getBytes());
            }

            if (request.encodeBase64) {
                // A multiple of 3, so that no chunk but the last is padded.
                final int bufferSize = 3072;
                byte[] buffer = new byte[bufferSize];
                int count;
                while ((count = fileStream.read(buffer)) > 0) {
                    byte[] encoded = Base64.encode(buffer, 0, count, Base64.NO_WRAP);
                    fileToHttpStream.write(encoded, 0, encoded.length);
                }
            } else {
                IoUtils.copy(fileStream, fileToHttpStream);
            }

            if (!IoUtils.isEmpty(request.suffix)) {
                fileToHttpStream.write(request.suffix.getBytes());
            }
        } finally {
            IoUtils.closeQuietly(fileToHttpStream, os);
            IoUtils.closeQuietly(fileStream, fileInputStream);
        }

        // Read only after the output streams are closed, once the whole body has been sent.
        int code = connection.getResponseCode();
        if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            return new Response(code, EMPTY_BYTES);
        } else {
            byte[] bytes = readBody(connection);
            if (bytes == null) {
                return new Response(10005);
            }
            String contentType = connection.getContentType();
            return HttpURLConnection.HTTP_OK != code ? new Response(code, bytes) : new Response(code, contentType, bytes);
        }
    }

    /**
     * Marks the id cancelled and interrupts its running futures; execute calls blocked on them
     * then get a CancellationException and return 5001. The mark stays until uncancel.
     */
    public void cancel(int requestId) {
        synchronized (this) {
            cancelledRequests.put(requestId, true);
            if (pendingFutures.get(requestId) != null) {
                for (Future<Response> future : pendingFutures.get(requestId)) {
                    future.cancel(true);
                }
            }
        }
    }

    /**
     * Blocks the calling thread until sendRequest finishes on the executor. The id is checked
     * under the lock before submitting and again after completion, so a cancel that arrives while
     * the request runs still yields 5001, even if the server answered. An interrupt of the caller
     * also gives 5001, and an exception escaping the task gives 10050. Several calls may share an
     * id; each future is tracked in that id's set.
     */
    public Response execute(final int requestId, final Request request) {
        Future<Response> future;
        synchronized (this) {
            if (isCancelled(requestId)) {
                return new Response(5001);
            }

            Callable<Response> task = new Callable<Response>() {
                @Override
                public Response call() {
                    return sendRequest(request);
                }
            };

            // Submitted and registered inside the same lock, so a concurrent cancel always finds
            // the future.
            future = EXECUTOR.submit(task);
            if (pendingFutures.get(requestId) == null) {
                pendingFutures.put(requestId, new HashSet<Future<Response>>());
            }
            pendingFutures.get(requestId).add(future);
        }
        Response response = null;
        try {
            response = future.get();
            synchronized (this) {
                if (isCancelled(requestId)) {
                    response = new Response(5001);
                }
            }
        } catch (InterruptedException e) {
            Logger.logError(e);
            response = new Response(5001);
        } catch (CancellationException e) {
            Logger.logError(e);
            response = new Response(5001);
        } catch (ExecutionException e) {
            Logger.logError(e);
            response = new Response(10050);
        } finally {
            synchronized (this) {
                // Only the future is removed; the id's set, possibly empty, stays in the map.
                pendingFutures.get(requestId).remove(future);
            }
        }
        return response;
    }

    /**
     * Clears the mark set by cancel, so the id can be executed again.
     */
    public void uncancel(int requestId) {
        synchronized (this) {
            cancelledRequests.remove(requestId);
        }
    }
}
