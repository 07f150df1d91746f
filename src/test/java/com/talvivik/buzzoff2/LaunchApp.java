/*
 * Builds MainActivity from the package's launch intent, then steps through every action-bar tab.
 * For each one it draws the decor view repeatedly while advancing the looper, prints the visible
 * texts of that tab's fragment and saves a PNG. It asserts nothing, so its output is only for a
 * person to inspect. Native graphics mode and the 480x800 dp qualifier give real pixels at a fixed
 * size.
 */
package com.talvivik.buzzoff2;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does, prints what each tab shows and writes a picture of
 * each tab to target/screens/. Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so building with it starts
        // the app as the launcher would.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        TestDevice.syncClock();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getActionBar();
        File dir = new File("target/screens");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        // One bitmap, sized from the decor view after setup has laid it out, is reused for every
        // tab.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < bar.getTabCount(); i++) {
            bar.selectTab(bar.getTabAt(i));
            // The pager scrolls while it is drawn, as on a screen that shows each frame.
            for (int frame = 0; frame < 40; frame++) {
                // 40 frames of 50 ms each give two seconds of fake time for the pager to settle.
                root.draw(new Canvas(bitmap));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            System.out.println("== tab " + i + ": " + bar.getTabAt(i).getText());
            // Prints from the fragment's own view, not the decor, so only texts belonging to that
            // tab appear.
            printTexts(activity.pagerAdapter.getItem(i).getView());
            // A final draw after the pager settles captures the finished tab.
            root.draw(new Canvas(bitmap));
            File file = new File(dir, "tab" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file);
        }
    }

    private static void printTexts(View view) {
        // Views that are not VISIBLE are skipped along with all their children; null covers a
        // fragment that has no view yet.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
