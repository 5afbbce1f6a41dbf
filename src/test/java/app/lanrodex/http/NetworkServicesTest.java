/*
 * Drives INetwork as the native core would. Sockets are opened by id with createTlsSocket, written
 * with writeData and flush, upgraded with upgradeToSsl and closed with destroyTlsSocket, and
 * incoming bytes are read back with the stub's received. Peers are plain or TLS server sockets
 * answered by tasks on a cached pool. deviceInfo covers the UUID file, the cache folder and the
 * carrier, country and network type taken from Robolectric shadows.
 */
package app.lanrodex.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanrodex.sdk.jni.INetwork;
import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** Sockets and device info as the native core uses them, through the INetwork it was handed. */
@RunWith(RobolectricTestRunner.class)
public class NetworkServicesTest {

    /** The application SdkLoader started with: Robolectric gives each test a new one. */
    private static Application app;
    private INetwork network;
    private final ExecutorService server = Executors.newCachedThreadPool();

    @Before
    public void start() {
        // Keeps the first application, so SdkLoader always gets the same object and files are
        // looked up in that object's dirs.
        if (app == null) {
            app = RuntimeEnvironment.getApplication();
        }
        assertTrue(SdkLoader.initialize(app));
        // SdkLoaderTest expects this to be the NetworkServices singleton.
        network = JavaServices.network;
    }

    /** Accepts one connection, reads 4 bytes, answers "pong" and returns what it read then. */
    private Future<String> answerOnce(ServerSocket listener) {
        // readFully blocks until all 4 bytes arrive. The extra read after "pong" gives -1 once the
        // client closes, so a clean run returns "ping-1".
        return server.submit(() -> {
            try (Socket client = listener.accept()) {
                byte[] ping = new byte[4];
                new DataInputStream(client.getInputStream()).readFully(ping);
                client.getOutputStream().write("pong".getBytes());
                client.getOutputStream().flush();
                // after destroyTlsSocket the connection ends
                return new String(ping) + client.getInputStream().read();
            }
        });
    }

    /**
     * True while any live thread's stack holds a frame whose class name ends in
     * NetworkServices$TlsSocket$1, which the test treats as the socket's reader.
     */
    private static boolean readerRunning() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith("NetworkServices$TlsSocket$1"));
    }

    @Test
    public void plainSocketSendsAndReceives() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Future<String> served = answerOnce(listener);
            // createTlsSocket returns 0 on success and -1 on failure; writeData returns the number
            // of bytes written, or -1 for an unknown id such as 99.
            assertEquals(0, network.createTlsSocket(1, "localhost", listener.getLocalPort(), true));
            assertEquals(4, network.writeData(1, "ping".getBytes()));
            network.flush(1);
            // Waits up to 5000 ms for at least 4 bytes.
            assertArrayEquals("pong".getBytes(), network.received(1, 4, 5000));

            assertEquals(-1, network.writeData(99, "x".getBytes()));
            network.destroyTlsSocket(1);
            assertEquals("ping-1", served.get(5, TimeUnit.SECONDS));
        }
        try (ServerSocket closed = new ServerSocket(0)) {
            int port = closed.getLocalPort();
            // Closing the listener frees the port, so nothing accepts there and the connect fails.
            closed.close();
            assertEquals(-1, network.createTlsSocket(2, "localhost", port, true));
        }
        try (ServerSocket listener = new ServerSocket(0)) {
            // This peer writes "bye" and closes without reading, yet the one-byte write is still
            // expected to succeed.
            server.submit(() -> {
                try (Socket client = listener.accept()) {
                    client.getOutputStream().write("bye".getBytes());
                }
                return null;
            });
            assertEquals(0, network.createTlsSocket(5, "localhost", listener.getLocalPort(), true));
            assertEquals(1, network.writeData(5, "x".getBytes()));
            assertArrayEquals("bye".getBytes(), network.received(5, 3, 5000));
            // the peer has closed, so the reader ends
            long end = System.currentTimeMillis() + 5000;
            // Polls every 50 ms for up to 5 s until the reader has finished.
            while (readerRunning() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertFalse(readerRunning());
            network.destroyTlsSocket(5);
        }
    }

    @Test
    public void upgradeToSslChecksTheHostName() throws Exception {
        SSLContext context = HttpTest.tlsContext("localhost");
        // the device's trust store holds the server's certificate
        SSLContext.setDefault(context);

        try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0)) {
            Future<String> served = answerOnce(listener);
            assertEquals(0, network.createTlsSocket(3, "localhost", listener.getLocalPort(), true));
            // upgradeToSsl returns 1 when the certificate fits the expected name and 0 for a
            // mismatch, as with other.invalid below.
            assertEquals(1, network.upgradeToSsl(3, "localhost"));
            assertEquals(4, network.writeData(3, "ping".getBytes()));
            assertArrayEquals("pong".getBytes(), network.received(3, 4, 5000));
            network.destroyTlsSocket(3);
            assertTrue(served.get(5, TimeUnit.SECONDS).startsWith("ping"));

            // This future is not checked; the task only has to accept the connection whose
            // handshake is expected to fail.
            answerOnce(listener);
            assertEquals(0, network.createTlsSocket(4, "localhost", listener.getLocalPort(), true));
            assertEquals(0, network.upgradeToSsl(4, "other.invalid"));
            network.destroyTlsSocket(4);
        }
    }

    @Test
    public void deviceInfo() throws Exception {
        byte[] uuid = network.getApplicationUUID();
        // 32 lowercase hex characters, stored in lanrodex_uuid.txt in the files dir and read back
        // unchanged on the next call.
        assertTrue(new String(uuid).matches("[0-9a-f]{32}"));
        File file = new File(app.getFilesDir(), "lanrodex_uuid.txt");
        assertArrayEquals(uuid, Files.readAllBytes(file.toPath()));
        assertArrayEquals(uuid, network.getApplicationUUID());
        Files.write(file.toPath(), "not hex".getBytes());
        // A file whose content is not such hex gives an empty array.
        assertEquals(0, network.getApplicationUUID().length);

        assertEquals(app.getCacheDir().getAbsolutePath(), new String(network.getCacheFolder()));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier One");
        shadowOf(telephony).setNetworkCountryIso("fr");
        assertEquals("Carrier One", new String(network.getCarrier()));
        assertEquals("fr", new String(network.getCountry()));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Robolectric leaves the type name that the device gives unset
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The type name "WIFI" is reported in lower case, and no active network gives an empty
        // result.
        assertEquals("wifi", new String(network.getNetworkType()));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("", new String(network.getNetworkType()));
    }
}
