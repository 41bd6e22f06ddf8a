/*
 * Shows Facebook login state and, once logged in, the user's name and picture plus a prompt to
 * like a page, which unlocks bonus maps. UiLifecycleHelper receives every lifecycle callback and
 * reports session changes to onSessionStateChange, while onResume checks the active session
 * itself; both paths end in updateFacebookState. That method picks one of three display states
 * kept in m_displayStatus. The callbacks of its asynchronous user-info queries check that status,
 * so a late answer does not switch the closed layout back to the profile. m_likesPage starts from
 * the stored flag and turns true once a query reports the like.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

import java.util.Arrays;

public class ATiltFacebookLoginFragment extends Fragment {

	/**
	 * Values for m_displayStatus, recording which of the three layouts the show*State methods last
	 * applied.
	 */
	private static final int STATUS_SESSION_CLOSED = 0;
	private static final int STATUS_PROFILE_LOADING = 1;
	private static final int STATUS_PROFILE_VISIBLE = 2;
	
	private UiLifecycleHelper m_facebookUiLifecycleHelper;
	/**
	 * Starts from the stored like flag; this class only ever sets it to true, which hides the like
	 * prompt and changes the maps-menu banner.
	 */
	private boolean m_likesPage;
	private int m_displayStatus;
	private LinearLayout m_sessionClosedLayout;
	private LinearLayout m_sessionOpenLayout;
	private LinearLayout m_textBannerView;
	private ImageView m_standardBannerView;
	private TextView m_titleTextView;
	private TextView m_profileNameTextView;
	private ProfilePictureView m_profilePictureView;
	private LinearLayout m_profileDetailsLayout;
	private ProgressBar m_profileDetailsProgressBar;
	private Button m_likeButton;
	private LinearLayout m_likeLayout;
	/**
	 * Read from the hosting activity's intent in onCreateView; defaults to LAUNCH_MODE_TITLE_MENU
	 * when absent.
	 */
	private int m_launchMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Activity parentActivity = getActivity();
		// Starts closed; onResume, which runs after the views exist, then moves to the real state.
		m_displayStatus = STATUS_SESSION_CLOSED;
		m_likesPage = ATiltFacebookSupport.getLikesPage(parentActivity);
		m_facebookUiLifecycleHelper = new UiLifecycleHelper(parentActivity, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
			}
		});
		// The helper is given the saved state here, and each lifecycle override below forwards its
		// event to it as well.
		m_facebookUiLifecycleHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// For scenarios where the main activity is launched and user
		// session is not null, the session state change notification
		// may not be triggered. Trigger it if it's open/closed.
		m_facebookUiLifecycleHelper.onResume();
		Session session = Session.getActiveSession();
		// forceQuery is false, so cached uid and name are shown directly when both are present
		// instead of querying on every resume.
		updateFacebookState(session, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the helper finish a login started by the LoginButton, whose result comes back to
		// this fragment because of setFragment(this).
		m_facebookUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		m_facebookUiLifecycleHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_facebookUiLifecycleHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_facebookUiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.facebook_login_fragment_layout, container, false);
		m_sessionClosedLayout = (LinearLayout)view.findViewById(R.id.facebookSessionClosedLayout);
		m_sessionOpenLayout = (LinearLayout)view.findViewById(R.id.facebookSessionOpenLayout);
		m_textBannerView = (LinearLayout)view.findViewById(R.id.facebookLoginTextBannerView);
		m_standardBannerView = (ImageView)view.findViewById(R.id.facebookLoginStandardBannerView);
		m_titleTextView = (TextView)view.findViewById(R.id.facebookLoginTitleTextView);
		m_profileNameTextView = (TextView)view.findViewById(R.id.facebookProfileNameText);
		m_profilePictureView = (ProfilePictureView)view.findViewById(R.id.facebookProfilePicture);
		m_profileDetailsLayout = (LinearLayout)view.findViewById(R.id.facebookProfileDetailsLayout);
		m_profileDetailsProgressBar = (ProgressBar)view.findViewById(R.id.facebookProfileDetailsProgressBar);
		m_likeButton = (Button)view.findViewById(R.id.facebookLikeButton);
		m_likeLayout = (LinearLayout)view.findViewById(R.id.facebookLikeLayout);

        m_profilePictureView.setCropped(true);

		// Set up the login button
		LoginButton authButton = (LoginButton) view.findViewById(R.id.facebookLoginButton);
		// Binds the button to this fragment so the login activity's result arrives in this
		// fragment's onActivityResult.
		authButton.setFragment(this);
		authButton.setReadPermissions(Arrays.asList("user_friends"));
		
		m_likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onLikeButtonClicked();
			}
		});
		
		Intent intent = getActivity().getIntent();
		m_launchMode = intent.getIntExtra(ATiltFacebookLoginActivity.LAUNCH_MODE_KEY,
				ATiltFacebookLoginActivity.LAUNCH_MODE_TITLE_MENU);
		// Maps-menu and view-scores launches show the text banner, whose wording setBannerTextView
		// fills; a title-menu launch shows the image banner.
		if (m_launchMode == ATiltFacebookLoginActivity.LAUNCH_MODE_MAPS_MENU
				|| m_launchMode == ATiltFacebookLoginActivity.LAUNCH_MODE_VIEW_SCORES) {
			m_standardBannerView.setVisibility(View.GONE);
			m_textBannerView.setVisibility(View.VISIBLE);
		} else {
			m_standardBannerView.setVisibility(View.VISIBLE);
			m_textBannerView.setVisibility(View.GONE);
		}
		// The open layout stays hidden until updateFacebookState picks a state.
		m_sessionOpenLayout.setVisibility(View.GONE);
		
		return view;
	}
	
	private void onLikeButtonClicked() {
		showFacebookPage();
	}
	
	private void showFacebookPage() {
		final Activity parentActivity = getActivity();
		// getPackageInfo throws when the Facebook app is not installed, which sends control to the
		// browser URL in the catch block; a failure to start the app intent lands there too.
		try {
			// If Facebook app is on the device, pop it up...
			parentActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
			parentActivity.startActivity(i);
		}
		catch (Exception e) {
			// ...otherwise launch Internet browser
			final Intent i = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://www.facebook.com/example-page"));
			parentActivity.startActivity(i);
		}
	}
	
	/**
	 * For the maps menu: a known like shows the unlock confirmation whatever the login state;
	 * logged out shows the locked message; logged in without a like shows the locked message and
	 * the like-us line joined by a newline. Every other launch mode only reflects login.
	 */
	private void setBannerTextView(boolean facebookLoggedIn) {
		if (m_launchMode == ATiltFacebookLoginActivity.LAUNCH_MODE_MAPS_MENU) {
			if (m_likesPage == true) {
				m_titleTextView.setText(R.string.registration_unlock_key_correct);
			} else if (facebookLoggedIn == false) {
				m_titleTextView.setText(R.string.registration_bonus_maps_are_locked);
			} else {
				final Resources resources = getResources();
				String tiltSaysString = resources.getString(R.string.registration_bonus_maps_are_locked);
				String unlockString = resources.getString(R.string.registration_bonus_maps_like_us);
				m_titleTextView.setText(tiltSaysString + "\n" + unlockString);
			}
		} else {
			if (facebookLoggedIn == false) {
				m_titleTextView.setText(R.string.social_log_in_to_see_scores);
			} else {
				m_titleTextView.setText(R.string.social_scores_enabled);
			}
		}
	}
	
	/**
	 * A null or closed session shows the login layout. An open session with forceQuery set, or
	 * with no cached uid or name, shows a spinner and queries, switching to the profile only if
	 * still loading when the answer comes. Otherwise the cached values show at once, and if no
	 * like is known yet a background query refreshes the like and corrects name or picture.
	 */
	private void updateFacebookState(Session session, boolean forceQuery) {
	    if (session != null && session.isOpened()) {
	        // Content is visible if the session is open. Show the user's
	        // name or profile picture if they've already been loaded,
	        // otherwise just show a spinner while information is loading.
	    	setBannerTextView(true);
	        String userId = ATiltFacebookSupport.getUID();
	        final String currentUid = userId;
	        String name = ATiltFacebookSupport.getName();
	        final String currentName = name;
	        if (forceQuery == true || userId == null || name == null) {
	            showProfileLoadingState();
				// Resolved now, so the callback does not call getActivity() when it runs later.
				final Context applicationContext = getActivity().getApplicationContext();
	            ATiltFacebookSupport.runUserInfoQuery(session, 
	            		new ATiltFacebookSupport.UserInfoCallback() {
	            	public void onResponseReceived(String uid, String name, boolean likesPage) {
	    				// A reported like is stored and unlocks bonus maps through
	    				// ATiltRegistrationActivity; a false report never clears a stored like.
	    				if (likesPage) {
	    					m_likesPage = true;
	    					ATiltFacebookSupport.setLikesPage(applicationContext, true);
	    					ATiltRegistrationActivity.setBonusMapsUnlocked(applicationContext, true);
							setBannerTextView(true);
	    				}
	            		if (name != null && uid != null) {
	            			// Leaves the spinner only while still loading; if the session closed
	            			// meanwhile, the closed layout stays.
	            			if (m_displayStatus == STATUS_PROFILE_LOADING) {
	            				m_profileNameTextView.setText(name);
	            				m_profilePictureView.setProfileId(uid);
	            				showProfileVisibleState();
	            			}
	            		}
	            	}
	            });
	        } else {
	            m_profileNameTextView.setText(name);
	            m_profilePictureView.setProfileId(userId);
	            showProfileVisibleState();
				// Once a like is known, resuming runs no further query.
				if (m_likesPage == false) {
					final Context applicationContext = getActivity().getApplicationContext();
		            ATiltFacebookSupport.runUserInfoQuery(session, 
		            		new ATiltFacebookSupport.UserInfoCallback() {
		            	public void onResponseReceived(String uid, String name, boolean likesPage) {
		    				if (likesPage) {
		    					m_likesPage = true;
		    					ATiltFacebookSupport.setLikesPage(applicationContext, true);
		    					ATiltRegistrationActivity.setBonusMapsUnlocked(applicationContext, true);
								setBannerTextView(true);
		    				}
		            		if (name != null && uid != null) {
		            			// If detected values were different from what we
		            			// thought they were, correct it.
		            			if (name.equals(currentName) == false) {
		            				m_profileNameTextView.setText(name);
		            			}
		            			if (uid.equals(currentUid) == false) {
		            				m_profilePictureView.setProfileId(uid);
		            			}
		            		}
		            		// Re-applied so the like prompt hides when the like has just arrived;
		            		// a closed state is left alone.
		            		if (m_displayStatus == STATUS_PROFILE_LOADING
		            				|| m_displayStatus == STATUS_PROFILE_VISIBLE) {
		            			showProfileVisibleState();
		            		}
		            	}
		            });
				}
	        }
	    } else {
	    	setBannerTextView(false);
	        showSessionClosedState();
	    }
	}

	/**
	 * Forces a fresh query so the shown profile comes from the new session rather than the cache;
	 * scores are submitted only when the session is open.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		ATiltFacebookSupport.onSessionStateChange(getActivity(), session, state, exception);
		updateFacebookState(session, true);
		if (session != null && session.isOpened()) {
			// The cast requires the application object to be an ATiltApplication.
			ATiltApplication application = (ATiltApplication)getActivity().getApplicationContext();
			ATiltSocialManager socialManager = application.getSocialManager();
			socialManager.submitScores(false);
		}
	}
	
	private void showSessionClosedState() {
		m_displayStatus = STATUS_SESSION_CLOSED;
		m_sessionOpenLayout.setVisibility(View.GONE);
		m_sessionClosedLayout.setVisibility(View.VISIBLE);
	}
	
	private void showProfileLoadingState() {
		m_displayStatus = STATUS_PROFILE_LOADING;
		m_sessionClosedLayout.setVisibility(View.GONE);
		m_sessionOpenLayout.setVisibility(View.VISIBLE);
		m_profileDetailsProgressBar.setVisibility(View.VISIBLE);
		// INVISIBLE, unlike GONE, keeps the details' space in the layout while the spinner shows.
		m_profileDetailsLayout.setVisibility(View.INVISIBLE);
        m_likeLayout.setVisibility(View.GONE);
	}
	
	private void showProfileVisibleState() {
		m_displayStatus = STATUS_PROFILE_VISIBLE;
		m_sessionClosedLayout.setVisibility(View.GONE);
		m_sessionOpenLayout.setVisibility(View.VISIBLE);
		m_profileDetailsProgressBar.setVisibility(View.INVISIBLE);
    	m_profileDetailsLayout.setVisibility(View.VISIBLE);
		// The like prompt shows only until the like is known.
		if (m_likesPage == true) {
	        m_likeLayout.setVisibility(View.GONE);
		} else {
	        m_likeLayout.setVisibility(View.VISIBLE);
		}
	}
}
