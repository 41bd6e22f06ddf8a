/*
 * Asks the user to log in to Facebook and, as soon as a session is open, finishes with RESULT_OK,
 * returning the notification request id it was started with. The id comes from the launch intent's
 * "FacebookNotificationRequestId" extra, or from saved state after recreation, and is written back
 * to saved state so it survives. Session changes reach updateFacebookState both through the
 * UiLifecycleHelper callback and from onResume, so an already open session finishes the activity
 * right away.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

public class ATiltFacebookNotificationLoginActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ATiltUncaughtExceptionHandler.registerHandler(this);
		
		m_facebookUiLifecycleHelper = new UiLifecycleHelper(
				this, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
			}
		});
		m_facebookUiLifecycleHelper.onCreate(savedInstanceState);

		setContentView(R.layout.facebook_notification_login_layout);
		// Saved state is preferred over the intent, so a recreated activity keeps the id written
		// in onSaveInstanceState.
		if (savedInstanceState != null) {
			m_requestId = savedInstanceState.getString("FacebookNotificationRequestId");
		} else {
			m_requestId = getRequestId();
		}
		m_loginButton = (LoginButton)findViewById(R.id.facebookNotificationLoginButton);
	}
	
	private String getRequestId() {
		// Stays null when there is no intent or no extra, and that null is then sent back in the
		// result.
		String result = null;
		Intent intent = getIntent();
		if (intent != null) {
			result = intent.getStringExtra("FacebookNotificationRequestId");
		}
		return result;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is forwarded to both the helper and the login button.
        m_facebookUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
        m_loginButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

		// For scenarios where the main activity is launched and user
		// session is not null, the session state change notification
		// may not be triggered. Trigger it if it's open/closed.
        m_facebookUiLifecycleHelper.onResume();
		Session session = Session.getActiveSession();
		updateFacebookState(session);
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_facebookUiLifecycleHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        m_facebookUiLifecycleHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_facebookUiLifecycleHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_facebookUiLifecycleHelper.onSaveInstanceState(outState);
        outState.putString("FacebookNotificationRequestId", m_requestId);
    }
    
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		ATiltFacebookSupport.onSessionStateChange(this, session, state, exception);
		updateFacebookState(session);
	}
	
	private void updateFacebookState(Session session) {
	    // A null or closed session leaves the screen open so the user can log in.
	    if (session != null && session.isOpened()) {
	    	launchNotificationActivity();
	    }
	 }
	 
	 private void launchNotificationActivity() {
		// The caller gets the request id back under the same extra key it used at launch.
		final Intent resultIntent = new Intent();
		resultIntent.putExtra("FacebookNotificationRequestId",
				m_requestId);
		setResult(RESULT_OK, resultIntent);
		finish();
	 }

	 private String m_requestId;
	 private UiLifecycleHelper m_facebookUiLifecycleHelper;
	 private LoginButton m_loginButton;
}
