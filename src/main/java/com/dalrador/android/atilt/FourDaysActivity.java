/*
 * Shows a title-less promotional screen with two buttons: skip closes the activity, and try-it
 * fires a view intent for a market details URI. Opening the screen marks in private shared
 * preferences that the note was shown, so the mark is set even if the user leaves at once.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class FourDaysActivity extends Activity
{
	protected Button m_skipButton;
	protected Button m_tryItButton;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Registered before any layout work, so the rest of onCreate runs with it in place.
		ATiltUncaughtExceptionHandler.registerHandler( this );
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.four_days_activity_layout );
		
		setHasShownFourDaysNote( true );
		
		m_skipButton = (Button) findViewById( R.id.fourDaysActivitySkipButton );
		m_tryItButton = (Button) findViewById( R.id.fourDaysActivityTryItButton );
		
		m_skipButton.setOnClickListener( new View.OnClickListener()
		{ 
			@Override
			public void onClick( View theView )
			{
				finish();
			}
		} );
		
		m_tryItButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View theView )
			{
				startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.fridgecatsw.fourdays" ) ) );
			}
		} );
	}
	
	private void setHasShownFourDaysNote( boolean hasShownNote )
	{
		SharedPreferences sharedPrefs = getSharedPreferences( "ApplicationInfo", MODE_PRIVATE );
		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		sharedPrefsEditor.putBoolean( "HasShownCategoricalNote", hasShownNote );
		// commit writes synchronously, so the flag is stored before the buttons are wired up.
		sharedPrefsEditor.commit();
	}
}
