/*
 * Checks how SdkLoader starts. An unknown option or a missing certificate asset makes
 * initializeWithOptions return false without writing ca-bundle.crt to the cache dir. With
 * localhost.der it returns true, the copy matches the asset byte for byte, and JavaServices holds
 * each service singleton. A later plain initialize must not recreate the copy.
 */
package app.lanrodex.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrodex.sdk.jni.JavaServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdkLoaderTest {

    @Test
    public void startHandsOverTheServicesAndCopiesTheCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File copy = new File(context.getCacheDir(), "ca-bundle.crt");

        // Even with no certificate named, an unknown option alone is enough to fail.
        assertFalse(SdkLoader.initializeWithOptions(context, null, new String[] {"no-such-option"}));
        assertFalse(SdkLoader.initializeWithOptions(context, "missing.der", new String[0]));
        assertFalse(copy.exists());

        assertTrue(SdkLoader.initializeWithOptions(context, "localhost.der", new String[0]));
        byte[] asset;
        try (InputStream in = context.getAssets().open("localhost.der")) {
            asset = in.readAllBytes();
        }
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));

        assertSame(RequestProcessor.getInstance(), JavaServices.requestProcessor);
        assertSame(CryptoBridge.getInstance(), JavaServices.crypto);
        assertSame(HttpUrlProcessor.getInstance(), JavaServices.httpUrl);
        assertSame(NetworkServices.getInstance(), JavaServices.network);
        assertSame(ServicesImpl.getInstance(), JavaServices.jniServices);

        // After the copy is deleted, a start without a certificate must leave the cache dir
        // without one.
        copy.delete();
        assertTrue(SdkLoader.initialize(context));
        assertFalse(copy.exists());
    }
}
