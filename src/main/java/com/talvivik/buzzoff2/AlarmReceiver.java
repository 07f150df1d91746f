package com.talvivik.buzzoff2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AlarmReceiver extends BroadcastReceiver {

	
	// Last time the calendar was checked, so that we can limit 
	// the frequency of checks.
	private static long lastCalendarCheck = 0;
	final String logTag = "buzzoff2";
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The intent must carry extras. A missing "name" gives event 0.
		int event = intent.getExtras().getInt("name");

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Refresh the calendar events at most once per 10 seconds.
		long curTime = System.currentTimeMillis();
		// lastCalendarCheck is static, so it resets with the process. The first broadcast after a
		// restart refreshes whenever calendar checks are enabled.
		if( curTime - lastCalendarCheck > 10000 
				&& pref.getBoolean("dndEnable", false) == true 
				&& pref.getBoolean("calendarEnable", false) == true ) {
			new MyCalendar().refreshCalendar( context );
			
			// Update the lastChecked time
			lastCalendarCheck = curTime;
		}
		
		// Runs after the refresh so muting uses the updated calendar events.
		DndController.applyEventMuting(context,event);

		// Clear the info_sem flag
		if(pref.getBoolean("info_sem", false))
			pref.edit().remove("info_sem").apply();

		// Remove the call records
		if(event == 5)
		{
    		// Event 5 purges call records after muting has been applied.
    		DndDB db = new DndDB(context).open();
    		db.purgeCallRecords();
    		db.close();
		}

        // Re-apply the muting if the allowed groups changed
		if(event == 4)
		{
            ContactGroups cg = new ContactGroups(context);
            if(cg.updateAllowGroups( context )) {
                // Muting is applied a second time only when updateAllowGroups reports a change.
                DndController.applyEventMuting(context,event);
            }
		}

	}
}
