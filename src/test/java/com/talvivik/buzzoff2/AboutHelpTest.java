/*
 * Robolectric checks of the About and Help screens. About must show a version ending in 1.0, the
 * device model and a "Premium" label, and it must hide the premium info block. Tapping its content
 * text three times turns on a debug mode, which is kept both in a static flag on MainActivity and
 * as a debug_time key in default shared preferences. Help must hide its premium info, link exactly
 * one address in its email text, and finish when its close button is pressed.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    @Test
    public void aboutShowsVersionDeviceAndEnablesDebugOnThirdTap() {
        TestDevice.syncClock();
        // debugActive is static and lives on after a test ends. It is cleared first so a flag left
        // on elsewhere cannot make the check after two taps fail.
        MainActivity.debugActive = false;
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.version_content)).getText().toString().endsWith("1.0"));
        assertTrue(((TextView) about.findViewById(R.id.about_phone)).getText().toString().contains(Build.MODEL));
        assertTrue(((TextView) about.findViewById(R.id.about_content)).getText().toString().endsWith("Premium"));
        // This build is the premium package, so no premium offer or trial text shows.
        assertEquals(View.GONE, about.findViewById(R.id.about_dlg_premium_info).getVisibility());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        View content = about.findViewById(R.id.about_content);
        // Two taps must neither set the flag nor write debug_time; only the third does, and the
        // assertions check it in that order.
        content.performClick();
        content.performClick();
        assertTrue(!MainActivity.debugActive && !prefs.contains("debug_time"));
        content.performClick();
        assertTrue(MainActivity.debugActive);
        assertTrue(prefs.contains("debug_time"));
        // Reset again so later tests in the same process start with debug off.
        MainActivity.debugActive = false;
    }

    @Test
    public void helpClosesOnItsButton() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        assertEquals(View.GONE, help.findViewById(R.id.help_view_premium_info).getVisibility());
        TextView email = help.findViewById(R.id.help_email_id);
        // getUrls counts the link spans in the text, so a length of 1 means the email text was
        // turned into a link exactly once.
        assertEquals(1, email.getUrls().length);
        help.findViewById(R.id.close_button).performClick();
        assertTrue(help.isFinishing());
    }
}
