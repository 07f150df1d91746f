package com.talvivik.buzzoff2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CalendarList extends Activity 
{
	/**
	 * Changes are saved only when selectionChanged is set.
	 */
	ArrayList<Integer> checkedCalendarIds; 
	boolean selectionChanged = false;

    @Override
    public void onBackPressed() {
    	// Saving also turns on calendarEnable. The recheck is scheduled even if nothing changed.
    	if( selectionChanged )
    	{
    		MyCalendar.saveSelectedCalendarIds(this, checkedCalendarIds);

    		// Enable calendar checks when the list is saved 
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref.edit();

			edit.putBoolean("calendarEnable", true);
			edit.apply();
    	}
		DndController.scheduleUpdate(this.getApplicationContext(),1);	// recheck
        super.onBackPressed();
    }    	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cal_view);

		int sdk = android.os.Build.VERSION.SDK_INT;
		if( sdk > 10 )
			setFinishOnTouchOutside(true);

		setTitle(getResources().getString(R.string.calendar_filter_label));

		HashMap<Integer,String> calendarList = MyCalendar.getCalendarList(this);

		// Index a parallel set of ids and names that are used for the
		// check list update 
		final ArrayList<Integer> calendarIds = new ArrayList<Integer>(calendarList.keySet());
		String calendarNames[] = calendarList.values().toArray(new String[calendarList.size()]);

		final ListView lv = (ListView) findViewById(R.id.calendarListView);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
				calendarNames));
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// Get the current set of selected calendars 
		checkedCalendarIds = MyCalendar.loadSelectedCalendarIds(this);
		Log.d("buzzoff2","checked = "+checkedCalendarIds);

		// First time -- pre-select all the known calendars
		if( checkedCalendarIds.isEmpty() )
		{
			checkedCalendarIds.addAll(calendarIds);
		}
		else
		{
			// Remove all the ids that are no longer in the list
			// In this case user has "checked" a calendar, but 
			// later removed the calendar
			for(int i=0; i<checkedCalendarIds.size(); i++ )
				if(!calendarIds.contains(checkedCalendarIds.get(i))){
					Log.d("buzzoff2","removing calendar_id = "+String.valueOf(checkedCalendarIds.get(i)));
					checkedCalendarIds.remove(i);
					// Stepping back re-checks the element that shifted into slot i after the
					// removal.
					i--;
				}
		}

		for(int i=0;i<lv.getCount();i++)
			lv.setItemChecked(i,checkedCalendarIds.contains(calendarIds.get(i)));

		// If user changes item in the list, update the selected calendar id list
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final int selectedId = calendarIds.get(position);

				if( !checkedCalendarIds.contains(selectedId))
					checkedCalendarIds.add(selectedId);
				else
					checkedCalendarIds.remove((Integer)selectedId);
				selectionChanged = true;
			}
		});

		// The OK button is used to close the dialog 
		Button btnOk = (Button) findViewById(R.id.cal_btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tv = (TextView) findViewById(R.id.calendarList_text);
		// With no calendars, the list is hidden and the not-found message replaces the title.
		if (calendarIds.size() == 0) 
		{
			lv.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(getResources().getString(R.string.calendar_NotFoundDesc));
			setTitle(getResources().getString(R.string.calendar_NotFoundErr));
		} 
		else
		{
			lv.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}

    }

    @Override
	public void onPause() 
    {
    	// Saving here covers leaving without the back key. After back, both paths write the same
    	// list.
    	if( selectionChanged )
    	{
    		MyCalendar.saveSelectedCalendarIds(this, checkedCalendarIds);

    		// Enable calendar checks when the list is saved 
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref.edit();

			edit.putBoolean("calendarEnable", true);
			edit.apply();
	    }
		super.onPause();
	}
}
