/*
 * On any broadcast it receives, logs a local-time change and asks DndController to schedule an
 * update with 20.
 */
package com.talvivik.buzzoff2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnTimeChangedListener extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("buzzoff2", "Local time changed");
        DndController.scheduleUpdate(context, 20);
    }
}
