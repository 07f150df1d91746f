/*
 * Reads the time of the system's next alarm clock and sets or cancels one exact wake-up alarm that
 * broadcasts to AlarmClockHandler. scheduleUnmute and cancelUnmute build their PendingIntents for
 * the same receiver with the same request code, so a later cancel matches the alarm set earlier,
 * and a new schedule replaces the one pending.
 */
package com.talvivik.buzzoff2;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AlarmClockHelper {

    /**
     * Shared by scheduleUnmute and cancelUnmute, and the two must use the same value for a cancel
     * to match.
     */
    int requestCode = 100;

    /**
     * Returns the next alarm-clock trigger time in wall-clock milliseconds, or 0 below API 21,
     * when no alarm is set, when its time has already passed, or when the lookup throws.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public long getNextAlarmClockTime(Context context) {
        if(Build.VERSION.SDK_INT < 21) {
            return 0;
        }

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            AlarmManager.AlarmClockInfo info = alarmManager.getNextAlarmClock();
            if (info != null) {
                long trigger = info.getTriggerTime();
                // Equality with now still counts as upcoming.
                if (System.currentTimeMillis() <= trigger) {
                    return trigger;
                }
            }
        } catch(RuntimeException e) {
            Log.e("buzzoff2", "getNextAlarmClockTime error: " +Log.getStackTraceString(e));
        }

        return 0;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleUnmute(Context context, long endTime) {
        Log.d("buzzoff2", "scheduleUmuteForAlarmClock at " + DndController.formatTimestamp(endTime));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmClockHandler.class);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so calling this again moves the
        // one alarm rather than adding a second.
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // endTime is wall-clock ms, and the alarm wakes the device.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, endTime, sender);
    }

    public void cancelUnmute(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmClockHandler.class);
        // Flags play no part in PendingIntent matching, so 0 here still finds the intent created
        // with FLAG_UPDATE_CURRENT.
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        alarmManager.cancel(sender);
    }
}
