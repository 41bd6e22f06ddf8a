package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.StaleDataException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Activity for the actual aTilt game. ATiltGameSurface handles the surfaceview
 * and OpenGL rendering, but ATiltGameActivity handles everything else. This
 * includes input handling, sound and vibration effects, loading the various
 * map formats, messages to the player (paused, level complete, etc.), and other
 * events.
 */
public class ATiltGameActivity extends Activity implements
		GestureDetector.OnGestureListener, DownloadRequester
{
	/**
	 * The minimum number of milliseconds between two vibration/collision sound events.
	 */
	private static final long MINIMUM_VIBRATION_DELAY = 50;

	/**
	 * The user-adjustable preference for the duration of light vibration effects.
	 * Used for collision impulses below LIGHT_VIBRATION_IMPULSE_CUTOFF.
	 */
	static long s_vibrationDurationLight;

	/**
	 * The user-adjustable preference for the duration of normal vibration effects.
	 * Used for collision impulses at or above LIGHT_VIBRATION_IMPULSE_CUTOFF.
	 */
	static long s_vibrationDurationNormal;

	/**
	 * Result code telling the calling activity that a map was refreshed.
	 */
	public static final int RESULT_REFRESHED_MAPS = RESULT_FIRST_USER;

	/**
	 * How long to wait, after the ball has dropped into a hole/goal, to restart the level.
	 */
	private static final long LEVEL_RESTART_DELAY = 1500;

	/**
	 * The sensitivity of the accelerometer, as used by SensorManager.registerListener().
	 */
	private static final int ACCELEROMETER_SENSITIVITY = SensorManager.SENSOR_DELAY_FASTEST;

	/**
	 * The sound ID for the ball colliding with a wall.
	 */
	private static final int SOUNDPOOL_BALL_COLLIDES = 1;

	/**
	 * The sound ID for the ball dropping into a hole.
	 */
	private static final int SOUNDPOOL_BALL_DROPS_IN_HOLE = 2;

	/**
	 * The sound ID for the ball dropping into a goal.
	 */
	private static final int SOUNDPOOL_BALL_DROPS_IN_GOAL = 3;

	/**
	 * The strength of the collision impulse below which a "small" sound and smaller vibration will be generated.
	 */
	private static final float LIGHT_VIBRATION_IMPULSE_CUTOFF = 15.0f;

	/**
	 * Impulse cutoffs of the haptic effects: below the low cutoff the lightest effect plays.
	 */
	static final float s_lowVibrationImpulseCutoff = LIGHT_VIBRATION_IMPULSE_CUTOFF;
	static final float s_mediumVibrationImpulseCutoff = 2 * LIGHT_VIBRATION_IMPULSE_CUTOFF;

	/**
	 * The SensorManager for using the accelerometer input of the phone.
	 */
	public static SensorManager s_sensorManager;

	/**
	 * The SensorEventListener that takes accelerometer events from the phone
	 * and updates the gravity vector of the aTilt game.
	 */
	public static final SensorEventListener s_accelEventListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{
			// Raw accelerometer values are stored without a lock. Calibration, inversion and axis
			// swapping are kept in separate fields and are not applied here.
			s_gravityX = event.values[0];
			s_gravityY = event.values[1];
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{ }
	};

	/**
	 * The Sensor for listening to accelerometer input on the phone, or null if there is none.
	 */
	public static Sensor s_accelSensor;

	/**
	 * True if we're using the 2D rendering engine for "simple" devices, false
	 * if we're using the standard 3D/OpenGL rendering engine for "advanced" devices.
	 */
	public boolean m_2DModeEnabled;

	/**
	 * The swipe detector for the game.
	 */
	private GestureDetector m_gestureDetector;

	/**
	 * The constants below dictate sensitivity of the onFling() functions when
	 * swiping to move between levels.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Distances are in pixels and velocity in pixels per second, as reported by MotionEvent and
	 * GestureDetector.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * The vibrator object for controlling vibrations on the device.
	 */
	private Vibrator m_vibrator;

	/**
	 * The time of the last vibration event.
	 */
	private long m_lastVibrationTime;

	/**
	 * A set of sound effects for use by this game.
	 */
	private SoundPool m_soundPool;

	/**
	 * A map of sound effects for use by this game.
	 */
	private HashMap<Integer, Integer> m_soundPoolMap;

	/**
	 * Pseudorandom number generator for adjusting sound rates. This helps to make the game
	 * less repetitive and boring, and is better than strictly using one sound rate.
	 */
	private Random m_soundRateGenerator;

	/**
	 * A custom TextView that displays messages overlaid on top of the aTilt display.
	 */
	public ATiltMessageOverlayView m_overlayView;

	/**
	 * Handle for posting actions onto the main UI thread.
	 */
	public Handler m_handler;

	/**
	 * True if sounds are enabled, false if not.
	 */
	private boolean m_soundEnabled;

	/**
	 * True if phone vibration is enabled, false if not.
	 */
	private boolean m_vibrationEnabled;

	/**
	 * True if "swipe to change levels" is enabled, false if not.
	 */
	private boolean m_swipeToChangeLevelsEnabled;

	/**
	 * The x-axis calibration value: zero if the phone is held truly vertical.
	 */
	public static float s_calibrationX = 0.0f;

	/**
	 * The y-axis calibration value: zero if the phone is held truly vertical.
	 */
	public static float s_calibrationY = 0.0f;

	/**
	 * The effective gravity x-vector as given by the accelerometer.
	 */
	public static float s_gravityX = 0.0f;

	/**
	 * The effective gravity y-vector as given by the accelerometer.
	 */
	public static float s_gravityY = 0.0f;

	/**
	 * True if the X axis should be inverted of not
	 */
	public static boolean s_invertXAxis = false;

	/**
	 * True if the Y axis should be inverted of not
	 */
	public static boolean s_invertYAxis = false;
	
	/**
	 * True if the X/Y axes should be swapped or not
	 */
	public static boolean s_swapXYAxes = false;

	/**
	 * The GLSurfaceView that is drawn on screen for gameplay purposes.
	 */
	private ATiltGameSurface m_gameSurface;

	/**
	 * The GameWorld that is currently represented by the GLSurfaceView and application activity.
	 */
	private ATiltGameWorld m_currentWorld;

	/**
	 * The Cursor that helps to pick maps in a consistent ordering when the user
	 * is returning between level download selection and gameplay of levels.
	 */
	private Cursor m_mapCursor;

	/**
	 * The last known map ID, as of the last time the system activity was stopped.
	 */
	private int m_savedCursorPosition;

	/**
	 * True if we can allow map refreshes (the option should be presented to the user).
	 */
	private boolean m_allowMapRefresh;

	/**
	 * The DownloadRequest object for map downloads.
	 */
	private ATiltDownloadRequest m_downloadRequest;

	/**
	 * The ProgressDialog object for map downloads.
	 */
	public ProgressDialog m_progressDialog;

	/**
	 * A list of active AlertDialog objects to track in case of a device rotation,
	 * so that they can be dealt with accordingly and we can avoid window leaks.
	 */
	public ArrayList<AlertDialog> m_alertDialogs;

	/**
	 * The menu ID for viewing the settings menu.
	 */
	private static final int MENU_SETTINGS = Menu.FIRST;

	/**
	 * The menu ID for viewing the previous level in the list.
	 */
	private static final int MENU_PREVIOUS = Menu.FIRST + 1;

	/**
	 * The menu ID for viewing the next level in the list.
	 */
	private static final int MENU_NEXT = Menu.FIRST + 2;

	/**
	 * The menu ID for refreshing the current level in-place.
	 */
	private static final int MENU_REFRESH_MAP = Menu.FIRST + 3;

	/**
	 * The menu ID for viewing high scores for the current map.
	 */
	private static final int MENU_VIEW_SCORES = Menu.FIRST + 4;

	/**
	 * Called when it is time to initially create menu options. Occurs the first time
	 * the menu is loaded, only once per session.
	 * @param menu The OS provides this for us to add menu items to.
	 * @return Always returns true to allow the menu to be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Always show the previous and next menu buttons
		menu.add( 0, MENU_PREVIOUS, 0, R.string.menu_previous);
		menu.add( 0, MENU_NEXT, 0, R.string.menu_next);
		menu.add( 0, MENU_SETTINGS, 0, R.string.menu_settings);

		// Only show the refresh map menu button if we are allowed to refresh
		if(m_allowMapRefresh)
			menu.add( 0, MENU_REFRESH_MAP, 0, R.string.your_maps_refresh_map);

		// Only show the score button if OpenFeint is enabled and the map has a leaderboard.
		if(ATiltSocialSupport.isFeintEnabled())
		{
			// Needs the cursor on a valid row. A leaderboard column of 0 means none, so the map ID
			// is used to look one up.
			long mapId = m_mapCursor.getLong(0); // _ID field
			long leaderboardId = m_mapCursor.getLong(3); // OPENFEINT_LEADERBOARD_ID?
			if(0 == leaderboardId)
				leaderboardId = ATiltSocialSupport.getLeaderboardId(mapId);
			if(0 != leaderboardId)
				menu.add(0, MENU_VIEW_SCORES, 0, R.string.openfeint_score_button_view_scores);
		}

		// Always return true for "yes please display the menu" (otherwise nothing will be rendered)
		return true;
	}

	/**
	 * Called when the menu is shown.
	 * @param menu The OS provides this for us to add menu items to.
	 * @return Always returns true to allow the menu to be shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Add or remove the View Scores item depending on the OpenFeint status and the map's leaderboard.
		MenuItem viewScoresItem = menu.findItem(MENU_VIEW_SCORES);

		// Check if the map has an OpenFeint leaderboard to pull data from and submit data to.
		long mapId = m_mapCursor.getLong(0); // _ID field
		long leaderboardId = m_mapCursor.getLong(3); // OPENFEINT_LEADERBOARD_ID?
		if(0 == leaderboardId) // Not a leaderboard-based map
			leaderboardId = ATiltSocialSupport.getLeaderboardId(mapId);

		// Only add the View Scores item if we aren't already showing it, and if there is a leaderboard for it.
		if(null == viewScoresItem)
		{
			// This runs every time the menu opens, unlike onCreateOptionsMenu, so it keeps the
			// item in step with later changes to OpenFeint status or the current map.
			if(ATiltSocialSupport.isFeintEnabled() && 0 != leaderboardId)
				menu.add(0, MENU_VIEW_SCORES, 0, R.string.openfeint_score_button_view_scores);
		}
		else // Otherwise, we are showing it; should we?
		{
			// Should we show it? Certainly not if OpenFeint is disabled
			if(ATiltSocialSupport.isFeintEnabled())
			{
				// OK, but if there's no leaderboard, we can't display the score anyway.
				if(0 == leaderboardId)
					menu.removeItem(MENU_VIEW_SCORES);
			}
			else // OpenFeint is disabled
			{
				menu.removeItem(MENU_VIEW_SCORES);
			}
		}

		return true;
	}

	/**
	 * Called when a menu item has been selected by the user. 
	 * @param item The menu item actually selected by the user.
	 * @return True for processed events, or false for events that have not been processed and need to be handed off to the next step.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Determine how we've been called.
		boolean itemHandled = true;
		switch(item.getItemId())
		{
			case MENU_SETTINGS:
				Intent intent = new Intent(this, ATiltSettingsActivity.class);
				startActivity(intent);
				break;

			case MENU_PREVIOUS:
				previousLevel();
				break;

			case MENU_NEXT:
				nextLevel();
				break;

			case MENU_REFRESH_MAP:
				refreshLevel();
				break;

			case MENU_VIEW_SCORES:
				viewScoresForCurrentMap();
				break;

			default:
				itemHandled = false;
				break;
		}

		// Returning false passes unknown items on to other handlers.
		return itemHandled;
	}

	/**
	 * Tells the system to activate the accelerometer and begin listening to 
	 * accelerometer events which will be converted into input gravity direction 
	 * by an event listener.
	 */
	public void registerAccelerometer()
	{
		if(s_accelSensor != null)
			s_sensorManager.registerListener(
				s_accelEventListener, s_accelSensor, ACCELEROMETER_SENSITIVITY);
	}

	/**
	 * Tells the system to deactivate the accelerometer to save on power and performance.
	 */
	public void unregisterAccelerometer()
	{
		if(s_accelSensor != null)
			s_sensorManager.unregisterListener(s_accelEventListener, s_accelSensor);
	}

	/**
	 * Activates all of the game's sound effects and loads them into memory where necessary.
	 */
	public void registerSounds()
	{
		// At most four sounds play at once, on the music stream, so the volume keys set in
		// onCreate control them.
		m_soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		m_soundPoolMap = new HashMap<Integer, Integer>();
		// Maps this class's sound constants to the IDs SoundPool returns from load(). play() and
		// unload() must use the returned IDs.
		m_soundPoolMap.put( SOUNDPOOL_BALL_COLLIDES, m_soundPool.load(this, R.raw.ball_collides, 1) );
		m_soundPoolMap.put( SOUNDPOOL_BALL_DROPS_IN_HOLE, m_soundPool.load(this, R.raw.ball_drops_in_hole, 1) );
		m_soundPoolMap.put( SOUNDPOOL_BALL_DROPS_IN_GOAL, m_soundPool.load(this, R.raw.ball_drops_in_goal, 1) );
	}

	/**
	 * Deactivates and unloads all of the game's sound effects.
	 */
	public void unregisterSounds()
	{
		// Must only run after registerSounds, since it reads the map and pool built there.
		m_soundPool.unload(m_soundPoolMap.get(SOUNDPOOL_BALL_COLLIDES));
		m_soundPool.unload(m_soundPoolMap.get(SOUNDPOOL_BALL_DROPS_IN_HOLE));
		m_soundPool.unload(m_soundPoolMap.get(SOUNDPOOL_BALL_DROPS_IN_GOAL));
		m_soundPool.release();
	}

	/**
	 * Called when the activity is first created. This is where you initialize
	 * your normal application data and resources.
	 * @param savedInstanceState the previous state of the activity, if any.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Register our custom exception handler hooks.
		ATiltUncaughtExceptionHandler.registerHandler(this);

		// Remove the title bar from the window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Read in the relevant information from application preferences
		updateFromPreferences();

		// Determine which view layout to load for the surface views
		if(m_2DModeEnabled)
			setContentView(R.layout.game_activity_surfaceview_layout);
		else
			setContentView(R.layout.game_activity_opengl_layout);

		// Need a pointer to the Handler as an easy way to post items onto the UI thread
		m_handler = new Handler();

		// Created before any dialog can be shown, since every dialog path adds to this list.
		m_alertDialogs = new ArrayList<AlertDialog>();
		m_downloadRequest = null;

		// Grab the game surface view so we can do stuff with it
		m_gameSurface = (ATiltGameSurface) findViewById(R.id.game_surface_view);

		// Grab the overlay view so we can do stuff with it if need be
		m_overlayView = (ATiltMessageOverlayView) findViewById(R.id.message_overlay_view);

		// Clear the view for when we need to show messages like "level complete" and such 
		m_overlayView.clearView();

		// Unpause the game intentionally
		ATiltGameState.s_gamePaused = false;

		// Fetch the main sensor manager of the device so that we can listen to events as needed
		s_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Get the first accelerometer device
		List<Sensor> accelSensorList = s_sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Only the first accelerometer is used. With none, s_accelSensor stays null, registration
		// is skipped, and gravity keeps its reset value of zero.
		if(accelSensorList.size() >= 1)
			s_accelSensor = accelSensorList.get(0);
		else
			s_accelSensor = null;

		// Reset our gravity constants
		s_gravityX = 0.0f;
		// These fields are static and outlive the activity, so gravity is zeroed for each new game
		// screen.
		s_gravityY = 0.0f;

		// Intialize the swipe gesture detector
		m_gestureDetector = new GestureDetector(this);

		// Grab the vibrator class so we can do stuff with it if need be
		m_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Starting from creation time means any collision in the first 50 ms is throttled as well.
		m_lastVibrationTime = System.currentTimeMillis();

		// Initialize the sound generator
		m_soundRateGenerator = new Random();

		// Redirect volume key presses while this activity is running
		// to STREAM_MUSIC (which encompasses all game sound effects)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the map list
		m_mapCursor = ((ATiltApplication)getApplicationContext()).getQueryManager().getQueryResults(0, 0);
		// A managed cursor follows the activity lifecycle, which is why the position is saved in
		// onStop and restored in onRestart.
		startManagingCursor(m_mapCursor);

		// Which map are we loading?
		int mapNumber = 0;

		// Do we allow map refreshes (re-downloading) to occur?
		m_allowMapRefresh = false;

		// Get saved configuration information if applicable
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// "MapId" holds a cursor position, not a database ID (onSaveInstanceState writes
			// getPosition()). Intent extras win over saved state, and a missing key gives 0, the
			// first map.
			mapNumber = extras.getInt("MapId");
			if(extras.containsKey("AllowMapRefresh"))
				m_allowMapRefresh = extras.getBoolean("AllowMapRefresh");
		}
		// If there's no value, then try to load the game state from memory
		else if(savedInstanceState != null)
		{
			mapNumber = savedInstanceState.getInt("MapId");
			if(savedInstanceState.containsKey("AllowMapRefresh"))
				m_allowMapRefresh = savedInstanceState.getBoolean("AllowMapRefresh");
		}
		// The cursor must sit on a row before createWorldFromCursor reads it.
		m_mapCursor.moveToPosition(mapNumber);

		// Load the selected map
		loadLevel(createWorldFromCursor(m_mapCursor));
	}

	/**
	 * Parses the XML in the cursor to read in a list of game components, then
	 * creates a GameWorld with those loaded components.
	 * @param cursor The Cursor to read in game components from.
	 * @return A new ATiltGameWorld object parsed from the Cursor data.
	 */
	public ATiltGameWorld createWorldFromCursor(Cursor cursor)
	{
		// Load the level from the gzipped map data
		return ATiltGameWorld.createForGameplay(this, ATiltUtility.documentFromInputStream(
			ATiltUtility.gzippedBytesToStream(cursor.getBlob(8)), "ISO-8859-1"));
	}

	/**
	 * Sets all of the preferred values and options, then passes the new GameWorld off
	 * to the ATiltGameSurface for rendering and updating.
	 * @param gameWorld The new ATiltGameWorld to load from.
	 */
	public void loadLevel(ATiltGameWorld gameWorld)
	{
		// Order: reset the timers, hand the world to the surface, then freeze it so the ball does
		// not start falling. Then re-arm "tap to begin" as not yet shown, with its delay timer
		// running, so taps are ignored until the message is up.
		synchronized(this)
		{
			// Reset all of the world time values
			ATiltGameState.reset();

			m_gameSurface.loadGameWorld(gameWorld);

			// Freeze the world as soon as the level is loaded so that the ball doesn't immediately fall
			ATiltGameState.freezeWorld();

			// Tell the view activity to stop pausing the level so it can be fully played
			ATiltGameState.s_gamePaused = false;

			// Start the level in the "tap to begin" state so the view prepares to start again
			ATiltGameState.s_tapToBegin = true;
			ATiltGameState.s_tapToBeginShown = false;

			// Start the wait timer so that the "tap to begin" message appears after a delay
			ATiltGameState.s_waitingToShowTapToBegin = true;

			// Set last, because a non-null m_currentWorld tells unloadLevel and onRestart that a
			// level is in place.
			m_currentWorld = gameWorld;
		}
	}

	/**
	 * Unloads the current level from memory so that a new level may be loaded into memory.
	 */
	public void unloadLevel()
	{
		// Shares the activity lock with loadLevel, handleTap, onTouchEvent and onRestart, so a
		// level is never half torn down while another of those runs. Order matters: clear the
		// overlay, freeze the world, ask the surface to drop the world, wait, and only then
		// destroy the Box2D world.
		synchronized(this)
		{
			if(m_currentWorld != null)
			{
				clearOverlay();
				ATiltGameState.freezeWorld();
				m_gameSurface.unloadGameWorld();
				// Polls every 100 ms for at most 3000 ms, which is about 30 checks. The lock stays
				// held while sleeping, so touch handling and level loading block for up to 3
				// seconds if the surface is slow to let go.
				long unloadTimeLimit = System.currentTimeMillis() + 3000; // In case something goes wrong, we don't want to wait forever
				while(m_gameSurface.isWorldLoaded() && System.currentTimeMillis() < unloadTimeLimit)
				{
					try {
						Thread.sleep(100);
					}
					catch(Exception ex)
					{}
				}
				// Reached either after the surface reports no world or after the time limit runs
				// out, so the Box2D world is destroyed in both cases.
				m_currentWorld.destroyBox2DWorld();
				m_currentWorld = null;
			}
		}
	}

	/**
	 * Marks as level as complete for UI and game purposes, then signals to 
	 * that effect so that the UI knows to display it.
	 * @param timeTaken The number of milliseconds it took the user to complete the level.
	 * @param touchedWall True if the ball ever touched the walls during play.
	 */
	public void levelComplete(long timeTaken, boolean touchedWall)
	{
		synchronized(this)
		{
			// Enable the "level complete" state
			ATiltGameState.s_levelComplete = true;
			ATiltGameState.s_levelTimeTaken = timeTaken;
		}

		// Insure that the appropriate sound plays if sounds are enabled
		if(m_soundEnabled)
			m_soundPool.play( m_soundPoolMap.get(SOUNDPOOL_BALL_DROPS_IN_GOAL), 0.5f, 0.5f, 1, 0, 1.0f );

		// Log any new personal best scores for this level.
		long mapId = m_mapCursor.getLong(0); // _ID field
		ATiltQueryManager queryManager = ((ATiltApplication)getApplicationContext()).getQueryManager();
		queryManager.setMapComplete(mapId);
		long previousPersonalBest = queryManager.getMapBestTime(mapId);
		boolean achievedPersonalBest = false;
		// A stored best of -1 means the map had no recorded time. Example: best 12000 ms, now
		// 11500 ms: saved and flagged as a personal best. First completion: saved but not flagged.
		if(-1 == previousPersonalBest || timeTaken < previousPersonalBest)
		{
			if(-1 != previousPersonalBest) // the first completion of a level is not signalled as a personal best
				achievedPersonalBest = true;
			queryManager.setMapBestTime(mapId, timeTaken);
			// Queue the new best time for the scores server, on behalf of whoever is logged in to
			// Facebook when it is sent ("*"), and send it now if someone is.
			queryManager.addPendingSubmission(mapId, timeTaken, "*");
			((ATiltApplication)getApplicationContext()).getSocialManager().submitScores(true);
		}
		ATiltGameState.s_personalBest = achievedPersonalBest;

		// If we have active connectivity, submit our score immediately.
		if(ATiltSocialSupport.isFeintEnabled())
		{
			// The score is submitted only while a network connection exists; nothing here retries
			// it later.
			if(ATiltUtility.isNetworkConnected(this))
				submitScoreForCurrentMap();

			if(achievedPersonalBest)
				ATiltSocialSupport.unlockBetterAndBetterAchievement();
			// Passes true as isFirstCompletion only when no earlier best time was stored.
			ATiltSocialSupport.checkForCompletionAchievements(this, mapId, timeTaken, touchedWall,
				((-1 == previousPersonalBest) ? true : false /* isFirstCompletion*/ ) );
		}

		// Show the "level complete" message to indicate success
		showLevelComplete(timeTaken, achievedPersonalBest);
	}

	/**
	 * Marks a level as failed and starts the process of re-loading the level.
	 * @param timeTaken The number of milliseconds it took the user to fail the level.
	 */
	public void levelFailed(long timeTaken)
	{
		// Insure that the appropriate sound plays if sounds are enabled
		if(m_soundEnabled)
			m_soundPool.play( m_soundPoolMap.get(SOUNDPOOL_BALL_DROPS_IN_HOLE), 0.5f, 0.5f, 1, 0, 1.0f );

		// Set the level restart time for LEVEL_RESTART_DELAY milliseconds from now
		ATiltGameState.setLevelRestartTime(ATiltGameState.s_worldTimeElapsed + LEVEL_RESTART_DELAY);
	}

	/**
	 * Views high scores for the current map that the user has selected.
	 */
	public void viewScoresForCurrentMap()
	{
		long mapId = m_mapCursor.getLong(0); // _ID field
		long leaderboardId = m_mapCursor.getLong(3); // OPENFEINT_LEADERBOARD_ID?
		viewScoresForMap(mapId, leaderboardId);
	}

	/**
	 * Views high scores for the specified map ID and leaderboard ID.
	 * @param mapId The ID of the map to view scores for.
	 * @param leaderboardId The leaderboard ID to use to get results, or 0 to look it up from [mapId].
	 */
	public void viewScoresForMap(long mapId, long leaderboardId)
	{
		// Check to see if OpenFeint leaderboards are enabled
		if(0 == leaderboardId) // Not a leaderboard-based map
			leaderboardId = ATiltSocialSupport.getLeaderboardId(mapId);
		if(0 != leaderboardId)
		{
			// The leaderboard API takes the numeric ID as a string.
			String leaderboardIdString = "" + leaderboardId;

			// This should open up the OpenFeint dashboard directly to the leaderboard
			Dashboard.openLeaderboard(leaderboardIdString);
		}
	}

	/**
	 * Submits a score directly to OpenFeint for the current map that's selected.
	 */
	public void submitScoreForCurrentMap()
	{
		long mapId = m_mapCursor.getLong(0); // _ID field
		long leaderboardId = m_mapCursor.getLong(3); // OPENFEINT_LEADERBOARD_ID?
		long timeTaken = ATiltGameState.s_levelTimeTaken;
		submitScoreForMap(mapId, leaderboardId, timeTaken);
	}

	/**
	 * Submits a score directly to OpenFeint for the specified map.
	 * @param mapId The ID of the map to submit scores for.
	 * @param leaderboardId The leaderboard ID to submit to, or 0 to look it up from [mapId].
	 * @param timeTaken The time taken to complete the level (in milliseconds).
	 */
	public void submitScoreForMap(long mapId, long leaderboardId, long timeTaken)
	{
		// Check to see if OpenFeint leaderboards are enabled
		if(0 == leaderboardId) // Not a leaderboard-based map
			leaderboardId = ATiltSocialSupport.getLeaderboardId(mapId);
		// A time of 0 or less is never submitted, which also covers a level time that was never
		// set.
		if(0 != leaderboardId && timeTaken > 0)
		{
			// Post the time taken in milliseconds as a new score
			String leaderboardIdString = "" + leaderboardId;
			Score score = new Score(timeTaken, ATiltUtility.millisecondsToStringEnglish(timeTaken));
			Leaderboard leaderboard = new Leaderboard(leaderboardIdString);
			score.submitTo( leaderboard, new Score.SubmitToCB()
			{
				@Override
				public void onSuccess( boolean newHighScore )
				{ }
			});
		}
	}

	/**
	 * Immediately tells the system to invalidate a particular view on the main UI thread.
	 * @param viewToInvalidate The View on the main UI thread to invalidate.
	 */
	public void requestInvalidate(final View viewToInvalidate)
	{
		// Let the UI thread do the invalidation.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				viewToInvalidate.invalidate();
			}
		};
		// Handler posts run on the UI thread, so game threads can call this and setViewVisibility.
		m_handler.post(r);
	}

	/**
	 * Tells the system to change the visibility of a particular view on the main UI thread.
	 * @param view The View on the main UI thread to set the visibility of.
	 * @param visibility The new visibility of the view.
	 */
	public void setViewVisibility(final View view, final int visibility)
	{
		// Let the UI thread change the visibility.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				view.setVisibility(visibility);
			}
		};
		m_handler.post(r);
	}

	/**
	 * Creates and shows an alert dialog with a simple "Okay" button for the
	 * specified download error code.
	 * @param errorCode The ATiltDownloadRequest error code to display (must be >0).
	 */
	public void showDownloadError(final int errorCode)
	{
		final DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_alertDialogs.remove(dialog);
			}

		};

		// Build the alert dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(R.drawable.atilt_a_logo);
		dialogBuilder.setMessage(ATiltDownloadRequest.getResourceIdForError(errorCode));
		dialogBuilder.setPositiveButton(R.string.general_ok, okButtonListener);
		AlertDialog dialog = dialogBuilder.show();
		m_alertDialogs.add(dialog);
	}

	/**
	 * Sent by ATiltDownloadRequest as a callback that the download has been
	 * completed (whether in success or failure).
	 * @param sender The sender making the callback.
	 * @param requestType The type of request pending to download.
	 * @param status The download status (returns one of the ATiltDownloadRequest error codes).
	 * @param nextOffset The next offset to download from during a query, or -1 if there are no more results to download.
	 * @param map The aTilt map that is the result of this download.
	 * @param packList, mapPack For query responses only, this should be a list of map packs and maps to read in.
	 */
	@Override
	public void handleDownloadResponse(ATiltDownloadRequest sender, int requestType, int status, int nextOffset,
		ArrayList<NetMapPack> packList, NetMapPack mapPack, final NetMap map)
	{
		// Get rid of anything related to the download request and progress bar afterward.
		m_downloadRequest = null;
		// Copied to a local so the cancel listener clearing m_progressDialog cannot null it
		// between the check and dismiss(). It is also removed from the tracked list so onStop does
		// not dismiss it a second time.
		final ProgressDialog dlg = m_progressDialog;
		if(dlg != null)
		{
			if(m_alertDialogs.contains(dlg))
				m_alertDialogs.remove(dlg);
			dlg.dismiss();
		}

		// Handle the various fail cases.
		if(status != 0)
		{
			// The error dialog is built through the Handler, which was created on the UI thread in
			// onCreate, so this callback can arrive on any thread.
			final int errorCode = status;
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					showDownloadError(errorCode);
				}
			};
			m_handler.post(r);
		}
		else // Successful map download: tell the calling activity what's been updated
		{
			// Retain the map pack ID from before the download.
			map.m_packIndex = m_mapCursor.getLong(2);
			ATiltQueryManager queryManager = ((ATiltApplication) getApplication()).getQueryManager();
			queryManager.updateResultsMap(map, m_mapCursor.getLong(1));

			// Tell our caller to also update their map list.
			Intent intent = new Intent();
			intent.putExtra("UpdatedPackId", m_mapCursor.getLong(1));
			// The caller gets RESULT_REFRESHED_MAPS with "UpdatedPackId" when this activity
			// finishes, so it can refresh its own list.
			setResult(RESULT_REFRESHED_MAPS, intent);

			// And restart the current map we're on w/ the new data.
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					// requery() can move the cursor, so the position is saved and restored so the
					// same map is reloaded with its new data.
					int position = m_mapCursor.getPosition();
					m_mapCursor.requery();
					m_mapCursor.moveToPosition(position);
					unloadLevel();
					loadLevel(createWorldFromCursor(m_mapCursor));
				}
			};
			m_handler.post(r);
		}
	}

	/**
	 * Refreshes the current level, re-downloading it in the background and then
	 * re-loading it back to the user into memory.
	 */
	public void refreshLevel()
	{
		// Only one refresh at a time. No refresh starts before the "tap to begin" message has
		// shown, and none without a cursor.
		if(null != m_mapCursor && !ATiltGameState.s_waitingToShowTapToBegin && null == m_downloadRequest)
		{
			String downloadingText = getResources().getString(R.string.your_maps_downloading_map);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					m_alertDialogs.remove(dialog);
					final ATiltDownloadRequest request = m_downloadRequest;
					if(null != request)
						request.cancelRequest();
					m_downloadRequest = null;
					m_progressDialog = null;
				}
			};
			// Cancelable: cancelling stops the request and clears both fields, which lets a new
			// refresh start.
			m_progressDialog = ProgressDialog.show(this, "", downloadingText, true, true, cancelListener);
			m_alertDialogs.add(m_progressDialog);
			m_downloadRequest = ATiltDownloadRequest.downloadMapByPhoneId(this, ATiltApplication.getPhoneId(this, false), m_mapCursor.getLong(0) /* _ID */ );
		}
	}

	/**
	 * Attempts to advance to the next level that the user has downloaded.
	 * If there are no more maps to play, the activity returns to the previous list.
	 */
	public void nextLevel()
	{
		// On the last row this ends the activity instead of wrapping. Level changes are ignored
		// while the "tap to begin" message is still pending.
		if(m_mapCursor != null)
		{
			// If there are no more maps, then finish the game screen
			if(m_mapCursor.getCount() - 1 == m_mapCursor.getPosition())
				finish();

			// Otherwise, we can do stuff
			else if(!ATiltGameState.s_waitingToShowTapToBegin)
			{
				if(m_mapCursor.moveToNext())
				{
					// The old level is unloaded first so its Box2D world is destroyed before the
					// next one is built.
					unloadLevel();
					loadLevel(createWorldFromCursor(m_mapCursor)); 
				}
			}
		}
	}

	/**
	 * Attempts to go back to the previous level that the user has downloaded.
	 * If there are no more previous maps to play, the command fails.
	 */
	public void previousLevel()
	{
		if(m_mapCursor != null)
		{
			// If we are at the first map, then do nothing and return
			if(0 == m_mapCursor.getPosition())
				return;

			// Otherwise, we can do stuff
			else if(!ATiltGameState.s_waitingToShowTapToBegin)
			{
				if(m_mapCursor.moveToPrevious())
				{
					unloadLevel();
					loadLevel(createWorldFromCursor(m_mapCursor)); 
				}
			}
		}
	}

	/**
	 * Looks up and reads the current map's name and returns it in String form.
	 * @return The String name of the current map, otherwise an empty string if there's no map cursor.
	 */
	public String getCurrentMapName()
	{
		String mapName = "";
		if( null != m_mapCursor )
		{
			// Retries once after requery(); a second StaleDataException propagates to the caller.
			try {
				mapName = m_mapCursor.getString(6); // map name field
			}
			catch(StaleDataException ex)
			{
				m_mapCursor.requery();
				mapName = m_mapCursor.getString(6); // map name field
			}
		}
		return mapName;
	}

	/**
	 * Called from the render thread: shows "tap to begin" on the UI thread.
	 */
	public void postTapToBegin()
	{
		m_handler.post(new Runnable() {
			public void run() {
				showLevelBegin();
			}
		});
	}

	/**
	 * Shows an overlay on top of the game surface instructing the user to tap the screen
	 * to begin the level, which starts the ball rolling and the physics being simulated.
	 */
	public void showLevelBegin()
	{
		setViewVisibility(m_overlayView, View.VISIBLE);
		// The overlay text is set right away while visibility and invalidation are posted, so the
		// view's content is already updated when the UI thread redraws it.
		m_overlayView.showLevelBegin(getCurrentMapName());
		requestInvalidate(m_overlayView);
	}

	/**
	 * Shows an overlay on top of the game surface indicating that the current level
	 * has been successfully completed.
	 * @param timeTaken The number of milliseconds it took the user to complete the level.
	 * @param achievedPersonalBest True if the specified timeTaken represents a personal best for this level.
	 */
	public void showLevelComplete(long timeTaken, boolean achievedPersonalBest)
	{
		setViewVisibility(m_overlayView, View.VISIBLE);
		m_overlayView.showLevelComplete(timeTaken, achievedPersonalBest);
		requestInvalidate(m_overlayView);
	}

	/**
	 * Shows the overlay with a message that the game is paused.
	 */
	public void showPaused()
	{
		setViewVisibility(m_overlayView, View.VISIBLE);
		m_overlayView.showPaused(getCurrentMapName());
		requestInvalidate(m_overlayView);
	}

	/**
	 * Clears the overlay on top of the game surface and says that there is no
	 * paused/finished overlay present.
	 */
	public void clearOverlay()
	{
		// Both posts run in order on the UI thread: redraw empty, then hide.
		m_overlayView.clearView();
		requestInvalidate(m_overlayView);
		setViewVisibility(m_overlayView, View.GONE);
	}

	/**
	 * Pauses the game simulation and shows a "game paused" view indicating as such.
	 */
	public void pauseGame()
	{
		// Freezes the world before raising the pause flag.
		ATiltGameState.freezeWorld();
		ATiltGameState.s_gamePaused = true;
		showPaused();
	}

	/**
	 * Resumes the game simulation after the game has been paused; simply
	 * unfreezes the world, activates game timing and physics simulation.
	 */
	public void resumeGame()
	{
		clearOverlay();
		// Clears the flag before unfreezing the world, the reverse of pauseGame.
		ATiltGameState.s_gamePaused = false;
		ATiltGameState.unfreezeWorld();
	}

	/**
	 * Checks for any vibrations that need to take place on the phone; mostly wall collisions.
	 * @param impulse The impulse force of the proposed vibration event. Lower strengths use a smaller, weaker vibration pattern.
	 * @param isCollision True if this is a collision vibration impulse, in which case a collision sound is also played.
	 */
	public void vibratePhone(float impulse, boolean isCollision)
	{
		// Respect the minimum vibration delay
		long currentTime = System.currentTimeMillis();
		// Throttles vibration and collision sound together. Example: collisions at 0, 30 and 60 ms
		// fire at 0, skip 30 (30 < 50), and fire at 60.
		if(currentTime - m_lastVibrationTime < MINIMUM_VIBRATION_DELAY)
			return;

		// Setup various fallback values depending on what kind of collision we're experiencing.
		long duration;
		float sound = 0.0f;
		// Impulses below 15 get the light duration and volume 0.1; 15 and above get the normal
		// duration and volume 0.4.
		if(impulse < LIGHT_VIBRATION_IMPULSE_CUTOFF)
		{
			duration = s_vibrationDurationLight;
			sound = 0.1f;
		}
		else
		{
			duration = s_vibrationDurationNormal;
			sound = 0.4f;
		}

		// Vibrate the phone (if enabled)
		if(m_vibrationEnabled)
			m_vibrator.vibrate(duration);

		// Also play a sound if it's a collision and that sounds are enabled
		if(isCollision && m_soundEnabled)
			m_soundPool.play( m_soundPoolMap.get(SOUNDPOOL_BALL_COLLIDES), sound, sound, 1, 0, 0.9f + (m_soundRateGenerator.nextFloat() * 0.5f) );

		// Update the last vibration time to now.
		m_lastVibrationTime = currentTime;
	}

	// Called when the configuration of the device changes (e.g. orientation).
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	// Called when the window focus changes. If focus is lost while the level is
	// being played (not at "tap to begin" and not complete), the game is paused.
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// Only a level in play is paused; "tap to begin" and "level complete" already show their
		// own overlay.
		if(!hasWindowFocus && !ATiltGameState.s_tapToBegin && !ATiltGameState.s_levelComplete)
			pauseGame();
	}

	// Called when the activity is paused by the system for any reason.
	// This occurs when activity B is launched in front of activity A, and this callback will 
	// be invoked on A. B will be created after this callback returns, and will be resumed 
	// only once this method returns. Therefore, any work done here should finish up quickly.
	// In our case, a pause is used to insure that the accelerometer is stopped (and power is saved).
	@Override
	protected void onPause()
	{
		super.onPause();

		// A completed level is only frozen, so its completion overlay survives. A level still at
		// "tap to begin" is left as is, and a level in play is paused.
		if(ATiltGameState.s_levelComplete)
			ATiltGameState.freezeWorld();
		else if(!ATiltGameState.s_tapToBegin)
			pauseGame();
		// Pairs with registerAccelerometer and registerSounds in onResume. The sound pool is
		// released here and rebuilt on every resume.
		unregisterAccelerometer();
		unregisterSounds();
		m_gameSurface.onPause();
	}

	// Called when the activity is being stopped by the OS. This is where we will need to
	// pause the GLSurfaceView so it doesn't keep rendering itself. The next callback is onRestart(),
	// and then onResume(), to allow the activity to continue.
	@Override
	protected void onStop()
	{
		// Bitmaps are recycled under the activity lock so they are not freed while a synchronized
		// method is using the overlay.
		super.onStop();

		m_gameSurface.onStop();

		// Recycle any bitmaps that we might be holding onto.
		synchronized(this)
		{
			m_overlayView.recycleBitmaps();
		}

		// Save the current cursor position in the list so that when we restart, we aren't just re-playing the first level downloaded.
		m_savedCursorPosition = m_mapCursor.getPosition();

		// Kill any windows that are relying on the context of this Activity.
		int dialogCount = m_alertDialogs.size();
		// Dismisses every tracked dialog before the context goes away, then clears the list so
		// onClick and onCancel removals find nothing stale.
		for(int i = 0; i < dialogCount; i++)
			m_alertDialogs.get(i).dismiss();
		m_alertDialogs.clear();
	}

	// Called before the activity is destroyed. After this call finishes, the game
	// should not be going any more, so ensure things are shut down here.
	@Override
	protected void onDestroy()
	{
		// Unload any lingering references to the app/game data to allow GC to run
		unloadLevel();
		m_currentWorld = null;
		m_overlayView.recycleBitmaps();
		m_overlayView = null;
		m_gestureDetector = null;
		m_soundPool = null;
		m_vibrator = null;

		// Call onDestroy() on the superclass
		super.onDestroy();

		// And kick the GC for good measure
		System.gc();
	}

	// Called after onStop() when the current activity is being re-displayed to the
	// user (the user has navigated back to it). It will be followed by onStart() and then onResume().
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Preferences are re-read first, because restartGameSurface decides on the surface type
		// from m_2DModeEnabled.
		synchronized(this)
		{
			// Reset any settings from the options screen that may have been changed.
			updateFromPreferences();

			// Ensure that we restore our position in the map list.
			m_mapCursor.moveToPosition(m_savedCursorPosition);

			// If there is no world loaded, load it now
			if(m_currentWorld == null)
				loadLevel(createWorldFromCursor(m_mapCursor));

			// Otherwise restart the surface and restore the overlay
			else
			{
				restartGameSurface();

				// Regenerate the appropriate overlay for the current game state.
				if(ATiltGameState.s_tapToBegin)
					showLevelBegin();
				else if(ATiltGameState.s_gamePaused)
					showPaused();
				else if(ATiltGameState.s_levelComplete)
					showLevelComplete(ATiltGameState.s_levelTimeTaken, ATiltGameState.s_personalBest);
			}
		}
	}

	/**
	 * Restarts the current game surface (ATiltGLSurfaceView or ATiltSurfaceView). If the
	 * rendering mode preference no longer matches the current surface type, a new surface
	 * of the right type is created and the current world is loaded into it.
	 */
	public void restartGameSurface()
	{
		// Surface type 1 is the 2D surface, type 2 is the OpenGL surface
		int surfaceType = m_gameSurface.getSurfaceType();
		// Surface type 1 is the 2D surface and 2 is OpenGL. A mismatch with the current preference
		// means the user switched rendering mode while this activity was stopped.
		if( 	(ATiltGameSurface.SURFACE_TYPE_CANVAS == surfaceType && !m_2DModeEnabled) ||
				(ATiltGameSurface.SURFACE_TYPE_OPENGL == surfaceType && m_2DModeEnabled) )
		{
			// Prepare the old surface for an imminent change
			m_gameSurface.onSurfaceTypeChanging();

			// Create the new surface view
			ATiltGameSurface newSurface = null;
			// Order: warn the old surface, swap the new one into the layout, load the existing
			// world into it, then point m_gameSurface at it.
			if(m_2DModeEnabled)
				newSurface = new ATiltSurfaceView(this);
			else
				newSurface = new ATiltGLSurfaceView(this);

			// Replace the old surface with the new one
			swapGameSurface(m_gameSurface, newSurface);

			// Reload game data into the new surface
			newSurface.loadGameWorld(m_currentWorld);

			// Finally, change the instance of the game surface to show it
			m_gameSurface = newSurface;
		}

		// Otherwise start up the level again and start simulating, rendering, etc.
		else
			m_gameSurface.onRestart();
	}

	/**
	 * Swaps a new GameSurface in place of an old GameSurface in the FrameLayout controller.
	 * @param oldSurface The old GameSurface to remove.
	 * @param newSurface The new GameSurface to add in place of the old GameSurface.
	 */
	public void swapGameSurface(ATiltGameSurface oldSurface, ATiltGameSurface newSurface)
	{
		ATiltGameFrameLayout frame = (ATiltGameFrameLayout) findViewById(R.id.game_frame_layout);
		frame.swapGameSurface(oldSurface, newSurface);
	}

	/**
	 * Gets the IMEI number/ID of the currently executing phone.
	 * @returns The IMEI number of the currently executing phone.
	 */
	private String getPhoneIMEI()
	{
		// Do this via the read of TELEPHONY_SERVICE
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Checks that the IMEI of the executing phone matches the pre-allocated IMEI given as an argument.
	 * If true, then this code continues to run.
	 * If false, then this code shows a message to the user as to why the app is no longer running, then quits.
	 * @param correctIMEI The correct pre-allocated IMEI for this app.
	 */
	private void checkPhoneIMEI(String correctIMEI)
	{
		// Check whether the two are equal.
		if(!getPhoneIMEI().equals(correctIMEI))
		{
			Toast toast = Toast.makeText(this, "This copy of aTilt is not authorized to run on your phone.", Toast.LENGTH_LONG);
			toast.show();
			finish();
		}
	}

	// Called after the activity is stopped and re-opened. It should resume any
	// work the activity needs take back in the game cycle.
	@Override
	protected void onResume()
	{
		super.onResume();

		// Re-check the current OpenFeint status
		ATiltSocialSupport.checkFeintStatus(this);

		// Read in the relevant information from application preferences that may have changed
		updateFromPreferences();

		// Re-activate our events and restart the game
		registerAccelerometer();
		// Builds a fresh SoundPool, because onPause released the previous one.
		registerSounds();
		m_gameSurface.onResume();
	}

	/**
	 * Sets the vibration level of the game.
	 * @param level The new vibration level of the game (default is 5).
	 */
	public static void setVibrationLevel(int level)
	{
		// Example: level 5 gives light 10 ms and normal 15 ms; level 0 gives light 0 ms and normal
		// 5 ms. Normal is always 5 ms longer than light.
		s_vibrationDurationLight = 0 + (level * 2);
		s_vibrationDurationNormal = 5 + (level * 2);
	}

	/**
	 * Updates the relevant statistics from the SharedPreferences into this class
	 * so they can be used for game configuration and such.
	 */
	private void updateFromPreferences()
	{
		// Load any preferences from the settings menu
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);

		// Read in rendering mode.
		m_2DModeEnabled = settings.getBoolean("use2DModeEnabled", false);

		// Read in sound preferences
		m_soundEnabled = settings.getBoolean("soundEnabled", true);
		m_vibrationEnabled = settings.getBoolean("vibrationEnabled", true);

		// Read in the "swipe to change levels" setting
		m_swipeToChangeLevelsEnabled = settings.getBoolean("swipeToChangeLevelsEnabled", true);

		// Read in OpenGL rendering preferences
		ATiltGameRenderer.setShiftingPerspective(settings.getBoolean("shiftingPerspectiveEnabled", true));
		ATiltGameRenderer.setUserDisabledVBOs(settings.getBoolean("disableVBOsEnabled", false));

		// Read in the generalized tilt control sensitivity setting
		ATiltGameWorld.setTiltSensitivity(settings.getInt("tiltSensitivity", 5));

		// Read in vibration preferences
		setVibrationLevel(settings.getInt("vibrationLevel", 5));

		// Read in accelerometer axis calibration
		s_calibrationX = settings.getFloat("xCalibration", 0.0f);
		s_calibrationY = settings.getFloat("yCalibration", 0.0f);

		// Defaults come from the settings activity so both screens agree when nothing is stored.
		s_invertXAxis = settings.getBoolean("invertXAxis", ATiltSettingsActivity.getDefaultInvertXAxis());
		s_invertYAxis = settings.getBoolean("invertYAxis", ATiltSettingsActivity.getDefaultInvertYAxis());

		s_swapXYAxes = settings.getBoolean("swapXYAxes", ATiltSettingsActivity.getDefaultSwapXYAxes());
	}

	/**
	 * Saves the current game state for later, i.e. in case we return to the game
	 * in the future and need to restore our game state again.
	 * @param outState The Bundle object that we use to save our game state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the current map position and whether map refreshes are allowed.
		if(m_mapCursor != null)
			outState.putInt("MapId", m_mapCursor.getPosition());
		// Written only when true, since onCreate treats a missing key as false.
		if(m_allowMapRefresh)
			outState.putBoolean("AllowMapRefresh", true);
	}

	/**
	 * Used for intercepting swipe events.
	 * @param me The MotionEvent that has just occurred.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		synchronized(this)
		{
			// Gestures are handled under the activity lock, so taps and swipes never overlap a
			// level load or unload.
			return m_gestureDetector.onTouchEvent(me);
		}
	}

	/**
	 * Called when a pointing device's 'down' event occurs, ie when the
	 * user's finger has first touched the screen in this particular gesture.
	 * @param e The MotionEvent object describing the press event (ignored).
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	/**
	 * Called when a fling operation occurs. A fling is defined by a quick swipe,
	 * whereas onScroll() is fired for normal scroll events.
	 * @param e1 The first MotionEvent object involved.
	 * @param e2 The second MotionEvent object involved.
	 * @param velocityX The X velocity of this gesture.
	 * @param velocityY The Y velocity of this gesture.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// If "swipe to change levels" is disabled, we should do nothing.
		if(!m_swipeToChangeLevelsEnabled)
			return false;

		// Check to see if the swipe didn't go too far off the horizontal axis... if the Y coordinate difference is too great, ignore this event
		if( Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH )
			return false;

		// Check to see if this velocity should be considered to be a swipe
		if( Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY )
			return false;

		// If the swipe was horizontal, then detect the left/right gestures
		if( e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE )
		{
			nextLevel();
			return true;
		}
		else if( e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE )
		{
			previousLevel();
			return true;
		}

		return false;
	}

	/**
	 * Called when a long press event occurs; ignored.
	 * @param e The MotionEvent object describing the press event (ignored).
	 */
	@Override
	public void onLongPress(MotionEvent e)
	{}

	/**
	 * Called in response to a scroll event, as opposed to a fling. A fling
	 * is defined by a quick swipe and is handled by onFling(); scrolls are ignored.
	 * @param e1 The first MotionEvent object involved.
	 * @param e2 The second MotionEvent object involved.
	 * @param distanceX The X distance traveled during the scroll event.
	 * @param distanceY The Y distance traveled during the scroll event.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	/**
	 * Called when the user has first touched the screen. This isn't a full
	 * swipe gesture, so it is ignored here.
	 * @param e The MotionEvent object describing the press event (ignored).
	 */
	@Override
	public void onShowPress(MotionEvent e)
	{}

	/**
	 * Handles a single tap during the game, largely for deciding how to handle a pause.
	 * @returns True if the tap was processed, false if it was ignored and should be handled by the next event handler.
	 */
	private boolean handleTap()
	{
		// Order matters: "tap to begin" wins over "level complete", which wins over pause state. A
		// tap before the "tap to begin" message has shown falls through unhandled.
		boolean eventHandled = false;
		synchronized(this)
		{
			// Check for the beginning of the game; tap to begin should be displayed
			if(ATiltGameState.s_tapToBegin)
			{
				if(ATiltGameState.s_tapToBeginShown)
				{
					// Tell the view activity to stop pausing the level so it can be fully played
					ATiltGameState.s_tapToBegin = false;

					// Make sure the threads are running and the resumed message is gone
					clearOverlay();
					// resumeGame clears the overlay as well, so the earlier clearOverlay call is
					// repeated work.
					resumeGame();
					eventHandled = true;
				}
			}

			// Tapping during level completion goes to the next level
			else if(ATiltGameState.s_levelComplete)
			{
				// A tap on the completion overlay advances; on the last map nextLevel finishes the
				// activity.
				clearOverlay();
				nextLevel();
				eventHandled = true;
			}

			// Otherwise we should unpause the game
			else if(ATiltGameState.s_gamePaused)
			{
				resumeGame();
				eventHandled = true;
			}

			// Pause the game if it is running
			else if(!ATiltGameState.s_gamePaused)
			{
				// Always true when reached, so any tap during play pauses the game.
				pauseGame();
				eventHandled = true;
			}
		}
		return eventHandled;
	}

	/**
	 * Called when the user's finger has been removed cleanly from the screen
	 * after a single tap; the tap is handled by handleTap().
	 * @param e The MotionEvent object describing the press event (ignored).
	 * @return True if the tap was processed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return handleTap();
	}
}
