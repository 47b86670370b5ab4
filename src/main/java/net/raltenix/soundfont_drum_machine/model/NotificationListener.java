/*
 * Receives a broadcast and logs that it arrived, along with its "action" string extra. It then
 * sends the same intent again, limited to receivers that hold the permission named "test".
 */
package net.raltenix.soundfont_drum_machine.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("Volcano", "Volcano NotificationListener::onReceive()");
        Log.d("Volcano", "Volcano NotificationListener::onReceive() action: " + intent.getStringExtra("action"));

        context.sendBroadcast(intent, "test");
    }
}
