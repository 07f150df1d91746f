/*
 * Drives SchedRowView, the schedule row editor, for a night row (type 0, no days ticked) and
 * checks what DndDB.findScheduleForDay then returns. Times come back as minutes of the day, and a
 * night wholly inside one day is stored a day later, so 01:00 reads 25 * 60. Day flags hold one
 * bit per day, 1 << day. A ticked day is removed from any other night row, and the same times on
 * another day join an existing row. Rows are stored once the editor has been paused and stopped.
 * The day columns follow the locale's first weekday, so the locale is restored after each test.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    /**
     * The default locale is captured so a test that changes it cannot leak into others.
     */
    private final Locale locale = Locale.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private ActivityController<SchedRowView> newNightEditor() {
        // days 0 opens an editor with no day ticked, and type 0 selects a night row.
        Intent intent = new Intent(context, SchedRowView.class).putExtra("days", 0).putExtra("type", 0);
        return Robolectric.buildActivity(SchedRowView.class, intent).setup();
    }

    /**
     * Clicking the row opens a TimePickerDialog; the time is set and confirmed with the positive
     * button, then the looper runs the callback.
     */
    private static void setTime(SchedRowView editor, int row, int hour, int minute) {
        editor.findViewById(row).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The table's first row holds one view per day column, in the displayed order.
     */
    private static void tapDayColumn(SchedRowView editor, int column) {
        TableRow days = (TableRow) ((TableLayout) editor.findViewById(R.id.nightTableLayout1)).getChildAt(0);
        days.getChildAt(column).performClick();
    }

    /** A new night row from 01:00 to 05:00 with day 2 ticked, not yet saved. */
    private ActivityController<SchedRowView> newOneToFiveNightOnDay2() {
        ActivityController<SchedRowView> editor = newNightEditor();
        setTime(editor.get(), R.id.nightFromRow, 1, 0);
        setTime(editor.get(), R.id.nightToRow, 5, 0);
        tapDayColumn(editor.get(), 2);
        return editor;
    }

    private MuteEvent night(int day) {
        DndDB db = new DndDB(context).open();
        MuteEvent event = db.findScheduleForDay(day, DndDB.EventType.NIGHT);
        db.close();
        return event;
    }

    @Test
    public void nightInsideOneDayMovesToNextDayAndTakesDaysFromOtherRows() {
        TestDevice.syncClock();
        // Every night is taken by the two stored rows, so a new row starts with no day.
        ActivityController<SchedRowView> editor = newOneToFiveNightOnDay2();
        editor.pause().stop().destroy();

        // 01:00 is 60 minutes, stored as 60 + 1440 = 25 * 60 because the night lies inside one
        // day.
        assertEquals(25 * 60, night(2).getStartMillis());
        assertEquals(29 * 60, night(2).getEndMillis());
        // 0x04 is bit 2, so only day 2.
        assertEquals(0x04, night(2).getFlags());
        // The row for day 1 is now 0x1b, bits 0, 1, 3 and 4, so day 2 was taken from it.
        assertEquals(0x1b, night(1).getFlags());

        // The same times on another day join that row; a span across midnight ends next day.
        editor = newNightEditor();
        tapDayColumn(editor.get(), 3);
        editor.pause().stop().destroy();
        // 0x0c is bits 2 and 3, so day 3 joined the row that already held day 2.
        assertEquals(0x0c, night(3).getFlags());

        editor = newNightEditor();
        setTime(editor.get(), R.id.nightFromRow, 22, 0);
        setTime(editor.get(), R.id.nightToRow, 6, 0);
        tapDayColumn(editor.get(), 6);
        editor.pause().stop().destroy();
        // 22:00 is 1320 minutes, and 06:00 the next day is 6 * 60 + 1440 = 30 * 60.
        assertEquals(22 * 60, night(6).getStartMillis());
        assertEquals(30 * 60, night(6).getEndMillis());
        // The row for day 5 is 0x20, bit 5 only, so day 6 left it.
        assertEquals(0x20, night(5).getFlags());
    }

    @Test
    public void dayUncheckedOnReturnAfterASaveIsCleared() {
        TestDevice.syncClock();
        ActivityController<SchedRowView> editor = newOneToFiveNightOnDay2();
        // Pausing and stopping stores the row, which already reads 0x04 before the editor is
        // resumed.
        editor.pause().stop().restart().resume();
        assertEquals(0x04, night(2).getFlags());

        tapDayColumn(editor.get(), 2);
        editor.pause().stop().destroy();
        // Unticking day 2 after the earlier save clears it, leaving flags 0.
        assertEquals(0, night(2).getFlags());
    }

    @Test
    public void mondayFirstWeekShiftsTheDayColumns() {
        TestDevice.syncClock();
        // In GERMANY the week starts on Monday.
        Locale.setDefault(Locale.GERMANY);
        ActivityController<SchedRowView> editor = newNightEditor();
        TableRow days = (TableRow) ((TableLayout) editor.get().findViewById(R.id.nightTableLayout1)).getChildAt(0);
        assertEquals("MON", ((android.widget.TextView) days.getChildAt(0)).getText().toString());
        tapDayColumn(editor.get(), 0);
        editor.pause().stop().destroy();
        // Column 0 is Monday, bit 1.
        assertEquals(0x02, night(1).getFlags());
        // The row for day 0 is 0x1d, bits 0, 2, 3 and 4, so Monday (bit 1) was taken from it.
        assertEquals(0x1d, night(0).getFlags());
    }
}
