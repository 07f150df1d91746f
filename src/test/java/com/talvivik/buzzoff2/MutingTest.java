/*
 * Drives the muting flow end to end through broadcasts: alarm ids sent to AlarmReceiver,
 * phone-state and ringer-mode changes, interruption-filter changes and an alarm clock. Each test
 * checks the resulting interruption filter, active profile, policy, audio mute state, the
 * AudioMuteService foreground notification and the alarms left scheduled. nightAroundNow writes
 * the schedule and turns schedules on before any alarm fires. fire delivers an alarm id and runs
 * the main looper long enough for queued work to finish. startMuteService takes the service intent
 * the app started and runs it through create and startCommand.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MutingTest {
    private Context context;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private AudioManager audio;
    private long now;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        now = TestDevice.syncClock();
        // grantPolicyAccess returns the NotificationManager, which is needed to read and set
        // filters and policies.
        notifications = TestDevice.grantPolicyAccess();
        audio = context.getSystemService(AudioManager.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Turns schedules on with a night, every day, from an hour ago to 50 minutes ahead. */
    static void nightAroundNow(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dndEnable", true).apply();
        Calendar cal = Calendar.getInstance();
        // Minute of the day, e.g. 14:35 gives 875, so the night runs from 815 to 925.
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int start = minute - 60;
        int end = minute + 50;
        // A night that ends within the same day is stored a day later, as ScheduleRulesTest shows
        // with 01:00 saved as 25 * 60, so both ends move by 1440, e.g. 815..925 becomes
        // 2255..2365; at 23:30 the span 1350..1460 already crosses midnight and stays.
        if (end < 1440) {
            start += 1440;
            end += 1440;
        }
        DndDB db = new DndDB(context).open();
        // 0x7f sets all seven day bits, so the night applies whichever weekday the test runs on.
        db.setSchedule(0x7f, start, end, DndDB.EventType.NIGHT);
        db.close();
    }

    private void fire(int id) {
        // An explicit intent to AlarmReceiver carrying the id in "name", the same extra setAlarm
        // puts on real alarms.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("name", id));
        // Two seconds of looper time runs both the posted and the briefly delayed work the
        // receiver starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private ServiceController<AudioMuteService> startMuteService() {
        // Asserting the class proves the app itself started AudioMuteService before the test
        // drives it with that same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioMuteService.class.getName(), started.getComponent().getClassName());
        // startCommand with flags 0 and start id 1.
        return Robolectric.buildService(AudioMuteService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void activeScheduleSilencesAndShowsTheMuteNotification() {
        nightAroundNow(context);
        // Id 4 is the night start alarm.
        fire(4);

        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        // The night switches the active profile to 2.
        assertEquals(2, prefs.getInt("activeProfile", 0));
        NotificationManager.Policy policy = notifications.getNotificationPolicy();
        assertEquals(0, policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS);
        // A fresh install counts as exceptions on, so alarms still sound.
        assertTrue((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) != 0);
        // Audio is muted as well as the interruption filter being set.
        assertTrue(DndController.isAudioMuted(context));

        ServiceController<AudioMuteService> service = startMuteService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        // The notification offers exactly two actions, cancel first and wait second.
        assertEquals(2, shown.actions.length);
        assertEquals(context.getString(R.string.cancel), shown.actions[0].title.toString());
        assertEquals(context.getString(R.string.btn_Wait), shown.actions[1].title.toString());

        // The next alarm is the end of the night (id 5).
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent next = null;
        // Only alarms aimed at AlarmReceiver count; each must fire within 3000000 ms (50 minutes),
        // the night's end.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
                next = alarm.operation;
                assertTrue(alarm.triggerAtTime <= now + 3000000);
            }
        }
        // The last matching alarm carries id 5, the end of the night.
        assertEquals(5, shadowOf(next).getSavedIntent().getIntExtra("name", -1));
        service.destroy();
    }

    @Test
    public void timerEndRestoresAudio() throws InterruptedException {
        DndDB db = new DndDB(context).open();
        // The timer started a minute ago and ends only 1.5 s ahead, so the test can wait for the
        // real end.
        db.setInstanceTime(DndDB.EventType.NOW, now - 60000, now + 1500, 0, "timer");
        db.close();
        // Id 8 is the timer start alarm.
        fire(8);
        assertTrue(DndController.isAudioMuted(context));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());

        // Sleeping 1.6 s puts the end in the past, and syncing the clock again makes that time
        // visible to the app.
        Thread.sleep(1600);
        TestDevice.syncClock();
        // The next alarm is id 9, the timer end, and firing it unmutes and restores the ALL
        // filter.
        assertEquals(9, TestDevice.fireNextAlarm());
        assertFalse(DndController.isAudioMuted(context));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        // Ending the mute stops the mute service.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(AudioMuteService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void ringingWhileMutedStartsAscendingRingForAllowedCallers() {
        // Ascending ring on, night calls limited to contacts ("-2") and repeat callers allowed at
        // night.
        prefs.edit().putBoolean("ascendRing", true)
                .putString("allow_night_ids", "-2").putBoolean("repeatNightEnable", true).apply();
        nightAroundNow(context);
        fire(4);
        NotificationManager.Policy policy = notifications.getNotificationPolicy();
        // The night policy lets calls through, from contacts only, plus repeat callers.
        assertTrue((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) != 0);
        assertTrue((policy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS) != 0);
        assertEquals(NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS, policy.priorityCallSenders);

        ServiceController<AudioMuteService> service = startMuteService();
        // The ring volume starts at 5 so the drop to 1 is visible.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // A ringing phone-state broadcast reaches the mute service that startMuteService just
        // started.
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        shadowOf(Looper.getMainLooper()).idle();
        // The ascending ring begins at volume 1.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
        service.destroy();
    }

    @Test
    public void outsideVibrateStartsMutingAndNormalCancelsIt() throws Exception {
        // A change the app makes while tracking is off leaves no ignore flag behind, and the
        // receiver is on from install.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // The app's own clear happens while ringer tracking is off, so it must not swallow the
        // next outside change.
        NotifPolicyHelper.clearMutePriority(context);
        Thread.sleep(300);
        // The ringer-mode receiver is enabled from install.
        assertTrue(context.getPackageManager().getReceiverInfo(new ComponentName(context, RingerModeListener.class), 0).enabled);
        // Turns ringer tracking on so outside changes are acted on.
        prefs.edit().putBoolean("monitor_ringer_state", true).apply();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        context.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Switching to vibrate outside the app starts muting through dayMuteEnable.
        assertTrue(prefs.getBoolean("dayMuteEnable", false));
        assertTrue(DndController.isAudioMuted(context));

        // Removing the ignore flag makes the next change count as from outside; a flag left by the
        // app's own previous change would otherwise let it be ignored.
        prefs.edit().remove(PrefKeys.ignoreRingerChangeKey).apply();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        context.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Back to normal ends the outside mute.
        assertFalse(prefs.getBoolean("dayMuteEnable", true));
        assertFalse(DndController.isAudioMuted(context));

        // Do Not Disturb turned on outside the app starts muting as well; the mute service
        // listens for it.
        ServiceController<AudioMuteService> service = Robolectric.buildService(AudioMuteService.class).create();
        prefs.edit().remove(PrefKeys.ignoreRingerChangeKey).apply();
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        context.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        service.destroy();
        // An outside priority filter starts muting, with exceptions allowed.
        assertTrue(prefs.getBoolean("dayMuteEnable", false));
        assertTrue(prefs.getBoolean("allowExceptions", false));
    }

    @Test
    public void alarmClockEndsTheNightMute() {
        // Ending the night with the alarm clock is turned on before the night starts.
        prefs.edit().putBoolean(PrefKeys.nightEndWithAlarmKey, true).apply();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // A system alarm clock set an hour ahead.
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(now + 3600000, null),
                PendingIntent.getBroadcast(context, 0, new Intent("clock"), PendingIntent.FLAG_IMMUTABLE));
        nightAroundNow(context);
        fire(4);
        assertTrue(DndController.isAudioMuted(context));

        // The unmute alarm set for the alarm clock reaches AlarmClockHandler.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm unmute = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AlarmClockHandler.class.getName())) {
                unmute = alarm;
            }
        }
        // The unmute alarm is set for exactly the alarm clock time.
        assertEquals(now + 3600000, unmute.triggerAtTime);
        // Firing it, running the looper, then firing the next alarm lets the handler's follow-up
        // work finish.
        shadowOf(alarms).fireAlarm(unmute);
        shadowOf(Looper.getMainLooper()).idle();
        TestDevice.fireNextAlarm();
        DndDB db = new DndDB(context).open();
        // No instance is active any more, so the night ended early.
        assertFalse(db.getCurrentOrNextInstance(false).isActive());
        db.close();
        assertFalse(DndController.isAudioMuted(context));
    }
}
