/*
 * Exercises DndDB and DndController rules under Robolectric. It checks how stored instances of
 * each event type are ranked, how a user's cancel or pause survives a rewrite of the same
 * occurrence, how a far alarm is folded into an hourly refresh, and how preference values become a
 * NotificationManager.Policy. setUp pins the clock and opens the database, so every time in a test
 * is an offset from the captured now. Preferences are always written with apply before the call
 * that reads them. The policy tests call TestDevice.grantPolicyAccess before touching the
 * NotificationManager.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.NotificationManager.Policy;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MuteRulesTest {
    private Context context;
    private SharedPreferences prefs;
    private DndDB db;
    private long now;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The synced value is the base for every offset, so now - 60000 is surely in the past and
        // now + 60000 in the future for the code under test.
        now = TestDevice.syncClock();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // open returns the same DndDB, which lets the construction and opening chain into one
        // assignment.
        db = new DndDB(context).open();
    }

    @Test
    public void currentInstanceIsTheHighestActiveTypeElseTheEarliestNext() {
        // Night and timer both started a minute ago and are active; the calendar entry only starts
        // in a minute, so it can win only when nothing is active.
        db.setInstanceTime(DndDB.EventType.NIGHT, now - 60000, now + 3600000, 0, "night");
        db.setInstanceTime(DndDB.EventType.NOW, now - 60000, now + 600000, 0, "timer");
        db.setInstanceTime(DndDB.EventType.CALENDAR, now + 60000, now + 120000, 0, "meeting");
        // With false the active timer's mode 8 is returned; with true the result is 4, the mode
        // this class cancels for the night, so the flag changes which active instance counts.
        assertEquals(8, db.getCurrentOrNextInstance(false).getMode());
        assertEquals(4, db.getCurrentOrNextInstance(true).getMode());

        db.clearInstance(DndDB.EventType.NOW);
        db.clearInstance(DndDB.EventType.NIGHT);
        // Calendar and day now both start at now + 60000, which makes a tie on the earliest start.
        db.setInstanceTime(DndDB.EventType.DAY, now + 60000, now + 180000, 0, "day");
        // Nothing active: the earliest start wins, and a tie goes to the higher type.
        assertEquals(6, db.getCurrentOrNextInstance(false).getMode());
        // Moving day to now + 30000 makes it strictly earliest, so its mode 2 wins over the
        // calendar's 6 even though the calendar is the higher type.
        db.setInstanceTime(DndDB.EventType.DAY, now + 30000, now + 180000, 0, "day");
        assertEquals(2, db.getCurrentOrNextInstance(false).getMode());
    }

    @Test
    public void refreshKeepsTheUsersCancelAndPause() {
        db.setInstanceTime(DndDB.EventType.NIGHT, now - 60000, now + 3600000, 0, "night");
        // The argument 4 is the mode number of the night instance written just above.
        db.cancelInstance(4);
        // Writing the identical occurrence again, as a refresh does, must not undo the cancel, so
        // the night still reads back as MuteEvent.NONE.
        db.setInstanceTime(DndDB.EventType.NIGHT, now - 60000, now + 3600000, 0, "night");
        assertEquals(MuteEvent.NONE, db.getInstance(DndDB.EventType.NIGHT));
        // The next occurrence is written again.
        db.setInstanceTime(DndDB.EventType.NIGHT, now + 86400000, now + 90000000, 0, "night");
        // A start a full day later counts as a new occurrence, so it is stored despite the earlier
        // cancel.
        assertEquals(now + 86400000, db.getInstance(DndDB.EventType.NIGHT).getStartMillis());

        db.setInstanceTime(DndDB.EventType.DAY, now - 60000, now + 3600000, 0, "day");
        // Pausing the day until now + 900000 (15 minutes ahead) moves its start, and the rewrite
        // below must keep that later start instead of now - 60000.
        db.pauseInstance(2, now + 900000);
        db.setInstanceTime(DndDB.EventType.DAY, now - 60000, now + 3600000, 0, "day");
        assertEquals(now + 900000, db.getInstance(DndDB.EventType.DAY).getStartMillis());
        // Turning schedules back on resumes a paused occurrence from now.
        db.uncancelInstance(2);
        assertTrue(db.getInstance(DndDB.EventType.DAY).isActive());
    }

    @Test
    public void nightAfterTheActiveOneIsTomorrows() {
        Calendar cal = Calendar.getInstance();
        // Minute of the day from the local clock, e.g. 14:35 gives 14 * 60 + 35 = 875.
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // A short night around now on every day, inside the day, so today's occurrence is active.
        db.setSchedule(0x7f, minute, minute + 2, DndDB.EventType.NIGHT);
        // now - now % 60000 truncates to the whole minute, which is where today's night started,
        // and adding 86400000 gives the same minute tomorrow; the 1000 ms delta absorbs rounding.
        assertEquals(now - now % 60000 + 86400000, db.getNextInstance().getStartMillis(), 1000);
    }

    @Test
    public void farAlarmsBecomeTheHourlyRefresh() {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Thirty minutes is under an hour, so the alarm is kept at the requested time with id 5 in
        // the "name" extra.
        DndController.setAlarm(context, 5, now + 30 * 60000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(now + 30 * 60000, alarm.triggerAtTime);
        assertEquals(5, shadowOf(alarm.operation).getSavedIntent().getIntExtra("name", -1));

        // Three hours ahead replaces the earlier alarm rather than adding one, and it fires at the
        // top of the next hour with id 20 instead; e.g. now 10:20:15 gives 11:00:00.
        DndController.setAlarm(context, 5, now + 3 * 3600000);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(now - now % 3600000 + 3600000, alarm.triggerAtTime);
        assertEquals(20, shadowOf(alarm.operation).getSavedIntent().getIntExtra("name", -1));
    }

    /**
     * The same call ids go to both day and night keys, and likewise the SMS ids, so the result
     * depends only on the profile and the other flags.
     */
    private Policy policyFor(int profile, String callIds, String smsIds) {
        prefs.edit().putInt("activeProfile", profile).putString("allow_day_ids", callIds)
                .putString("allow_night_ids", callIds).putString("allow_day_sms_ids", smsIds)
                .putString("allow_night_sms_ids", smsIds).apply();
        return DndController.getApiPolicy(context);
    }

    @Test
    public void policyCategoriesFollowGroupIdsAndProfile() {
        NotificationManager notifications = TestDevice.grantPolicyAccess();
        prefs.edit().putBoolean("allowExceptions", true).putBoolean("repeatDayEnable", true).apply();
        // Group ids "0" drop calls and messages, while repeatDayEnable keeps repeat callers and
        // allowExceptions keeps alarms.
        Policy none = policyFor(1, "0", "0");
        assertEquals(0, none.priorityCategories & Policy.PRIORITY_CATEGORY_CALLS);
        assertEquals(0, none.priorityCategories & Policy.PRIORITY_CATEGORY_MESSAGES);
        assertTrue((none.priorityCategories & Policy.PRIORITY_CATEGORY_REPEAT_CALLERS) != 0);
        assertTrue((none.priorityCategories & Policy.PRIORITY_CATEGORY_ALARMS) != 0);

        // The ids "-1" map to PRIORITY_SENDERS_ANY and "-2" to PRIORITY_SENDERS_CONTACTS; the real
        // group list "5 7" with "-3" yields starred callers.
        Policy day = policyFor(1, "-1", "-2");
        assertEquals(Policy.PRIORITY_SENDERS_ANY, day.priorityCallSenders);
        assertEquals(Policy.PRIORITY_SENDERS_CONTACTS, day.priorityMessageSenders);
        assertEquals(Policy.PRIORITY_SENDERS_STARRED, policyFor(1, "5 7", "-3").priorityCallSenders);

        // A default category set of events, reminders and system plus disable_media, so the next
        // two policies show which profile honours them.
        prefs.edit().putBoolean("disable_media", true).putInt("default_priority_category",
                Policy.PRIORITY_CATEGORY_EVENTS | Policy.PRIORITY_CATEGORY_REMINDERS | Policy.PRIORITY_CATEGORY_SYSTEM).apply();
        // Profile 2 drops the default categories, media and repeat callers, since
        // repeatNightEnable is never set here.
        Policy night = policyFor(2, "-2", "0");
        assertEquals(0, night.priorityCategories & (Policy.PRIORITY_CATEGORY_EVENTS | Policy.PRIORITY_CATEGORY_REMINDERS
                | Policy.PRIORITY_CATEGORY_SYSTEM | Policy.PRIORITY_CATEGORY_MEDIA | Policy.PRIORITY_CATEGORY_REPEAT_CALLERS));
        // Profile 1 keeps the events category from the default set.
        assertTrue((policyFor(1, "-2", "0").priorityCategories & Policy.PRIORITY_CATEGORY_EVENTS) != 0);
        // With exceptions off every profile lets only starred callers through.
        prefs.edit().putBoolean("allowExceptions", false).apply();
        assertEquals(Policy.PRIORITY_SENDERS_STARRED, policyFor(1, "-1", "-1").priorityCallSenders);
        assertTrue(notifications.isNotificationPolicyAccessGranted());
    }

    @Test
    public void usersPolicyIsSavedOnceAndRestored() {
        NotificationManager notifications = TestDevice.grantPolicyAccess();
        Policy users = new Policy(Policy.PRIORITY_CATEGORY_EVENTS, Policy.PRIORITY_SENDERS_CONTACTS,
                Policy.PRIORITY_SENDERS_STARRED);
        // The user's own policy is in place before the app first mutes, so there is something to
        // save.
        notifications.setNotificationPolicy(users);
        prefs.edit().putString("allow_day_ids", "-1").putInt("activeProfile", 1).apply();

        // The first priority filter saves the user's policy and installs the app's one, whose call
        // senders come from "-1", any sender.
        NotifPolicyHelper.applyFilter(context, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals(Policy.PRIORITY_SENDERS_ANY, notifications.getNotificationPolicy().priorityCallSenders);
        prefs.edit().putString("allow_day_ids", "-2").apply();
        // A second apply with changed ids replaces the app's policy, yet the restore below still
        // returns the user's original, so the save happens only once.
        NotifPolicyHelper.applyFilter(context, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertEquals(Policy.PRIORITY_SENDERS_CONTACTS, notifications.getNotificationPolicy().priorityCallSenders);

        // Clearing the mute returns the filter to ALL and puts the saved categories and senders
        // back.
        NotifPolicyHelper.clearMutePriority(context);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        Policy restored = notifications.getNotificationPolicy();
        assertEquals(users.priorityCategories, restored.priorityCategories);
        assertEquals(users.priorityCallSenders, restored.priorityCallSenders);
        assertEquals(users.priorityMessageSenders, restored.priorityMessageSenders);
        // The key is gone once the user's policy has been restored.
        assertFalse(prefs.contains("default_priority_category"));
    }
}
