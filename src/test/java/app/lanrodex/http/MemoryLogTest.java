/*
 * Checks that, with lanrodex.memoryLogSeconds set to 1, starting the SDK writes repeated lines
 * under the java_memory log tag. The shadow supplies fixed memory figures, so the content of the
 * first line is known. Two lines are needed to show that logging repeats.
 */
package app.lanrodex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryLogTest.ShadowMemoryInfo.class)
public class MemoryLogTest {

    /** Gives the device's answer, which Robolectric leaves null. */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryInfo extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Only dalvikPss (12) and otherSharedDirty (7) are nonzero. The expected line puts 12
            // second and 7 last of nine fields, with the other seven 0.
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 12;
            info.otherSharedDirty = 7;
            return new Debug.MemoryInfo[] { info };
        }
    }

    @Test
    public void logsMemoryEveryInterval() throws Exception {
        // Set before the SDK starts, which is expected to read the interval there.
        System.setProperty("lanrodex.memoryLogSeconds", "1");
        assertTrue(SdkLoader.initialize(RuntimeEnvironment.getApplication()));

        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("java_memory");
        // Polls every 100 ms, 40 times, so it waits about 4 s at most.
        for (int i = 0; i < 40 && lines.size() < 2; i++) {
            Thread.sleep(100);
            lines = ShadowLog.getLogsForTag("java_memory");
        }
        assertTrue(lines.size() >= 2);
        assertEquals("0/12/0/0/0/0/0/0/7", lines.get(0).msg);
    }
}
