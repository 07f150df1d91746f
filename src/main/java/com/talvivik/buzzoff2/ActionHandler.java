/*
 * Receives the app's CANCEL, PAUSE, START and TOGGLE broadcasts and turns them into mute changes
 * through DndController and the DndDB store. START can open the timer screen, add a fixed-length
 * timed mute from a shortcut index, or just turn on night muting. TOGGLE chooses between
 * cancelling and enabling, based on whether audio is currently muted. Every path ends with a
 * DndController.scheduleUpdate call so the new state gets applied.
 */
package com.talvivik.buzzoff2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class ActionHandler extends BroadcastReceiver {

	/**
	 * Clears the NIGHT period and restores, then turns dayMuteEnable on only if no event is active
	 * afterwards, and finally passes 1 to scheduleUpdate.
	 */
	private void enableNightMute( final Context context ) 
    {
		DndController.clearPeriodAndRestore(context, DndDB.EventType.NIGHT);
    	if(false == DndController.isEventActive(context))
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			pref.edit().putBoolean( "dayMuteEnable", true ).apply();
		}
		DndController.scheduleUpdate( context.getApplicationContext(), 1);
    }

	/**
	 * Cancels silence with the given mode (0 from CANCEL and TOGGLE, 15 from PAUSE), schedules an
	 * update with 0, and broadcasts the package's refresh_quick_timer action so the quick timer
	 * display can refresh.
	 */
	private void applyMuteMode( final Context context, final int mode ) 
	{
		DndController.cancelSilence(context, mode);
		DndController.scheduleUpdate( context.getApplicationContext(), 0 );
		context.sendBroadcast(new Intent(context.getPackageName() + ".intent.refresh_quick_timer")); 
    }

	/**
	 * startTimedMute -- Starts or extends a timed mute session 
	 * @param context
	 * @param minutes - length
	 * 
	 * 	case: an active mute exists
	 * 		Extend the end of that mute by the given length
	 * 	case: no active mute 
	 * 		Create a mute from now to now + length
	 */
	private void startTimedMute(final Context context, int minutes)
    {                
    	DndDB db = new DndDB(context).open();

        long newMuteStart;			// start of the new mute
        long newMuteEnd;			// end of the new mute 

        int currentMuteId;			// ID of current mute to update 

    	MuteEvent currentMute = db.getCurrentOrNextInstance(false);
    	// A fresh mute starting now is created when there is no event, when the event's end equals
    	// 1580000000000L, or when the event is inactive. Otherwise the current event is extended
    	// in place.
    	if( MuteEvent.NONE.equals(currentMute) 
    		|| currentMute.getEndMillis() == 1580000000000L
    		|| false == currentMute.isActive())
    	{
    		newMuteStart = System.currentTimeMillis();
    		// The extra millisecond stays in the result. For 30 minutes, the end becomes now + 1 +
    		// 1,800,000.
    		newMuteEnd = newMuteStart + 1;	// start the counting from now 
    		
    		currentMuteId = 0;
    	}
    	else
    	{
    		newMuteStart = currentMute.getStartMillis();
    		newMuteEnd = currentMute.getEndMillis();
    		
    		// The value from getMode is used as the id of the row to extend. A value of 0 leads to
    		// a new NOW instance instead.
    		currentMuteId = currentMute.getMode();
    	}
		newMuteEnd += (minutes * 60 * 1000);	// add in the new time 

		if( currentMuteId == 0 )
    	{
    		// The previous NOW instance is cleared first, so the store is left with a single NOW
    		// instance.
    		db.clearInstance(DndDB.EventType.NOW);
    		db.setInstanceTime( DndDB.EventType.NOW, newMuteStart, newMuteEnd, 0, context.getResources().getString(R.string.mute_time_timer) );
    	}
    	else 
    	{
    		db.setInstanceEnd( currentMuteId, newMuteEnd );
    	}

    	db.close();
    }

	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
        Log.d("buzzoff2", "ActionHandler: " + intent.getAction() );

		if( intent.getAction().equals("com.talvivik.buzzoff2.intent.action.CANCEL") )
        { 
        	applyMuteMode(context, 0);
        }
		else if( intent.getAction().equals("com.talvivik.buzzoff2.intent.action.PAUSE") ) 
        {
        	applyMuteMode(context, 15);
        }
        else if( intent.getAction().equals("com.talvivik.buzzoff2.intent.action.START") ) 
        {
        	// A START with no extras just enables night muting. With extras, only the timer and
        	// timer_shortcut keys are acted on, and any other extras do nothing.
        	if( intent.getExtras() != null )
        	{
        		if( intent.hasExtra( "timer" ) ) 
                {
                	Log.d( "buzzoff2", "ActionHandler: startActivity(TimerActivity)");
                	
                	// Make sure some kind of muting is active
                	enableNightMute(context);
                	Intent activity = new Intent( context, TimerActivity.class );
                	// NEW_TASK is required to start an activity from a receiver context. Combined
                	// with it, CLEAR_TASK replaces any existing task for the timer screen, and
                	// EXCLUDE_FROM_RECENTS keeps that screen out of the recents list.
                	activity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | 
										Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
										Intent.FLAG_ACTIVITY_CLEAR_TASK );
                	activity.putExtra( "id", "no_ring_monitor" );
                	context.startActivity( activity );
                }
                else if( intent.hasExtra( "timer_shortcut" ) ) 
                {
                	int shortcutId = intent.getIntExtra( "timer_shortcut", 2 );
                	
                	Log.d("buzzoff2", "ActionHandler INTENT_START shortcut " + shortcutId );
                	
                	// Indexes below 1 or past the end of DURATION_MINUTES fall back to 2, so index
                	// 0 is never used. A value that cannot be read as an int also comes back as
                	// the default 2.
                	if (shortcutId < 1 || shortcutId >= WidgetConfigurationActivity.DURATION_MINUTES.length) {
                		shortcutId = 2;
                	}
                	
                	int length = WidgetConfigurationActivity.DURATION_MINUTES[shortcutId];
                	// The timed mute is stored first, and then enableNightMute clears the night
                	// period and schedules the update with the new end already written.
                	startTimedMute(context, length);
                	
                	// Make sure some kind of muting is active
                	enableNightMute(context);
      				Toast.makeText(context, "Silence " + WidgetConfigurationActivity.DURATION_LABELS[shortcutId], Toast.LENGTH_SHORT).show();
                }
        	}
        	else
        	{
        		enableNightMute(context);
        	}
        }
        else if( intent.getAction().equals("com.talvivik.buzzoff2.intent.action.TOGGLE") ) 
        {
            // When audio is already muted this acts like CANCEL; otherwise it acts like a START
            // with no extras.
            if( DndController.isAudioMuted(context) )
            	applyMuteMode(context, 0);
        	else
        		enableNightMute(context);
        }	
	}
}
