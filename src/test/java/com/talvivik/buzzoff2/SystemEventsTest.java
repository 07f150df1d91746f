/*
 * Robolectric tests of how the app answers boot, package-replace and clock-change broadcasts, of
 * its notification listener and backup agent, and of database upgrades. Broadcast tests send an
 * intent and idle the main looper so receivers run, then inspect the earliest alarm in the shadow
 * AlarmManager. Upgrade tests write an old-version "dnd_data" file with raw SQL and close it;
 * opening DndDB on that file must then give the expected repeat-event rows. The clock is synced in
 * setUp, and now holds that instant so alarm times can be checked against it.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.service.notification.NotificationListenerService;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    private Context context;
    private long now;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        now = TestDevice.syncClock();
    }

    /**
     * Peeking leaves the alarm pending, so the two calls in a row read the same alarm.
     */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void bootUpgradeAndClockChangesReArmTheAlarm() {
        DndDB db = new DndDB(context).open();
        // The call is an hour old; after boot, no call to that number is expected to remain in the
        // two hours before now.
        db.addCallRecord("15551234", now - 3600000);
        db.close();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The third argument is a tolerance of 1000 ms; after boot the alarm is due about 5 s
        // after now and carries a name extra of 20.
        assertEquals(now + 5000, nextAlarm().triggerAtTime, 1000);
        assertEquals(20, shadowOf(nextAlarm().operation).getSavedIntent().getIntExtra("name", -1));
        db = new DndDB(context).open();
        assertEquals(0, db.countRecentCalls("15551234", now - 7200000));
        db.close();

        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // The earliest pending alarm is now about 10 s away, so the 5 s alarm from boot is no
        // longer pending; the clock change below moves it to about 20 s.
        assertEquals(now + 10000, nextAlarm().triggerAtTime, 1000);
        // The file name plus mode 0 opens the same file PreferenceManager uses for the default
        // preferences; after the upgrade it must contain priority_intr.
        assertTrue(context.getSharedPreferences(context.getPackageName() + "_preferences", 0).contains("priority_intr"));

        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + 20000, nextAlarm().triggerAtTime, 1000);
    }

    @Test
    public void listenerPassesOnTheRequestedFilter() {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // The package is set so the broadcast reaches only this app; the listener must apply the
        // filter it carries.
        context.sendBroadcast(new Intent(NotificationListener.ACTION_INTERRUPTION_FILTER)
                .setPackage(context.getPackageName())
                .putExtra("filter", NotificationListenerService.INTERRUPTION_FILTER_PRIORITY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationListenerService.INTERRUPTION_FILTER_PRIORITY, listener.getCurrentInterruptionFilter());
    }

    @Test
    public void backupAgentRegistersTheDefaultPreferences() {
        BackupAgentHelper agent = Robolectric.setupBackupAgent(BackupAgent.class);
        // The agent's helpers are reached through BackupAgentHelper's private fields mDispatcher
        // and mHelpers, keyed by the name given when each helper is added. The field names must
        // match the framework Robolectric loads.
        Object dispatcher = ReflectionHelpers.getField(agent, "mDispatcher");
        Map<String, Object> helpers = ReflectionHelpers.getField(dispatcher, "mHelpers");
        Object helper = helpers.get("prefs");
        assertArrayEquals(new String[] {"com.talvivik.buzzoff2_preferences"},
                (String[]) ReflectionHelpers.getField(helper, "mPrefGroups"));
    }

    /**
     * The long start and end are cast to int because the schedules hold minutes of the day, below
     * 2880.
     */
    private static int[] nightRow(DndDB db, int day) {
        MuteEvent night = db.findScheduleForDay(day, DndDB.EventType.NIGHT);
        return new int[] {(int) night.getStartMillis(), (int) night.getEndMillis(), night.getFlags()};
    }

    @Test
    public void olderDatabasesMoveTheirSchedulesToRepeatEvents() {
        // Version 4 kept a timer pair and, per day, a night start and end in "events".
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dnd_data"), null);
        old.execSQL("CREATE TABLE events (name integer, time integer)");
        old.execSQL("CREATE TABLE instance (_id integer primary key, type integer, start integer, end integer)");
        old.execSQL("CREATE TABLE calls (_id integer primary key, phone text, time integer)");
        Object[][] rows = {{4, -1}, {5, -1}};
        for (Object[] row : rows) old.execSQL("INSERT INTO events VALUES (?, ?)", row);
        for (int day = 0; day < 7; day++) {
            boolean weekend = day >= 5;
            // Days 0 to 4 start at 1320 (22:00) and end at 420 (07:00); days 5 and 6 run from 1380
            // to 540.
            old.execSQL("INSERT INTO events VALUES (?, ?)", new Object[] {6 + 2 * day, weekend ? 1380 : 1320});
            old.execSQL("INSERT INTO events VALUES (?, ?)", new Object[] {7 + 2 * day, weekend ? 540 : 420});
        }
        // Marks the file as version 4, so the open below meets an older database.
        old.setVersion(4);
        old.close();

        DndDB db = new DndDB(context).open();
        // An end earlier than its start is moved to the next day: 420 + 1440 = 1860 and 540 + 1440
        // = 1980. Days with the same times merge into one row, 0x1f for days 0 to 4 and 0x60 for
        // days 5 and 6, which is why two rows are counted.
        assertArrayEquals(new int[] {1320, 1860, 0x1f}, nightRow(db, 0));
        assertArrayEquals(new int[] {1380, 1980, 0x60}, nightRow(db, 6));
        assertEquals(2, db.countRepeatEvents(DndDB.EventType.NIGHT));
        db.close();
    }

    @Test
    public void version6DailyEventsMoveToRepeatEvents() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dnd_data"), null);
        old.execSQL("CREATE TABLE instance (_id integer primary key, type integer, flags integer, context integer,"
                + " info string, start integer, end integer)");
        old.execSQL("CREATE TABLE calls (_id integer primary key, phone text, time integer)");
        old.execSQL("CREATE TABLE daily_events (name integer, start integer, end integer, flag integer)");
        for (int day = 0; day < 7; day++) {
            // A one-day night (01:00-06:00) on Monday, the same 22:30-07:00 elsewhere.
            old.execSQL("INSERT INTO daily_events VALUES (?, ?, ?, 0)",
                    day == 1 ? new Object[] {6 + 2 * day, 60, 360} : new Object[] {6 + 2 * day, 1350, 1860});
        }
        old.setVersion(6);
        old.close();

        DndDB db = new DndDB(context).open();
        // Every day except day 1 shares 1350 to 1860, so bit 1 is missing from 0x7d (1111101 in
        // binary).
        assertArrayEquals(new int[] {1350, 1860, 0x7d}, nightRow(db, 0));
        // A night that starts after midnight is moved a day on, with 1440 added to each end: 60
        // becomes 1500 and 360 becomes 1800, on day 1 alone (0x02).
        assertArrayEquals(new int[] {1500, 1800, 0x02}, nightRow(db, 1));
        db.close();
    }
}
