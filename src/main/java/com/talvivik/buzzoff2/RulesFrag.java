/*
 * A settings fragment for do-not-disturb rules that loads stored choices from the default
 * SharedPreferences into public static fields and checkboxes. It writes each tap back to the same
 * preferences and asks DndController to reschedule. onCreateView reads the prefs, hides rows the
 * device or SDK level does not support, and wires listeners. A row tap flips its checkbox, its
 * field and its pref key, then applies, redraws through updateRuleViews and schedules an update.
 * Group rows go through rulesClickListener, which requests permissions and opens showGroupDialog
 * to store a group name and its ids. onCreateView must run first, because it sets rootView, prefs
 * and prefsEditor, which every other method uses.
 */
package com.talvivik.buzzoff2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Because prefs and prefsEditor are static, every call to onCreateView replaces them, and all
 * instances then read and write through the most recently created pair.
 */
public class RulesFrag extends Fragment {
	private final String logTag = "buzzoff2";
	/**
	 * Assigned in onCreateView and read by onResume, the dialogs and updateRuleViews, so none of
	 * those may run before a view has been created.
	 */
	private static SharedPreferences prefs;
	/**
	 * One editor reused for every write in this class; each change path does its puts and then
	 * calls apply.
	 */
	private static SharedPreferences.Editor prefsEditor;
	private View rootView;
	/**
	 * These three localized labels are loaded in onCreateView. They are the defaults for the four
	 * group names, and updateRuleViews compares the names against them to choose help text.
	 */
	private String noneLabel;
	private String allLabel;
	private String knownLabel;
	/**
	 * Created lazily in showGroupDialog and then reused; rulesClickListener reads it only after
	 * calling showGroupDialog.
	 */
	private ContactGroups groupHelper = null;
	/**
	 * Limits the group-not-found dialog to one showing per fragment instance.
	 */
	boolean groupNotFoundShown = false;
	/**
	 * True in debug mode or when the led_support pref is set; it decides whether the LED row is
	 * shown.
	 */
	boolean ledSupported = false;
	/**
	 * These public static mirrors of the stored rules can be read without a fragment instance. The
	 * initializers hold only until onCreateView loads the stored values, and some pref defaults
	 * differ, such as false for both vibrate keys.
	 */
	public static boolean vibrateDay = true;
	public static boolean vibrateNight = true;
	public static boolean btDisabled = false;
	public static boolean wifiDisabled = false;
	public static boolean dataDisabled = false;
	public static boolean ledDisabledNight = false;
	public static boolean mediaDisabled = false;
	public static boolean autoSmsDay = false;
	public static boolean autoSmsNight = false;
	/**
	 * The chosen group names for day calls, night calls, day SMS and night SMS. onCreateView
	 * replaces "Nobody" with the stored name, or with the localized none label when nothing is
	 * stored.
	 */
	public static String dayCallGroup = "Nobody";
	public static String nightCallGroup = "Nobody";
	public static String daySmsGroup = "Nobody";
	public static String nightSmsGroup = "Nobody";
	public static boolean ascendRing = false;
	public static boolean priorityInterrupt = true;
	public static boolean restoreVibrate = false; // Enforce vibration state post DND
	public static boolean monitorRingerState = false;
	/**
	 * Which group rule the dialog edits: 0 is day calls, 1 night calls, 2 day SMS and 3 night SMS.
	 * Bit 0 marks night and bit 1 marks SMS, so 3 (binary 11) is night SMS.
	 */
	private int selectedType = 0;
	int pendingAction = -1;
	
	/**
	 * Maps each request code back to the permission asked for: 2 and 3 are the SMS requests, 5
	 * phone state, 6 call log and 1 contacts. A grant returns silently, a denial shows
	 * PermissionDenialDialog with the matching message, and any other code goes to the superclass.
	 * Codes 1 to 3 accept any non-empty result whose first entry is granted, while codes 5 and 6
	 * need exactly one entry.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
		String msg;
		if (requestCode == 3 || requestCode == 2) {
			if (grantResults.length > 0
					 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// A denied SMS permission stores false for both auto-reply keys and for textReply; the
			// static autoSms flags and the checkboxes keep their current values here.
			prefsEditor.putBoolean("autoSmsReply", false).putBoolean("autoSmsNightReply", false).putBoolean("textReply", false);
			prefsEditor.apply();
			msg = getResources().getString(R.string.permission_sms);
		} else if (requestCode == 1) {
			if (grantResults.length > 0
					 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			msg = getResources().getString(R.string.permission_contacts);
		} else if (requestCode == 5) {
			if (grantResults.length == 1
					 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			msg = getResources().getString(R.string.permission_calls);
		} else if (requestCode == 6) {
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				return;
			}
			msg = getResources().getString(R.string.permission_calllog);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		PermissionDenialDialog.showErrorDialog(getActivity(), msg);
	}
    
	/**
	 * Re-reads the ringer-monitor pref on every resume so its box matches the stored value, then
	 * redraws the derived views. Debug mode forces LED support on, so updateRuleViews shows the
	 * LED row.
	 */
	@Override public void onResume() {
		super.onResume();
		if (MainActivity.debugActive) {
			ledSupported = true;
		}
		monitorRingerState = prefs.getBoolean("monitor_ringer_state", false);
		CheckBox onBox = (CheckBox) rootView.findViewById(R.id.manageRingerSwitch);
		onBox.setChecked(monitorRingerState);
		updateRuleViews(rootView);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The prefs and the editor must be assigned before the reads below and before any listener
		// fires, since all of them use these statics.
		rootView = inflater.inflate(R.layout.rules_tab, container, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefsEditor = prefs.edit();

		// The labels are loaded before the group names because the none label is the default for
		// all four group keys.
		noneLabel = getResources().getString(R.string.groupNone);
		allLabel = getResources().getString(R.string.groupAll);
		knownLabel = getResources().getString(R.string.groupKnown);
		// initialize prefs and bools at this point
		vibrateDay = prefs.getBoolean("vibrateEnable", false);
		vibrateNight = prefs.getBoolean("vibrateNight", false);
		btDisabled = prefs.getBoolean("disable_bt", false);
		wifiDisabled = prefs.getBoolean("disable_wifi", false);
		dataDisabled = prefs.getBoolean("disable_data", false);
		ledDisabledNight = prefs.getBoolean("led_disable_night", false);
		mediaDisabled = prefs.getBoolean("disable_media", false);
		priorityInterrupt = prefs.getBoolean("priority_intr", true);
		restoreVibrate = prefs.getBoolean("restore_vibrate", false);
		monitorRingerState = prefs.getBoolean("monitor_ringer_state", false);
		autoSmsDay = prefs.getBoolean("autoSmsReply", false);
		autoSmsNight = prefs.getBoolean("autoSmsNightReply", false);
		dayCallGroup = prefs.getString("groupAllowed", noneLabel);
		nightCallGroup = prefs.getString("groupAllowedNight", noneLabel);
		daySmsGroup = prefs.getString("allow_day_sms_name", noneLabel);
		nightSmsGroup = prefs.getString("allow_night_sms_name", noneLabel);
		ascendRing = prefs.getBoolean("ascendRing", false);
		// The LED row and its separator are shown in debug mode or when the device has been marked
		// as supporting LEDs; otherwise both are removed from layout.
		ledSupported = (MainActivity.debugActive || prefs.getBoolean("led_support", false));
		int ledBarVisibility = (ledSupported) ? View.VISIBLE : View.GONE;
		rootView.findViewById(R.id.ledLayout).setVisibility(ledBarVisibility);
		rootView.findViewById(R.id.ledLayoutSep).setVisibility(ledBarVisibility);
		
		// Defaults to true, so the data row stays visible unless network support has been stored
		// as false.
		boolean networkSupport = prefs.getBoolean("network_support", true);
		// Hide the power options above API 23 unless in debug mode
		if (Build.VERSION.SDK_INT > 23 && !MainActivity.debugActive) {
			rootView.findViewById(R.id.powerLayout).setVisibility(View.GONE);
		} else {
			// This branch runs at SDK 23 or below, or in debug mode. For example, a non-debug
			// device at SDK 23 keeps the power layout and shows the data row only when
			// network_support is true.
			rootView.findViewById(R.id.dataLayout).setVisibility(networkSupport ? View.VISIBLE : View.GONE);
		}
		
		// From API 22 ringer management is only offered on stock Samsung firmware
		if (Build.VERSION.SDK_INT >= 22 && !MainActivity.debugActive) {
			// For example, a non-debug Samsung at SDK 24 keeps the row unless its build host
			// contains "cyanogenmod", and any other maker at SDK 22 or higher loses it.
			if (!Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") || Build.HOST.toLowerCase(Locale.US).contains("cyanogenmod")) {
				rootView.findViewById(R.id.manageRingerLayout).setVisibility(View.GONE);
			}
		}
		
		// The priority row is hidden outside SDK 21 to 25 even in debug mode. Outside debug mode
		// it is also hidden on Nexus, Pixel and OnePlus models and on Xiaomi at SDK 23. For
		// example, a Pixel at SDK 24 loses it, while a Samsung at SDK 24 keeps it.
		if (Build.VERSION.SDK_INT < 21 || Build.VERSION.SDK_INT > 25
				|| (!MainActivity.debugActive && (Build.VERSION.SDK_INT >= 26
					|| Build.MODEL.toLowerCase(Locale.US).startsWith("nexus") || Build.MODEL.toLowerCase(Locale.US).startsWith("pixel")
					|| Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("oneplus")
					|| (Build.VERSION.SDK_INT >= 23 && Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("xiaomi") && Build.VERSION.SDK_INT < 24)))) {
			rootView.findViewById(R.id.priorityLayout).setVisibility(View.GONE);
			rootView.findViewById(R.id.priority_divider).setVisibility(View.GONE);
		} else if (Build.MANUFACTURER.toLowerCase(Locale.US).startsWith("samsung") && !Build.HOST.toLowerCase(Locale.US).contains("cyanogenmod")
				&& !Build.PRODUCT.toLowerCase(Locale.US).contains("lineage")) {
			((TextView)rootView.findViewById(R.id.priorityHelp)).setText(R.string.priority_mute_help_samsung);
		}
		
		// Decides below whether the vibrate and strict-restore rows get a listener or are greyed
		// out.
		final boolean hasVibrator = DndController.hasVibrator(rootView.getContext());
		
		// Each box starts from the value just loaded; the repeat boxes read their prefs directly
		// because they have no static field.
		final CheckBox vibNightBox = (CheckBox) rootView.findViewById(R.id.vibrateNightSwitch);
		vibNightBox.setChecked(vibrateNight);
		
		final CheckBox vibDayBox = (CheckBox) rootView.findViewById(R.id.vibrateDaySwitch);
		vibDayBox.setChecked(vibrateDay);
		
		final CheckBox repeatDayBox = (CheckBox) rootView.findViewById(R.id.repeatedDaySwitch);
		repeatDayBox.setChecked(prefs.getBoolean("repeatDayEnable", false));
		
		final CheckBox repeatNightBox = (CheckBox) rootView.findViewById(R.id.repeatedNightSwitch);
		repeatNightBox.setChecked(prefs.getBoolean("repeatNightEnable", false));
		
		final CheckBox smsDayBox = (CheckBox) rootView.findViewById(R.id.autoSmsDaySwitch);
		smsDayBox.setChecked(autoSmsDay);
		
		final CheckBox smsNightBox = (CheckBox) rootView.findViewById(R.id.autoSmsNightSwitch);
		smsNightBox.setChecked(autoSmsNight);
		
		final CheckBox ascVolBox = (CheckBox) rootView.findViewById(R.id.ascendVolSwitch);
		ascVolBox.setChecked(ascendRing);
		
		final CheckBox btOffBox = (CheckBox) rootView.findViewById(R.id.btOffSwitch);
		btOffBox.setChecked(btDisabled);
		
		final CheckBox ledOffBox = (CheckBox) rootView.findViewById(R.id.ledOffSwitch);
		ledOffBox.setChecked(ledDisabledNight);
		
		final CheckBox mediaOffBox = (CheckBox) rootView.findViewById(R.id.mediaOffSwitch);
		mediaOffBox.setChecked(mediaDisabled);

		final CheckBox priorityOffBox = (CheckBox) rootView.findViewById(R.id.priorityOffSwitch);
		priorityOffBox.setChecked(priorityInterrupt);
		
		final CheckBox wifiOffBox = (CheckBox) rootView.findViewById(R.id.wifiOffSwitch);
		wifiOffBox.setChecked(wifiDisabled);
		
		final CheckBox dataOffBox = (CheckBox) rootView.findViewById(R.id.dataOffSwitch);
		dataOffBox.setChecked(dataDisabled);
		
		final CheckBox strictRestoreBox = (CheckBox) rootView.findViewById(R.id.strictRestoreSwitch);
		strictRestoreBox.setChecked(restoreVibrate);
		
		final CheckBox manageRingerBox = (CheckBox) rootView.findViewById(R.id.manageRingerSwitch);
		manageRingerBox.setChecked(monitorRingerState);
		
		((EditText) rootView.findViewById(R.id.autoSmsDayText)).setText(prefs.getString("autoSmsText", getResources().getString(R.string.autoSmsDay_text)));
		((EditText) rootView.findViewById(R.id.autoSmsNightText)).setText(prefs.getString("autoSmsNightText", getResources().getString(R.string.autoSmsNight_text)));
		((TextView) rootView.findViewById(R.id.allowDayCallGroupText)).setText(dayCallGroup);
		((TextView) rootView.findViewById(R.id.allowNightCallGroupText)).setText(nightCallGroup);
		((TextView) rootView.findViewById(R.id.allowDaySmsGroupText)).setText(daySmsGroup);
		((TextView) rootView.findViewById(R.id.allowNightSmsGroupText)).setText(nightSmsGroup);
		// Handles every toggle row. Except for the listed rows, a tap while
		// RatePromptChecker.isPaid is true opens Promo and changes nothing.
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id != R.id.RulesVibNightLayout && id != R.id.RulesVibDayLayout && id != R.id.mediaLayout && id != R.id.btLayout
					&& id != R.id.wifiLayout && id != R.id.dataLayout && id != R.id.cal_busy_option_layout && id != R.id.strictRestoreLayout
					&& id != R.id.priorityLayout && RatePromptChecker.isPaid(rootView.getContext())) {
					Intent promoIntent = new Intent(v.getContext(), Promo.class);
					startActivity(promoIntent);
					return;
				}
				// Handle prompts for critical operations
				if (id == R.id.smsSendDayLayout || id == R.id.smsSendNightLayout || id == R.id.smsReplyToTextLayout) {
					// Sending SMS needs the permission first. The request uses code 3 and returns
					// without toggling, so the user taps the row again after granting;
					// onRequestPermissionsResult returns quietly on a grant.
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_DENIED) {
						shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS);
						requestPermissions(new String[] { Manifest.permission.SEND_SMS }, 3);
						return;
					}
				}
				// Each toggle case reads the box inside the tapped row, inverts it, sets the box
				// and the static field to the new value, and puts the pref key. The save and
				// reschedule happen once after the switch.
				switch (id) {
					case R.id.EmergDayLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.repeatedDaySwitch);
						boolean repeatDay = !box.isChecked();
						box.setChecked(repeatDay);
						prefsEditor.putBoolean("repeatDayEnable", repeatDay);
						break;
					}
					case R.id.EmergNightLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.repeatedNightSwitch);
						boolean repeatNight = !box.isChecked();
						box.setChecked(repeatNight);
						prefsEditor.putBoolean("repeatNightEnable", repeatNight);
						break;
					}
					case R.id.RulesVibDayLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.vibrateDaySwitch);
						vibrateDay = !box.isChecked();
						box.setChecked(vibrateDay);
						prefsEditor.putBoolean("vibrateEnable", vibrateDay);
						break;
					}
					case R.id.RulesVibNightLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.vibrateNightSwitch);
						vibrateNight = !box.isChecked();
						box.setChecked(vibrateNight);
						prefsEditor.putBoolean("vibrateNight", vibrateNight);
						break;
					}
					case R.id.allowDayCallLayout:
						rootView.findViewById(R.id.allowDayCallGroupText).performClick();
						break;
					case R.id.allowDaySmsLayout:
						rootView.findViewById(R.id.allowDaySmsGroupText).performClick();
						break;
					case R.id.allowNightCallLayout:
						rootView.findViewById(R.id.allowNightCallGroupText).performClick();
						break;
					case R.id.allowNightSmsLayout:
						rootView.findViewById(R.id.allowNightSmsGroupText).performClick();
						break;
					case R.id.ascendVolLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.ascendVolSwitch);
						ascendRing = !box.isChecked();
						box.setChecked(ascendRing);
						prefsEditor.putBoolean("ascendRing", ascendRing);
						break;
					}
					case R.id.btLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.btOffSwitch);
						btDisabled = !box.isChecked();
						box.setChecked(btDisabled);
						prefsEditor.putBoolean("disable_bt", btDisabled);
						break;
					}
					case R.id.dataLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.dataOffSwitch);
						dataDisabled = !box.isChecked();
						box.setChecked(dataDisabled);
						prefsEditor.putBoolean("disable_data", dataDisabled);
						break;
					}
					case R.id.ledLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.ledOffSwitch);
						ledDisabledNight = !box.isChecked();
						box.setChecked(ledDisabledNight);
						prefsEditor.putBoolean("led_disable_night", ledDisabledNight);
						break;
					}
					case R.id.manageRingerLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.manageRingerSwitch);
						monitorRingerState = !box.isChecked();
						box.setChecked(monitorRingerState);
						prefsEditor.putBoolean("monitor_ringer_state", monitorRingerState);
						// Besides storing the choice, this enables or disables the ringer receiver
						// at once, so monitoring follows the box without waiting for a rescheduled
						// update.
						DndController.setRingerReceiverEnabled(v.getContext(), monitorRingerState);
						break;
					}
					case R.id.mediaLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.mediaOffSwitch);
						mediaDisabled = !box.isChecked();
						box.setChecked(mediaDisabled);
						prefsEditor.putBoolean("disable_media", mediaDisabled);
						break;
					}
					case R.id.priorityLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.priorityOffSwitch);
						priorityInterrupt = !box.isChecked();
						box.setChecked(priorityInterrupt);
						prefsEditor.putBoolean("priority_intr", priorityInterrupt);
						break;
					}
					// The help texts open EmergConfig; they still break to the common save, redraw
					// and schedule steps below.
					case R.id.repeatedDayHelp:
					case R.id.repeatedNightHelp:
						Intent emergConfig = new Intent(v.getContext(), EmergConfig.class);
						startActivity(emergConfig);
						break;
					case R.id.smsReplyKnownLayout:
						boolean smsKnownOnly = !((CheckBox)v.findViewById(R.id.smsReplyKnownSwitch)).isChecked();
						((CheckBox)v.findViewById(R.id.smsReplyKnownSwitch)).setChecked(smsKnownOnly);
						prefsEditor.putBoolean("smsKnownOnly", smsKnownOnly);
						break;
					case R.id.smsReplyToTextLayout:
						boolean smsTextReply = !((CheckBox)v.findViewById(R.id.smsReplyToTextSwitch)).isChecked();
						((CheckBox)v.findViewById(R.id.smsReplyToTextSwitch)).setChecked(smsTextReply);
						prefsEditor.putBoolean("textReply", smsTextReply);
						break;
					case R.id.smsSendDayLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.autoSmsDaySwitch);
						autoSmsDay = !box.isChecked();
						box.setChecked(autoSmsDay);
						prefsEditor.putBoolean("autoSmsReply", autoSmsDay);
						break;
					}
					case R.id.smsSendNightLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.autoSmsNightSwitch);
						autoSmsNight = !box.isChecked();
						box.setChecked(autoSmsNight);
						prefsEditor.putBoolean("autoSmsNightReply", autoSmsNight);
						break;
					}
					case R.id.strictRestoreLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.strictRestoreSwitch);
						restoreVibrate = !box.isChecked();
						box.setChecked(restoreVibrate);
						prefsEditor.putBoolean("restore_vibrate", restoreVibrate);
						break;
					}
					case R.id.wifiLayout: {
						CheckBox box = (CheckBox) v.findViewById(R.id.wifiOffSwitch);
						wifiDisabled = !box.isChecked();
						box.setChecked(wifiDisabled);
						prefsEditor.putBoolean("disable_wifi", wifiDisabled);
						break;
					}
					// An id with no case returns here, so nothing is applied or rescheduled.
					default:
						return;
				}
				// Apply first so the redraw, which reads prefs back, and the scheduled update both
				// see the new value.
				prefsEditor.apply();
				updateRuleViews(rootView);
				DndController.scheduleUpdate(getActivity().getApplicationContext(), 1);
				// From SDK 25 on, any saved change also requests READ_PHONE_STATE with code 5,
				// adding a toast when the system advises a rationale.
				if (Build.VERSION.SDK_INT >= 25 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					String permission = Manifest.permission.READ_PHONE_STATE;
					if (shouldShowRequestPermissionRationale(permission)) {
						Toast.makeText(getActivity(), "Missing permission " + permission, Toast.LENGTH_LONG).show();
					}
					if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] { permission }, 5);
					}
				}
			}
		};
	
		// The boxes are made non-clickable so they only show state. A tap then reaches the
		// surrounding row, whose listener writes the pref, instead of toggling the box alone.
		vibDayBox.setClickable(false);
		vibNightBox.setClickable(false);
		repeatDayBox.setClickable(false);
		repeatNightBox.setClickable(false);
		smsDayBox.setClickable(false);
		smsNightBox.setClickable(false);
		ascVolBox.setClickable(false);
		btOffBox.setClickable(false);
		ledOffBox.setClickable(false);
		mediaOffBox.setClickable(false);
		wifiOffBox.setClickable(false);
		dataOffBox.setClickable(false);
		priorityOffBox.setClickable(false);
		strictRestoreBox.setClickable(false);
		manageRingerBox.setClickable(false);
		rootView.findViewById(R.id.smsReplyToTextSwitch).setClickable(false);
		rootView.findViewById(R.id.smsReplyKnownSwitch).setClickable(false);
		// Without a vibrator, the vibrate and strict-restore rows get no listener, so taps do
		// nothing and only their labels are greyed.
		if (hasVibrator) {
			rootView.findViewById(R.id.RulesVibDayLayout).setOnClickListener(listener);
			rootView.findViewById(R.id.RulesVibNightLayout).setOnClickListener(listener);
			rootView.findViewById(R.id.strictRestoreLayout).setOnClickListener(listener);
		} else {
			int dl = getResources().getColor(R.color.colorDarkDisable);
			((TextView)rootView.findViewById(R.id.vibrateDayLabel)).setTextColor(dl);
			((TextView)rootView.findViewById(R.id.vibrateNightLabel)).setTextColor(dl);
			((TextView)rootView.findViewById(R.id.strictRestoreLabel)).setTextColor(dl);
			((TextView)rootView.findViewById(R.id.strictRestoreHelp)).setTextColor(dl); 
		}
		rootView.findViewById(R.id.EmergDayLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.EmergNightLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.repeatedDayHelp).setOnClickListener(listener);
		rootView.findViewById(R.id.repeatedNightHelp).setOnClickListener(listener);
		
		rootView.findViewById(R.id.ascendVolLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.smsSendDayLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.smsSendNightLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.btLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.ledLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.mediaLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.wifiLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.dataLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.manageRingerLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.priorityLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.smsReplyToTextLayout).setOnClickListener(listener);
		rootView.findViewById(R.id.smsReplyKnownLayout).setOnClickListener(listener);
		// Tapping a reply text opens the editor dialog; slot 0 edits the day text and slot 1 the
		// night text.
		rootView.findViewById(R.id.autoSmsDayText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSmsReplyDialog(0);
			}
		});
		rootView.findViewById(R.id.autoSmsNightText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSmsReplyDialog(1);
			}
		});
		rootView.findViewById(R.id.smsReplyAreaCodeLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSmsAreaCodesDialog();
			}
		});
		
		// Both the row and its group label route to rulesClickListener, which uses the tapped id
		// to choose which of the four group rules to edit.
		rootView.findViewById(R.id.allowDayCallLayout).setOnClickListener(rulesClickListener);
		rootView.findViewById(R.id.allowNightCallLayout).setOnClickListener(rulesClickListener);
		rootView.findViewById(R.id.allowDayCallGroupText).setOnClickListener(rulesClickListener);
		rootView.findViewById(R.id.allowNightCallGroupText).setOnClickListener(rulesClickListener);
		rootView.findViewById(R.id.allowDaySmsLayout).setOnClickListener(rulesClickListener);
		rootView.findViewById(R.id.allowNightSmsLayout).setOnClickListener(rulesClickListener);
		rootView.findViewById(R.id.allowDaySmsGroupText).setOnClickListener(rulesClickListener);
		rootView.findViewById(R.id.allowNightSmsGroupText).setOnClickListener(rulesClickListener);
		
		// The first redraw and schedule run once the view is wired, so derived help texts and the
		// controller reflect the stored state.
		updateRuleViews(rootView);
		DndController.scheduleUpdate(getActivity().getApplicationContext(), 1);
		return rootView;
	}
	
	/**
	 * Prefills an editable field with the stored reply for the slot, falling back to the resource
	 * default. OK stores the text under autoSmsText for slot 0 or autoSmsNightText for any other
	 * slot and mirrors it into the matching field on screen; Cancel leaves everything unchanged.
	 */
	private Dialog showSmsReplyDialog(final int slot) {
		Log.d(logTag, "showSmsReplyDialog()");
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getResources().getString(R.string.autoSms_label));
		final EditText input = new EditText(getActivity());
		alert.setView(input);
		String replyText = (slot == 0) ? prefs.getString("autoSmsText", getResources().getString(R.string.autoSmsDay_text)) :
			prefs.getString("autoSmsNightText", getResources().getString(R.string.autoSmsNight_text));
		input.setText(replyText);
		input.setSingleLine(false);

		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String msg = input.getText().toString();
				prefsEditor.putString((slot == 0) ? "autoSmsText" :"autoSmsNightText", msg);
				prefsEditor.apply();
				EditText prefDayTextView = (EditText) rootView.findViewById((slot == 0) ? R.id.autoSmsDayText : R.id.autoSmsNightText);
				prefDayTextView.setText(msg);
				Log.d(logTag, "SMS Message: " + msg);
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		return alert.show();
	}
	
	/**
	 * Edits the stored list of number prefixes. OK normalizes the input, stores it under
	 * smsAreaPrefix and shows a shortened copy, or the help string when the list is empty, in the
	 * area-code row.
	 */
	private Dialog showSmsAreaCodesDialog() {
		Log.d(logTag, "showSmsAreaCodesDialog()");
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getResources().getString(R.string.smsAreaCodeHelp) + ". " + getResources().getString(R.string.smsAreaCodeHelp2));
		final EditText input = new EditText(getActivity());
		alert.setView(input);
		input.setText(prefs.getString("smsAreaPrefix", ""));
		input.setSingleLine(false);

		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String phoneNumberPrefix = input.getText().toString();
				// Empty input is stored as empty. Otherwise the text is split on runs of spaces,
				// semicolons, commas, dots or quotes, and each token is normalized. For example,
				// "+1 555,,44" splits into "+1", "555" and "44", which are all kept to give "+1
				// 555 44".
				if (!phoneNumberPrefix.isEmpty()) {
					String [] splitPrefix = phoneNumberPrefix.split("[ ;,.\"]+");
					String tempPrefix = "";
					for (int i = 0; i < splitPrefix.length; i++) {
						String number = splitPrefix[i];
						// All characters except digits and plus are removed. A leading plus is
						// kept and every other plus is dropped, so "a+4+4" becomes "+4+4" and then
						// "+44", while "4+4" becomes "44".
						number = number.replaceAll("[^+0-9]", "");
						if (!number.isEmpty() && number.charAt(0) == '+') {
							number = '+' + number.substring(1).replace("+", "");
						} else {
							number = number.replace("+", "");
						}
						// Tokens of one character or less are dropped, such as "7", a lone "+" or
						// the empty token produced by leading separators.
						if (number.length() > 1)
							tempPrefix += number + " ";
						// The check runs after the token is handled, so at most 102 tokens,
						// indexes 0 to 101, are processed.
						if (i > 100)
							break;
					}
					tempPrefix = tempPrefix.trim();
					phoneNumberPrefix = tempPrefix;
				}
				prefsEditor.putString("smsAreaPrefix", phoneNumberPrefix);
				prefsEditor.apply();
				
				String helpText = phoneNumberPrefix;
				// Strings longer than 40 characters are cut to their first 40 plus "..." for
				// display only; the full list stays stored.
				if (phoneNumberPrefix.length() > 40) {
					helpText = phoneNumberPrefix.substring(0, 40) + "...";
				} else if (phoneNumberPrefix.isEmpty()) {
					helpText = getResources().getString(R.string.smsAreaCodeHelp);
				}
				TextView smsPrefixTextView = (TextView) rootView.findViewById(R.id.smsAreaCodeHelp);
				smsPrefixTextView.setText(helpText);
				Log.d(logTag, "SMS prefix: " + helpText);
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		return alert.show();
	}
	
	/**
	 * Shows a plain hint message with an OK button that only closes it; the group dialog's Help
	 * button opens it.
	 */
	private void showGroupHintDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getResources().getString(R.string.hint));
		alertDialog.setMessage(getResources().getString(R.string.groupHintDescr));
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Handles the four group rows. When RatePromptChecker.isPaid is true it opens Promo instead.
	 * Otherwise it records which rule was tapped, requests the permissions that rule needs and
	 * opens the group chooser.
	 */
	public View.OnClickListener rulesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (RatePromptChecker.isPaid(v.getContext())) {
				Intent promoIntent = new Intent(v.getContext(), Promo.class);
				startActivity(promoIntent);
				return;
			}
			int id = v.getId();
			// The night-call row and label fall to the default, so selectedType 1 covers them.
			switch (id) {
				case R.id.allowDayCallLayout:
				case R.id.allowDayCallGroupText:
					selectedType = 0;
					break;
				case R.id.allowDaySmsGroupText:
				case R.id.allowDaySmsLayout:
					selectedType = 2;
					break;
				case R.id.allowNightSmsGroupText:
				case R.id.allowNightSmsLayout:
					selectedType = 3;
					break;
				default:
					selectedType = 1;
					break;
			}
			FragmentActivity activity = getActivity();
			// This chain applies only when contacts access is granted; without it, the chooser
			// opens at once. A missing phone-state permission (code 5) or call-log permission on
			// SDK 28 and above (code 6) is requested, and the dialog still opens. Only a missing
			// RECEIVE_SMS permission for an SMS rule (code 2) returns before the dialog.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_DENIED) {
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					String permission = Manifest.permission.READ_PHONE_STATE;
					shouldShowRequestPermissionRationale(permission);
					requestPermissions(new String[] { permission }, 5);
				} else if (Build.VERSION.SDK_INT < 28 || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED && (selectedType == 2 || selectedType == 3)) {
						String permission = Manifest.permission.RECEIVE_SMS;
						shouldShowRequestPermissionRationale(permission);
						requestPermissions(new String[] { permission }, 2);
						return;
					}
				} else {
					String permission = Manifest.permission.READ_CALL_LOG;
					shouldShowRequestPermissionRationale(permission);
					requestPermissions(new String[] { permission }, 6);
				}
			}
			// showGroupDialog must run first because it creates groupHelper, which the next lines
			// read.
			showGroupDialog();
			if (groupHelper.getGroupCount() == 0 && !groupNotFoundShown) {
				groupNotFoundShown = true;
				showGroupNotFoundDialog(v.getRootView().getContext());
			}
			// When updateAllowGroups reports true, event muting is reapplied at once.
			if (groupHelper.updateAllowGroups(getActivity().getApplicationContext())) {
				DndController.applyEventMuting(getActivity().getApplicationContext(), 20);
			}
		}
	};
	
	/**
	 * A one-time notice, guarded by groupNotFoundShown, shown when no contact groups were found;
	 * OK only closes it.
	 */
	private void showGroupNotFoundDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(R.string.groupNotFoundErr);
		alertDialog.setMessage(getResources().getString(R.string.groupNotFoundDescr));
		alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Builds a single-choice list of group names with the current choice for selectedType
	 * preselected. Picking a different entry stores the name and the group ids for that rule,
	 * updates the label and help text, redraws and reapplies event muting.
	 */
	private Dialog showGroupDialog() {
		int typeLabel = R.string.allowDay_longlabel;
		String noneGroupSelected = getResources().getString(R.string.groupNone);
		// This starting value is overwritten by the switch below in every case.
		String curDAllowedGroup = (selectedType == 0) ? dayCallGroup : nightCallGroup;
		switch(selectedType) {
			case 1:
				curDAllowedGroup = nightCallGroup;
				typeLabel = R.string.allowNight_longlabel;
				break;
			case 2:
				curDAllowedGroup = daySmsGroup;
				typeLabel = R.string.allowDaySms_longlabel;
				break;
			case 3:
				curDAllowedGroup = nightSmsGroup;
				typeLabel = R.string.allowNightSms_longlabel;
				break;
			default:
				curDAllowedGroup = dayCallGroup;
		}
		if(groupHelper == null) {
			groupHelper = new ContactGroups(getActivity()); 
		}
		groupHelper.refreshGroups();
		// A stored name that is no longer among the refreshed groups is shown as the none label,
		// so the list preselects the none entry instead.
		if (!groupHelper.hasGroup(curDAllowedGroup)) {
			curDAllowedGroup = noneGroupSelected;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(typeLabel);
		// Updated before the names are read, so the list and the indexes used below come from the
		// same group set.
		groupHelper.updateAllowGroups(getActivity().getApplicationContext());
		final String[] groups = groupHelper.getGroupNames();
		ArrayList<String> groupsDisplay = new ArrayList<String>();
		Collections.addAll(groupsDisplay, groups);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, 
				groupsDisplay);

		alert.setSingleChoiceItems(adapter, groupHelper.getGroupIndex(curDAllowedGroup), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					String firstAllowed = "";
					switch (selectedType) {
						case 1:
							firstAllowed = nightCallGroup;
							break;
						case 2:
							firstAllowed = daySmsGroup;
							break;
						case 3:
							firstAllowed = nightSmsGroup;
							break;
						default:
							firstAllowed = dayCallGroup;
					}
					// Choosing the entry that is already stored only dismisses the dialog, without
					// writing or rescheduling.
					if (groupHelper.getGroupIndex(firstAllowed) != which) {
						String setTo = groups[which];
						String selectedGroupIds = groupHelper.getGroupIdsString(setTo);
						// Decodes selectedType bitwise. For example, 2 has bit 0 clear and bit 1
						// set, so it logs "Allow day sms group" followed by the name and ids.
						Log.d(logTag, "Allow " + (((selectedType & 1) == 0) ? "day" : "night") + (((selectedType & 2) == 0) ? " calls" : " sms") + " group " + setTo + " [" + selectedGroupIds + "]");
						TextView tv = null;
						TextView tvh = null;
						switch (selectedType) {
							case 1:
								nightCallGroup = setTo;
								prefsEditor.putString("groupAllowedNight", nightCallGroup);
								prefsEditor.putString("allow_night_ids", selectedGroupIds);
								tv = (TextView) rootView.findViewById(R.id.allowNightCallGroupText);
								tvh = (TextView) rootView.findViewById(R.id.allowNightHelp);
								break;
							case 2:
								daySmsGroup = setTo;
								prefsEditor.putString("allow_day_sms_name", daySmsGroup);
								prefsEditor.putString("allow_day_sms_ids", selectedGroupIds);
								tv = (TextView) rootView.findViewById(R.id.allowDaySmsGroupText);
								tvh = (TextView) rootView.findViewById(R.id.allowDaySmsHelp);
								break;
							case 3:
								nightSmsGroup = setTo;
								prefsEditor.putString("allow_night_sms_name", nightSmsGroup);
								prefsEditor.putString("allow_night_sms_ids", selectedGroupIds);
								tv = (TextView) rootView.findViewById(R.id.allowNightSmsGroupText);
								tvh = (TextView) rootView.findViewById(R.id.allowNightSmsHelp);
								break;
							default:
								dayCallGroup = setTo;
								prefsEditor.putString("groupAllowed", dayCallGroup);
								prefsEditor.putString("allow_day_ids", selectedGroupIds);
								tv = (TextView) rootView.findViewById(R.id.allowDayCallGroupText);
								tvh = (TextView) rootView.findViewById(R.id.allowDayHelp);
						}
						tv.setText(setTo);
						int helpResId;
				        // The help text is chosen by list position: index 0 gets the none text, 2
				        // the known text, 3 the all text and any other index the generic text.
				        // Call rules (types 0 and 1) use the call variants and SMS rules use the
				        // SMS ones.
				        switch(which){
				            case 0:
				                helpResId = (selectedType < 2) ? R.string.allowNoneHelp : R.string.allowSmsHelp_None;
				                break;
				            case 2:
				            	helpResId = (selectedType < 2) ? R.string.allowKnownHelp : R.string.allowSmsHelp_Known;
				                break;
				            case 3:
				            	helpResId = (selectedType < 2) ? R.string.allowAllHelp : R.string.allowSmsHelp_All;
				                break;
				            default:
				            	helpResId = (selectedType < 2) ? R.string.allowHelp : R.string.allowSmsHelp;
				                break;
				        }
						tvh.setText(helpResId);
						// The redraw after apply re-derives every help text from the stored names,
						// so the label-based choice in updateRuleViews also applies.
						prefsEditor.apply();
						updateRuleViews(rootView);
						DndController.applyEventMuting(getActivity().getApplicationContext(), 20);
					}
				dialog.dismiss();
			}
		});
		
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		
		alert.setNeutralButton(getResources().getString(R.string.help), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showGroupHintDialog(getActivity());
			}
		});
		return alert.show();
	}
	
	/**
	 * Brings every derived view in line with the static fields and stored prefs: reply fields
	 * versus help texts, group help texts, repeat, vibrate and text-reply boxes, and the area-code
	 * summary. It is safe to call repeatedly, and every change path calls it after apply.
	 */
	private void updateRuleViews(View updateView) {
		EditText autoSmsTextView = (EditText) updateView.findViewById(R.id.autoSmsDayText);
		TextView autoSmsHelpView = (TextView) updateView.findViewById(R.id.autoSmsDayHelp);
		// When autoSms is on, the editable reply is shown and its help is hidden, and when it is
		// off the reverse. A missing view only prints the exception.
		try {
			if (!autoSmsDay) { 
				autoSmsTextView.setVisibility(View.GONE);
				autoSmsHelpView.setVisibility(View.VISIBLE);
			} else {
				autoSmsTextView.setVisibility(View.VISIBLE);
				autoSmsHelpView.setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		autoSmsTextView = (EditText) updateView.findViewById(R.id.autoSmsNightText);
		autoSmsHelpView = (TextView) updateView.findViewById(R.id.autoSmsNightHelp);
		try {
			if (!autoSmsNight) { 
				autoSmsTextView.setVisibility(View.GONE);
				autoSmsHelpView.setVisibility(View.VISIBLE);
			} else {
				autoSmsTextView.setVisibility(View.VISIBLE);
				autoSmsHelpView.setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		TextView allowTextView = (TextView) updateView.findViewById(R.id.allowDayHelp);
		TextView allowNightTextView = (TextView) updateView.findViewById(R.id.allowNightHelp);
		// The help text is chosen by comparing the name with the localized labels, so any other
		// name, meaning a real contact group, gets the generic text.
		if (dayCallGroup.equals(noneLabel)) { 
			allowTextView.setText(R.string.allowNoneHelp);
		} else if (dayCallGroup.equals(knownLabel)) {
			allowTextView.setText(R.string.allowKnownHelp);
		} else if (dayCallGroup.equals(allLabel)) {
			allowTextView.setText(R.string.allowAllHelp);
		} else {
			allowTextView.setText(R.string.allowHelp);
		}
		if (nightCallGroup.equals(noneLabel)) { 
			allowNightTextView.setText(R.string.allowNoneHelp);
		} else if (nightCallGroup.equals(knownLabel)) {
			allowNightTextView.setText(R.string.allowKnownHelp);
		} else if (nightCallGroup.equals(allLabel)) {
			allowNightTextView.setText(R.string.allowAllHelp);
		} else {
			allowNightTextView.setText(R.string.allowHelp);
		}
		allowTextView = (TextView) updateView.findViewById(R.id.allowDaySmsHelp);
		if (daySmsGroup.equals(noneLabel)) { 
			allowTextView.setText(R.string.allowSmsHelp_None);
		} else if (daySmsGroup.equals(knownLabel)) {
			allowTextView.setText(R.string.allowSmsHelp_Known);
		} else if (daySmsGroup.equals(allLabel)) {
			allowTextView.setText(R.string.allowSmsHelp_All);
		} else {
			allowTextView.setText(R.string.allowSmsHelp);
		}
		allowTextView = (TextView) updateView.findViewById(R.id.allowNightSmsHelp);
		if (nightSmsGroup.equals(noneLabel)) { 
			allowTextView.setText(R.string.allowSmsHelp_None);
		} else if (nightSmsGroup.equals(knownLabel)) {
			allowTextView.setText(R.string.allowSmsHelp_Known);
		} else if (nightSmsGroup.equals(allLabel)) {
			allowTextView.setText(R.string.allowSmsHelp_All);
		} else {
			allowTextView.setText(R.string.allowSmsHelp);
		}

		boolean repeatEmergencyEnabled = prefs.getBoolean("repeatDayEnable", false);
		((CheckBox) updateView.findViewById(R.id.repeatedDaySwitch)).setChecked(repeatEmergencyEnabled);
		repeatEmergencyEnabled = prefs.getBoolean("repeatNightEnable", false);
		((CheckBox) updateView.findViewById(R.id.repeatedNightSwitch)).setChecked(repeatEmergencyEnabled);
		// Replaces the first "5" in the help text with "15", and both the day and night rows show
		// that same text.
		String dayRepeatEmergencyHelp = getActivity().getResources().getString(R.string.allowRepeated_help).replaceFirst("5", "15");
		TextView tHelp = (TextView)updateView.findViewById(R.id.repeatedDayHelp);
		tHelp.setText(dayRepeatEmergencyHelp);
		tHelp = (TextView)updateView.findViewById(R.id.repeatedNightHelp);
		tHelp.setText(dayRepeatEmergencyHelp);
		
		// The vibrate flags are re-read from prefs so the statics and boxes match the stored
		// values after any write.
		vibrateDay = prefs.getBoolean("vibrateEnable", false);
		vibrateNight = prefs.getBoolean("vibrateNight", false);
		CheckBox onBox = (CheckBox) updateView.findViewById(R.id.vibrateDaySwitch);
		onBox.setChecked(vibrateDay);
		onBox = (CheckBox) updateView.findViewById(R.id.vibrateNightSwitch);
		onBox.setChecked(vibrateNight);
		
		/* Only set visible if the device has led support */
		if (ledSupported) {
			// This only ever shows the LED row; hiding it is left to onCreateView.
			updateView.findViewById(R.id.ledLayout).setVisibility(View.VISIBLE);
			updateView.findViewById(R.id.ledLayoutSep).setVisibility(View.VISIBLE);
		}
		
		// The stored textReply flag sets both the box and which of its two help texts is shown.
		if (prefs.getBoolean("textReply", false)) {
			((CheckBox) updateView.findViewById(R.id.smsReplyToTextSwitch)).setChecked(true);
			((TextView) updateView.findViewById(R.id.smsReplyToTextHelp)).setText(getResources().getString(R.string.smsReplyToTextHelp1));
		} else {
			((CheckBox) updateView.findViewById(R.id.smsReplyToTextSwitch)).setChecked(false);
			((TextView) updateView.findViewById(R.id.smsReplyToTextHelp)).setText(getResources().getString(R.string.smsReplyToTextHelp2));
		}
		((CheckBox) updateView.findViewById(R.id.smsReplyKnownSwitch)).setChecked(prefs.getBoolean("smsKnownOnly", false));
		
		// Mirrors the dialog's display rule: more than 40 characters are cut with "...", and an
		// empty list shows the help string.
		String areaCodeHelpText = prefs.getString("smsAreaPrefix", "");
		if (areaCodeHelpText.length() > 40) {
			areaCodeHelpText = areaCodeHelpText.substring(0, 40) + "...";
		} else if (areaCodeHelpText.isEmpty()) {
			areaCodeHelpText = getResources().getString(R.string.smsAreaCodeHelp);
		}
		((TextView)updateView.findViewById(R.id.smsAreaCodeHelp)).setText(areaCodeHelpText);
	}

}
