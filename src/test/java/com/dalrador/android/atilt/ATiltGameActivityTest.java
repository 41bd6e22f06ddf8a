/*
 * Robolectric tests that play small maps through ATiltGameActivity in 2D mode with a shadow
 * accelerometer. setUp turns on 2D mode, registers the sensor and loads a two-map pack into the
 * query manager's results. play then launches the activity by list position, gives the surface
 * view its surface and waits for the tap-to-begin overlay. touch, tilt and waitFor drive input
 * from the test thread while the game thread runs, and assertions read the static ATiltGameState
 * flags and private fields by reflection. Both maps share one layout with the hole and goal
 * positions swapped, so a downward tilt (positive y) ends in the goal on the first map and in the
 * hole on the second.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Plays small maps through the game screen with the 2D renderer, the native physics and tilt. */
@RunWith(RobolectricTestRunner.class)
public class ATiltGameActivityTest {
    /**
     * Attribute template for walls and rotators: %1$s fills all four side textures and %2$s the
     * front texture. map() passes the same name twice for the rotator and border walls, and
     * classic_piece with classic_piece_top for inner walls.
     */
    private static final String W = "leftTexture=\"%1$s\" topTexture=\"%1$s\" rightTexture=\"%1$s\" bottomTexture=\"%1$s\" frontTexture=\"%2$s\"";

    /**
     * Kept so tearDown can close the activity; it stays null in tests that never call play.
     */
    private ActivityController<ATiltGameActivity> controller;
    private ATiltGameActivity game;
    /**
     * The shadow sensor added in setUp; tilt addresses every event to it.
     */
    private Sensor accelerometer;

    /** A bordered board with a turning rotator, a hole and a goal; the ball starts at the top. */
    static String map(String hole, String goal) {
        // Declares all eight textures at 32x32 on a 480x720 board. Four 16-pixel border walls
        // frame it. The ball's centre (240,56) lies on the same x as a 44x44 hole or goal placed
        // at 218,y. The inner piece at 380,606 is attached to rotator 0 at 400,600. The hole and
        // goal strings are spliced in unescaped as "x,y".
        StringBuilder s = new StringBuilder("<map><textures>");
        for (String t : new String[] {"classic_edge", "classic_piece", "classic_piece_top", "classic_rotator",
                "tiled_classic_board_background", "classic_ball", "classic_hole", "classic_goal"})
            s.append("<texture name=\"").append(t).append("\" dimensions=\"32,32\"/>");
        return s.append("</textures><board texture=\"tiled_classic_board_background\" dimensions=\"480,720\"/>")
            .append("<ball texture=\"classic_ball\" dimensions=\"32,32\" density=\"1.0\" restitution=\"0.3\" damping=\"0.1\"><instance position=\"224,40\"/></ball>")
            .append("<rotator ").append(String.format(W, "classic_rotator", "classic_rotator"))
            .append("><instance position=\"400,600\" dimensions=\"24,24,24\" startingAngle=\"0\" simpleVelocity=\"90\" useVelocityPattern=\"false\"/></rotator>")
            .append("<wall border=\"true\" ").append(String.format(W, "classic_edge", "classic_edge")).append(">")
            .append("<instance position=\"0,0\" dimensions=\"480,16,24\"/><instance position=\"0,704\" dimensions=\"480,16,24\"/>")
            .append("<instance position=\"0,16\" dimensions=\"16,688,24\"/><instance position=\"464,16\" dimensions=\"16,688,24\"/></wall>")
            .append("<wall ").append(String.format(W, "classic_piece", "classic_piece_top")).append(">")
            .append("<instance position=\"16,300\" dimensions=\"100,14,24\"/>")
            .append("<instance position=\"380,606\" dimensions=\"64,12,20\" attachedToRotator=\"0\"/></wall>")
            .append("<hole texture=\"classic_hole\" dimensions=\"44,44\"><instance position=\"").append(hole).append("\"/></hole>")
            .append("<goal texture=\"classic_goal\" dimensions=\"44,44\"><instance position=\"").append(goal).append("\"/></goal></map>")
            .toString();
    }

    /**
     * Runs before each test, so each activity built later finds 2D mode on, an accelerometer and
     * the two maps.
     */
    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is stored before any activity reads it.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("use2DModeEnabled", true).commit();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor has to be added to the shadow SensorManager before the activity asks for an
        // accelerometer.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        ArrayList<NetMap> maps = new ArrayList<NetMap>();
        // Ids 901 and 902 are what the completion checks use. play() and the MapId extra take list
        // positions 0 and 1 instead.
        maps.add(new NetMap(901, "Goal run", 0, 1, "t", 0, map("30,650", "218,600"), 1));
        maps.add(new NetMap(902, "Hole run", 0, 1, "t", 0, map("218,600", "30,650"), 2));
        ((ATiltApplication) app).getQueryManager().setQueryResults(new NetMapPack(900, "p", 1, "t", maps, new ArrayList<Long>()));
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the activity so each game ends before the next test builds
        // one.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Starts the game as the launcher's Play does and gives the surface view a surface. */
    private void play(int position) {
        // MapId carries the list position, for example 1 for "Hole run".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ATiltGameActivity.class).putExtra("MapId", position);
        controller = Robolectric.buildActivity(ATiltGameActivity.class, intent).setup();
        game = controller.get();
        ATiltSurfaceView surface = (ATiltSurfaceView) game.findViewById(R.id.game_surface_view);
        // Robolectric never creates a real surface, so the holder callback is invoked by hand.
        surface.surfaceCreated(surface.getHolder());
        waitFor(() -> ATiltGameState.s_tapToBeginShown);
        assertEquals(View.VISIBLE, game.m_overlayView.getVisibility());
    }

    private void tilt(float x, float y) {
        // 9.8 is about one g along the chosen axis. The timestamp is fixed because nothing here
        // depends on it.
        shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, 0}).setTimestamp(1).build());
    }

    /** A tap when dx is 0, else a quick horizontal swipe of dx pixels. */
    private void touch(int dx) {
        // All three events share down time t and are 20 ms apart. For dx=200 the pointer goes from
        // x 160 through 260 to 360, which is a swipe to the right.
        long t = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        if (dx != 0)
            game.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160 + dx / 2, 200, 0));
        game.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160 + dx, 200, 0));
        // Runs whatever the touch handling posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the game thread run, idling the main looper, until the condition holds (10 s at most). */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            // The condition is checked before each sleep, so a condition that already holds
            // returns at once. An AssertionError from the timeout is not an Exception, so it
            // escapes the catch unwrapped.
            long end = System.currentTimeMillis() + 10000;
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // A last idle lets UI work posted just as the condition became true run before the
            // caller asserts.
            ShadowLooper.idleMainLooper();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private ATiltGameWorld world() {
        // Reads the activity's private current world. Comparing it before and after shows whether
        // a new world was built.
        return ReflectionHelpers.getField(game, "m_currentWorld");
    }

    private boolean played(int sound) {
        // The shadow SoundPool records every resource id passed to it, so this stays true after
        // the sound has finished.
        return shadowOf((SoundPool) ReflectionHelpers.getField(game, "m_soundPool")).wasResourcePlayed(sound);
    }

    @Test
    public void tiltIntoGoalCompletesAndRecordsBestTimeThenTapOpensNextMap() {
        play(0);
        ATiltGameWorld first = world();
        // The first tap dismisses tap-to-begin and starts play.
        touch(0);
        tilt(0, 9.8f);
        // The completion message is posted after the time is stored.
        waitFor(() -> ATiltGameState.s_levelComplete && game.m_overlayView.getVisibility() == View.VISIBLE);
        assertTrue(played(R.raw.ball_drops_in_goal));
        ATiltQueryManager queryManager = ((ATiltApplication) game.getApplication()).getQueryManager();
        // The map is marked complete under its id, 901, not under its position.
        assertTrue(queryManager.getMapComplete(901) && ATiltGameState.s_levelTimeTaken > 0);
        assertEquals(ATiltGameState.s_levelTimeTaken, queryManager.getMapBestTime(901));
        // A tap on the completion message destroys this world and builds the next map's.
        touch(0);
        // A different object here shows that the world was rebuilt rather than reset.
        assertNotEquals(first, world());
        assertEquals("Hole run", game.getCurrentMapName());
        waitFor(() -> ATiltGameState.s_tapToBeginShown);
    }

    @Test
    public void tiltIntoHolePlaysItsSoundAndRestartsTheLevel() {
        play(1);
        ATiltGameWorld world = world();
        // The starting fixed-point Y is saved so the restart can be checked as a return to the
        // same spot.
        int startY = world.m_gameBall.m_fixedPositionY;
        touch(0);
        tilt(0, 9.8f);
        waitFor(() -> world.m_ballIsUnderBoard && ATiltGameState.s_levelRestartTime > 0);
        // Levels the device, so no tilt acts on the ball after it is put back for the comparison
        // below.
        tilt(0, 0);
        assertTrue(played(R.raw.ball_drops_in_hole));
        waitFor(() -> !world.m_ballIsUnderBoard);
        assertFalse(ATiltGameState.s_levelComplete);
        // Equality with the saved Y shows the level restarted from the ball's start position.
        assertEquals(startY, world.m_gameBall.m_fixedPositionY);
    }

    @Test
    public void tapPausesAndResumesWhileMenuAndSwipeChangeLevels() {
        play(0);
        // First tap starts the level, second pauses it and the third resumes it. Pause sets both
        // flags and resume clears both.
        touch(0);
        touch(0);
        assertTrue(ATiltGameState.s_gamePaused && ATiltGameState.s_worldFrozen);
        touch(0);
        assertFalse(ATiltGameState.s_gamePaused || ATiltGameState.s_worldFrozen);
        shadowOf(game).clickMenuItem(Menu.FIRST + 2); // Next
        assertEquals("Hole run", game.getCurrentMapName());
        waitFor(() -> ATiltGameState.s_tapToBeginShown);
        touch(200); // a swipe to the right goes back
        assertEquals("Goal run", game.getCurrentMapName());
        waitFor(() -> ATiltGameState.s_tapToBeginShown);
        shadowOf(game).clickMenuItem(Menu.FIRST + 1); // Previous, on the first map: stays
        assertEquals("Goal run", game.getCurrentMapName());
        shadowOf(game).clickMenuItem(Menu.FIRST);
        assertEquals(ATiltSettingsActivity.class, shadowOf(shadowOf(game).getNextStartedActivity()).getIntentClass());
        // A left swipe advances to the second and last map, which is why Next below finishes the
        // activity.
        touch(-200);
        waitFor(() -> ATiltGameState.s_tapToBeginShown);
        shadowOf(game).clickMenuItem(Menu.FIRST + 2); // Next on the last map closes the game
        assertTrue(game.isFinishing());
    }

    @Test
    public void wallHitVibratesAndRotatorTurns() {
        play(0);
        ATiltGameWorld world = world();
        touch(0);
        // Tilts along x toward the right border wall. The ball also passes near the rotator.
        tilt(9.8f, 0);
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        // The game thread vibrates, then plays the sound.
        waitFor(() -> shadowOf(vibrator).getMilliseconds() > 0 && played(R.raw.ball_collides));
        // Rotator 0 has a nonzero simpleVelocity, so its fixed angle moves away from the starting
        // 0 once play runs.
        waitFor(() -> world.m_rotationGroups[0].m_fixedAngle != 0);
    }

    @Test
    public void surfaceThreadEndsWhenTerminatedBeforeItRuns() throws Exception {
        // Built on a plain Activity and never given a surface.
        SurfaceViewThread thread = new SurfaceViewThread(
            new ATiltSurfaceView(Robolectric.buildActivity(android.app.Activity.class).setup().get()));
        // Terminating before start() must make run() return without a surface. join's 5 s limit
        // keeps a hung thread from blocking the test.
        thread.terminate();
        thread.start();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void twoDimensionalClipRegionsPlaceHolesAndGoalsAtTheHeightScale() {
        // Builds the first map's world without an activity.
        ATiltGameWorld world = ATiltGameWorld.createForPreview(RuntimeEnvironment.getApplication(),
            ATiltUtility.documentFromString(map("30,650", "218,600")));
        // The last two arguments are the width and height scales, so the height is halved here.
        world.loadImageData(1, RuntimeEnvironment.getApplication(), 1.0f, 0.5f);
        // At half height the hole's centre (52,672) is drawn at (52,347) and the goal's (240,622) at (240,322).
        assertTrue(world.m_imageData.m_underBoardClipRegion.contains(52, 347));
        assertTrue(world.m_imageData.m_underBoardClipRegion.contains(240, 322));
    }
}
