/*
 * Dialog-style activity that sets a minute count for calendar meetings, stored as
 * calendar_start_early or, when the intent carries a late extra, calendar_end_late. The stored
 * value preselects the picker. OK writes the chosen value back and closes the activity, while
 * Cancel closes it without saving.
 */
package com.talvivik.buzzoff2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

public class MeetingEarlyConfig extends Activity
{
    /**
     * Picker indexes 0 to 5 map to these strings. Only a stored value found here is preselected,
     * and only these values are ever saved.
     */
    final String [] pickerValues = { "1", "2", "3", "5", "10", "15" };

    /**
     * Used when nothing is stored. It matches index 3 of pickerValues.
     */
    int earlyMinutes = 5;
    boolean lateMode = false;

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        // Holo dialog theme only above API 10, set before super.onCreate. setFinishOnTouchOutside
        // below also needs API 11.
        setTheme( Build.VERSION.SDK_INT > 10 ? android.R.style.Theme_Holo_Dialog : R.style.myDlgBackgroundStyle );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.meeting_early_view );

        if( Build.VERSION.SDK_INT > 10 )
            setFinishOnTouchOutside( true );

        // Any non-null late string turns on late mode, whatever its value.
        if( getIntent().getStringExtra( "late" ) != null )
        {
            lateMode = true;
        }

        String title = getResources().getString( lateMode ? R.string.calendarLate_label : R.string.calendarEarly_label );
        String info = getResources().getString( lateMode ? R.string.calendarLate_config_text : R.string.calendarEarly_config_text );
        setTitle( title );

        TextView infoTxtView = (TextView)findViewById( R.id.meetingEarlyLabel_textView );
        infoTxtView.setText( info );

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        earlyMinutes = prefs.getInt( lateMode ? "calendar_end_late" : "calendar_start_early", earlyMinutes  );

        final NumberPicker delayPicker = (NumberPicker)findViewById( R.id.meetingEarly_delayPicker );

        delayPicker.setMinValue( 0 );
        delayPicker.setMaxValue(pickerValues.length - 1);
        delayPicker.setWrapSelectorWheel(false);
        delayPicker.setDisplayedValues(pickerValues);
        // Index 3 ("5") is the starting choice. The loop below moves it to the stored value when
        // that value is listed: 10 selects index 4, while an unlisted 7 stays at index 3.
        delayPicker.setValue(3);
        delayPicker.setWrapSelectorWheel(false);

        String selectedTime = "" + earlyMinutes;
        for( int i = 0; i < pickerValues.length; ++i)
        {
            if ( pickerValues[i].equals(selectedTime) )
            {
                delayPicker.setValue(i);
                break;
            }
        }

        Button cancelBtn = (Button)findViewById( R.id.meetingEarly_btnCancel );
        cancelBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                finish();
            }
        });

        Button okBtn = (Button)findViewById( R.id.meetingEarly_btnOk );
        okBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                try
                {
                    // The picker index maps back through pickerValues, so the saved number is
                    // always a listed one. finish runs even if a NullPointerException is caught.
                    String time = pickerValues[delayPicker.getValue()];
                    earlyMinutes = Integer.parseInt( time );

                    Log.d( "buzzoff2", this + " time=" + earlyMinutes );
                    prefs.edit().putInt( lateMode ? "calendar_end_late" : "calendar_start_early" , earlyMinutes ).apply();
                }
                catch( NullPointerException e )
                {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }
}
