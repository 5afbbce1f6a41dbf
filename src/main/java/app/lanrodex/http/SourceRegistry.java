/*
 * Holds the process-wide Source that HttpManager queries for its cache directory, certificate
 * asset and cookie support. The default source offers no cache directory and no asset, so
 * downloads fail with 10007 and HTTPS keeps platform trust. setSource can swap in a ContextSource
 * built from an Android Context.
 */
package app.lanrodex.http;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class SourceRegistry {
    public static class ContextSource implements Source {
        private final Context context;
        private final String assetPath;

        public ContextSource(Context context, String assetPath) {
            this.context = context;
            this.assetPath = assetPath;
        }

        @Override
        public File getCacheDir() {
            return context.getCacheDir();
        }

        @Override
        public InputStream openAsset() {
            try {
                return IoUtils.isEmpty(assetPath) ? null : context.getAssets().open(assetPath);
            } catch (IOException e) {
                Logger.logError(e);
            }

            return null;
        }

        @Override
        public boolean isSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }
    }

    private static Source source = new DefaultSource();

    public static Source getSource() {
        return source;
    }

    public static void setSource(Source source) {
        SourceRegistry.source = source;
    }

    public interface Source {
        File getCacheDir();
        InputStream openAsset();
        boolean isSupported();
    }

    private static class DefaultSource implements Source {
        @Override
        public File getCacheDir() {
            return null;
        }

        @Override
        public InputStream openAsset() {
            return null;
        }

        @Override
        public boolean isSupported() {
            return true;
        }
    }
}
