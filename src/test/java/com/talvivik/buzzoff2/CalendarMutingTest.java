/*
 * Checks how the app turns calendar events into a mute. A fake CalendarProvider is registered
 * under the calendar authority, and the tests insert calendar and instance rows into it. setUp
 * grants READ_CALENDAR and turns on dndEnable and calendarEnable. The app's refresh writes the
 * chosen meeting into the CALENDAR row of DndDB, and the tests read that row back together with
 * its note. The first test follows a provider-change broadcast through an alarm to the muted
 * state; the second varies one field per case.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import providers.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarMutingTest {
    private Context context;
    private SharedPreferences prefs;
    /**
     * Taken from syncClock so meeting times built from it match the clock the app reads.
     */
    private long now;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        now = TestDevice.syncClock();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Registering the provider sends the resolver's inserts and queries for the calendar
        // authority to the fake.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("dndEnable", true).putBoolean("calendarEnable", true).apply();
    }

    private ContentValues meeting(int calendar, String title, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Instances.CALENDAR_ID, calendar);
        values.put(CalendarContract.Instances.TITLE, title);
        values.put(CalendarContract.Instances.BEGIN, begin);
        values.put(CalendarContract.Instances.END, end);
        // Busy by default; individual cases override availability or add fields.
        values.put(CalendarContract.Instances.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        return values;
    }

    private void add(ContentValues values) {
        context.getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, values);
    }

    private MuteEvent calendarInstance() {
        DndDB db = new DndDB(context).open();
        MuteEvent event = db.getInstance(DndDB.EventType.CALENDAR);
        // getInstanceInfo(6) supplies the event's note, so tests can compare it with the meeting's
        // title.
        event.setNote(db.getInstanceInfo(6));
        db.close();
        return event;
    }

    @Test
    public void changedCalendarMutesForABusyMeeting() {
        NotificationManager notifications = TestDevice.grantPolicyAccess();
        // Only calendar 3 is selected. Calendar 4's meeting would end 40 minutes from now, so the
        // expected end of 20 minutes proves which calendar was chosen.
        prefs.edit().putString("calendarIds", "3").apply();
        addCalendar(3);
        addCalendar(4);
        add(meeting(3, "Team review", now - 10 * 60000, now + 20 * 60000));
        add(meeting(4, "Other calendar", now - 10 * 60000, now + 40 * 60000));

        // Android resolves the change to MyCalendar (as the package manager shows); Robolectric's
        // broadcast matching ignores the filter's data, so the broadcast is handed on directly.
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI);
        assertEquals(MyCalendar.class.getName(),
                context.getPackageManager().queryBroadcastReceivers(changed, 0).get(0).activityInfo.name);
        new MyCalendar().onReceive(context, changed);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver schedules an alarm, and firing the next alarm must yield 20 before the mute
        // is in place.
        assertEquals(20, TestDevice.fireNextAlarm());

        MuteEvent meeting = calendarInstance();
        assertTrue(meeting.isActive());
        assertEquals(now + 20 * 60000, meeting.getEndMillis());
        assertEquals("Team review", meeting.getNote());
        // The active profile preference becomes 3 and the system filter is set to priority only.
        assertEquals(3, prefs.getInt("activeProfile", 0));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());

        // The app also watches the calendar with a content-triggered job.
        CalendarJobService.scheduleCalendarJob(context);
        // Reads the first pending job; it must watch the calendar's content URI.
        JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(CalendarContract.CONTENT_URI, job.getTriggerContentUris()[0].getUri());
    }

    private void addCalendar(int id) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars._ID, id);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Calendar " + id);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@gmail.com");
        context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, values);
    }

    /**
     * Adds the calendar, makes it the only selected one and moves the event into it. It then calls
     * refreshCalendar directly, with no broadcast or looper. Because every case uses a fresh id,
     * events from earlier cases are never in the selected calendar.
     */
    private MuteEvent refreshWith(int calendar, ContentValues event) {
        addCalendar(calendar);
        prefs.edit().putString("calendarIds", String.valueOf(calendar)).apply();
        event.put(CalendarContract.Instances.CALENDAR_ID, calendar);
        add(event);
        new MyCalendar().refreshCalendar(context);
        return calendarInstance();
    }

    @Test
    public void meetingChoiceFollowsBusyKeywordsIgnoreWordsAndReplies() {
        long begin = now - 10 * 60000;
        long end = now + 30 * 60000;
        ContentValues ignored = meeting(1, "Birthday lunch", begin, end);
        // A busy meeting is still skipped here, with default preferences, because of its title.
        assertEquals(MuteEvent.NONE, refreshWith(1, ignored));

        ContentValues free = meeting(2, "Sales meeting", begin, end);
        free.put(CalendarContract.Instances.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        // A free event is still chosen when its title matches, and that title becomes the note;
        // the free "Coffee" event below has no such match and gives NONE.
        assertEquals("Sales meeting", refreshWith(2, free).getNote());

        ContentValues freeOther = meeting(3, "Coffee", begin, end);
        freeOther.put(CalendarContract.Instances.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
        assertEquals(MuteEvent.NONE, refreshWith(3, freeOther));

        ContentValues declined = meeting(4, "Planning", begin, end);
        declined.put(CalendarContract.Instances.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        // A declined reply keeps a busy meeting from muting.
        assertEquals(MuteEvent.NONE, refreshWith(4, declined));

        ContentValues allDay = meeting(5, "Offsite", begin, end);
        allDay.put(CalendarContract.Instances.ALL_DAY, 1);
        // All-day events are skipped.
        assertEquals(MuteEvent.NONE, refreshWith(5, allDay));

        // Busy meetings count as free when asked, so only keywords select them.
        prefs.edit().putBoolean("calendarIgnoreBusy", true).apply();
        // "Planning" matches no keyword, so with busy ignored nothing is chosen.
        assertEquals(MuteEvent.NONE, refreshWith(7, meeting(7, "Planning", begin, end)));

        // Early and late minutes widen the mute.
        prefs.edit().putBoolean("calendarIgnoreBusy", false).putInt("calendar_start_early", 5)
                .putInt("calendar_end_late", 10).apply();
        // The window begins 10 minutes before now and ends 30 minutes after. With 5 early and 10
        // late minutes it becomes 15 minutes before to 40 minutes after now.
        MuteEvent widened = refreshWith(8, meeting(8, "Planning", begin, end));
        assertEquals(begin - 5 * 60000, widened.getStartMillis());
        assertEquals(end + 10 * 60000, widened.getEndMillis());
    }
}
