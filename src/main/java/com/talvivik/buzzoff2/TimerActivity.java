/*
 * Shows a dialog-styled screen, also over the lock screen, where the user sets how long the phone
 * stays muted in quarter-hour steps, chooses vibrate, exceptions and ring volume, and then
 * confirms or clears the mute. onResume loads the current or next mute event from DndDB into
 * alarmTimeMillis, startTimeMillis and muteMode. The plus and minus buttons change
 * alarmTimeMillis, updateUi redraws from it, and confirmMute writes it back to DndDB and
 * preferences. Touches and changes restart a 7-second timer that finishes the screen, and a
 * ringer-mode receiver closes it when the ringer returns to normal after a change.
 */
package com.talvivik.buzzoff2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerActivity extends Activity {

    /**
     * End of the mute in wall-clock milliseconds. Any value of 0 or less means no timed end: it
     * starts at -1, cancelMute sets -1, and reduceMuteTime sets 0. Every check uses > 0.
     */
    long alarmTimeMillis=-1;
    /**
     * 0 means no start is known, so confirmMute starts the mute at the current whole minute.
     */
    long startTimeMillis = 0;
    /**
     * 0 selects the NOW timer instance in confirmMute; any other value is an existing instance
     * whose end alone is updated.
     */
    int muteMode=0;
    String muteDescription="";
    private boolean vibrateNow = false;
    private boolean use24h = false;
    private boolean allowExceptions = false;
    BroadcastReceiver ringerReceiver;
    String timeText = "";
    String amPmText = "";

    private View rootView;

    private SharedPreferences prefs;

    private ProgressBar progressBar;
    View firstHeader, secondHeader;

    /**
     * Idle time before autoDismiss finishes the screen.
     */
    private final int hideDelayMs = 7000;
    private Handler dismissHandler = new Handler();

    /**
     * The held flags stay true from a long press until ACTION_UP. The skip flags then swallow the
     * one click Android still delivers on release, because the long-click handlers return false.
     */
    boolean plusHeld = false, minusHeld = false, skipPlusClick = false, skipMinusClick = false;
    /**
     * Each repeat moves the end by four quarter-hours, so holding a button changes the time by one
     * hour every 250 ms.
     */
    final long repeatIntervalMs = 250;
    final Handler repeatHandler = new Handler();

    /**
     * Becomes 1 once the receiver sees a ringer mode other than normal. A later switch back to
     * normal finishes the screen.
     */
    int ringerChangeCount = 0;
    /**
     * The slider starts at the current ring volume when it is not zero, and that volume is saved
     * as default_timer_volume. When the ring volume is zero, it shows saved_notif_volume_state,
     * then default_timer_volume, then half the maximum. With a maximum of 7 and nothing saved, it
     * starts at 3.
     */
    private void setupVolumeBar() {
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        final int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        final int currentVolume = am.getStreamVolume(AudioManager.STREAM_RING);

        int progress = currentVolume;
        if (currentVolume == 0) {
            int savedStateVolume = prefs.getInt("saved_notif_volume_state", 0);
            if (savedStateVolume != 0) {
                progress = savedStateVolume;
            } else {
                progress = prefs.getInt("default_timer_volume", maxVolume / 2);
            }
        } else {
            prefs.edit().putInt("default_timer_volume", currentVolume).apply();
        }
        SeekBar sb = ((SeekBar)findViewById(R.id.volBar1));
        sb.setProgress(progress);
        sb.setMax(maxVolume);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the slider off 0, so a chosen volume is never silent.
                if (progress == 0) {
                    seekBar.setProgress(1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // unused
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (progress > 0) {
                    prefs.edit().putInt("default_timer_volume", progress).apply();
                    // if we're already muted, then update the stored volume
                    if (currentVolume == 0) {
                        prefs.edit().putInt("saved_notif_volume_state", progress).apply();
                    }
                }
                scheduleAutoDismiss();
            }
        });
    }

    private void releaseResources() {

    }
    /**
     * A positive end stores a timed mute in DndDB and turns off day mute. Otherwise the mute is
     * treated as all-day and day mute is turned on. Both paths show a toast, request an update and
     * store the slider volume and the exceptions choice.
     */
    private void confirmMute() {
        Log.d("buzzoff2", "TimerActivity: GoAction");

        String text;
        if (alarmTimeMillis > 0) {
            prefs.edit().putBoolean("dayMuteEnable", false).apply();

            DndDB db = new DndDB(this).open();
            long startMillis = startTimeMillis;
            if (startMillis == 0) {
                long now = System.currentTimeMillis();
                // Rounds down to the whole minute: 10:07:42.500 gives 10:07:00.
                startMillis = now - now % (1000 * 60);
            }

            muteDescription = db.getInstanceInfo(muteMode);
            if (muteDescription.isEmpty()) {
                muteDescription = getString(R.string.mute_time_timer);
            }
            // Mode 0 replaces the NOW instance with a new start and end; other modes keep their
            // start and change only the end.
            if (muteMode == 0) {
                db.clearInstance(DndDB.EventType.NOW);
                db.setInstanceTime(DndDB.EventType.NOW, startMillis, alarmTimeMillis, 0,
                        getResources().getString(R.string.mute_time_timer));
            } else {
                db.setInstanceEnd(muteMode, alarmTimeMillis);
            }
            db.close();

            // Writes only when the value differs from the stored one.
            if (vibrateNow != prefs.getBoolean("vibrateNow", false)) {
                prefs.edit().putBoolean("vibrateNow", vibrateNow).apply();
            }

            Date d = new Date(alarmTimeMillis);
            SimpleDateFormat formatter = new SimpleDateFormat(use24h ? "HH:mm" : "hh:mm a");
            String endTime = formatter.format(d);
            text = getString(R.string.statusbar_text1) + " " + endTime;
        } else {
            // this is the all-day mute mode - set it as 'manual'
            Log.i("buzzoff2", "start allday mute");
            if (DndController.isAudioMuted(this)) {
                startMuteOrPromo();
            }
            prefs.edit().putBoolean("dayMuteEnable", true).apply();
            text = getString(R.string.statusbar_text2);
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        DndController.scheduleUpdate(getApplicationContext(), 1);

        // A positive slider volume becomes the stored volume; 0 leaves the stored one as it is.
        int currentVol = prefs.getInt("default_timer_volume", 0);
        if (currentVol > 0) {
            Log.i("buzzoff2", "save volume from timer " +currentVol);
            prefs.edit().putInt("saved_notif_volume_state", currentVol).apply();
        }
        prefs.edit().putBoolean("allowExceptions", allowExceptions).apply();
    }

    /**
     * Turns off day mute and clears the end time. When audio is muted, it calls startMuteOrPromo
     * and requests an update; otherwise it stores the slider volume and restores the audio state.
     */
    private void cancelMute() {
        Log.d("buzzoff2", "TimerActivity: CancelAction");

        prefs.edit().putBoolean("dayMuteEnable", false).apply();
        alarmTimeMillis = -1;
        if (DndController.isAudioMuted(this)) {
            startMuteOrPromo();
            DndController.scheduleUpdate(getApplicationContext(), 1);
            Toast.makeText(this, "Mute event cancelled", Toast.LENGTH_SHORT).show();
        } else {
            int currentVol = prefs.getInt("default_timer_volume", 0);
            if (currentVol > 0) {
                Log.i("buzzoff2", "save volume from timer " +currentVol);
                prefs.edit().putInt("saved_notif_volume_state", currentVol).apply();
            }
            DndController.restoreAudioState(this);
        }
    }

    private void startMuteOrPromo() {
        // A true result from isPaid opens the Promo screen; otherwise cancelSilence runs with
        // argument 0.
        if (RatePromptChecker.isPaid(getApplicationContext())) {
            startActivity(new Intent(this, Promo.class));
        } else {
            DndController.cancelSilence(this, 0);
        }
    }

    /**
     * Removing before posting keeps at most one pending autoDismiss, so the 7-second count starts
     * again from the latest interaction.
     */
    public void scheduleAutoDismiss() {
        dismissHandler.removeCallbacks(autoDismiss);
        dismissHandler.postDelayed(autoDismiss, hideDelayMs);
    }

    /**
     * Requests an update before closing the screen.
     */
    Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            DndController.scheduleUpdate(getApplicationContext(), 1);
            finish();
        }
    };

    /**
     * Each run posts a fresh repeater only while a flag is still set, so the chain stops by itself
     * after ACTION_UP clears it.
     */
    class ButtonRepeater implements Runnable {

        @Override
        public void run() {
            // if still pressed, change the time again
            if (plusHeld) {
                extendMuteTime(4);
                repeatHandler.postDelayed(new ButtonRepeater(), repeatIntervalMs);
            } else if (minusHeld) {
                reduceMuteTime(4);
                repeatHandler.postDelayed(new ButtonRepeater(), repeatIntervalMs);
            }
        }
    };

    /**
     * Moves the end to a quarter-hour boundary counted from the epoch. With no end and units 1,
     * 10:07:30 rounds to 10:07:00, which is 7 minutes past the boundary, so the end is 10:15. At
     * 10:11:00 it is 11 minutes past, more than 9, so the end is 10:30. An existing end of 10:30
     * moves to 10:45. Any new end 24 hours or more from now is ignored.
     */
    final void extendMuteTime(int units) {
        long now = System.currentTimeMillis();
        if (alarmTimeMillis <= 0) {
            // If starting a new end-time
            long nearestPrevious = now - now % (1000*60);
            alarmTimeMillis = nearestPrevious + units*15*1000*60;
            // If more than 9 minutes into the previous quarter hour, then extend to the next quarter hour
            long extra = nearestPrevious % (15*1000 * 60);
            if (extra > (9 * 1000 * 60)) {
                // Adds units*15 minutes again, not one quarter, so with units 4 this lands eight
                // quarters after the boundary.
                alarmTimeMillis += units*15*1000*60 - extra;
            } else {
                alarmTimeMillis -= extra;
            }
        } else {
            // if extending an existing end-time
            long newEndTime = alarmTimeMillis + units*15*1000*60;
            // The same rounding is applied to existing ends that are not on a boundary.
            long extra = alarmTimeMillis % (15*1000 * 60);
            if (extra > (9 * 1000 * 60)) {
                newEndTime += units*15*1000*60 - extra;
            } else {
                newEndTime -= extra;
            }

            // DON'T ALLOW EXTENDING MORE THAN 24 hours
            if (newEndTime < (now + 24*60*60*1000L)) {
                alarmTimeMillis = newEndTime;
            }
        }
        updateUi();
        scheduleAutoDismiss();
    }

    /**
     * Ends of 0 or less are left alone, and an end already in the past returns early without
     * refreshing the UI or restarting the dismiss timer. With now at 10:07 and units 1, an end of
     * 10:15 gives 10:00, which is 7 minutes past, so the end is cleared. An end of 10:18 gives
     * 10:03, only 4 minutes past, so it becomes 10:08. With units above 1, an end that reaches now
     * is always cleared.
     */
    final void reduceMuteTime(int units) {
        if (alarmTimeMillis > 0) {
            long now = System.currentTimeMillis();

            if (alarmTimeMillis < now) {
                // an end time in the past is left unchanged
                return;
            }

            long newEndTime = alarmTimeMillis - units*15*1000*60;
            if (newEndTime <= now) {
                // If we still need to reduce by more than one quarter,
                // or the new end time is five minutes or more in the past,
                // then clear the end time.
                // Otherwise keep five more minutes
                if (units>1 || now - newEndTime >= 5*60*1000L) {
                    alarmTimeMillis = 0;
                } else {
                    alarmTimeMillis = newEndTime + 5 * 60 * 1000L;
                }
            } else {
                alarmTimeMillis = newEndTime;
            }
        }

        updateUi();
        scheduleAutoDismiss();
    }

    /*
     * update the text and controls related to the current state
     */
    public void updateUi() {
        // A positive end shows the end time, the second header, the progress bar, and an enabled
        // volume bar and exceptions checkbox. Otherwise the screen shows the first header, an
        // empty bar and a disabled checkbox.
        boolean started = (alarmTimeMillis > 0);
        Date d;
        long now = System.currentTimeMillis();
        if (alarmTimeMillis > 0) {
            d = new Date(alarmTimeMillis);
            SimpleDateFormat formatter = new SimpleDateFormat(use24h ? "HH:mm" : "hh:mm a");
            timeText = formatter.format(d);
            amPmText = "";
            if (!use24h) {
                // In 12-hour format "10:15 PM" splits into time and marker. If the split does not
                // give exactly two parts, the whole text stays in timeText.
                String[] splits = timeText.split(" ");
                if (splits.length == 2) {
                    timeText = splits[0];
                    amPmText = splits[1];
                }
            }
            ((TextView)findViewById(R.id.quickTimePickerBtn)).setText(timeText);
            ((TextView)findViewById(R.id.quickTimeToLabelPm)).setText(amPmText);
            firstHeader.setVisibility(View.GONE);
            secondHeader.setVisibility(View.VISIBLE);

            // set the progress bar to the correct time
            int numSteps = (int) ((alarmTimeMillis - now) / (15*60*1000) + 1);
            progressBar.setProgress(numSteps);

            // enable the volume bar and the exceptions checkbox
            findViewById(R.id.volBar1).setEnabled(true);
            findViewById(R.id.volLabel).setEnabled(true);
            allowExceptions = prefs.getBoolean("allowExceptions", true);
            CheckBox cbAllowExceptions = ((CheckBox)findViewById(R.id.InstantNoException_checkbox));
            cbAllowExceptions.setEnabled(true);
            // The checkbox shows the inverse of allowExceptions, so checked means no exceptions.
            cbAllowExceptions.setChecked(!allowExceptions);

        } else {
            firstHeader.setVisibility(View.VISIBLE);
            secondHeader.setVisibility(View.GONE);
            progressBar.setProgress(0);
            // always set allowExceptions = true when no duration is specified
            allowExceptions = true;
            CheckBox cbAllowExceptions = ((CheckBox)findViewById(R.id.InstantNoException_checkbox));
            cbAllowExceptions.setEnabled(false);
            cbAllowExceptions.setChecked(!allowExceptions);
        }
        // The exceptions label uses the normal color when a timed end is set and the disabled
        // color otherwise.
        int disabledTextColor = getResources().getColor(started ? android.R.color.secondary_text_dark :
                R.color.colorDarkDisable);
        CheckBox cbAllowExceptions = (CheckBox)rootView.findViewById(R.id.InstantNoException_checkbox);
        cbAllowExceptions.setTextColor(disabledTextColor);
        CheckBox cbTrackRingers = (CheckBox)rootView.findViewById(R.id.IgnoreRingerChanges_checkbox);
        cbTrackRingers.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
    }

    /**
     * onStop also unregisters, and finish can run more than once, from buttons, the receiver or
     * autoDismiss. A second unregister throws, and that exception is swallowed here.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            unregisterReceiver(ringerReceiver);
        } catch (Exception ignored) {
            // it's already unregistered -- nothing to do here
        }
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to apply. Holo is used
        // above API 10.
        int ui = (Build.VERSION.SDK_INT > 10)
                ? android.R.style.Theme_Holo_Dialog
                : android.R.style.Theme_Dialog;
        setTheme(ui);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_view);
        rootView = findViewById(android.R.id.content).getRootView();

        if (Build.VERSION.SDK_INT > 10) {
            setFinishOnTouchOutside(true);
        }

        // show this activity over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Finish once the ringer mode returns to normal after a change
        ringerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioManager mAudioManager = (AudioManager)context.getSystemService(AUDIO_SERVICE);
                int ringerMode = mAudioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    if (ringerChangeCount > 0) {
                        finish();
                    }
                } else {
                    ringerChangeCount = 1;
                    vibrateNow = ringerMode == AudioManager.RINGER_MODE_VIBRATE;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(ringerReceiver, filter);

        // First auto-dismiss; scheduleAutoDismiss restarts it from here on.
        dismissHandler.postDelayed(autoDismiss, hideDelayMs);

        Intent intent = getIntent();
        boolean showRingerMonitor = true;
        if (getIntent().getExtras() != null) {
            String idExtra = intent.getStringExtra("id");
            // An id extra containing "no_ring_monitor" hides the ringer-tracking checkbox.
            if (idExtra != null && idExtra.contains("no_ring_monitor")) {
                showRingerMonitor = false;
            }
        }

        findViewById(R.id.IgnoreRingerChanges_checkbox).setVisibility(showRingerMonitor ? View.VISIBLE : View.GONE);

        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scheduleAutoDismiss();
                return false;
            }
        });

        // prefs must be loaded before setupVolumeBar and the checkbox setup, which read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        vibrateNow = prefs.getBoolean("vibrateNow", false);
        ((CheckBox)findViewById(R.id.InstantVibrate_checkBox)).setChecked(vibrateNow);
        allowExceptions = prefs.getBoolean("allowExceptions", true);
        CheckBox cbAllowExceptions = ((CheckBox)findViewById(R.id.InstantNoException_checkbox));
        cbAllowExceptions.setChecked(!allowExceptions);
        cbAllowExceptions.setClickable(false);

        View.OnClickListener checkboxListener = new View.OnClickListener() {

            @Override
            public void onClick(View v){
                // The vibrate row is a layout that does not toggle its checkbox, so the code flips
                // it. Tapping a CheckBox has already toggled it before this runs, so isChecked is
                // the new state. The ringer choice is stored inverted as monitor_ringer_state, and
                // allowExceptions is stored as the inverse of the checkbox.
                switch (v.getId()) {
                    case R.id.InstantVibrate_layout:
                        CheckBox cbVibrate = ((CheckBox)v.findViewById(R.id.InstantVibrate_checkBox));
                        vibrateNow = !cbVibrate.isChecked();
                        cbVibrate.setChecked(vibrateNow);
                        prefs.edit().putBoolean("vibrateNow", vibrateNow).apply();
                        break;
                    case R.id.IgnoreRingerChanges_checkbox:
                        CheckBox cbRinger = ((CheckBox)v.findViewById(R.id.IgnoreRingerChanges_checkbox));
                        boolean currentVal = cbRinger.isChecked();
                        Log.d("buzzoff2", "IgnoreRingerChanges_checkbox: " +currentVal);
                        cbRinger.setChecked(currentVal);
                        prefs.edit().putBoolean("monitor_ringer_state", !currentVal).apply();
                        if (currentVal) {
                            Toast.makeText(v.getContext(), "Visit options to re-enable Ringer Mode tracking", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.InstantException_layout:
                    case R.id.InstantNoException_checkbox:
                        CheckBox cbNoException = (CheckBox)v.findViewById(R.id.InstantNoException_checkbox);
                        allowExceptions = !cbNoException.isChecked();
                        cbNoException.setChecked(!allowExceptions);
                        prefs.edit().putBoolean("allowExceptions", allowExceptions).apply();
                        String infoStatus = allowExceptions ? "Whitelist enabled" : "All calls/sms will be blocked";
                        Toast.makeText(v.getContext(), infoStatus, Toast.LENGTH_SHORT).show();
                        break;
                }
                // Any change requests an update and restarts the dismiss timer.
                DndController.scheduleUpdate(getApplicationContext(), 1);
                scheduleAutoDismiss();
            }
        };

        findViewById(R.id.InstantNoException_checkbox).setOnClickListener(checkboxListener);
        findViewById(R.id.IgnoreRingerChanges_checkbox).setOnClickListener(checkboxListener);
        findViewById(R.id.InstantVibrate_layout).setOnClickListener(checkboxListener);

        setupVolumeBar();

        Button moreBtn = (Button)rootView.findViewById(R.id.buttonMore);
        moreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){
                // Consumes the one click that follows a long press, so the release does not add
                // another quarter.
                if (skipPlusClick) {
                    skipPlusClick = false;
                } else {
                    extendMuteTime(1);
                }
            }
        });
        moreBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                plusHeld = true;
                // Posting now makes the first repeat fire right away, without waiting 250 ms.
                repeatHandler.post(new ButtonRepeater());
                return false;
            }
        });
        moreBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves normal press and click handling in place, which is why
                // the skip flag is needed.
                if (event.getAction()==MotionEvent.ACTION_UP && plusHeld) {
                    plusHeld = false;
                    skipPlusClick = true;
                }
                return false;
            }
        });

        Button lessBtn = (Button)rootView.findViewById(R.id.buttonLess);
        lessBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){
                if (skipMinusClick) {
                    skipMinusClick = false;
                } else {
                    reduceMuteTime(1);
                }
            }
        });
        lessBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                minusHeld = true;
                repeatHandler.post(new ButtonRepeater());
                return false;
            }
        });
        lessBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP && minusHeld) {
                    minusHeld = false;
                    skipMinusClick = true;
                }
                return false;
            }
        });

        findViewById(R.id.quick_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelMute();
                finish();
            }
        });

        findViewById(R.id.quick_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmMute();
                finish();
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // 48 quarter-hours fills the bar at 12 hours.
        progressBar.setMax(48);
        firstHeader = rootView.findViewById(R.id.InstantBottomHeader1);
        secondHeader = rootView.findViewById(R.id.InstantBottomHeader2);

        firstHeader.setVisibility(View.VISIBLE);
        secondHeader.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on each resume, so a changed 24-hour setting applies on return.
        use24h = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is24h", use24h);
        DndDB db = new DndDB(this).open();
        MuteEvent nextInstance = db.getCurrentOrNextInstance(false);

        // No event, an event whose end equals this fixed constant, or an inactive event leaves
        // alarmTimeMillis as it was. With day mute on, a missing or inactive event shows Manual.
        // An active event with that end falls to the unknown-mode log.
        if (nextInstance.equals(MuteEvent.NONE) || nextInstance.getEndMillis() == 1580000000000L || !nextInstance.isActive()) {
            if ((nextInstance.equals(MuteEvent.NONE) || !nextInstance.isActive()) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dayMuteEnable", false)) {
                muteDescription = "Manual mode";
                ((TextView) findViewById(R.id.quickTimeDur)).setText("Manual");
                setTitle(getString(R.string.mute_time_timer));
            } else {
                Log.d("buzzoff2", "unknown mode: " +nextInstance.describe());
                muteDescription = getString(R.string.mute_time_timer);
            }

        } else {
            // Loading the active event's end makes updateUi show the timed view, and muteMode
            // tells confirmMute which instance to update.
            startTimeMillis = nextInstance.getStartMillis();
            alarmTimeMillis = nextInstance.getEndMillis();
            muteMode = nextInstance.getMode();
            Log.d("buzzoff2", "Timer:onRestore(): " +nextInstance.describe());
            muteDescription = db.getInstanceInfo(muteMode);
            if (muteDescription.isEmpty()) {
                muteDescription = getString(R.string.mute_time_timer);
            }
            setTitle(muteDescription);
        }
        db.close();
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // finish may later try again, so the exception from a second unregister is ignored
            // there as well.
            unregisterReceiver(ringerReceiver);
        } catch (Exception ignored) {
            // it's already unregistered -- nothing to do here
        }

        releaseResources();
    }
}
