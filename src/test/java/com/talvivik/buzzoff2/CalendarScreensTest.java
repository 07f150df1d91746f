/*
 * Exercises the calendar settings screens. CalendarRules is opened the way a user reaches it,
 * through its row on MainActivity's first tab, and its switches, keyword dialogs and child screens
 * write to default shared preferences. Each test registers the fake calendar provider and grants
 * READ_CALENDAR. It then checks the keys the calendar muting in CalendarMutingTest reads, such as
 * calendarIds, calendar_start_early and calendar_keywords.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import providers.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestDevice.syncClock();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void addCalendar(int id, String name, String owner) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars._ID, id);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, owner);
        context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
    }

    private CalendarRules openRules() {
        // tab_pos 0 is stored before launch so MainActivity opens on the first tab, where the
        // calendarRulesLayout row is looked up.
        prefs.edit().putInt("tab_pos", 0).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.calendarRulesLayout).performClick();
        // The click only records an intent. That intent is taken and replayed to build
        // CalendarRules with the same extras.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is torn down so only the rules screen stays alive for the checks.
        main.pause().stop().destroy();
        return Robolectric.buildActivity(CalendarRules.class, intent).setup().get();
    }

    @Test
    public void calendarRulesStoreTheirPrefsAndCountCalendars() {
        // Ids are separated by spaces, so "3 7" counts as 2 calendars in the help text.
        prefs.edit().putString("calendarIds", "3 7").apply();
        CalendarRules rules = openRules();
        assertTrue(((TextView) rules.findViewById(R.id.calendarSelectHelp)).getText().toString().contains("2 calendars"));

        // Switching an offset on stores 5 minutes. Switching it off stores 0, and the default of
        // -1 in the read tells a written 0 apart from a missing key.
        rules.findViewById(R.id.calendarTimeEarlyOffsetSwitch).performClick();
        assertEquals(5, prefs.getInt("calendar_start_early", 0));
        rules.findViewById(R.id.calendarTimeLateOffsetSwitch).performClick();
        assertEquals(5, prefs.getInt("calendar_end_late", 0));
        rules.findViewById(R.id.calendarTimeEarlyOffsetSwitch).performClick();
        assertEquals(0, prefs.getInt("calendar_start_early", -1));

        // Tapping the row, not the checkbox, sets the preference and ticks the box.
        rules.findViewById(R.id.cal_busy_option_layout).performClick();
        assertTrue(prefs.getBoolean("calendarIgnoreBusy", false));
        assertTrue(((CheckBox) rules.findViewById(R.id.calBusySwitch)).isChecked());

        // Separators split words, one-letter words go.
        TestDevice.answerTextDialog(rules.findViewById(R.id.cal_keywords_layout), "a, team;standup");
        // Comma and semicolon both split "a, team;standup"; "a" is dropped and the rest are joined
        // with spaces.
        assertEquals("team standup", prefs.getString("calendar_keywords", null));
        TestDevice.answerTextDialog(rules.findViewById(R.id.cal_keywords_ignore_layout), "Lunch. \"gym\"");
        // Periods and quotes also split words. The stored value is lowercased before comparing, so
        // its case is not part of the check.
        assertEquals("lunch gym", prefs.getString("calendar_ignore_keywords", null).toLowerCase());
        // The help line below the keywords row shows the stored keywords as they are.
        assertEquals(prefs.getString("calendar_keywords", null),
                ((TextView) rules.findViewById(R.id.calKeywordsHelp)).getText().toString());
    }

    @Test
    public void meetingMinutesAreStoredUnderEarlyOrLateKey() {
        CalendarRules rules = openRules();
        // Index 1 is used for the early row and 2 for the late row, so two different picker
        // positions are checked.
        int index = 1;
        for (int row : new int[] {R.id.calendarTimeEarly_layout, R.id.calendarTimeLate_layout}) {
            rules.findViewById(row).performClick();
            ActivityController<MeetingEarlyConfig> config = Robolectric.buildActivity(MeetingEarlyConfig.class,
                    shadowOf(rules).getNextStartedActivity()).setup();
            NumberPicker picker = config.get().findViewById(R.id.meetingEarly_delayPicker);
            picker.setValue(index);
            config.get().findViewById(R.id.meetingEarly_btnOk).performClick();
            // Both rows open the same MeetingEarlyConfig screen, but each must save under its own
            // key.
            String key = row == R.id.calendarTimeEarly_layout ? "calendar_start_early" : "calendar_end_late";
            // The picker's value is an index, and the stored number is the label shown at that
            // index. If the labels were {"0","5","10"}, index 1 would store 5.
            assertEquals(Integer.parseInt(picker.getDisplayedValues()[index]), prefs.getInt(key, -1));
            index++;
        }
    }

    @Test
    public void calendarListStoresTickedCalendars() {
        addCalendar(3, "Work", "me@gmail.com");
        addCalendar(7, "Team", "team@example.com");
        // Three calendars are inserted but the list must show two.
        addCalendar(9, "Birthdays", "#contacts@group.v.calendar.google.com");
        CalendarRules rules = openRules();
        rules.findViewById(R.id.calendarSelectLayout).performClick();
        ActivityController<CalendarList> list = Robolectric.buildActivity(CalendarList.class,
                shadowOf(rules).getNextStartedActivity()).setup();
        ListView view = list.get().findViewById(R.id.calendarListView);
        assertEquals(2, view.getCount());
        for (int i = 0; i < view.getCount(); i++) {
            // Rows are matched by display name; only "Work" is tapped.
            if ("Work".equals(view.getAdapter().getItem(i))) {
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
            }
        }
        list.get().findViewById(R.id.cal_btnOk).performClick();
        // The only tap is on Work and the saved ids are "7", so Work's row ends unticked and
        // Team's ticked.
        assertEquals("7", prefs.getString("calendarIds", null));
        // Saving the list also turns calendar muting on.
        assertTrue(prefs.getBoolean("calendarEnable", false));
    }

    @Test
    public void calendarListSaysNoneFound() {
        // No calendars are inserted, so the screen shows the not-found text and uses the not-found
        // message as its title.
        CalendarList list = Robolectric.buildActivity(CalendarList.class).setup().get();
        TextView text = list.findViewById(R.id.calendarList_text);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(context.getString(R.string.calendar_NotFoundDesc), text.getText().toString());
        assertEquals(context.getString(R.string.calendar_NotFoundErr), list.getTitle().toString());
    }
}
