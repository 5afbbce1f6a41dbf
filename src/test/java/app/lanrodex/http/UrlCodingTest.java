/*
 * Checks the URL coding service handed to the native core: after the SDK starts, it form-encodes
 * the UTF-8 bytes of a sample and decodes the result back to the same text.
 */
package app.lanrodex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UrlCodingTest {

    @Test
    public void encodesAndDecodesForTheNativeSide() {
        assertTrue(SdkLoader.initialize(RuntimeEnvironment.getApplication()));

        byte[] encoded = JavaServices.httpUrl.urlEncode("a b&c=é".getBytes(StandardCharsets.UTF_8));
        // The space becomes '+', '&' and '=' become %26 and %3D, and é is the two UTF-8 bytes C3
        // A9, hence %C3%A9.
        assertEquals("a+b%26c%3D%C3%A9", new String(encoded, StandardCharsets.UTF_8));
        assertEquals("a b&c=é", new String(JavaServices.httpUrl.urlDecode(encoded), StandardCharsets.UTF_8));
    }
}
