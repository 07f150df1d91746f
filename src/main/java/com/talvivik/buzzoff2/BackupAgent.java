package com.talvivik.buzzoff2;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.pm.PackageManager;
import android.util.Log;

/** 
 * Backup agent that backs up the user preferences.
 */
public class BackupAgent extends BackupAgentHelper {

	// A key to uniquely identify the set of backup data
	static final String PREFS_BACKUP_KEY = "prefs";

	// Allocate a helper and add it to the backup agent
	@Override
	public void onCreate() {
		// This fallback name is used only if the package lookup fails.
		String packageName = "user_preferences";

		try {
			packageName = getPackageManager().
								getPackageInfo(getApplicationContext().getPackageName(), 0).
								packageName;
			// This matches the file name used by PreferenceManager.getDefaultSharedPreferences.
			packageName = packageName + "_preferences";

		} catch(PackageManager.NameNotFoundException e)
		{
			Log.e("buzzoff2","Problem creating a backup: " + e);
		}

		SharedPreferencesBackupHelper helper = new 
					SharedPreferencesBackupHelper(this, packageName);
		addHelper(PREFS_BACKUP_KEY, helper);
	}
}
