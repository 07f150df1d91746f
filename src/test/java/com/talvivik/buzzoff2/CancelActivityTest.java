/*
 * Checks the three answers of CancelActivity against mutes stored in DndDB. No closes the screen
 * and leaves the NIGHT mute active, Maybe pauses it, and Yes removes a running NOW timer. Each
 * check reads through instance, which opens a fresh handle, so it sees what the activity wrote.
 */
package com.talvivik.buzzoff2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CancelActivityTest {

    private static MuteEvent instance(Context context, DndDB.EventType type) {
        DndDB db = new DndDB(context).open();
        MuteEvent event = db.getInstance(type);
        db.close();
        return event;
    }

    @Test
    public void noLeavesMaybePausesYesEnds() {
        Context context = RuntimeEnvironment.getApplication();
        long now = TestDevice.syncClock();
        DndDB db = new DndDB(context).open();
        // The night mute began 30 minutes ago and ends in an hour, so it is active now and its
        // note "Night hours" appears in the question.
        db.setInstanceTime(DndDB.EventType.NIGHT, now - 30 * 60000, now + 60 * 60000, 0, "Night hours");
        db.close();

        CancelActivity ask = Robolectric.buildActivity(CancelActivity.class).setup().get();
        assertTrue(((TextView) ask.findViewById(R.id.cancelMute_text)).getText().toString().contains("Night hours"));
        ask.findViewById(R.id.cancelMute_btnNo).performClick();
        assertTrue(ask.isFinishing());
        assertTrue(instance(context, DndDB.EventType.NIGHT).isActive());

        ask = Robolectric.buildActivity(CancelActivity.class).setup().get();
        ask.findViewById(R.id.cancelMute_btnMaybe).performClick();
        MuteEvent paused = instance(context, DndDB.EventType.NIGHT);
        assertFalse(paused.isActive());
        // Maybe moves the start to the current whole minute plus 15 minutes, within a minute's
        // tolerance, the same result PAUSE gives in ActionsTest.
        assertEquals(now - now % 60000 + 15 * 60000, paused.getStartMillis(), 60000);

        db = new DndDB(context).open();
        // A NOW timer is added while NIGHT stays paused. The screen then hides Maybe, and Yes
        // clears the timer's row.
        db.setInstanceTime(DndDB.EventType.NOW, now - 60000, now + 30 * 60000, 0, context.getString(R.string.mute_time_timer));
        db.close();
        ask = Robolectric.buildActivity(CancelActivity.class).setup().get();
        assertEquals(View.GONE, ask.findViewById(R.id.cancelMute_btnMaybe).getVisibility());
        ask.findViewById(R.id.cancelMute_btnYes).performClick();
        assertEquals(MuteEvent.NONE, instance(context, DndDB.EventType.NOW));
    }
}
