/*
 * Static stream and string helpers: buffered copying with an optional size cap, closing that logs
 * failures, and null-or-empty and hexadecimal checks on raw bytes.
 */
package app.lanrodex.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class IoUtils {

    // closes only the first non-null closeable
    static void closeQuietly(Closeable... all) {
        for (Closeable c: all) {
            if (null == c) {
                continue;
            }

            try {
                c.close();
            } catch (IOException e) {
                Logger.logError(e);
            }
            break;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int count = 0;

        while ((count = in.read(buf)) > 0) {
            out.write(buf, 0, count);
        }

        out.flush();
    }

    /**
     * Returns false as soon as more than limit bytes have arrived, after writing only the part
     * that fits and without flushing. Example with limit 5000: reads of 4096 and 4096 write 4096
     * then 904, total becomes 8192, result false; a stream of exactly 5000 bytes returns true.
     */
    static boolean copyLimited(InputStream in, OutputStream out, int limit) throws IOException {
        byte[] buf = new byte[4096];
        int total = 0;
        int count = 0;

        while ((count = in.read(buf)) > 0) {
            out.write(buf, 0, Math.min(count, limit - total));
            total += count;

            if (total > limit) {
                return false;
            }
        }

        out.flush();

        return true;
    }

    static boolean isEmpty(String string) {
        return (null == string || string.length() == 0);
    }

    /**
     * Odd lengths fail; an empty array passes, since its length is even and it has no bytes to
     * reject.
     */
    static boolean isHex(byte[] bytes) {
        if (bytes.length % 2 != 0) {
            return false;
        }

        for (byte b: bytes) {
            if ((b < '0' || b > '9')
            && (b < 'a' || b > 'f')
            && (b < 'A' || b > 'F')) {
                return false;
            }
        }

        return true;
    }
}
