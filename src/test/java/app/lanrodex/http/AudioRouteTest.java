/*
 * Starts the SDK under Robolectric, then sends headset plug broadcasts and adds and removes a
 * wired headset output. After each step it idles the main looper, so queued receivers and device
 * callbacks run before the speakerphone state is asserted.
 */
package app.lanrodex.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {

    @Test
    public void headsetChangesSwitchTheSpeaker() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audio = shadowOf(audioManager);
        assertTrue(SdkLoader.initialize(app));
        // Runs any pending main-looper work before the first check. With no headset output, the
        // speaker is expected to be on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isSpeakerphoneOn());

        // State 1 reports a plugged headset, so the speaker should go off; state 0 should turn it
        // back on.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audioManager.isSpeakerphoneOn());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isSpeakerphoneOn());

        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // The true flag makes the shadow notify registered device callbacks. That event is not a
        // plug broadcast, so the output lookup decides the route.
        audio.addOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audioManager.isSpeakerphoneOn());
        // Once the headset is removed, no listed output has a headset type, so the lookup finds
        // none and the speaker is expected on again.
        audio.removeOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audioManager.isSpeakerphoneOn());
    }
}
