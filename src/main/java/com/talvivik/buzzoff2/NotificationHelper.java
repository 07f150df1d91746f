/*
 * Builds the two notifications the app posts, both on one channel id, and registers that channel.
 * On API 26 and later, createNotificationChannel must run before posting, since the builders only
 * name the channel. buildStatusNotification reads preferences and the paid state to pick its
 * title, text and actions, while buildTrialNotification picks its text from the paid and trial
 * checks.
 */
package com.talvivik.buzzoff2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationHelper {
    /**
     * Shared by both builders and by the channel created below, so all three must use the same id.
     */
    private static String channelId = "silence_notify";

    public static Notification buildTrialNotification(Context context) {
        String text = "";
        // Paid is checked before trial, and when neither holds the text stays empty.
        if (RatePromptChecker.isPaid(context))
            text = context.getResources().getString(R.string.trial_expired_notify);
        else if (RatePromptChecker.isTrial(context))
            text = context.getResources().getString(R.string.trial_about_to_expire_notify);

        Intent intentUpsell = new Intent(context, Promo.class);
        intentUpsell.putExtra("id", "note");
        intentUpsell.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // "note" extra is the current one.
        PendingIntent pendingIntentUpsell =
                PendingIntent.getActivity(context, 0, intentUpsell, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.statusbar)
                        .setContentTitle(context.getResources().getString(R.string.title_activity_main))
                        .setContentText(text);
        builder.setAutoCancel(true);
        // Minimum priority keeps it low in the shade, and auto-cancel removes it when tapped.
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setContentIntent(pendingIntentUpsell);
        return builder.build();
    }

    /**
     * Builds the status bar notification
     */
    public static Notification buildStatusNotification(Context context, long future) {
        // Use the good ol' default shared preference file
        SharedPreferences defaultSettings =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The title is the stored event_info string, falling back to the default mute text.
        String title = defaultSettings.getString("event_info",
                 context.getString(R.string.statusbar_mute_enabled));
        String text = context.getResources().getString(R.string.statusbar_text1);

        // future is a time in epoch milliseconds, and 0 and this one fixed value take the text
        // without an end time. With is24h set, 14:30 shows as "14:30"; otherwise it shows as
        // "02:30 PM".
        if (future != 0 && future  != 1580000000000L) {
            Date date = new Date(future);
            String format = defaultSettings.getBoolean("is24h", false) ? "HH:mm" : "hh:mm a";
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            text =  context.getResources().getString(R.string.statusbar_text1)
                    + " " + dateFormat.format(date);
        } else {
            text =  context.getResources().getString(R.string.statusbar_text2);
        }

        // allowExceptions defaults to true, so the help line appears only when it is explicitly
        // false.
        if (!defaultSettings.getBoolean("allowExceptions", true))
            text += ".\t\n" + context.getString(R.string.allowNoneHelp);

        // don't go to main app, go to the status activity
        Intent intent = new Intent(context,TimerActivity.class);
        intent.putExtra("id", "no_ring_monitor");
        // Tapping starts TimerActivity in a fresh task and keeps it out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("NotifID",1);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

        // if we are paid, don't put up pause/cancel stuff
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.statusbar)
                .setContentTitle(title)
                .setContentText(text);

        if (!RatePromptChecker.isPaid(context)) {
            // Cancel button intent
            Intent stopSilence = new Intent(context, ActionHandler.class);
            stopSilence.setAction("com.talvivik.buzzoff2.intent.action.CANCEL");
            // Both broadcasts use request code 0 but different actions, so they remain distinct
            // PendingIntents.
            PendingIntent pstopSilence = PendingIntent.getBroadcast(context, 0, stopSilence, 0);
            // Wait button intent
            Intent waitforit = new Intent(context, ActionHandler.class);
            waitforit.setAction("com.talvivik.buzzoff2.intent.action.PAUSE");
            PendingIntent pwaitforit = PendingIntent.getBroadcast(context, 0, waitforit, 0);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .addAction(R.drawable.ic_action_stop, context.getString(R.string.cancel),
                            pstopSilence);
            // Cancel is added whenever the app is not paid, but Pause needs a positive end time.
            if (future > 0)
                builder.addAction(R.drawable.ic_action_pause,
                        context.getString(R.string.btn_Wait), pwaitforit);
        }
        builder.setContentIntent(pendingIntent);
        // Re-posting this notification to update its text does not sound or vibrate again.
        builder.setOnlyAlertOnce(true);
        Notification notification = builder.build();
        // keep it from being cleared by the user
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Create the NotificationChannel, but only on API 26+ because
     * the NotificationChannel class is new and not in the support library
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Repeating this call with the same id updates the existing channel instead of adding
            // a second one.
            NotificationChannel mChannel = new NotificationChannel(channelId, "Silence Status", importance);
            mChannel.setDescription("This notification channel is used to deliver status update notifications");
            mChannel.enableLights(false);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
