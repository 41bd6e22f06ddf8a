/*
 * Shows a note screen with two choices: dismiss it, or open a store listing for another app. On
 * creation it records a flag in shared preferences saying the note was shown. Skip only finishes
 * the activity. Try it launches a view intent for a market URI and leaves this activity open
 * behind it.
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

public class CategoricalActivity extends Activity
{   
    protected Button m_skipButton;
    protected Button m_tryItButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ATiltUncaughtExceptionHandler.registerHandler(this);
        
        // The framework requires window features to be requested before setContentView, so this
        // order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.categorical_activity_layout);
        
        // The flag is written as soon as the screen is created, so it is set even if the user
        // never taps either button.
        setHasShownCategoricalNote(true);
        
        m_skipButton = (Button)findViewById(R.id.fourDaysActivitySkipButton);
        m_tryItButton = (Button)findViewById(R.id.fourDaysActivityTryItButton);
        
        m_skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CategoricalActivity.this.finish();
            }
        });

        m_tryItButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity( new Intent( Intent.ACTION_VIEW, 
                               Uri.parse( "market://details?id=com.fridgecatsw.categorical.free") ) );
            }
        });
    }
    
    private void setHasShownCategoricalNote(boolean hasShown)
    {
        // The file name and key must match whatever reads this flag elsewhere, or the shown state
        // will not be found.
        SharedPreferences sharedPrefs = getSharedPreferences("ApplicationInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putBoolean("HasShownCategoricalNote", hasShown);
        // commit writes synchronously before returning, so the flag is stored by the time the
        // buttons are usable.
        editor.commit();
    }
}
