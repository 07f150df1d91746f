/*
 * Stores the app's mute state in an SQLite database with three tables: instance holds a row per
 * event type code with concrete start and end times in epoch milliseconds, repeat_events holds
 * weekly schedules as minute values plus a seven-bit day mask, and calls holds phone numbers with
 * timestamps. A caller constructs the object, calls open() before any other method and close()
 * when done. open() also runs the data migrations that DatabaseHelper.onUpgrade requests through
 * static flags. Weekly schedules flow from repeat_events through nextScheduledDay and
 * findScheduleForDay into refreshInstance, which writes a concrete instance with setInstanceTime.
 * The flags and context columns of instance record pause, cancel and end adjustments, and
 * setInstanceTime reads them to decide whether a refresh may overwrite the row.
 */
package com.talvivik.buzzoff2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;

public final class DndDB {
    
    /**
     * Each constant maps to the integer type column of instance through typeCode; for
     * repeat_events only DAY is special, stored as type 2, while NIGHT and every other value use
     * type 1.
     */
    public enum EventType { NIGHT, DAY, CALENDAR, NOW, CANCEL, OVERRIDE }
	// Logcat tag
	private final String logTag = "buzzoff2";

    /**
     * Static, so the context and the three flags below are shared by every DndDB; onUpgrade sets
     * the flags while open() is inside getWritableDatabase, and open() consumes and resets them
     * right after that call returns.
     */
    private static Context appContext;
    private static boolean upgradePending = false;
    private static boolean instanceTableReset = false;
    private static boolean dailyMigrationPending = false;
	// Database fields
	private SQLiteDatabase database;
	/**
	 * Both this helper and the database field stay null until open(); every query method uses the
	 * database field and close() uses this helper, so open() must be called first.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Only records the context; no database is opened here.
	 */
	public DndDB(Context context) {
		appContext = context;
	}

    /**
     * Converts the old events table into a timer instance and repeat_events rows. It reads rows
     * named 4 to 19 sorted by name as pairs of values: the first pair is compared against minutes
     * since Sunday 00:00 to rebuild a running timer, and the next seven pairs give one range per
     * day index 0 to 6. It runs from open() after onUpgrade rebuilt the instance table, so the
     * database field is already set for setInstanceTime and setSchedule.
     */
    private void migrateLegacyEvents(SQLiteDatabase db) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Cursor legacy = db.query(
                "events",
                new String[] { "name", "time" },
                "name >= 4 and name < 20 ORDER BY name",
                null, null, null, null);

        TimeRange[] days = new TimeRange[7];

        legacy.moveToFirst();
        final Calendar cal = Calendar.getInstance();
        // Minutes since Sunday 00:00 local time: Tuesday 08:30 gives (3 - 1) * 1440 + 8 * 60 + 30
        // = 3390.
        final int today = (cal .get(Calendar.DAY_OF_WEEK) - 1) * 24*60 + cal.get(Calendar.HOUR_OF_DAY)*60 +
                cal.get(Calendar.MINUTE);

        // The first pair is consumed before the loop, so the loop below reads the following seven
        // pairs.
        int dayStart = legacy.getInt(legacy.getColumnIndex("time"));
        legacy.moveToNext();
        int nightStart = legacy.getInt(legacy.getColumnIndex("time"));
        legacy.moveToNext();

        // A timer is recreated only when both values are positive and the current minute lies in
        // [first, second); its bounds are rebuilt in millis around the current minute, e.g. today
        // 3390 with values 3300 and 3450 gives now - 90 min to now + 60 min.
        if (dayStart > 0 && nightStart > 0 && dayStart <= today && nightStart > today) {
            long now = System.currentTimeMillis();
            // Drops the seconds so both rebuilt bounds land on whole minutes.
            now = now - now % 60000;
            long timerStart = now - (today - dayStart) * 60000;
            long timerEnd = now + (nightStart - today) * 60000;
            setInstanceTime(EventType.NOW, timerStart, timerEnd, 0, appContext.getString(R.string.mute_time_timer));
        }

        for (int i = 0; i < 7; i++) {
            dayStart = legacy.getInt(legacy.getColumnIndex("time"));
            legacy.moveToNext();
            nightStart = legacy.getInt(legacy.getColumnIndex("time"));
            legacy.moveToNext();
            // If either value of a pair is negative, both are negated, so (-420, 1320) becomes
            // (420, -1320).
            int sign = dayStart >= 0 && nightStart >= 0 ? 1 : -1;
            days[i] = new TimeRange(dayStart * sign, nightStart * sign);
        }
        legacy.close();

        // stopDayMute ends up true unless dayMuteEnable and dayEnable are both set; any converted
        // day row below forces it true, and when true the dayMuteEnable preference is switched off
        // at the end.
        boolean stopDayMute = prefs.getBoolean("dayMuteEnable", false);
        stopDayMute = stopDayMute && prefs.getBoolean("dayEnable", false);
        stopDayMute = !stopDayMute;

        // A mask of 127 covers all seven day bits, so every day and night row with any day bit is
        // deleted before the converted rows go in.
        clearScheduleDays(127, EventType.DAY);
        clearScheduleDays(127, EventType.NIGHT);

        // daysAcc collects the day bits already written; each unclaimed day that is not isUnset()
        // is grouped with every later day whose range matches it, so identical days share one row.
        // dayStart is reused as the group's mask, e.g. days 0, 2 and 4 give 0b10101 = 21.
        int daysAcc = 0;
        for (int i = 0; i < 7; i++) {
            if (!days[i].isUnset() ){
                if ((daysAcc & 1 << i) > 0) {
                    continue;
                }
                daysAcc = daysAcc | 1 << i;
                TimeRange cur = days[i];
                dayStart = 1 << i;
                for (int j = i + 1; j < 7; j++) {
                    if (days[j].matches(cur)) {
                        daysAcc = daysAcc | 1 << j;
                        dayStart = dayStart | 1 << j;
                    }
                }
                // Both values are reduced to a minute of the day and the night row gets the end on
                // the following day (plus 1440); when the start is not after the end it moves to
                // the following day too. (1380, 420) gives 1380 to 1860, and (60, 420) gives 1500
                // to 1860.
                int startMinute = cur.start % 1440;
                int endMinute = cur.end % 1440;
                if (startMinute <= endMinute) {
                    startMinute += 1440;
                }
                setSchedule(dayStart, startMinute, endMinute + 1440, EventType.NIGHT);
                Log.d(logTag, "converting night time, days="+Integer.toHexString(dayStart) + ": "+ startMinute + " to "+ (endMinute + 1440));
                // A day row is derived only when dayMuteEnable, nightEnable and dayEnable are all
                // set, and not for a group whose mask is exactly 96 (bits 5 and 6). It runs from
                // the second value to the first, on the night mask shifted one day later: 31
                // becomes 62, and bit 6 wraps to bit 0, so 64 becomes 1.
                if (prefs.getBoolean("dayMuteEnable", false) && prefs.getBoolean("nightEnable", false) &&
                        prefs.getBoolean("dayEnable", false)) {
                    if (dayStart != 96) { //Sat, Sun
                        startMinute = cur.end % 1440;
                        endMinute = cur.start % 1440;
                        if (startMinute > endMinute){
                            endMinute += 1440;
                        }

                        // move the days on by one, the last day wrapping round to the first
                        int mask = (dayStart << 1 | ((dayStart << 1 & 128) > 0 ? 1 : 0)) & ~128;
                        setSchedule(mask, startMinute, endMinute, EventType.DAY);
                        Log.d(logTag, "converting day time, days="+Integer.toHexString(mask) + ": "+ startMinute + " to "+ endMinute);
                        stopDayMute = true;
                    }
                }
            }
        }

        // Checked once after all groups; apply() writes the preference asynchronously.
        if (stopDayMute) {
            prefs.edit().putBoolean("dayMuteEnable", false).apply();
        }

        logRepeatEvents();
    }

    /**
     * Rebuilds repeat_events from the daily_events table kept by versions 5 and 6, with the same
     * grouping and night and day conversion as migrateLegacyEvents. Only rows with flag 0 are
     * read; the schedule is left untouched when the query throws SQLiteException, returns null or
     * matches no rows.
     */
    private final void migrateDailyEvents(SQLiteDatabase db) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Cursor daily;
        try {
            daily = db.query(
                    "daily_events",
                    new String[]{"name", "start", "end", "flag"},
                    "flag=0 ORDER BY name",
                    null, null, null, null);
            if (daily == null) {
                return;
            }
            // An empty result is closed before returning; the SQLiteException path, such as for an
            // absent table, returns before any schedule is cleared.
            if (daily.getCount() == 0) {
                daily.close();
                return;
            }
        } catch (SQLiteException e) {
            return;
        }
        logRepeatEvents();

        final Calendar cal = Calendar.getInstance();
        final int today = (cal.get(Calendar.DAY_OF_WEEK) - 1) * 24*60 + cal.get(Calendar.HOUR_OF_DAY)*60 +
                cal.get(Calendar.MINUTE);
        TimeRange[] days = new TimeRange[7];

        daily.moveToFirst();
        do {
            final int start = daily.getInt(daily.getColumnIndex("start"));
            final int end = daily.getInt(daily.getColumnIndex("end"));
            final int tagStart = daily.getInt(daily.getColumnIndex("name"));
            // name / 2 - 3 maps 6, 8, ..., 18 to day indexes 0 to 6 (12 gives 3), so names must
            // lie between 6 and 19, and all seven indexes must be filled because the loops below
            // read every entry.
            int tag = tagStart/2 - 3;
            days[tag] = new TimeRange(start, end);
        } while (daily.moveToNext());

        daily.close();

        for (int i = 0; i < 7; i++) {
            Log.d(logTag, "recoved day "+i+": "+days[i].start+"-"+days[i].end);
        }

        // From here the conversion matches migrateLegacyEvents, including clearing both schedule
        // types and the dayMuteEnable handling.
        boolean stopDayMute = prefs.getBoolean("dayMuteEnable", false);
        stopDayMute = stopDayMute && prefs.getBoolean("dayEnable", false);
        stopDayMute = !stopDayMute;

        clearScheduleDays(127, EventType.DAY);
        clearScheduleDays(127, EventType.NIGHT);

        // Same grouping as in migrateLegacyEvents, with dayMask holding the group's day bits.
        int daysAcc = 0;
        for (int i = 0; i < 7; i++) {
            if (!days[i].isUnset() ){
                if ((daysAcc & 1 << i) > 0) {
                    continue;
                }
                daysAcc = daysAcc | 1 << i;
                TimeRange cur = days[i];
                int dayMask = 1 << i;
                for (int j = i + 1; j < 7; j++) {
                    if (days[j].matches(cur)) {
                        daysAcc = daysAcc | 1 << j;
                        dayMask = dayMask | 1 << j;
                    }
                }
                int startMinute = cur.start % 1440;
                int endMinute = cur.end % 1440;
                if (startMinute <= endMinute) {
                    startMinute += 1440;
                }
                setSchedule(dayMask, startMinute, endMinute + 1440, EventType.NIGHT);
                Log.d(logTag, "converting night time, days="+Integer.toHexString(dayMask) + ": "+ startMinute + " to "+ (endMinute + 1440));
                if (prefs.getBoolean("dayMuteEnable", false) && prefs.getBoolean("nightEnable", false) &&
                        prefs.getBoolean("dayEnable", false)) {
                    if (dayMask != 96) { //Sat, Sun
                        startMinute = cur.end % 1440;
                        endMinute = cur.start % 1440;
                        if (startMinute > endMinute){
                            endMinute += 1440;
                        }

                        // move the days on by one, the last day wrapping round to the first
                        int mask = (dayMask << 1 | ((dayMask << 1 & 128) > 0 ? 1 : 0)) & ~128;
                        setSchedule(mask, startMinute, endMinute, EventType.DAY);
                        Log.d(logTag, "converting day time, days="+Integer.toHexString(mask) + ": "+ startMinute + " to "+ endMinute);
                        stopDayMute = true;
                    }
                }
            }
        }

        if (stopDayMute) {
            prefs.edit().putBoolean("dayMuteEnable", false).apply();
        }

        logRepeatEvents();
    }

    /**
     * Returns the day index (0 = Sunday, as refreshInstance adds it to Sunday 00:00) of the first
     * schedule row of the type that ends 1 to 1440 minutes after offset, searching seven days from
     * the day before offset's day, or -1. offset is minutes since Sunday 00:00; a negative offset
     * means now.
     */
    private int nextScheduledDay(int offset, EventType eventType) {
        int day;
        if (offset < 0) {
            final Calendar cal = Calendar.getInstance();
            offset = (cal.get(Calendar.DAY_OF_WEEK) - 1) * 24*60 + cal.get(Calendar.HOUR_OF_DAY)*60 +
                    cal.get(Calendar.MINUTE);
            // Yesterday's index: Monday (DAY_OF_WEEK 2) gives 0, so a night that began yesterday
            // and ends this morning is tested first.
            day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        } else {
            day = ((offset / 1440) + 6) % 7;
        }
        int next = -1;
        int idx = 0;
        while (idx < 7) {
            MuteEvent event = findScheduleForDay((day + idx) % 7, eventType);
            // End of that day's row in minutes from Sunday 00:00: its end plus getMode times 1440,
            // e.g. day 0 with end 1860 gives 1860, which is Monday 07:00.
            int time = ((int) event.getEndMillis()) + event.getMode()*60*24;
            // findScheduleForDay sets flags to the matched row's mask, and only nonzero flags are
            // tested. Adding a week keeps time - offset positive before the modulo. Monday 02:00
            // is offset 1560: day 0 with end 1860 gives (11940 - 1560) % 10080 = 300, so index 0
            // is returned.
            if (event.getFlags() != 0) {
                time += 1440*7;
                final int diff = (time - offset) % (1440*7);
                if (diff <= 1440 && diff > 0) {
                    next = day + idx;
                    break;
                }
            }
            idx++;
        }
        if (next == -1) {
            return -1;
        }
        return next != 7? next : 0;
    }

    /**
     * Returns the live row of a type code, the one with flags >= 0 whose end is still ahead,
     * earliest end first, or MuteEvent.NONE. Cancelled (-2) and cleared (-1) rows are excluded, as
     * are seed rows whose flags column is still NULL, since NULL >= 0 is not true in SQL.
     */
    private MuteEvent findInstance(int type) {
        final long now = System.currentTimeMillis();
        Cursor cursor = database.query("instance", new String[]{"type", "start", "end", "flags"},
                "type == " + type + " and flags>= 0 AND end > " + now + " ORDER BY end ASC",
                null, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return MuteEvent.NONE;
        }

        cursor.moveToFirst();
        long begin = cursor.getLong(cursor.getColumnIndex("start"));
        long end = cursor.getLong(cursor.getColumnIndex("end"));
        cursor.close();
        return new MuteEvent(type, begin, end);
    }

	/**
	 * Builds this week's night occurrence for a day index: the first type 1 row whose mask has
	 * that bit gives start and end minutes, turned into millis and offset by day days from Sunday
	 * 00:00 of the current week. Days outside 0..6 and an empty table give NONE; if no row covers
	 * the day, start and end both stay at the week start.
	 */
	private final MuteEvent getRepeatInstance(int day) {
		if (day < 0 || day > 6) {
			return MuteEvent.NONE;
		}

		Cursor cursor = database.query("repeat_events", new String[]{"type", "start", "end", "cycle_mask"},
				"type = 1", null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			long startMinutes = 0;
			long endMinutes = 0;
			cursor.moveToFirst();
			do {
				int mask = cursor.getInt(cursor.getColumnIndex("cycle_mask"));
				if ((mask & 1<<day) > 0 ) {
					// These int products stay in range: day 6 gives 518400000 ms and an end of
					// 2880 minutes gives 172800000 ms.
					int dayMillis = day*24*60*60000;
					startMinutes = cursor.getInt(cursor.getColumnIndex("start")) * 60000 + dayMillis;
					endMinutes = cursor.getInt(cursor.getColumnIndex("end")) * 60000 + dayMillis;
					cursor.close();
					break;
				}
			} while (cursor.moveToNext());
			cursor.close();

			final Calendar cal = Calendar.getInstance();
			final int thisDay = cal.get(Calendar.DAY_OF_WEEK);
			Time weekStart = new Time();
			weekStart.setToNow();
			weekStart.minute = 0;
			weekStart.second = 0;
            // Same computation as weekStartMillis.
            long weekOffset = weekStart.toMillis(true) - (long) weekStart.hour*60*60000 - (long) (thisDay - 1)*24*60*60000;
			startMinutes += weekOffset;
			endMinutes += weekOffset;
			// An end before the start is logged and shifted by a week: on Sunday the start moves
			// back, on other days the end moves forward.
			if (endMinutes < startMinutes) {
                Log.e(logTag, "getNightTimeInstance err: " + startMinutes + "-" + endMinutes);
                if (thisDay == Calendar.SUNDAY) {
                    startMinutes -= (long) 1440*7*60000;
                } else {
                    endMinutes += (long) 1440*7*60000;
                }
			}
			return new MuteEvent(day, startMinutes, endMinutes);
		}
		return MuteEvent.NONE;
	}

	/**
	 * Type codes of the instance table; onCreate and onUpgrade seed rows only for the codes of
	 * NIGHT, DAY, CALENDAR, NOW and CANCEL.
	 */
	private int typeCode(EventType eventType) {
        int type;
        switch (eventType) {
            case NIGHT: {
                type = 4;
                break;
            }
            case DAY: {
                type = 2;
                break;
            }
            case CALENDAR: {
                type = 6;
                break;
            }
            case NOW: {
                type = 8;
                break;
            }
            case CANCEL: {
                type = 10;
                break;
            }
            case OVERRIDE: {
                type = 12;
                break;
            }
            default: {
                type = 0;
                break;
            }
        }
        return type;
    }

    /**
     * Sunday 00:00 of the current week in local time: with minutes and seconds zeroed, the hour
     * and (DAY_OF_WEEK - 1) days are subtracted, so Wednesday 14:37 gives 14:00, then Wednesday
     * 00:00, then Sunday 00:00.
     */
    private long weekStartMillis() {
        final Calendar cal = Calendar.getInstance();
        final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        Time thisWeek = new Time();
        thisWeek.setToNow();
        thisWeek.minute = 0;
        thisWeek.second = 0;
        return thisWeek.toMillis(true) - (long) thisWeek.hour*60*60000 - (long) (dayOfWeek - 1)*24*60*60000;
    }

    /**
     * Opens database dnd_data at schema version 7; getWritableDatabase in open() triggers onCreate
     * for a new file or onUpgrade for an older one.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "dnd_data", null, 7);
            // Overwrites the shared static context with the one passed here.
            appContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE instance (_id integer primary key, type integer, flags integer, context integer, info string,start integer, end integer);");
            // One placeholder row per type code with start and end -1 and NULL flags; later writes
            // only update instance rows by type and never insert, so a type can hold an instance
            // only if its row exists.
            database.execSQL("INSERT INTO instance (type, start, end) VALUES (4,-1,-1)");
            database.execSQL("INSERT INTO instance (type, start, end) VALUES (2,-1,-1)");
            database.execSQL("INSERT INTO instance (type, start, end) VALUES (6,-1,-1)");
            database.execSQL("INSERT INTO instance (type, start, end) VALUES (8,-1,-1)");
            database.execSQL("INSERT INTO instance (type, start, end) VALUES (10,-1,-1)");

            // Schedule rows: type 1 for night and 2 for day, start and end in minutes where values
            // of 1440 and more fall on the next day, and cycle_mask with one bit per day index 0
            // to 6.
            database.execSQL("CREATE TABLE repeat_events (_id integer primary key autoincrement, type integer NOT NULL, start integer, end integer, cycle_len integer default 0, cycle_mask integer default 0, cycle_start integer default 0, profile integer NOT NULL, tag integer default 0, flag integer);");
            // default night times for weekdays and for the weekend
            database.execSQL("INSERT INTO repeat_events (type, start, end, cycle_len, cycle_mask, cycle_start, profile) VALUES (1,1350,1860,7,31,0,1)");
            // Mask 31 covers indexes 0 to 4 with 1350 to 1860, i.e. 22:30 to 07:00 the next day;
            // mask 96 covers indexes 5 and 6 with 1380 to 1980, i.e. 23:00 to 09:00.
            database.execSQL("INSERT INTO repeat_events (type, start, end, cycle_len, cycle_mask, cycle_start, profile) VALUES (1,1380,1980,7,96,0,1)");

            database.execSQL("CREATE TABLE calls (_id integer primary key, phone text, time integer);");
        }

        /**
         * Only logs; the tables are left as they are.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(logTag, "onDowngrade from "+oldVersion+" to "+newVersion);
        }

        /**
         * Applies each step whose threshold the old version falls under; the data migrations
         * themselves are deferred to open() through the static flags set here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(logTag, "Upgrading the database from " + oldVersion + " to " + newVersion);

            if (oldVersion < 2) {
                Log.d(logTag, "Adding calls_table");
                try {
                    db.execSQL("CREATE TABLE calls (_id integer primary key, phone text, time integer);");
                } catch (Exception e) {
                    Log.e("ERROR", e.toString());
                }
            }

            // Below version 5 the instance table is rebuilt and daily_events dropped; each DROP is
            // wrapped so an absent table only logs.
            if (oldVersion < 5) {
                // drop and recreate instance table
                try {
                    db.execSQL("DROP TABLE instance");
                } catch (SQLException e) {
                    Log.d(logTag, "error deleting previous copy of version " + newVersion + " tables");
                }
                try {
                    db.execSQL("DROP TABLE daily_events");
                } catch (SQLException e) {
                    Log.d(logTag, "error deleting previous copy of version " + newVersion + " tables");
                }

                db.execSQL("CREATE TABLE instance (_id integer primary key, type integer, flags integer, context integer, info string,start integer, end integer);");
                db.execSQL("INSERT INTO instance (type, start, end) VALUES (4,-1,-1)");
                db.execSQL("INSERT INTO instance (type, start, end) VALUES (2,-1,-1)");
                db.execSQL("INSERT INTO instance (type, start, end) VALUES (6,-1,-1)");
                db.execSQL("INSERT INTO instance (type, start, end) VALUES (8,-1,-1)");
                db.execSQL("INSERT INTO instance (type, start, end) VALUES (10,-1,-1)");

                // Makes open() run migrateLegacyEvents.
                instanceTableReset = true;
            } else if (oldVersion == 5) {
                // From version 5 only the night and day placeholder rows are reset to -1.
                db.execSQL("DELETE FROM instance WHERE type = 4");
                db.execSQL("DELETE FROM instance WHERE type = 2");
                db.execSQL("INSERT INTO instance (type, start, end) VALUES (4,-1,-1)");
                db.execSQL("INSERT INTO instance (type, start, end) VALUES (2,-1,-1)");
            }

            // Versions 5 and 6 still have daily_events, which open() converts through
            // migrateDailyEvents.
            if (oldVersion >= 5) {
                dailyMigrationPending = true;
            }

            if (oldVersion < 7) {
                // v7 repeat_events table needed
                db.execSQL("CREATE TABLE if not exists repeat_events (_id integer primary key autoincrement, type integer NOT NULL, start integer, end integer, cycle_len integer default 0, cycle_mask integer default 0, cycle_start integer default 0, profile integer, tag integer default 0, flag integer);");
            }

            // Set on every upgrade, so open() always runs upgradeV5Prefs and sets the alarm
            // afterwards.
            upgradePending = true;
        }
    }

	/**
	 * Opens or creates the database and, after an upgrade in this process, runs the pending
	 * migrations once, calls DndController.upgradeV5Prefs and calls DndController.setAlarm with 20
	 * and the end of the current or next instance when isActive() holds, otherwise 15 seconds from
	 * now. Returns this for chaining.
	 */
	public DndDB open() {
		dbHelper = new DatabaseHelper(appContext);
        database = dbHelper.getWritableDatabase();
        if (upgradePending) {
            if (instanceTableReset) {
                migrateLegacyEvents(database);
            }
            // Flags are reset even when their migration did not run, so one upgrade triggers the
            // work only once.
            instanceTableReset = false;
            if (dailyMigrationPending) {
                migrateDailyEvents(database);
            }
            dailyMigrationPending = false;
            upgradePending = false;
            DndController.upgradeV5Prefs(appContext);
            MuteEvent event = getCurrentOrNextInstance(false);
            DndController.setAlarm(appContext, 20, event.isActive() ? event.getEndMillis() :
                    System.currentTimeMillis() + (long) 15*1000);
        }
		return this;
	}


	/**
	 * Looks up rows of the type with exactly these start and end minutes. Each match yields an
	 * event whose flags are the row's mask and whose first constructor argument is the index of
	 * the lowest day bit not in the mask (0x1C gives 0; a full 127 leaves -1 on the first row).
	 * With several matches the last row wins; none gives NONE.
	 */
	public final MuteEvent getScheduleByTime(int startMin, int endMin, EventType eventType) {
		int dayMask = 0;
		
		MuteEvent sch = MuteEvent.NONE;
		int type = (eventType == EventType.DAY ? 2 : 1);
		Cursor cursor = database.query("repeat_events", new String[] { "type", "start", "end", "cycle_mask"},
				"type = " + type +
						" and start=" + startMin +
						" and end=" + endMin,
				null, null, null, null);
		int day = -1;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					dayMask = cursor.getInt(cursor.getColumnIndex("cycle_mask"));
					int i = 0;
					while (i < 7) {
						int d = 1 << i;
						if ((dayMask & d) == 0) {
							day = i;
							break;
						}
						i++;
					}
					sch = new MuteEvent(day, startMin, endMin);
					sch.setFlags(dayMask);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		if (!sch.equals(MuteEvent.NONE)) {
            Log.d(logTag, "getScheduleByTime(" +
					day +
					", "+(eventType == EventType.DAY ? "day" : "night")+"): day_mask=0x"+Integer.toHexString(
					sch.getFlags()));
		}
		return sch;
	}
	
	public final MuteEvent getInstance(EventType eventType) {
		final int type = typeCode(eventType);
        return findInstance(type);
	}

    /**
     * Picks the instance in force: among rows with flags >= 0 and start <= now < end, the highest
     * type code wins (CANCEL 10, NOW 8, CALENDAR 6, NIGHT 4, DAY 2), and nowOnly skips that top
     * row for the next one. If none is taken, the earliest upcoming row (start > now, ties to the
     * higher code) is returned, else NONE.
     */
    public final MuteEvent getCurrentOrNextInstance(boolean nowOnly) {
        long now = System.currentTimeMillis();
        logInstances();
        Cursor c = database.query("instance", new String[] { "type", "start", "end", "flags" },
                "flags>= 0 AND start <= " + now + " AND end > " + now + " ORDER BY type DESC",
                null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            if (nowOnly) {
                // With a single active row this passes the end, and the method falls through to
                // the upcoming query.
                c.moveToNext();
            }
            if (!c.isAfterLast()) {
                int type = c.getInt(c.getColumnIndex("type"));
                long start = c.getLong(c.getColumnIndex("start"));
                long end = c.getLong(c.getColumnIndex("end"));
                c.close();
                return new MuteEvent(type, start, end);
            }
        }
        c.close();
        c = database.query("instance", new String[] { "type", "start", "end", "flags" },
                        "flags>= 0 AND start > " + now + " ORDER BY start ASC, type DESC",
                null, null, null, null);
        if(c.getCount() > 0) {
            c.moveToFirst();
            int type = c.getInt(c.getColumnIndex("type"));
            long start = c.getLong(c.getColumnIndex("start"));
            long end = c.getLong(c.getColumnIndex("end"));
            c.close();
            return new MuteEvent(type, start, end);
        }
        c.close();
        return MuteEvent.NONE;
    }

    /**
     * Counts call records for the number at or after time, where time 0 means the last ten
     * minutes. A null number or one shorter than three characters counts 0. The number is passed
     * as a bound argument; time is concatenated into the clause.
     */
    public final int countRecentCalls(String phoneNum, long time) {
        if (time == 0) {
            time = System.currentTimeMillis() - 10 * 60 * 1000;
        }
        int count = 0;
        if (phoneNum != null && phoneNum.length() >= 3) {

            final Cursor cursor = database.query("calls", new String[] { "phone", "time" },
                    "phone = ? and time >= " + time,
                    new String[] { phoneNum }, null, null, null);
            if(cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }
        if (count < 0) {
            count = 0;
        }
        return count;
    }

    /**
     * Gives the next night occurrence in millis. The occurrence of the day chosen by
     * nextScheduledDay is returned as is when isActive() is false; otherwise the following day's
     * occurrence is used, returned when it starts in the future, or moved one week later when its
     * start is at most a week past. Anything else gives NONE.
     */
    public final MuteEvent getNextInstance() {
        int nextDay = nextScheduledDay(-1, EventType.NIGHT);
        if (nextDay >= 0) {
            MuteEvent nightDay = getRepeatInstance(nextDay);

            if (!nightDay.isActive()) {
                return nightDay;
            }

            // The mode of a repeat instance is its day, so the next night is the day after it.
            int startDay = (nightDay.getMode() + 1) % 7;
            nightDay = getRepeatInstance(startDay);

            if (nightDay.getStartMillis() > System.currentTimeMillis()) {
                return nightDay;
            }
            // getRepeatInstance works in this week's frame, so an occurrence that already started
            // is pushed into next week.
            if (System.currentTimeMillis() - nightDay.getStartMillis() <= (long) 1440*7*60000) {
                long start = nightDay.getStartMillis() + (long) 1440*7*60000;
                long end = nightDay.getEndMillis() + (long) 1440*7*60000;
                return new MuteEvent(nightDay.getMode() * 2 + 6, start, end);
            }
        }
        return MuteEvent.NONE;
    }

	/**
	 * Marks the live row cancelled: flags -2 hides it from findInstance and
	 * getCurrentOrNextInstance, and context keeps its start so setInstanceTime refuses to re-arm
	 * that same occurrence once it has begun. No live row means no change.
	 */
	public final void cancelInstance(int type) {
		Log.d(logTag, "setEventInstanceCancel("+type+")");
        MuteEvent mute = findInstance(type);
		if (!MuteEvent.NONE.equals(mute)) {
			long startms = mute.getStartMillis();
			ContentValues values = new ContentValues();
			values.put("flags", -2);
			values.put("context", startms);
			database.update("instance", values, "type = " + type, null);
		}
	}
	/**
	 * Stores a schedule for the days bits, merged with any row of the same type, start and end. A
	 * night row 1380-1860 with mask 31 plus a call for days 96 at 1380-1860 gives days 127;
	 * clearScheduleDays then strips all seven bits, deleting every night row, and one row with
	 * mask 127 is inserted.
	 */
	public final void setSchedule(int days, int startMinute, int endMinute, EventType eventType) {
		MuteEvent mute = getScheduleByTime(startMinute, endMinute, eventType);
		if (!mute.equals(MuteEvent.NONE)) {
			days = days | mute.getFlags();
		}
		int databaseCode = eventType == EventType.DAY ? 2 : 1;
		// Clearing uses the merged days, so the merged row's old copy goes away along with those
		// bits in any other row of the type.
		clearScheduleDays(days, eventType);
		
		ContentValues values = new ContentValues();
		// Start and end values of 2880 and above are taken modulo 2880.
		if (startMinute >= 2880) {
			startMinute = startMinute % 2880;
		}

		if (endMinute >= 2880) {
			endMinute = endMinute%2880;
		}
		
		Log.d(logTag, "setScheduleTime("+eventType+") days=0x"+
                Integer.toHexString(days)+" for "+startMinute+"-"+endMinute);
		values.put("type", databaseCode);
		values.put("start", startMinute);
		values.put("end", endMinute);
		values.put("cycle_len", 7);
		// Only the seven day bits are kept.
		values.put("cycle_mask", days & 127);
		values.put("cycle_start", 0);
		values.put("profile", databaseCode);
		// tag is the index of the lowest set day bit, e.g. 96 gives 5; an empty mask gives 0.
		// getScheduleByTag sorts on this column.
		int tag = 0;
		while (tag < 7) {
			if ((days & 1<<tag) <= 0) {
				tag++;
			} else {
				break;
			}
		}
		if (tag >= 7) {
			tag = 0;
		}
		values.put("tag", tag);
		database.insert("repeat_events", null, values);
	}
	/**
	 * Pauses the live row until millis. If it ends before millis it is cancelled as in
	 * cancelInstance; otherwise its start becomes millis with flags 1 and its end as context, so
	 * findInstance still sees it, getCurrentOrNextInstance treats it as upcoming, and
	 * setInstanceTime ignores a refresh with the same end before millis.
	 */
	public final void pauseInstance(int type, long millis) {
        Log.d(logTag, "setEventInstancePause("+type+")");
        MuteEvent mute = findInstance(type);
		if (!MuteEvent.NONE.equals(mute)) {
			final ContentValues values = new ContentValues();
			
			long end = mute.getEndMillis();
			long start;
			
			if (end < millis) {
				values.put("flags", -2);
				values.put("context", mute.getStartMillis());
			} else {
				end = mute.getEndMillis();
				start = millis;
				values.put("start", start);
				values.put("end", end);
				values.put("flags", 1);
				values.put("context", end);
			}
			database.update("instance", values, "type = " + type, null);
		}
	}

    /**
     * Removes the days bits from every schedule row of the type: a row left with other bits keeps
     * them, a row left with none is deleted, a row sharing no bit is untouched, e.g. days 3 turns
     * mask 31 into 28. Updates and deletes match type and old mask, so rows with that same mask
     * change together.
     */
    public final void clearScheduleDays(int days, EventType eventType) {
        final int type = eventType == EventType.DAY ? 2 : 1;

        Log.d(logTag, "clearScheduleDays("+eventType+") days=0x" + Integer.toHexString(days));
        final Cursor cursor = database.query("repeat_events", new String[] { "type", "cycle_mask" },
               "type = " + type, null, null, null, null);
        
        if (cursor.getCount() > 0) {
        	cursor.moveToFirst();
            do {
            	int mask = cursor.getInt(cursor.getColumnIndex("cycle_mask"));
            	int cleared = mask & days;
            	if (cleared > 0) {
            		Log.d(logTag, "clearing (" +type + ") days: mask=0x"+Integer.toHexString(cleared));
            		int unclaimed = ~days;
            		int newMask = mask & unclaimed;
            		if (newMask > 0) {
            			ContentValues value = new ContentValues();
            			value.put("cycle_mask", newMask);
                		database.update("repeat_events", value,
                			"type=" + type + " and cycle_mask=" + mask, null);
            		} else {
                		database.delete("repeat_events",
                				"type=" + type + " and cycle_mask=" + mask, null);
            		}
            	}
            } while (cursor.moveToNext());
        }
        cursor.close();
    }


	/**
	 * Reverses cancelInstance or pauseInstance: flags -2 or 1 go back to 0 with context 0, and a
	 * paused row whose start is still ahead gets start now, so it resumes at once. Other flag
	 * values are left alone.
	 */
	public final void uncancelInstance(int type) {
        Log.d(logTag, "uncancelEventInstance("+type+")");
		Cursor cursor = database.query("instance", new String[] { "type", "start", "end", "flags" },
				"type = " + type,
				null, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		
		cursor.moveToFirst();
		int flag = cursor.getInt(cursor.getColumnIndex("flags"));
		long start = cursor.getLong(cursor.getColumnIndex("start"));
		cursor.close();
		if (flag == -2 || flag == 1) {
			final ContentValues values = new ContentValues();
			
			if (start > System.currentTimeMillis() && flag == 1) {
				values.put("start", System.currentTimeMillis());
			}
			values.put("flags", 0); // enable
			values.put("context", 0);
			database.update("instance", values, "type = " + type, null);
		}
	}
	
	/**
	 * Clears instances that are in force now but carry impossible bounds, then rewrites schedule
	 * rows whose minutes are out of shape. Active rows are read highest type first; each block
	 * checks the next cursor row and acts only when its type is the expected one.
	 */
	public final void repairInstances(Context context, boolean packageRebuilt, boolean nightTimeEnabled) {
        long now = System.currentTimeMillis();
        Cursor cursor = database.query("instance", new String[] { "type", "start", "end" },
                "start <= " + now + " and end > " + now + " ORDER BY type DESC",
                        null, null, null, null);
        int start_col = cursor.getColumnIndex("start");
        int end_col = cursor.getColumnIndex("end");
        int type_col = cursor.getColumnIndex("type");
       
        cursor.moveToFirst();
        
        if (!cursor.isAfterLast() && cursor.getInt(type_col) == 10) {
            long start = cursor.getLong(start_col);
            long end = cursor.getLong(end_col);
            // Given the query's start <= now < end, this keep condition fails only for a negative
            // start, e.g. start -1 with an end ten minutes ahead clears the row.
            if (!((start < 0) ^ (end < 0)) && !(start == end && start >= 0) &&
            		(now < end || end < 0)) {
            } else {
        		clearInstance(EventType.CANCEL);
                Log.w(logTag, "cleared orphaned cancel event, "+ start + " " + end);
            }
        }
        
        // The cursor advances here whether or not the previous block matched its type.
        cursor.moveToNext();
        if (!cursor.isAfterLast() && cursor.getInt(type_col) == 6) {
            long start = cursor.getLong(start_col);
            long end = cursor.getLong(end_col);
            if (!((start < 0) ^ (end < 0)) && !(start == end && start >= 0) &&
            		(now < end || end < 0)) {
            } else {
        		clearInstance(EventType.CALENDAR);
                Log.w(logTag, "cleared orphaned calendar event, "+ start + " " + end);
            }
        }
        
        cursor.moveToNext();
        if (!cursor.isAfterLast() && cursor.getInt(type_col) == 8) {
            long begin = cursor.getLong(start_col);
            long end = cursor.getLong(end_col);
            if (begin >= 0 && end >= 0) {
                if (begin == end || begin > now || now > end) {
                	clearInstance(EventType.NOW);
                    Log.w(logTag, "cleared completed quick event");
                }
            }
            if (!((begin < 0) ^ (end < 0)) && !(begin == end && begin >= 0) &&
            		(now < end || end < 0)) {
            } else {
        		clearInstance(EventType.NOW);
                Log.w(logTag, "cleared orphaned quick event");
            }
        }
        
        cursor.moveToNext();
        if (!cursor.isAfterLast() && cursor.getInt(type_col) == 4) {
            long start = cursor.getLong(start_col);
            long end = cursor.getLong(end_col);
            if (((start < 0) ^ (end < 0)) || (start > 0) ^ !nightTimeEnabled) {
            	clearInstance(EventType.NIGHT);
                Log.w(logTag, "cleared orphaned night event");
            }
        }

		cursor.close();
		// Night rows whose mask has no day bit are dropped before the scan.
		database.delete("repeat_events", "type=1 and cycle_mask=0", null);
		int checkCount;
		checkCount = 0;
		boolean done = false;
		// Each pass rereads repeat_events and rewrites at most one row, since setSchedule changes
		// the table under the cursor; a pass that reaches the end without a rewrite ends the loop,
		// as do a null, empty or failing query.
		while (!done) {
            try {
                cursor = database.query("repeat_events", new String[]{"type", "start", "end", "cycle_mask"},
                        null, null,
                        null, null, null);
                if (cursor == null) {
                    break;
                }
                if (cursor.getCount() == 0 ) {
                    cursor.close();
                    break;
                }
            } catch (SQLiteException e) {
                break;
            }

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					int dayMask = cursor.getInt(cursor.getColumnIndex("cycle_mask"));
					int start = cursor.getInt(cursor.getColumnIndex("start"));
					int end = cursor.getInt(cursor.getColumnIndex("end"));
					// A row is rewritten when a bound exceeds 2880, the span exceeds a day either
					// way, or both bounds lie within the first day. Night 1350-1860 passes
					// untouched; day 600-1020 is reduced, judged a valid day and skipped; 60-420
					// becomes night 1500-1860.
					if (start > 2880 || end > 2880 || end - start > 1440 || start - end > 1440 ||
							start <= 1440 && end <= 1440) {
						start = start % 1440;
						end = end % 1440;
						// After reduction a start past the end is read as a night crossing
						// midnight, e.g. 1380-420 becomes 1380-1860.
						if (start > end) {
							end += 1440;
							type = 1;
						} else if (start > 240 || end > 720) {
							// continue goes to the do-while's moveToNext test, so the scan moves
							// on to the next row.
							if (type == 2 && start > 360 && start < 900 && end > start) {
								// a valid day time, nothing to fix
								continue;
							}
						} else {
							end += 1440;
							start += 1440;
							type = 1;
						}

						setSchedule(
								dayMask, start, end, (type == 1 ? EventType.NIGHT : EventType.DAY)
						);
						Log.d(logTag, "fixing "+type+" time, days="+
								Integer.toHexString(dayMask)+": "+ start + " to "+ (end));
						// Leaves the scan after one rewrite so the next pass rereads the table.
						break;
					}
				} while (cursor.moveToNext());

				// after a fix the table is read again, at most 7 times
				if (cursor.isAfterLast() || ++checkCount > 7) {
					done = true;
				}
			}
			cursor.close();
		}

		logRepeatEvents();
	}

	/**
	 * Moves the end of the live row to millis, records whether it grew (flags 3) or shrank (4) and
	 * keeps the start in context; setInstanceTime reads both to keep the adjusted end from being
	 * overwritten by a refresh of the same occurrence.
	 */
	public final void setInstanceEnd(int type, long millis) {
        Log.d(logTag, "setEventInstanceAdjustEnd("+type+")");
        MuteEvent instance = findInstance(type);
		if (!MuteEvent.NONE.equals(instance)) {
			long startms = instance.getStartMillis();
			ContentValues values = new ContentValues();
			
			values.put("end", millis);
			values.put("flags", instance.getEndMillis() < millis ? 3 : 4);
			values.put("context", startms);
			database.update("instance", values, "type = " + type, null);
		}
	}

    /**
     * Writes start, end, flags, context and note into the row of the type's code. The current row
     * is read first: when the new event equals it (MuteEvent.equals) nothing is written, and the
     * old flags and context decide whether a pause, cancel or end adjustment still protects it.
     * Otherwise context becomes 0 except in the cases below, and an empty note gets the type's
     * default label.
     */
    public final void setInstanceTime(EventType eventType, long start, long end, int flags, String info) {
        final int type = typeCode(eventType);

        Log.d(logTag, "setEventInstanceTime("+type+", " + start + "-" + end + ")");

        long new_context = 0;
        long now = System.currentTimeMillis();

        Cursor cursor = database.query("instance", new String[] { "type", "start", "end", "flags", "context" },
                "type == " + type + " ORDER BY end ASC",
                null, null, null, null);

        long old_context = 0;
        MuteEvent oldInstance;
        int count = cursor.getCount();
        long old_flags = 0;
        if (count > 0){
            cursor.moveToFirst();
            oldInstance = new MuteEvent(type,
                    cursor.getLong(cursor.getColumnIndex("start")),
                    cursor.getLong(cursor.getColumnIndex("end")));
            old_context = cursor.getLong(cursor.getColumnIndex("context"));
            old_flags = cursor.getLong(cursor.getColumnIndex("flags"));
            cursor.close();
        } else {
            cursor.close();
            oldInstance = MuteEvent.NONE;
        }

        MuteEvent instance = new MuteEvent(type, start, end);
        if (info != null && !info.isEmpty()) {
            instance.setNote(info);
        }

        if (oldInstance.equals(instance)) {
            return;
        }

        // Cancelled (-2): the occurrence whose start is saved in context is not re-armed once it
        // has begun; a different start replaces the cancelled row.
        if (old_flags == -2) {
            if (old_context == instance.getStartMillis()) {
                if (now >= instance.getStartMillis()) {
                    return;
                }
            }
        } else if (old_flags == 1) {
            // Paused (1): while the stored start, the end of the pause, is still ahead, a refresh
            // with the same end is ignored.
            if (old_context == instance.getEndMillis()) {
                if (now < oldInstance.getStartMillis()) {
                    return;
                }
            }
        } else if (old_flags == 3) {
            // Extended (3): the extended end is kept while the same occurrence runs, and a new
            // occurrence starting after the extended end is refused too; a write that goes ahead
            // keeps the new start as context.
            new_context = instance.getStartMillis();
            if ((old_context == new_context) && (now > instance.getStartMillis())) {
                return;
            }
            if ((old_context != new_context) && (oldInstance.getEndMillis() < instance.getStartMillis())) {
                return;
            }
        } else if (old_flags == 4) {
            // special case here, be careful.
            long shortenedStart = instance.getStartMillis();
            // Shortened (4): during the same occurrence and before the shortened end a refresh is
            // ignored; after that end it is written with flags -2 and its start as context, so it
            // is stored cancelled.
            if (old_context == shortenedStart && now > instance.getStartMillis()) {
                if (now < oldInstance.getEndMillis()) {
                    return;
                }
                flags = -2;
                new_context = shortenedStart;
            }
        }

        Log.d(logTag, "setEventInstanceTime("+type+") old " + oldInstance.describe() + ", new " + instance.describe());

        // Default labels: night for 4, day for 2, calendar for 6 and the timer label for every
        // other code.
        if (info == null || info.isEmpty()) {
            int resId;
            switch (type) {
                case 4: {
                    resId = R.string.mute_time_night;
                    break;
                }
                case 2: {
                    resId = R.string.mute_time_day;
                    break;
                }
                case 6: {
                    resId = R.string.mute_time_calendar;
                    break;
                }
                default: {
                    resId = R.string.mute_time_timer;
                    break;
                }
            }
            info= appContext.getString(resId);
        }

        ContentValues values = new ContentValues();
        values.put("start", start);
        values.put("end", end);
        values.put("flags", flags);
        values.put("context", new_context);
        values.put("info", info);

        // An update, not an insert: a type without a seed row stores nothing.
        database.update("instance", values, "type = " + type, null);

        Log.d(logTag, "setEventInstanceTime("+type+") updated");
    }

    /**
     * The first row of the type whose mask includes the day is used. Its start and end are minute
     * values even though the getters say millis. refreshInstance multiplies them by 60000.
     */
    public final MuteEvent findScheduleForDay(int day, EventType eventType) {
        int dayMask = 0;

        MuteEvent sch = MuteEvent.NONE;
        int type = (eventType == EventType.DAY ? 2 : 1);
        Cursor c = database.query(
                "repeat_events",
                new String[] { "type",
                        "start",
                        "end",
                        "cycle_mask" },
                "type = " + type,
                null,
                null,
                null,
                null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    dayMask = c.getInt(c.getColumnIndex("cycle_mask"));

                    if ((dayMask & (1 << day)) > 0) {
                        int start = c.getInt(c.getColumnIndex("start"));
                        int end = c.getInt(c.getColumnIndex("end"));
                        sch = new MuteEvent(day, start, end);
                        sch.setFlags(dayMask);
                        break;
                    }
                } while(c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }
        return sch;
    }

    /**
     * Returns the row at position tag among the type's rows sorted by the tag column, counting
     * from 0; a position past the end gives the last row, e.g. tag 5 with three rows. The event
     * has 0 as first constructor argument and the row's mask as flags; no rows gives NONE.
     */
    public final MuteEvent getScheduleByTag(int tag, EventType eventType) {
        MuteEvent sch = MuteEvent.NONE;
        int type = (eventType == EventType.DAY ? 2 : 1);
        Cursor c = database.query(
                "repeat_events",
                new String[] { "type",
                        "start",
                        "end",
                        "cycle_mask" },
                "type = " + type,
                null,
                null,
                null,
                "tag");
        if(c.getCount() > 0) {
            c.moveToFirst();
            while (tag > 0 && !c.isLast() && c.moveToNext()) {
                tag--;
            }
            int mask = c.getInt(c.getColumnIndex("cycle_mask"));
            int start = c.getInt(c.getColumnIndex("start"));
            int end = c.getInt(c.getColumnIndex("end"));
            sch = new MuteEvent(0, start, end);
            sch.setFlags(mask);
            c.close();
        }
        c.close();
        return sch;
    }


	/**
	 * Resets the type's row to the disabled state: start and end -1, context 0 and flags -1, which
	 * every flags >= 0 filter then excludes.
	 */
	public final void clearInstance(EventType type) {
		int code = typeCode(type);
		Log.d(logTag, "clearInstance("+code+")");
		Cursor cursor = database.query(
				"instance",
				new String[] { "type",
						"flags" },
                "type = " + code,
				null,
				null,
                null,
                null);
		cursor.moveToFirst();

		ContentValues values = new ContentValues();

		values.put("start", -1);
		values.put("end", -1);
		values.put("context", 0);
		values.put("flags", -1); // disable
		database.update("instance", values, "type = " + code, null);

		cursor.close();
	}
	/**
	 * Inserts one call record; an exception is logged and sets insertId to 0, so only an insert
	 * returning -1 reaches the second log.
	 */
	public final void addCallRecord(String phone, long time) {
		ContentValues values = new ContentValues();

		values.put("phone", phone);
		values.put("time", time);

		long insertId;
		try {
			insertId = database.insert("calls", null, values);
		} catch (Exception e) {
			Log.e("ERROR", e.toString());
			insertId = 0;
		}
        if (insertId < 0) {
            Log.e(logTag, "setCallrecord error phone="+ phone+" at "+time);
        }
	}

    /**
     * Number of schedule rows of the type, DAY as 2 and anything else as 1; a null cursor gives 0.
     */
    public final int countRepeatEvents(EventType type) {
        int code = type == EventType.DAY ? 2 : 1;
        final Cursor cursor = database.query("repeat_events", new String[] { "type" },
                "type = " + code, null, null, null, null);
        int count = cursor != null? cursor.getCount() : 0;
        if (cursor != null) {
            cursor.close();
        }
        return count >= 0 ? count : 0;
    }

    /**
     * Debug dump of instance rows with positive start and end, highest type first;
     * getCurrentOrNextInstance calls it on each lookup.
     */
    public final void logInstances() {
        Cursor log = database.query("instance", new String[]{"type", "start", "end", "flags"},
                "start > 0 and end > 0 ORDER BY type DESC",
                null, null, null, null);
        if (log.getCount() > 0) {
            log.moveToFirst();
            do {
                int type = log.getInt(log.getColumnIndex("type"));
                long start = log.getLong(log.getColumnIndex("start"));
                long end = log.getLong(log.getColumnIndex("end"));
                Log.d(logTag, "event: " + type + ", " + start + "-" + end + " (" + DndController.formatTimestamp(start) +
                        "-" + DndController.formatTimestamp(end) +
                        "), flag=" + log.getInt(log.getColumnIndex("flags")));
            } while (log.moveToNext());
        }
        log.close();
    }

    /**
     * Debug dump of every repeat_events row; the migrations and repairInstances call it after
     * rewriting schedules.
     */
    public final void logRepeatEvents() {
        Cursor log = database.query("repeat_events", new String[]{"type", "start", "end", "cycle_mask"}, null, null,
                null, null, null);

        if (log.getCount() > 0) {
            log.moveToFirst();
            do {
                int type = log.getInt(log.getColumnIndex("type"));
                int mask = log.getInt(log.getColumnIndex("cycle_mask"));
                int start = log.getInt(log.getColumnIndex("start"));
                int end = log.getInt(log.getColumnIndex("end"));
                Log.d(logTag, "repeat_events: " + type + ", " + start + "-" + end + ", day_mask=0x" + Integer.toHexString(mask));
            } while (log.moveToNext());
        }
        log.close();
    }

    /**
     * Deletes call records older than five minutes; a failure is only logged.
     */
    public final void purgeCallRecords() {
        long timeHorizon = System.currentTimeMillis() - (long) 5*60*1000;
        try {
            database.delete("calls", "time< " + timeHorizon, null);
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
        Log.d(logTag, "purgeCallrecord()");
    }

	/**
	 * Returns the type's info note, an empty string when no row exists, and null when info was
	 * never written, since Cursor.getString gives null for a NULL column.
	 */
	public final String getInstanceInfo(int type) {
        Log.d(logTag, "getEventInstanceInfo("+type+")");

		Cursor cursor = database.query(
				"instance",
				new String[] { "type",
						"flags", "info" },
                "type = " + type,
				null,
				null,
                null,
                null);

		String ret;
		if (cursor.getCount() == 0) {
			cursor.close();
			return "";
		}
		
		cursor.moveToFirst();
		ret = cursor.getString(cursor.getColumnIndex("info"));
		
		cursor.close();
		return ret;
	}

	/**
	 * Enum form of uncancelInstance.
	 */
	public final void uncancelType(EventType eventType) {
		uncancelInstance(typeCode(eventType));
	}
	/**
	 * Closing the helper also closes the database it opened, so open() must run again before
	 * further queries.
	 */
	public void close() {
		dbHelper.close();
	}

    /**
     * Turns the NIGHT or DAY weekly schedule into the next concrete instance: nextScheduledDay
     * picks the day index, findScheduleForDay its row, and the row's minutes become millis from
     * Sunday 00:00 plus the day offset. Other types return unchanged; with no day or row the
     * instance is cleared.
     */
    public final void refreshInstance(EventType eventType) {
        long thisWeek = weekStartMillis();
        final Calendar cal = Calendar.getInstance();
        final int day = cal.get(Calendar.DAY_OF_WEEK);
        MuteEvent dailyEvent = MuteEvent.NONE;
        Log.d(logTag, "refreshInstance() + " + eventType);
        if (eventType == EventType.NIGHT) {
            final int weekDay = nextScheduledDay(-1, eventType);
            if (weekDay >= 0) {
                MuteEvent mute = findScheduleForDay(weekDay, eventType);
                if (!MuteEvent.NONE.equals(mute)) {
                    long weekOverlap = 0;
                    // On Sunday index 6 means the night that began yesterday, so the frame moves
                    // back a week: at Sunday 03:00 the default 96-mask row 1380-1980 gives
                    // Saturday 23:00 to Sunday 09:00.
                    if (day == Calendar.SUNDAY && weekDay == 6) {
                        weekOverlap = -1440*7*60000;
                    }
                    // Monday 02:00 with the default 31-mask row 1350-1860: index 0 is chosen and
                    // the instance runs from Sunday 22:30 to Monday 07:00.
                    long start = mute.getStartMillis() * 60000 + (long) (weekDay * 24 * 60 * 60000) + thisWeek + weekOverlap;
                    long end = mute.getEndMillis() * 60000 + (long) (weekDay * 24 * 60 * 60000) + thisWeek + weekOverlap;
                    String note = appContext.getResources().getString(R.string.mute_time_night);
                    setInstanceTime(eventType, start, end, 0, note);
                    return;
                }
            }
        } else if (eventType == EventType.DAY) {
            final int weekDay = nextScheduledDay(-1, eventType);
            if (weekDay >= 0) {
                MuteEvent mute = findScheduleForDay(weekDay, eventType);
                if (!MuteEvent.NONE.equals(mute)) {
                    long weekOverlap = 0;
                    if (day == Calendar.SUNDAY && weekDay == 6) {
                        weekOverlap = -1440*7*60000;
                    }
                    long start = mute.getStartMillis() * 60000 + (long) (weekDay * 24 * 60 * 60000) + thisWeek + weekOverlap;
                    long end = mute.getEndMillis() * 60000 + (long) (weekDay * 24 * 60 * 60000) + thisWeek + weekOverlap;
                    String note = appContext.getResources().getString(R.string.mute_time_day);
                    setInstanceTime(eventType, start, end, 0, note);
                    return;
                }
            }
        }  else {
            return;
        }

        // Reached only for NIGHT or DAY when no scheduled day or row was found.
        clearInstance(eventType);
    }

}
