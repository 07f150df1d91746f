/*
 * A notification listener service that lets the rest of the app change the system interruption
 * filter. Callers send ACTION_INTERRUPTION_FILTER with an int "filter" extra, either as a
 * broadcast to the receiver registered here or as a start intent handled in onStartCommand, and
 * both paths end in requestInterruptionFilter. The receiver is registered in onCreate and must be
 * unregistered in onDestroy. Notifications posted by this app whose text starts with a string
 * resource are also checked. The other listener callbacks only log.
 */
package com.talvivik.buzzoff2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

public class NotificationListener extends NotificationListenerService {

    private static String TAG = "buzzoff2.NotifListener";
    /**
     * Built from the package name, so here the action is
     * "com.talvivik.buzzoff2.ACTION_REQUEST_INTERRUPTION_FILTER".
     */
    public static final String ACTION_INTERRUPTION_FILTER =
            NotificationListener.class.getPackage().getName() + ".ACTION_REQUEST_INTERRUPTION_FILTER";

    /**
     * Set in onCreate and read in onDestroy, so onDestroy relies on onCreate having run first.
     */
    InterruptionFilterReceiver receiver;

    @Override
    public void onCreate() {
        // Without a thread id, this raises the priority of the calling thread, which is the thread
        // running onCreate.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        receiver = new InterruptionFilterReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INTERRUPTION_FILTER);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below 33 the receiver is exported, so senders need the app's signature permission.
            registerReceiver(receiver, filter, getPackageName() + ".permission.INTERRUPTION_FILTER", null);
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Pairs with the registration in onCreate so the service does not leak the receiver when
        // it is destroyed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        Log.d(TAG, "onInterruptionFilterChanged("+interruptionFilter+")");
    }

    @Override
    public void onListenerConnected() {
        Log.d(TAG, "onListenerConnected()");
    }

    @Override
    public void onListenerHintsChanged(int hints) {
        Log.d(TAG, "onListenerHintsChanged("+hints+")");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT < 21) return;

        // Only notifications whose package name contains this app's package are inspected.
        if (sbn.getPackageName().contains(getPackageName())) {
            Log.d(TAG, "onNotificationPosted(" + sbn + ")");
            // Reads the notification's main text from the "android.text" extra.
            String text = sbn.getNotification().extras.getCharSequence("android.text").toString();
            if (text.startsWith(getResources().getString(R.string.statusbar_text1))) {
                // The setting is read twice; the filter is only requested if it changed in between
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dndEnable", false) && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dndEnable", false)) {
                    requestInterruptionFilter(INTERRUPTION_FILTER_NONE);
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT > 19) {
            super.onNotificationRemoved(sbn);
        }
    }

    /**
     * Not static, so onReceive can call the enclosing service's requestInterruptionFilter
     * directly.
     */
    public class InterruptionFilterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT < 21) return;

            if (ACTION_INTERRUPTION_FILTER.equals(intent.getAction())) {
                // If the "filter" extra is missing, -1 is passed on unchanged.
                final int filter = intent.getIntExtra("filter", -1);
                Log.d(TAG, "onReceive filter " + filter);
                try {
                    requestInterruptionFilter(filter);
                } catch (SecurityException e) {
                    Log.e(TAG, "onReceive " + e.toString());
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // With no intent or no action, the service returns START_STICKY straight away and skips
        // super.onStartCommand.
        if (intent==null || intent.getAction()==null) {
            Log.i(TAG, "onStartCommand("+intent+", "+flags+", "+startId+") sticky");
            return START_STICKY;
        }

        Log.i(TAG, "onStartCommand("+intent.getAction()+", "+flags+", "+startId+")");
        if (Build.VERSION.SDK_INT < 21) return super.onStartCommand(intent, flags, startId);

        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (ACTION_INTERRUPTION_FILTER.equals(intent.getAction()) &&
                    intent.hasExtra("filter")){
                int interruptionFilter =
                        intent.getIntExtra("filter",
                                NotificationListenerService.INTERRUPTION_FILTER_NONE);
                Log.i(TAG, "requestInterruptionFilter("+interruptionFilter+")");
                requestInterruptionFilter(interruptionFilter);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
