/*
 * Quick Settings tile for API 24 and later that shows whether DndController reports audio as muted
 * and toggles it on tap. A tap relabels the tile to the opposite of the current state and then
 * broadcasts the TOGGLE action to ActionHandler. onStartListening redraws the tile from the actual
 * muted state each time listening starts, so a toggle that did not take effect is shown correctly
 * on the next showing.
 */
package com.talvivik.buzzoff2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import java.util.Locale;

@TargetApi(24)
@SuppressLint("Override")
public class QuickSettingsService extends TileService {
    private final String tileLogTag = "buzzoff2.QS";

    /**
     * The label joins the silence text and the active or inactive text with a space under
     * Locale.US, and the tile state is active when silenced.
     */
    private void updateTile(boolean silenced)  {
        Tile thisTile = getQsTile();
        Icon tileIcon = Icon.createWithResource(getApplicationContext(), R.drawable.statusbar);

        String tileLabel;
        int state;
        if(silenced) {
            tileLabel = String.format(Locale.US,"%s %s",
                    getString(R.string.timer_silence_btn),
                    getString(R.string.service_active));
            state = Tile.STATE_ACTIVE;
        } else {
            tileLabel = String.format(Locale.US,"%s %s",
                    getString(R.string.timer_silence_btn),
                    getString(R.string.service_inactive));
            state = Tile.STATE_INACTIVE;
        }
        thisTile.setLabel(tileLabel);
        thisTile.setIcon(tileIcon);
        thisTile.setState(state);

        // Commit the processed information to the status bar.
        thisTile.updateTile();
    }

    private boolean isSilenced() {
        return DndController.isAudioMuted(getApplicationContext());
    }

    @Override
    public void onClick() {
        Log.d(tileLogTag,"Tile tapped");
        // The tile shows the expected new state at once, before the broadcast has been handled.
        updateTile(!isSilenced());

        sendBroadcast(
                 new Intent(
                         getApplicationContext(),
                         ActionHandler.class)
                    .setAction("com.talvivik.buzzoff2.intent.action.TOGGLE"));
    }

    @Override
    public void onStartListening(){
        Log.d(tileLogTag,"Start listening");

        updateTile(
                isSilenced()
                );
    }

    @Override
    public void onStopListening(){
        Log.d(tileLogTag,"Stop Listening");
    }

    @Override
    public void onTileAdded(){
        Log.d(tileLogTag,"Tile added");
    }

    @Override
    public void onTileRemoved(){
        Log.d(tileLogTag,"Tile removed");
    }
}
