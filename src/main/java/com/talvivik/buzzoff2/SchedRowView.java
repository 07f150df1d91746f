/*
 * Lets the user edit one repeating schedule row, night or day kind (from the intent's "type"
 * extra), as a start time, an end time and a seven-bit weekday mask (from the "days" extra).
 * onCreate loads the times from DndDB for the first selected day, or the default period when no
 * day is set, then builds the weekday table and wires the two time pickers. Each picker callback
 * and each day tap ends in refreshDisplay, which normalises the minute values and recolours the
 * table. The row is written in onPause through saveSchedule unless the trash button already
 * deleted it. Times are minutes from a day start, and values of 1440 or more mark a span that
 * starts or ends on the following day.
 */
package com.talvivik.buzzoff2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

public class SchedRowView extends Activity{
    /**
     * Start and end in minutes, static and therefore shared by every instance of this activity;
     * after normalisation both lie between 0 and 2879.
     */
    private static int fromTime;
    private static int toTime;
    /**
     * Times as loaded or as last saved; saveSchedule writes to the DB only when the current times
     * or the day mask differ from these.
     */
    private int origFromTime,origToTime;
    /**
     * Static DB handle: opened in onCreate, reopened on demand by save, delete and onRestart, and
     * closed and nulled in onStop and onDestroy.
     */
    private static DndDB db = null;

    private final String TAG = "buzzoff2";
    boolean timeChanged = false;
    final int minutesPerDay= 1440;

    /**
     * Column c of the day table shows weekday (c + weekStartOffset) % 7.
     */
    int weekStartOffset = 0,touchedDays=0;
    boolean is24h = false,isNight=true;
    DndDB.EventType scheduleType;

    /**
     * Bit i set means weekday i belongs to this row, with Sunday as bit 0.
     */
    int selectedDays=0;
    /**
     * Mask the row had when opened or last saved, so a save can clear days the user unticked.
     */
    int originalDays =0;

    TextView fromButton;
    TextView toButton;

    boolean deleted = false;

    private OnTimeSetListener fromTimeListener = new OnTimeSetListener() {
        boolean timeChanged = false;

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // the callback received when the user "sets" the time in the dialog
            // below API 14 every second callback is ignored
            if (timeChanged == true && Build.VERSION.SDK_INT < 14){timeChanged=false;return;}
            timeChanged = true;

            updateFromLabel(hourOfDay,minute,is24h);

            int ts = hourOfDay * 60 + minute;
            // A start earlier in the day than the end is pushed a day on, but refreshDisplay
            // reduces both values modulo a day and reapplies its own layout, so the final value
            // comes from there.
            if (ts<toTime%1440){ fromTime = ts + 1440;} else {fromTime = ts;};
            Log.d(TAG,"from: "+ ts+" in "+this);

            refreshDisplay();
        }
    };

    private OnTimeSetListener toTimeListener = new OnTimeSetListener() {
        boolean timeChanged = false;
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // the callback received when the user "sets" the time in the dialog
            // below API 14 every second callback is ignored
            if (timeChanged == true && Build.VERSION.SDK_INT < 14){timeChanged=false;return;}
            timeChanged = true;

            updateToLabel(hourOfDay,minute,is24h);

            int ts = hourOfDay * 60 + minute;
            // Mirrors the start listener: an end later in the day than the start gains a day
            // before refreshDisplay normalises both.
            if (fromTime%minutesPerDay<ts){ toTime = ts + 1440;} else {toTime = ts;};
            Log.d(TAG,"to: "+ ts+" in "+this);

            refreshDisplay();


        }
    };

    /**
     * In 12-hour mode the text from DndController.formatTime is split at its space into clock part
     * and AM/PM suffix, and the suffix goes into its own view. If the split does not give exactly
     * two parts, the whole string is shown and the suffix is cleared. In 24-hour mode the suffix
     * view is left untouched.
     */
    private void updateFromLabel(int hourOfDay, int minute,boolean is24){

        String formattedTime = DndController.formatTime(hourOfDay,minute,is24);
        String am = "";
        if (!is24){
            String g[] = formattedTime.split(" ");
            if (g.length == 2){
                formattedTime = g[0];
                am = g[1];
            }
            TextView t = (TextView) findViewById(R.id.timePicker1btnPm);
            t.setText(am);
        }

        TextView t = (TextView) findViewById(R.id.timePicker1btn);
        t.setText(formattedTime);
    }


    /**
     * Same as updateFromLabel, but for the end row and its suffix view.
     */
    private void updateToLabel(int hourOfDay, int minute,boolean is24){
        String formattedTime = DndController.formatTime(hourOfDay,minute,is24);
        String am = "";
        if (!is24){
            String g[] = formattedTime.split(" ");
            if (g.length == 2){
                formattedTime = g[0];
                am = g[1];
            }
            TextView t = (TextView) findViewById(R.id.timePicker2btnAm);
            t.setText(am);
        }

        TextView t = (TextView) findViewById(R.id.timePicker2btn);
        t.setText(formattedTime);
    }

    /**
     * Puts both times into one of three shapes, then redraws. For 22:00 to 07:00 the values are
     * 1320 and 420; the end is earlier, so only it gains a day (1320 to 1860) and the span crosses
     * midnight. For 09:00 to 17:00 the values are 540 and 1020; the end is later, so both gain a
     * day (1980 to 2460). Equal times such as 480 and 480 become 480 to 481, so the span is never
     * empty.
     */
    private void refreshDisplay() {
        fromTime = fromTime % minutesPerDay;
        toTime = toTime % minutesPerDay;
        if (toTime < fromTime) {
            toTime = toTime + minutesPerDay;
        } else {
            if (toTime > fromTime) {
                toTime = toTime + minutesPerDay;
                fromTime = fromTime + minutesPerDay;
            } else {
                if ((toTime/60)<24*2-1) {
                    toTime++;
                } else {
                    fromTime--;
                }
            }
        }

        // Hour and minute are taken back out of the shifted values, so 1980 shows as 09:00.
        updateFromLabel(fromTime / 60 % 24, fromTime % 60, is24h);
        updateToLabel(toTime / 60 % 24, toTime % 60, is24h);


        TableLayout t = (TableLayout) findViewById(R.id.nightTableLayout1);
        TableRow days = (TableRow) t.getChildAt(0);
        TableRow names = (TableRow) t.getChildAt(1);
        TableRow checks = (TableRow) t.getChildAt(2);
        for (int i=0;i<7;i++){
            int di = (7-weekStartOffset + i)%7;  // column of day i, shifted by the first day of the week
            int checkColor;
            int nameColor;
            CheckBox checkBox = (CheckBox) checks.getChildAt(di);
            if (checkBox.isChecked()){
                // In a night row whose start was shifted past 1440, so the span does not cross
                // midnight, a ticked day dims its upper label and keeps bright the lower label,
                // which names the following day. Ticked days in day rows or in midnight-crossing
                // nights are bright in both rows, and unticked days are dimmed in both.
                if (fromTime>=minutesPerDay || isNight==false){
                    if (isNight) {
                        checkColor = getResources().getColor(R.color.colorDarkDisable);
                        nameColor = getResources().getColor(android.R.color.primary_text_dark);
                    } else {
                        checkColor = nameColor = getResources().getColor(android.R.color.primary_text_dark);
                    }
                } else{
                    checkColor = nameColor = getResources().getColor(android.R.color.primary_text_dark);
                }
            } else {
                checkColor = nameColor = getResources().getColor(R.color.colorDarkDisable);
            }



            ((TextView)days.getChildAt(di)).setTextColor(checkColor);
            ((TextView)names.getChildAt(di)).setTextColor(nameColor);
        }
    }

    /**
     * Clears the days this row had when opened, drops the current instance of this kind, then has
     * DndController reapply the period state and schedule an update. Setting deleted stops onPause
     * from writing the row back.
     */
    private void deleteSchedule(){
        if (db == null) {
            db = new DndDB(this).open();
        }
        db.clearScheduleDays(originalDays,scheduleType);
        db.clearInstance(scheduleType);
        deleted = true;
        DndController.applyPeriodState(getApplicationContext(),scheduleType);
        DndController.scheduleUpdate( getApplicationContext(),1);

    }

    /**
     * Normalises the times, works out from the checkboxes which weekdays to clear and which to
     * set, writes them when anything changed, then refreshes the running period state.
     */
    private void saveSchedule(){
        if (db == null) {
            db = new DndDB(this).open();
        }
        fromTime = fromTime % minutesPerDay;
        toTime = toTime % minutesPerDay;
        if (toTime < fromTime) {
            toTime = toTime + minutesPerDay;
        } else {
            // Unlike refreshDisplay, only night rows get both times shifted a day. A day row of
            // 09:00 to 17:00 is stored as 540 to 1020, while a night of 01:00 to 06:00 becomes
            // 1500 to 1800.
            if (toTime > fromTime && isNight) {
                toTime = toTime + minutesPerDay;
                fromTime = fromTime + minutesPerDay;
            } else if (toTime == fromTime) {
                if ((toTime/60)<24*2-1) {
                    toTime++;
                } else {
                    fromTime--;
                }
            }
        }
        TableLayout t = (TableLayout) findViewById(R.id.nightTableLayout1);
        TableRow checks = (TableRow) t.getChildAt(2);
        int clear_days = 0;
        int set_days = 0;
        // Day bits are read from the checkbox states, not from selectedDays, so plain checkbox
        // taps that only redraw still count. For example, original 0x3e with Monday unticked gives
        // clear_days 0x02 and set_days 0x3c.
        for (int i=0;i<7;i++){
            int di = (7-weekStartOffset + i)%7;  // column of day i, shifted by the first day of the week
            CheckBox checkBox = (CheckBox) checks.getChildAt(di);
            if (!checkBox.isChecked()){
                if ((originalDays & (1<<i)) != 0){
                    clear_days|=(1<<i);
                }
            } else {
                set_days |= (1<<i);
            }
        }
        selectedDays &= ~clear_days;
        selectedDays |= set_days;

        // A new row starts with originalDays 0, so any ticked day makes this test true and the row
        // gets written.
        if (fromTime != origFromTime || toTime != origToTime || selectedDays !=originalDays){
        // Only days dropped from the row are cleared; every ticked day, old or new, is rewritten
        // with the current times.
        if (clear_days > 0) db.clearScheduleDays(clear_days,scheduleType);
        if (set_days > 0) {
            Log.d(TAG, "persisting " + (isNight ? "night" : "day") + " time, days=0x"+Integer.toHexString(set_days)+ ": " + fromTime + " to " + toTime);
            db.setSchedule(set_days, fromTime, toTime,scheduleType);
            DndController.setDefaultPeriod(getApplicationContext(),scheduleType,fromTime,toTime);
        }
        // What is saved now is what a later save on return compares with and clears from.
        originalDays = selectedDays;
        origFromTime = fromTime;
        origToTime = toTime;
        }

        Log.d(TAG,"SchedRowView.update() ");
        db.logRepeatEvents();
        if (MainActivity.debugActive) {
            Toast.makeText(this, " night: " +
                                    fromTime / minutesPerDay + ":" + fromTime / 60 % 24 + ":" + fromTime % 60 +
                                    " to " +
                                    toTime / minutesPerDay + ":" + toTime / 60 % 24 + ":" + toTime % 60
                    , Toast.LENGTH_SHORT).show();
        }
        // Runs on every save, even when nothing was written, so the current period of this kind is
        // recomputed from the schedule.
        db.clearInstance(isNight ? DndDB.EventType.NIGHT:DndDB.EventType.DAY);
        DndController.applyPeriodState(getApplicationContext(),isNight?DndDB.EventType.NIGHT:DndDB.EventType.DAY);
        DndController.scheduleUpdate(getApplicationContext(),1);
    }

    @SuppressLint({ "NewApi", "DefaultLocale" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        {
            // The theme is set before super.onCreate and setContentView so the dialog style
            // applies to the inflated layout.
            if (Build.VERSION.SDK_INT > 10) {
                setTheme(android.R.style.Theme_Holo_Dialog);
            } else {
                setTheme(android.R.style.Theme_Black);
            }
            super.onCreate(savedInstanceState);
        }

        setContentView(R.layout.night_time_view);

        Bundle extras = getIntent().getExtras();
        selectedDays = extras.getInt("days");
        isNight = extras.getInt("type")==0;
        scheduleType = isNight? DndDB.EventType.NIGHT : DndDB.EventType.DAY;

        // The first set bit picks the day whose stored times the row shows; -1 means the row
        // arrived with no days.
        int loadDay = -1;
        for (int i = 0 ; i < 7; i++){
            if ((selectedDays & (1<<i)) > 0){
                loadDay = i;
                break;
            }
        }
        originalDays = selectedDays;

        String dayNames[] = getResources().getStringArray(R.array.days);

        // set the time picker dialog title
        setTitle(getResources().getString(isNight ? R.string.night_title1 : R.string.dayHours_title));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        is24h = sharedPref.getBoolean("is24h",is24h);
        weekStartOffset = DndController.getFirstDayOffset();

        fromButton = (TextView) findViewById(R.id.timePicker1btn);
        toButton = (TextView) findViewById(R.id.timePicker2btn);

        touchedDays = 0;
        ((TextView) findViewById(R.id.timePicker1btnPm)).setText("");
        ((TextView) findViewById(R.id.timePicker2btnAm)).setText("");

        db = new DndDB(this).open();

        final TableLayout t = (TableLayout) findViewById(R.id.nightTableLayout1);
        final TableRow days = (TableRow) t.getChildAt(0);
        final TableRow names = (TableRow) t.getChildAt(1);

        // The next-day name row and the night options appear only for night rows.
        names.setVisibility(isNight?View.VISIBLE:View.GONE);
        final TableRow checks = (TableRow) t.getChildAt(2);

        LinearLayout nightTimeOptions = (LinearLayout) findViewById(R.id.NightTimeOptionsLayout);
        nightTimeOptions.setVisibility(isNight?View.VISIBLE:View.GONE);
        {
            CheckBox nightEndsWithAlarm = (CheckBox) findViewById(R.id.nightTime_endWithAlarm);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The box starts from the stored preference, and each click stores its new state with
            // apply.
            nightEndsWithAlarm.setChecked(sharedPrefs.getBoolean(PrefKeys.nightEndWithAlarmKey,false));
            nightEndsWithAlarm.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox t = (CheckBox) findViewById(R.id.nightTime_endWithAlarm);
                        PreferenceManager.getDefaultSharedPreferences(v.getContext()).
                                edit().
                                putBoolean(PrefKeys.nightEndWithAlarmKey, t.isChecked()).
                                apply();
                    }
                }
            );

        }
        {
            CheckBox nightStartsWithCharging = (CheckBox) findViewById(R.id.nightTime_startWhenCharging);
            // Hidden, but its preference is still loaded and written on click like the one above.
            nightStartsWithCharging.setVisibility(View.GONE);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            nightStartsWithCharging.setChecked(sharedPrefs.getBoolean(PrefKeys.nightStartWhenChargingKey,false));
            nightStartsWithCharging.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox t = (CheckBox) findViewById(R.id.nightTime_startWhenCharging);
                            PreferenceManager.getDefaultSharedPreferences(v.getContext()).
                                    edit().
                                    putBoolean(PrefKeys.nightStartWhenChargingKey, t.isChecked()).
                                    apply();
                        }
                    }

            );
        }


        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the column index, and bitNr maps it back to the weekday bit. With
                // weekStartOffset 1, column 0 is bit 1 (Monday) and column 6 is bit 0 (Sunday).
                int i = (int) v.getTag();
                // toggle the checkbox of the tapped day
                CheckBox check = (CheckBox) checks.getChildAt(i%7);
                check.toggle();

                int bitNr = (weekStartOffset+i) % 7;
                touchedDays |= (1<<bitNr);
                if (check.isChecked()) {
                    selectedDays = selectedDays | (1 << bitNr);
                } else {
                    selectedDays = selectedDays & ~(1 << bitNr);
                }
                refreshDisplay();
            }
        };
        // A tapped checkbox toggles itself, so only a redraw is needed; saveSchedule later reads
        // its state.
        OnClickListener checkClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDisplay();
            }
        };
        ImageButton deleteButton;
        deleteButton = (ImageButton) findViewById(R.id.nightSchedTrashBtn);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSchedule();
                SchedRowView.this.finish();
            }
        });

        MuteEvent ms = null;
        if ((selectedDays == 0)){
            // A row with no days takes DndController's default period for this kind; otherwise it
            // uses the stored row for its first day.
            ms = DndController.getDefaultPeriod(getApplicationContext(),scheduleType);
        } else {
            ms = db.findScheduleForDay(loadDay,scheduleType);
        }

        fromTime = (int) ms.getStartMillis();
        toTime= (int) ms.getEndMillis();
        if (fromTime<0) fromTime = -fromTime;
        if (toTime<0) toTime = -toTime;

        origFromTime = fromTime;
        origToTime = toTime;

        // For a new row, preselect the days of this kind that no stored row uses yet, limited to
        // all seven for nights or Monday to Friday for days. For example, nights already on Sunday
        // and Saturday give programmed 0x41, so 0x41 ^ 0x7f = 0x3e, Monday to Friday. originalDays
        // stays 0 here, so a save treats every ticked day as new.
        if (loadDay == -1)
        {
            // availableDays is days we can use for different start/end times that aren't already being used
            int availableDays;
            if (isNight){
                availableDays = 0x7f;     // sunday through saturday, all 7 possible days of week
            } else {
                availableDays = 0x3e;     // monday through friday; sunday == 0, monday == 1, ... saturday == 6
            }
            int rowCount = db.countRepeatEvents(scheduleType);


            if (rowCount == 0) {
                selectedDays = availableDays;
            } else {
                // leave out days that already have a programmed event
                int days_programmed = 0;
                for (int j = 0; j < rowCount; j++) {
                    MuteEvent event = db.getScheduleByTag(j,scheduleType);
                    days_programmed |= event.getFlags();
                }

                selectedDays = (days_programmed ^ 0x7f) & availableDays;

                Log.d(TAG,"days_programmed="+Integer.toHexString(days_programmed)+", available="+Integer.toHexString(selectedDays));

            }
            int j = 0;
            for (; j<7; j++){
                if ((selectedDays & (1<<j))>0) {
                    Log.d(TAG,"found day off:"+j);
                    loadDay = j;
                    break;
                }
            }

            Log.d(TAG,"add new row for day "+(loadDay == -1?0:loadDay));
        }

        // Same column mapping as refreshDisplay: the checkbox for bit i sits in column (7 - offset
        // + i) % 7, while the upper label of column i names day (i + offset) % 7 and the lower
        // label the day after. Each day name needs at least three characters for subSequence.
        for (int i=0;i<7;i++){
            boolean checked = (selectedDays &(1<<i))>0;
            ((CheckBox)checks.getChildAt((7-weekStartOffset + i)%7)).setChecked(checked);
            ((TextView)days.getChildAt(i)).setText(dayNames[(i+0+weekStartOffset)%7].toUpperCase().subSequence(0, 3));
            ((TextView)names.getChildAt(i)).setText(dayNames[(i+1+weekStartOffset)%7].toUpperCase().subSequence(0, 3));
            // Tags carry the column index that the click listener turns back into a day bit.
            checks.getChildAt(i).setTag(i);
            days.getChildAt(i).setTag(i);
            names.getChildAt(i).setTag(i);
            checks.getChildAt(i).setOnClickListener(checkClick);
            names.getChildAt(i).setOnClickListener(click);
            days.getChildAt(i).setOnClickListener(click);
        }

        Log.d(TAG,"days 0x"+Integer.toHexString(selectedDays)+": "+ fromTime +" to "+toTime);

        updateFromLabel(fromTime/60%24, fromTime%60,is24h);
        updateToLabel(toTime/60%24, toTime%60,is24h);

        // OK only closes the activity; the row is saved in onPause.
        Button b = (Button) findViewById(R.id.buttonTimeOk);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SchedRowView.this.finish();
            }
        });

        findViewById(R.id.nightFromRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids 0 and 1 select the start and end pickers in onCreateDialog.
                showDialog(0);
            }
        });
        findViewById(R.id.nightToRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(1);
            }
        });
        refreshDisplay();
    }



    /**
     * Builds the picker for id 0 (start) or id 1 (end) from the current minute value, so 1860
     * opens at 07:00; any other id gives no dialog. Dialogs shown through showDialog are created
     * once per id and then reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String title = getResources().getString(isNight ? R.string.night_title1 : R.string.dayHours_title) + " ";
        int hour,minute;
        switch (id) {
        case 0:
            hour = fromTime/60%24;
            minute = fromTime%60;
            title = title + getResources().getString(R.string.from_label);
            break;

        case 1:
            hour = toTime/60%24;
            minute = toTime%60;
            title = title + getResources().getString(R.string.to_label);
            break;

        default:
            return null;
        }
        TimePickerDialog dialog = new TimePickerDialog(this,
                Build.VERSION.SDK_INT < 21 ? TimePickerDialog.THEME_HOLO_DARK : TimePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                id == 0 ? fromTimeListener : toTimeListener, hour, minute,is24h);
        dialog.setTitle(title);
        return dialog;
    }

    /**
     * The static handle is closed and nulled so a later instance or call reopens it.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (db != null) {
            db.close();
            db = null;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saving here covers leaving by OK, by back or by switching away; a deleted row is not
        // written back.
        if (!deleted) saveSchedule();
    }

    @Override
    public void onRestart(){
        super.onRestart();
        Log.d(TAG,"onRestart() "+this+" open db");
        if (db == null) {
            db = new DndDB(this).open();
        }

        int loadDay = 0;
        for (int day = 0; day < 7; day++) {
            if ((selectedDays & (1<<day))>0) {
                loadDay = day;
                break;
            }
        }
        MuteEvent ms = db.findScheduleForDay(loadDay,scheduleType);
        fromTime = (int) ms.getStartMillis();
        toTime = (int) ms.getEndMillis();
        if (fromTime<0) fromTime = -fromTime;
        if (toTime<0) toTime = -toTime;
    }
    @Override
    public void onStop(){
        super.onStop();
        // Pairs with the reopen in onRestart; save and delete also reopen on their own when db is
        // null.
        if (db != null) {
            db.close();
            db = null;
        }
    }

}
