/*
 * Shows the whole sequence. SdkLoader.initialize hands over the services, then the test calls the
 * request processor and the URL encoder the way the native core would, printing the error code,
 * status, content type, body and encoded sample.
 */
package app.lanrodex.http;

import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The example: the app starts the SDK, then does what the native core does with the services it
 * was handed. Run with -Dtest=Example -Dexample.url=URL (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // the app's part
        SdkLoader.initialize(RuntimeEnvironment.getApplication());

        // the native core's part
        byte[] none = new byte[0];
        int[] curlErr = new int[1];
        int[] status = new int[1];
        byte[][] contentType = new byte[1][];
        byte[][] body = new byte[1][];
        // Type 0 is a plain GET, and the one-element arrays are output slots that process fills.
        // The example.url property must be set, because getProperty returns null without it and
        // the call fails before any request is made.
        JavaServices.requestProcessor.process(1, System.getProperty("example.url").getBytes(), none, 0,
                none, none, none, false, 0, none, none, 0, "example".getBytes(),
                curlErr, status, contentType, body);
        System.out.println("error: " + curlErr[0] + ", status: " + status[0]
                + ", content type: " + new String(contentType[0]));
        // The body slot can stay null, in which case an empty body is printed.
        System.out.println(new String(body[0] == null ? none : body[0], StandardCharsets.UTF_8));

        // Expected to print "a+b%26c%3D%C3%A9", the same result UrlCodingTest asserts.
        byte[] encoded = JavaServices.httpUrl.urlEncode("a b&c=é".getBytes(StandardCharsets.UTF_8));
        System.out.println("url encoded: " + new String(encoded, StandardCharsets.UTF_8));
    }
}
