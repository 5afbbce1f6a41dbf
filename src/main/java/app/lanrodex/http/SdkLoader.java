/*
 * Public entry point that brings up the native SDK: it loads the native libraries, passes the app
 * context to the Java-side helpers, optionally copies a CA bundle from assets into the cache
 * folder, and hands the service singletons to the native side through JavaServices.Initialize.
 * After a successful run the static initialized flag makes later calls return true at once. A
 * failure returns false without setting the flag, so a later call repeats the whole sequence.
 */
package app.lanrodex.http;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.lanrodex.sdk.jni.JavaServices;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public final class SdkLoader {

    private static boolean initialized;

    /**
     * Daemon timer, so the memory logging task does not keep the process alive.
     */
    private static Timer timer = new Timer(true);

    public static boolean initialize(Context context)
    {
        // No CA bundle and no extra libraries.
        return initializeWithOptions(context, null, new String[0]);
    }

    public static boolean initializeWithOptions(Context context, String certFile,
                                                String[] options)
    {
        if (initialized) {
            return true;
        }

        try {
            System.loadLibrary("lanrodex-sdk");

            // Each option names one more native library, loaded after the core one.
            for (String o : options) {
                System.loadLibrary(o);
            }

        } catch (Exception | UnsatisfiedLinkError e) {
            Logger.logError(e);
            return false;
        }

        // These steps run before JavaServices.Initialize, so the objects it receives already hold
        // the context.
        AudioRouteManager.getInstance().registerHeadsetListeners(context);

        NetworkServices.getInstance().attach(context);

        ServicesImpl.getInstance().prepare(context);

        SourceRegistry.setSource(new SourceRegistry.ContextSource(context, certFile));

        if (null != certFile) {
            final String cacheFolder = context.getCacheDir().getAbsolutePath();
            InputStream in = null;
            FileOutputStream out = null;

            try {
                in = context.getAssets().open(certFile);
                // Fixed file name in the cache folder, overwritten each time this step runs.
                out = new FileOutputStream(cacheFolder + "/ca-bundle.crt");
                IoUtils.copy(in, out);
            } catch (IOException e) {
                Logger.logError(e);
                return false;
            } finally {
                // Two separate calls, because closeQuietly closes only its first non-null
                // argument.
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly(in);
            }
        }
        // filled by the native side with the memory log interval in seconds
        int[] memoryLogSeconds = { 0 };

        JavaServices.Initialize(RequestProcessor.getInstance(), CryptoBridge.getInstance(),
                HttpUrlProcessor.getInstance(), NetworkServices.getInstance(),
                ServicesImpl.getInstance(), memoryLogSeconds);
        // Memory logging runs only if the native side set a positive interval; a value of 30 gives
        // a first sample after 1000 ms and then one every 30000 ms.
        if (memoryLogSeconds[0] > 0)
        {
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                    // Nine slash-separated kilobyte counts: private dirty, PSS and shared dirty
                    // for the Dalvik heap, the native heap and all other memory, in that order.
                    Log.d("java_memory", String.format("%d/%d/%d/%d/%d/%d/%d/%d/%d",
                            memoryInfoArray[0].dalvikPrivateDirty,
                            memoryInfoArray[0].dalvikPss,
                            memoryInfoArray[0].dalvikSharedDirty,
                            memoryInfoArray[0].nativePrivateDirty,
                            memoryInfoArray[0].nativePss,
                            memoryInfoArray[0].nativeSharedDirty,
                            memoryInfoArray[0].otherPrivateDirty,
                            memoryInfoArray[0].otherPss,
                            memoryInfoArray[0].otherSharedDirty));
                }
            }, 1000L, memoryLogSeconds[0] * 1000);
        }

        // Only a run with no failures reaches this line and marks the SDK ready.
        return initialized = true;
    }
}
