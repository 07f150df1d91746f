/*
 * Main screen with three tabs (DND, Quick and Rules fragments) kept in step with a swipeable
 * pager. onCreate assigns the shared static preferences first. It then handles a conflicting older
 * package, version upgrades, scheduling through DndController and the permission prompts chosen by
 * API level, and finally builds the tabs. The tab position is saved in onPause and restored in
 * onResume, where the debug flag is also recomputed and the calendar job scheduled. Every prompt
 * dialog is stored in a field so onDestroy can dismiss it before starting the audio mute service.
 */
package com.talvivik.buzzoff2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Locale;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements ActionBar.TabListener
{
    SectionsPagerAdapter pagerAdapter;     // Provides a fragment for each of the sections.
    ViewPager viewPager;                     // The {@link ViewPager} that will host the section contents.

    /**
     * Static and assigned in onCreate. onResume, requestBatteryOptimization and
     * WarnAboutDisabledSMS read it, so they rely on onCreate having run first in this process.
     */
    private static SharedPreferences prefs;

    /**
     * Set on every onCreate from DndController.getFirstDayOffset(). Because it is public and
     * static, it is reachable without an activity instance.
     */
    public static int filterState;

    /**
     * Static, so these outlive a single activity instance; SectionsPagerAdapter.getItem fills each
     * one on first request and hands back the same object afterwards.
     */
    private static Fragment dndFragment;
    private static Fragment quickFragment;
    private static Fragment rulesFragment;

    /**
     * Selected tab, valid range 0 to 2. Written by onTabSelected, saved as tab_pos in onPause and
     * read back in onResume.
     */
    private int tabPosition = 0;
    boolean conflictShown = false;
    /**
     * Kept only so onDestroy can dismiss any that are still showing.
     */
    AlertDialog conflictDialog, ratingDialog, zenDialog, batteryDialog;
    /**
     * True only while debug_time lies within the window checked in onResume.
     */
    public static boolean debugActive = false;

    /**
     * Asks for a rating only below Lollipop and only until rated is set. The first call seeds
     * rating_warning 24 days in the past, so the 30-day gap is met six days later. After that,
     * each eligible call counts an open, and the dialog appears on the call that reads a count of
     * 5 or more. Showing the dialog restarts the 30-day clock.
     */
    private void showRatingPrompt(Context context, boolean newOrUpgdInstall )
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if(prefs.getBoolean("rated", false)) return;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return;

        long now = System.currentTimeMillis();

        long lastWarningTime = prefs.getLong("rating_warning", 0);

        if(lastWarningTime == 0) // setup
        {
            // 24 * 3600000L * 24 is 24 days, or 2,073,600,000 ms.
            prefs.edit().putLong("rating_warning", now - (24 * 3600000L * 24)).apply();
            return;
        }

        // 30 days is 2,592,000,000 ms, beyond the int range. The 30L factor makes the last
        // multiplication long.
        if(( now - lastWarningTime ) < 1000 * 3600 * 24L * 30L )
        {
            return;
        }

        // The counter is read before it is incremented and never reset. After the first prompt,
        // every later 30-day gap shows the dialog on its first eligible call.
        long opens = prefs.getLong("rating_opencnt", 0);
        prefs.edit().putLong("rating_opencnt", opens + 1).apply();

        if( opens < 5 )
        {
            return;
        }

        Log.d("buzzoff2", "promote() NOW");

        // set new warning time
        prefs.edit().putLong("rating_warning", now).apply();

        // Read once here and used only by the No handler.
        final boolean licensed = RatePromptChecker.isLicensed(context);

        AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
        alertBox.setTitle(getResources().getString( R.string.promote_title) );
        String msg = getResources().getString( R.string.promote_text )  ;
        alertBox .setMessage(msg)
                .setCancelable(true)
                .setNegativeButton(getResources().getString( R.string.btn_Yes ), new DialogInterface.OnClickListener() {
                    // Yes opens the store page when an app resolves the market URI, marks the app
                    // rated, and closes this activity.
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String packageName = getPackageName();
                        intent.setData(Uri.parse("market://details?id=" + packageName));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            MainActivity.this.startActivity(intent);
                        }
                        prefs.edit().putBoolean("rated", true).apply();
                        finish();
                    }
                })
                .setPositiveButton(getResources().getString(  R.string.btn_No ), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No stops future prompts only when the licence check failed. Licensed
                        // users are asked again after the next 30-day gap.
                        if(!licensed) {
                            prefs.edit().putBoolean("rated", true).apply();

                        }
                        dialog.cancel();
                    }
                });

        ratingDialog = alertBox.create();
        ratingDialog.show();
    }

    /**
     * Shares the store link as plain text through the system chooser, with share_text as subject.
     * A toast appears when no app handles ACTION_SEND.
     */
    private void shareApp()
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The launched share target is cleared from this task when the task is reset from the
        // launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        String shareText = getResources().getString(R.string.share_text);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareText);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.talvivik.buzzoff2");

        if (intent.resolveActivity(getPackageManager()) != null) {
            String shareTitle = getResources().getString(R.string.share_title_full);
            startActivity(Intent.createChooser(intent, shareTitle));
        }
        else
        {
            Toast.makeText(this, "Error, app not found", Toast.LENGTH_LONG).show();
        }
    }

    // Opens the screen where the user can grant or revoke Notification Policy access
    @TargetApi(23)
    private void requestPolicyAccess ()
    {
        // Nothing happens once policy access is granted. Otherwise the settings screen starts only
        // if some activity resolves the intent, and failures are only logged, so onCreate
        // continues.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // User must grant access in settings:
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            final Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            try
            {
                if (getApplicationContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(intent);
                }
                else
                {
                    Log.e( "buzzoff2", "Error locating Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS" );
                }
            }
            catch( Exception e )
            {
                Log.e( "buzzoff2", "Error opening Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS UI:" + e.toString() );
            }
        }
    }

    // Asks the user, at most every 12 hours, to exempt the app from battery optimization
    @TargetApi(23)
    private void requestBatteryOptimization()
    {
        String pkg = getPackageName();
        PowerManager pmgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // No prompt at all once the app is already exempt.
        if (!pmgr.isIgnoringBatteryOptimizations(pkg))
        {
            long now = System.currentTimeMillis();
            // The default is 12.5 hours ago, so with no stored time the 12-hour test passes and
            // the first call prompts. The products fit in int: 12 * 3600000 is 43,200,000.
            long next = now - (12 * 3600000)/*12 hours*/ - (30 * 60000)/*30 minutes*/ ;
            long lastWarningTime = prefs.getLong(PrefKeys.batteryWarningTimeKey, next );

            if(( now - lastWarningTime ) < 12 * 3600000 )
            {
                return;
            }

            // Saved before the dialog shows, so the next prompt waits 12 hours whether or not OK
            // is tapped.
            prefs.edit().putLong( PrefKeys.batteryWarningTimeKey, now ).apply();

            AlertDialog.Builder alertBox = new AlertDialog.Builder(this );

            alertBox.setTitle(getResources().getString( R.string.battery_optimization_title) );

            alertBox.setIconAttribute(android.R.attr.alertDialogIcon);

            alertBox .setMessage( getResources().getString( R.string.battery_optimization_text )  )
                    .setPositiveButton( getResources().getString( R.string.ok ), new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int id )
                        {
                            // Opens the system list of battery optimization settings. A failure is
                            // only logged and the dialog still closes.
                            Intent intent = new Intent( Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS );
                            try {
                                startActivity(intent);
                            }
                            catch( Exception e )
                            {
                                Log.e( "buzzoff2", "Error opening ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS UI:" + e.toString() );
                            }
                            dialog.dismiss();
                        }
                    });
            batteryDialog = alertBox.create();
            batteryDialog.show();
            Log.i( "buzzoff2", "Prmpt for alertDialogBatteryOpt" );
        }
    }

    // Warns once that call/SMS filtering is limited to the Favorites group
    //
    public  void WarnAboutDisabledSMS()
    {

        // The ack is stored only by tapping OK, so closing the dialog any other way shows it again
        // on the next onCreate.
        boolean ackd = prefs.getBoolean("calllog_permission_ack", false);
        if( !ackd )
        {
            AlertDialog.Builder alertBox = new AlertDialog.Builder(this );

            alertBox.setTitle("Warning");

            alertBox.setIconAttribute(android.R.attr.alertDialogIcon);

            alertBox .setMessage( "Please note that this version supports call/SMS filter for Favorites group only. Please add any contact that you wish to ring through to your Favorites. Also, per latest Google policy this app can no longer send SMS directly." )
                    .setPositiveButton( getResources().getString( R.string.ok ), new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int id) {

                            // The acknowledgement is saved before the browser launch, so a failed
                            // launch still counts as acknowledged.
                            prefs.edit().putBoolean("calllog_permission_ack", true).apply();

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/DND/permissions.htm"));
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e("buzzoff2", "Error opening WarnAboutDisabledSMS UI:" + e.toString());
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = alertBox.create();
            alert.show();

        }
    }

    // On Android 5.x, asks the user to configure priority interruptions until acknowledged
    void showZenConfigDialog(Context context)
    {
        // Runs only on API 21 and 22.
        if(    (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            || (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ))
        {
            return;
        }

        // API 21 and 22 use separate acknowledgement keys and images, so a device that moves from
        // 21 to 22 finds zen_config_ack2 unset and is asked again.
        final String prefKey = (Build.VERSION.SDK_INT < 22) ? "zen_config_ack" : "zen_config_ack2";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean(  prefKey, false )) return;

        AlertDialog.Builder alertBox = new AlertDialog.Builder(context);

        alertBox.setTitle("Enable Priority Interruptions");

        alertBox.setIconAttribute(android.R.attr.alertDialogIcon);

        View dlgView =  getLayoutInflater().inflate(R.layout.zen_config_view, null);
        // Final so both button handlers can read its state.
        final CheckBox zenCB = (CheckBox)dlgView.findViewById( R.id.zenAckCheckBox );
        ImageView zenIV = (ImageView)dlgView.findViewById( R.id.zenImageView );
        int id = R.drawable.zen_config;
        if (Build.VERSION.SDK_INT >= 22) {
            id = R.drawable.zen_config2;
        }
        zenIV.setImageResource(id);

        alertBox.setView( dlgView );

        alertBox.setCancelable(true)
                .setPositiveButton(getResources().getString( R.string.ok ), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        try
                        {
                            startActivity(new Intent( "android.settings.ZEN_MODE_SETTINGS" ));
                        }
                        catch( Exception e )
                        {
                            Log.e( "buzzoff2", "Error opening settings.ZEN_MODE_SETTINGS UI:" + e.toString() );
                        }
                        // OK always tries to open the zen settings. Only a ticked box stops future
                        // prompts.
                        if( zenCB.isChecked() )
                        {
                            prefs.edit().putBoolean( prefKey, true ).apply();
                        }
                        dialog.dismiss();
                    }
                } )
                .setNegativeButton( getResources().getString( R.string.cancel ), new DialogInterface.OnClickListener()
                {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel also records the acknowledgement when the box is ticked,
                                // but opens nothing.
                                if( zenCB.isChecked() )
                                {
                                    prefs.edit().putBoolean(  prefKey, true ).apply();
                                }
                                dialog.cancel();

                            }

                    });

        zenDialog = alertBox.create();
        zenDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the theme applies to the window being created.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be assigned before any call below that reads the static prefs field.
        prefs= PreferenceManager.getDefaultSharedPreferences( this );
        final SharedPreferences.Editor editPrefs = prefs.edit();

        boolean openHelpPage = false;
        // detect a possible configuration conflict with the older app
        try
        {
            // Finding the older package is the conflict case. NameNotFoundException means it is
            // not installed, and the empty catch skips the warning.
            PackageInfo pInfo= getPackageManager().getPackageInfo( "com.talvivik.buzzoff", 0 );
            Log.e( "buzzoff2", "possible conflict with package: com.talvivik.buzzoff, version: " + pInfo.versionCode );

            long now = System.currentTimeMillis();
            // The default of two days ago makes the first check pass. Nothing is stored until OK
            // is pressed, so the warning shows on every onCreate until then, and afterwards at
            // most once per 86,400,000 ms.
            long next = now - (24/*24 hours*/ * 3600000)*2 /*2 days*/ ;
            long lastWarningTime = prefs.getLong( "conflict" , next );
            // throttle warning to at most 1 per day
            if( ( now - lastWarningTime ) >= ( 24 * 3600000/*24 hours*/ ) )
            {
                conflictShown = true;
                conflictDialog = new AlertDialog.Builder(this).create();
                conflictDialog.setTitle( R.string.pkg_conflict_title );
                conflictDialog.setMessage( getResources().getString( R.string.pkg_conflict_desc_full ) );
                conflictDialog.setButton( "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        editPrefs.putLong( "conflict", System.currentTimeMillis() ).apply();
                        dialog.dismiss();
                    }
                } );
                // Avoids showing a dialog for an activity that is already finishing.
                if( !isFinishing() )  conflictDialog.show ();
            }
        }
        catch( PackageManager.NameNotFoundException e )
        {
        }

        try
        {
            PackageInfo pInfo= getPackageManager().getPackageInfo( getPackageName(), 0 );
            int versionCode = pInfo.versionCode;

            Log.d( "buzzoff2", "package: " + getPackageName() + ", version: " + versionCode );

            // A value of 0 means no version was stored, so this is a first run and
            // show_groups_hint becomes true. Any other change, upgrade or downgrade, sets it
            // false.
            int versionFound = prefs.getInt( "version", 0 );
            if( versionFound != versionCode )
            {
                editPrefs.putInt( "version", versionCode );
                editPrefs.putBoolean( "show_groups_hint", versionFound <=0 ).apply();
                editPrefs.apply();
                // Any version change resets the rating expiry and runs DndController.onUpgrade
                // before the sanity check below.
                RatePromptChecker.resetExpiry( this );
                DndController.onUpgrade( this );
            }

            // large version jump: show the help page
            if(( versionCode > versionFound ) && (( versionCode - versionFound ) > 20 ))
            {
               openHelpPage = true;
            }
            Log.d("buzzoff2", "version: " + versionCode + "(" + versionFound + ")" );
        }
        catch( PackageManager.NameNotFoundException e )
        {
        }

        DndController.sanityCheckPrefs( this );

        Context context = getApplicationContext();

        DndController.scheduleUpdate( context, 2 );

        if(openHelpPage)
        {
            Intent intent = new Intent(this, Help.class);
            startActivity(intent);
        }

        Log.d( "buzzoff2", "detected MFG=" + Build.MANUFACTURER + ", brand=" + Build.BRAND + ", prod=" + Build.PRODUCT
               + ", dev=" + Build.DEVICE + ", model=" + Build.MODEL + ", SDK=" + Build.VERSION.SDK_INT );

        // Prompts by API level: 23 and up ask for policy access; 21 and 22 show the zen dialog
        // unless priority_intr is false; 27 and up show the SMS warning; 25 and up ask about
        // battery optimization. Several dialogs can appear in one onCreate.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            requestPolicyAccess();
        }
        else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            if( prefs.getBoolean(  "priority_intr", true ) )
            {
                showZenConfigDialog(this);
            }
        }

        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.O))
        {
            WarnAboutDisabledSMS();
        }
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 )
        {
            requestBatteryOptimization();
        }

        NotificationHelper.createNotificationChannel( this );

        final ActionBar actionBar = getActionBar();

        // Tabs need NAVIGATION_MODE_TABS before addTab below.
        if( actionBar != null )
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that will return a fragment for each of the three sections
        pagerAdapter= new SectionsPagerAdapter(getSupportFragmentManager() );
        viewPager= (ViewPager)findViewById( R.id.pager );
        viewPager.setAdapter(pagerAdapter);
        // Swiping selects the matching tab, and onTabSelected moves the pager, so the two stay in
        // step both ways.
        viewPager.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position )
            {
                actionBar.setSelectedNavigationItem( position );
            }
        });

        //
        // For each of the sections in the app, add a tab to the action bar.
        //
        actionBar
                   .addTab(
                actionBar.newTab()
                         .setText(R.string.title_section1)
                         .setTabListener( this ) );
        actionBar
                   .addTab(
                actionBar.newTab()
                         .setText( R.string.title_section2 )
                         .setTabListener( this ) );
        actionBar
                  .addTab(
                actionBar.newTab()
                        .setText(R.string.title_section3)
                        .setTabListener( this ) );

        filterState = DndController.getFirstDayOffset();

        // Runs after the other startup prompts have been created.
        showRatingPrompt(this, openHelpPage );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Each dialog is dismissed so it does not outlive the activity's window. The null checks
        // cover dialogs that were never created in this run.
        if(conflictDialog != null)
        {
            conflictDialog.dismiss();
            conflictDialog = null;
        }
        if(ratingDialog != null)
        {
            ratingDialog.dismiss();
            ratingDialog = null;
        }
        if(zenDialog != null)
        {
            zenDialog.dismiss();
            zenDialog = null;
        }
        if(batteryDialog != null)
        {
            batteryDialog.dismiss();
            batteryDialog = null;
        }

        // Starts the audio mute service through DndController after the activity's own cleanup.
        DndController.startAudioMuteService( this );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.about:
                intent = new Intent(this, About.class);
                startActivity(intent);
                return true;
            case R.id.help:
                intent = new Intent(this, Help.class);
                startActivity(intent);
                return true;
            case R.id.share:
                shareApp();
                return true;
            // Opens this app's system details page, where permissions are managed. NEW_TASK places
            // it in its own task, failures are only logged, and the case returns true either way.
            case R.id.permissions:
            {
                try
                {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    Log.e("buzzoff2", "Error opening settings.ACTION_APPLICATION_DETAILS_SETTINGS UI:" + e.toString());
                }
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTabSelected( ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        try
        {
            int pos = tab.getPosition();
            // Only positions 0 to 2 exist, matching getCount. tabPosition changes only when the
            // pager is present.
            if( pos >= 0 && pos <= 2 )
            {
                if (viewPager != null) {
                    viewPager.setCurrentItem(pos);
                    tabPosition = pos;
                }
            }
        }
        catch( Exception  e)
        {
            Log.w("buzzoff2", "onTabSelected error: " + Log.getStackTraceString( e ));
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction ) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stored in preferences so onResume can restore the tab even after the process restarts.
        if( tabPosition >= 0 && tabPosition <= 2 )
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
            prefs.edit().putInt( "tab_pos", tabPosition).apply();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Default 1 selects the middle tab when nothing is stored. An exception from selecting the
        // tab is swallowed and leaves the current selection.
        tabPosition = prefs.getInt( "tab_pos", 1/*0=dnd*/ );
        if( tabPosition >= 0 && tabPosition <= 2 )
        {
            try
            {
                ActionBar actionBar = getActionBar();
                if( actionBar != null )
                {
                    actionBar.setSelectedNavigationItem( tabPosition );
                }
            }
            catch( Exception ex )
            {
            }
        }

        // debug mode stays active for 5 minutes after it was enabled
        debugActive = false;
        // Recomputed on each resume. For example, debug_time set 4 minutes ago gives 240,000 <
        // 300,000 and debugActive is true, while 6 minutes ago gives false. An unset value of 0
        // also gives false.
        final long DEBUG_ENABLE_WINDOW = 5/*min*/ * 60000;
        long debugTimer = prefs.getLong( "debug_time", 0 );
        if( System.currentTimeMillis() - debugTimer < DEBUG_ENABLE_WINDOW )
        {
            debugActive = true;
        }

        // The calendar job is scheduled again on every resume.
        CalendarJobService.scheduleCalendarJob( this );
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public  class SectionsPagerAdapter extends FragmentPagerAdapter  {

        /**
         * Pages are supplied through the given support fragment manager.
         */
        public SectionsPagerAdapter(FragmentManager fragmentManager )
        {
            super( fragmentManager );
        }

        @Override
        public Fragment getItem( int position )
        {
            // Positions 0, 1 and 2 map to DndFrag, QuickFrag and RulesFrag. Each is created on
            // first use and then reused from the static cache, and any other position returns
            // null.
            Fragment fragment = null;
            if( position == 0 )
            {
                if (dndFragment == null) {
                    dndFragment = new DndFrag();
                }
                fragment =  dndFragment;
            }
            else
            if( position == 1 )
            {
                if(quickFragment == null )
                {
                    quickFragment =  new QuickFrag();
                }
                fragment =  quickFragment;
            }
            else
            if( position == 2 )
            {
                if( rulesFragment == null ) rulesFragment = new RulesFrag();
                fragment = rulesFragment;
            }

            return fragment;
        }

        @Override
        public  int getCount()
        {
            return 3;
        }

        @Override
        public  CharSequence getPageTitle( int position )
        {
            // Titles are upper-cased with the default locale so casing follows the user's
            // language. Positions outside 0 to 2 return null.
            Locale l = Locale.getDefault();
            switch( position )
            {
                case 0:
                    return getString(R.string.title_section1).toUpperCase( l );
                case 1:
                    return getString( R.string.title_section2 ).toUpperCase( l );
                case 2:
                    return getString( R.string.title_section3 ).toUpperCase( l );
            }
            return null;
        }

    }
}
