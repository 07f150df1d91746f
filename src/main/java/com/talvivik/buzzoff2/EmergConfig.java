/*
 * Dialog-styled screen for repeat-call settings. It loads "repeatCallAllowMin" and
 * "repeatCallAllowNum" from the default preferences into two pickers and shows two checkboxes that
 * disable each other and save on every click. OK stores the picked minutes and count and sets
 * "repeatEnable" to true before finishing. Cancel finishes without saving the picker values, while
 * checkbox changes have already been saved.
 */
package com.talvivik.buzzoff2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;

public class EmergConfig  extends Activity {

    /**
     * These strings are the labels of the delay picker. The picker value is an index into this
     * array and is parsed back to minutes when OK is pressed.
     */
    final String delayOptions[] = {"1","2","3","5","10","15","20","30"};
    /**
     * Defaults used when the matching preference is absent.
     */
    int repeatTimeAllowMinutes = 5;
    int repeatCallsAccepted = 2;

@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        int sdk = android.os.Build.VERSION.SDK_INT;
    	// SDK versions above 10 use the platform Holo dialog theme, and older ones use the app's
    	// own style. The theme is set before setContentView so the layout is inflated with it.
    	int theme=(sdk > 10)?android.R.style.Theme_Holo_Dialog:R.style.myDlgBackgroundStyle;
        this.setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.emerg_view);

        if (sdk > 10) setFinishOnTouchOutside(true);

        setTitle(getResources().getString(R.string.repeat_timer_title));

        final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);

        repeatTimeAllowMinutes=prefs.getInt("repeatCallAllowMin", repeatTimeAllowMinutes);
        repeatCallsAccepted=prefs.getInt("repeatCallAllowNum", repeatCallsAccepted);

        final NumberPicker countPicker = (NumberPicker)findViewById(R.id.emerg_countPicker);
        // The count picker is limited to 2 to 5 calls.
        countPicker.setMinValue(2);
        countPicker.setMaxValue(5);
        countPicker.setValue(repeatCallsAccepted);
        countPicker.setWrapSelectorWheel(false);

        final NumberPicker delayPicker = (NumberPicker)findViewById(R.id.emerg_delayPicker);
        delayPicker.setMinValue(0); 
        delayPicker.setMaxValue(delayOptions.length-1);
        delayPicker.setWrapSelectorWheel(false);
        delayPicker.setDisplayedValues(delayOptions);
        // Index 3 ("5" minutes) is the fallback. The loop below replaces it when the stored
        // minutes match a label, so a stored 15 selects index 5, while a stored 4 keeps index 3.
        delayPicker.setValue(3);

        delayPicker.setWrapSelectorWheel(false);
        String tm = ""+repeatTimeAllowMinutes;
        for (int i=0;i<delayOptions.length;i++) {
        		if (delayOptions[i].equals(tm)) {
        			delayPicker.setValue(i);
        			break;
        		}
        }

        final CheckBox unknownChk = (CheckBox) findViewById(R.id.repeatedUnknownToggle);
        unknownChk.setChecked(prefs.getBoolean("allow_repeated_unknown", false));
        unknownChk.setClickable(false);
        final CheckBox knownOnlyChk = (CheckBox) findViewById(R.id.repeatedKnownOnlyToggle);
        knownOnlyChk.setChecked(prefs.getBoolean("allow_repeated_contacts", false));
        knownOnlyChk.setClickable(false);

        // Each checked box disables the other, so while one option is on the other cannot be
        // changed.
        unknownChk.setEnabled(!knownOnlyChk.isChecked());
        knownOnlyChk.setEnabled(!unknownChk.isChecked());
        unknownChk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            // Saved at once, so pressing Cancel afterwards does not undo the change.
	            prefs.edit().putBoolean("allow_repeated_unknown", unknownChk.isChecked()).apply();
				knownOnlyChk.setEnabled(!unknownChk.isChecked());
			}
        	
        });
        knownOnlyChk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            prefs.edit().putBoolean("allow_repeated_contacts", knownOnlyChk.isChecked()).apply();
				unknownChk.setEnabled(!knownOnlyChk.isChecked());
			}
        	
        });

        Button cancelButton = (Button) findViewById(R.id.emerg_btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {            
                finish();
            }
        });

        Button okButton = (Button) findViewById(R.id.emerg_btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The selected index maps back through the labels. For example, index 4 gives
                    // "10", which is saved as 10 minutes.
                    repeatTimeAllowMinutes = Integer.parseInt(delayOptions[delayPicker.getValue()]);
                    repeatCallsAccepted = countPicker.getValue();
                    Log.d("buzzoff2", this + ": count=" + repeatCallsAccepted + ", time=" + repeatTimeAllowMinutes);
                    // One editor writes both numbers and also turns repeat handling on.
                    prefs.edit().putInt("repeatCallAllowMin", repeatTimeAllowMinutes).putInt("repeatCallAllowNum", repeatCallsAccepted).putBoolean("repeatEnable", true).apply();
                } catch (NullPointerException e) { e.printStackTrace();}
                finish();
            }
        });

    }

}
