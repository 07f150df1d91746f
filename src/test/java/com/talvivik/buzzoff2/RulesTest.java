/*
 * Drives the rules tab of MainActivity against a ContactsProvider holding one group, "Family" with
 * id 5 and contact 1 in it. Permissions and contact rows are set up before the activity is built,
 * so it reads them on start. The tests check that each toggle row flips its preference, that the
 * group picker stores a name and an id string, that the SMS text and area code dialogs store
 * cleaned text, and that the EmergConfig screen stores repeat-caller settings only on OK. Fixed
 * picker entries map to ids "-1", "-2" and "-3", the same ids MuteRulesTest turns into policy
 * senders.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import providers.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private ActivityController<MainActivity> main;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        TestDevice.syncClock();
        // Permissions are granted before launch, since the activity checks them when reading
        // contacts and phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
        // Registering under the contacts authority routes the resolver's ContactsContract queries
        // to the fake provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups._ID, 5);
        group.put(ContactsContract.Groups.TITLE, "Family");
        context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
        ContentValues member = new ContentValues();
        member.put(ContactsContract.Data.CONTACT_ID, 1);
        member.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        member.put(ContactsContract.Data.DATA1, 5);
        // The GroupMembership row puts contact 1 in group 5, via DATA1.
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("tab_pos", 2).apply();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    @Test
    public void eachRowTogglesItsPref() {
        // Each pair is a clickable row id and the boolean preference that row toggles.
        Object[][] rows = {
                {R.id.EmergDayLayout, "repeatDayEnable"}, {R.id.EmergNightLayout, "repeatNightEnable"},
                {R.id.RulesVibDayLayout, "vibrateEnable"}, {R.id.RulesVibNightLayout, "vibrateNight"},
                {R.id.ascendVolLayout, "ascendRing"}, {R.id.btLayout, "disable_bt"},
                {R.id.dataLayout, "disable_data"}, {R.id.ledLayout, "led_disable_night"},
                {R.id.manageRingerLayout, "monitor_ringer_state"}, {R.id.mediaLayout, "disable_media"},
                {R.id.priorityLayout, "priority_intr"}, {R.id.smsReplyKnownLayout, "smsKnownOnly"},
                {R.id.smsReplyToTextLayout, "textReply"}, {R.id.smsSendDayLayout, "autoSmsReply"},
                {R.id.smsSendNightLayout, "autoSmsNightReply"}, {R.id.strictRestoreLayout, "restore_vibrate"},
                {R.id.wifiLayout, "disable_wifi"},
        };
        for (Object[] row : rows) {
            String key = (String) row[1];
            // The previous value is read rather than assumed, since defaults differ between keys.
            boolean before = prefs.getBoolean(key, false);
            activity.findViewById((Integer) row[0]).performClick();
            // The key is the failure message, so a failing assert names the row; clicking twice
            // checks both directions and leaves the pref as it was.
            assertEquals(key, !before, prefs.getBoolean(key, before));
            activity.findViewById((Integer) row[0]).performClick();
            assertEquals(key, before, prefs.getBoolean(key, !before));
        }
    }

    /**
     * Opens the row's dialog and clicks the entry whose text equals name; if no entry matches,
     * nothing is clicked and the prefs stay unchanged.
     */
    private void pickGroup(int row, String name) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Idling runs the click handler's posted work before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupPickerStoresNameAndIds() {
        pickGroup(R.id.allowDayCallLayout, "Family");
        // A real group stores its title and its id, here "5".
        assertEquals("Family", prefs.getString("groupAllowed", null));
        assertEquals("5", prefs.getString("allow_day_ids", null));
        assertEquals("Family", ((TextView) activity.findViewById(R.id.allowDayCallGroupText)).getText().toString());

        // The fixed entries store negative ids: Everybody "-1", Contacts "-2", Favorites "-3".
        pickGroup(R.id.allowNightSmsLayout, "Everybody");
        assertEquals("Everybody", prefs.getString("allow_night_sms_name", null));
        assertEquals("-1", prefs.getString("allow_night_sms_ids", null));
        pickGroup(R.id.allowNightCallLayout, "Favorites");
        assertEquals("-3", prefs.getString("allow_night_ids", null));
        pickGroup(R.id.allowDaySmsLayout, "Contacts");
        assertEquals("-2", prefs.getString("allow_day_sms_ids", null));
    }

    @Test
    public void noGroupsNoticeShowsWithoutContactGroups() {
        // Without the contacts permission no real groups are read, only the four fixed entries.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.allowDayCallLayout).performClick();
        // With no permission, the dialog title reports that no groups were found.
        assertEquals("No groups", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void smsTextAndAreaCodeDialogsStoreText() {
        TestDevice.answerTextDialog(activity.findViewById(R.id.autoSmsDayText), "In a meeting");
        assertEquals("In a meeting", prefs.getString("autoSmsText", null));
        TestDevice.answerTextDialog(activity.findViewById(R.id.autoSmsNightText), "Asleep");
        assertEquals("Asleep", prefs.getString("autoSmsNightText", null));

        // Only '+' and digits stay, a '+' only in front, and one-character tokens go.
        TestDevice.answerTextDialog(activity.findViewById(R.id.smsReplyAreaCodeLayout), "+1 (555), 44+2; 7");
        // Worked example: the tokens are "+1", "555", "44+2" and "7"; the inner '+' goes, leaving
        // "442", and the one-character "7" is dropped, giving "+1 555 442".
        assertEquals("+1 555 442", prefs.getString("smsAreaPrefix", null));
        assertEquals("+1 555 442", ((TextView) activity.findViewById(R.id.smsAreaCodeHelp)).getText().toString());
    }

    @Test
    public void repeatedCallerSettingsStoreOnOkOnly() {
        activity.findViewById(R.id.repeatedDayHelp).performClick();
        // The help click starts EmergConfig, and that started intent is used to build it.
        ActivityController<EmergConfig> config =
                Robolectric.buildActivity(EmergConfig.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((NumberPicker) config.get().findViewById(R.id.emerg_countPicker)).setValue(4);
        config.get().findViewById(R.id.emerg_btnCancel).performClick();
        // Cancel finishes the screen without writing anything.
        assertTrue(config.get().isFinishing());
        assertFalse(prefs.contains("repeatCallAllowNum"));

        activity.findViewById(R.id.repeatedNightHelp).performClick();
        config = Robolectric.buildActivity(EmergConfig.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((NumberPicker) config.get().findViewById(R.id.emerg_countPicker)).setValue(4);
        NumberPicker delay = config.get().findViewById(R.id.emerg_delayPicker);
        delay.setValue(5);
        config.get().findViewById(R.id.emerg_btnOk).performClick();
        assertEquals(4, prefs.getInt("repeatCallAllowNum", 0));
        // The delay stored is the number shown at index 5, not the index itself.
        assertEquals(Integer.parseInt(delay.getDisplayedValues()[5]), prefs.getInt("repeatCallAllowMin", 0));
    }
}
