package com.talvivik.buzzoff2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {

	/**
	 * Only boot and replacement of this package reach the shared setAlarm call.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		long delay = 0;
		
		// If this is a boot-complete broadcast
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d("buzzoff2", "Received Boot_completed");
			delay = 5000;
			// Purge old incoming call records from the db, on BOOT.
			DndDB db = new DndDB(context).open();
			db.purgeCallRecords();
			db.close();
			Log.d("buzzoff2", "Starting first alarm");
		}
		
		// If this is package upgrade or replace broadcast
        else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
        	Log.d("buzzoff2", "Package REPLACED or UPDATED");
        	delay = 10000;
        	DndController.onUpgrade(context);
        	new ContactGroups(context).updateAllowGroups(context);
        	Log.d("buzzoff2", "Restarting alarm after upgrade");
        } 
        
        // Any other action is ignored.
        else {
        	return;
        }

        // The alarm fires 5 seconds after boot or 10 seconds after an upgrade; the starting zero
        // is never used, since other actions return first.
        long firstAlarmTime = System.currentTimeMillis() + delay;
		DndController.setAlarm(context, 20, firstAlarmTime);
	}

}
