/*
 * Static helpers the tests use to do what a phone and its user would: set the clock, grant
 * notification-policy access, fire the next alarm and answer a text dialog. Each works on the
 * application from RuntimeEnvironment, and those that trigger app work idle the main looper, so
 * callers can assert right after calling.
 */
package com.talvivik.buzzoff2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Does the device's part that Robolectric leaves out. */
final class TestDevice {
    private TestDevice() {}

    /**
     * The app reads the wall clock both directly and through java.util; Android's own classes
     * read Robolectric's clock. This sets the device clock to the wall clock, as on a phone.
     */
    static long syncClock() {
        long now = System.currentTimeMillis();
        // The same instant is returned so callers can compute expected times from exactly the
        // value the device was set to.
        SystemClock.setCurrentTimeMillis(now);
        return now;
    }

    /** The user grants notification-policy access; the device starts with an empty policy. */
    static NotificationManager grantPolicyAccess() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        manager.setNotificationPolicy(new NotificationManager.Policy(0, 0, 0));
        return manager;
    }

    /** Fires the app's next pending alarm (the earliest one) and lets its work run. */
    static int fireNextAlarm() {
        AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(manager).peekNextScheduledAlarm();
        // The name extra is read before firing, and -1 means the intent had none.
        int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("name", -1);
        shadowOf(manager).fireAlarm(alarm);
        // Idling for two seconds also runs tasks posted with delays of up to two seconds, not only
        // those due at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return id;
    }

    /** The user taps the row, types the text into the dialog it opens and presses OK. */
    static void answerTextDialog(View row, String text) {
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
