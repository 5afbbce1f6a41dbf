/*
 * Turns Android audio device add and remove callbacks into intents, so AudioRouteManager handles
 * them through onHeadsetIntent, the same entry point used for broadcasts.
 */
package app.lanrodex.http;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
class AudioDeviceListener extends AudioDeviceCallback {
    AudioDeviceListener(AudioRouteManager listener) {
        this.listener = listener;
    }

    @Override
    public void onAudioDevicesAdded(final AudioDeviceInfo[] addedDevices) {
        // The device arrays are ignored; only the synthetic action string tells the manager
        // whether devices were added or removed.
        listener.onHeadsetIntent(new Intent("VxaDevicesAdded"));
    }

    @Override
    public void onAudioDevicesRemoved(final AudioDeviceInfo[] removedDevices) {
        listener.onHeadsetIntent(new Intent("VxaDevicesRemoved"));
    }

    private AudioRouteManager listener;
}
