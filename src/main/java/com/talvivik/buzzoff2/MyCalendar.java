/*
 * Turns the device calendar into mute windows. refreshCalendar asks findNextMeeting for today's
 * running or next qualifying event, widens it by the early and late minutes from preferences, and
 * stores it in DndDB as the CALENDAR instance; it also keeps a short "meeting_info" text in
 * preferences. findNextMeeting reads event instances from now to the end of the day, limited to
 * the calendar IDs saved in the space-separated "calendarIds" preference. It judges each event by
 * busy state, ignore and trigger keywords, length and attendee status. As a receiver, the class
 * only asks DndController to schedule an update, with bursts throttled through a static timestamp.
 */
package com.talvivik.buzzoff2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MyCalendar extends BroadcastReceiver {
	/**
	 * Time of the previous broadcast, shared by all instances in the process and updated on every
	 * delivery, whether or not an update was scheduled. Its start value of 0 means the first
	 * broadcast after a process start always schedules.
	 */
	private static long lastReceiveTime = 0;

	/**
	 * Returns the running qualifying event if one exists, otherwise the upcoming qualifying event
	 * that ends first, otherwise MuteEvent.NONE. If the query throws, whatever was found before
	 * the exception is still returned.
	 */
	private MuteEvent findNextMeeting(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Time t = new Time();
		t.setToNow();
		long now = t.toMillis(true);
		// Moves t to 23:59:59 of today, so the query window runs from now to the end of the local
		// day.
		t.set(59, 59, 23, t.monthDay, t.month, t.year);
		long endTime = t.toMillis(true);

		MuteEvent meeting = MuteEvent.NONE;
		MuteEvent meetingCurrent = MuteEvent.NONE;
		boolean foundNextMeeting = false;
		boolean foundCurrentMeeting = false;
		Calendar cal = Calendar.getInstance();
		long time = System.currentTimeMillis();
		// Local midnight today: the current millisecond fraction and the elapsed seconds of the
		// day are removed. At 14:30:15.250 this subtracts 250 ms and (14*3600+30*60+15)*1000 =
		// 52,215,000 ms.
		long startDateInMS = time - time % 1000
				- (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)) * 1000;

		long eventDurationInMillis, eventStartTime, eventEndTime;
		boolean allDay, busyEvent, ignoreEvent, keywordEvent;

		// Calendar filter; without a selection all calendars are queried
		ArrayList<Integer> selectedCalendars = loadSelectedCalendarIds(context);
		String selection = null;
		// An empty or null list leaves selection null, so every calendar is queried. The trailing
		// "0" is a false SQL term that closes the last "or". IDs [3, 7] give "calendar_id = 3 or
		// calendar_id = 7 or 0".
		if (selectedCalendars != null && !selectedCalendars.isEmpty()) {
			selection = "";
			for (Integer calId: selectedCalendars) {
				selection += Instances.CALENDAR_ID + " = " + calId  + " or ";
			}
			selection += "0";
		}

		String SELECT_AVAILABILITY;
		String SELECT_DISPLAY_NAME;
		if (Build.VERSION.SDK_INT >= 14) {
			SELECT_AVAILABILITY = Instances.AVAILABILITY;
			// Column calendar_displayName is used in getCalendarList.
			SELECT_DISPLAY_NAME = Instances.CALENDAR_DISPLAY_NAME;
		} else {
			// Old calendar provider: transparency 0 = opaque (busy), 1 = transparent (free)
			SELECT_AVAILABILITY = "transparency";
			SELECT_DISPLAY_NAME = "displayName";
		}

		Cursor cursor = null;
		String msg = "";
		try {
			Uri.Builder builder;
			if (Build.VERSION.SDK_INT >= 14)
				builder = Instances.CONTENT_URI.buildUpon();
			else
				builder = Uri.parse(getCalendarProviderUri() + "/instances/when").buildUpon();
			// The Instances URI takes the window as two path segments, begin then end, in epoch
			// milliseconds.
			ContentUris.appendId(builder, time);
			ContentUris.appendId(builder, endTime);

			cursor = context.getContentResolver().query(
					builder.build(),
					null, selection, null,
					Instances.END + " ASC");
			if (cursor != null && cursor.getCount() > 0) {
				int col_title = cursor.getColumnIndex(Instances.TITLE);
				int col_desc = cursor.getColumnIndex(Instances.DESCRIPTION);
				int col_start = cursor.getColumnIndex(Instances.BEGIN);
				int col_end = cursor.getColumnIndex(Instances.END);
				int col_duration = cursor.getColumnIndex(Instances.DURATION);
				int col_allDay = cursor.getColumnIndex(Instances.ALL_DAY);
				int col_availability = cursor.getColumnIndex(SELECT_AVAILABILITY);

				// Declared outside the loop, so a row keeps the previous row's value when the
				// status column is absent. Values outside 0..4 are reset to 0.
				int attendeeStatus = 0;
				// getColumnIndex returns -1 for a column the provider does not return; such
				// columns are skipped by the "> 0" checks below.
				int col_accountType = cursor.getColumnIndex("account_type");
				int col_availabilityStatus = cursor.getColumnIndex("availabilityStatus");
				int col_calendarName = cursor.getColumnIndex(SELECT_DISPLAY_NAME);
				int col_status = cursor.getColumnIndex(Instances.SELF_ATTENDEE_STATUS);


				cursor.moveToFirst();
				do {
					eventStartTime = cursor.getLong(col_start);
					eventEndTime = cursor.getLong(col_end);
					String duration = cursor.getString(col_duration);
					allDay = cursor.getInt(col_allDay) != 0;
					String title = cursor.getString(col_title);
					String desc = cursor.getString(col_desc);

					String calendarName = null;
					if (col_calendarName > 0)
						calendarName = cursor.getString(col_calendarName);
					String accountType = null;

					if (col_accountType > 0) {
						accountType = cursor.getString(col_accountType).toLowerCase(Locale.US);
					}

					// Exchange accounts report the busy state in availabilityStatus
					if (col_availabilityStatus > 0 && accountType != null &&
							accountType.contains("exchange")) {
						// For Exchange accounts a value of 2 in availabilityStatus marks the event
						// busy. For every other account, an availability or transparency value of
						// 0 marks it busy.
						busyEvent = cursor.getLong(col_availabilityStatus) == 2;
					} else {
						busyEvent = cursor.getLong(col_availability) == 0;
					}

					if (col_status > 0) {
						attendeeStatus = cursor.getInt(col_status);
					}
					if (attendeeStatus < 0 || attendeeStatus > 4)
						attendeeStatus = 0;
					// Optionally treat busy events as free
					if (busyEvent) {
						if (prefs.getBoolean("calendarIgnoreBusy", false))
							busyEvent = false;
					}

					ignoreEvent = false;
					keywordEvent = false;
					if (title != null || desc != null) {
						String titleLower;
						String descLower;
						if (title != null && title.length() > 0) {
							titleLower = title.toLowerCase(Locale.US);
						} else
							titleLower = null;
						if (desc != null && desc.length() > 0) {
							descLower = desc.toLowerCase(Locale.US);
						} else
							descLower = null;

						// Ignore keywords take priority over busy state and keywords
						String[] ignoreWords = prefs.getString("calendar_ignore_keywords",
								context.getResources().getString(R.string.calKeywordsIgnore_list)).toLowerCase(Locale.US).split("[ ,.]+");
						for (int i = 0; i < ignoreWords.length; i++) {
							if (ignoreWords[i].isEmpty())
								continue;
							if ((titleLower != null && titleLower.contains(ignoreWords[i])) || (descLower != null && descLower.contains(ignoreWords[i]))) {
								ignoreEvent = true;
								busyEvent = false;
								break;
							} else if (i > 10)
								break;
						}

						// Keywords select free events too
						if (!ignoreEvent && !busyEvent) {
							String[] keywords = prefs.getString("calendar_keywords",
									context.getResources().getString(R.string.calKeywords_list)).toLowerCase(Locale.US).split("[ ,.]+");
							for (int i = 0; i < keywords.length; i++) {
								if (keywords[i].isEmpty())
									continue;
								if ((titleLower != null && titleLower.contains(keywords[i])) || (descLower != null && descLower.contains(keywords[i]))) {
									keywordEvent = true;
									break;
								} else if (i > 10)
									break;
							}
						}
					}

					// An end time of 0 with a duration string is handled by deriving the end from
					// the start and the parsed duration.
					if (eventEndTime == 0 && duration != null && duration.length() > 0) {
						// Event without end time: compute it from the duration
						if (eventStartTime < startDateInMS) {
							// move the start time of the day to today
							Calendar startCal = Calendar.getInstance();
							startCal.setTimeInMillis(eventStartTime);
							// Keeps the hour and minute of the original start but takes the date
							// from today's midnight; the seconds become 0. A start of 09:15
							// yesterday becomes 09:15 today.
							cal = Calendar.getInstance();
							cal.setTimeInMillis(startDateInMS);
							cal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
							cal.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
							eventStartTime = cal.getTimeInMillis();
						}
						eventDurationInMillis = parseDurationMillis(duration);
						eventEndTime = eventStartTime + eventDurationInMillis;
					}

					// Text collected for the debug log line written after the query.
					msg += "title: " + title + ", time: " + DndController.formatTimestamp(eventStartTime) +
							"-" + DndController.formatTimestamp(eventEndTime) + " ( " + cursor.getString(col_start) + "-" + cursor.getString(col_end) +
							", duration: " + duration + "), calendar: " + calendarName + ", busy: " + busyEvent + "\n";

					// Qualifies only timed events that end after now, last strictly less than
					// 86,400,000 ms and were not declined. A "P1D" duration therefore gives
					// exactly one day and is excluded.
					if ((busyEvent || keywordEvent) && eventEndTime > now && !allDay && eventEndTime - eventStartTime < 24 * 60 * 60 * 1000 // max 24hrs
							&& attendeeStatus != CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
						String note = "";
						if (title != null && title.length() > 0)
							note = title;
						else if (desc != null && desc.length() > 0)
							note = desc;

						// A 40-character title is cut to its first 27 characters; a title of
						// exactly 28 characters is kept whole.
						if (note.length() > 28)
							note = note.substring(0, 27);

						// A running event wins even if a future event was found earlier in the
						// cursor, because the loop breaks only here.
						if (eventStartTime <= now) {
							meetingCurrent = new MuteEvent(0, eventStartTime, eventEndTime);
							meetingCurrent.setNote(note);
							foundCurrentMeeting = true;
							// a running meeting ends the search
							break;
						} else if (!foundNextMeeting) {
							meeting = new MuteEvent(0, eventStartTime, eventEndTime);
							meeting.setNote(note);
							foundNextMeeting = true;
						}
					} else {
						msg += ", ** IGNORE **\n";
					}
				} while (cursor.moveToNext());
			} else {
				msg = "no meetings";
			}

		} catch (Exception e) {
			Log.e("ERROR", "Error in refreshCalendar code:" + e.toString());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		Log.d("buzzoff2", "refreshGoogleCal " + msg);
		if (!foundCurrentMeeting && !foundNextMeeting)
			return MuteEvent.NONE;
		else if (!foundCurrentMeeting && foundNextMeeting)
			return meeting;
		else
			return meetingCurrent;

	}    // Get Meetings from Calendar

	/**
	 * Reads preferences first and opens DndDB only after the query. When calendar muting is off or
	 * permission is denied, it returns without touching the stored instance.
	 */
	@SuppressLint("NewApi")
	public void refreshCalendar(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("calendarEnable", false) == false)
			return;        // no need to check for silent command

		boolean debugActive = MainActivity.debugActive;
		Log.d("buzzoff2", "refreshCalendar()");
		// Check for calendar runtime permission
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
			return;
		}

		MuteEvent instance = findNextMeeting(context);
		DndDB db = new DndDB(context).open();

		if (!instance.equals(MuteEvent.NONE)) {
			int minutes = prefs.getInt("calendar_start_early", 0);
			// Widens the window by the preference minutes. With 10 early minutes, 600,000 ms is
			// taken off the start.
			long startDateInMS = instance.getStartMillis() - minutes * 60000;
			minutes = prefs.getInt("calendar_end_late", 0);
			long endTime = instance.getEndMillis() + minutes * 60000;
			db.setInstanceTime(DndDB.EventType.CALENDAR, startDateInMS, endTime, 0, instance.getNote());

			// "meeting_info" holds the widened times and the note, for example "09:50-11:05:
			// Standup", using 24-hour or 12-hour form as the device is set. When isActive is
			// false, the key is removed.
			if (instance.isActive()) {
				String format = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
				SimpleDateFormat formatter = new SimpleDateFormat(format);
				String timeStr = formatter.format(startDateInMS) + "-" + formatter.format(endTime) + ": "
						+ instance.getNote();
				Editor e = prefs.edit().putString("meeting_info", timeStr);
				e.apply();
			} else if (prefs.contains("meeting_info")) {
				Editor e = prefs.edit().remove("meeting_info");
				e.apply();
			}

			if (debugActive) {
				// Reads the stored instance back, so the toast shows what DndDB actually holds.
				MuteEvent e = db.getInstance(DndDB.EventType.CALENDAR);
				Toast.makeText(context, e.getNote() + DndController.formatTimestamp(e.getStartMillis()) + "-" + DndController.formatTimestamp(e.getEndMillis()),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// No qualifying event clears any stored CALENDAR instance and the info text.
			db.clearInstance(DndDB.EventType.CALENDAR);
			if (prefs.contains("meeting_info"))
				prefs.edit().remove("meeting_info").apply();
		}
		db.close();

	}    // Refresh Calendar

	/**
	 * Parses an iCalendar-style duration into milliseconds by summing the numbers before each unit
	 * letter. "PT1H30M" gives 5,400 s = 5,400,000 ms; "-PT15M" gives -900,000; "P1W" gives
	 * 604,800,000. Any other letter returns 0.
	 */
	private long parseDurationMillis(String duration) {
		// Duration format:
		// dur-value  = (["+"] / "-") "P" (dur-date / dur-time / dur-week)
		// dur-date   = dur-day [dur-time]
		// dur-time   = "T" (dur-hour / dur-minute / dur-second)
		// dur-week   = 1*DIGIT "W"
		// dur-hour   = 1*DIGIT "H" [dur-minute]
		// dur-minute = 1*DIGIT "M" [dur-second]
		// dur-second = 1*DIGIT "S"
		// dur-day    = 1*DIGIT "D"
		// eg: P1D=1day, P1W=1week, PT1H2M=1hour 2minute

		int sign = 1;

		int len = duration.length();
		if (len < 1)
			return 0;
		char c = duration.charAt(0);
		int pos = 0;
		if (c == '-') {
			sign = -1;
			pos++;
		} else if (c == '+') {
			pos++;
		}
		if (len < pos)
			return 0;
		c = duration.charAt(pos++);
		if (c != 'P')
			return 0;

		int t = 0;
		int t1 = 0;
		int d = 0;
		int h = 0;
		int m = 0;
		int s = 0;

		while (pos < len) {
			c = duration.charAt(pos);
			// Digits build up in t1 until a unit letter consumes them. Digits with no letter after
			// them are dropped, so "PT90" gives 0.
			if (c >= '0' && c <= '9') {
				t1 = t1 * 10 + (c - '0');
			} else if (c != 'T') {
				// it should be one of WHMSD; M is always read as minutes
				if (c == 'W') {
					t = t1;
				} else if (c == 'H') {
					h = t1;
				} else if (c == 'M') {
					m = t1;
				} else if (c == 'S') {
					s = t1;
				} else if (c == 'D') {
					d = t1;
				} else {
					return 0;
				}
				t1 = 0;
			}
			pos++;
		}

		// The sum is computed in int seconds and only widened to long for the final conversion to
		// milliseconds.
		s += t * 7 * 24 * 3600 + d * 24 * 3600 + h * 3600 + m * 60;
		s *= sign;
		return ((long) s) * 1000;
	}    // Duration to milli-second

	private static String getCalendarProviderUri() {
		// API level 8 and later use the com.android.calendar authority; older levels use
		// "calendar".
		return (Build.VERSION.SDK_INT >= 8) ? "content://com.android.calendar" : "content://calendar";
	}

	// Save selected calendar IDs to preferences
	static void saveSelectedCalendarIds(Context context, ArrayList<Integer> selectedIds) {
		// Stores the IDs joined by single spaces, for example [3, 7] as "3 7". A null or empty
		// list stores "", which loadSelectedCalendarIds reads as "no filter".
		Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		String value = "";
		if (selectedIds != null && !selectedIds.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<selectedIds.size(); i++) {
				sb.append(selectedIds.get(i).toString());
				if (i < selectedIds.size()-1) sb.append(" ");
			}
			Log.d("buzzoff2", "store calendar filter: " + sb.toString());
			value = sb.toString();
		}
		e.putString("calendarIds", value);
		e.apply();
	}    // Save selected calendar IDs

	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> getCalendarList(Context context) {
		HashMap<Integer, String> calendarList = new HashMap<Integer, String>();
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_DENIED) {
			return calendarList;
		}
		String[] projection = new String[] { Calendars._ID,
				Build.VERSION.SDK_INT >= 14 ? Calendars.CALENDAR_DISPLAY_NAME : "displayName",
				Calendars.OWNER_ACCOUNT };

		try {
			String calenderProviderURL = getCalendarProviderUri();
			Uri calendars = Uri.parse(calenderProviderURL + "/calendars");
			Uri.Builder builder = calendars.buildUpon();

			Cursor cursor = context.getContentResolver().query(builder.build(), projection,
					null, null, null);
			Log.v("buzzoff2", "calendars list size " + (cursor != null ? cursor.getCount() : 0));
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Columns are read by position, in the order of the projection array above.
					int id = cursor.getInt(0);
					String displayName = cursor.getString(1);
					// A calendar with no owner account is read as an empty owner.
					String sync = cursor.isNull(2) ? "" : cursor.getString(2);
					boolean selected = true;

					Log.v("buzzoff2", "calendars Id: " + id + ", Display Name: " + displayName + ", Selected: " + selected + ", Owner: "
							+ sync);
					if (! sync.contains("contacts@group.v.calendar")) { // Discard birthdays "Contact" calendar
						// Owners that do not end in gmail.com or google.com get their owner value
						// appended to the label, for example "Work" plus a space and the owner.
						if (!sync.endsWith("gmail.com") && !sync.endsWith("google.com"))
							displayName += " " + sync;
						calendarList.put(id, displayName);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			Log.e("ERROR", "Error in getCalendarList: " + e.toString());
		}
		Log.d("buzzoff2", "read calendars: "+calendarList);

		return calendarList;
	}    // Get calendar list when enabled

	/**
	 * Parses the space-separated IDs into a set, so duplicates collapse and the list order follows
	 * the HashSet, not the stored order. A token that is not a number throws NumberFormatException
	 * to the caller.
	 */
	public static ArrayList<Integer> loadSelectedCalendarIds(Context context) {
		Set<Integer> tmpSet = new HashSet<Integer>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String calIdStr = prefs.getString("calendarIds", "");
		if (calIdStr != null && !calIdStr.isEmpty()) {
			String[] calendarIds = calIdStr.split(" ");
			for (int i = calendarIds.length - 1; i >= 0; i--) {
				tmpSet.add(Integer.parseInt(calendarIds[i].trim()));
			}
		}
		ArrayList<Integer>  calendarList = new ArrayList<Integer>(tmpSet);

		return calendarList;
	}    // Load calendar IDs from preferences

	static void clearSelectedCalendarIds(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String calIdStr = prefs.getString("calendarIds", "");
		// Writes only when a selection exists. An empty value makes findNextMeeting query every
		// calendar, including calendars added later.
		if (!calIdStr.isEmpty()) {
			Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
			e.putString("calendarIds", "");
			e.apply();
		}
	}    // clear Calendar List, which select all calendars

	// Store the IDs of all calendars as the selection.
	static void selectAllCalendars(Context context) {
		// Saves an explicit list of today's calendars, so a calendar added afterwards is not
		// included until the selection is saved again.
		HashMap<Integer, String> calendarList = getCalendarList(context);
		saveSelectedCalendarIds(context, new ArrayList<Integer>(calendarList.keySet()));
	}    // Select All calendars

	// Calendar muting was turned off: drop the pending calendar instance.
	static void onCalendarDisabled(Context context) {
		DndDB db = new DndDB(context).open();
		db.clearInstance(DndDB.EventType.CALENDAR);
		db.close();
	}


	/**
	 * Treats every state other than COMPONENT_ENABLED_STATE_DISABLED, including the default state,
	 * as enabled. DONT_KILL_APP keeps the running process alive while the receiver is turned back
	 * on.
	 */
	public void updateComponentState(Context context, boolean disable) {
		ComponentName component = new ComponentName(context, this.getClass());
		boolean enabled = context.getPackageManager().getComponentEnabledSetting(component) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		// Only re-enables a disabled component
		if (!enabled) {
			Log.d("buzzoff2", this.getClass() + ".disable(false)");
			context.getPackageManager().setComponentEnabledSetting(component,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Nothing is scheduled when muting is switched off and the audio is not currently muted.
		if (prefs.getBoolean("dndEnable", false) == false && DndController.isAudioMuted(context) == false) {
			return;
		}
		if (prefs.getBoolean("calendarEnable", false) == false) {
			// With calendar muting off, a regular update is still scheduled with the delay value
			// 60.
			DndController.scheduleUpdate(context, 60);
			return;
		}
		long ts = System.currentTimeMillis();
		// Bursts of change broadcasts trigger a single update
		if (ts - lastReceiveTime >= 5000) {
			Log.d("buzzoff2", "calendar changed! " + intent.toUri(Intent.URI_INTENT_SCHEME));
			DndController.scheduleUpdate(context, 5);
		}
		lastReceiveTime = ts;
	}

}
