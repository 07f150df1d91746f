/*
 * Runs a long-lived service that keeps a status notification in the foreground while audio is
 * muted, and forwards phone, SMS, screen and interruption-filter broadcasts to their handlers.
 * Each onStartCommand reads the mute state and the mute_until preference, then shows or hides the
 * notification. The receivers registered in onCreate are unregistered in onDestroy. When the task
 * is removed, an alarm is set to start the service again.
 */
package com.talvivik.buzzoff2;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

@TargetApi(16)
public class AudioMuteService extends Service {

	/**
	 * Set to true once startForeground has run. It decides between starting the foreground state
	 * and updating notification 1, and whether stopForeground is needed.
	 */
	private boolean foreground = false;

	private void showMuteNotification(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        long muteUntilTimestamp = pref.getLong("mute_until", 0);
        
        // The first show promotes the service with notification id 1. Later calls reuse the same
        // id, so the existing notification is replaced rather than duplicated.
        if( !foreground) {
        	Log.d("buzzoff2",  "AudioMuteService startForeground");
            startForeground(1, NotificationHelper.buildStatusNotification(this, muteUntilTimestamp));
        }
        else
        {
        	Log.d("buzzoff2", "AudioMuteService update");
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, NotificationHelper.buildStatusNotification(this, muteUntilTimestamp));
        }
        foreground = true;
        
        // The rating prompt uses id 2, so it sits beside the status notification instead of
        // replacing it.
        if(RatePromptChecker.shouldPromptRating(context) ) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(2, NotificationHelper.buildTrialNotification(this));
        }
	}

	private void hideMuteNotification(final Context context) {
		if (foreground) {
			Log.d("buzzoff2",  "AudioMuteService stop");
			// Passing true removes the foreground notification as well as leaving the foreground
			// state.
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Returning null means clients cannot bind, so the service is only ever started.
		return null;
	}

	@Override
	public void onCreate() {
        Log.d("buzzoff2",
            "onCreate(pid=" + android.os.Process.myPid() + ", uid=" + android.os.Process.myUid() + ", tid="
                + android.os.Process.myTid() + ")");

        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        smsFilter.addAction("android.intent.action.PHONE_STATE");
        // The maximum priority asks to receive these broadcasts ahead of other receivers when they
        // are delivered in order.
        smsFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(phoneStateReceiver, smsFilter);
        
        // Screen on + Screen off -- used when data or wifi disabling is enabled
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF); 
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON); 
        registerReceiver(screenReceiver, screenStateFilter);
        
        // Raises the priority of the thread running onCreate, which for a service is the process
        // main thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);  

        IntentFilter interruptionFilter = new IntentFilter();
        interruptionFilter.addAction("android.app.action.INTERRUPTION_FILTER_CHANGED");
        registerReceiver(interruptionFilterReceiver, interruptionFilter);
	}

	@Override
	public void onDestroy() 
	{
		Log.d("buzzoff2", "AudioMuteService onDestroy()");
        // Every receiver registered in onCreate has to be unregistered here, or the system reports
        // a leaked receiver.
        unregisterReceiver(screenReceiver);
        unregisterReceiver(phoneStateReceiver);
    	unregisterReceiver(interruptionFilterReceiver);
        hideMuteNotification(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		Log.d("buzzoff2", "AudioMuteService onStartCommand("+startId+
			": "+intent+", "+flags+")");
		// If the service was restarted, schedule an update in case
		// one was missed.
		if(((flags & Service.START_FLAG_REDELIVERY)!=0) ||
				((flags & Service.START_FLAG_RETRY)!=0))
		{
			Log.i("buzzoff2","Restarting the timer");
			DndController.scheduleUpdate(this,60);
		}
		
    	boolean muteActive = DndController.isAudioMuted(this);
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        long muteUntilTimestamp = pref.getLong("mute_until", 0);
        // The mute counts as current when mute_until is in the future, 0, or exactly
        // 1580000000000L. A past timestamp logs, schedules an update with 30, and then hides the
        // notification below.
        if(muteActive) {
        	if((muteUntilTimestamp >= System.currentTimeMillis()) || 
        		(muteUntilTimestamp==0) || 
        		(muteUntilTimestamp==1580000000000L)) {
        		showMuteNotification(this);
        		return START_STICKY;
        	} else {
        		Log.e("buzzoff2",  "AudioMuteService past due. Restart timer");
        		DndController.scheduleUpdate(this,30);
        	}
        } 

		hideMuteNotification(this);

		// START_STICKY asks the system to recreate the service after it is killed, and in that
		// case the intent passed in may be null.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{
		Log.d("buzzoff2", "AudioMuteService onTaskRemoved()");

		// The restart fires once, 2 s after the task is removed, on the elapsed-time clock.
		// ELAPSED_REALTIME does not wake a sleeping device, so the restart can wait until the
		// device wakes.
		Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
		restartService.setPackage(getPackageName());
		PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

		// Restart the service in 2 seconds
		AlarmManager alarmService = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 2000, restartServicePI);
	}

    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each broadcast gets a new PhoneStateListener, so no instance state carries over
            // between calls.
            new PhoneStateListener().onReceive(context, intent);
        }
    };

	private final BroadcastReceiver interruptionFilterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			new InterruptionFilterChangedReceiver().onReceive(context, intent);
		}
	};

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() { 
    	@Override
    	public void onReceive(final Context context, final Intent intent) { 
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { 
        		Log.d("buzzoff2", "screen On");
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
            { 
        		Log.d("buzzoff2", "screen Off");
            }

    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    		// Only profile 2 tracks screen state, setting screen_on while the screen is on and
    		// removing it otherwise. Other profiles just clear screen_on.
    		if( pref.getInt( "activeProfile", 0) == 2 )
    		{
	    		boolean dataDefault = pref.getBoolean("disable_data", false); 
	    		boolean wifiDefault = pref.getBoolean("disable_wifi", false); 

	            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
	            {
	            	pref.edit().putBoolean("screen_on", true).apply();
	            }
	            else 
	            {
	            	pref.edit().remove("screen_on").apply();
	            }
	    		// An update is scheduled only when data or wifi disabling is on: with 7 after
	    		// screen on and with 15 after screen off.
	    		if( dataDefault || wifiDefault )
	    			DndController.scheduleUpdate(context,intent.getAction().equals(Intent.ACTION_SCREEN_ON)?7:15);
    		}
    		else
    		{
    			pref.edit().remove("screen_on").apply();	// clear if inactive
    		}
    	} 
    }; 
}
