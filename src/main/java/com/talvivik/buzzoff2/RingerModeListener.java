/*
 * Reacts to ringer-mode broadcasts on API 23 and later. It records the vibrate choice for the
 * active profile and turns the current interruption filter into a START or CANCEL broadcast to
 * ActionHandler. Two preferences gate it: ignoreRingerChangeKey skips the event, and a false
 * monitor_ringer_state makes the listener disable itself through DndController and stop.
 */
package com.talvivik.buzzoff2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class RingerModeListener extends BroadcastReceiver {
    final String logTag = "ringerModeChanged";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(logTag, "onReceive " + intent.getAction());

        // interruption filters need API 23
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean(PrefKeys.ignoreRingerChangeKey, false)) {
            Log.d(logTag, PrefKeys.ignoreRingerChangeKey);
            return;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        // Logging only; every mode continues below.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i(logTag, "ringer_mode_changed: Silent");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i(logTag, "ringer_mode_changed: Vibrate");
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i(logTag, "ringer_mode_changed: Normal");
                break;
            default:
                break;
        }

        // monitor_ringer_state defaults to false, so unless it is set, the receiver turns itself
        // off on its first event.
        if (!
                prefs.getBoolean("monitor_ringer_state", false)) {
            DndController.setRingerReceiverEnabled(context, false);
            return;
        }

        // A 200 ms pause comes before the profile and interruption-filter reads, and an
        // interrupted sleep is ignored. The ringer mode used below is the one read before the
        // pause.
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }

        boolean vibratingOn = ringerMode == AudioManager.RINGER_MODE_VIBRATE;
        // Only silent and vibrate modes are recorded, as a flag that is true for vibrate and false
        // for silent, under the active profile's key: 4 maps to vibrateNow, 2 to vibrateNight and
        // any other value to vibrateEnable. Normal mode leaves all three unchanged.
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            // which profile is active?
            int profile = prefs.getInt("activeProfile", 0);

            SharedPreferences.Editor editor;
            if (profile == 4) {
                editor = prefs.edit().putBoolean("vibrateNow", vibratingOn);

            } else if (profile == 2) {
                editor = prefs.edit().putBoolean("vibrateNight", vibratingOn);

            } else
            {
                editor = prefs.edit().putBoolean("vibrateEnable", vibratingOn);
            }
            editor.apply();
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int interruptionFilter = nm.getCurrentInterruptionFilter();
        Intent scheduleIntent;

        switch (interruptionFilter) {


            // With the filter set to all, vibrate mode starts muting, while silent or normal mode
            // cancels it.
            case NotificationManager.INTERRUPTION_FILTER_ALL: {

                // mute or silent
                if (vibratingOn) {
                    scheduleIntent = new Intent(context, ActionHandler.class)
                            .setAction("com.talvivik.buzzoff2.intent.action.START");

                } else {
                    scheduleIntent = new Intent(context, ActionHandler.class)
                            .setAction("com.talvivik.buzzoff2.intent.action.CANCEL");

                }
            }
            break;

            case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
            case NotificationManager.INTERRUPTION_FILTER_NONE:
            case NotificationManager.INTERRUPTION_FILTER_ALARMS: {
                // exceptions are only allowed in priority mode
                boolean allowExceptions = (interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                // Priority stores allowExceptions true and none or alarms store false; all three
                // then start muting.
                PreferenceManager.getDefaultSharedPreferences(context).
                        edit().
                        putBoolean("allowExceptions", allowExceptions).
                        apply();
                // start muting
                scheduleIntent = new Intent(context, ActionHandler.class)
                        .setAction("com.talvivik.buzzoff2.intent.action.START");
            }
            break;
            // An unknown filter sends nothing.
            default:
                return;
        }
        context.sendBroadcast(scheduleIntent);
    }
}
