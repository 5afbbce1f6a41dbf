package app.lanrodex.http;

import android.util.Log;

class Logger {

    private static boolean silent = false;

    private Logger() { }

    public static void log(String msg) {
        if (!silent) {
            System.err.println(msg);
            Log.e(callerTag(), msg);
        }
    }

    public static void logError(Throwable t) {
        if (!silent) {
            t.printStackTrace();
            Log.e(callerTag(), Log.getStackTraceString(t));
        }
    }

    /**
     * The tag is the first stack frame whose class is not Logger. If every frame is Logger, the
     * tag is "Lanrodex".
     */
    private static String callerTag() {
        for (StackTraceElement element: new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Logger.class.getName())) {
                return element.getClassName();
            }
        }

        return "Lanrodex";
    }
}
