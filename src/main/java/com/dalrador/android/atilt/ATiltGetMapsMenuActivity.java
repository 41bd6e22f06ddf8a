package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ATiltGetMapsMenuActivity extends Activity 
{	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // Registered first, so a crash anywhere in the rest of onCreate is handled too.
	    ATiltUncaughtExceptionHandler.registerHandler(this);
	    
	    // Must come before setContentView, because requestWindowFeature throws once content has
	    // been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    // Set the view defined in XML as this activity's main content and
	    // initialise clickable gubbins...
	    setContentView(R.layout.get_maps_menu_activity_layout);

	    // These ids must exist in the layout; otherwise findViewById returns null and
	    // setOnClickListener throws.
	    Button featuredMapsButton = (Button) findViewById(R.id.get_maps_menu_featured_button);
	    Button downloadKeyButton = (Button) findViewById(R.id.get_maps_menu_download_key_button);
	    Button createMapsButton = (Button) findViewById(R.id.get_maps_menu_create_your_own_button);
	    
	    featuredMapsButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v) 
			{
				// Go to the featured maps activity...
				Intent i = new Intent(ATiltGetMapsMenuActivity.this, ATiltFeaturedMapsActivity.class);
				startActivity(i);
			}
	    });

	    downloadKeyButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v) 
			{
				// Go to the download key activity...
				Intent i = new Intent(ATiltGetMapsMenuActivity.this, ATiltDownloadKeyActivity.class);
				startActivity(i);
			}
	    });
	    
	    createMapsButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v) 
			{
				// Go to the create your own activity...
				Intent i = new Intent(ATiltGetMapsMenuActivity.this, ATiltCreateYourOwnActivity.class);
				startActivity(i);
			}
	    });
	}
	
    @Override
    protected void onResume() 
    {
    	// Rechecked on every resume, since the status may change while another activity is in
    	// front.
    	super.onResume();
    	
    	// Refresh the OpenFeint status.
    	ATiltSocialSupport.checkFeintStatus(this);
    }
}
