/*
 * Keeps calendar-based muting current by registering a JobScheduler job that fires when calendar
 * content changes. Each run refreshes calendar events at most every 10 seconds and then schedules
 * a mute update. A content-triggered job fires once, so onStartJob schedules the job again for as
 * long as sync stays enabled.
 */
package com.talvivik.buzzoff2;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

public class CalendarJobService extends JobService {

    private final String logTag = "buzzoff2";
    static final Uri calendarUri = Uri.parse("content://com.android.calendar/");

	static void scheduleCalendarJob(Context context)
	{
		if( !isCalendarSyncEnabled(context) )
			return;
		
		// Using a fixed id means scheduling again replaces the pending job instead of adding a
		// second one.
		final int JOB_ID = 3493;
		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
	            	new ComponentName(context, CalendarJobService.class));
	    
		// The first URI also triggers for descendant URIs. The second URI, with 0, triggers only on
		// an exact match.
		builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
	    		CalendarContract.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
		builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
				calendarUri, 0));

		JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	    js.schedule(builder.build());
	}
	
	// Limit calendar checks to at most once per 10 seconds
    private static long lastCalendarSync = 0;
    
    static boolean isCalendarSyncEnabled(Context context)
    {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Sync needs both the general dndEnable switch and calendarEnable. Missing keys read as
		// false.
		return pref.getBoolean("dndEnable", false) && 
				pref.getBoolean("calendarEnable", false);
    }

    void syncCalendarEvents(Context context)
    {
		long curTime = System.currentTimeMillis(); 
		// The static timestamp is shared by every instance in the process. A sync 5 s after the
		// last one is skipped, and one 11 s after runs.
		if( (curTime - lastCalendarSync > 10000 ) && 
				isCalendarSyncEnabled(context) )
		{
			new MyCalendar().refreshCalendar(context);
			lastCalendarSync = curTime;
			DndController.scheduleUpdate(context,20);
		}
    }

	@Override
	public boolean onStartJob(JobParameters params) 
	{
		if( isCalendarSyncEnabled(this))
		{
		    Log.d(logTag,"CalendarJobService onStartJob");
		    syncCalendarEvents(this);
		    scheduleCalendarJob(this);
		}
		// All the work is done synchronously above, so the job is reported finished with no retry,
		// and returning false says nothing is still running.
		jobFinished(params,false);
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
	    synchronized(this) 
	    {
	    }
	    // Returning false means a stopped job is not rescheduled for a retry.
	    return false;
	}

}
