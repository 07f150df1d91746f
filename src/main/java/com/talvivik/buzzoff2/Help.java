/*
 * Shows the help layout as a dialog with email addresses and web links made clickable. It shows
 * the premium info view only when the app's own package name differs from the literal name
 * checked, and closes when the close button is pressed. onMarketClick opens the store page for
 * that same package name through a market: URI.
 */
package com.talvivik.buzzoff2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class Help extends Activity {

    
@Override
    protected void onCreate(Bundle savedInstanceState) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        int theme=(sdk > 10)?android.R.style.Theme_Holo_Dialog:R.style.myDlgBackgroundStyle;
        this.setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
                
        Linkify.addLinks((TextView) findViewById(R.id.help_email_id), Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        

        boolean isFreeVersion=false;
        try {
            // The app counts as the free version when its package name differs from the literal
            // name. If the lookup fails, the error is logged and the flag stays false, which hides
            // the premium info.
            isFreeVersion =  !(getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).packageName.equals("com.talvivik.buzzoff2"));
        }catch(PackageManager.NameNotFoundException e) {
        	Log.e("buzzoff2","error reading version info"+e.toString());
        };
        
        findViewById(R.id.help_view_premium_info).setVisibility(isFreeVersion?View.VISIBLE:View.GONE);
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}              
        });               
    }


	/**
	 * Builds a view intent for the store details page.
	 */
	public void onMarketClick(View v){
       Intent intent = new Intent(Intent.ACTION_VIEW);
       intent.setData(Uri.parse("market://details?id=com.talvivik.buzzoff2"));
       // As in About, a device with no store only logs the error.
       try {
           startActivity(intent);
       } catch (ActivityNotFoundException e) {
           Log.e("buzzoff2", "onMarketClick " + e.toString());
       }
  } 

}
