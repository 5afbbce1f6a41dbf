/*
 * Singleton IJniServices implementation handed to the native side; prepare only calls getCacheDir
 * on the context and discards the result.
 */
package app.lanrodex.http;

import android.content.Context;

import com.lanrodex.sdk.jni.IJniServices;

final class ServicesImpl extends IJniServices {

    private static final class InstanceHolder {
        private static ServicesImpl instance = new ServicesImpl();
    }

    public static ServicesImpl getInstance() {
        return InstanceHolder.instance;
    }

    public void prepare(Context context) {
        context.getCacheDir();
    }
}
