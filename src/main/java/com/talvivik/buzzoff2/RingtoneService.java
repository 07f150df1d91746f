/*
 * For the VIBRATE action on API 23 and later, sets the system vibrate_when_ringing setting to 1
 * for 20 seconds and then writes the earlier value back; any other intent only waits the 20
 * seconds. On API 26 and later it returns at once without permission to write system settings.
 * onHandleIntent runs on one worker thread, so a second intent waits until the current one
 * finishes.
 */
package com.talvivik.buzzoff2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class RingtoneService extends IntentService {
    private static final String logTag = "buzzoff2";

    public RingtoneService() {
        super("RingtoneService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(logTag, "RingerService() started");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!Settings.System.canWrite(this)) {
                // system settings cannot be changed without permission
                return;
            }
        }

        // -1 means nothing was saved. It stays -1 when the action differs or the read fails, and
        // then no restore happens; a successful read followed by a failed write still restores,
        // writing back the same value.
        int prevValue = -1;
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M
                && intent != null
                && "com.talvivik.buzzoff2.action.VIBRATE".equals(intent.getAction())) {
            Log.i(logTag, "RingerService() enable ring_vibrate");

            final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                // A missing setting reads as 1.
                prevValue = Settings.System.getInt(
                        this.getContentResolver(),
                        "vibrate_when_ringing",
                        1
                );
                Settings.System.putInt(
                        this.getContentResolver(),
                        "vibrate_when_ringing",
                        1);
            } catch (RuntimeException e) {
                Log.e(logTag, "RingerService() getSystemSettings exception");
            }
        }

        try {
            // The 20 s wait blocks the worker thread. An interrupt ends it early and keeps the
            // interrupted flag set, and the restore below still runs.
            Thread.sleep(20000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }


        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M
                && prevValue>=0
                ) {
            // restore.
            try {
                Settings.System.putInt(
                        this.getContentResolver(),
                        "vibrate_when_ringing",
                        prevValue);
            } catch (RuntimeException e) {
                Log.e(logTag, "RingerService() putSystemSettings exception");
            }
        }

        Log.d(logTag, "RingerService() bye");
        stopSelf();
    }
}
