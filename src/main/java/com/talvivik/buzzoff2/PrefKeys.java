/*
 * Holds shared-preference key names as static strings, so every caller reads and writes the same
 * entries.
 */
package com.talvivik.buzzoff2;

public class PrefKeys {
    public static String nightEndWithAlarmKey = "nightTime_endWithAlarm";
    public static String nightStartWhenChargingKey = "nightTime_startWhenCharging";
    public static String ignoreRingerChangeKey = "ignore_this_ringer_change";
    public static String batteryWarningTimeKey = "battery_warning_time";
}
