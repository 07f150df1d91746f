/*
 * Builds a cached list of contact group names from the contacts provider, and uses it to turn a
 * chosen group name into stored id strings and to decide whether a phone number belongs to an
 * allowed group. loadGroups fills the static groupNames map (id to title) and the static groupList
 * of choices, which every instance shares. refreshGroups and updateAllowGroups trigger the load,
 * and hasGroup, getGroupNames, getGroupCount and getGroupIndex read these fields, so one of the
 * loaders must run first. updateAllowGroups writes space-separated id strings to shared
 * preferences, and isContactAllowed later parses such a string and checks the contact's group
 * memberships against it.
 */
package com.talvivik.buzzoff2;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactGroups {
    /**
     * Choices shown to the user: four fixed entries at indices 0 to 3, then the sorted distinct
     * titles. It is static, so it survives across instances.
     */
    private static ArrayList<String> groupList;
    /**
     * Maps group id to display title in insertion order. Several ids can map to one title, and ids
     * 0, -1, -2 and -3 are the fixed choices added at the end of loadGroups.
     */
    private static Map<Integer,String> groupNames;
    private Context context;

    public ContactGroups(Context context) {
        this.context = context;
    }

    /**
     * Collects every id whose title equals name, in map order, and returns an empty list when none
     * match.
     */
    private ArrayList<Integer> getGroupIds(String name) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (Map.Entry<Integer,String> e : groupNames.entrySet()) {
            if (name.equals(e.getValue())) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    /**
     * Rebuilds both static fields. Without READ_CONTACTS the provider is never queried, and only
     * the four fixed entries remain.
     */
    private void loadGroups() {
        if (groupNames != null && !groupNames.isEmpty())
            groupNames.clear();
        groupNames = new LinkedHashMap<Integer,String>();
        Log.d("buzzoff2","Load groups");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String[] projection = {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE,
                    ContactsContract.Groups.GROUP_VISIBLE, ContactsContract.Groups.SUMMARY_COUNT,
                    ContactsContract.Groups.DELETED};
            String favoritesName = context.getResources().getString(R.string.groupFavorites);
            String emergencyName = context.getResources().getString(R.string.groupEmergency);
            Cursor groups = null;
            try {
                // The summary URI gives each row a SUMMARY_COUNT, and the selection leaves out
                // deleted groups.
                groups = context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                        projection, ContactsContract.Groups.DELETED + "=0",
                        null, null);
                if (groups != null) {
                    if (groups.getCount() > 0) {
                        int groupIdx = groups.getColumnIndex(ContactsContract.Groups._ID);
                        int groupTitleIdx = groups.getColumnIndex(ContactsContract.Groups.TITLE);
                        int groupCntIdx = groups.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT);
                        groups.moveToFirst();
                        do {
                            String id = groups.getString(groupIdx);
                            String title = groups.getString(groupTitleIdx);
                            int cnt = groups.getInt(groupCntIdx);
                            Log.d("buzzoff2", "Group:"+title+", id:"+id+", cnt:"+cnt);
                            // Empty groups are left out of both the map and the list. The continue
                            // below jumps to the moveToNext test of the do-while, so a "My
                            // Contacts" row is skipped and the loop does not end.
                            if (cnt >= 1) {
                                // skip the "My Contacts" group and map well-known
                                // group titles to the local group names

                                if (title == null || title.isEmpty())
                                    title = "Misplaced";
                                else if (title.contains("My Contacts"))
                                    continue;
                                else if (title.contains("Favorite_"))
                                    title = favoritesName;
                                else if (title.contains("Group:"))
                                    title = title.substring(title.indexOf("Group:") + 6).trim();

                                // This runs on the already rewritten title, so "System Group: ICE"
                                // first becomes "ICE" and then the emergency name.
                                if (title.contains("Starred in Android"))
                                    title = favoritesName;
                                else if (title.equals("ICE"))
                                    title = emergencyName;
                                // A title shared by several groups keeps one map entry per id, for
                                // example ids 4 and 9 both mapped to the favorites name.
                                groupNames.put(Integer.valueOf(id), title);
                            }
                        } while (groups.moveToNext());
                    }
                }
            } catch (Exception e) {
                // A failure is logged and is shown as a toast only in debug mode. The map keeps
                // the rows read so far, and the fixed entries below are still added.
                Log.e("ERROR", e.toString());
                if (MainActivity.debugActive)
                    Toast.makeText(context,
                            "ERROR: " + e.toString(), Toast.LENGTH_SHORT).show();

            } finally {
                if (groups != null) {
                    groups.close();
                }
            }
        }

        // sort them and edit them
        HashSet<String> uniqueNames = new HashSet<String>();
        // Deduplicating by title means two groups titled "Family" give one list entry, while
        // getGroupIds still returns both ids.
        for (Map.Entry<Integer, String> e : groupNames.entrySet()) {
            uniqueNames.add(e.getValue());
        }
        // Favorites has its own fixed slot below, so a group mapped to it is not listed twice.
        uniqueNames.remove(context.getResources().getString(R.string.groupFavorites));
        ArrayList<String> sorted = new ArrayList<String>(uniqueNames);
        Collections.sort(sorted);

        // Add a "None" option
        sorted.add(0, context.getResources().getString(R.string.groupNone));
        // Add a "favorite option" option
        sorted.add(1, context.getResources().getString(R.string.groupFavorites));
        // Add a "known option" option
        sorted.add(2, context.getResources().getString(R.string.groupKnown));
        // Add a "all" option
        sorted.add(3, context.getResources().getString(R.string.groupAll));

        // The special ids are put after the list is built, so they never appear among the sorted
        // titles. For the favorites name, getGroupIds then returns the real ids first and -3 last,
        // for example "6 -3".
        groupList = sorted;
        // special ids: -2 known, -1 all, -3 favorites
        groupNames.put(0, context.getResources().getString(R.string.groupNone));
        groupNames.put(-2, context.getResources().getString(R.string.groupKnown));
        groupNames.put(-1, context.getResources().getString(R.string.groupAll));
        groupNames.put(-3, context.getResources().getString(R.string.groupFavorites));
        Log.d("buzzoff2","end of Load groups");
    }

    /**
     * Forces a rebuild even when groupNames is already filled, whereas updateAllowGroups loads
     * only when the map is empty.
     */
    public void refreshGroups() {
        if (groupNames != null && !groupNames.isEmpty())
            groupNames.clear();
        loadGroups();
    }

    /**
     * Turns "3 7" into [7, 3] by reading the parts from last to first, and null or empty gives
     * [0]. A part that is not a number, such as the empty part from a double space, throws
     * NumberFormatException, which the outer catch in isContactAllowed turns into false.
     */
    private ArrayList<Integer> parseGroupIds(String allow_ids) {
        ArrayList<Integer> arr = new ArrayList<Integer>();
        if (allow_ids == null || allow_ids.isEmpty())
            arr.add(0);
        else {
            String[] parts = allow_ids.split(" ");
            for (int i = parts.length - 1; i >= 0; i--)
                arr.add(Integer.parseInt(parts[i].trim()));
        }
        return arr;
    }

    /**
     * Recomputes the stored id string for each of four preference pairs from the currently
     * selected group name and returns whether any of them changed.
     */
    public boolean updateAllowGroups(Context context) {
        // Use the good ol' default shared preference file
        SharedPreferences defaultSettings =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSettings.edit();

        String none_name = context.getResources().getString(R.string.groupNone);
        if (groupNames == null || groupNames.isEmpty())
            loadGroups();

        boolean changed = false;

        // pref_key, pref_id_str_key, log label
        String[][] info = {
                {"groupAllowed", "allow_day_ids", "allow day call" },
                {"groupAllowedNight", "allow_night_ids", "allow night call" },
                {"allow_day_sms_name", "allow_day_sms_ids", "allow day sms" },
                {"allow_night_sms_name", "allow_night_sms_ids", "allow night sms" }
        };

        Log.d("buzzoff2","Update allow groups");
        for (int i = 0; i < info.length; i++) {
            // A missing selection defaults to the None name and is skipped, so its id key is left
            // untouched.
            String pref_group = defaultSettings.getString(info[i][0], none_name);
            if (!pref_group.equalsIgnoreCase(none_name)) {
                // Ids are looked up by title each time, so a group that was re-created under the
                // same title gets its new ids. A title no longer present yields "".
                String group_ids = getGroupIdsString(pref_group);
                // A missing id key compares as "0", so the first run writes the ids unless they
                // already equal that value.
                if (!defaultSettings.getString(info[i][1], "0").equals(group_ids)) {
                    edit.putString(info[i][1], group_ids);
                    Log.i("buzzoff2", "Update " + info[i][2] + " group " +
                            pref_group + " [" + group_ids + "]");
                    changed = true;
                }
            }
        }

        // All changes go out in one apply, and nothing is written when none changed.
        if (changed)
            edit.apply();

        return changed;
    }

    /**
     * Matches titles exactly, including the fixed names added by loadGroups.
     */
    public boolean hasGroup(String name) {
        for (Map.Entry<Integer,String> e : groupNames.entrySet()) {
            if (name.equals(e.getValue()))
                return true;
        }
        return false;
    }

    /**
     * Looks the string up as a phone number. For texts, or when groupIds is "-2", any matching
     * contact is enough; otherwise one of the contact's groups must be in groupIds. No permission,
     * no match or an exception gives false.
     */
    public boolean isContactAllowed(String contact_name, String groupIds, boolean is_text) {
        Log.d("buzzoff2", "Lookup "+contact_name+" in group "+groupIds);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ArrayList<Integer> gids = null;
        // Holds the previous contact id, so consecutive lookup rows for the same contact are
        // checked once.
        long lastId = -1;
        StringBuilder groupsText=null;
        boolean ret = false, isOnList = false;
        Cursor cursor = null;
        try {
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(contact_name));
            String[] mProjection =
            { ContactsContract.PhoneLookup._ID,
                    ContactsContract.Contacts.DISPLAY_NAME};

            cursor = context.getContentResolver().query(lookupUri, mProjection, 
            	     null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            // group membership cursor
            Cursor membership=null;
            if(cursor == null || cursor.getCount()==0) {
                Log.d("buzzoff2", "unrecognized number");
            } else if(is_text || groupIds.equals("-2")) {
                Log.d("buzzoff2", "Contact is known");
                return true;
            } else {
                gids = parseGroupIds(groupIds);
                cursor.moveToFirst();
                do {
                    long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    if (contactId != lastId) {
                        isOnList = false;
                        lastId = contactId;

                        try {
                            // Each GroupMembership data row for this contact holds a group row id
                            // in DATA1.
                            membership = context.getContentResolver().query(
                                    ContactsContract.Data.CONTENT_URI,
                                    new String[]{ContactsContract.Data.DATA1, ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                                    ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID + "=?",
                                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "" + contactId},
                                    null);

                            if (membership.getCount() > 0) {
                                int col = membership.getColumnIndex(ContactsContract.Data.DATA1);
                                membership.moveToFirst();
                                groupsText = new StringBuilder();
                                do {
                                    int gid = membership.getInt(col);
                                    groupsText.append(gid + " ");
                                    if (gids.contains(gid))
                                        isOnList = true;
                                } while (!isOnList && membership.moveToNext());
                                Log.d("buzzoff2", "Contact " + contact_name + " in groups " + groupsText + "\n");
                            }
                        } catch (Exception e) {
                            // An error for one contact is logged, and the loop goes on to the next
                            // lookup row.
                            Log.e("Error", "Error in loadContactGroupRecord : " + e.toString());
                        } finally {
                            if (membership != null)
                                membership.close();
                        }
                    }
                    // A match ends the scan of further lookup rows.
                    if (isOnList)
                        break;
                } while (cursor.moveToNext());
                String txt = "Contact is" + (isOnList ? " " : " NOT ") + "in the allow group";
                Log.d("buzzoff2", txt);
                if (isOnList)
                    ret = true;
            }
        } catch (Exception e) {
            Log.e("Error", "Error in loadContactRecord : " + e.toString());
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Joins getGroupIds(name) with single spaces, the form parseGroupIds reads, so ids 3 and 7
     * give "3 7" and an unknown name gives "".
     */
    public String getGroupIdsString(String name) {
         
        ArrayList<Integer> list = getGroupIds(name);
        String ret = "";
        for (int i : list) {
            ret+= i+" ";
        }
        return ret.trim();
    }

    public String[] getGroupNames() {
        return groupList.toArray(new String[groupList.size()]);
    }

    public int getGroupCount() {
        // Leaves out the four fixed entries, so five titles in a list of nine give five.
        return groupList.size() - 4;
    }

    /**
     * An unknown name falls back to index 0, the None entry.
     */
    public int getGroupIndex(String groupName) {
        if (groupList.contains(groupName))
            return groupList.indexOf(groupName);
        else
            return 0;
    }
}
