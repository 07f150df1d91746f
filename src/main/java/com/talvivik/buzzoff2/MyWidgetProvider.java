/*
 * Draws each home-screen widget from a per-widget integer stored in the private "widgets"
 * preferences under "widget_<id>", plus the mute status from DndController. onUpdate builds one
 * title shared by the toggle widgets. Then, for each id, it picks a toggle or a duration-shortcut
 * layout from that integer and attaches a broadcast to ActionHandler with a CANCEL or START
 * action. onDeleted removes the stored integers, so a reused id would read 0 again.
 */
package com.talvivik.buzzoff2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyWidgetProvider extends AppWidgetProvider {
    /**
     * A widget with no saved state reads 0, which makes it a plain toggle.
     */
    private static int getWidgetState(Context context, int wid) {
        SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);

        return prefs.getInt("widget_" + wid,0);
    }

    @Override
    public void onDeleted(Context context, int []widgetIds) {
        // remove the stored widget state

        for (int wid : widgetIds) {
            SharedPreferences prefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);

            prefs.edit().remove("widget_" + wid).commit();

        }
        super.onDeleted(context, widgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        boolean isOn = DndController.isAudioMuted(context);
        // Unmuted gives "Timer off". Muted with a future mute_until gives the to_label text and
        // the end time. Muted otherwise, including an expired mute_until, gives "Manual".
        String title = "Timer off";
        if (isOn) {
            SharedPreferences DSP = PreferenceManager.getDefaultSharedPreferences(context);
            long muteUntilMs = DSP.getLong("mute_until", 0);

            if (muteUntilMs > System.currentTimeMillis()) {
                final Date date = new Date(muteUntilMs);
                boolean is24h = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is24h", false);
                String timeFormat = "hh:mm a";
                if (is24h) {
                    timeFormat = "HH:mm";
                }
                SimpleDateFormat df = new SimpleDateFormat(timeFormat);
                final String timeText =  df.format(date);

                // Spaces are removed and the text lowercased, so "07:30 PM" becomes "07:30pm",
                // while the 24-hour "19:30" is unchanged.
                title = context.getResources().getString(R.string.to_label) + " " +
                        timeText.replaceAll(" ", "").toLowerCase(Locale.US);
            } else {
                title = "Manual";
            }
        }

        for (int appWidgetId : appWidgetIds) {
            // widgets with values of zero or less are just toggles. with positive values
            // they show different minute values.
            RemoteViews views = null;
            Intent i = new Intent(context, ActionHandler.class);
            int this_widget = getWidgetState(context, appWidgetId);

            // Every state below 1 is a toggle; -1 only differs in showing "Manual" while unmuted
            // and in starting without the timer extra.
            if (this_widget < 1) {
                // toggle button
                views = new RemoteViews(context.getPackageName(),
                        R.layout.toggle_widget);

                if (this_widget == -1 && !isOn) {
                    views.setTextViewText(R.id.widget_title,"Manual");
                } else {
                    views.setTextViewText(R.id.widget_title,title);
                }
                views.setImageViewResource(R.id.widget_icon,
                        isOn?R.drawable.widget_toggle_on:R.drawable.widget_toggle_off);
                if (Build.VERSION.SDK_INT >= 16) {
                    // Titles over nine characters shrink to 10sp; "Timer off" has exactly nine and
                    // keeps 11sp.
                    boolean shrinkFont = title.length() > 9;
                    views.setTextViewTextSize(R.id.widget_title,
                        TypedValue.COMPLEX_UNIT_SP,
                        shrinkFont ? 10 : 11
                    );
                }

                if (isOn) {
                    i.setAction("com.talvivik.buzzoff2.intent.action.CANCEL");
                } else {
                    if (this_widget == 0) {
                        i.setAction("com.talvivik.buzzoff2.intent.action.START").putExtra("timer", true);
                    } else {
                        i.setAction("com.talvivik.buzzoff2.intent.action.START");
                    }
                }
            } else if (this_widget < WidgetConfigurationActivity.DURATION_MINUTES.length) {
                // The state is shifted by one before indexing DURATION_LABELS, so state 1 shows
                // label 2 and sends timer_shortcut 2. States at or past DURATION_MINUTES.length
                // leave views null, so that widget is not redrawn.
                this_widget += 1;

                views = new RemoteViews(context.getPackageName(),
                        R.layout.shortcut_widget);

                views.setTextViewText(R.id.widget_title, WidgetConfigurationActivity.DURATION_LABELS[this_widget]);
                i.setAction("com.talvivik.buzzoff2.intent.action.START").putExtra("timer_shortcut", this_widget);
            }

            if ( views != null ) {
                // Using the widget id as request code keeps a separate PendingIntent per widget,
                // and FLAG_UPDATE_CURRENT swaps in this update's extras.
                views.setOnClickPendingIntent(R.id.widget_button,
                        PendingIntent.getBroadcast(context,
                                appWidgetId,
                                i,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        )
                );

                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
