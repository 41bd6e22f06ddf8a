package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Menu of built-in map sets. Each button starts a query on the application's shared query manager,
 * then opens the map launcher.
 */
public class ATiltBuiltInMapsMenuActivity extends Activity {
    /** Called when the activity is first created. */
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ATiltUncaughtExceptionHandler.registerHandler(this);
        
        // Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.built_in_maps_menu_activity_layout);
        
        Button veryEasyButton = (Button)findViewById(R.id.built_in_maps_menu_very_easy_button);
        Button easyButton = (Button)findViewById(R.id.built_in_maps_menu_easy_button);
        Button mediumButton = (Button)findViewById(R.id.built_in_maps_menu_medium_button);
        Button difficultButton = (Button)findViewById(R.id.built_in_maps_menu_difficult_button);
        Button mazesButton = (Button)findViewById(R.id.built_in_maps_menu_mazes_button);
        Button bonusButton = (Button)findViewById(R.id.built_in_maps_menu_bonus_button);
        
        veryEasyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Very easy queries set 5, not 0. The set numbers do not follow the order of the
				// buttons.
				getQueryManager().queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_VERY_EASY);
				
				// Go to the map launcher immediately
				Intent i = new Intent(ATiltBuiltInMapsMenuActivity.this, ATiltMapLauncherActivity.class);
			    startActivity(i);
			}
		});

        easyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getQueryManager().queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_EASY);
				
				// Go to the map launcher immediately
				Intent i = new Intent(ATiltBuiltInMapsMenuActivity.this, ATiltMapLauncherActivity.class);
			    startActivity(i);
			}
		});
        
        mediumButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getQueryManager().queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_MEDIUM);
				
				// Go to the map launcher immediately
				Intent i = new Intent(ATiltBuiltInMapsMenuActivity.this, ATiltMapLauncherActivity.class);
			    startActivity(i);
			}
		});
        
        difficultButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getQueryManager().queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_DIFFICULT);
				
				// Go to the map launcher immediately
				Intent i = new Intent(ATiltBuiltInMapsMenuActivity.this, ATiltMapLauncherActivity.class);
			    startActivity(i);
			}
		});
        
        mazesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getQueryManager().queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_MAZES);
				
				// Go to the map launcher immediately
				Intent i = new Intent(ATiltBuiltInMapsMenuActivity.this, ATiltMapLauncherActivity.class);
			    startActivity(i);
			}
		});
        
        bonusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i;
				
				// Only launch the map layer if the registration data is valid (otherwise open activity to register)
				if (ATiltRegistrationActivity.areBonusMapsUnlocked(ATiltBuiltInMapsMenuActivity.this)) {
					// Now query for the maps
					getQueryManager().queryBuiltInMaps(4);
					
					// Go to the map launcher immediately
					i = new Intent(ATiltBuiltInMapsMenuActivity.this, ATiltMapLauncherActivity.class);
				} else {
					// Go to the registration menu and tell the user to register
					i = new Intent(ATiltBuiltInMapsMenuActivity.this, ATiltRegistrationActivity.class);
					i.putExtra("LaunchMode", 1);
				}
			    startActivity(i);
			}
		});
    }

    @Override
	protected void onResume() {
    	super.onResume();
    	
		// Check the Feint status
		ATiltSocialSupport.checkFeintStatus(this);
	}

	@Override
    protected void onStart() {
		super.onStart();
		
		// Make sure the built-in map set is current
		ATiltApplication.checkBuiltInMapsVersion(this);
	}

    /**
     * The cast requires the manifest to declare ATiltApplication as the application class.
     * Otherwise it throws ClassCastException.
     */
    private ATiltQueryManager getQueryManager() {
    	return ((ATiltApplication)getApplicationContext()).getQueryManager();
    }
}
