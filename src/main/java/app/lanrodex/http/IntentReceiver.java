/*
 * Forwards every broadcast it receives, unchanged, to AudioRouteManager.onHeadsetIntent; which
 * broadcasts arrive depends on how the receiver is registered.
 */
package app.lanrodex.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class IntentReceiver extends BroadcastReceiver {

    public IntentReceiver(AudioRouteManager listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onHeadsetIntent(intent);
    }

    private AudioRouteManager listener;
}
