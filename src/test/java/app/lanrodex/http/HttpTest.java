/*
 * Calls the RequestProcessor the way the native core does, against a local HttpServer started for
 * each test on a free port. Call packs process()'s arguments into fields with empty defaults, runs
 * them under a request id and unpacks the output slots. handle records the last exchange, its body
 * and a request count, and shapes each reply by path. Two latches coordinate the blocking paths:
 * handle counts down waiting and then parks on release, which stop opens.
 */
package app.lanrodex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanrodex.sdk.jni.JavaServices;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** HTTP requests as the native core makes them, through the RequestProcessor it was handed. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /** One process() call: its arguments and its outputs. */
    static final class Call {
        String url;
        /**
         * The tests expect the type values to act as follows: 0 sends GET, or PUT when fileName is
         * set; 1 sends POST; 2 saves the body into the cache dir; 9 fails with 10001.
         */
        int type;
        /**
         * Empty strings become zero-length byte arrays, which the tests use to mean "not given".
         */
        String formBody = "", prefix = "", suffix = "", fileName = "", xmlBody = "", proxyHost = "";
        int proxyPort;
        boolean base64;
        int curlErr, status;
        String contentType, body;

        Call(String url) {
            this.url = url;
        }

        /**
         * The id is the one cancel and reuse refer to. The header slot receives the content type,
         * and the body slot may come back null.
         */
        Call run(int id) {
            int[] err = new int[1];
            int[] code = new int[1];
            byte[][] header = new byte[1][];
            byte[][] data = new byte[1][];
            // The ninth argument, xmlFileSize, is always 0 here. Only xmlBody is encoded
            // explicitly as UTF-8; the other strings use the platform charset.
            JavaServices.requestProcessor.process(id, url.getBytes(), formBody.getBytes(), type,
                    prefix.getBytes(), suffix.getBytes(), fileName.getBytes(), base64, 0,
                    xmlBody.getBytes(StandardCharsets.UTF_8), proxyHost.getBytes(), proxyPort,
                    "agent/1".getBytes(), err, code, header, data);
            curlErr = err[0];
            status = code[0];
            contentType = new String(header[0]);
            // A null body stays null, so an absent body can be told apart from an empty one.
            body = data[0] == null ? null : new String(data[0], StandardCharsets.UTF_8);
            return this;
        }
    }

    private HttpServer server;
    private String base;
    /**
     * release is opened only in stop, so /wait and /slow handlers stay parked for the whole test,
     * for at most 5 s each.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once a /wait or /slow request reaches the server, so a test knows the call is
     * in flight.
     */
    private final CountDownLatch waiting = new CountDownLatch(1);
    /**
     * These fields are volatile because server threads write them and the test thread reads them.
     */
    private volatile int requests;
    private volatile HttpExchange last;
    private volatile byte[] lastBody;

    /** The application SdkLoader started with: Robolectric gives each test a new one. */
    private static Application app;

    @Before
    public void start() throws IOException {
        // Keeps the first application, so every test passes SdkLoader the same object and checks
        // that object's cache dir.
        if (app == null) {
            app = RuntimeEnvironment.getApplication();
        }
        // localhost.der becomes the certificate that HTTPS calls trust;
        // httpsTrustsOnlyTheCertificateAsset relies on this.
        assertTrue(SdkLoader.initializeWithOptions(app, "localhost.der", new String[0]));
        // Port 0 asks the system for a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool keeps a parked /wait handler from blocking later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Opens release before stopping, so parked handlers return instead of running out their 5
        // s wait.
        release.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The body is read before the fields are set, so lastBody always belongs to the last
        // exchange.
        lastBody = exchange.getRequestBody().readAllBytes();
        last = exchange;
        requests++;
        String path = exchange.getRequestURI().getPath();
        byte[] reply = ("hello " + path).getBytes();
        int status = 200;
        if (path.equals("/missing")) {
            status = 404;
        } else if (path.equals("/big")) {
            // 1048577 bytes, one more than 1 MiB; the processor is expected to reject this with
            // 10005.
            reply = new byte[(1 << 20) + 1];
        } else if (path.equals("/cookie")) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
        } else if (path.equals("/wait") || path.equals("/slow")) {
            waiting.countDown();
            try {
                // Waits at most 5 s, then replies normally.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        // The 404 reply still carries "hello /missing", yet the test expects an empty body for it.
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    @Test
    public void getReportsStatusContentTypeAndBody() {
        Call ok = new Call(base + "/hello").run(1);
        assertEquals(0, ok.curlErr);
        assertEquals(200, ok.status);
        assertEquals("text/plain", ok.contentType);
        assertEquals("hello /hello", ok.body);
        assertEquals("GET", last.getRequestMethod());
        assertEquals("agent/1", last.getRequestHeaders().getFirst("User-Agent"));

        Call missing = new Call(base + "/missing").run(1);
        assertEquals(404, missing.status);
        assertEquals("", missing.body);

        // The 1048577-byte reply from /big is expected to fail with 10005.
        assertEquals(10005, new Call(base + "/big").run(1).curlErr);
    }

    @Test
    public void postSendsTheFormOrTheXmlBody() {
        Call form = new Call(base + "/form");
        form.type = 1;
        form.formBody = "a=1&b=2";
        assertEquals(200, form.run(1).status);
        assertEquals("POST", last.getRequestMethod());
        // A form body with type 1 is expected to be sent as form-urlencoded.
        assertEquals("application/x-www-form-urlencoded", last.getRequestHeaders().getFirst("Content-Type"));
        assertEquals("a=1&b=2", new String(lastBody));

        // On the same Call, setting xmlBody switches the request to text/xml and sends the XML
        // instead of the form. The é checks that UTF-8 survives the trip.
        form.xmlBody = "<a>é</a>";
        assertEquals(200, form.run(1).status);
        assertEquals("text/xml", last.getRequestHeaders().getFirst("Content-Type"));
        assertEquals("<a>é</a>", new String(lastBody, StandardCharsets.UTF_8));
    }

    @Test
    public void downloadLandsInTheCacheDir() throws IOException {
        Call download = new Call(base + "/files/data.txt");
        // A download returns an empty body in the result and stores the reply under the URL's last
        // path segment, data.txt.
        download.type = 2;
        download.run(1);
        assertEquals(200, download.status);
        assertEquals("text/plain", download.contentType);
        assertEquals("", download.body);
        File file = new File(app.getCacheDir(), "data.txt");
        assertEquals("hello /files/data.txt", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void putSendsPrefixFileAndSuffix() throws IOException {
        // 5000 bytes ending in 'y', so a truncated or shifted upload shows up in the comparison.
        byte[] content = new byte[5000];
        Arrays.fill(content, (byte) 'x');
        content[4999] = 'y';
        File file = File.createTempFile("put", ".bin");
        Files.write(file.toPath(), content);

        Call put = new Call(base + "/upload");
        put.fileName = file.getPath();
        put.prefix = "<data>";
        put.suffix = "</data>";
        assertEquals(200, put.run(1).status);
        assertEquals("PUT", last.getRequestMethod());
        assertEquals("<data>" + new String(content) + "</data>", new String(lastBody));

        // 5000 bytes encode to 1667 × 4 = 6668 Base64 characters. With the 6-character prefix and
        // 7-character suffix, Content-Length must be 6681.
        put.base64 = true;
        assertEquals(200, put.run(1).status);
        String expected = "<data>" + Base64.getEncoder().encodeToString(content) + "</data>";
        assertEquals(expected, new String(lastBody));
        assertEquals(String.valueOf(expected.length()), last.getRequestHeaders().getFirst("Content-Length"));

        // The file now holds 1048577 bytes. The unchanged request count shows the size is rejected
        // before any connection is made.
        Files.write(file.toPath(), new byte[(1 << 20) + 1]);
        int before = requests;
        assertEquals(10005, put.run(1).curlErr);
        assertEquals(before, requests);
    }

    @Test
    public void proxySchemeSelectsHttpOrSocks() throws Exception {
        // A name under .invalid never resolves, so a 200 can only come through the proxy. The
        // local server sees the absolute URI as the request target.
        Call viaHttp = new Call("http://origin.invalid/page");
        viaHttp.proxyHost = "localhost";
        viaHttp.proxyPort = server.getAddress().getPort();
        assertEquals(200, viaHttp.run(1).status);
        assertEquals("http://origin.invalid/page", last.getRequestURI().toString());

        try (ServerSocket socks = new ServerSocket(0)) {
            ExecutorService accept = Executors.newSingleThreadExecutor();
            // Reads a single byte and then closes the connection, so run returns with an error
            // instead of waiting for a handshake reply.
            Future<Integer> firstByte = accept.submit(() -> {
                try (Socket client = socks.accept()) {
                    return client.getInputStream().read();
                }
            });
            Call viaSocks = new Call("http://origin.invalid/page");
            viaSocks.proxyHost = "socks5://localhost";
            viaSocks.proxyPort = socks.getLocalPort();
            viaSocks.run(1);
            // SOCKS version 5 opens the handshake
            assertEquals(5, (int) firstByte.get(5, TimeUnit.SECONDS));
            accept.shutdown();
        }
    }

    @Test
    public void httpsTrustsOnlyTheCertificateAsset() throws Exception {
        // The "localhost" server presents the certificate matching the asset. The "other" server
        // presents a different one and is expected to fail with 10077.
        assertEquals(200, new Call(httpsServer("localhost") + "/secure").run(1).status);
        assertEquals(10077, new Call(httpsServer("other") + "/secure").run(1).curlErr);
    }

    private String httpsServer(String alias) throws Exception {
        SSLContext context = tlsContext(alias);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::handle);
        https.start();
        return "https://localhost:" + https.getAddress().getPort();
    }

    /** A TLS context that presents, and trusts, the test keystore's certificate under alias. */
    static SSLContext tlsContext(String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpTest.class.getResourceAsStream("/test-keystore.p12")) {
            keys.load(in, "lanrodex".toCharArray());
        }
        // Deletes every entry except alias, so the context presents only that certificate and
        // trusts only it.
        for (String other : Arrays.asList("localhost", "other")) {
            if (!other.equals(alias)) {
                keys.deleteEntry(other);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "lanrodex".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    @Test
    public void cookiesAreSentBack() {
        // The Set-Cookie from /cookie is expected on the next request to the same host, which
        // shows cookies are kept across calls.
        new Call(base + "/cookie").run(1);
        new Call(base + "/hello").run(1);
        assertEquals("session=abc", last.getRequestHeaders().getFirst("Cookie"));
    }

    @Test
    public void cancelEndsTheRequestUntilReuse() throws Exception {
        // process blocks until the parked /wait handler answers, so the call runs on another
        // thread while this one cancels it.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        Future<Call> waited = caller.submit(() -> new Call(base + "/wait").run(7));
        assertTrue(waiting.await(5, TimeUnit.SECONDS));
        JavaServices.requestProcessor.cancel(7);
        // 5001 is expected within 2 s even though the handler is still parked.
        assertEquals(5001, waited.get(2, TimeUnit.SECONDS).curlErr);
        caller.shutdown();

        int before = requests;
        // Id 7 stays cancelled: the next call fails without reaching the server until reuse(7) is
        // called.
        assertEquals(5001, new Call(base + "/hello").run(7).curlErr);
        assertEquals(before, requests);
        JavaServices.requestProcessor.reuse(7);
        assertEquals(200, new Call(base + "/hello").run(7).status);
    }

    @Test
    public void errorsMapToTheirCodes() {
        // The tests expect these codes: 10006 for an unresolvable host, 10011 for an unparseable
        // URL, 10003 for the file scheme and 10001 for an unknown type.
        assertEquals(10006, new Call("http://nohost.invalid/").run(1).curlErr);
        assertEquals(10011, new Call("no url").run(1).curlErr);
        assertEquals(10003, new Call("file:///tmp/").run(1).curlErr);
        Call unknownType = new Call(base + "/hello");
        unknownType.type = 9;
        assertEquals(10001, unknownType.run(1).curlErr);

        // The native core cannot set the timeout, so this one goes to HttpManager directly.
        HttpManager.Request slow = new HttpManager.Request();
        slow.url = base + "/slow";
        // The /slow handler parks until release opens, so a readTimeout of 300 runs out first and
        // 10028 is expected.
        slow.readTimeout = 300;
        assertEquals(10028, HttpManager.getInstance().execute(1, slow).errorCode);
    }
}
