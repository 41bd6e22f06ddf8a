/*
 * Shows the title menu, starts a screen for each button, acts once on any notification hand-off in
 * the launching intent, and, while resumed, runs a background thread that re-checks social-service
 * status every 300 ms. onResume creates and starts that thread only when none is held, and onPause
 * stops it and waits for its loop to end, so at most one poller from this activity runs at a time.
 * A login screen started from the hand-off reports back through onActivityResult under request
 * code 1.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.openfeint.api.ui.Dashboard;

public class ATiltTitleMenuActivity extends Activity
{
	/**
	 * Null while paused; bindPollingThread sets it and unbindPollingThread clears it after the
	 * thread has stopped.
	 */
	private PollingThread m_pollingThread;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		//Crash reporting
        ATiltUncaughtExceptionHandler.registerHandler(this);
        
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //
        setContentView(R.layout.title_menu_activity_layout);
        //
        m_pollingThread = null;
        
        //Buttons
        Button playButton = (Button) findViewById(R.id.title_menu_play_button);
        Button getMoreMapsButton = (Button) findViewById(R.id.title_menu_get_more_maps_button);
        Button settingsButton = (Button) findViewById(R.id.title_menu_settings_button);
        Button openFeintButton = (Button) findViewById(R.id.title_menu_openfeint_button);
        Button reportProblemButton = (Button) findViewById(R.id.title_menu_report_problem_button);
        Button moreMenuButton = (Button) findViewById(R.id.title_menu_more_button);
        
        playButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				Intent i = new Intent(ATiltTitleMenuActivity.this, ATiltPlayMenuActivity.class);
				startActivity(i);
			}
        });
        
        getMoreMapsButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				Intent i = new Intent(ATiltTitleMenuActivity.this, ATiltGetMapsMenuActivity.class);
				startActivity(i);
			}
        });
        
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				Intent i = new Intent(ATiltTitleMenuActivity.this, ATiltSettingsActivity.class);
				startActivity(i);
			}
        });
        
        openFeintButton.setOnClickListener(new View.OnClickListener()
        {
			
			public void onClick(View v)
			{
				// The status is checked right after opening the dashboard instead of waiting up to
				// 300 ms for the next poll.
				ATiltSocialSupport.setFeintIntroAllowed(ATiltTitleMenuActivity.this, true);
				Dashboard.open();
				ATiltSocialSupport.checkFeintStatus(ATiltTitleMenuActivity.this);
			}
		});
        
        reportProblemButton.setOnClickListener(new View.OnClickListener()
        {
			
			public void onClick(View v)
			{
				Intent i = new Intent(ATiltTitleMenuActivity.this, ATiltReportProblemActivity.class);
				startActivity(i);
			}
		});
        
        moreMenuButton.setOnClickListener(new View.OnClickListener()
        {
			
			public void onClick(View v)
			{
				Intent i = new Intent(ATiltTitleMenuActivity.this, ATiltMoreMenuActivity.class);
				startActivity(i);
			}
		});
        
        handleNotificationHandOff(getIntent());
    }
    
    /**
     * Acts on the extras the notification screen sends: play a map, or log in and then show the
     * notification again. Each hand-off carries a random intent id; handled ids are kept in prefs so
     * that a recreated menu or a relaunch with the same intent does not act twice.
     */
    private void handleNotificationHandOff(Intent intent)
    {
    	SharedPreferences prefs = getSharedPreferences("ApplicationInfo", MODE_PRIVATE);
    	// Both the extra and the stored pref default to 0, so an intent with no id is treated as
    	// already handled and skipped.
    	long directLaunchIntentId = intent.getLongExtra("DirectLaunchIntentId", 0);
    	if (intent.hasExtra("DirectLaunchMapId") && directLaunchIntentId != prefs.getLong("DirectLaunchIntentId", 0))
    	{
    		// The id is committed before any lookup, so it counts as handled even if the later
    		// steps throw.
    		prefs.edit().putLong("DirectLaunchIntentId", directLaunchIntentId).commit();
    		long mapId = intent.getLongExtra("DirectLaunchMapId", 0);
    		long packId = intent.getLongExtra("DirectLaunchPackId", 0);
    		ATiltQueryManager queryManager = ((ATiltApplication)getApplicationContext()).getQueryManager();
    		// For packs that are not built in, setQueryResults loads that pack's maps by its id
    		// instead.
    		if (ATiltDatabaseConnection.isBuiltInMapPack(packId))
    			// Built-in pack ids 1..5 are map types 0..4; pack 6 (very easy) is map type 5.
    			queryManager.queryBuiltInMaps((ATiltDatabaseConnection.BUILT_IN_MAPS_VERY_EASY_PACK_ID == packId) ? ATiltQueryManager.BUILT_IN_TYPE_VERY_EASY : (int)packId - 1);
    		else
    			queryManager.setQueryResults(packId);
    		// The scan keeps the last row whose id matches and leaves position at 0 if none does,
    		// so an unknown map opens the first row; a match in the third row gives position 2.
    		Cursor c = queryManager.getQueryResults(0, 0);
    		int position = 0;
    		while (c.moveToNext())
    			if (c.getLong(c.getColumnIndex(ATiltDatabaseConnection.MAPS_FIELD_ID)) == mapId)
    				position = c.getPosition();
    		c.close();
    		// The game screen receives a row position within the current query results, not the
    		// map's database id.
    		startActivity(new Intent(this, ATiltGameActivity.class).putExtra("MapId", position));
    	}
    	long requestIntentId = intent.getLongExtra(ATiltFacebookNotificationActivity.BUNDLE_KEY_INTENT_ID, 0);
    	// This uses its own pref key, independent of the map hand-off, so one intent can trigger
    	// both.
    	if (intent.hasExtra(ATiltFacebookNotificationActivity.BUNDLE_KEY_REQUEST_ID) && requestIntentId != prefs.getLong("FacebookNotificationIntentId", 0))
    	{
    		prefs.edit().putLong("FacebookNotificationIntentId", requestIntentId).commit();
    		Intent i = new Intent(this, ATiltFacebookNotificationLoginActivity.class);
    		i.putExtra(ATiltFacebookNotificationActivity.BUNDLE_KEY_REQUEST_ID, intent.getStringExtra(ATiltFacebookNotificationActivity.BUNDLE_KEY_REQUEST_ID));
    		// Code 1 is the value onActivityResult checks before showing the notification screen
    		// again.
    		startActivityForResult(i, 1);
    	}
    }
    
    /**
     * After the login screen returns OK, the notification screen is shown again for its request.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// A cancelled login or missing result data does nothing.
    	if (1 == requestCode && RESULT_OK == resultCode && null != data)
    	{
    		Intent i = new Intent(this, ATiltFacebookNotificationActivity.class);
    		i.putExtra(ATiltFacebookNotificationActivity.BUNDLE_KEY_REQUEST_ID, data.getStringExtra(ATiltFacebookNotificationActivity.BUNDLE_KEY_REQUEST_ID));
    		startActivity(i);
    	}
    }
    
    protected void onResume()
    {
    	super.onResume();
    	//
    	bindPollingThread();
    }
    
    protected void onPause()
    {
    	super.onPause();
    	//
    	unbindPollingThread();
    }
    
    private void bindPollingThread()
    {
		if (null == m_pollingThread)
		{
			m_pollingThread = new PollingThread(this);
			m_pollingThread.start();
		}
    }
    
    private void unbindPollingThread()
    {
    	// terminate blocks until the loop has exited, so the field is cleared only after the
    	// thread has stopped.
    	if (null != m_pollingThread)
		{
			m_pollingThread.terminate();
			m_pollingThread = null;
		}
    }
    
	class PollingThread extends Thread
	{
		/**
		 * Volatile because one thread writes these flags and the other reads them.
		 */
		private volatile boolean m_shouldTerminate;
		private volatile boolean m_hasTerminated;
		private ATiltTitleMenuActivity m_titleMenuActivity;
		//
		
		
		public PollingThread(ATiltTitleMenuActivity titleMenuActivity)
		{
			m_shouldTerminate = false;
			m_hasTerminated = false;
			m_titleMenuActivity = titleMenuActivity;
		}
		
		
		public void run()
		{
			// The flag is read only between checks and sleeps, so stopping can take up to one 300
			// ms sleep plus a status check.
			while (!m_shouldTerminate)
			{
				ATiltSocialSupport.checkFeintStatus(m_titleMenuActivity);
				//
				try { Thread.sleep(300); }
				catch (Exception e) {}
			}
			// The activity reference is dropped before signalling completion, so the finished
			// thread no longer holds the activity.
			m_titleMenuActivity = null;
			m_hasTerminated = true;
		}
		
		
		public void terminate()
		{
			m_shouldTerminate = true;
			// Polls every 100 ms instead of calling join, so onPause blocks here until run sets
			// the flag.
			while (!m_hasTerminated)
			{
				try { Thread.sleep(100); }
				catch (Exception e) {}
			}
		}
		
	}
    
}
