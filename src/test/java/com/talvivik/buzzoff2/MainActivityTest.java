/*
 * Launches MainActivity from the package's launch intent and checks its three tabs, the prompts it
 * raises at start, and where its menu items lead. Robolectric's package manager knows no system
 * screens, so the test registers a settings activity for the policy-access action and later a mail
 * activity for ACTION_SEND. The controller is kept in a field so tearDown can destroy the activity
 * even when an assertion fails.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Null when the test failed before the activity was built.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void launcherOpensThreeTabsWithPromptsAndMenu() {
        // Android's part: a settings screen that grants notification-policy access exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.settings", "PolicyAccess"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.android.settings", "PolicyAccess"),
                new IntentFilter(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talvivik.buzzoff2");
        TestDevice.syncClock();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Three seconds of fake time let delayed startup work show its dialogs and start the
        // settings screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ActionBar bar = activity.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Schedule", bar.getTabAt(0).getText());
        assertEquals("Quick timer", bar.getTabAt(1).getText());
        assertEquals("Rules", bar.getTabAt(2).getText());
        // One view id is expected in each tab's fragment, in tab order.
        int[] tabViews = {R.id.EnableSwitch, R.id.buttonAdd5, R.id.allowDayCallLayout};
        for (int i = 0; i < 3; i++) {
            bar.selectTab(bar.getTabAt(i));
            // Idling runs any work the tab selection posts before that fragment's view is
            // searched.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(activity.pagerAdapter.getItem(i).getView().findViewById(tabViews[i]));
        }

        // Startup prompts: policy access screen, SMS notice and battery optimisation.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        List<android.app.Dialog> dialogs = ShadowAlertDialog.getShownDialogs();
        StringBuilder titles = new StringBuilder();
        // Titles are joined with '|' so a failed assertion prints every dialog title.
        for (android.app.Dialog d : dialogs) titles.append(shadowOf((AlertDialog) d).getTitle()).append('|');
        assertTrue(titles.toString(), titles.toString().contains("Warning"));
        assertTrue(titles.toString(), titles.toString().contains("Battery optimization"));

        // Menu items
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        // Each menu item starts one activity, which is taken here so the next check sees only the
        // activity that item started.
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.help));
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.permissions));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // A text/plain ACTION_SEND handler is registered before Share is chosen; the app must then
        // start ACTION_CHOOSER.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.mail", "Send"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.mail", "Send"), sendFilter());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * addDataType declares a checked exception for malformed types. "text/plain" is well formed,
     * so the exception is rethrown as an AssertionError and sendFilter needs no throws clause.
     */
    private static IntentFilter sendFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        return filter;
    }
}
