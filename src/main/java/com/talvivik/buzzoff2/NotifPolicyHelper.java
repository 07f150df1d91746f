/*
 * Switches the system Do Not Disturb interruption filter and priority policy, keeping the user's
 * own priority policy in default shared preferences so it can be put back. applyFilter sets a
 * non-priority filter directly. For PRIORITY, applyFilter switches the filter and installs
 * DndController's policy, saving the prior policy first if none is saved yet. clearMutePriority
 * restores the saved policy, removes the saved marker and returns the filter to ALL. Both methods
 * return early without notification policy access, and each filter change is wrapped in
 * DndController's ignore-ringer calls.
 */
package com.talvivik.buzzoff2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class NotifPolicyHelper {

    /**
     * Undoes applyFilter. The saved policy is put back first, then the filter is returned to ALL
     * only if it is anything else, so the policy is restored even when the filter is already ALL.
     */
    public static void clearMutePriority(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without notification policy access the NotificationManager setters throw
        // SecurityException, so the method does nothing.
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            return;
        }

        Log.d("buzzoff2.NotifMgr", "clearMutePriority");
        restorePolicy(context, notificationManager);
        if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
            // Every filter change here sits between setIgnoreRingerChange and clearIgnoreRingerChange;
            // keep the set call between them.
            DndController.setIgnoreRingerChange(context);
            Log.d("buzzoff2.NotifMgr", "clearPolicy new filter: "+notificationManager.getCurrentInterruptionFilter()+", policy: "+notificationManager.getNotificationPolicy().toString());
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
            DndController.clearIgnoreRingerChange(context);
        }
    }

    public static void applyFilter(Context context, int filter) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            return;
        }

        // An unknown filter means there is nothing to apply.
        if (filter==NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
            return;
        }

        // Non-priority filters need no policy change and are set only if they differ from the
        // current one; for example, asking for NONE while already in NONE returns at once.
        if (filter!=NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
            if (filter==notificationManager.getCurrentInterruptionFilter()) {
                return;
            }
            Log.d("buzzoff2.NotifMgr", "current filter: "+notificationManager.getCurrentInterruptionFilter());
            DndController.setIgnoreRingerChange(context);
            notificationManager.setInterruptionFilter(filter);
            DndController.clearIgnoreRingerChange(context);
            Log.d("buzzoff2.NotifMgr", "force new filter: "+filter);

            return;
        }

        // The four policy fields are copied into a fresh Policy so that it can be compared with
        // equals against the current system policy below.
        NotificationManager.Policy muteMediaPolicy = DndController.getApiPolicy(context);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int categories = muteMediaPolicy.priorityCategories;
        int senders = muteMediaPolicy.priorityCallSenders;
        int messages = muteMediaPolicy.priorityMessageSenders;
        int suppress = muteMediaPolicy.suppressedVisualEffects;

        NotificationManager.Policy priorityPolicy = new NotificationManager.Policy(categories, senders, messages, suppress);

        // When priority mode is already active this block is skipped, leaving only the policy
        // step; otherwise the ringer mode is set to normal before the filter switch.
        if (notificationManager.getCurrentInterruptionFilter()!=NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
            Log.d("buzzoff2.NotifMgr", " current filter: "+notificationManager.getCurrentInterruptionFilter());

            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            DndController.setIgnoreRingerChange(context);
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            DndController.clearIgnoreRingerChange(context);
            Log.d("buzzoff2.NotifMgr", "force new filter: "+NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        }

        if (!notificationManager.getNotificationPolicy().equals(priorityPolicy)) {
            if (filter==NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                Log.d("buzzoff2.NotifMgr", " current policy: "+notificationManager.getNotificationPolicy().toString());
                // Save only when no saved policy exists, so repeated calls keep the user's first
                // policy rather than overwriting it with the one installed here.
                if (!sharedPref.contains("default_priority_category")) {
                    savePolicy(context, notificationManager);
                }
                notificationManager.setNotificationPolicy(priorityPolicy);
                Log.d("buzzoff2.NotifMgr", "force new policy: "+priorityPolicy.toString());
            }
        }
    }

    /**
     * Stores the current system policy in three preference ints; the category key also serves as
     * the marker that a saved policy exists.
     */
    private static void savePolicy(Context context, NotificationManager notificationManager) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPref.contains("default_priority_category")) {
            Log.d("buzzoff2.NotifMgr", "save interruptions filter: "+notificationManager.getCurrentInterruptionFilter()+", policy: "+notificationManager.getNotificationPolicy().toString());

            NotificationManager.Policy mPolicy = notificationManager.getNotificationPolicy();
            int categories = mPolicy.priorityCategories;
            // Call senders in the low nibble, message senders in the next one
            int senders = mPolicy.priorityCallSenders | (mPolicy.priorityMessageSenders<<4);
            int suppress = mPolicy.suppressedVisualEffects;

            sharedPref.edit()
                    .putInt("default_priority_category", categories)
                    .putInt("default_priority_senders", senders)
                    .putInt("default_priority_suppress", suppress)
                    .apply();
            Log.d("buzzoff2.NotifMgr", "save policy category: "+categories+", senders: "+senders);
        }
    }

    /**
     * Puts back the policy stored by savePolicy, if there is one, then removes the marker key so
     * the next priority apply saves afresh.
     */
    private static void restorePolicy(Context context, NotificationManager notificationManager) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPref.contains("default_priority_category")) {
            return;
        }

        int curDefaultSuppress = notificationManager.getNotificationPolicy().suppressedVisualEffects;
        int category = sharedPref.getInt("default_priority_category", 0);
        int senders = sharedPref.getInt("default_priority_senders", 0);
        // If no suppress value was stored, the current one is kept.
        int suppress = sharedPref.getInt("default_priority_suppress", curDefaultSuppress);

        // On API 28 and lower the restored policy suppresses no visual effects, whatever was
        // saved.
        if (Build.VERSION.SDK_INT <= 28) {
            suppress = 0;
        }

        Log.d("buzzoff2.NotifMgr", "restore interruptions category: "+category+", senders: "+senders);

        // Unpacks the senders saved by savePolicy: a stored 18 gives call senders 18 & 0xf = 2 and
        // message senders (18 & 0xf0) >> 4 = 1.
        NotificationManager.Policy restorePolicy = new NotificationManager.Policy(category, senders & 0xf, (senders & 0xf0)>>4, suppress);

        // The policy is written only when it differs from the current one.
        if (!notificationManager.getNotificationPolicy().equals(restorePolicy)) {
            Log.d("buzzoff2.NotifMgr", "restore policy: " + restorePolicy.toString());
            notificationManager.setNotificationPolicy(restorePolicy);
        }

        sharedPref.edit().remove("default_priority_category").remove("default_priority_suppress").apply();
    }
}
