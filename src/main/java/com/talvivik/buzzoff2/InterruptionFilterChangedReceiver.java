/*
 * Reacts to Do Not Disturb changes on Android 6.0 and later. It records a vibrate ringer in
 * preferences and forwards a START or CANCEL broadcast to ActionHandler. On Samsung devices the
 * two opt-out preferences are skipped, so a matching broadcast is always handled. On other devices
 * those preferences can end the work early. Which broadcast is sent depends on the new
 * interruption filter and on whether the ringer is set to vibrate.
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

import java.util.Locale;

public class InterruptionFilterChangedReceiver extends BroadcastReceiver
{
    String logTag = "InterruptionChanged";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d( logTag, "onReceive " + intent.getAction() );

        int ver = Build.VERSION.SDK_INT;
        // Interruption filter queries below need API 23, so older versions return here. Past this
        // point the version test in the Samsung flag is always true.
        if( ver < Build.VERSION_CODES.M ) return;
        String mfg = Build.MANUFACTURER.toLowerCase(Locale.US);
        boolean samsung = mfg.startsWith("samsung") && (ver >= Build.VERSION_CODES.M);

        if( samsung ) Log.d( logTag, "InterruptionFilterChangedReceiver.onReceive() samsung " );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ignoreRinger = prefs.getBoolean( PrefKeys.ignoreRingerChangeKey, false );
        // On non-Samsung devices this user setting stops all handling. Samsung devices ignore it.
        if( !samsung && ignoreRinger )
        {
            Log.d( logTag, PrefKeys.ignoreRingerChangeKey );
            return;
        }

        String action = intent.getAction();
        if( action.equals( "android.app.action.INTERRUPTION_FILTER_CHANGED") )
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int filter = notificationManager.getCurrentInterruptionFilter();
            Log.i( logTag, "new interruption filter " + filter );

            boolean monitor_ringer_state = prefs.getBoolean( "monitor_ringer_state", false );
            // Second opt-out: without ringer monitoring, non-Samsung devices stop after logging
            // the new filter.
            if( !samsung && !monitor_ringer_state ) return;

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean isVibrate = audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

            // Only a vibrate ringer is written, and always as true; the profile number picks the
            // key. For example, activeProfile 4 sets vibrateNow, 2 sets vibrateNight, and 0 or any
            // other value sets vibrateEnable.
            if( isVibrate )
            {
                int activeProfile = prefs.getInt( "activeProfile", 0 );
                if( activeProfile == 4 )
                {
                    prefs.edit().putBoolean("vibrateNow", isVibrate).apply();

                }
                else  if( activeProfile == 2 )
                {
                    prefs.edit().putBoolean("vibrateNight", isVibrate).apply();
                }
                else
                {
                    prefs.edit().putBoolean("vibrateEnable", isVibrate).apply();
                }
            }

            // Filter values other than the four cases send nothing. When all interruptions are
            // allowed, a vibrate ringer starts the handler and any other ringer mode cancels it.
            switch( filter )
            {
                case NotificationManager.INTERRUPTION_FILTER_ALL:
                    if( isVibrate ) {
                        context.sendBroadcast(new Intent(context, ActionHandler.class).setAction("com.talvivik.buzzoff2.intent.action.START"));
                    }
                    else
                    {
                        context.sendBroadcast( new Intent( context, ActionHandler.class ).setAction( "com.talvivik.buzzoff2.intent.action.CANCEL" ) );
                    }
                    break;

                case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                case NotificationManager.INTERRUPTION_FILTER_NONE:
                case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                    // All three restricted filters start the handler. allowExceptions comes out
                    // false for none and alarms.
                    boolean priorityOnly = ( filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY );
                    prefs.edit().putBoolean("allowExceptions",  priorityOnly ).apply(); // only priority mode lets exceptions ring through
                    context.sendBroadcast( new Intent( context, ActionHandler.class ).setAction( "com.talvivik.buzzoff2.intent.action.START" ) );
                    break;
            }
        }
    }
}
