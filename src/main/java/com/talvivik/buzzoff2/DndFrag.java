/*
 * Builds the schedule tab. onCreateView inflates the layout, builds a fixed table of fourteen rows
 * with weekday labels, wires the enable switch and the calendar option rows, and then draws
 * everything through updateAllViews. updateNightView reads repeat events from the shared DndDB
 * handle, lists DAY events before NIGHT events, and writes each event's times and highlighted days
 * into a row. It also stores the event's day bitmask in the row tag, plus MASK_DAYTIME for day
 * events, so the row click handler can decode which editor to open. The two static flags mirror
 * the "dndEnable" and "calendarEnable" preferences and pick between normal and greyed-out colours.
 * The database is opened in onCreateView, reopened in onStart or onResume when null, and closed
 * with the field cleared in onStop and onDestroy, so every view update expects it to be open.
 */
package com.talvivik.buzzoff2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This is the Scheduler tab. It shows the main schedule view and has logic for upating the view, edit schedule, and calendar access.
 */
@TargetApi(14)
public class DndFrag extends Fragment {

    /**
     * Static, so these flags are shared by every instance. They are reloaded from preferences in
     * onCreateView and onResume, and changed by the enable switch and the calendar follow row.
     */
    private static boolean dndEnabled = true;
    private static boolean calendarEnabled = true;
    /**
     * Offset of the first weekday taken from DndController.getFirstDayOffset() in onCreateView. It
     * rotates both the column labels and the day cells, and stays -1 until the view is created.
     */
    int startDay = -1;
    boolean is24Hour = false;
    /**
     * Static handle shared across instances. onStop and onDestroy close it and set it to null, and
     * the lifecycle methods reopen it when null.
     */
    private static DndDB db;
    private View rootView;

    
    /**
     * Redraws both the calendar options and the schedule table from the current flags and
     * database. It is called after the view is built, on resume, and whenever the enable switch
     * changes.
     */
    private void updateAllViews(View rootView) {
        updateDayOptionsView(rootView);
        updateNightView(rootView);
    }

    private void updateNightView(View rootView) {
        int color, colorHi, colorDisable;
        // When scheduling is off, all three colours collapse to the disabled colour, so selected
        // and unselected days look the same and the whole table appears greyed.
        if (dndEnabled) {
            color = getResources().getColor(android.R.color.primary_text_dark);
            colorHi = getResources().getColor(R.color.highlighed);
            colorDisable = getResources().getColor(R.color.colorDarkDisable);
        } else {
            color = getResources().getColor(R.color.colorDarkDisable);
            colorHi = color;
            colorDisable = color;
        }
        TableLayout gridLayout = (TableLayout) rootView.findViewById(R.id.tableLayout1);
        TableRow row;
        gridLayout.getChildAt(0).setVisibility(View.VISIBLE);

        
        // The two counts split one index range. For example, with 2 day events and 3 night events,
        // i = 0 and 1 read DAY tags 0 and 1, and i = 2, 3 and 4 read NIGHT tags 0, 1 and 2.
        int countNight = db.countRepeatEvents(DndDB.EventType.NIGHT);
        int countDays  = db.countRepeatEvents(DndDB.EventType.DAY);
        int totalCount = countNight+countDays;
        int rowCount = 0;
        
        for (int i = 0; i < totalCount; i++) {
        
            DndDB.EventType type = DndDB.EventType.NIGHT;
            int idx;
            if ( i<countDays ) {
                idx = i;
                type = DndDB.EventType.DAY;
            } else {
                idx = i-countDays;
            }
            MuteEvent schedule = db.getScheduleByTag(idx,type);
            int days = schedule.getFlags();
            // An event with no days set, or with a negative time, is skipped without using a row,
            // so rowCount can end up smaller than totalCount.
            if (days == 0) continue;
            
            int start = (int)(schedule.getStartMillis());
            int end = (int)(schedule.getEndMillis());
            if (start < 0 || end < 0) continue;
            
            // Times are treated as minutes and folded into one day with modulo 1440. For example,
            // 1530 becomes 90, which is shown as hour 90 / 60 = 1 and minute 90 % 60 = 30.
            start %= (24*60);
            end %= (24*60);
            row = (TableRow) gridLayout.getChildAt(rowCount);
            row.setVisibility(i<6?View.VISIBLE:View.GONE);
            TextView time1 = (TextView) row.getChildAt(0);
            TextView time2 = (TextView) row.getChildAt(2);
            TextView timeMid = (TextView) row.getChildAt(1);
            time1.setText(DndController.formatTime(start / 60, start % 60, is24Hour));
            time2.setText(DndController.formatTime(end / 60, end % 60, is24Hour));
            time1.setTextColor(color);
            time2.setTextColor(color);
            timeMid.setTextColor(color);
            // The tag packs the 7-bit day mask under MASK_DAYTIME (256). A day event set for days
            // 0 and 2 gets 5 | 256 = 261, which the click handler in onCreateView splits back into
            // days 5 and type 1.
            row.setTag(days | (type==DndDB.EventType.DAY?DndFrag.MASK_DAYTIME:0));
            rowCount++;

            // Children 0 to 2 are the start time, the middle label and the end time, and children
            // 3 to 9 are the seven day cells.
            int r = (type==DndDB.EventType.NIGHT && end>start) ? 1 : 0; // offset by 1 if it's restricted from midnight on

            for (int ii=0;ii<7;ii++) {
                boolean checked = (days & (1 << ii)) > 0;
                // Bit ii maps to child 3 + ((ii + 7 - startDay + r) % 7). For example, with
                // startDay = 1 and r = 0, bit 0 lands on (6 % 7) = 6, child 9, and bit 1 lands on
                // child 3. With r = 1, bit 0 moves to child 3, so every day shifts one column
                // later.
                TextView day = (TextView) row.getChildAt(3 + ((ii+7-startDay+r) % 7));
                day.setTextColor(checked ? colorHi : colorDisable);
            }
        }
        // This second pass sets the final visibility of every row from rowCount, so rows left
        // unfilled are hidden. It also reapplies the time colours.
        int childCount = gridLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            row = (TableRow) gridLayout.getChildAt(i);
            row.setVisibility(i<rowCount?View.VISIBLE:View.GONE);
            // Rows are disabled together with scheduling, which also covers the rows hidden above.
            row.setEnabled(dndEnabled);
            TextView time1 = (TextView) row.getChildAt(0);
            TextView timeMid = (TextView) row.getChildAt(1);
            TextView time2 = (TextView) row.getChildAt(2);
            time1.setTextColor(color);
            timeMid.setTextColor(color);
            time2.setTextColor(color);
        }

        Log.d("buzzoff2","updateNightView() ");
        db.logRepeatEvents();

        // The add button appears only while scheduling is on and at most six rows are filled.
        // INVISIBLE keeps the space the button takes in the layout.
        rootView.findViewById(R.id.nightAddRowLayout).setVisibility(dndEnabled && rowCount <= 6 ? View.VISIBLE : View.INVISIBLE);

        LinearLayout dayOptionsLayout = (LinearLayout) rootView.findViewById(R.id.nightOptionsLayout);
        // A null view here is caught and logged, so a missing options layout does not stop the
        // rest of the update.
        try{
        dayOptionsLayout.setEnabled(dndEnabled);
        } catch(java.lang.NullPointerException e) {Log.e("buzzoff2", "updateTableView error: " + Log.getStackTraceString(e));}
    }

    private void updateDayOptionsView(View rootView) {
        RelativeLayout calSelectView = (RelativeLayout) rootView.findViewById(R.id.calendarSelectLayout);
        RelativeLayout calFollowLayout = (RelativeLayout) rootView.findViewById(R.id.calendarFollowLayout);
        RelativeLayout calRulesLayout = (RelativeLayout) rootView.findViewById(R.id.calendarRulesLayout);

        // Every lookup below shares one try block, so a null view skips the remaining colour and
        // enable steps and only logs the error.
        try{
        int labelColor, helpColor;
        if (dndEnabled) {
            labelColor = getResources().getColor(android.R.color.primary_text_dark);
            helpColor = getResources().getColor(android.R.color.secondary_text_dark);
        } else {
            labelColor = getResources().getColor(R.color.colorDarkDisable);
            helpColor = labelColor;
        }

        calFollowLayout.setEnabled(dndEnabled);
        ((TextView) rootView.findViewById(R.id.calendarLabel)).setTextColor(labelColor);
        ((TextView) rootView.findViewById(R.id.calendarLabelHelp)).setTextColor(helpColor);
        
        // The select and rules rows use a second colour pair that is live only when scheduling and
        // calendar following are both on. The follow row itself depends on dndEnabled alone.
        if (dndEnabled && calendarEnabled) {
             labelColor = getResources().getColor(android.R.color.primary_text_dark);
             helpColor = getResources().getColor(android.R.color.secondary_text_dark);
        } else {
             labelColor = getResources().getColor(R.color.colorDarkDisable);
             helpColor = labelColor;
        }

        calSelectView.setEnabled(dndEnabled && calendarEnabled);
        calRulesLayout.setEnabled(dndEnabled && calendarEnabled);

         TextView tv= ((TextView) rootView.findViewById(R.id.CalendarTitle));
          // The title keeps the secondary colour whenever scheduling is on, even if calendar
          // following is off.
          tv.setTextColor(dndEnabled?(getResources().getColor(android.R.color.secondary_text_dark)):labelColor);
        ((TextView) rootView.findViewById(R.id.calendarEditLabel)).setTextColor(labelColor);
        ((TextView) rootView.findViewById(R.id.calendarEditHelp)).setTextColor(helpColor);
        ((TextView) rootView.findViewById(R.id.calendarRulesLabel)).setTextColor(labelColor);
        ((TextView) rootView.findViewById(R.id.calendarRulesHelp)).setTextColor(helpColor);
        
        // The calendar checkbox follows dndEnabled only. Its checked state is set separately by
        // onCreateView and the follow row handler.
        rootView.findViewById(R.id.calendarSwitch).setEnabled(dndEnabled);

        } catch(java.lang.NullPointerException e) {Log.e("buzzoff2", "updateDayOptionsView error: " + Log.getStackTraceString(e));}
    }


    /**
     * Opens the device calendar at the current time. On API 14 and later it views
     * CalendarContract.CONTENT_URI + "/time/<now millis>". Earlier versions name an agenda
     * activity directly. If no activity resolves, it returns without any message. Any exception is
     * logged and shown to the user as a toast.
     */
    private void startCalendarApp() {
        try {
            Intent i;
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, System.currentTimeMillis());
                i = new Intent(Intent.ACTION_VIEW).setData(builder.build());
                if (i.resolveActivity(getActivity().getPackageManager()) == null) return;
            } else {
                i = new Intent();
                i.putExtra("beginTime", System.currentTimeMillis());
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i.setClassName( "com.android.calendar", "com.android.calendar.AgendaActivity");
                if (i.resolveActivity(getActivity().getPackageManager()) == null) return;
            }
            startActivity(i);            
        }catch(Exception e){Log.e("ERROR", "Error in startCalendarApp code:" + e.toString());
        Toast.makeText(getActivity(), "Error starting calendar. Make sure you have Google Calendar app installed.",Toast.LENGTH_LONG).show();
        }
    }

//called when (+) button is pressed to prompt for day or night configuration
    private Dialog showDayVsNightDialog(){
        // Asks whether the new schedule is for day or night. The negative button opens
        // SchedRowView with type 1 (day) and the positive button with type 0 (night). Both pass
        // days 0, so the editor starts with no days selected. The returned dialog is already
        // showing.
        Log.d("buzzoff2","showDayVsNightDialog()");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getResources().getText(R.string.day_or_night_title));
        alertDialogBuilder.setMessage(getResources().getText(R.string.day_or_night_text));
        alertDialogBuilder.setNegativeButton(getResources().getText(R.string.day_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("buzzoff2","Adding new day schedule");
                Intent i = new Intent(getActivity(), SchedRowView.class);
                i.putExtra("days", 0);
                i.putExtra("type", 1);
                startActivity(i);
            }
        });
        alertDialogBuilder.setPositiveButton(getResources().getText(R.string.night_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("buzzoff2","Adding new night schedule");
                Intent i = new Intent(getActivity(), SchedRowView.class);
                i.putExtra("days", 0);
                i.putExtra("type", 0);
                startActivity(i);
            }
        });
        return alertDialogBuilder.show();
    }

    /**
     * 256 sits just above the low 8 bits, so any 7-day mask fits below it and the click handler
     * can recover it with 0xff.
     */
    private static final int MASK_DAYTIME = 256;

 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         // Kept in a field because the listeners and onResume redraw through it after this method
         // returns.
         rootView = inflater.inflate(R.layout.sched_tab, container, false);

        startDay = DndController.getFirstDayOffset();
//Handler for clicking on the repeat editor row
         View.OnClickListener timeClickListener = new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent i = new Intent(v.getContext(), SchedRowView.class);
                 // The tag holds the value written by updateNightView, or 0 from row creation, and
                 // is unboxed here.
                 int days = (int) v.getTag();
                 int type = 0;
                 // A tag of 256 or more marks a day event. For example, 261 becomes days 5 and
                 // type 1, while 5 stays days 5 and type 0 (night).
                 if (days >= MASK_DAYTIME) {
                     days &= 0xff;
                     type = 1;
                 }
                 Log.d("buzzoff2", "nights of the week: " + days);
                 i.putExtra("days", days);
                 i.putExtra("type", type);
                 startActivity(i);
             }};

//handler for the "+" button on the repeat editor
        View.OnClickListener addRowListener = new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                 showDayVsNightDialog();
             }};
         rootView.findViewById(R.id.nightAddRowButton).setOnClickListener(addRowListener);

        // Read only here, so a change to the 24-hour preference shows after the view is created
        // again, not on resume.
        is24Hour = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("is24h", false); // check if 24 hour pref is true;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        // Day labels are cut by screen width in dp: below 500 to 1 character, from 500 to 899 to 3
        // characters, and full length at 900 or more. For example, 1080 px at density 3 is 360 dp,
        // which gives 1-character labels.
        int widthDp = (int) (metrics.widthPixels /density);

        String [] labels = getResources().getStringArray(R.array.days);
        
        if (widthDp < 900) {
            int len=widthDp < 500?1:3;
            for (int i=0;i<7;i++) {
                CharSequence cs = labels[i];
                // Each day label must have at least len characters, or subSequence throws.
                labels[i] = cs.subSequence(0,len).toString();
            }
        }

        TableLayout table = (TableLayout) rootView.findViewById(R.id.tableLayout1);

        // A fixed set of 14 rows is built once. updateNightView only fills and hides them, so it
        // relies on that number of rows existing.
        for (int i = 0; i < 14; i++) {
            // Each row starts with tag 0 (no days, night type) and shares one click listener. Its
            // labels are rotated by startDay so they match the day-cell index formula in
            // updateNightView.
            TableRow row = (TableRow) View.inflate(getActivity(), R.layout.night_row, null);
            row.setPadding(0, 5, 0, 5);
            row.setTag(0);
            row.setClickable(true);
            row.setOnClickListener(timeClickListener);
            ((TextView)row.findViewById(R.id.day1t1)).setText(labels[0+startDay]);
            ((TextView)row.findViewById(R.id.day2t1)).setText(labels[1+startDay]);
            ((TextView)row.findViewById(R.id.day3t1)).setText(labels[2+startDay]);
            ((TextView)row.findViewById(R.id.day4t1)).setText(labels[3+startDay]);
            ((TextView)row.findViewById(R.id.day5t1)).setText(labels[4+startDay]);
            ((TextView)row.findViewById(R.id.day6t1)).setText(labels[5+startDay]);
            ((TextView)row.findViewById(R.id.day7t1)).setText(labels[(6+startDay)%7]);


           table.addView(row);
        }

        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both flags default to off when the preference was never written.
        dndEnabled = prefs.getBoolean("dndEnable", false); // read from shared prefs
        calendarEnabled = prefs.getBoolean("calendarEnable", false); // read from shared prefs
        Log.d("buzzoff2", "dndfrag sched:" + dndEnabled + ", calendar:" + calendarEnabled);
        // A new handle is opened each time the view is created, and it replaces any existing one
        // in the static field.
        db = new DndDB(getActivity()).open(); 

     final Switch enableSwitch = (Switch) rootView.findViewById(R.id.EnableSwitch);
     enableSwitch.setChecked(dndEnabled);
     final CheckBox calendarSwitch = (CheckBox) rootView.findViewById(R.id.calendarSwitch);
        
        calendarSwitch.setChecked(calendarEnabled);
        // The checkbox can be changed only while scheduling is on, matching updateDayOptionsView.
        calendarSwitch.setEnabled(dndEnabled);  

        // Saves the new state first. Turning scheduling off clears CALENDAR, DAY and NIGHT
        // instances and, for paid users, also turns off "dayMuteEnable". Turning it on clears
        // either CALENDAR or DAY depending on calendarEnabled, then reapplies the NIGHT and DAY
        // period states. In both cases the calendar component, the views and the controller
        // schedule are updated, with scheduleUpdate receiving 1 when on and -1 when off.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FragmentActivity act = getActivity();
                dndEnabled = isChecked;
                PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("dndEnable", dndEnabled).apply();
                if (!dndEnabled) {
                    db.clearInstance(DndDB.EventType.CALENDAR);
                    db.clearInstance(DndDB.EventType.DAY);
                    db.clearInstance(DndDB.EventType.NIGHT);
                    if (RatePromptChecker.isPaid(act)) PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("dayMuteEnable", false).apply();
                } else {
                    db.uncancelInstance(4);
                    db.uncancelInstance(2);
                    if (!calendarEnabled)
                        db.clearInstance(DndDB.EventType.CALENDAR);
                    else if (calendarEnabled)
                        db.clearInstance(DndDB.EventType.DAY);
                    DndController.applyPeriodState(act, DndDB.EventType.NIGHT);
                    DndController.applyPeriodState(act, DndDB.EventType.DAY);
                }
                MyCalendar cal = new MyCalendar();
                // The second argument is true whenever either calendar following or scheduling is
                // off.
                cal.updateComponentState(act, !calendarEnabled || !dndEnabled);

                updateAllViews(rootView);
                DndController.scheduleUpdate(getActivity().getApplicationContext(), dndEnabled?1:-1);
            }
        } );


        // One listener serves the follow, select and rules rows and branches on the view id.
        // Unknown ids return before the preferences are applied and before scheduleUpdate is
        // called.
        View.OnClickListener viewClickListener = new View.OnClickListener() {
            @Override
           public void onClick(View v) {
                int buttonId = v.getId();
                FragmentActivity act = getActivity();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
                SharedPreferences.Editor ed = sp.edit();
             
                switch (buttonId) {
                case R.id.calendarFollowLayout:
                     // Only the in-memory flag is forced on here. The "dndEnable" preference is
                     // not written in this branch.
                     dndEnabled = true;
                     calendarEnabled=!calendarEnabled;
                    ((CheckBox) rootView.findViewById(R.id.calendarSwitch)).setChecked(calendarEnabled);

                    // If calendar read permission is missing, it is requested with request code 4.
                    // The new calendar preference below is saved whatever the user answers.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(DndFrag.this.getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                         DndFrag.this.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR},4);
                     }

                     ed.putBoolean("calendarEnable", calendarEnabled);
                    if (!calendarEnabled) {
                         db.clearInstance(DndDB.EventType.CALENDAR);
                     }
                    else {
                      db.uncancelInstance(6);
                      }                    
                    ed.apply();

                    MyCalendar cal = new MyCalendar();
                     cal.updateComponentState(act, !calendarEnabled || !dndEnabled);
                    updateDayOptionsView(rootView);
                    if (buttonId == R.id.calendarFollowLayout) sp.edit().putBoolean("info_sem", true).apply();
                    break;
                case R.id.calendarSelectLayout:
                    startCalendarApp();
                    break;
                case R.id.calendarRulesLayout:
                    Intent i = new Intent(act, CalendarRules.class);
                    startActivity(i);
                    break;
                default:
                    return;
                }

                ed.apply();
                // The argument is -1 only for the EnableSwitch id with scheduling off, and 1 in
                // every other case.
                DndController.scheduleUpdate(getActivity().getApplicationContext(), (buttonId==R.id.EnableSwitch && !dndEnabled)?-1:1);
            }
        };

     enableSwitch.setClickable(true);
     // The checkbox does not react to taps itself. Toggling goes through the follow row, whose
     // handler updates the checkbox.
     calendarSwitch.setClickable(false);
     rootView.findViewById(R.id.calendarFollowLayout).setOnClickListener(viewClickListener);
     rootView.findViewById(R.id.calendarSelectLayout).setOnClickListener(viewClickListener);
     rootView.findViewById(R.id.calendarRulesLayout).setOnClickListener(viewClickListener);

         updateAllViews(rootView);
         // A schedule update with 1 is requested each time the view is created.
         DndController.scheduleUpdate(getActivity().getApplicationContext(), 1);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the handle only if onStop has not already done so.
        if (db != null) {
            db.close();
            db = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // is24Hour and startDay are not reloaded here.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Reloaded because the values may have changed while the fragment was paused. Both default
        // to off, as in onCreateView and the controller.
        dndEnabled = sp.getBoolean("dndEnable", false);            
        calendarEnabled = sp.getBoolean("calendarEnable", false);

        // onStop closes the handle, so it is reopened here when resuming after a stop.
        if (db == null) {
            db = new DndDB(getActivity()).open();
        }
        updateAllViews(rootView);
        
    }

    @Override
    public void onStart() {
        super.onStart();
        if (db == null) {
            db = new DndDB(getActivity()).open();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, which reopens the handle on the next start.
        if (db != null) {
            db.close();
            db=null;
        }
    }

}
