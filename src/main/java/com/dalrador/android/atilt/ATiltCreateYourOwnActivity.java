/*
 * Screen with no title bar that shows this device's stored phone identifier, creating one on first
 * use; each resume runs the social status check.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class ATiltCreateYourOwnActivity extends Activity {
    /** Called when the activity is first created. */
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ATiltUncaughtExceptionHandler.registerHandler(this);
        
        // Remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must follow requestWindowFeature, because the platform rejects window features once
        // content is set.
        setContentView(R.layout.create_your_own_activity_layout);
        
        TextView idDisplay = (TextView)findViewById(R.id.createYourOwnPhoneIdTextView);
        // Passing false reuses the saved id, so the shown value stays the same unless another
        // caller forces a new one.
        idDisplay.setText(ATiltApplication.getPhoneId(this, false));
    }

	@Override
	protected void onResume() {
    	super.onResume();
    	
		// Check the Feint status
		ATiltSocialSupport.checkFeintStatus(this);
	}
}
