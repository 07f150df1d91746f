/*
 * Quick-timer screen: four buttons extend a mute end time by 5, 15, 60 or 240 minutes, a clear
 * button cancels it, and two row toggles store the vibrate and exceptions choices in the default
 * shared preferences. Each button press writes the end time as the NOW instance in DndDB, asks
 * DndController to reschedule, and redraws through refreshUi. refreshUi turns muteUntil into the
 * time labels, the progress bar and the enabled state of the toggles. onResume reloads muteUntil
 * from the database and registers a receiver for the package-specific refresh action, and onPause
 * unregisters it, so refreshes arrive only between those two calls.
 */
package com.talvivik.buzzoff2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuickFrag extends Fragment {
    private final String logTag = "buzzoff2";

    // members
    long muteUntil = -1;
    private int animTime;
    private ProgressBar progressBar;
    /**
     * Mirrors the vibrateNow preference; it is loaded in onCreateView and onResume and flipped by
     * the vibrate row.
     */
    private boolean vibrateNowOn = false;
    /**
     * Read from the is24h preference; it selects HH:mm or hh:mm a in refreshUi.
     */
    private boolean is24h = false;
    /**
     * Mirrors the allowExceptions preference, which defaults to true; the exceptions checkbox is
     * set to its inverse, so a checked box means no exceptions.
     */
    private boolean allowExceptions = false;
    /**
     * Last formatted end time, split into clock digits and the AM/PM marker; refreshUi fills these
     * and showTimeViews copies them into the labels.
     */
    String timeText = "";
    String ampmText = "";
    /**
     * handleQuickClick sets this just before it calls refreshUi, so that redraw leaves the labels
     * for showTimeViews; refreshUi clears it on every active redraw.
     */
    boolean timeJustSet = false;
    private View rootView;
    /**
     * The two bottom header views: an active timer ends with header two visible and showing the
     * end time, while no timer hides both.
     */
    View bottomHeaderOne;
    View bottomHeaderTwo;

    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause;
     * receiverRegistered records which of these happened last, so neither call is repeated.
     */
    BroadcastReceiver refreshReceiver = null;
    boolean receiverRegistered = false;
    /**
     * Appended to the package name to form the refresh action; the filter in onResume and the
     * check in onReceive build the same string.
     */
    final String refreshActionSuffix = ".intent.refresh_quick_timer";

    // cached
    boolean vibrateSupported = true;


    // Drops the seconds; when more than 15 minutes were added and more than an hour
    // is left, the time is also rounded to the nearest 15 minutes.
    private long roundUpTime(long currentTime, long remainingMs, int addedMs) {
        // kill the seconds & millis
        long rounded = currentTime - (currentTime % 60000);
        // Seconds are dropped on every call. The quarter-hour step applies only when one press
        // added more than 15 minutes, which means the 60 and 240 buttons, and only when more than
        // an hour remains.
        if (addedMs > 900000) {

            if (remainingMs > 3600000) {

                // so 1:40 rounds to 1:45
                long offset = rounded % 900000;
                // A remainder above 9 minutes (540000 ms) moves up to the next quarter hour, and
                // anything up to 9 minutes moves down. For example, 1:40 is 10 minutes past 1:30
                // and becomes 1:45, while 1:39 becomes 1:30. Quarter hours are counted in epoch
                // milliseconds, and rounding down can end the timer up to 9 minutes earlier than
                // the press asked for.
                if (offset > 540000) {
                    rounded = rounded + (900000 - offset);
                } else {
                    rounded = rounded - (offset);
                }
            }
            Log.d(logTag, "roundup " + remainingMs + "m at " + rounded);
        }
        return rounded;
    }

    /**
     * Shared click handler for the four add buttons and the clear button. It maps the view id to
     * minutes, updates muteUntil and the DndDB NOW instance, closes the database, and then
     * triggers a scheduler update and a redraw.
     */
    private void handleQuickClick(View v) {

        boolean showTimer = true;
        DndDB daoInstances = new DndDB(v.getContext()).open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int addedMs;

        int minutes;
        switch (v.getId()) {
            case R.id.buttonAdd60: {
                minutes = 60;
                break;
            }
            case R.id.buttonAdd5: {
                minutes = 5;
                break;
            }
            case R.id.buttonAdd240: {
                minutes = 240;
                break;
            }

            // Clear sets muteUntil to -1, removes the NOW instance and the allowExceptions
            // preference, and skips the timer branch below. With the preference gone, the next
            // read in onCreateView or onResume falls back to true.
            case R.id.quick_clear: {
                showTimer = false;
                minutes = 0;
                muteUntil = -1;
                daoInstances.clearInstance(DndDB.EventType.NOW);

                prefs.edit().
                        remove("allowExceptions").
                        apply();
                break;
            }
            case R.id.buttonAdd15: {
                minutes = 15;
                break;
            }
            // Any other id adds 0 minutes but still runs the timer branch below.
            default: {
                minutes = 0;
                break;
            }
        }
        addedMs = 60000 * minutes;

        if (showTimer) {
            long timeNow = System.currentTimeMillis();

            // A negative muteUntil means no timer, so counting starts from now; otherwise presses
            // stack on the existing end. Example: +60 at 10:07:30 with no timer gives 11:07:30,
            // with exactly 3600000 ms remaining, which is not above an hour, so only the seconds
            // drop and the end is 11:07:00. A further +240 gives 15:07, more than an hour away,
            // and its 7-minute remainder rounds down to 15:00.
            if (muteUntil < 0) {
                muteUntil = timeNow + addedMs;
            } else {
                muteUntil = muteUntil + addedMs;
            }

            // remainingMs is computed before the seconds are dropped, so it is measured from the
            // unrounded end time.
            muteUntil = roundUpTime(muteUntil, muteUntil - timeNow, addedMs);

            // The NOW instance starts one minute before the current time, so its window already
            // covers now, and it ends at the rounded muteUntil; the timer string resource is
            // passed along with it.
            daoInstances.setInstanceTime(DndDB.EventType.NOW, timeNow - 60000, muteUntil, 0, getResources().getString(R.string.mute_time_timer));
            // Makes the refreshUi call below leave the labels for showTimeViews.
            timeJustSet = true;

            // The in-memory allowExceptions choice is written back on every add press, which
            // restores the preference after a clear removed it.
            prefs.edit()
                    .putBoolean("allowExceptions", allowExceptions)
                    .apply();
        }
        daoInstances.close();
        // The scheduler update follows the database writes for both add and clear presses.
        DndController.scheduleUpdate(v.getContext(), 1);
        refreshUi();
        // showTimeViews runs after refreshUi and ends with header two visible and the new time in
        // the labels; because timeJustSet was set, refreshUi on its own leaves header one showing.
        if (showTimer) {
            showTimeViews();
        }

    }



    /**
     * Copies the timeText and ampmText that refreshUi last computed into the labels and swaps to
     * header two, so refreshUi has to run first.
     */
    private void showTimeViews() {

        final TextView timeLabel = (TextView) rootView.findViewById(R.id.quickTimePickerBtn);
        timeLabel.setText(timeText);

        final TextView amPmLabel = (TextView) rootView.findViewById(R.id.quickTimeToLabelPm);
        amPmLabel.setText(ampmText);

        View viewToHide = bottomHeaderOne;
        View viewToShow = bottomHeaderTwo;
        viewToHide.setVisibility(View.INVISIBLE);
        viewToShow.setVisibility(View.VISIBLE);


    }

    /**
     * Redraws from muteUntil, is24h, timeJustSet and vibrateSupported. It reads rootView and the
     * cached views, which onCreateView sets and onDestroyView clears.
     */
    public void refreshUi() {


        // Any positive end time counts as active, including one that is already in the past.
        boolean active = this.muteUntil > 0;

        final Button clearBtn = (Button) rootView.findViewById(R.id.quick_clear);
        final long timeNow = System.currentTimeMillis();


        View viewToHide;
        View viewToShow;
        if (this.muteUntil > 0) {
            SimpleDateFormat sdf;
            if (is24h) {
                sdf = new SimpleDateFormat("HH:mm");
            } else {
                sdf = new SimpleDateFormat("hh:mm a");
            }

            Date muteUntilDate = new Date(this.muteUntil);
            timeText = sdf.format(muteUntilDate);
            ampmText = "";
            if (!is24h) {
                // In 12-hour mode the text, for example 03:45 PM, is split at the space into 03:45
                // and PM. If the split does not give exactly two parts, the whole text stays in
                // timeText and the marker stays empty.
                String[] split = timeText.split(" ");
                if (split.length == 2) {
                    timeText = split[0];
                    ampmText = split[1];
                }
            }


            // Right after a press the labels are left for showTimeViews, which then swaps the
            // headers back; otherwise the labels are written here and header two is shown
            // directly.
            if (timeJustSet) {
                viewToHide = bottomHeaderTwo;
                viewToShow = bottomHeaderOne;
                viewToHide.setVisibility(View.INVISIBLE);
                viewToShow.setVisibility(View.VISIBLE);
            } else {


                // set old labels assuming they'll be seen
                final TextView timeLabel = (TextView) rootView.findViewById(R.id.quickTimePickerBtn);
                timeLabel.setText(timeText);

                final TextView amPmLabel = (TextView) rootView.findViewById(R.id.quickTimeToLabelPm);
                amPmLabel.setText(ampmText);

                viewToHide = bottomHeaderOne;
                viewToShow = bottomHeaderTwo;
                viewToHide.setVisibility(View.INVISIBLE);
                viewToShow.setVisibility(View.VISIBLE);
            }
            // Cleared on each active redraw, so only the redraw that follows a press takes the
            // first branch.
            timeJustSet = false;

            clearBtn.setEnabled(true);
            // Whole minutes left, truncated, so 90 s left shows 1. Against the maximum of 240 set
            // in onCreateView, a past end time gives a negative value and longer timers exceed the
            // range; ProgressBar clamps both.
            long timeMinutes = (this.muteUntil - timeNow) / 60000;
            progressBar.setProgress((int) timeMinutes);
            ((TextView) rootView.findViewById(R.id.buttonAddTimeLabel)).setText(getString(R.string.quickbar_addlabel1));
        } else {
            // No timer: both headers are hidden, the clear button is disabled and the bar is
            // emptied.
            viewToHide = bottomHeaderTwo;
            viewToShow = bottomHeaderOne;
            viewToHide.setVisibility(View.INVISIBLE);
            viewToShow.setVisibility(View.INVISIBLE);

            clearBtn.setEnabled(false);
            progressBar.setProgress(0);
            ((TextView) rootView.findViewById(R.id.buttonAddTimeLabel)).setText(getString(R.string.quickbar_addlabel0));
        }


        try {
            // Both checkbox labels get the normal secondary color only while a timer is active.
            // The vibrate label is greyed regardless when there is no vibrator, and the enabled
            // states follow the same two rules. A NullPointerException from a missing view is
            // printed and the rest of this block is skipped.
            int textColor = active
                    ?getResources().getColor(android.R.color.secondary_text_dark)
                    :getResources().getColor(R.color.colorDarkDisable);

            ((CheckBox) rootView.findViewById(R.id.InstantNoException_checkbox)).setTextColor(textColor);

            textColor = !vibrateSupported
                    ?getResources().getColor(R.color.colorDarkDisable)
                    :textColor;
            ((CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox)).setTextColor(textColor);

            rootView.findViewById(R.id.InstantNoException_checkbox).setEnabled(active);
            rootView.findViewById(R.id.InstantVibrate_checkBox).setEnabled(active && vibrateSupported);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }


    }


    /**
     * Inflates the layout, loads the toggles from preferences, wires the row and button listeners
     * and sizes the button row. It ends with a first refreshUi based on the mute_until preference,
     * which onResume then replaces with the DndDB end time.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        this.rootView = inflater.inflate(R.layout.quick_tab, container, false);
        // Checked once per view creation; later redraws use this cached result.
        vibrateSupported = DndController.hasVibrator(rootView.getContext());

        // refresh the UI when a refresh broadcast arrives
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(logTag, "QuickRefreshReceiver() ");

                String action = intent.getAction();
                String refreshAction = context.getPackageName() + refreshActionSuffix;
                // Only the package-specific refresh action is acted on: it marks the timer as gone
                // and redraws.
                if (action.equals(refreshAction)) {
                    muteUntil = -1;
                    refreshUi();
                }
            }
        };

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The current field value serves as the default, so a missing preference keeps the
        // previous setting.
        is24h = prefs.getBoolean("is24h", is24h);

        vibrateNowOn = prefs.getBoolean("vibrateNow", false);
        CheckBox vibrateBtn = (CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox);
        vibrateBtn.setChecked(vibrateNowOn);
        // The checkboxes themselves take no clicks; taps reach the surrounding row layouts, whose
        // listener flips the state.
        vibrateBtn.setClickable(false);


        allowExceptions = prefs.getBoolean("allowExceptions", true);   // true is default
        CheckBox allowExceptionsBtn = (CheckBox) rootView.findViewById(R.id.InstantNoException_checkbox);
        // Shown inverted: a checked box means exceptions are not allowed.
        allowExceptionsBtn.setChecked(!allowExceptions);
        allowExceptionsBtn.setClickable(false);


        View.OnClickListener rowListener;
        rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {


                    case R.id.InstantVibrate_layout: {
                        CheckBox cb = (CheckBox) view.findViewById(R.id.InstantVibrate_checkBox);
                        // The new state is the opposite of what the box shows, and it is saved at
                        // once.
                        vibrateNowOn = !cb.isChecked();
                        cb.setChecked(vibrateNowOn);

                        prefs.edit()
                                .putBoolean("vibrateNow", vibrateNowOn)
                                .apply();
                        break;
                    }

                    case R.id.InstantException_layout: {

                        // When RatePromptChecker.isPaid returns true, the Promo screen opens and
                        // the listener returns before the scheduler update below; otherwise the
                        // toggle goes ahead.
                        if (RatePromptChecker.isPaid(getActivity())) {
                            Intent intent = new Intent(view.getContext(), Promo.class);
                            startActivity(intent);
                            return;
                        } else {
                            CheckBox cb = (CheckBox) view.findViewById(R.id.InstantNoException_checkbox);
                            // Because the box is inverted, its current checked state becomes the
                            // new allowExceptions value. For example, a checked box (no
                            // exceptions) gives allowExceptions true, and the box is then
                            // unchecked.
                            allowExceptions = cb.isChecked();
                            cb.setChecked(!allowExceptions);

                            prefs.edit()
                                    .putBoolean("allowExceptions", allowExceptions)
                                    .apply();
                        }
                        break;
                    }

                }
                // Reached after either toggle, but not after the Promo branch.
                DndController.scheduleUpdate(getActivity().getApplicationContext(),1);
            }
        };
        RelativeLayout noExLayout = (RelativeLayout) rootView.findViewById(R.id.InstantException_layout);
        noExLayout.setOnClickListener(rowListener);

        // Without a vibrator the vibrate row gets no click listener, so it cannot be toggled; its
        // text is greyed here, and refreshUi also disables it.
        if(vibrateSupported) {
            RelativeLayout vibLayout = (RelativeLayout) rootView.findViewById(R.id.InstantVibrate_layout);
            vibLayout.setOnClickListener(rowListener);
        } else {
            int DISABLED = getResources().getColor(R.color.colorDarkDisable);
            ((CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox)).setTextColor(DISABLED);
        }

        // portrait or landscape?
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen size is read once here; the layout listener and the orientation choice below
        // compare these fixed values.
        final int widthPixels = metrics.widthPixels;
        final int heightPixels = metrics.heightPixels;

        final LinearLayout buttonLayout = (LinearLayout) rootView.findViewById(R.id.buttonArrayLayout);

        // View.addOnLayoutChangeListener exists from API 11, so older devices skip the resizing.
        if (Build.VERSION.SDK_INT > 10) {
            buttonLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int width = right - left;
                    int height = bottom - top;
                    if (width > 0 && height > 0) {
                        // The listener acts only when the size changed, which also stops it
                        // repeating after its own resize. Once the height equals side, side is no
                        // longer below the height and nothing more happens.
                        if (oldRight - oldLeft != width || oldBottom - oldTop != height) {
                            // the buttons should be no taller than wide;
                            // in landscape the four buttons share the width
                            int side = width;
                            // Example: a portrait row of 400x600 gives side 400, so the row is set
                            // to 400 high and extra is (600-400)/4 = 50 px. A landscape row of
                            // 800x150 gives side 200, which is capped to the height of 150, so
                            // nothing changes.
                            if (widthPixels > heightPixels) {
                                side = width / 4;
                            }
                            if (height <= side) {
                                side = height;
                            }

                            if (side < height) {
                                LinearLayout.LayoutParams params =
                                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side);
                                v.setLayoutParams(params);

                                // now fix the spacing and text sizes
                                int extra = (height - side) / 4;

                                // A quarter of the freed height is added, in pixels, to the top
                                // margins of the add-time label and the top header and to the text
                                // sizes of both time views.
                                View labelAddTime = rootView.findViewById(R.id.buttonAddTimeLabel);
                                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                int margin = labelAddTime.getTop() + extra;
                                params.setMargins(0, margin, 0, 0);
                                labelAddTime.setLayoutParams(params);

                                View tempSelectHeader = rootView.findViewById(R.id.InstantTopHeader);
                                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                margin = tempSelectHeader.getTop() + extra;
                                params.setMargins(0, margin, 0, 0);
                                tempSelectHeader.setLayoutParams(params);

                                TextView timePicker = (TextView) rootView.findViewById(R.id.quickTimePickerBtn);
                                Log.d(logTag, "onCreateView onLayoutChange() textSize " + timePicker.getTextSize());
                                // getTextSize returns pixels, so setting the size in
                                // COMPLEX_UNIT_PX adds extra without any unit conversion.
                                timePicker.setTextSize(TypedValue.COMPLEX_UNIT_PX, timePicker.getTextSize() + extra);

                                timePicker = (TextView) rootView.findViewById(R.id.quickTimeDur);
                                timePicker.setTextSize(TypedValue.COMPLEX_UNIT_PX, timePicker.getTextSize() + extra);

                            }
                        }
                    }
                }
            });
        }

        // wearable landscape?
        if (heightPixels < widthPixels) {
            // The buttons line up horizontally whenever the screen is wider than tall, which
            // matches the width / 4 split in the layout listener.
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        }


        // set it up

        View.OnClickListener clickFn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All five buttons share this listener, and handleQuickClick tells them apart by
                // id.
                handleQuickClick(v);
            }
        };

        // polish the layout
        Button b;

        b = (Button) rootView.findViewById(R.id.buttonAdd5);
        b.setOnClickListener(clickFn);
        b.setText(getString(R.string.mins5_label));

        b = (Button) rootView.findViewById(R.id.buttonAdd15);
        b.setOnClickListener(clickFn);
        b.setText(getString(R.string.mins15_label));

        b = (Button) rootView.findViewById(R.id.buttonAdd60);
        b.setOnClickListener(clickFn);
        b.setText(getString(R.string.mins60_label));

        b = (Button) rootView.findViewById(R.id.buttonAdd240);
        b.setOnClickListener(clickFn);
        b.setText(getString(R.string.mins240_label));

        b = (Button) rootView.findViewById(R.id.quick_clear);
        b.setOnClickListener(clickFn);


        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // Matches the longest button, 240 minutes, since the progress is set in minutes left.
        progressBar.setMax(240);

        bottomHeaderOne = rootView.findViewById(R.id.InstantBottomHeader1);
        bottomHeaderTwo = rootView.findViewById(R.id.InstantBottomHeader2);
        // Starting state before refreshUi adjusts the headers.
        bottomHeaderOne.setVisibility(View.VISIBLE);
        bottomHeaderTwo.setVisibility(View.INVISIBLE);

        // Retrieve and cache the system's default "medium" animation time.
        animTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // A missing mute_until reads as 0, which refreshUi shows as no timer.
        this.muteUntil = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).
                getLong("mute_until", 0);
        refreshUi();

        return rootView;
    }

    /**
     * Drops the view references; refreshUi and showTimeViews dereference them, so calls made after
     * this and before the next onCreateView would meet null views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bottomHeaderOne = null;
        bottomHeaderTwo = null;
        progressBar = null;
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver the activity does not hold throws IllegalArgumentException,
        // which is ignored; the flag is cleared either way.
        if (receiverRegistered) {
            try {
                getActivity().unregisterReceiver(refreshReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
            receiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DndDB daoInstances = new DndDB(getActivity()).open();
        // The end time of the DndDB NOW instance replaces the value taken from the mute_until
        // preference.
        this.muteUntil = daoInstances.getInstance(DndDB.EventType.NOW).getEndMillis();
        daoInstances.close();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        vibrateNowOn = prefs.getBoolean("vibrateNow", false);
        CheckBox vibrateBtn = (CheckBox) rootView.findViewById(R.id.InstantVibrate_checkBox);
        vibrateBtn.setChecked(vibrateNowOn);

        allowExceptions = prefs.getBoolean("allowExceptions", true);
        CheckBox allowExceptionsBtn = (CheckBox) rootView.findViewById(R.id.InstantNoException_checkbox);
        allowExceptionsBtn.setChecked(!allowExceptions);

        // Registration happens only when the flag is clear, and the action string matches the
        // check in onReceive.
        if (!receiverRegistered) {
            Log.d(logTag, "QuickTimer: registerReceiver for cancel ");
            // listen for refresh broadcasts
            IntentFilter refreshFilter = new IntentFilter();
            refreshFilter.addAction(getActivity().getPackageName() + refreshActionSuffix);

            getActivity().registerReceiver(refreshReceiver, refreshFilter);
            receiverRegistered = true;
        }
        // is24h is read again so that a changed format preference shows in this redraw.
        is24h = prefs.getBoolean("is24h", is24h);
        refreshUi();


    }

}
