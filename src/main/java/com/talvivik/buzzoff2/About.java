/*
 * Shows the about dialog. It picks a dialog theme by API level, fills in the version, edition,
 * contact and device text and a trial or install-date line, then handles taps on the debug area
 * and the store link. The edition is decided once in onCreate from the package name, and the rest
 * of the layout follows from that flag. onDebugClick sets the shared MainActivity.debugActive flag
 * after the third tap, which changes what onCreate shows the next time this screen is built.
 */
package com.talvivik.buzzoff2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class About extends Activity {

	/**
	 * Taps counted by onDebugClick. It belongs to this activity instance, so reopening the screen
	 * starts the count from zero again.
	 */
	int clickCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int sdk = android.os.Build.VERSION.SDK_INT;
		// The theme has to be set before super.onCreate and setContentView to take effect. API 11
		// and above get the platform Holo dialog, and older levels get the app's own dialog style.
		setTheme(sdk > 10 ? android.R.style.Theme_Holo_Dialog : R.style.myDlgBackgroundStyle);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		String versionText = "" + getString(R.string.about_version);
		String aboutText = getString(R.string.about_text);
		boolean premiumVersion = false;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			// The edition depends only on whether the running package name equals this exact
			// string. Any other package name is treated as the free edition.
			premiumVersion = pInfo.packageName.equals("com.talvivik.buzzoff2"); 
			versionText += " " + pInfo.versionName;
			aboutText += " - " + (premiumVersion ?"Premium":"Free");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("buzzoff2", "error reading version info"+e.toString());
			// On failure the word is appended with no separating space, and aboutText keeps no
			// edition suffix.
			versionText += "unknown";
		}

		TextView textView = (TextView) findViewById(R.id.about_content);
		textView.setText(aboutText);

		textView = (TextView) findViewById(R.id.version_content);
		textView.setText(versionText);

		View premiumTextView = findViewById(R.id.about_dlg_premium_info); 
		if (premiumVersion) {
			premiumTextView.setVisibility(View.GONE);
			
		} else {
			premiumTextView.setVisibility(View.VISIBLE);
		}
		
		textView = (TextView) findViewById(R.id.about_email);
		textView.setText("email: " + getString(R.string.email_address));
		Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);
		
		textView = (TextView) findViewById(R.id.about_phone);
		textView.setText("Device: "+Build.MANUFACTURER + " - " + Build.MODEL + " (" + Build.DEVICE + ")");
		
		if (!premiumVersion)
		{
			// Free edition only. When isPaid is true the expired text is shown, a trial shows the
			// expires-soon text, and otherwise the line is hidden unless debug mode is on.
			if( RatePromptChecker.isPaid( this.getApplicationContext() ) )
			{
				((TextView)findViewById(R.id.trial_text_id)).setText(getResources().getString(R.string.trial_expired_text));
				findViewById(R.id.trial_text_id).setVisibility(View.VISIBLE);
			}
			else if(RatePromptChecker.isTrial( this.getApplicationContext() ) )
			{
				((TextView)findViewById(R.id.trial_text_id)).setText(getResources().getString(R.string.trial_expires_soon_text));
				findViewById(R.id.trial_text_id).setVisibility(View.VISIBLE);
			}
			else
			{
				if(MainActivity.debugActive)
				{
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
					// With no stored installDate the current time is used, so the line then shows
					// the moment the screen was opened.
					long time = pref.getLong("installDate", System.currentTimeMillis());

					Date d = new Date(time);
					SimpleDateFormat format = new SimpleDateFormat("MM/dd-HH:mm",Locale.UK);
					((TextView)findViewById(R.id.trial_text_id)).setText("Installed: "+format.format(d));
				}
				else
				{
					findViewById(R.id.trial_text_id).setVisibility(View.GONE);
				}
			}
		}
	}

	public void onDebugClick(View view)
	{
		clickCount++;
		// Every tap from the third on enables debug again, shows the toast again and overwrites
		// debug_time, because the count is never reset.
		if(clickCount >= 3)
		{
			MainActivity.debugActive = true;
	        Toast.makeText(view.getContext(), "Debug enabled", Toast.LENGTH_SHORT).show();
	        
	        // Store the debug activation time in the user preferences
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("debug_time", System.currentTimeMillis());
			editor.apply();
		}
	}
	
	public void onMarketClick(View view)
	{
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvivik.buzzoff2"));
		// When no app can handle the market: URI, the exception is only logged and the tap has no
		// visible effect.
		try
		{
			startActivity(browse);
		}
		catch(ActivityNotFoundException e)
		{
    		Log.e("buzzoff2","onMarketClick "+e.toString());
		}
	}
}
