// Stand-in for the native SDK's Java binding of the socket and device info service, which no
// registry serves. onPacketReceived is the native core's entry point: here it keeps the bytes that
// arrive for each socket id, so they can be read back with received.
package com.lanrodex.sdk.jni;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class INetwork {
    // Its own lock, not the instance's: the services hold theirs while they join reader threads.
    private final Map<Integer, ByteArrayOutputStream> packets = new HashMap<>();

    public abstract int createTlsSocket(int socketId, String host, long port, boolean blocking);

    public abstract void destroyTlsSocket(int socketId);

    public abstract void flush(int socketId);

    public abstract byte[] getApplicationUUID();

    public abstract byte[] getCacheFolder();

    public abstract byte[] getCarrier();

    public abstract byte[] getCountry();

    public abstract byte[] getNetworkType();

    public abstract int upgradeToSsl(int socketId, String expectedCn);

    public abstract int writeData(int socketId, byte[] data);

    public void onPacketReceived(int socketId, byte[] data, int count) {
        synchronized (packets) {
            if (count > 0) {
                packets.computeIfAbsent(socketId, id -> new ByteArrayOutputStream()).write(data, 0, count);
                packets.notifyAll();
            }
        }
    }

    /** Waits up to timeoutMillis for at least minCount bytes on socketId, then returns all so far. */
    public byte[] received(int socketId, int minCount, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (packets) {
            ByteArrayOutputStream bytes;
            while (((bytes = packets.get(socketId)) == null || bytes.size() < minCount)
                    && System.currentTimeMillis() < end) {
                packets.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return bytes == null ? new byte[0] : bytes.toByteArray();
        }
    }
}
