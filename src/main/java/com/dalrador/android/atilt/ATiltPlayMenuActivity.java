/*
 * Shows the play menu and sends each of its four buttons to its own activity: built-in maps,
 * downloaded maps, your maps and how to play. When the menu is created it asks the application
 * object to show its changelog and, in the full version only, a rating reminder. It checks the
 * OpenFeint status on every resume.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

public class ATiltPlayMenuActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ATiltUncaughtExceptionHandler.registerHandler(this);
       	// Must be called before setContentView.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play_menu_activity_layout);

		((ATiltApplication)this.getApplicationContext()).displayChangelog(this);
		
		// The rating reminder is shown only in the full version.
		if (!ATiltApplication.isLiteVersion()) {
			((ATiltApplication)this.getApplicationContext()).displayRatingReminder(this);
		}
		
		Button builtInMapsButton = (Button)findViewById(R.id.play_menu_built_in_button);
		Button downloadedMapsButton = (Button)findViewById(R.id.play_menu_downloaded_maps_button);
		Button yourMapsButton = (Button)findViewById(R.id.play_menu_your_maps_button);
		Button howToPlayButton = (Button)findViewById(R.id.play_menu_how_to_play_button);
		
		builtInMapsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ATiltPlayMenuActivity.this, ATiltBuiltInMapsMenuActivity.class);
				ATiltPlayMenuActivity.this.startActivity(i);
			}
		});
		
		downloadedMapsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ATiltPlayMenuActivity.this, ATiltDownloadedMapsActivity.class);
				ATiltPlayMenuActivity.this.startActivity(i);
			}
		});
		
		yourMapsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ATiltPlayMenuActivity.this, ATiltYourMapsActivity.class);
				ATiltPlayMenuActivity.this.startActivity(i);
			}
		});
		
		howToPlayButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ATiltPlayMenuActivity.this, ATiltHowToPlayActivity.class);
				ATiltPlayMenuActivity.this.startActivity(i);
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on each resume, including the return from a child activity.
		ATiltSocialSupport.checkFeintStatus(this);
	}
	
}
