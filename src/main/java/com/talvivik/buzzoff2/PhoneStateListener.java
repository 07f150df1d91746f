/*
 * Decides, while DndController reports audio muted, whether an incoming call or SMS may alert the
 * user, and drives ringing and DND updates from that verdict. onReceive follows each call through
 * its ringing, off-hook and idle broadcasts, keeping state in static fields, and asks
 * isCallAllowed for a verdict. It then starts or stops RingtoneService and hands follow-up work to
 * DndController.scheduleUpdate. isCallAllowed combines the allow-group preferences, a
 * repeat-caller rule counted from DndDB records, and ContactGroups membership. A call that rang
 * and went idle without going off-hook is recorded through storeLastCalled, and those records feed
 * later repeat counts. From Android O on, calls only start the ascending ringer and SMS are
 * ignored.
 */
package com.talvivik.buzzoff2;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class PhoneStateListener extends BroadcastReceiver {
    /**
     * Static because each broadcast gets a new receiver instance; these carry the previous call
     * state, number and verdict from the RINGING broadcast to the IDLE one that follows.
     */
    private static int callState = 0;
    private static long lastCallMillis = 0;
    private static String lastNumber = null;
    private static boolean lastAllowed = false;
    private final int defaultRepeatWindow = 5 * 60 * 1000;
    /**
     * Overwritten from repeatCallAllowMin on every repeat check, so this default only holds until
     * the first such check.
     */
    private int repeatWindow = defaultRepeatWindow;

    /**
     * The time argument is an absolute cutoff in epoch milliseconds, not a window length. The
     * number gets the same normalization and 0-prefix rule as storeLastCalled so both produce the
     * same key, and a non-positive count from DndDB is returned as 0.
     */
    private int countRecentCalls(Context context, String number, long time) {
        int recent = 0;
        number = normalizeNumber(number);
        // A leading 0 gets a "1" prefix. storeLastCalled does the same, so stored and queried
        // numbers match.
        if (number.startsWith("0")) {
            number = "1" + number;
        }

        DndDB dnd = new DndDB(context).open();

        recent = dnd.countRecentCalls(number,time);
        dnd.close();
        if (recent > 0) {
            return recent;
        }

        return 0;
    }

    /**
     * Keeps only the digits, so "+1 (555) 010-2030" becomes "15550102030", then reduces that with
     * PhoneNumberUtils.toCallerIDMinMatch. A null number is treated as an empty one.
     */
    private String normalizeNumber(String number) {
        String clean = "";
        if (number != null) {
            char []chars = number.toCharArray();
            for (char ch : chars) {
                if (Character.isDigit(ch)) {
                    clean = clean + ch;
                }
            }
        }
        number = clean;
        number = PhoneNumberUtils.toCallerIDMinMatch(number);

        return number;
    }

    /**
     * Adds one DndDB record stamped with the current time, skipping null input and numbers shorter
     * than five characters after normalization.
     */
    private void storeLastCalled(Context context, String number) {
        if ( number == null)
            return;
        number = normalizeNumber(number);

        if (number == null || number.length() < 5) {
            return;
        }
        if (number.startsWith("0")) {
            number = "1" + number;
        }

        DndDB dnd = new DndDB(context).open();

        dnd.addCallRecord(number, System.currentTimeMillis());
        dnd.close();
    }

    private boolean shouldReplyToSms(Context context, String number) {
        return false;
    }

    /**
     * forCall picks the call or the SMS group preference. The value "-1" admits everyone and "-3"
     * nobody; both are checked before the number, so they apply even to a null number. Otherwise a
     * null number or one shorter than five characters is refused.
     */
    private boolean isCallAllowed(Context context, String number, boolean forCall) {
        boolean allowed = false;
        boolean repeatedCall = false;

        SharedPreferences DSP = PreferenceManager.getDefaultSharedPreferences(context);

        String groupIds = DSP.getString(forCall?"groupsIdAllow":"groupsIdAllow_sms", "0");

        if (groupIds.equals("-1")) {
            allowed = true;
            Log.d("buzzoff2", "Everyone's allowed");
        } else if (groupIds.equals("-3")) {
            Log.d("buzzoff2", "Block everything!");
            allowed = false;
        } else if (number == null || number.length() < 5) {
            allowed = false;
        } else {
            if (forCall && DSP.getBoolean("repeatEnable", false)) {
                // check for repeat
                repeatWindow = 60000 * DSP.getInt("repeatCallAllowMin", 5);

                long timeWindow = System.currentTimeMillis() - (long) repeatWindow;
                int callCount = countRecentCalls(context, number, timeWindow);

                // Example with the defaults: 5 minutes gives a 300000 ms window. With
                // repeatCallAllowNum 2, one stored call inside it makes 1 + 1 >= 2, so the caller
                // passes. The current call is only recorded after it ends, so it never counts
                // itself.
                if ( callCount > 0 && callCount + 1 >= DSP.getInt("repeatCallAllowNum",2)) {
                    Log.d("buzzoff2", "Recently called number");

                    if (!DSP.getBoolean("allow_repeated_contacts", false)) {
                        allowed = true;
                    } else {
                        // repeated callers still have to be in an allowed group
                        repeatedCall = true;
                    }
                }
            }
            // The group lookup runs when nothing has admitted the caller yet and a group list is
            // set (neither empty nor "0"). It also runs whenever repeatedCall is set, even with
            // "0" or an empty list.
            if ( !(allowed || groupIds.isEmpty() || groupIds.equals("0")) || repeatedCall) {
                ContactGroups cg = new ContactGroups(context);
                if (cg.isContactAllowed(number, groupIds, repeatedCall)) {
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While audio is not muted every broadcast is dropped here, including the call-state
        // tracking below, so callState keeps its last value.
        if (!DndController.isAudioMuted(context)) {
            Log.d("buzzoff2", "received PHONE_STATE not muted");
            return;
        }
        String action = intent.getAction();
        String msg = null;
        boolean allowed = false;

        if (action.equals("android.intent.action.PHONE_STATE")) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.d("buzzoff2", "received PHONE_STATE, no extras.");
                return;
            }
            String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);

            // An empty number extra is logged as null so both cases read the same.
            String logNumber = phoneNumber;
            if (logNumber != null && logNumber.isEmpty()) {
                logNumber = null;
            }
            Log.d("buzzoff2", "received PHONE_STATE " + state + ", incoming number " + logNumber);

            // Only the state is tracked here, and the ascending ringer starts on the first RINGING
            // of a call. No filtering, RingtoneService start or call recording happens on this
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if ( state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    if (callState != TelephonyManager.CALL_STATE_RINGING) {
                        DndController.startAscendingRinger(context);
                    }
                    callState = TelephonyManager.CALL_STATE_RINGING;
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    callState = TelephonyManager.CALL_STATE_IDLE;
                } else {
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;
                }
                return;
            }

            // Any state other than RINGING stops a ringtone this receiver may have started.
            if (!state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Intent ri = new Intent(context, RingtoneService.class);

                context.stopService(ri);

            }
            // Off-hook straight after ringing means the call was answered. Moving callState off
            // RINGING makes the later IDLE skip the recording step.
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                if ( callState != TelephonyManager.CALL_STATE_RINGING) {
                    return;
                }
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
                return;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                // A second RINGING broadcast for a call already marked ringing is ignored, so the
                // verdict and the ringtone happen once per call.
                if (callState == TelephonyManager.CALL_STATE_RINGING) {
                    return;
                }
                Intent ri;
                SharedPreferences DSP = PreferenceManager.getDefaultSharedPreferences(context);
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // In vibrate mode the interruption filter is left unchanged; otherwise priority
                // filtering is applied before the verdict.
                if (am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                    NotifPolicyHelper.applyFilter(context, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                }

                boolean bRep = DSP.getBoolean("allow_repeated_unknown", false);

                // The number from the extras is replaced here. With allow_repeated_unknown and
                // repeatEnable both set, every call is checked and later recorded under the single
                // key "11111111111", so any caller counts toward the repeat rule. Otherwise the
                // number is null and only groupsIdAllow "-1" lets the call ring.
                if (bRep && DSP.getBoolean("repeatEnable", false) ) {
                    phoneNumber = "11111111111";
                } else {
                    phoneNumber = null;
                }
                lastNumber = phoneNumber;
                allowed = this.isCallAllowed(context, phoneNumber, true);

                lastAllowed = allowed;
                Log.d("buzzoff2", allowed ? "ring!" : "don't ring");

                if (allowed) {
                    boolean bVibrate = am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
                    // RingtoneService is started only from Android M on, with the VIBRATE action
                    // when the ringer is in vibrate mode. scheduleUpdate(30) runs for every
                    // allowed call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (bVibrate) {
                        ri = new Intent(context, RingtoneService.class).setAction("com.talvivik.buzzoff2.action.VIBRATE");
                    } else {
                        ri = new Intent(context, RingtoneService.class);
                    }

                    context.startService(ri);
                }
                    DndController.scheduleUpdate(context, 30);
                }
                callState = TelephonyManager.CALL_STATE_RINGING;
            } else {
                // Seeing RINGING as the previous state means the call ended without going
                // off-hook, so the number and verdict saved by the RINGING broadcast are used.
                if (callState == TelephonyManager.CALL_STATE_RINGING) {
                    // the call that was ringing has ended
                    String numberToStore = lastNumber;

                    allowed = lastAllowed;

                    if (!allowed) {
                        if ( numberToStore != null && !numberToStore.isEmpty() && !numberToStore.equals("11111111111")) {
                            shouldReplyToSms(context, numberToStore);
                        }
                    }

                    Log.d("buzzoff2", "call storeLastCalled(" + numberToStore + ")");
                    // With the null number storeLastCalled records nothing; the "11111111111" key
                    // is recorded and counted by later repeat checks.
                    storeLastCalled(context, numberToStore);
                    lastNumber = null;
                    // A refused call on Android N MR1 or later schedules the update with 20
                    // instead of 2.
                    if (!allowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        DndController.scheduleUpdate(context, 20);
                    } else {
                        DndController.scheduleUpdate(context, 2);
                    }
                } else {
                    DndController.scheduleUpdate(context, 2);
                }

                // The state resets to idle after every non-ringing, non-off-hook broadcast,
                // whatever came before.
                callState = TelephonyManager.CALL_STATE_IDLE;
                return;
            }

            // Only a RINGING broadcast reaches this point, since the other call states returned
            // above.
            if (MainActivity.debugActive) {
                msg = (allowed ? "allow" : "BLOCK") + "  <" + phoneNumber + ">";
            }
        } else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            Log.d("buzzoff2","received SMS.");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return;
            }

            String smsNumber = "";
            SharedPreferences DSP = PreferenceManager.getDefaultSharedPreferences(context);

            Bundle bundle = intent.getExtras(); //---get the SMS message passed in---
            SmsMessage[] msgs = null;
            // Without extras there are no PDUs to read, so event muting is applied with 20 and the
            // broadcast ends here.
            if (bundle == null) {
                DndController.applyEventMuting(context,20);
                return;
            }
            //---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            // Each PDU is checked in turn. Empty senders are skipped, as are senders of four
            // characters or fewer that PhoneNumberUtils does not accept as SMS addresses. The loop
            // stops at the first allowed sender, and smsNumber keeps the last sender examined.
            for (int i=0; i<msgs.length; i++){
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                smsNumber = msgs[i].getOriginatingAddress();
                Log.d("buzzoff2", "sms #: " + smsNumber);
                if (TextUtils.isEmpty(smsNumber)) {
                    continue;
                }
                if (!(smsNumber.length() > 4 || PhoneNumberUtils.isWellFormedSmsAddress(smsNumber))) {
                    continue;
                }
                allowed = this.isCallAllowed(context, smsNumber, false);

                if (allowed) {
                    break;
                }
            }

            Log.d("buzzoff2", allowed ? "chime!" : "don't chime");
            // messages are always let through
            if (!allowed) {
                allowed = true;
            }
            if (allowed) {
                // Allowed messages schedule the update with 5.
                DndController.scheduleUpdate(context,5);
            } else {
                DndController.applyEventMuting(context,20);
                String myNumber = "";
                if( ContextCompat.checkSelfPermission( context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED ) {
                    TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    myNumber = tMgr.getLine1Number();
                }

                if (!allowed &&
                        smsNumber != null && !smsNumber.isEmpty() && !smsNumber.equals("11111111111") && !smsNumber.equals(myNumber)) {
                    if (DSP.getBoolean("textReply", false)) {
                        if (shouldReplyToSms(context, smsNumber)) {
                            if (DSP.getBoolean("repeatEnable", false)) {
                                Log.d("buzzoff2", "sms storeLastCalled(" + smsNumber + ")");
                                storeLastCalled(context, smsNumber);
                            }
                        }
                    }
                }
            }

            if (MainActivity.debugActive) {
                msg = (allowed ? "allow" : "BLOCK") + "  <" + smsNumber + ">";
            }
        } else {
            return;
        }
        // msg is only filled while debugActive is set, the same condition checked here, so the
        // toast shows the verdict and number, e.g. "allow  <11111111111>".
        if (MainActivity.debugActive) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
