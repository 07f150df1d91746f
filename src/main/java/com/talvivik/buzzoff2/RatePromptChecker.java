/*
 * Decides whether a rating prompt should appear, based on licence checks and preference flags, and
 * records in preferences that the prompt was given.
 */
package com.talvivik.buzzoff2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RatePromptChecker {
    public static boolean isLicensed(Context context) {
        return false;
    }


    public static boolean isTrial(Context context) {
        return false;
    }


    public static boolean isPaid(Context context) {
        return false;
    }


    public static void resetExpiry(Context context) {

    }


    /**
     * Because isPaid and isTrial both return false, the first check ends every call with false;
     * the later checks matter only once those return true.
     */
    public static boolean shouldPromptRating(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        int expireNotifySetting = p.getInt("expire_notify_state", 0);
        if (!isPaid(context) && !isTrial(context)) {
            return false;
        }

        // An expire_notify_state of 2 blocks the prompt for paid users and 1 blocks it for trial
        // users; ignore_promo blocks it for everyone.
        if (isPaid(context) && expireNotifySetting==2)
            return false;

        if (isTrial(context) && expireNotifySetting == 1)
            return false;

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ignore_promo", false))
            return false;

        // The rated flag is set before returning true, so returning true also records the user as
        // rated.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rated", true).apply();
        return true;
    }
}
