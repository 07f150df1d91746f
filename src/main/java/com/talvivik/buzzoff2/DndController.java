/*
 * Decides and applies the silenced state of the phone from mute instances kept in DndDB and from
 * shared preferences. applyEventMuting is the hub. It refreshes the day and night instances and
 * reads the current or next one. It then sets the ringer mode, interruption filter, stream
 * volumes, media, Bluetooth and LED to match, and stores the active profile's exceptions for
 * getApiPolicy and other readers. Finally it arms a single AlarmManager alarm whose intent carries
 * the next id in its "name" extra. Every change made for muting is recorded in a preference key
 * such as saved_notif_volume_state, saved_media_state, saved_bt_state or led_state_saved, so the
 * matching restore path knows what to undo. The remaining static helpers migrate and default
 * preference keys and probe what the device supports.
 */
package com.talvivik.buzzoff2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Event controller - change DND state based on calendar and day/night schedule
 */

public final class DndController {
    /**
     * Indexed by mode 0 to 4, with index 5 as the label for anything outside that range; read only
     * by getModeName and used only in log lines.
     */
    private static final String[] modeNames = new String[]{
            "none", "day", "night", "calendar", "instant", "unknown"
    };
    /**
     * Process-wide cache of the last mute request made through muteAudio; it is lost when the
     * process restarts, which is why isAudioMuted falls back to saved_mute_state.
     */
    private static boolean mutedState = false;
    /**
     * False until muteAudio or isAudioMuted fills mutedState, so the first isAudioMuted call in a
     * new process reads the preference instead of trusting the false initial value.
     */
    private static boolean mutedStateLoaded = false;

    /**
     * Returns 1 when the locale's week starts on Monday, 0 otherwise.
     */
    public static int getFirstDayOffset() {
        // Calendar.getInstance uses the default locale, so a locale whose week starts on Sunday
        // gives 0 and one starting on Monday gives 1.
        return Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0;
    }

    private static final String getModeName(final int mode){
        // Example: mode 3 gives "calendar", while -1 and 7 both give "unknown".
        if (mode > 4 || mode < 0) return modeNames[5];
        return modeNames[mode];
    }

    /**
     * Only the hour and minute of today's date are replaced, and the pattern prints no seconds or
     * date, so only the two arguments matter. Example with an English default locale: hours 21 and
     * minutes 5 with is24h false format as "09:05 PM", and removing the space and lowercasing
     * gives "09:05pm"; with is24h true the result is "21:05".
     */
    public static final String formatTime(final int hours, final int minutes, boolean is24h) {
        Date date = new Date();
        date.setHours(hours);
        date.setMinutes(minutes);

        SimpleDateFormat fmt = new SimpleDateFormat(is24h?"HH:mm":"hh:mm a");
        return fmt.format(date).replaceAll(" ", "").toLowerCase();
    }

    /**
     * The fixed UK locale keeps the digits and layout the same whatever the device locale. It
     * prints the two-digit month and day, a dash, then 24-hour hours, minutes and seconds in the
     * default time zone; used only for log text.
     */
    public static final String formatTimestamp(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat fmt = new SimpleDateFormat("MM/dd-HH:mm:ss", Locale.UK);
        return fmt.format(date);
    }

    /**
     * Returns the stored call or SMS exception value for a profile. Profile 2 reads the night keys
     * and every other id reads the day keys, falling back to the groupNone string. Profile 3 then
     * prefers a non-empty allow_cal_ids, and a false allowExceptions overrides everything with
     * "-3". getApiPolicy reads the result: "0" switches the category off, "-1" means any sender,
     * "-2" contacts, and any other value, including "-3", means starred.
     */
    private static final String getAllowedGroupIds(final Context context, final int profileId,
                                                   final boolean isCall) {
        String key;
        SharedPreferences prefs;
        if (profileId != 2) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            key = isCall ? "allow_day_ids" : "allow_day_sms_ids";
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            key = isCall ? "allow_night_ids" : "allow_night_sms_ids";
        }

        // fallback
        String returnedGroups = prefs.getString(key, context.getResources().getString(R.string.groupNone));

        // calendar events use the calendar exceptions when set
        if (profileId == 3) {
            String prefSaved = PreferenceManager.getDefaultSharedPreferences(context).getString("allow_cal_ids", null);
            if (prefSaved != null && !prefSaved.isEmpty()) returnedGroups = prefSaved;
        }

        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowExceptions", true)) {
            // user doesn't want exceptions
            returnedGroups = "-3";
        }

        return returnedGroups;
    }


    /**
     * Applies the muting state of the current event and schedules the next alarm.
     */
    public static void applyEventMuting(final Context context, int incomingAlarmId) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // dndEnable decides whether the scheduled day and night instances exist at all; dayOn is
        // the all-day manual mute, used only when no instance is running.
        final boolean globalOn = preferences.getBoolean("dndEnable", false);

        // The DB stays open through the special cases and the instance lookup. Both early returns
        // and the main path close it before any audio change.
        final DndDB dndDB = new DndDB(context).open();

        final boolean dayOn = preferences.getBoolean("dayMuteEnable", false);

        // special cases

        if (incomingAlarmId == 9) {
            // Id 9 removes any NOW instance before the state is recomputed; ids 9 and 7 skip the
            // id 5 and id 11 checks below.
            dndDB.clearInstance(DndDB.EventType.NOW);
        } else if (incomingAlarmId != 7) {
            if (incomingAlarmId == 5) {
                // Id 5 is the id the end alarm carries when it is moved one minute early (see the
                // next-alarm step below). If that mode 4 instance is still running and ends within
                // 60001 ms, only an alarm at its exact end is set and nothing else changes.
                // Example: an end 40 s away sets id 5 at the end and returns; an end 90 s away
                // falls through to the full recompute.
                MuteEvent current = dndDB.getCurrentOrNextInstance(false);

                // getEndMillis is read before the NONE test, so it is called on MuteEvent.NONE
                // too; the NONE test in the condition keeps that value from being used.
                long endTime = current.getEndMillis();
                if (!MuteEvent.NONE.equals(current) && current.getMode() == 4
                        && System.currentTimeMillis() < endTime
                        && endTime < System.currentTimeMillis() + 60000L + 1L) {
                    // not expired and will expire within one minute
                    setAlarm(context, incomingAlarmId, endTime);
                    dndDB.close();
                    return;
                }
            } else if (incomingAlarmId == 11) {
                // Id 11 only clears the CANCEL instance and hands the real work to a fresh id 20
                // run two seconds later, returning without touching audio or preferences.
                dndDB.clearInstance(DndDB.EventType.CANCEL);

                setAlarm(context, 20, System.currentTimeMillis() + 2*1000);
                dndDB.close();
                return;
            }
        }

        // Both periods are refreshed or removed on every run, so with dndEnable off only other
        // instance types can become the current one.
        if (globalOn) {
            dndDB.refreshInstance(DndDB.EventType.NIGHT);
            dndDB.refreshInstance(DndDB.EventType.DAY);
        }
        else {
            dndDB.clearInstance(DndDB.EventType.NIGHT);
            dndDB.clearInstance(DndDB.EventType.DAY);
        }


        MuteEvent now = dndDB.getCurrentOrNextInstance(false);
        // The note from getInstanceInfo is what gets stored as event_info below; MuteEvent.NONE
        // keeps its own note.
        if (!MuteEvent.NONE.equals(now)) now.setNote(dndDB.getInstanceInfo(now.getMode()));
        dndDB.close();


        Log.d("buzzoff2", "mute logic: now " + System.currentTimeMillis());
        Log.i("buzzoff2", "mute logic: this id=" + incomingAlarmId + ", cur event=" +
                now.getMode()+" @"+now.getStartMillis()+"-"+now.getEndMillis()+" (" +
                formatTimestamp(now.getStartMillis())+"-"+formatTimestamp(now.getEndMillis())+ ")");

        // The event branch needs a real, running instance and never runs for id 21. A negative
        // delay passed to scheduleUpdate therefore always takes the manual-mute path further down,
        // even while an event is running.
        if (now.isActive() && incomingAlarmId != 21 && !MuteEvent.NONE.equals(now)) {
            int eventId;

            // For the generic refresh id 20 the instance's mode becomes the event id; any other
            // incoming id is used unchanged. The mapping below therefore sees either a mode from 0
            // to 4 or the raw alarm id.
            if (incomingAlarmId == 20 && now.isActive()) {
                eventId = now.getMode();
            } else {
                eventId = incomingAlarmId;
            }

            // map the alarm id to its profile
            int profileId = preferences.getInt("activeProfile", 0);
            // Starts from the stored activeProfile (0 when missing) and replaces it for event ids
            // 2, 4, 6 and 8 with profiles 1 to 4; any other id keeps the stored profile. Example:
            // a running instance of mode 2 reached through id 20 gives event id 2 and profile 1.
            if (eventId == 2) profileId = 1;
            else if (eventId == 4) profileId = 2;
            else if (eventId == 6) profileId = 3;
            else if (eventId == 8) profileId = 4;

            // Event id 10 is the only id that unmutes through this branch. It zeroes every
            // per-event flag, sets both exception values to "0", and later removes the stored
            // event keys.
            boolean useAutoMute = eventId != 10;

            boolean wantVibrate;
            boolean setVibrate;
            boolean setDisableWifi;
            boolean setDisableData;
            boolean setDisableLed;
            boolean isRepeat;
            String groupsIdAllow;
            String groupsIdAllow_sms;

            if (useAutoMute) {
                // A negative profile can only come from a stored activeProfile, because the
                // mapping never produces one; it falls back to the day vibrate setting, and only
                // while manual day mute is on.
                if (profileId >= 0) {
                    wantVibrate = shouldVibrate(context, profileId);
                }
                else {
                    wantVibrate = dayOn && shouldVibrate(context, 1);
                }


                // Only profile 2 reads the night repeat-caller setting; every other profile reads
                // the day one, the same split getApiPolicy uses.
                isRepeat = preferences.getBoolean(profileId == 2 ? "repeatNightEnable" : "repeatDayEnable", false);
                groupsIdAllow = getAllowedGroupIds(context, profileId, true);
                groupsIdAllow_sms = getAllowedGroupIds(context, profileId, false);

                Log.i("buzzoff2", "allowExceptionsOrNot(" +
                        getModeName(profileId) + ") calls_group=[" +
                        groupsIdAllow + "], sms_group=[" +
                        groupsIdAllow_sms + "]");


                // Only disable LED and conditional options for night profile
                if (profileId >= 0 && isNightProfile(context, profileId)) {
                    // LED, Wi-Fi and data options apply only to profile 2. Wi-Fi and data also
                    // need more than 60001 ms left in the instance. Example: an instance ending in
                    // 30 s keeps both false, which also keeps the end alarm at the exact end time.
                    setDisableLed = PreferenceManager.getDefaultSharedPreferences(context).
                            getBoolean("led_disable_night", false);


                    if (now.getEndMillis() > System.currentTimeMillis() + 60000L + 1L) {
                        // only power save if > 1 minute to next event

                        setDisableWifi = PreferenceManager.getDefaultSharedPreferences(context).
                                getBoolean("disable_wifi", false);

                        setDisableData = PreferenceManager.getDefaultSharedPreferences(context).
                                getBoolean("disable_data", false);
                    } else {
                        setDisableWifi = false;
                        setDisableData = false;
                    }

                } else {
                    setDisableLed = false;
                    setDisableWifi = false;
                    setDisableData = false;
                }

                setVibrate = !wantVibrate;
            } else {
                wantVibrate = false;
                setDisableWifi = false;
                setDisableLed = false;
                setDisableData = false;
                setVibrate = false;
                isRepeat = false;
                groupsIdAllow = "0";
                groupsIdAllow_sms = "0";
            }

            // Stored before muteAudio, so the new profile is already saved while the ringer mode
            // and interruption filter change.
            preferences.edit().putInt("activeProfile", profileId).apply();
            // With useAutoMute true this silences and saves the pre-mute levels. With false it
            // restores them, and only if a mute was saved earlier.
            muteAudio(context, useAutoMute, wantVibrate);

            if (incomingAlarmId == 9 ||
                    incomingAlarmId == 7)
                setAlarm(context, 20, System.currentTimeMillis() + 2 * 1000);

            int nextId;
            long nextTime;

            if (now.isActive()) {
                // While the instance runs, the next alarm is its end with id mode+1; before it
                // starts, the alarm is its start with id mode. Example: mode 3 running until time
                // T arms id 4 at T. For mode 4 with both Wi-Fi and data options on, the end alarm
                // moves one minute earlier with id 5 and is then handled by the id 5 check at the
                // top.
                if (now.getMode() == 4 && setDisableWifi && setDisableData) {
                    // wake up a minute before the end
                    nextId = now.getMode()+1;
                    nextTime = now.getEndMillis() - 60000L;
                } else {
                    nextId = now.getMode() + 1;
                    nextTime = now.getEndMillis();
                }
            } else {
                // not started yet
                nextId = now.getMode();
                nextTime = now.getStartMillis();
            }
            // setAlarm may still replace this id and time with the hourly refresh when nextTime is
            // more than an hour away.
            setAlarm(context, nextId, nextTime);

            if (useAutoMute) {
                long endTimeMillis = now.getEndMillis();
                // These keys are written for readers outside this method. Among the methods here,
                // getApiPolicy reads activeProfile and recomputes the group values from the
                // allow_* keys, while sanityCheckPrefs migrates an older groupsIdAllow.
                preferences.edit()
                        .putString("groupsIdAllow", groupsIdAllow)
                        .putString("groupsIdAllow_sms", groupsIdAllow_sms)
                        .putBoolean("repeatEnable", isRepeat)
                        .putInt("activeProfile", profileId)
                        .putLong("mute_until", endTimeMillis)
                        .putString("event_info", now.getNote())
                        .apply();
                // Passes true only for profile 2 with led_disable_night on; disableLED uses its
                // saved flag to decide whether that means switching off or restoring.
                disableLED(context, setDisableLed);
                checkWriteSettingsPermission(context, setVibrate);

                // The toast needs info_sem on, event id 6, manual day mute off and a meeting_info
                // longer than four characters. A four-character text such as "Room" is not shown.
                if (preferences.getBoolean("info_sem", false) && eventId == 6) {
                    final String eventInfo = preferences.getString("meeting_info", null);

                    if (useAutoMute &&
                            !dayOn &&
                            eventInfo != null &&
                            eventInfo.length() > 4) {
                        Toast t = Toast.makeText(context, eventInfo, Toast.LENGTH_SHORT);
                        t.show();
                    }
                }
                startAudioMuteService(context);
            } else {
                // Unmute through event id 10 clears the same keys as the no-event path, lets the
                // LED restore and stops the mute service.
                preferences.edit()
                        .remove("mute_until")
                        .remove("activeProfile")
                        .remove("groupsIdAllow")
                        .remove("groupsIdAllow_sms")
                        .remove("repeatEnable")
                        .remove("event_info")
                        .apply();

                disableLED(context, false);
                checkWriteSettingsPermission(context, false);

                stopAudioMuteService(context);
            }

            sendWidgetUpdate(context, useAutoMute);
            return;
        }

        // No running instance, or id 21: the result depends only on the manual all-day mute, which
        // uses the day vibrate setting.
        Log.d("buzzoff2", "mute logic: no events, manual mode=" + dayOn);
        muteAudio(context, dayOn, dayOn && shouldVibrate(context, 1));

        // A future instance gets an alarm at its start with its mode as the id. With no instance
        // at all, only versions below API 14 arm a refresh. Because setAlarm turns anything more
        // than an hour away into an id 20 alarm at the next whole hour, the two-hour value also
        // ends up as that hourly refresh.
        if (!MuteEvent.NONE.equals(now)) {
            setAlarm(context, now.getMode(), now.getStartMillis());
        } else if (Build.VERSION.SDK_INT < 14) {
            setAlarm(context, 20, System.currentTimeMillis() + 7200000L);
        }

        // Without manual mute every stored event key is removed and the service stops. With it,
        // the day profile's exceptions are copied into the active keys and mute_until is set to 0.
        if (!dayOn) {
            preferences.edit()
                    .remove("mute_until")
                    .remove("activeProfile")
                    .remove("groupsIdAllow")
                    .remove("groupsIdAllow_sms")
                    .remove("repeatEnable")
                    .remove("event_info")
                    .apply();
            stopAudioMuteService(context);
        } else {
            // all day manual mute uses the day profile
            preferences.edit()
                    .putLong("mute_until", 0L)
                    .putInt("activeProfile", 1)
                    .putString("groupsIdAllow", preferences.getString("allow_day_ids",
                            context.getResources().getString(R.string.groupNone)))
                    .putString("groupsIdAllow_sms", preferences.getString("allow_day_sms_ids",
                            context.getResources().getString(R.string.groupNone)))
                    .putBoolean("repeatEnable", preferences.getBoolean("repeatDayEnable", false))
                    .putString("event_info", context.getString(R.string.mute_time_allday))
                    .apply();
            startAudioMuteService(context);
        }

        // The LED is always restored on this path, because only the night branch above can switch
        // it off.
        disableLED(context, false);
        checkWriteSettingsPermission(context, false);
        sendWidgetUpdate(context, dayOn);
    }

    /**
     * The callers pass profile ids here. Mode 2 reads vibrateNight, mode 4 reads vibrateNow, and
     * every other value, including a negative one, reads vibrateEnable; a missing key means no
     * vibration.
     */
    private static final boolean shouldVibrate(final Context context, final int mode) {
        String key;
        SharedPreferences preferences;
        if (mode == 2) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            key = "vibrateNight";
        } else if (mode == 4) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            key = "vibrateNow";
        }
        else {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            key = "vibrateEnable";
        }

        boolean retval = preferences.getBoolean(key, false);

        Log.d("buzzoff2", "vibrateOrNot(id=" + getModeName(mode) + ") " + retval);

        return retval;
    }

    /**
     * Keeps at most one pending alarm from this class: request codes 0 to 20 are cancelled first,
     * and a negative id only cancels. The id doubles as the PendingIntent request code and the
     * "name" extra, and FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
     */
    public static final void setAlarm(final Context context, int id, long triggerAtMillis) {

        cancelAllAlarms(context);

        if (id < 0) return;

        long msNow = System.currentTimeMillis();
        long refreshThreshold = AlarmManager.INTERVAL_HOUR;

        // Targets more than an hour ahead become an id 20 refresh at the next whole hour of epoch
        // time, so long waits are checked again each hour. Example: if now is 25 minutes past such
        // a boundary and the target is three hours away, rounded is now + 3600000 − 1500000, which
        // is 35 minutes from now.
        if (triggerAtMillis - msNow > refreshThreshold) {
            // more than an hour ahead: refresh at the next full hour instead
            long rounded = msNow + refreshThreshold - (msNow % refreshThreshold);
            Log.d("buzzoff2", "setAlarm refresh at " + formatTimestamp(rounded));
            triggerAtMillis = rounded;

            id = 20;
        }
        else {
            Log.d("buzzoff2", "setAlarm id=" + id + " at " + formatTimestamp(triggerAtMillis));
        }

        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(context, AlarmReceiver.class).putExtra("name", id);

        // Up to API 22 the plain set call is used. From API 23 the hourly refresh uses setExact,
        // while event alarms use setExactAndAllowWhileIdle so they also fire while the device is
        // idle in Doze.
        if (Build.VERSION.SDK_INT <= 22) {
            manager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, PendingIntent
                    .getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else {
            if (id == 20) {
                manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, PendingIntent
                        .getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, PendingIntent
                        .getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    /**
     * Brings one period type in line with dndEnable: refresh recreates its instance and clear
     * removes it. Types other than DAY or NIGHT only open and close the DB. Nothing is re-applied
     * to audio here.
     */
    public static void applyPeriodState(final Context context, final DndDB.EventType type) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean dndEnable = preferences.getBoolean("dndEnable", false);

        DndDB db = new DndDB(context).open();
        if (type == DndDB.EventType.NIGHT) {
            if (!dndEnable) {
                // disabling
                db.clearInstance(DndDB.EventType.NIGHT);
            }
            else {
                db.refreshInstance(DndDB.EventType.NIGHT);
            }
        }
        else if (type == DndDB.EventType.DAY) {
            if (!dndEnable) {
                db.clearInstance(DndDB.EventType.DAY);
            }
            else {
                db.refreshInstance(DndDB.EventType.DAY);
            }
        }

        db.close();
    }

    public static final void setDefaultPeriod(final Context context, final DndDB.EventType type, final int fromHM, final int toHM) {

        // Stores a period as minutes of the day and ignores negative input. Both ends are reduced
        // modulo 1440, and an end earlier than the start moves into the next day. Example: 1320
        // (22:00) to 390 (06:30) is stored as 1320 to 1830. Equal ends stay equal, which gives a
        // zero-length period; types other than DAY and NIGHT store nothing.
        if (fromHM < 0 || toHM < 0) return;

        int from = fromHM % 1440;
        int to = toHM % 1440;

        // end on the following day
        if (to < from) to += 1440;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch(type) {
            case DAY:
                preferences.edit().putInt("defaultDayStart", from).putInt("defaultDayEnd", to).apply();
                break;
            case NIGHT:
                preferences.edit().putInt("defaultNightStart", from).putInt("defaultNightEnd", to).apply();
                break;
            default:
                break;
        }
    }

    public static void setRingerReceiverEnabled(final Context context, final boolean setting) {

        ComponentName component = new ComponentName(context, RingerModeListener.class);

        // Switches the RingerModeListener component in the manifest on or off; DONT_KILL_APP keeps
        // the running app from being killed by the change.
        int flags = setting ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        context.getPackageManager().setComponentEnabledSetting(component, flags, PackageManager.DONT_KILL_APP);
    }

    /**
     * Muting writes saved_mute_state and vibrate_state first, then muteAllChannels saves levels
     * and sets the ringer. Unmuting runs restoreAudio only while saved_mute_state is true, so a
     * second unmute restores nothing. Media and Bluetooth are re-evaluated on every call.
     */
    private static final void muteAudio(final Context context, final boolean setMute, final boolean setVibrate) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Log.i("buzzoff2", "muteAudio(" + setMute + ", " + setVibrate + ")");

        if (setMute) {
            preferences
                    .edit()
                    .putBoolean("saved_mute_state", true)
                    .putBoolean("vibrate_state", setVibrate)
                    .apply();

            muteAllChannels(context, setVibrate);

            // From Lollipop on, AlarmClockHelper supplies the next alarm-clock time. If it is
            // non-zero, an unmute is scheduled there, 10 s earlier below API 23. A zero result
            // schedules nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmClockHelper muteAlarm = new AlarmClockHelper();
                long nextAlarm = muteAlarm.getNextAlarmClockTime(context);
                if (nextAlarm != 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // unmute 10s before the alarm clock
                        nextAlarm -= 10 * 1000;
                    }

                    muteAlarm.scheduleUnmute(context, nextAlarm);
                }
            }
        } else {
            // Restoring clears the saved flag and vibrate_state afterwards and cancels the
            // alarm-clock unmute, so a later mute starts clean.
            if (preferences.getBoolean("saved_mute_state", false)) {

                restoreAudio(context, false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlarmClockHelper helper = new AlarmClockHelper();
                    helper.cancelUnmute(context);
                }

                preferences.edit()
                        .putBoolean("saved_mute_state", false)
                        .remove("vibrate_state")
                        .apply();
            }
        }

        // The cache follows the request whether or not anything was restored, so isAudioMuted
        // reports the last requested state.
        mutedState = setMute;
        mutedStateLoaded = true;

        // Both helpers run on every call; their own saved keys decide whether anything changes.
        disableMedia(context, setMute);
        muteBT(context, setMute);

    }

    /**
     * Returns true if the current notification policy lets calls or repeat callers through.
     */
    public static boolean isApiFilterOn(final Context context) {
        // Reads the live system policy, not the stored defaults, and is true when calls or repeat
        // callers are a priority category. getNotificationPolicy exists only from API 23.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager.Policy policy = manager.getNotificationPolicy();

        final int testMask = NotificationManager.Policy.PRIORITY_CATEGORY_CALLS |
                NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS;

        return ((policy.priorityCategories & testMask) != 0);
    }

    /**
     * Builds the interruption policy for the stored activeProfile without applying it. Categories
     * and visual effects start from the saved defaults, or from the current system policy when
     * none are saved. Calls, messages, repeat callers and, for profile 2, reminders and events are
     * then switched by bit masking.
     */
    public static NotificationManager.Policy getApiPolicy(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int id = preferences.getInt("activeProfile", 0);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int categories = preferences.getInt("default_priority_category", manager.getNotificationPolicy().priorityCategories);
        int visualEffects = preferences.getInt("default_priority_suppress", manager.getNotificationPolicy().suppressedVisualEffects);

        String eventsAllowedIds = getAllowedGroupIds(context, id, true);
        final int calls_enable;
        // Example: an exception value of "-2" turns the calls category on with CONTACTS as
        // senders. "0" turns calls off and puts ANY as senders, which the system only uses while
        // the category is on. "-1" gives ANY, and any other value gives STARRED.
        if (eventsAllowedIds.equals("0")) {
            categories &= ~NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;
            calls_enable = NotificationManager.Policy.PRIORITY_SENDERS_ANY;
        } else {
            categories |= NotificationManager.Policy.PRIORITY_CATEGORY_CALLS;
            calls_enable = eventsAllowedIds.equals("-1") ? NotificationManager.Policy.PRIORITY_SENDERS_ANY :
                    eventsAllowedIds.equals("-2") ?
                            NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS :
                            NotificationManager.Policy.PRIORITY_SENDERS_STARRED;
        }

        // Same mapping for messages, based on the SMS keys of the same profile.
        eventsAllowedIds = getAllowedGroupIds(context, id, false);
        final int sms_enable;
        if (eventsAllowedIds.equals("0")) {
            categories &= ~NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES;
            sms_enable = NotificationManager.Policy.PRIORITY_SENDERS_ANY;
        } else {
            categories |= NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES;
            sms_enable = eventsAllowedIds.equals("-1") ? NotificationManager.Policy.PRIORITY_SENDERS_ANY :
                    eventsAllowedIds.equals("-2") ?
                            NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS :
                            NotificationManager.Policy.PRIORITY_SENDERS_STARRED;
        }

        // Only profile 2 uses the night repeat setting, matching applyEventMuting.
        boolean repeat_enable = preferences.getBoolean(
                id == 2 ? "repeatNightEnable" : "repeatDayEnable", false);

        if (repeat_enable) categories |= NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS;
        else categories &= ~NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS;

        // Profile 2 also drops reminders and events. Below API 28 the visual effects are replaced
        // outright, with screen-off suppression for profile 2 and screen-on for all others, and
        // the saved value is discarded.
        if  (id == 2) {
            categories &= ~NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS;
            categories &= ~NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS;
            if (Build.VERSION.SDK_INT < 28) visualEffects = NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_OFF;
        }
        else {
            if (Build.VERSION.SDK_INT < 28) visualEffects = NotificationManager.Policy.SUPPRESSED_EFFECT_SCREEN_ON;
        }

        // On API 28 and later, media is handled through the policy: disable_media clears the media
        // category, alarms follow allowExceptions, and the system category is always cleared.
        // disableMedia skips its volume changes when the app also targets 28 or later.
        if (Build.VERSION.SDK_INT >= 28) {
            boolean disableMedia = preferences.getBoolean("disable_media", false);
            if (disableMedia) {
                categories &= ~NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA;
            } else {
                categories |= NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA;
            }

            boolean allowExceptions = preferences.getBoolean("allowExceptions", true);
            if (allowExceptions) {
                categories |= NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS;
            } else {
                categories &= ~NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS;
            }

            categories &= ~NotificationManager.Policy.PRIORITY_CATEGORY_SYSTEM;
        }

        NotificationManager.Policy newPolicy = new NotificationManager.Policy(categories,
                calls_enable, sms_enable, visualEffects);
        Log.d("buzzoff2", "getPriorityPolicyForActiveProfile: " + newPolicy.toString());

        return newPolicy;
    }

    /**
     * Default day or night period in minutes of the day.
     */
    public static final MuteEvent getDefaultPeriod(final Context context, final DndDB.EventType type) {
        // Values are minutes of the day. Night defaults to 1260 to 1860, i.e. 21:00 to 07:00 next
        // day (1860 − 1440 = 420), and day to 540 to 1020, i.e. 09:00 to 17:00. Other types get 0
        // to 60.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int start;
        int end;
        switch (type) {
            case NIGHT:
                start = preferences.getInt("defaultNightStart", 1260);
                end = preferences.getInt("defaultNightEnd", 1860);
                break;
            case DAY:
                start = preferences.getInt("defaultDayStart", 540);
                end = preferences.getInt("defaultDayEnd", 1020);
                break;
            default:
                start = 0;
                end = 60;
                break;
        }
        return new MuteEvent(0, start, end);
    }

    /**
     * Requests a new applyEventMuting run, with id 21 for a negative delay and id 20 otherwise.
     * Delays under 5 s on API 22 and later are posted to a Handler, so the calling thread needs a
     * Looper; a zero or negative delay becomes 250 ms. Longer delays and older versions use
     * setAlarm. Example: a 10 s delay arms id 20 ten seconds out.
     */
    public static void scheduleUpdate(final Context context, final int delaySeconds) {

        if (delaySeconds < 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            final int delayMilis = (delaySeconds > 0 ? delaySeconds * 1000 : 250);
            Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Log.d("buzzoff2", "scheduleUpdate.run(" + context + ", " + delaySeconds + ") ");

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Only the Handler path refreshes the calendar instances before recomputing;
                    // the alarm path leaves that to whatever handles the alarm.
                    if (prefs.getBoolean("dndEnable", false) && prefs.getBoolean("calendarEnable", false)) {
                        MyCalendar myCalendar = new MyCalendar();
                        myCalendar.refreshCalendar(context);
                    }

                    applyEventMuting(context, delaySeconds < 0 ? 21 : 20);
                }
            };
            h.postDelayed(r, delayMilis);
        }
        else {
            // A zero or negative delay on this path becomes 350 ms.
            setAlarm(context, delaySeconds < 0 ? 21 : 20, System.currentTimeMillis() + (delaySeconds > 0 ? delaySeconds * 1000 : 350));
        }
    }

    private static void sendWidgetUpdate(final Context context, boolean isMuted) {
        // Sends the standard widget update broadcast to MyWidgetProvider with every widget id it
        // currently has.
        Intent intent = new Intent(context, MyWidgetProvider.class);

        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), MyWidgetProvider.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    public static final void setIgnoreRingerChange(final Context context) {
        // setRingerMode sets this flag before changing the ringer, and clearIgnoreRingerChange
        // removes it 100 ms later.
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putBoolean(PrefKeys.ignoreRingerChangeKey, true).
                apply();
    }

    /**
     * Cancels the active mute, or pauses it for the given minutes.
     */
    public static final void cancelSilence(final Context context, final int minutes) {
        // Minutes 0 cancels the running instance; a positive value pauses it for that many
        // minutes.
        DndDB db = new DndDB(context).open();

        Log.d("buzzoff2","cancel silence, pause=" + minutes);

        // Dropping NOW first means the running instance found next can be a different,
        // lower-priority one.
        if (minutes == 0) {
            // remove any mute -now
            db.clearInstance(DndDB.EventType.NOW);
        }

        MuteEvent instance = db.getCurrentOrNextInstance(false);

        // The current time floored to whole minutes. Example: 10:07:42 becomes 10:07:00.
        long msNowM = System.currentTimeMillis() - System.currentTimeMillis() % 60000L;
        int typeId;
        long latestEndTimeMillis;

        // Without a running instance, a cancel also turns off manual all-day mute. A typeId of -1
        // and an end of 0 then skip the rest.
        if (!MuteEvent.NONE.equals(instance) && instance.isActive()) {
            typeId = instance.getMode();
            latestEndTimeMillis = instance.getEndMillis();
        }
        else {
            Log.d("buzzoff2","cancel: no next events");

            if (minutes == 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dayMuteEnable", false)) {
                Log.d("buzzoff2","cancel allday mute");
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dayMuteEnable", false).apply();
            }
            typeId = -1;
            latestEndTimeMillis = 0L;
        }

        if (latestEndTimeMillis > 0L) {
            String message;
            if (minutes > 0) {
                // Example: minutes 15 at 10:07:42 pauses the instance until 10:22:00.
                long pauseUntil = msNowM + minutes * 60000;
                db.pauseInstance(typeId, pauseUntil);

                message = "cancel sched id=" + typeId + " pause until " + formatTimestamp(pauseUntil);
            }
            else if (typeId != 2 || latestEndTimeMillis != 1580000000000L) {
                // Cancelling applies to every instance other than a mode 2 one with the fixed end
                // value tested above; that one is paused until the next event instead.
                db.cancelInstance(typeId);

                message = "cancel sched id=" + typeId + " for " + msNowM + "-" + latestEndTimeMillis;
            }
            else {
                // all day mute: pause until the next event
                MuteEvent nextEvent = db.getCurrentOrNextInstance(true);
                long pauseUntil;
                // The next instance is first looked up with the flag true. If there is none and
                // dndEnable is on, getNextInstance is tried. If there is still none, the DAY
                // instance and manual day mute are removed and -1 marks that nothing was paused.
                // Otherwise the pause lasts until the next event's start, or its end if it is
                // already running; msNowM + (x − msNowM) is simply x.
                if (MuteEvent.NONE.equals(nextEvent)) {
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dndEnable", false)) {
                        nextEvent = db.getNextInstance();
                    }

                    if (MuteEvent.NONE.equals(nextEvent)) {
                        db.clearInstance(DndDB.EventType.DAY);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dayMuteEnable", false).apply();
                        pauseUntil = -1L;
                    } else {
                        pauseUntil = msNowM + (nextEvent.getStartMillis() - msNowM);
                    }
                }
                else {
                    pauseUntil = msNowM + ((nextEvent.isActive() ? nextEvent.getEndMillis() : nextEvent.getStartMillis()) - msNowM);
                }

                if (pauseUntil < 0L) {
                    message = "cancel: no next events, disable allday";
                } else {
                    db.pauseInstance(typeId, pauseUntil);
                    message = "cancel sched id=" + typeId + " all day " + formatTimestamp(pauseUntil);
                }
            }

            Log.d("buzzoff2", message);
            // Logs the instance table after any change; paths without a running instance skip it.
            db.logInstances();
        }

        db.close();
    }

    public static void clearPeriodAndRestore(final Context context, final DndDB.EventType type) {

        DndDB db = new DndDB(context).open();

        // Only NIGHT does anything. uncancelType reinstates the cancelled instances, then
        // applyPeriodState refreshes or clears the period according to dndEnable through its own
        // DB handle.
        if (type == DndDB.EventType.NIGHT) {
            db.uncancelType(type);
            applyPeriodState(context, type);
        }

        db.close();
    }

    /**
     * Records the ring volume once per mute cycle in saved_notif_volume_state, where 0 means
     * nothing is saved yet. It then sets vibrate or silent mode and mutes the notification and
     * system streams that the ringer mode itself would not silence.
     */
    private static final void muteAllChannels(final Context context, boolean vibrateNow) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Log.d("buzzoff2", "muteAllChannels(vibrate=" + vibrateNow + ")");

        int final_saved_value = preferences.getInt("saved_notif_volume_state", 0);
        boolean needs_save;

        // A silent ring stream is saved as -1 when the phone is in vibrate mode and
        // restore_vibrate is on; restoreAudio turns -1 back into vibrate mode. Otherwise
        // default_timer_volume is used, or -2 when that key is missing. Example: a ring volume of
        // 5 saves 5 and also copies it to default_timer_volume at the end.
        if (final_saved_value == 0) {
            final_saved_value = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
            if (final_saved_value == 0) {
                if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE &&
                        preferences.getBoolean("restore_vibrate", false)) {
                    final_saved_value = -1;
                } else {
                    final_saved_value = preferences.getInt("default_timer_volume", -2);
                }
            }
            needs_save = true;
        } else {
            needs_save = false;
        }

        // The ringer mode is set before the mask is read and the streams are handled, so the
        // streams that mode affects are already silent.
        setRingerMode(context, vibrateNow ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);

        // bit (1 << stream type) is set for streams muted by the ringer mode
        int mask = Settings.System.getInt(context.getContentResolver(), "mode_ringer_streams_affected", 0);

        // On API 23 and later with priority_intr on, one listed manufacturer (excluding builds
        // flagged by host or product) and one other have both stream bits cleared. The code below
        // then mutes those streams itself even when the system says the ringer mode covers them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && preferences.getBoolean("priority_intr", true)
                && (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung")
                        && !Build.HOST.toLowerCase(Locale.US).contains("cyanogenmod")
                        && !Build.PRODUCT.toLowerCase(Locale.US).contains("lineage")
                    || Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("huawei"))) {
            // handle system and notification streams here
            mask = mask & ~0x2 & ~0x20;
        }

        // Bit 0x20 gates the notification stream here and bit 0x2 the system stream below. A clear
        // bit means the ringer mode leaves the stream alone, so it is muted by hand. On API 23 and
        // later ADJUST_MUTE is used and restoreAudio later unmutes; older versions set the volume
        // to 0.
        if ((mask & 0x20) == 0) {
            int current_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            if (current_volume > 0) {
                Log.d("buzzoff2", "clear notification volume");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                    }

                    // Only the first non-zero level of a cycle is kept, so a repeated mute does
                    // not overwrite it; restoreAudio removes the key.
                    if (preferences.getInt("saved_notif_volume", 0) == 0) {
                        preferences
                                .edit()
                                .putInt("saved_notif_volume", current_volume)
                                .apply();
                    }
                } catch (Exception e) {
                    Log.d("buzzoff2", "clear notification volume exception");
                }
            }
        }

        // The system stream is touched only on devices below API 28 or when the app targets below
        // 28. Otherwise getApiPolicy clears the system category instead.
        if ((mask & 0x2) == 0 && (Build.VERSION.SDK_INT < 28 || context.getApplicationInfo().targetSdkVersion < 28)) {
            int current_volume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            if (current_volume > 0) {
                Log.d("buzzoff2", "clear system volume");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                    } else {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
                    }

                    if (preferences.getInt("saved_system_volume", 0) == 0) {
                        preferences
                                .edit()
                                .putInt("saved_system_volume", current_volume)
                                .apply();
                    }
                } catch (Exception e) {
                    Log.d("buzzoff2", "clear system volume exception");
                }
            }
        }

        // needs_save is false when an earlier mute already saved a value, and that value is kept.
        // Only positive volumes become the new default_timer_volume, so -1 or -2 never replace it.
        if (final_saved_value != 0 && needs_save) {
            Log.i("buzzoff2", "save volume " + final_saved_value);
            preferences.edit().putInt("saved_notif_volume_state", final_saved_value).apply();

            if (final_saved_value > 0) {
                preferences
                        .edit()
                        .putInt("default_timer_volume", final_saved_value)
                        .apply();
            }
        }
    }

    /**
     * Clears the ignore flag for ringer changes shortly after the app changed the ringer itself.
     */
    public static final void clearIgnoreRingerChange(final Context context) {
        // Clears the flag set by setIgnoreRingerChange whatever monitor_ringer_state says. The
        // removal runs on a Timer thread 100 ms later, and the timer then ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.getBoolean(PrefKeys.ignoreRingerChangeKey, false)) {
                    prefs.edit().remove(PrefKeys.ignoreRingerChangeKey).apply();
                    Log.d("buzzoff2", "cancel ignore_this_ringer_change");
                }
                timer.cancel();
            }
        }, 100L);
    }

    /**
     * Reverses muteAllChannels. A saved -1 with keepSaved false returns to vibrate mode. Any other
     * value returns to normal ringer mode and unmutes notification and system streams that are
     * still at 0. With keepSaved false, as both callers here pass, the saved keys are then
     * removed.
     */
    private static final void restoreAudio(final Context context, final boolean keepSaved) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int saved_value = preferences.getInt("saved_notif_volume_state", 0);
        // With keepSaved true, -1 becomes half the maximum ring volume. That only changes the log
        // text and sends the flow to the normal-mode branch.
        if (saved_value == -1 && keepSaved) {
            saved_value = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2;
        }

        Log.i("buzzoff2", "restore volume " + saved_value);

        if (saved_value == -1 && !keepSaved) {
            // was in vibrate mode before muting
            setRingerMode(context, AudioManager.RINGER_MODE_VIBRATE);
        } else {
            setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);

            // The saved notification level is written only if the stream is still at 0 after the
            // unmute, so a non-zero level is left unchanged.
            int notif_volume = preferences.getInt("saved_notif_volume", 0);
            if (notif_volume > 0) {
                Log.d("buzzoff2", "restore notification volume");
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                    }
                    if (mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notif_volume, 0);
                    }
                } catch (Exception e) {
                }
            }

            // Uses the same API 28 and target rule as muteAllChannels, so a stream that was never
            // muted is not touched here.
            if (Build.VERSION.SDK_INT < 28 || context.getApplicationInfo().targetSdkVersion < 28) {
                int system_volume = preferences.getInt("saved_system_volume", 0);
                if (system_volume > 0 && mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) {
                    Log.d("buzzoff2", "restore system volume");
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                        } else {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, system_volume, 0);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (!keepSaved) {
            preferences.edit()
                    .remove("saved_notif_volume_state")
                    .remove("saved_notif_volume")
                    .remove("saved_system_volume")
                    .remove("saved_alarm_volume")
                    .apply();
            // Every full restore turns allowExceptions back on.
            preferences.edit().putBoolean("allowExceptions", true).apply();
        }
    }

    public static final void stopAscendingRinger(final Context context) {}

    /**
     * Disable media audio for night mode
     */
    private static final void disableMedia(final Context context, final boolean setDisableMedia) {
        // Mutes the music stream during a mute when disable_media is on and restores it
        // afterwards; saved_media_state holds the earlier volume, and 0 means nothing is saved.
        // Mute request with the option on and nothing saved means mute. Something saved and either
        // unmuting or the option off means restore. Every other case does nothing. The method
        // returns at once on API 28 and later when the app also targets 28 or later.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (Build.VERSION.SDK_INT >= 28 && context.getApplicationInfo().targetSdkVersion >= 28) {
            return;
        }

        boolean commit = true;
        boolean setEnable;

        if (setDisableMedia && preferences.getBoolean("disable_media", false) &&
                preferences.getInt("saved_media_state", 0) == 0) {
            setEnable = false;
        } else if ((preferences.getInt("saved_media_state", 0) > 0)
                && (!setDisableMedia || !preferences.getBoolean("disable_media", false))) {
            setEnable = true;
        } else {
            setEnable = false;
            commit = false;
        }

        if (commit) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int streamType = AudioManager.STREAM_MUSIC;

            int currentVolume = audioManager.getStreamVolume(streamType);

            SharedPreferences.Editor editor;

            // When the music volume is already 0 nothing is saved, so the later call finds nothing
            // to restore.
            if (!setEnable && currentVolume > 0) {
                Log.d("buzzoff2", "disableMedia() commit, saved=" + currentVolume);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_MUTE, 0);
                } else {
                    audioManager.setStreamVolume(streamType, 0, 0);
                }
                editor = preferences
                        .edit()
                        .putInt("saved_media_state", currentVolume);
            } else {
                if (!setEnable) {
                    // already off
                    return;
                }
                int savedVolume = preferences.getInt("saved_media_state", 33);
                Log.d("buzzoff2", "disableMedia() restore=" + savedVolume);

                // On API 23 and later, restoring only unmutes and relies on the index kept by
                // ADJUST_MUTE; older versions write the saved volume back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    audioManager.setStreamVolume(streamType, savedVolume, 0);
                }
                // remove value
                editor = preferences.edit().remove("saved_media_state");
            }

            editor.apply();
        }
    }

    private static final boolean isNightProfile(final Context context, final int profileId) {
        // Profile 2 is the only profile treated as night for LED, Wi-Fi and data handling.
        return profileId == 2;
    }

    public static final void restoreAudioState(final Context context) {
        restoreAudio(context, false);
    }

    /**
     * Synchronized so concurrent calls cannot interleave their flag and ringer changes. It returns
     * early only when the mode already matches and the version is below API 21, or below 23 for
     * vibrate on a device with a vibrator. Newer versions always run the change and apply the
     * filter again.
     */
    private static synchronized void setRingerMode(Context context, final int mode) {
        Log.d("buzzoff2", "setRingerMode(" + mode + ")");

        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (mAudioManager.getRingerMode() == mode
                && (Build.VERSION.SDK_INT < 21 || Build.VERSION.SDK_INT < 23 && mode == AudioManager.RINGER_MODE_VIBRATE && hasVibrator(context))) {
            Log.d("buzzoff2", "setRingerMode() no change, oldMode=" + mAudioManager.getRingerMode());
            return;
        }

        // The ignore flag brackets the change made by this method; clearIgnoreRingerChange removes
        // it 100 ms later on a timer thread.
        setIgnoreRingerChange(context);

        // Normal mode sets the ringer only when coming from vibrate, then
        // NotifPolicyHelper.clearMutePriority handles the priority state.
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                mAudioManager.setRingerMode(mode);
            }
            NotifPolicyHelper.clearMutePriority(context);
        } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
            // Vibrate clears the priority state first and then sets the ringer; a failure is
            // logged and the method still clears the ignore flag.
            NotifPolicyHelper.clearMutePriority(context);
            try {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } catch (Exception e) {
                Log.d("buzzoff2", "exception setRingerMode(AudioManager.RINGER_MODE_VIBRATE)");
            }
        } else {
            // Silent mode leaves vibrate for normal first, then applies the interruption filter
            // instead of RINGER_MODE_SILENT: NONE when exceptions are off, PRIORITY otherwise.
            if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && mode == AudioManager.RINGER_MODE_SILENT) {
                try {
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } catch (Exception e) {
                }
            }
            // priority filter, or total silence when exceptions are off
            NotifPolicyHelper.applyFilter(context,
                    !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowExceptions", true)
                            ? NotificationManager.INTERRUPTION_FILTER_NONE : NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        }

        clearIgnoreRingerChange(context);
    }

    private static void muteBT(final Context context, final boolean shouldDisableBT) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean commit = false;

        boolean setEnable = false;
        // Same saved-key pattern as disableMedia, using saved_bt_state. Example: muting with
        // disable_bt on and Bluetooth enabled calls disable() and saves true; the later unmute
        // calls enable() and removes the key. If Bluetooth was already off when muting, the key is
        // removed, so unmute leaves it off.
        if (shouldDisableBT && preferences.getBoolean("disable_bt", false) &&
                !preferences.getBoolean("saved_bt_state", false)) {
            setEnable = false;
            commit = true;
        } else if (preferences.getBoolean("saved_bt_state", false)
                && (!shouldDisableBT || !preferences.getBoolean("disable_bt", false))) {
            setEnable = true;
            commit = true;
        }

        if (commit) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device without an adapter returns before any key changes.
            if (btAdapter == null) {
                return;
            }

            boolean isEnabled = btAdapter.isEnabled();

            // enable or disable is called only when the current state differs. A false result is
            // logged and not retried, and the saved key is updated either way.
            if (setEnable != isEnabled) {
                Log.d("buzzoff2", "disableBT(" + (!setEnable) +
                    "), btAdapter.isEnabled = " + isEnabled +
                    ", state = " + btAdapter.getState());


                if (setEnable == false) {
                    Log.d("buzzoff2", "btAdapter.disable()");
                    boolean rv = btAdapter.disable();
                    if (!rv) {
                        Log.e("buzzoff2", "error shutting off BT");
                    }
                } else {
                    Log.d("buzzoff2", "btAdapter.enable()");
                    boolean rv = btAdapter.enable();
                    if (!rv) {
                        Log.e("buzzoff2", "error turning on BT");
                    }
                }
            }

            SharedPreferences.Editor editor;
            if (!setEnable && isEnabled) {
                // save value to restore
                editor = preferences.edit().putBoolean("saved_bt_state", true);
            } else {
                // remove value
                editor = preferences.edit().remove("saved_bt_state");
            }
            editor.apply();
        }
    }

    /**
     * Turns the notification LED settings off for the night and restores them afterwards.
     */
    private static void disableLED(final Context context, final boolean night) {
        // Switches the LED settings off for profile 2 when led_disable_night is on, sets
        // led_state_saved, and switches them back on when unmuting or when the option is cleared.
        // A read failure returns without touching led_state_saved, so the same decision is made
        // again on the next call.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean commit = false;
        boolean setEnable = false;

        if (night && preferences.getBoolean("led_disable_night", false) &&
                !preferences.getBoolean("led_state_saved", false)) {
            setEnable = false;
            commit = true;
        } else if (preferences.getBoolean("led_state_saved", false)
                && (false == night || !preferences.getBoolean("led_disable_night", false))) {
            setEnable = true;
            commit = true;
        }

        if (commit) {
            int ledPulse;
            String LED_PULSE_KEY = "notification_light_pulse";

            // Two manufacturers get vendor-specific keys when the model is not a Nexus and the
            // host is not the flagged ROM host. For the second one, three indicator keys are
            // written together instead of the pulse key.
            if (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("lg")
                    && !Build.MODEL.toLowerCase(Locale.US).startsWith("nexus")
                    && !Build.HOST.equals("cyanogenmod")) {
                LED_PULSE_KEY = "lge_notification_light_pulse";
            } else if (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung")
                    && !Build.MODEL.toLowerCase(Locale.US).startsWith("nexus")
                    && !Build.HOST.equals("cyanogenmod")) {
                LED_PULSE_KEY = "led_indicator_charing";
            }

            try {
                ledPulse = Settings.System.getInt(context.getContentResolver(),
                        LED_PULSE_KEY, 1);
            } catch (RuntimeException e) {
                Log.d("buzzoff2", "disableLED(" + (-1) + ") read exception " + LED_PULSE_KEY);
                if (MainActivity.debugActive) {
                    Toast.makeText(context, "disable led read error " + LED_PULSE_KEY, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            Log.d("buzzoff2", "disableLED(" + (!setEnable) + "), led_pulse = " +
                    ledPulse);

            // A missing key reads as 1 and counts as on. For the generic key a write happens only
            // when the value differs: disabling with ledPulse 1 writes 0, and disabling with
            // ledPulse 0 writes nothing.
            if (ledPulse >= 0) {
                try {
                    if (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung")
                            && !Build.MODEL.toLowerCase(Locale.US).startsWith("nexus")
                            && !Build.HOST.equals("cyanogenmod")) {
                        // Samsung-specific indicators
                        Settings.System.putInt(context.getContentResolver(),
                                "led_indicator_missed_event", setEnable ? 1 : 0);
                        Settings.System.putInt(context.getContentResolver(),
                                "led_indicator_low_battery", setEnable ? 1 : 0);
                        Settings.System.putInt(context.getContentResolver(),
                                "led_indicator_charing", setEnable ? 1 : 0);
                    } else if (!setEnable != (ledPulse == 0)) {
                        Settings.System.putInt(context.getContentResolver(), LED_PULSE_KEY, setEnable ? 1 : 0);
                    }
                } catch (RuntimeException e) {
                    Log.d("buzzoff2", "disableLED(" + ledPulse + ") write exception");
                    if (MainActivity.debugActive) {
                        Toast.makeText(context, "disable led write error", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }

            // The saved flag changes only after a successful read and write, since both failure
            // paths return before this point.
            SharedPreferences.Editor editor = preferences.edit();
            if (!setEnable) {
                // save value to restore
                editor.putBoolean("led_state_saved", true);
            } else {
                // remove value
                editor.remove("led_state_saved");
            }
            editor.apply();
        }
    }

    public static final boolean isAudioMuted(final Context context) {
        // Before muteAudio runs in this process, the value comes from saved_mute_state and is true
        // when the key is missing. After that the cached field is returned.
        if (!mutedStateLoaded) {
            mutedState = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saved_mute_state", true);
            mutedStateLoaded = true;
        }

        return mutedState;
    }

    public static final void startAscendingRinger(final Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Ascending ring needs the option on, exceptions allowed, calls or repeat callers in the
        // live policy, and a ringer not in vibrate mode. isApiFilterOn needs API 23.
        if (preferences.getBoolean("ascendRing", false)
                && preferences.getBoolean("allowExceptions", true)
                && isApiFilterOn(context)
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            Log.d("buzzoff2", "startAscendingRinger()");
            startAscendingRingTask(context);
        }
    }

    private static void checkWriteSettingsPermission(final Context context, final boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Settings.System.canWrite(context)) {
        }
    }

    /**
     * Migrates the older dayEnable and nightEnable keys. dayMuteEnable survives only when both it
     * and dayEnable are true, and calendarEnable becomes dayEnable AND calendarEnable. If either
     * old key exists, dndEnable becomes true unless calendar is now off and nightEnable is false,
     * and both old keys are removed. Example: dayEnable true, calendarEnable false and nightEnable
     * true give calendar off and DND on.
     */
    public static void upgradeV5Prefs(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.getBoolean("dayMuteEnable", false)
                || !preferences.getBoolean("dayEnable", false)) {
            editor.putBoolean("dayMuteEnable", false);
        }

        boolean dndAllowed = true;

        boolean calendarAllowed = preferences.getBoolean("dayEnable", false)
                        && preferences.getBoolean("calendarEnable", false);

        editor.putBoolean("calendarEnable", calendarAllowed);

        if (preferences.contains("dayEnable") || preferences.contains("nightEnable")) {
            if (!calendarAllowed && !preferences.getBoolean("nightEnable", false)) {
                dndAllowed = false;
            }
            editor.putBoolean("dndEnable", dndAllowed);
            editor.remove("dayEnable");     // v 5 file
            editor.remove("nightEnable");   // v 5 file
        }

        editor.apply();

        Log.d("buzzoff2", "v5_to_v8_prefs_update(): dnd " + dndAllowed);
    }

    /**
     * Computes or corrects priority_intr, fills missing preference keys with defaults, migrates
     * older keys and group labels, probes LED and phone support and repairs DB instances. When a
     * stored value has the wrong type, getBoolean and getString throw ClassCastException, a
     * RuntimeException, and the catch blocks rewrite the key with its default. All edits go into
     * one editor applied before the probes.
     */
    public static final void onUpgrade(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();

        boolean priorityIntr;

        // When the key is missing, priority_intr is derived from the API level and a list of
        // model, manufacturer and ROM checks. If the key exists, certain manufacturer and API
        // combinations overwrite it. Otherwise it is written true only for the listed devices,
        // though the local value is taken as true for the final step.
        if (!preferences.contains("priority_intr")) {

            priorityIntr = Build.VERSION.SDK_INT > 22 &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") ||
                        Build.MODEL.toLowerCase(Locale.US).startsWith("pixel")
                        || DndController.isCyanogenMod(context)
                        || Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("oneplus")
                        || (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("moto") && Build.VERSION.SDK_INT > 23)
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        || Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony")
                    );

            editor.putBoolean("priority_intr", priorityIntr);
        }
        else if (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            priorityIntr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
            editor.putBoolean("priority_intr", priorityIntr);
        }
        else if ((Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony") && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) ||
                (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("moto") && Build.VERSION.SDK_INT == Build.VERSION_CODES.M) ||
                (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("huawei") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) ||
                (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("xiaomi") && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ) {
            // interruption disabled with above settings
            editor.putBoolean("priority_intr", false);
            priorityIntr = false;
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    (Build.MODEL.toLowerCase(Locale.US).startsWith("nexus")
                            || Build.MODEL.toLowerCase(Locale.US).startsWith("pixel")
                            || DndController.isCyanogenMod(context)
                            || Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("oneplus")
                            || (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("moto") && Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                            || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
                            || Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony"))) {
                editor.putBoolean("priority_intr", true);
            }
            priorityIntr = true;
        }

        boolean deviceHasVibe = DndController.hasVibrator(context);

        boolean globalOn;
        // A missing dndEnable starts as off; a value of the wrong type is rewritten as on.
        if (!preferences.contains("dndEnable")) {
            globalOn = false;
            editor.putBoolean("dndEnable", globalOn);
        } else {
            try {
                globalOn = preferences.getBoolean("dndEnable", true);
            } catch (RuntimeException e) {
                globalOn = true;
                editor.putBoolean("dndEnable", true);
            }
        }

        boolean calendarOn = true;

        // Calendar muting defaults to on, and a value of the wrong type is also reset to on.
        if (!preferences.contains("calendarEnable")) {
            editor.putBoolean("calendarEnable", calendarOn);
        } else {
            try {
                calendarOn = preferences.getBoolean("calendarEnable", calendarOn);
            } catch (RuntimeException e) {
                editor.putBoolean("calendarEnable", true);
                calendarOn = true;
            }
        }

        if (!preferences.contains("dayMuteEnable")) {
            editor.putBoolean("dayMuteEnable", false);
        } else {
            preferences.getBoolean("dayMuteEnable", false);
        }

        // Without a vibrator, every vibrate key is forced: the day key gets deviceHasVibe (false),
        // and the night and instant keys get false.
        if (!preferences.contains("vibrateEnable") || !deviceHasVibe) {
            editor.putBoolean("vibrateEnable", deviceHasVibe);
        } else {
            try {
                preferences.getBoolean("vibrateEnable", deviceHasVibe);
            } catch (RuntimeException e) {
                editor.putBoolean("vibrateEnable", deviceHasVibe);
            }
        }

        if (!preferences.contains("vibrateNight") || !deviceHasVibe) {
            editor.putBoolean("vibrateNight", false);
        } else {
            try {
                preferences.getBoolean("vibrateNight", false);
            } catch (RuntimeException e) {
                editor.putBoolean("vibrateNight", false);
            }
        }

        if (!preferences.contains("vibrateNow") || !deviceHasVibe) {
            editor.putBoolean("vibrateNow", false);
        } else {
            try {
                preferences.getBoolean("vibrateNow", false);
            } catch (RuntimeException e) {
                editor.putBoolean("vibrateNow", false);
            }
        }

        // repeatEnable is the older single setting. Its value seeds the day and night keys, each
        // only when that key does not exist yet.
        boolean repeatDaySave = preferences.getBoolean("repeatEnable", false);

        if (!preferences.contains("repeatDayEnable")) {
            // migrate data
            editor.putBoolean("repeatDayEnable", repeatDaySave);
        }

        if (!preferences.contains("repeatNightEnable")) {
            // migrate data
            editor.putBoolean("repeatNightEnable", repeatDaySave);
        }

        // Without autoSmsReply both reply keys start off. Otherwise the night key is copied from
        // the day value only when the night key is missing.
        if (!preferences.contains("autoSmsReply")) {
            editor.putBoolean("autoSmsReply", false);
            editor.putBoolean("autoSmsNightReply", false);
        } else {
            boolean autoSmsDaySave;
            try {
                autoSmsDaySave = preferences.getBoolean("autoSmsReply", false);
            } catch (RuntimeException e) {
                editor.putBoolean("autoSmsReply", false);
                autoSmsDaySave = false;
            }

            if (!preferences.contains("autoSmsNightReply")) {
                // migrate data
                editor.putBoolean("autoSmsNightReply", autoSmsDaySave);
            }
        }


        if (!preferences.contains("disable_bt")) {
            editor.putBoolean("disable_bt", false);
        } else {
            try {
                preferences.getBoolean("disable_bt", false);
            } catch (RuntimeException e) {
                editor.putBoolean("disable_bt", false);
            }
        }

        boolean disableWifi;

        // An existing disable_wifi is rewritten as false from API 23 on, and disable_data from API
        // 22 on; missing keys get false.
        if (!preferences.contains("disable_wifi")) {
            editor.putBoolean("disable_wifi", false);
        } else {
            disableWifi = preferences.getBoolean("disable_wifi", false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                disableWifi = false;
            }
            editor.putBoolean("disable_wifi", disableWifi);

        }

        boolean disableData;

        if (!preferences.contains("disable_data")) {
            editor.putBoolean("disable_data", false);
        } else {
            disableData = preferences.getBoolean("disable_data", false);
            if (Build.VERSION.SDK_INT > 21) {
                disableData = false;
            }
            editor.putBoolean("disable_data", disableData);
        }

        try {
            // Read only to trigger the type check; a non-string value is replaced by the default
            // reply text.
            preferences.getString("autoSmsText", context.getResources().getString(R.string.autoSmsDay_text));
        } catch (RuntimeException e) {
            editor.putString("autoSmsText", context.getResources().getString(R.string.autoSmsDay_text));
        }

        try {
            preferences.getBoolean("led_disable_night", false);
        } catch (RuntimeException e) {
            editor.putBoolean("led_disable_night", false);
        }

        // upgrade Android device contacts group name to starred group in order to keep working
        if (preferences.getString("groupAllowed", "").equalsIgnoreCase("Starred in Android")) {
            editor.putString("groupAllowed", context.getResources().getString(R.string.groupFavorites));
        }
        if (preferences.getString("groupAllowedNight", "").equalsIgnoreCase("Starred in Android")) {
            editor.putString("groupAllowedNight", context.getResources().getString(R.string.groupFavorites));
        }
        if (preferences.getString("allow_day_sms_name", "").equalsIgnoreCase("Starred in Android")) {
            editor.putString("allow_day_sms_name", context.getResources().getString(R.string.groupFavorites));
        }
        if (preferences.getString("allow_night_sms_name", "").equalsIgnoreCase("Starred in Android")) {
            editor.putString("allow_night_sms_name", context.getResources().getString(R.string.groupFavorites));
        }
        // A stored label exactly equal to "ICE" (case-sensitive, unlike the check above) is
        // replaced by the groupEmergency string.
        if (preferences.getString("groupAllowed", "").equals("ICE")) {
            editor.putString("groupAllowed", context.getResources().getString(R.string.groupEmergency));
        }
        if (preferences.getString("groupAllowedNight", "").equals("ICE")) {
            editor.putString("groupAllowedNight", context.getResources().getString(R.string.groupEmergency));
        }
        if (preferences.getString("allow_day_sms_name", "").equals("ICE")) {
            editor.putString("allow_day_sms_name", context.getResources().getString(R.string.groupEmergency));
        }
        if (preferences.getString("allow_night_sms_name", "").equals("ICE")) {
            editor.putString("allow_night_sms_name", context.getResources().getString(R.string.groupEmergency));
        }
        // monitor_ringer_state is forced on for one manufacturer's builds without the flagged
        // host, off on API 21 and above 23, and left as it is otherwise.
        if ((Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") && !Build.HOST.toLowerCase(Locale.US).contains("cyanogenmod"))) {
            editor.putBoolean("monitor_ringer_state", true);
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            editor.putBoolean("monitor_ringer_state", false);
        }

        editor.apply();

        Log.i("buzzoff2", "Controller.onUpgrade(), dndEnable:" + globalOn);

        detectLedSupport(context);
        detectPhoneSupport(context);

        try {
            DndDB db = new DndDB(context).open();
            // A failing repair is logged and does not stop the rest of the method.
            db.repairInstances(context, calendarOn, globalOn);
            db.close();
        }
        catch (RuntimeException e) {
            Log.e("buzzoff2", "Controller.onUpgrade(), error in db.sanitize");
        }

        // With priority interruption on a muted device, the ringer goes back to normal and
        // scheduleUpdate asks for a recompute 10 s later, which arms an id 20 alarm because 10 is
        // not below 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && priorityIntr && isAudioMuted(context)) {
            setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);

            DndController.scheduleUpdate(context, 10);
        }
    }

    /**
     * Makes the preference keys consistent. is24h follows the system clock format, call and SMS
     * exception ids are migrated to the current keys, missing options get defaults, and options
     * whose permission is denied are switched off. One conditional block resets a list of options,
     * and the calendar selection is set to all calendars when it is empty.
     */
    public static void sanityCheckPrefs(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();

        boolean needsSave;
        String allowCallDay = context.getResources().getString(R.string.groupNone);
        String allowCallNight = context.getResources().getString(R.string.groupNone);
        String allowSmsDay = context.getResources().getString(R.string.groupNone);
        String allowSmsNight = context.getResources().getString(R.string.groupNone);

        boolean isDndEnabled = preferences.getBoolean("dndEnable", true);
        boolean isCalendarEnabled = preferences.getBoolean("calendarEnable", true);
        boolean isDayEnabled = preferences.getBoolean("dayMuteEnable", false);
        boolean isRepeatEnabled = preferences.getBoolean("repeatEnable", false);
        boolean autoSmsEnable = preferences.getBoolean("autoSmsReply", false);
        boolean vibrateNow = preferences.getBoolean("vibrateNow", false);

        boolean ledNight = preferences.getBoolean("led_disable_night", false);

        boolean syst24 = DateFormat.is24HourFormat(context);

        // needsSave is set here first; every later step can only turn it on.
        if (preferences.contains("is24h") && preferences.getBoolean("is24h", false) == syst24) {
            needsSave = false;
        } else {
            editor.putBoolean("is24h", syst24);
            needsSave = true;
        }

        // When the current keys exist, any positive stored id is replaced by "-4" with the
        // groupFavorites label, while "0" and negative values stay. A value that is not a number
        // makes the day key count as positive.
        if (preferences.contains("allow_day_ids") || preferences.contains("allow_night_ids")) {
            allowCallDay = preferences.getString("groupAllowed", context.getResources().getString(R.string.groupNone));
            allowCallNight = preferences.getString("groupAllowedNight", context.getResources().getString(R.string.groupNone));

            int id_day, id_night = 1;

            try {
                id_day = Integer.parseInt(preferences.getString("allow_day_ids", "0"));
                id_night = Integer.parseInt(preferences.getString("allow_night_ids", "0"));
            } catch (Exception e) {
                id_day = 1;
            }
            if (id_day > 0) {
                editor.putString("allow_day_ids", "-4");
                editor.putString("groupAllowed", context.getResources().getString(R.string.groupFavorites));
            }

            if (id_night > 0) {
                editor.putString("allow_night_ids", "-4");
                editor.putString("groupAllowedNight", context.getResources().getString(R.string.groupFavorites));
            }

        } else {
            // update stored preference
            String allow_day_ids = "0";

            // Without the current keys, both call keys are built from the older groupsIdAllow
            // value, the same for day and night. An empty value or "0" means no exceptions and the
            // groupNone label.
            if (preferences.contains("groupsIdAllow")) {
                allow_day_ids = preferences.getString("groupsIdAllow", "0");
                allowCallDay = preferences.getString("groupAllowed", context.getResources().getString(R.string.groupNone));
                allowCallNight = allowCallDay;
            }

            // verify group
            if (allow_day_ids.isEmpty() || allow_day_ids.equals("0")) {
                allow_day_ids = "0";
                allowCallDay = context.getResources().getString(R.string.groupNone);
                allowCallNight = allowCallDay;
            }

            // set preferences from found or default values
            editor.putString("allow_day_ids", allow_day_ids);
            editor.putString("allow_night_ids", allow_day_ids);

            editor.putString("groupAllowed", allowCallDay);
            editor.putString("groupAllowedNight", allowCallNight);

            needsSave = true;
            Log.d("buzzoff2", "updated stored call group ids");
        }

        if (preferences.contains("allow_day_sms_ids") || preferences.contains("allow_night_sms_ids")) {
            // Same positive-to-"-4" replacement for the SMS keys; a parse failure counts as
            // positive for both.
            allowSmsDay = preferences.getString("allow_day_sms_name", context.getResources().getString(R.string.groupNone));
            allowSmsNight = preferences.getString("allow_night_sms_name", context.getResources().getString(R.string.groupNone));
            int day, night;

            try {
                day = Integer.parseInt(preferences.getString("allow_day_sms_ids", "0"));
                night = Integer.parseInt(preferences.getString("allow_night_sms_ids", "0"));
            } catch (Exception e) {
                night = 1;
                day = 1;
            }

            if (day > 0) {
                editor.putString("allow_day_sms_ids", "-4");
                editor.putString("allow_day_sms_name", context.getResources().getString(R.string.groupFavorites));
            }

            if (night > 0) {
                editor.putString("allow_night_sms_ids", "-4");
                editor.putString("allow_night_sms_name", context.getResources().getString(R.string.groupFavorites));
            }
        } else {
            // set from previous value only if setting tied to call
            String allow_day_sms_ids = "0";
            String allow_night_sms_ids = "0";

            allowSmsDay = context.getResources().getString(R.string.groupNone);
            allowSmsNight = context.getResources().getString(R.string.groupNone);

            // SMS exceptions are copied from the call settings only when the older allowSms flag
            // was on and the call label is not groupNone. An empty copied id resets both sides to
            // "0" and groupNone.
            if (preferences.getBoolean("allowSms", false)) {
                if (!allowCallDay.equals(context.getResources().getString(R.string.groupNone))) {
                    allow_day_sms_ids = preferences.getString("allow_day_ids", context.getResources().getString(R.string.groupNone));
                    allowSmsDay = allowCallDay;
                }

                if (!allowCallNight.equals(context.getResources().getString(R.string.groupNone))) {
                    allow_night_sms_ids = preferences.getString("allow_night_ids", context.getResources().getString(R.string.groupNone));
                    allowSmsNight = allowCallNight;
                }
            }

            if (allow_night_sms_ids.isEmpty() || allow_day_sms_ids.isEmpty()) {
                allowSmsDay = context.getResources().getString(R.string.groupNone);
                allowSmsNight = allowSmsDay;
                allow_day_sms_ids = "0";
                allow_night_sms_ids = "0";
            }

            editor.putString("allow_day_sms_ids", allow_day_sms_ids);
            editor.putString("allow_night_sms_ids", allow_night_sms_ids);
            editor.putString("allow_day_sms_name", allowSmsDay);
            editor.putString("allow_night_sms_name", allowSmsNight);

            needsSave = true;
            Log.d("buzzoff2", "updated stored sms group ids");
        }

        // smsKnownOnly defaults to on and textReply to off when missing.
        if (!preferences.contains("smsKnownOnly")) {
            editor.putBoolean("smsKnownOnly", true);
            needsSave = true;
        }

        if (!preferences.contains("textReply")) {
            editor.putBoolean("textReply", false);
            needsSave = true;
        }

        // A denied SEND_SMS switches off every text reply. A denied READ_CALENDAR switches off
        // calendar muting and also updates isCalendarEnabled for the component update at the end.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
            // user revoked the permission or never granted it
            editor.putBoolean("textReply", false).putBoolean("autoSmsReply", false).putBoolean("autoSmsNightReply", false);
            needsSave = true;
        }

        if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)) {
            editor.putBoolean("calendarEnable", false);
            isCalendarEnabled = false;
            needsSave = true;
        }

        Log.d("buzzoff2", "sanity_check dnd:" + isDndEnabled + ", calendar:" +
                isCalendarEnabled + ", manual: " + isDayEnabled + ", repeat:" + isRepeatEnabled +
                 ", autoSms:" + autoSmsEnable + ", " +
                "allowDayCall:" + allowCallDay + ", allowNightCall:" + allowCallNight + ", " +
                "allowDaySms: " + allowSmsDay + ", allowNightSms: " + allowSmsNight);

        // When RatePromptChecker.isPaid returns true, this block resets auto-reply, the exception
        // groups, instant vibrate, allowExceptions, ascending ring, repeat callers, night LED,
        // calendar keywords and calendar timing to their off values and reselects all calendars.
        if (RatePromptChecker.isPaid(context)) {
            Log.w("buzzoff2", "disabling premium features");

            if (autoSmsEnable) {
                editor.putBoolean("autoSmsReply", false);
                editor.putBoolean("autoSmsNightReply", false);
                needsSave = true;
            }

            if (!allowCallDay.equalsIgnoreCase(context.getResources().getString(R.string.groupNone))) {
                editor.putString("groupAllowed", context.getResources().getString(R.string.groupNone));
                editor.putString("allow_day_ids", "0");
                needsSave = true;
            }

            if (!allowCallNight.equalsIgnoreCase(context.getResources().getString(R.string.groupNone))) {
                editor.putString("groupAllowedNight", context.getResources().getString(R.string.groupNone));
                editor.putString("allow_night_ids", "0");
                needsSave = true;
            }

            if (!allowSmsDay.equalsIgnoreCase(context.getResources().getString(R.string.groupNone))) {
                editor.putString("allow_day_sms_name", context.getResources().getString(R.string.groupNone));
                editor.putString("allow_day_sms_ids", "0");
                needsSave = true;
            }

            if (!allowSmsNight.equalsIgnoreCase(context.getResources().getString(R.string.groupNone))) {
                editor.putString("allow_night_sms_name", context.getResources().getString(R.string.groupNone));
                editor.putString("allow_night_sms_ids", "0");
                needsSave = true;
            }

            if (vibrateNow) {
                editor.putBoolean("vibrateNow", false);
                needsSave = true;
            }

            if (preferences.getBoolean("allowExceptions", true)) {
                editor.putBoolean("allowExceptions", false);
                needsSave = true;
            }

            if (preferences.contains("ascendRing")) {
                editor.remove("ascendRing");
                needsSave = true;
            }

            if (preferences.getBoolean("repeatDayEnable", true)) {
                editor.putBoolean("repeatDayEnable", false);
                needsSave = true;
            }

            if (preferences.getBoolean("repeatNightEnable", true)) {
                editor.putBoolean("repeatNightEnable", false);
                needsSave = true;
            }

            if (ledNight) {
                editor.putBoolean("led_disable_night", false);
                needsSave = true;
            }

            if (!preferences.getString("calendar_ignore_keywords", "").isEmpty()) {
                editor.putString("calendar_ignore_keywords", "");
                needsSave = true;
            }

            MyCalendar.selectAllCalendars(context);

            if (preferences.getInt("calendar_start_early", 0) > 0) {
                editor.putInt("calendar_start_early", 0);
                needsSave = true;
            }

            if (preferences.getInt("calendar_end_late", 0) > 0) {
                editor.putInt("calendar_end_late", 0);
                needsSave = true;
            }

            if (preferences.getBoolean("monitor_ringer_state", false)) {
                editor.putBoolean("monitor_ringer_state", false);
                // Turning monitor_ringer_state off here also disables the RingerModeListener
                // component at once.
                DndController.setRingerReceiverEnabled(context, false);
            }
        }

        if (needsSave) editor.apply();

        MyCalendar myCalendar = new MyCalendar();
        // updateComponentState receives true when either calendar or DND muting is off.
        myCalendar.updateComponentState(context, !isCalendarEnabled || !isDndEnabled);

        ArrayList<Integer> id_checked = MyCalendar.loadSelectedCalendarIds(context);
        Log.d("buzzoff2", "calendar_list checked: " + id_checked);
        if (id_checked.isEmpty()) {
            // no selection saved yet: select all calendars
            HashMap<Integer, String> id_map = MyCalendar.getCalendarList(context);

            ArrayList<Integer> all_ids = new ArrayList<>(id_map.keySet());
            // All ids are saved only if at least one calendar is found, so with no calendars the
            // selection stays empty and this check runs again next time.
            if (all_ids.size() > 0) {
                MyCalendar.saveSelectedCalendarIds(context, all_ids);
                Log.d("buzzoff2", "calendar_list saved: " + all_ids);
            }
        }
    }

    /**
     * Sets led_support from a fixed list of model, manufacturer, device and product prefixes, plus
     * the isCyanogenMod check. An exception while matching leaves it false, and the result is
     * written every time.
     */
    public static final void detectLedSupport(final Context context) {
        boolean supported = false;

        try {
            if (
                    android.os.Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") ||
                    (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("lg")
                            && (
                    android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("g2") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("g5") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("g4") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("g3") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("p1") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("pplus") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("hammerhead") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("mako")
            ))  ||
                    (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("asus")
                            && (
                    android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("razor") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("deb") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("flo") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("tilapia") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("grouper")
            ))  ||
                    (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("sony")
                            && (
                    android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("c21") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("d2") ||
                            android.os.Build.MODEL.toLowerCase(Locale.US).startsWith("c2") ||
                            android.os.Build.MODEL.toLowerCase(Locale.US).startsWith("d2") ||
                            android.os.Build.MODEL.toLowerCase(Locale.US).startsWith("c5") ||
                            android.os.Build.MODEL.toLowerCase(Locale.US).startsWith("c6") ||
                            android.os.Build.MODEL.toLowerCase(Locale.US).startsWith("d5") ||
                            android.os.Build.MODEL.toLowerCase(Locale.US).startsWith("d6") ||
                            android.os.Build.MODEL.toLowerCase(Locale.US).startsWith("e5")
            ))  ||
                    (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("htc")
                            && (
                    android.os.Build.PRODUCT.toLowerCase(Locale.US).startsWith("m7_google") ||
                            android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("htc_m8")
            ))  ||
                    (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("motorola")
                            && (
                    android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("vanquish")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("ghost")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("kinzie")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("lux")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("peregrine")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("xt531")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("xt103")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("falcon")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("quark")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("shamu")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("victara")
                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("obake")
            ))
                            || android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("oneplus")
                            || (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("huawei")
                                    && (android.os.Build.PRODUCT.toLowerCase(Locale.US).startsWith("p6")
                                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("hwnxt")
                                            || android.os.Build.PRODUCT.toLowerCase(Locale.US).startsWith("g550")
                                            || android.os.Build.PRODUCT.toLowerCase(Locale.US).startsWith("p7")
                    ))
                            || (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("zte") && android.os.Build.PRODUCT.toLowerCase(Locale.US).startsWith("u895"))
                            || (android.os.Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung")
                                    && (android.os.Build.PRODUCT.toLowerCase(Locale.US).startsWith("jgedlte")
                                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("maguro")
                                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("toro")
                                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("manta")
                                            || android.os.Build.DEVICE.toLowerCase(Locale.US).startsWith("crespo")
                    ))
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-G900")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-N910")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-N920")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-N950")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-N960")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-G92")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-G93")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-G95")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-G96")
                            || android.os.Build.MODEL.toUpperCase(Locale.US).contains("SM-G97")
                            || isCyanogenMod(context)
                    ) {
                supported = true;
            }

        } catch (Exception e) {
            Log.w("buzzoff2", "error parsing model" + Arrays.toString(e.getStackTrace()));
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences
                .edit()
                .putBoolean("led_support", supported)
                .apply();
    }

    /**
     * True when the build host, build product, os.version or a package-manager system feature
     * carries a known marker. Otherwise the first line of /proc/version is searched for further
     * markers. A missing file or an empty first line ends in the catch and leaves the result
     * false.
     */
    public static boolean isCyanogenMod(final Context context) {
        boolean rv = false;

        if (
                android.os.Build.HOST.toLowerCase(Locale.US).contains("cyanogenmod") ||
                        android.os.Build.PRODUCT.toLowerCase(Locale.US).contains("lineage") ||
                        System.getProperty("os.version").toLowerCase(Locale.US).contains("cyanogenmod") ||
                        context.getPackageManager().hasSystemFeature("com.cyanogenmod.android")) {
            rv = true;
        }

        if (!rv) {
            // use the kernel version string as a last resort
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256)) {
                String fullversion = reader.readLine().toLowerCase(Locale.US);

                if (fullversion.contains("cyanogenmod") || fullversion.contains("-cm11")) {
                    rv = true;
                }
                else if (fullversion.contains("-cm-")) {
                    rv = true;
                }
            } catch (Exception e) {
                Log.w("buzzoff2", "error reading /proc/version" + Arrays.toString(e.getStackTrace()));
            }
        }

        return rv;
    }

    /**
     * applyEventMuting starts this service whenever it applies a mute and stops it through the
     * helper below whenever it clears one.
     */
    public static final void startAudioMuteService(final Context context) {
        context.startService(new Intent(context, AudioMuteService.class));
    }

    public static final void stopAudioMuteService(final Context context) {
        context.stopService(new Intent(context, AudioMuteService.class));
    }

    /**
     * Uses the same lookup as applyEventMuting: only a real instance that is running counts as
     * active.
     */
    public static boolean isEventActive(final Context context) {
        DndDB db = new DndDB(context).open();

        MuteEvent currentInstance = db.getCurrentOrNextInstance(false);

        boolean retval = !MuteEvent.NONE.equals(currentInstance) && currentInstance.isActive();

        db.close();
        return retval;
    }

    public static boolean hasVibrator(final Context context) {
        // Below API 16 the answer is always true, and a missing Vibrator service is also treated
        // as having one.
        if (Build.VERSION.SDK_INT < 16) {
            return true;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator == null || vibrator.hasVibrator();
    }

    /**
     * Sets the ring volume to 1, then, after 5 s, raises it every 2.5 s on the timer thread. When
     * the volume reaches the maximum or did not rise since the last tick, the task restores
     * saved_notif_volume_state (half the maximum when missing) and cancels the timer.
     */
    private static final void startAscendingRingTask(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Log.d("buzzoff2", "startAscendingRingTask() ");

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 1, 0);

        Timer timer = new Timer();
        TimerTask task =
                new TimerTask() {
                    int maxVolume = 0;
                    int incrementPerSec = 1;
                    int lastVolume = -1;

                    @Override
                    public void run() {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

                        if (maxVolume <= 0) {
                            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                            // The step is a fifth of the maximum, and 1 when the maximum is under
                            // 6. Example: a maximum of 7 gives step 1 and levels 1, 2, up to 7,
                            // then restores; a maximum of 15 gives step 3 from 1.
                            incrementPerSec = maxVolume < 6 ? 1 : maxVolume / 5;
                        }

                        // lastVolume starts at -1, so the first tick always raises the volume. A
                        // level changed outside the task so that it did not rise ends the ramp.
                        if (volume < maxVolume && volume > lastVolume) {
                            lastVolume = volume;
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, volume + incrementPerSec, 0);
                        } else {
                            // restore
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, preferences.getInt("saved_notif_volume_state", maxVolume / 2), 0);
                            timer.cancel();
                        }
                    }
                };

        timer.scheduleAtFixedRate(task, 5000L, 2500L);
    }

    /**
     * Cancels request codes 0 through 20 one by one. The PendingIntent built with flags 0 matches
     * the one setAlarm created, because extras are not part of intent matching.
     */
    private static final void cancelAllAlarms(final Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (int i = 0; i <= 20; ++i) {
            final Intent alarmIntent = new Intent(context, AlarmReceiver.class).putExtra("name", i);
            manager.cancel(PendingIntent.getBroadcast(context, i, alarmIntent, 0));
        }
    }

    /**
     * phone_support starts from bit 0x100 of the ringer-affected streams setting and becomes true
     * when TelephonyManager reports any phone type. network_support follows phone support or a
     * known network type. A TelephonyManager exception is logged and keeps the values found so
     * far.
     */
    private static void detectPhoneSupport(final Context context) {

        ContentResolver cr = context.getContentResolver();
        boolean network_support = false;
        int ring_streams = Settings.System.getInt(cr, "mode_ringer_streams_affected", 0);
        boolean phone_support = (ring_streams & 0x100) != 0;

        Log.w("buzzoff2", "MUTE_STREAMS_AFFECTED = 0x" + Integer.toHexString(Settings.System.getInt(context.getContentResolver(), "mute_streams_affected", 0)) + ". " + "MODE_RINGER_STREAMS_AFFECTED 0x" + Integer.toHexString(ring_streams));

        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                if (!phone_support && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    phone_support = true;
                }

                if (phone_support || (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
                    network_support = true;
                }
            }
        } catch (Exception e) {
            Log.e("buzzoff2", "detectVoiceCapable error: " + Arrays.toString(e.getStackTrace()));
        }

        Log.i("buzzoff2", "PhoneDetected=" + phone_support + ", DataCapable=" + network_support + ", ringer_streams=0x" + Integer.toHexString(ring_streams));

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("phone_support", phone_support)
                .putBoolean("network_support", network_support)
                .apply();

        // Without network support, the disable_data option and its saved state are removed, so
        // nothing will try to restore data later.
        if (network_support == false) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("disable_data")
                .remove("saved_data_state")
                .apply();
        }
    }
}
