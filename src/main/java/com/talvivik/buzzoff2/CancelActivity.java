/*
 * Dialog-styled screen that asks whether to end the current mute. It builds its message from the
 * current or next DndDB event, with the time range and the reason for the mute, or from a default
 * text when only day muting is on. Yes ends the silence, Maybe ends it for 15 minutes, and No just
 * closes. Both answers that end the silence go through muteFor, which also reschedules the
 * updates. The screen closes itself whenever it is paused.
 */
package com.talvivik.buzzoff2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CancelActivity extends Activity {

	SharedPreferences prefs;


	/**
	 * Passes the minutes to DndController.cancelSilence, then schedules an update so the new state
	 * takes effect.
	 */
	private void muteFor(int minutes) {
		//mark it as canceled
		DndController.cancelSilence(this, minutes);
		DndController.scheduleUpdate(getApplicationContext(), 1);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		// The theme has to be set before super.onCreate and setContentView for it to apply.
		if (Build.VERSION.SDK_INT > 10) {
			setTheme(android.R.style.Theme_Holo_Dialog);
		} else {
			setTheme(android.R.style.Theme_Dialog);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.cancel_view);

		if (Build.VERSION.SDK_INT > 10) {
			setFinishOnTouchOutside(false);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String timerInfo = prefs.getString("event_info", "");

		// Becomes 1 when the stored event text names the timer; it is used only as the tab
		// position for MainActivity in the branch below.
		int active_mode = 0;

		// Check if this is a timer event....
		if (timerInfo.contains(getResources().getString(R.string.mute_time_timer))) {
			// Timer currently active
			active_mode = 1;
		}
		// When isPaid returns true and a mute_until time is stored, opens MainActivity and Promo
		// and returns before the database is opened or the buttons are wired.
		if (RatePromptChecker.isPaid(getApplicationContext()) &&
			prefs.getLong("mute_until", 0) != 0) {
			prefs.edit().putInt("tab_pos", active_mode).apply();
			startActivity(new Intent(this, MainActivity.class));
			startActivity(new Intent(this, Promo.class));
			return;
		}

		// Kept open only while the message is built and closed once the text is set.
		DndDB db = new DndDB(this).open();
		MuteEvent event = db.getCurrentOrNextInstance(false);

		String cancelText = "";

		// A full description needs a real event that is active and whose end time is not that
		// fixed value; timer events (mode 8) lose the Maybe button.
		if (!MuteEvent.NONE.equals(event) && event.getEndMillis() != 1580000000000L && (event.isActive())) {

			// Timer mode: hide the maybe button and its divider
			if (event.getMode() == 8) {
				if (Build.VERSION.SDK_INT >= 14) {
					this.findViewById(R.id.cancelMute_btnDivider).setVisibility(View.GONE);
				}
				this.findViewById(R.id.cancelMute_btnMaybe).setVisibility(View.GONE);
			}

			String mute_reason = db.getInstanceInfo(event.getMode());

			// When no stored info exists, modes 4, 8 and 6 fall back to the night, timer and
			// calendar texts; any other mode keeps an empty reason.
			if (mute_reason.isEmpty()) {
				switch (event.getMode()) {
					case 4:
						mute_reason = getResources().getString(R.string.mute_time_night);
						break;
					case 8:
						mute_reason = getResources().getString(R.string.mute_time_timer);
						break;
					case 6:
						mute_reason = getResources().getString(R.string.mute_time_calendar);
						break;
				}
			}

			Date start = new Date(event.getStartMillis());
			Date end = new Date(event.getEndMillis());
			boolean is24h = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("is24h", false);

			SimpleDateFormat sDate;

			if (is24h) {
				sDate = new SimpleDateFormat("HH:mm");
			} else {
				sDate = new SimpleDateFormat("hh:mm a");
			}

			// Removing spaces and lowercasing gives, in an English locale on the 12-hour clock,
			// "09:00am-10:30am" for 9:00 to 10:30.
			String durationStr =
			(sDate.format(start) + "-" + sDate.format(end)).replaceAll(" ", "").toLowerCase(Locale.getDefault());
			cancelText = durationStr + ": " + mute_reason + "\n\n";

			if (event.getMode() == 6) {
				// If it's a meeting, grab the meeting info and display it for them
				String meetingStr = prefs.getString("meeting_info", cancelText);
				cancelText = meetingStr + "\n\n";
			}

		} else if (!MuteEvent.NONE.equals(event) && (event.isActive()) ||
				!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dayMuteEnable", false)) {
			Log.d("buzzoff2", "unknown mode: " + event.describe());

		} else {
			// Day mute without a current event: only offer yes/no

			if (Build.VERSION.SDK_INT >= 14) {
				this.findViewById(R.id.cancelMute_btnDivider).setVisibility(View.GONE);
			}

			this.findViewById(R.id.cancelMute_btnMaybe).setVisibility(View.GONE);
			// Reached only when day muting is on and there is no active event, so only Yes and No
			// are offered.
			cancelText = getString(R.string.cancel_text_default) + ".\n\n";
		}

		String msg;
		msg = cancelText+getString(R.string.cancel_text_ask);
		TextView v = (TextView) this.findViewById(R.id.cancelMute_text);
		v.setText(msg);
		db.close();

		Button yes = (Button) this.findViewById(R.id.cancelMute_btnYes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				muteFor(0);
				CancelActivity.this.finish();
			}
		});

		Button maybe = (Button) this.findViewById(R.id.cancelMute_btnMaybe);
		maybe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				muteFor(15);
				CancelActivity.this.finish();
			}
		});

		Button no = (Button)this.findViewById(R.id.cancelMute_btnNo);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CancelActivity.this.finish();
			}
		});


	}

	@Override
	public void onPause() {
		super.onPause();
		// Closing on pause means the question is never left behind on the back stack.
		this.finish();
	}

}
