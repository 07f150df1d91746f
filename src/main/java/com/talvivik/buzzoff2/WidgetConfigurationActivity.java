package com.talvivik.buzzoff2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * Lets the user choose what a newly placed widget does. The choice is saved per widget id in the
 * "widgets" preferences.
 */
public class WidgetConfigurationActivity extends Activity {

    /**
     * Parallel to DURATION_LABELS by index; the first two entries are toggles and carry 0 minutes.
     */
    public static final int[] DURATION_MINUTES = { 0,0,5,15,30,45,60,90,120,240,480 };

    public static final String[] DURATION_LABELS = { "Manual toggle", "Smart timer toggle",
        "+5 min", "+15 min", "+30 min", "+45 min", "+1 hour",
        "+1.5 hours", "+2 hours", "+4 hours", "+8 hours"};

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_config);
        Log.d("buzzoff2", "WidgetConfigurationActivity.onCreate() ");

        // Set the result to CANCELED. This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default 0 equals INVALID_APPWIDGET_ID, so a missing id takes the bail-out below.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not return; the list below is still set up while the activity closes
            // with RESULT_CANCELED.
            finish();
        }
        ListView list = (ListView)findViewById(R.id.widgetListView);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DURATION_LABELS));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Save the state of the widget
                SharedPreferences prefs = getSharedPreferences("widgets", Context.MODE_PRIVATE);
                // subtract one to count past the 'manual toggle' options
                prefs.edit().putInt("widget_"+String.valueOf(appWidgetId), position-1).commit();

                RemoteViews views = new RemoteViews(getBaseContext().getPackageName(), R.layout.shortcut_widget);
                views.setTextViewText(R.id.widget_title, ((TextView)v).getText());
                AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(appWidgetId, views);
                // Trigger the widget update by pretending we got an update from the WidgetProvider.
                Intent intent = new Intent(v.getContext(), MyWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                v.getContext().sendBroadcast(intent);

                Log.d("buzzoff2", "WidgetConfigurationActivity() added " +appWidgetId + ", type " +position);
                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }

}
