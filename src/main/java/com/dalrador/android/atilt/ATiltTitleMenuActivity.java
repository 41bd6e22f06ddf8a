package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.openfeint.api.ui.Dashboard;

public class ATiltTitleMenuActivity extends Activity
{
	private PollingThread m_pollingThread;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The crash handler is installed before the layout is inflated, so failures during setup
        // are also logged.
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
			
			// Intro is allowed before the dashboard opens, and the status is re-checked after.
			public void onClick(View v)
			{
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
    }
    
    /**
     * Polling runs only while this activity is in the foreground.
     */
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
    	// terminate() returns only after run() has exited, so clearing the field afterwards lets
    	// onResume() start a fresh thread.
    	if (null != m_pollingThread)
		{
			m_pollingThread.terminate();
			m_pollingThread = null;
		}
    }
    
	/**
	 * Checks the feint status every 300 ms until terminate() is called.
	 */
	class PollingThread extends Thread
	{
		private boolean m_shouldTerminate;
		private boolean m_hasTerminated;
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
			while (!m_shouldTerminate)
			{
				ATiltSocialSupport.checkFeintStatus(m_titleMenuActivity);
				//
				try { Thread.sleep(300); }
				catch (Exception e) {}
			}
			// The activity reference is dropped before signalling completion, so it does not
			// outlive the loop.
			m_titleMenuActivity = null;
			m_hasTerminated = true;
		}
		
		
		/**
		 * Blocks the caller until run() finishes. Because the 300 ms sleep is not interrupted,
		 * this can take a full poll cycle.
		 */
		public void terminate()
		{
			m_shouldTerminate = true;
			while (!m_hasTerminated)
			{
				try { Thread.sleep(100); }
				catch (Exception e) {}
			}
		}
		
	}
    
}
