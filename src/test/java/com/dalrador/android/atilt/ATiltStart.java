/*
 * Launches the app from the manifest's launcher activity, with local map and scores servers whose
 * URLs are passed in system properties. After a pause it builds at most one activity that the
 * first screen started. It then draws the first screen, plus any open dialog centred over a dimmed
 * copy, into target/first-screen.png and prints the visible text of both view trees. Both servers
 * are stopped at the end.
 */
package com.dalrador.android.atilt;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mapserver.MapServer;
import scoresserver.ScoresServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program under its host as Android would (ATiltApplication, then the manifest's
 * launcher activity), saves a picture of the first screen to target/first-screen.png and prints
 * the text it shows, with the map and scores server stand-ins running on 127.0.0.1.
 * Run with: mvn -q test -Dtest=ATiltStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ATiltStart {

    @Test
    public void start() throws Exception {
        // The game's servers are stand-ins on this machine.
        MapServer mapServer = new MapServer(0, "stubs/mapserver",
                ATiltApplication.getPhoneId(RuntimeEnvironment.getApplication(), false));
        // Set before the launch activity is built, so anything read during startup already sees
        // the local URLs.
        System.setProperty("atilt.mapServerUrl", mapServer.url());
        ScoresServer scoresServer = new ScoresServer(0);
        System.setProperty("atilt.scoresServerUrl", scoresServer.url());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity first = Robolectric.buildActivity(
                activityClass(launch), launch).setup().get();
        // Let the title menu's polling thread act, and start what it asks for as Android would.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // Only the first activity the screen started is built; any later one is left unstarted.
        Intent next = shadowOf(first).getNextStartedActivity();
        if (next != null) {
            Robolectric.buildActivity(activityClass(next), next).setup();
            ShadowLooper.idleMainLooper();
        }
        View screen = first.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so setup must have measured the screen;
        // a zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        System.out.println("== " + first.getClass().getSimpleName());
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Black at alpha 128 dims the screen to about half before the dialog is drawn over it.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Translating by half the size difference centres the dialog: a 360-pixel-wide screen
            // and a 300-pixel-wide dialog give an x offset of 30.
            canvas.translate((picture.getWidth() - dialogView.getWidth()) / 2f,
                    (picture.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("== dialog");
            printTexts(dialogView);
        }
        File file = new File("target/first-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("picture: " + file.getAbsolutePath());
        mapServer.stop();
        scoresServer.stop();
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The component's class name picks the class. asSubclass throws when that class is not an
        // Activity, and an intent with no component fails on getComponent().
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden pages and
        // gone layouts print nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text is left out; buttons print too, since they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
