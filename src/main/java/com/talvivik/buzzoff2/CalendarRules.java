/*
 * Shows and edits the calendar-muting settings held in the default shared preferences: busy-only
 * handling, five-minute early and late offsets, keyword and ignore-keyword lists, and the count of
 * selected calendars. onCreate loads the preferences into the static prefs and editor, wires the
 * click handlers, requests calendar read permission and calls refreshViews. Each handler writes
 * its change through the shared editor, applies it, redraws the views with refreshViews and calls
 * DndController.scheduleUpdate so the mute schedule is recomputed. onResume redraws again so
 * changes made in the calendar-list or meeting-offset screens show up.
 */
package com.talvivik.buzzoff2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class CalendarRules extends Activity {
	
	final private String logTag = "buzzoff2";
    /**
     * Static and assigned in onCreate; refreshViews, the click handlers and the keyword dialog all
     * use these, so none of them may run before onCreate has set them.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
		
	/**
	 * Mirrors of the stored offset preferences, loaded in onCreate and set to 5 or 0 when a switch
	 * is toggled.
	 */
	public static int earlyOffset = 0;
	public static int lateOffset = 0;
	
	/**
	 * Rebuilds every summary text and checkbox from the stored preferences, so it can be called
	 * after any change without extra state.
	 */
	private void refreshViews() {
	    // Update the text views in the display
	    int cManaged = 0;
	    
	    int earlyMinutes=prefs.getInt("calendar_start_early", 0);
	    StringBuilder tmpMsg;
	    String tmp = getResources().getString(R.string.calendarEarly_help);
	    // Puts the stored minutes, underlined, in place of the first "#" in the help string; for
	    // example 5 gives "<u>5</u>", and the checkbox is ticked only when the value is above
	    // zero.
	    tmpMsg = new StringBuilder(tmp.replaceFirst("#", "<u>"+earlyMinutes+"</u>"));
	    ((TextView)this.findViewById(R.id.calendarTimeAdjustEarlyHelp)).setText(Html.fromHtml(tmpMsg.toString()));
	    ((CheckBox)this.findViewById(R.id.calendarTimeEarlyOffsetSwitch)).setChecked( earlyMinutes>0);
	    
	    int lateMinutes=prefs.getInt("calendar_end_late", 0);
	    tmpMsg = new StringBuilder(getResources().getString(R.string.calendarLate_help));
	    tmpMsg = new StringBuilder(tmpMsg.toString().replaceFirst("#", "<u>"+lateMinutes+"</u>"));
	    
	    ((TextView)this.findViewById(R.id.calendarTimeAdjustLateHelp)).setText(Html.fromHtml(tmpMsg.toString()));
	    ((CheckBox)this.findViewById(R.id.calendarTimeLateOffsetSwitch)).setChecked( lateMinutes>0);
	    
	    // set calendar keywords
	    String calStr = prefs.getString("calendar_keywords",getResources().getString(R.string.calKeywords_list));
	    ((TextView)this.findViewById(R.id.calKeywordsHelp)).setText(calStr);
	
	    // set calendar ignore keywords
	    String calIgnoreStr = prefs.getString("calendar_ignore_keywords",getResources().getString(R.string.calKeywordsIgnore_list)); 
	    ((TextView)this.findViewById(R.id.calKeywordsIgnoreHelp)).setText(calIgnoreStr);
	    
	    // The number of selected calendars chooses the message: 0 gives the calendar_help0 text, 1
	    // gives calendar_help + " <u>1</u> " + calendar_help1, and 3 gives the same form with
	    // calendar_help2.
	    ArrayList<Integer> calIds=MyCalendar.loadSelectedCalendarIds(this);
	    if (!calIds.isEmpty()) {
	    	cManaged=calIds.size();
	    }
	    
	    if (cManaged==0) {
	        tmp = getResources().getString(R.string.calendar_help0);
	    } else {
	    	tmp= getResources().getString(R.string.calendar_help);
	    	tmp+= " <u>"+cManaged+"</u> ";
	    	if (cManaged==1) {
	    		tmp+=getResources().getString(R.string.calendar_help1);
	    	} else {
	    		tmp+=getResources().getString(R.string.calendar_help2);		
	    	}
	    }
	    // update managed calendar text view
	    ((TextView)this.findViewById(R.id.calendarSelectHelp)).setText(Html.fromHtml(tmp));
	}
	
	/**
	 * Mode 0 edits the keyword list and mode 1 edits the ignore list; the mode chooses both the
	 * preference key and the text view updated on OK.
	 */
	private Dialog showKeywordsDialog(final int mode) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this); 
		alert.setView(input);

		if (mode==0) {
			alert.setTitle(getResources().getString(R.string.calKeywords_help));
			input.setText(prefs.getString("calendar_keywords",getResources().getString(R.string.calKeywords_list)));			
		} else {
			alert.setTitle(getResources().getString(R.string.calKeywordsIgnore_help));
			input.setText(prefs.getString("calendar_ignore_keywords",getResources().getString(R.string.calKeywordsIgnore_list)));
		}
		input.setSingleLine(false);
		
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Splits on runs of spaces, semicolons, commas, dots and quotes, then keeps only
				// tokens longer than one character; for example "a, Review; sync" becomes "Review
				// sync".
				String[] keywordArray = input.getText().toString().split("[ ;,.\"]+");
				String s = "";
				for (int i=0; i < keywordArray.length; i++) {
					
					if (keywordArray[i].length()>1) {
						s+=keywordArray[i]+ " ";
					}
					// The check comes after the token at index i is handled, so at most 11 tokens
					// (indexes 0 to 10) are examined.
					if (i>=10) break;// limit the number of keywords
				}
				s=s.trim();
				if (mode==0) {
					prefsEditor.putString("calendar_keywords",s).apply();
					((TextView)findViewById(R.id.calKeywordsHelp)).setText(s);
				} else {
					prefsEditor.putString("calendar_ignore_keywords",s).apply();
					((TextView)findViewById(R.id.calKeywordsIgnoreHelp)).setText(s);
				}
				
				// we changed the keywords list - schedule update
				DndController.scheduleUpdate(getApplicationContext(), 1);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});		
		
		return alert.show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_rules);
		// One shared handler for the switches and rows; it relies on the id of the clicked view to
		// pick the action.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent;
			    int id = v.getId();
			    
			    // When isPaid returns true, every view except the busy row opens Promo and stops
			    // here without saving anything.
			    if (id != R.id.cal_busy_option_layout && RatePromptChecker.isPaid(v.getContext())) {
			    	intent = new Intent(v.getContext(), Promo.class);
			    	startActivity(intent);
			    	return;
			    }
	
			    switch(id)
			    {
			        case R.id.cal_busy_option_layout:
					    // The busy checkbox is made not clickable in onCreate, so a click on its
					    // row flips it here; the change is only stored once apply runs below.
					    id = R.id.calBusySwitch;
					    CheckBox box = (CheckBox)v.findViewById(id);
					    
					    boolean checked = !box.isChecked();
					    box.setChecked(checked);
					    prefsEditor.putBoolean("calendarIgnoreBusy", checked);			    
			        break;
			        
			        case R.id.calendarTimeEarlyOffsetSwitch:
			            id = R.id.calendarTimeEarlyOffsetSwitch;
			            box = (CheckBox)v.findViewById(id);
					    // The checkbox has already toggled itself before this handler runs, so its
					    // new state sets the offset to 5 minutes or 0.
					    checked = box.isChecked();
					    // Toggle earlyOffset value
					    earlyOffset= checked ? 5 : 0;
					    box.setChecked(earlyOffset > 0);
					    prefsEditor.putInt("calendar_start_early", earlyOffset);
					    
			        break;
			        
			        case R.id.calendarTimeLateOffsetSwitch:
			            id = R.id.calendarTimeLateOffsetSwitch;
			            box = (CheckBox)v.findViewById(id);
					    checked = box.isChecked();
					    lateOffset= checked ? 5 : 0 ;
					    box.setChecked((lateOffset>0));
					    prefsEditor.putInt("calendar_end_late", lateOffset);
			                   
			        break;
			        
			        case R.id.calendarSelectLayout:
			        	intent = new Intent(v.getContext(), CalendarList.class);
		    			startActivity(intent);
			        
		    		break;
				       
			        // Both offset rows open the same screen; only the late row adds the "late"
			        // extra so that screen can tell which offset to edit.
			        case R.id.calendarTimeLate_layout:
			        case R.id.calendarTimeEarly_layout:
			        	intent = new Intent(v.getContext(), MeetingEarlyConfig.class);
			        	if (id!=R.id.calendarTimeEarly_layout) {
			        		intent.putExtra("late", "y");
			        	}
			        	startActivity(intent);
		    		break;
	
			        // Views not listed return here, skipping the apply, redraw and schedule update
			        // below.
			        default : return;
			    }
			    
			    // Commits the values put in the cases above; refreshViews then reads them back
			    // from the preferences.
			    prefsEditor.apply();	    
			    refreshViews();
			    DndController.scheduleUpdate(getApplicationContext(), 1);
			}
		};
	
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    prefsEditor = prefs.edit();

	    boolean enableCalBusy=prefs.getBoolean("calendarIgnoreBusy", false);
	    lateOffset = prefs.getInt("calendar_end_late", 0);
	    earlyOffset = prefs.getInt("calendar_start_early", 0);
	    
	    ((CheckBox)findViewById(R.id.calendarTimeEarlyOffsetSwitch)).setChecked(earlyOffset>0);
	    ((CheckBox)findViewById(R.id.calendarTimeLateOffsetSwitch)).setChecked(lateOffset>0);
	    ((CheckBox)findViewById(R.id.calBusySwitch)).setChecked(enableCalBusy);
	    findViewById(R.id.calendarSelectLayout).setOnClickListener(l);
	    // Clicks go to the enclosing row instead, so the toggle and save happen in one place.
	    findViewById(R.id.calBusySwitch).setClickable(false);
	    findViewById(R.id.calendarTimeEarlyOffsetSwitch).setOnClickListener(l);
	    findViewById(R.id.calendarTimeLateOffsetSwitch).setOnClickListener(l);
	    findViewById(R.id.cal_busy_option_layout).setOnClickListener(l);
	    findViewById(R.id.calendarTimeEarly_layout).setOnClickListener(l);
	    findViewById(R.id.calendarTimeLate_layout).setOnClickListener(l);
	    
		findViewById(R.id.cal_keywords_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showKeywordsDialog(0);
			}
		});
		
		findViewById(R.id.cal_keywords_ignore_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(RatePromptChecker.isPaid(v.getContext())) {
					Intent intent = new Intent(v.getContext(), Promo.class);
					startActivity(intent);
					return;
				}
				
				showKeywordsDialog(1);
			}
		});

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR);
			// Request code 4 must match the case handled in onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 4);
		}
	    refreshViews();
		// we may have had changes to the calendar - re-run filter
		DndController.scheduleUpdate(getApplicationContext(), 1);		    	
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// On denial or a cancelled request (empty result arrays), shows an error, turns
			// calendar muting off in the preferences and tells MyCalendar it was disabled.
			case 4: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length <= 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					PermissionDenialDialog.showErrorDialog(this,
							getResources().getString(R.string.permission_calendar));
					prefsEditor.putBoolean("calendarEnable",false).apply();
					MyCalendar.onCalendarDisabled(this);
				}
				return;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws when returning from CalendarList or MeetingEarlyConfig, whose edits this screen
		// does not otherwise see.
		refreshViews();
	}
	
	
	
}
