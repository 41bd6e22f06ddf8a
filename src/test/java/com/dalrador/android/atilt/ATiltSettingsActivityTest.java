/*
 * Drives the settings, how-to-play and software-render-warning screens under Robolectric and
 * checks that what they store in the "Settings" preferences is what the game screen later reads.
 * Each test builds a screen through an ActivityController, changes widgets or feeds sensor events,
 * then moves the screen through its lifecycle so it saves. It then calls the game's private
 * preference reader by reflection and checks the static fields that reader fills. Those fields are
 * static, so they can be read even though the reader runs on a bare, never-created game activity.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ATiltSettingsActivityTest {

    private SharedPreferences settings;

    @Before
    public void setUp() {
        // The flag is static and outlives a single test, so it is set false before each test and
        // every screen below is built with it off.
        ATiltApplication.s_needToShowFeintIntroFlow = false;
        // Mode 0 is private; the assertions below rely on the screens and the game using this same
        // "Settings" file.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
    }

    /** Reads the preferences the way the game does when it starts or comes back. */
    private static void gameReadsPreferences() throws Exception {
        // The method is private, so it is looked up by name and made accessible. It runs on an
        // activity that is built but never created, and its results land in ATiltGameActivity's
        // static fields, which the tests read next.
        Method read = ATiltGameActivity.class.getDeclaredMethod("updateFromPreferences");
        read.setAccessible(true);
        read.invoke(Robolectric.buildActivity(ATiltGameActivity.class).get());
    }

    @Test
    public void settingsShowStoredValuesAndStoreChangesForTheGame() throws Exception {
        // These values are stored before setup so onCreate finds them: the seek bar must show 7
        // and its label must end in " 7". Vibration has no stored value and must come up checked
        // by default.
        settings.edit().putInt("tiltSensitivity", 7).putBoolean("soundEnabled", false).commit();
        ActivityController<ATiltSettingsActivity> controller =
                Robolectric.buildActivity(ATiltSettingsActivity.class).setup();
        ATiltSettingsActivity activity = controller.get();
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.sensitivitySeekBar)).getProgress());
        assertTrue(((TextView) activity.findViewById(R.id.sensitivityTextView)).getText().toString().endsWith(" 7"));
        assertFalse(((CheckBox) activity.findViewById(R.id.enableSoundCheckbox)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.enableVibrationCheckbox)).isChecked());

        ((CheckBox) activity.findViewById(R.id.use2DModeCheckBox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.invertXAxisCheckbox)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.vibrationSeekBar)).setProgress(2);
        // Pausing through destroying the screen is what must write the changed widgets back; the
        // checks below fail if nothing was saved on the way.
        controller.pause().stop().destroy();

        assertTrue(settings.getBoolean("use2DModeEnabled", false));
        // The fallback 5 differs from the expected 2, so a missing key fails the check.
        assertEquals(2, settings.getInt("vibrationLevel", 5));
        gameReadsPreferences();
        assertTrue(ATiltGameActivity.s_invertXAxis);
        assertFalse(ATiltGameActivity.s_invertYAxis);
        // The game turns vibration level 2 into a normal duration of 9. Y inversion was never
        // touched, so it must stay false.
        assertEquals(9, ATiltGameActivity.s_vibrationDurationNormal);
    }

    @Test
    public void calibrationDotFollowsSensorAndGameUsesNewZero() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow SensorManager before the screen is built, so
        // the screen finds a sensor to listen to.
        shadowOf(sensors).addSensor(accel);
        ActivityController<ATiltSettingsActivity> controller =
                Robolectric.buildActivity(ATiltSettingsActivity.class).setup();
        ATiltSettingsActivity activity = controller.get();
        // Runs pending layout work so the calibration view has a size; the w > 0 check guards
        // that.
        ShadowLooper.idleMainLooper();
        View view = activity.findViewById(R.id.calibrationView);
        Field dotField = ATiltCalibrationView.class.getDeclaredField("m_dotPosition");
        dotField.setAccessible(true);
        // The Point is read once here and checked after the events, so the view must move this
        // same object in place rather than replace it.
        Point dot = (Point) dotField.get(view);
        // w and h are half the view's size, which is the centre the dot is offset from.
        int w = view.getWidth() / 2, h = view.getHeight() / 2;
        assertTrue(w > 0);

        // This reading, (2,1), is what the calibration button takes as the new zero. Z plays no
        // part in the expected values.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[] {2f, 1f, 9f}).build());
        activity.findViewById(R.id.calibrationButton).performClick();
        ((CheckBox) activity.findViewById(R.id.invertXAxisCheckbox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.swapXYAxesCheckbox)).setChecked(true);
        // Each unit of offset moves the dot a tenth of the half-size: x of 2 gives w + 0.2w, and
        // the flipped y of 3 gives h + 0.3h.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accel, new float[] {5f, 3f, 9f}).build());
        // (5,3) minus (2,1) is (3,2); X inverted gives (-3,2); swapped gives (2,-3); the view flips y.
        assertEquals(new Point(Math.round(w + w * 0.2f), Math.round(h + h * 0.3f)), dot);
        // Pausing must store the zero and the swap setting; the game then reads back (2,1) and the
        // swap flag.
        controller.pause();

        gameReadsPreferences();
        assertEquals(2f, ATiltGameActivity.s_calibrationX, 0f);
        assertEquals(1f, ATiltGameActivity.s_calibrationY, 0f);
        assertTrue(ATiltGameActivity.s_swapXYAxes);
    }

    @Test
    public void howToPlayWalksPagesKeepsPageAndOpensMenus() {
        ActivityController<ATiltHowToPlayActivity> controller =
                Robolectric.buildActivity(ATiltHowToPlayActivity.class).setup();
        ATiltHowToPlayActivity activity = controller.get();
        View next = activity.findViewById(R.id.how_to_play_next_button);
        int pages = ((ViewFlipper) activity.findViewById(R.id.how_to_play_viewflipper)).getChildCount();
        assertTrue(pages > 1);
        // pages - 1 clicks move from the first page to the last, where the next button is hidden.
        for (int i = 1; i < pages; i++) next.performClick();
        assertEquals(View.INVISIBLE, next.getVisibility());

        // Recreating the screen must keep both the current page and the hidden next button.
        activity = controller.recreate().get();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.how_to_play_viewflipper);
        assertEquals(pages - 1, flipper.getDisplayedChild());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.how_to_play_next_button).getVisibility());
        for (int i = 1; i < pages; i++) activity.findViewById(R.id.how_to_play_back_button).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.how_to_play_next_button).getVisibility());

        // Item Menu.FIRST opens the settings screen.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        assertEquals(ATiltSettingsActivity.class,
                shadowOf(shadowOf(activity).getNextStartedActivity()).getIntentClass());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Before the player approves OpenFeint the menu has no dashboard item; approving and then
        // preparing the menu again must add it.
        assertEquals(null, menu.findItem(Menu.FIRST + 1));
        OpenFeint.userApprovedFeint();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(Menu.FIRST + 1) != null);
        // Cleared first so the check below passes only if this click opened the dashboard.
        Dashboard.s_lastOpened = null;
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        assertEquals("dashboard", Dashboard.s_lastOpened);

        // On the first page, back closes the screen instead of turning a page.
        activity.findViewById(R.id.how_to_play_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void softwareRenderWarningSwitchesTo2DAndShowsItsDialog() {
        ATiltSoftwareRenderWarningActivity activity =
                Robolectric.setupActivity(ATiltSoftwareRenderWarningActivity.class);
        // Merely starting the screen must already turn 2D mode on, before any button is pressed.
        assertTrue(settings.getBoolean("use2DModeEnabled", false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.surface_view_performance_settings_use_2d_mode),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs first; idling the looper then lets any finish it
        // asked for take effect.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
