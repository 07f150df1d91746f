/*
 * Handles an alarm-clock broadcast. If the alarm profile asks for it, the current mute is ended.
 * Otherwise, on API levels below 23 only, monitoring starts when the next alarm is close.
 */
package com.talvivik.buzzoff2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AlarmClockHandler extends BroadcastReceiver {
    
    final String logTag = "buzzoff2";
	@Override
	public void onReceive(Context context, Intent intent) {
		
		AlarmClockHelper ach = new AlarmClockHelper();
		long alarmTime = ach.getNextAlarmClockTime(context);
		long curTime = System.currentTimeMillis();
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	
        // End mute with time of alarm
    	boolean endMuteWithAlarm = 
    		pref.getBoolean(PrefKeys.nightEndWithAlarmKey,false) &&
    		pref.getInt( "activeProfile", 0) == 2;
    	// Only applies when the end-with-alarm preference is on and activeProfile is 2. Any other
    	// case falls through to the timing check, and the early return skips it.
    	if(endMuteWithAlarm)
    	{
    		DndController.sanityCheckPrefs(context);
    		DndController.cancelSilence(context, 0);
    		DndController.scheduleUpdate(context,10);
    		
    		return;
    	}
    	
		// Not handled here on API 23 and later
		if( android.os.Build.VERSION.SDK_INT >= 23 )
			return;
		
		// Because of the 10 s offset, the check fires for an alarm under 20 s away or already
		// past. An alarm 15 s away gives a delta of 25,000 and schedules; one 25 s away gives
		// 35,000 and does not. An alarm time of 0 is skipped.
		long delta = alarmTime + 10000 - curTime;
		if( alarmTime != 0 )
		{
            // If alarm time is within the next 30 seconds, then start monitoring 
			if( delta < (30*1000)  )
    		{
				DndController.sanityCheckPrefs(context);
    			DndController.scheduleUpdate(context,30);
    		}
		}
    	
	}

}
