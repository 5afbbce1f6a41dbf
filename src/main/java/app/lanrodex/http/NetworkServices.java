/*
 * Implements the native INetwork callbacks on Android: device facts such as carrier, country,
 * network type, cache folder and a persisted app id, plus TCP sockets addressed by integer ids
 * chosen by the caller. Sockets live in a static table keyed by id and guarded by the singleton's
 * monitor. A socket starts as plain TCP; its first write starts a reader thread that passes
 * incoming bytes to onPacketReceived and a writer thread that drains a queue of outgoing buffers.
 * upgradeToSsl stops those threads, wraps the same connection in TLS and restarts them on the
 * encrypted streams.
 */
package app.lanrodex.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.lanrodex.sdk.jni.INetwork;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class NetworkServices extends INetwork {

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and class
     * initialization guarantees that happens once.
     */
    private static final class InstanceHolder {
        private static NetworkServices instance = new NetworkServices();
    }

    public static NetworkServices getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Until attached, context is null and the device queries fall back to empty strings, the
     * working directory, or a relative UUID file.
     */
    void attach(Context context) {
        this.context = context;
    }

    @Override
    public int createTlsSocket(int socketId, String host, long port, boolean blocking) {
        TlsSocket socket;

        try {
            socket = new TlsSocket(socketId, host, (int) port, blocking);
        } catch (IOException e) {
            Logger.logError(e);
            return -1;
        }

        synchronized (this) {
            sockets.put(socketId, socket);
            return 0;
        }
    }

    @Override
    public synchronized void destroyTlsSocket(int socketId) {
        TlsSocket socket = sockets.get(socketId);

        if (socket != null) {
            socket.close();
            sockets.remove(socketId);
        }
    }

    @Override
    public synchronized void flush(int socketId) {
        TlsSocket socket = sockets.get(socketId);

        if (socket != null) {
            socket.flush();
        }
    }

    @Override
    public byte[] getApplicationUUID() {
        if (context != null) {
            FileInputStream in = null;
            BufferedInputStream uuidIn = null;

            try {
                in = context.openFileInput("lanrodex_uuid.txt");
                uuidIn = new BufferedInputStream(in);

                byte[] uuid = new byte[32];
                int count = uuidIn.read(uuid);
                if (count == uuid.length && IoUtils.isHex(uuid)) {
                    return uuid;
                }
            } catch (FileNotFoundException ignored) {
                FileOutputStream out = null;

                try {
                    byte[] uuid = UUID.randomUUID().toString().replaceAll("-", "").getBytes();
                    out = context.openFileOutput("lanrodex_uuid.txt", Context.MODE_PRIVATE);
                    out.write(uuid);
                    return uuid;
                } catch (Exception e) {
                    Logger.logError(e);
                } finally {
                    IoUtils.closeQuietly(out);
                }
            } catch (Exception e) {
                Logger.logError(e);
            } finally {
                // Closing the buffered stream also closes the file stream under it, which matters
                // because closeQuietly stops after the first non-null argument.
                IoUtils.closeQuietly(uuidIn, in);
            }
        }

        File f = context != null ? context.getFileStreamPath("lanrodex_uuid.txt") : new File("lanrodex_uuid.txt");
        if (f.exists()) {
            if (!f.delete()) {
                Logger.log("failed to delete UUID file");
            }
        }

        return new byte[0];
    }

    @Override
    public byte[] getCacheFolder() {
        String cache = context != null
                ? context.getCacheDir().getAbsolutePath()
                : ".";
        return cache.getBytes();
    }

    @Override
    public byte[] getCarrier() {
        // Stays empty, giving a zero-length array, when there is no context or no telephony
        // service; getCountry below follows the same rule.
        String carrier = "";

        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                carrier = tm.getNetworkOperatorName();
            }
        }

        return carrier.getBytes();
    }

    @Override
    public byte[] getCountry() {
        String country = "";

        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getNetworkCountryIso();
            }
        }

        return country.getBytes();
    }

    @Override
    public byte[] getNetworkType() {
        String ntype = "";

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    // Type names are lowercased, so "WIFI" becomes "wifi"; with no active network
                    // the result is empty.
                    ntype = info.getTypeName().toLowerCase();
                }
            }
        }

        return ntype.getBytes();
    }

    @Override
    public synchronized int upgradeToSsl(int socketId, String expectedCn) {
        TlsSocket socket = sockets.get(socketId);

        if (socket == null) {
            return 0;
        }

        return socket.upgrade(expectedCn) ? 1 : 0;
    }

    @Override
    public synchronized int writeData(int socketId, byte[] data) {
        TlsSocket socket = sockets.get(socketId);

        if (socket == null) {
            return -1;
        }

        if (!socket.write(data)) {
            return -1;
        }

        return data.length;
    }

    private Context context;
    /**
     * Static, but every access goes through code synchronized on the singleton, so its monitor
     * guards the table.
     */
    private static SparseArray<TlsSocket> sockets = new SparseArray<TlsSocket>();

    /**
     * Wraps one TCP connection and the two threads that move its data; closed is the stop flag
     * both threads poll, and the pending queue's monitor also carries the writer's wake-ups.
     */
    private static final class TlsSocket {

        TlsSocket(int id, String host, int port, boolean blocking) throws IOException {
            this.id = id;
            // Connects right away, blocking until the connection is made or an IOException is
            // thrown.
            socket = new Socket(host, port);
            // The blocking argument only switches TCP keep-alive.
            socket.setKeepAlive(blocking);
            // Reads time out every 2000 ms so the reader thread can re-check closed instead of
            // blocking indefinitely.
            socket.setSoTimeout(2000);
            closed = false;
        }

        void close() {
            try {
                // Setting closed before notifying lets the waiting writer see it and return; the
                // writer thread is the only code here that waits on pending.
                closed = true;

                synchronized (pending) {
                    pending.notify();
                }

                // Threads are joined before any stream is closed, so neither is still reading or
                // writing when its stream goes away.
                if (readThread != null) {
                    readThread.join();
                    readThread = null;
                }

                if (writeThread != null) {
                    writeThread.join();
                    writeThread = null;
                }

                // The TLS layer closes first, then the plain streams and socket beneath it, since
                // the SSL socket was created without auto-close.
                if (tlsOut != null) {
                    tlsOut.close();
                    tlsOut = null;
                }

                if (tlsIn != null) {
                    tlsIn.close();
                    tlsIn = null;
                }

                if (sslSocket != null) {
                    sslSocket.close();
                    sslSocket = null;
                }

                if (rawOut != null) {
                    rawOut.close();
                    rawOut = null;
                }

                if (rawIn != null) {
                    rawIn.close();
                    rawIn = null;
                }

                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException | InterruptedException e) {
                Logger.logError(e);
            }
        }

        void flush() {
            OutputStream out;

            try {
                // After an upgrade tlsOut exists and takes precedence; before the first write
                // neither stream exists and nothing is flushed.
                if (tlsOut != null) {
                    out = tlsOut;
                } else if (rawOut != null) {
                    out = rawOut;
                } else {
                    return;
                }

                out.flush();
            } catch (IOException e) {
                Logger.logError(e);
            }
        }

        boolean upgrade(String expectedCn) {
            // Stops the plain-text threads the same way close does, but leaves the socket open so
            // TLS can be layered on top of it.
            closed = true;

            synchronized (pending) {
                pending.notify();
            }

            try {
                if (readThread != null) {
                    readThread.join();
                    readThread = null;
                }

                if (writeThread != null) {
                    writeThread.join();
                    readThread = null;
                }
            } catch (InterruptedException e) {
                Logger.logError(e);
                return false;
            }

            // Cleared so the TLS threads started below keep running; buffers still in pending stay
            // queued and are sent encrypted.
            closed = false;

            try {
                SSLSocketFactory factory = SSLContext.getDefault().getSocketFactory();
                // With autoClose false, closing the SSL socket leaves the underlying TCP socket
                // open; expectedCn is passed as the peer host name.
                sslSocket = (SSLSocket) factory.createSocket(socket, expectedCn, socket.getPort(), false);

                // can throw IOException
                sslSocket.startHandshake();

                // The handshake checks the certificate chain; this separate hostname check rejects
                // a valid certificate issued for another host, and the SSLPeerUnverifiedException
                // it throws is an IOException, caught below.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(expectedCn, sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("certificate does not match host " + expectedCn);
                }

                tlsOut = sslSocket.getOutputStream();
                tlsIn = sslSocket.getInputStream();

                readThread = startReader(tlsIn);
                writeThread = startWriter(tlsOut);

                readThread.start();
                writeThread.start();

                return true;
            } catch (IOException e) {
                Logger.logError(e);
            } catch (NoSuchAlgorithmException e) {
                Logger.logError(e);
            }

            return false;
        }

        boolean write(byte[] bytes) {
            try {
                // The first write opens the plain streams and starts both threads; later writes,
                // and writes after an upgrade, only enqueue.
                if (writeThread == null) {
                    rawOut = socket.getOutputStream();
                    rawIn = socket.getInputStream();

                    readThread = startReader(rawIn);
                    writeThread = startWriter(rawOut);

                    readThread.start();
                    writeThread.start();
                }

                synchronized (pending) {
                    // notify wakes the writer if it is waiting on an empty queue.
                    pending.add(bytes);
                    pending.notify();
                }

                return true;
            } catch (IOException e) {
                Logger.logError(e);
                return false;
            }
        }

        private Socket socket;
        private SSLSocket sslSocket;
        private InputStream rawIn;
        private OutputStream rawOut;
        private InputStream tlsIn;
        private OutputStream tlsOut;
        private final Queue<byte[]> pending = new ArrayDeque<>();
        private Thread readThread;
        private Thread writeThread;
        private final int id;
        /**
         * volatile so the reader and writer threads see a stop request without taking a lock.
         */
        private volatile boolean closed;

        private Thread startReader(final InputStream in) {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] buf = new byte[4096];
                        int count = 0;

                        // The loop ends on the closed flag, on end of stream (count -1), or on an
                        // IOException.
                        while (!closed && count >= 0) {
                            try {
                                count = in.read(buf);
                            } catch (SocketTimeoutException ignored) {
                                if (closed) {
                                    break;
                                }

                                continue;
                            }

                            if (closed) {
                                break;
                            } else {
                                // At end of stream read returns -1, and onPacketReceived also gets
                                // that -1 count before the loop exits; buf is overwritten by the
                                // next read.
                                NetworkServices.getInstance().onPacketReceived(id, buf, count);
                            }
                        }
                    } catch (IOException e) {
                        Logger.logError(e);
                    }
                }
            });
        }

        private Thread startWriter(final OutputStream out) {
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!closed) {
                            byte[] bytes;

                            synchronized (pending) {
                                // Looping re-checks both conditions after every wake-up, whether
                                // from new data, close, or a spurious return from wait.
                                while (!closed && pending.isEmpty()) {
                                    try {
                                        pending.wait();
                                    } catch (InterruptedException ignored) {
                                    }
                                }

                                // On close the writer returns without sending what is still in
                                // pending.
                                if (closed) {
                                    return;
                                }

                                bytes = pending.remove();
                            }

                            // An empty buffer acts as an end marker: the writer flushes and stops,
                            // and later writes only pile up in the queue because writeThread is
                            // still set.
                            if (null != bytes && bytes.length > 0) {
                                // Write timeouts are retried until the write succeeds or closed is
                                // set; any other IOException ends the thread.
                                while (true) {
                                    try {
                                        out.write(bytes, 0, bytes.length);
                                        out.flush();
                                        break;
                                    } catch (SocketTimeoutException ignored) {
                                        if (closed) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                out.flush();
                                return;
                            }
                        }
                    } catch (IOException e) {
                        Logger.logError(e);
                    }
                }
            });
        }
    }
}
