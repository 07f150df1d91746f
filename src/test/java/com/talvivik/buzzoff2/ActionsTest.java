/*
 * Drives the app's mute actions end to end: broadcasts to ActionHandler, taps on home-screen
 * widgets, and taps on the quick-settings tile. It then reads the results from the audio state,
 * from default preferences and from the NOW row of DndDB. Before each test, setUp grants
 * notification-policy access and fires AlarmReceiver with name 20, so every test starts from the
 * app's set-up state. Robolectric queues broadcasts and clicks on the main looper, so each step
 * idles the looper before its results are checked.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestDevice.syncClock();
        TestDevice.grantPolicyAccess();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The app's hourly refresh alarm has run before, as on a phone where the app is set up.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("name", 20));
        // Robolectric only queues the broadcast; idling the main looper runs the receiver before
        // any test sends actions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, String extra, int value) {
        // The action is the app's prefix plus a verb, so "START" becomes
        // com.talvivik.buzzoff2.intent.action.START. The extra is optional, and plain START,
        // TOGGLE, PAUSE and CANCEL send none.
        Intent intent = new Intent(context, ActionHandler.class).setAction("com.talvivik.buzzoff2.intent.action." + action);
        if (extra != null) intent.putExtra(extra, value);
        context.sendBroadcast(intent);
        // idleFor moves the fake clock forward two seconds instead of only draining the queue.
        // Messages the handler posts with a short delay therefore also run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private MuteEvent timer() {
        // Each read opens and closes its own handle, so it sees whatever the handler last wrote to
        // the NOW row.
        DndDB db = new DndDB(context).open();
        MuteEvent event = db.getInstance(DndDB.EventType.NOW);
        db.close();
        return event;
    }

    @Test
    public void actionsChangeTheMute() {
        // START with no extra turns day mute on in preferences and mutes the audio.
        send("START", null, 0);
        assertTrue(prefs.getBoolean("dayMuteEnable", false));
        assertTrue(DndController.isAudioMuted(context));

        // TOGGLE flips both states: the first call clears dayMuteEnable and unmutes, the second
        // mutes again.
        send("TOGGLE", null, 0);
        assertFalse(prefs.getBoolean("dayMuteEnable", true));
        assertFalse(DndController.isAudioMuted(context));
        send("TOGGLE", null, 0);
        assertTrue(DndController.isAudioMuted(context));
        send("CANCEL", null, 0);
        assertFalse(DndController.isAudioMuted(context));

        long now = System.currentTimeMillis();
        // Shortcut 3 gives an end 15 minutes after now. The 2000 ms tolerance covers the two
        // seconds send idles.
        send("START", "timer_shortcut", 3);
        MuteEvent timer = timer();
        assertEquals(now + 15 * 60000, timer.getEndMillis(), 2000);
        assertTrue(DndController.isAudioMuted(context));
        // A second shortcut extends the running timer.
        send("START", "timer_shortcut", 2);
        // The end moves from 15 to 20 minutes after the same now, so the timer was lengthened, not
        // restarted.
        assertEquals(now + 20 * 60000, timer().getEndMillis(), 2000);

        send("PAUSE", null, 0);
        assertFalse(timer().isActive());
        // PAUSE leaves the timer inactive and moves its start to the current whole minute plus 15
        // minutes. For example, now = 125000 gives 125000 - 5000 + 900000 = 1020000. The
        // one-minute tolerance allows for the minute being rounded differently.
        assertEquals(now - now % 60000 + 15 * 60000, timer().getStartMillis(), 60000);
        assertFalse(DndController.isAudioMuted(context));

        send("CANCEL", null, 0);
        // CANCEL on the paused timer clears the NOW row, and getInstance then returns the
        // MuteEvent.NONE value.
        assertEquals(MuteEvent.NONE, timer());

        // The "timer" extra opens TimerActivity instead of muting, which is checked through the
        // next started activity.
        send("START", "timer", 1);
        assertEquals(TimerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetsStoreTheirChoiceShowStateAndSendActions() {
        // The shadow manager creates widgets without a launcher and turns their RemoteViews into
        // real views that can be clicked.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget runs the provider's update at once, so the title already reads "Timer off".
        int toggle = widgets.createWidget(MyWidgetProvider.class, R.layout.toggle_widget);
        TextView title = widgets.getViewFor(toggle).findViewById(R.id.widget_title);
        assertEquals("Timer off", title.getText().toString());
        // An unconfigured widget is a smart toggle: its tap opens the timer.
        widgets.getViewFor(toggle).findViewById(R.id.widget_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(TimerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The tap has muted the audio and updated the widget, so its title is read from a fresh
        // getViewFor and now shows "Manual".
        assertTrue(DndController.isAudioMuted(context));
        assertEquals("Manual", ((TextView) widgets.getViewFor(toggle).findViewById(R.id.widget_title)).getText().toString());
        // A second tap on the same toggle unmutes.
        widgets.getViewFor(toggle).findViewById(R.id.widget_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(DndController.isAudioMuted(context));

        // A widget with a configure screen gets no update before it is configured.
        int shortcut = 7;
        // Id 7 is only bound, with no update sent, the way a launcher waits for a widget's
        // configure screen to finish.
        widgets.bindAppWidgetId(shortcut, new ComponentName(context, MyWidgetProvider.class));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, WidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, shortcut);
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
        ListView list = config.findViewById(R.id.widgetListView);
        // The view for row 3 is built from the adapter and passed to performItemClick, so the
        // list's item listener runs as on a real tap.
        View item = list.getAdapter().getView(3, null, list);
        list.performItemClick(item, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is stored in the "widgets" preferences under "widget_" plus the id. Row 3 is
        // saved as the value 2, so the row position and the stored value differ.
        assertEquals(2, context.getSharedPreferences("widgets", 0).getInt("widget_" + shortcut, 0));
        assertTrue(config.isFinishing());
        // Finishing the configuration updates the widget, whose title becomes "+15 min".
        assertEquals("+15 min", ((TextView) widgets.getViewFor(shortcut).findViewById(R.id.widget_title)).getText().toString());

        long now = System.currentTimeMillis();
        widgets.getViewFor(shortcut).findViewById(R.id.widget_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A tap on the configured widget starts a timer ending 15 minutes from now.
        assertEquals(now + 15 * 60000, timer().getEndMillis(), 2000);
    }

    @Test
    public void tileShowsStateAndTapToggles() {
        // The service is only created. onStartListening is called by hand where the system would
        // call it when the panel opens.
        QuickSettingsService tile = Robolectric.buildService(QuickSettingsService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The label joins the tile's name with its current state.
        assertEquals("Silence Not muted", tile.getQsTile().getLabel().toString());

        tile.onClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(DndController.isAudioMuted(context));
        // onStartListening is called again so the tile reads the new muted state before it is
        // checked.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(DndController.isAudioMuted(context));
    }
}
