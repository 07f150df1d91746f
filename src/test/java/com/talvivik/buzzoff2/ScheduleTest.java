/*
 * Robolectric tests of MainActivity's schedule screen and the SchedRowView editor it opens, driven
 * by clicks and checked against the default SharedPreferences and DndDB. Each test starts with the
 * clock synced and a tab position of 0 stored, builds the activity, and idles the main looper so
 * posted work has run. Editor tests take the intent MainActivity started, build SchedRowView from
 * it, and close the editor before reading the database. After that, a pause and resume of the main
 * activity makes its table show the change.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private ActivityController<MainActivity> main;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestDevice.syncClock();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Written before the activity is built, since building it runs its creation; apply() is
        // enough because the same SharedPreferences object is read back in process.
        prefs.edit().putInt("tab_pos", 0).apply();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric's main looper does not run posted tasks on its own, so without this idle the
        // table could still be empty when the first assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Ends the activity built in setUp; the tests that pause and resume it leave it resumed,
        // so this order fits every test.
        main.pause().stop().destroy();
    }

    /**
     * Counts only VISIBLE children, so rows that are hidden (GONE or INVISIBLE) do not count: two
     * at start, three after a day schedule is added.
     */
    private int visibleRows() {
        TableLayout table = main.get().findViewById(R.id.tableLayout1);
        int rows = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i).getVisibility() == View.VISIBLE) rows++;
        }
        return rows;
    }

    /**
     * Opens a new handle on each call; the caller must close it, and reopening after each UI step
     * reads what the activity has just written.
     */
    private DndDB db() {
        return new DndDB(RuntimeEnvironment.getApplication()).open();
    }

    @Test
    public void scheduleTabSwitchesCalendarAndRules() {
        MainActivity activity = main.get();
        // The two stored night schedules show as rows.
        assertEquals(2, visibleRows());

        // The first click must store dndEnable and give the NIGHT instance an end; the second
        // click must clear the preference and reset the instance to MuteEvent.NONE.
        activity.findViewById(R.id.EnableSwitch).performClick();
        assertTrue(prefs.getBoolean("dndEnable", false));
        DndDB db = db();
        assertTrue(db.getInstance(DndDB.EventType.NIGHT).getEndMillis() > 0);
        db.close();

        activity.findViewById(R.id.EnableSwitch).performClick();
        assertFalse(prefs.getBoolean("dndEnable", true));
        db = db();
        assertEquals(MuteEvent.NONE, db.getInstance(DndDB.EventType.NIGHT));
        db.close();

        // The current value is read first so the check holds whatever default is stored; one click
        // on the layout must flip both the preference and the checkbox.
        boolean calendar = prefs.getBoolean("calendarEnable", false);
        activity.findViewById(R.id.calendarFollowLayout).performClick();
        assertEquals(!calendar, prefs.getBoolean("calendarEnable", calendar));
        assertEquals(!calendar, ((CheckBox) activity.findViewById(R.id.calendarSwitch)).isChecked());

        activity.findViewById(R.id.calendarRulesLayout).performClick();
        assertEquals(CalendarRules.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editorStoresTimesAndDaysAndTrashDeletes() {
        MainActivity activity = main.get();
        activity.findViewById(R.id.nightAddRowButton).performClick();
        // The negative button of the add dialog leads to the day-schedule editor, as the DAY
        // lookups below show; the idle lets the start of that activity be recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dayEditor = shadowOf(activity).getNextStartedActivity();

        // Building from the recorded intent hands the editor the extras MainActivity put into it.
        ActivityController<SchedRowView> editor = Robolectric.buildActivity(SchedRowView.class, dayEditor).setup();
        editor.get().findViewById(R.id.nightFromRow).performClick();
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        from.updateTime(8, 30);
        from.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Each picker's result is handled on the looper, so it is idled before the next row is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        editor.get().findViewById(R.id.nightToRow).performClick();
        TimePickerDialog to = (TimePickerDialog) ShadowDialog.getLatestDialog();
        to.updateTime(12, 0);
        to.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.get().findViewById(R.id.buttonTimeOk).performClick();
        // The editor is destroyed before the database is read, so anything it saves while closing
        // is already stored.
        editor.pause().stop().destroy();

        // A new day schedule takes Monday to Friday.
        DndDB db = db();
        MuteEvent monday = db.findScheduleForDay(1, DndDB.EventType.DAY);
        // Start and end are stored as minutes of the day despite the getter names: 8:30 gives
        // 8*60+30 = 510 and 12:00 gives 720.
        assertEquals(8 * 60 + 30, monday.getStartMillis());
        assertEquals(12 * 60, monday.getEndMillis());
        // 0x3e sets bits 1 to 5, one bit per day index, which matches the day-1 lookup above; tag
        // 0 is the first day schedule.
        assertEquals(0x3e, db.getScheduleByTag(0, DndDB.EventType.DAY).getFlags());
        db.close();

        main.pause().resume();
        assertEquals(3, visibleRows());
        TableRow row = (TableRow) ((TableLayout) activity.findViewById(R.id.tableLayout1)).getChildAt(0);
        // Row 0 of the table is the new day schedule, and its first cell holds its start as
        // formatted by DndController.formatTime.
        assertEquals(DndController.formatTime(8, 30, false), ((TextView) row.getChildAt(0)).getText().toString());

        // The row opens the editor for those days; its trash button deletes the schedule.
        row.performClick();
        ActivityController<SchedRowView> again =
                Robolectric.buildActivity(SchedRowView.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The trash button removes the schedule that the row opened, so the DAY count drops to 0
        // and the table goes back to the two night rows.
        again.get().findViewById(R.id.nightSchedTrashBtn).performClick();
        again.pause().stop().destroy();
        db = db();
        assertEquals(0, db.countRepeatEvents(DndDB.EventType.DAY));
        db.close();
        main.pause().resume();
        assertEquals(2, visibleRows());
    }

    @Test
    public void nightEditorStoresEndWithAlarm() {
        // The editor is built straight from an intent with days and type extras of 0, without
        // going through MainActivity; the preference is checked only after the editor is
        // destroyed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedRowView.class)
                .putExtra("days", 0).putExtra("type", 0);
        ActivityController<SchedRowView> editor = Robolectric.buildActivity(SchedRowView.class, intent).setup();
        editor.get().findViewById(R.id.nightTime_endWithAlarm).performClick();
        editor.pause().stop().destroy();
        assertTrue(prefs.getBoolean(PrefKeys.nightEndWithAlarmKey, false));
    }
}
