/*
 * registerHeadsetListeners must run first: it stores the AudioManager that every later step uses,
 * then registers a receiver for headset plug broadcasts and, from API 23, a device callback.
 * Either event is handled by onHeadsetIntent, which works out whether a headset is connected and
 * sets the speakerphone to the opposite. One instance is shared through getInstance.
 */
package app.lanrodex.http;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Routes audio to the speaker while no headset is connected and to the headset while one is.
 * Headset plug broadcasts and, from API 23, added and removed audio devices both arrive through
 * onHeadsetIntent.
 */
final class AudioRouteManager {

    /**
     * The holder class is initialised on the first getInstance call, so the manager is created
     * lazily, once, under the JVM's class initialisation lock.
     */
    private static final class InstanceHolder {
        private static AudioRouteManager instance = new AudioRouteManager();
    }

    public static AudioRouteManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Each call creates and registers another receiver and callback, so a second call adds
     * listeners alongside the first.
     */
    void registerHeadsetListeners(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        context.registerReceiver(new IntentReceiver(this), new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With a null handler the callback runs on the main looper's thread.
            audioManager.registerAudioDeviceCallback(new AudioDeviceListener(this), null);
        }
    }

    /**
     * A plug broadcast gives its answer in the state extra: 1 means plugged, and a missing extra
     * counts as 0, so unplugged. Any other intent falls back to scanning the current outputs.
     */
    void onHeadsetIntent(Intent intent) {
        // VxaDevicesAdded and VxaDevicesRemoved carry no devices, so the outputs are looked up.
        boolean connected = Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
                ? intent.getIntExtra("state", 0) == 1
                : isHeadsetConnected();

        // For example, state 1 gives connected true, so the speakerphone is turned off.
        audioManager.setSpeakerphoneOn(!connected);
    }

    /**
     * Returns true at the first output of a wired, USB or Bluetooth SCO or A2DP type. Built-in
     * outputs and an empty list give false.
     */
    private boolean isHeadsetConnected() {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return true;
            default:
                break;
            }
        }

        return false;
    }

    private AudioManager audioManager;
}
