/*
 * Shows a sequence of instruction pages in a ViewFlipper, with back and next buttons, and keeps
 * the current page index when the activity is recreated. m_viewIndex mirrors the flipper's
 * displayed child, so each step changes both and then setButtonStates hides next on the last page.
 * Pressing back on the first page closes the activity. An options menu offers settings and, when
 * OpenFeint is enabled, its dashboard, and that item is added or removed as the status changes.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.openfeint.api.ui.Dashboard;

public class ATiltHowToPlayActivity extends Activity 
{	
	private static final int MENU_SETTINGS = Menu.FIRST;
	private static final int MENU_OPENFEINT = Menu.FIRST + 1;
	
	private static final String VIEW_INDEX_BUNDLE_KEY = "ViewIndex";
		
	private Button m_backButton;
	private Button m_nextButton;
	private ViewFlipper m_flipper;
	private int m_numViews;
	private int m_viewIndex;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    ATiltUncaughtExceptionHandler.registerHandler(this);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    // Set the view defined in XML as this activity's main content and
	    // initialise clickable gubbins...
	    setContentView(R.layout.how_to_play_activity_layout);
	    
	    m_flipper = (ViewFlipper)findViewById(R.id.how_to_play_viewflipper);
	    m_backButton = (Button)findViewById(R.id.how_to_play_back_button);
	    m_nextButton = (Button)findViewById(R.id.how_to_play_next_button);
	    
	    // Counted once after the layout loads, and setButtonStates uses it to find the last page.
	    m_numViews = m_flipper.getChildCount();
	    
	    if (savedInstanceState != null)
	    {
	    	// The index and the flipper are both restored so they agree; restoring only one would
	    	// make the buttons step from a page other than the one shown.
	    	m_viewIndex = savedInstanceState.getInt(VIEW_INDEX_BUNDLE_KEY);
	    	m_flipper.setDisplayedChild(m_viewIndex);
	    }
	    else
	    {
	    	m_viewIndex = 0;
	    }

	    // Runs after the index is settled, so a restore onto the last page hides next at once.
	    setButtonStates();
	    
	    m_backButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v) 
			{
				previousView();
			}
	    });

	    m_nextButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v) 
			{
				nextView();
			}
	    });
	}

    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saved so that onCreate can return the reader to the same page.
		outState.putInt(VIEW_INDEX_BUNDLE_KEY, m_viewIndex);
	}

	public void previousView()
	{
		// On the first page, back leaves the activity instead of stepping.
		if (m_viewIndex == 0)
		{
			finish();
		}
		else
		{
			--m_viewIndex;
			setButtonStates();
			m_flipper.showPrevious();
		}
	}
	
	/**
	 * Does not check the upper bound itself and relies on the next button being hidden on the last
	 * page.
	 */
	public void nextView()
	{
		++m_viewIndex;
		setButtonStates();
		m_flipper.showNext();
	}
	
	public void setButtonStates()
	{
		// With 4 pages the last index is 3, so next is hidden only when m_viewIndex is 3, and the
		// back button stays visible throughout.
		if (m_numViews - 1 == m_viewIndex)
		{
			m_nextButton.setVisibility(Button.INVISIBLE);
		}
		else
		{
			m_nextButton.setVisibility(Button.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);

		// Added only if OpenFeint is enabled at creation, and onPrepareOptionsMenu keeps it
		// current afterwards.
		if (ATiltSocialSupport.isFeintEnabled())
			menu.add(0, MENU_OPENFEINT, 0, R.string.openfeint_button_label);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The OpenFeint button is added or removed depending on whether
		// OpenFeint is enabled...
		MenuItem feintItem = menu.findItem(MENU_OPENFEINT);
		// Runs before each showing of the menu, so a change in OpenFeint status since creation
		// adds or drops the item.
		if (feintItem == null)
		{
			if (ATiltSocialSupport.isFeintEnabled())
			{
				menu.add(0, MENU_OPENFEINT, 0, R.string.openfeint_button_label);
			}
		}
		else
		{
			if (!ATiltSocialSupport.isFeintEnabled())
			{
				menu.removeItem(MENU_OPENFEINT);
			}			
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	    // Settings opens on top without finishing this activity, so the user returns to the same
	    // page.
	    case MENU_SETTINGS:
			// Go to the settings activity...
			Intent i = new Intent(ATiltHowToPlayActivity.this, ATiltSettingsActivity.class);
			startActivity(i);
			
			return true;
			
		case MENU_OPENFEINT:
			Dashboard.open();
			return true;
	    }
	    
	    // Unhandled items return false so the platform can process them.
	    return false;
	} 
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	// Refresh the OpenFeint status.
    	ATiltSocialSupport.checkFeintStatus(this);
    }	
}
