/*
 * Hosts the Facebook login fragment full-screen with no title bar. Callers put one of the
 * LAUNCH_MODE values in the intent under LAUNCH_MODE_KEY, and the fragment reads it to pick its
 * banner and text.
 */
package com.dalrador.android.atilt;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public class ATiltFacebookLoginActivity extends FragmentActivity {
	/**
	 * Intent extra key; when the extra is missing, the fragment treats the launch as
	 * LAUNCH_MODE_TITLE_MENU.
	 */
	public static final String LAUNCH_MODE_KEY = "LaunchMode";
	public static final int LAUNCH_MODE_TITLE_MENU = 0;
	public static final int LAUNCH_MODE_MAPS_MENU = 1;
	public static final int LAUNCH_MODE_VIEW_SCORES = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ATiltUncaughtExceptionHandler.registerHandler(this);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// On recreation the fragment manager has already restored the fragment, so it is only
		// looked up; adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// Add the fragment on initial activity setup
			m_loginFragment = new ATiltFacebookLoginFragment();
			getSupportFragmentManager()
			.beginTransaction()
			.add(android.R.id.content, m_loginFragment)
			.commit();
		} else {
			// Or set the fragment from restored state info
			m_loginFragment = (ATiltFacebookLoginFragment)
			getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}
	
	private ATiltFacebookLoginFragment m_loginFragment;
}
