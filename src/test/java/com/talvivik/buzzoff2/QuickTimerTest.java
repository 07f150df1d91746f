/*
 * Drives the quick timer tab of MainActivity. tab_pos is set to 1 before launch so that tab is
 * shown, and the activity is fully started before each test and torn down after. The add buttons
 * extend the NOW instance and mute at once, while clear removes it and restores the ALL filter.
 * Long steps land the end on a quarter hour; a 5-minute step adds exactly five minutes. The
 * vibrate and exception rows only flip their preferences.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickTimerTest {
    private ActivityController<MainActivity> main;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        TestDevice.syncClock();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Must be written before the activity is built, since the start tab is read at creation.
        prefs.edit().putInt("tab_pos", 1).apply();
        notifications = TestDevice.grantPolicyAccess();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Three seconds of looper time lets the activity's start-up work finish before any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @After
    public void tearDown() {
        // Full teardown keeps one test's activity from living into the next.
        main.pause().stop().destroy();
    }

    @Test
    public void addButtonsMuteAndClearEndsIt() {
        MainActivity activity = main.get();
        // Captured before the click so the timer end can be bounded from below.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.buttonAdd15).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        DndDB db = new DndDB(activity).open();
        MuteEvent timer = db.getInstance(DndDB.EventType.NOW);
        db.close();
        assertTrue(timer.isActive());
        // The end lies between 14 and 15 minutes after the click: 15 minutes with the end
        // truncated to a whole minute.
        assertTrue(timer.getEndMillis() > before + 14 * 60000 && timer.getEndMillis() <= before + 15 * 60000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertTrue(DndController.isAudioMuted(activity));
        // Clear is enabled only while a timer runs.
        assertTrue(activity.findViewById(R.id.quick_clear).isEnabled());

        activity.findViewById(R.id.quick_clear).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        db = new DndDB(activity).open();
        // After clear the NOW instance is gone altogether.
        assertEquals(MuteEvent.NONE, db.getInstance(DndDB.EventType.NOW));
        db.close();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertFalse(DndController.isAudioMuted(activity));
    }

    @Test
    public void vibrateAndNoExceptionRowsStoreTheirPrefs() {
        MainActivity activity = main.get();
        // The current value is read first, since the test only needs it to flip.
        boolean vibrate = prefs.getBoolean("vibrateNow", false);
        activity.findViewById(R.id.InstantVibrate_layout).performClick();
        assertEquals(!vibrate, prefs.getBoolean("vibrateNow", vibrate));

        activity.findViewById(R.id.InstantException_layout).performClick();
        // Exceptions count as on by default, so the first click turns them off and the second back
        // on.
        assertFalse(prefs.getBoolean("allowExceptions", true));
        activity.findViewById(R.id.InstantException_layout).performClick();
        assertTrue(prefs.getBoolean("allowExceptions", false));
    }

    /**
     * Reads the NOW instance's end through its own database connection and closes it again.
     */
    private long timerEnd() {
        DndDB db = new DndDB(main.get()).open();
        long end = db.getInstance(DndDB.EventType.NOW).getEndMillis();
        db.close();
        return end;
    }

    @Test
    public void longTimersRoundToQuarterHoursShortStepsDoNot() {
        MainActivity activity = main.get();
        long now = System.currentTimeMillis();
        activity.findViewById(R.id.buttonAdd60).performClick();
        long end = timerEnd();
        // Sixty minutes are added and then truncated to the minute; e.g. 10:20:15.5 gives an end
        // of 11:20:00.
        assertEquals(now + 3600000 - (now + 3600000) % 60000, end);

        activity.findViewById(R.id.buttonAdd240).performClick();
        long rounded = timerEnd();
        // After 240 more minutes the end sits on a quarter hour.
        assertEquals(0, rounded % (15 * 60000));
        long target = end + 240 * 60000;
        // The rounded end lies at most 6 minutes past or 9 minutes before the exact target; e.g.
        // 15:20 rounds down to 15:15, since 15:30 would be 10 minutes past.
        assertTrue(rounded - target <= 6 * 60000 && target - rounded <= 9 * 60000);

        activity.findViewById(R.id.buttonAdd5).performClick();
        // A 5-minute step adds exactly five minutes to the rounded end, with no further rounding.
        assertEquals(rounded + 5 * 60000, timerEnd());
    }
}
