/*
 * Robolectric tests of TimerActivity, the screen that sets how long a manual mute lasts. They
 * cover starting it through ActionHandler's START broadcast, moving the end in quarter-hour steps,
 * saving or clearing the mute, and the snapping and limit rules of extendMuteTime and
 * reduceMuteTime. Each test syncs the clock and grants notification-policy access first, since
 * muting goes through NotificationManager. Results are read from the default SharedPreferences,
 * from the NOW instance in DndDB and from DndController.isAudioMuted.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * 15 * 60000 = 900000 ms; the L keeps the sums with epoch times in long arithmetic.
     */
    private static final long QUARTER = 15 * 60000L;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestDevice.syncClock();
        TestDevice.grantPolicyAccess();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private ActivityController<TimerActivity> startFromTimerAction() {
        // An explicit broadcast to ActionHandler; the handler must start TimerActivity within the
        // two idled seconds. Building from that intent hands the activity its extras.
        context.sendBroadcast(new Intent(context, ActionHandler.class)
                .setAction("com.talvivik.buzzoff2.intent.action.START").putExtra("timer", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(TimerActivity.class, started).setup();
    }

    private static MuteEvent timer(Context context) {
        DndDB db = new DndDB(context).open();
        // Gives MuteEvent.NONE when no timer is stored, as the clear case below expects.
        MuteEvent now = db.getInstance(DndDB.EventType.NOW);
        db.close();
        return now;
    }

    @Test
    public void timerDialogSetsAndClearsTheMute() {
        ActivityController<TimerActivity> controller = startFromTimerAction();
        TimerActivity activity = controller.get();
        // START with the timer extra turns on the manual mute until an end is picked.
        assertTrue(prefs.getBoolean("dayMuteEnable", false));

        activity.findViewById(R.id.buttonMore).performClick();
        activity.findViewById(R.id.buttonMore).performClick();
        activity.findViewById(R.id.buttonMore).performClick();
        activity.findViewById(R.id.buttonLess).performClick();
        // Three steps forward and one back leave a net two steps, so the end must sit on a quarter
        // boundary more than 15 and at most 45 minutes ahead.
        long now = System.currentTimeMillis();
        long end = activity.alarmTimeMillis;
        assertEquals(0, end % QUARTER);
        assertTrue(end > now + QUARTER && end <= now + 3 * QUARTER);

        activity.findViewById(R.id.InstantNoException_checkbox).performClick();
        assertFalse(prefs.getBoolean("allowExceptions", true));
        activity.findViewById(R.id.InstantVibrate_layout).performClick();
        assertTrue(prefs.getBoolean("vibrateNow", false));
        SeekBar volume = activity.findViewById(R.id.volBar1);
        volume.setProgress(3);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand; that
        // is where the volume is saved.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(3, prefs.getInt("default_timer_volume", 0));

        activity.findViewById(R.id.quick_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        // Saving a timed end must replace the all-day mute: the NOW instance takes the end while
        // dayMuteEnable is cleared.
        assertEquals(end, timer(context).getEndMillis());
        assertFalse(prefs.getBoolean("dayMuteEnable", true));
        assertTrue(DndController.isAudioMuted(context));

        // Built without an intent, the activity must reload the stored end and the vibrate choice.
        TimerActivity again = Robolectric.buildActivity(TimerActivity.class).setup().get();
        assertEquals(end, again.alarmTimeMillis);
        assertTrue(((CheckBox) again.findViewById(R.id.InstantVibrate_checkBox)).isChecked());
        again.findViewById(R.id.quick_clear).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MuteEvent.NONE, timer(context));
        assertFalse(DndController.isAudioMuted(context));
    }

    @Test
    public void okWithoutEndStartsAllDayMute() {
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
        activity.findViewById(R.id.quick_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(prefs.getBoolean("dayMuteEnable", false));
        assertTrue(DndController.isAudioMuted(context));
        // With no end picked, OK mutes all day and stores 0 in mute_until.
        assertEquals(0L, prefs.getLong("mute_until", -1));
    }

    @Test
    public void quarterHourStepsSnapAndStopAtLimits() {
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();
        long now = System.currentTimeMillis();
        // Now is rounded down to a quarter and four quarters are added, giving a boundary 45 to 60
        // minutes ahead: 10:07 gives 11:00.
        long quarter = now - now % QUARTER + 4 * QUARTER;

        activity.alarmTimeMillis = quarter;
        activity.extendMuteTime(1);
        assertEquals(quarter + QUARTER, activity.alarmTimeMillis);
        // More than 9 minutes past a quarter goes on to the next one, less goes back.
        activity.alarmTimeMillis = quarter + 10 * 60000;
        activity.extendMuteTime(1);
        assertEquals(quarter + 2 * QUARTER, activity.alarmTimeMillis);
        activity.alarmTimeMillis = quarter + 7 * 60000;
        activity.extendMuteTime(1);
        assertEquals(quarter + QUARTER, activity.alarmTimeMillis);
        // No more than a day ahead.
        long nearDay = quarter + 24 * 60 * 60000L - 4 * QUARTER;
        activity.alarmTimeMillis = nearDay;
        activity.extendMuteTime(1);
        assertEquals(nearDay, activity.alarmTimeMillis);

        activity.alarmTimeMillis = quarter;
        activity.reduceMuteTime(1);
        assertEquals(quarter - QUARTER, activity.alarmTimeMillis);
        // A step that lands under five minutes in the past keeps a five-minute tail.
        now = System.currentTimeMillis();
        activity.alarmTimeMillis = now + 12 * 60000;
        activity.reduceMuteTime(1);
        // 12 minutes ahead minus 15 lands 3 minutes in the past, and the expected now + 2 min is
        // that point plus 5 minutes.
        assertEquals(now + 2 * 60000, activity.alarmTimeMillis);
        activity.alarmTimeMillis = now + 60 * 60000;
        activity.reduceMuteTime(4);
        // Four steps back from an hour ahead land on about now, and the end is expected to be
        // cleared to 0 rather than given a tail.
        assertEquals(0, activity.alarmTimeMillis);
        // An end already past is left alone.
        activity.alarmTimeMillis = now - 60000;
        activity.reduceMuteTime(1);
        assertEquals(now - 60000, activity.alarmTimeMillis);
    }
}
