/*
 * Runs the More menu screen. In the full version it hides the upgrade and ad-notice rows. The
 * sign-up button opens the registration screen. The privacy-policy button shows the policy through
 * ATiltRegistrationActivity.showPrivacyPolicy, which is handed m_alertDialogs; onStop dismisses
 * whatever that list holds and empties it.
 */
package com.dalrador.android.atilt;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

/**
 * The "More" menu of the title screen: sign up and the privacy policy. The upgrade and ad notice
 * rows belong to the lite version only.
 */
public class ATiltMoreMenuActivity extends Activity {

	/**
	 * Passed to showPrivacyPolicy on each click and emptied in onStop.
	 */
	private ArrayList<AlertDialog> m_alertDialogs = new ArrayList<AlertDialog>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ATiltUncaughtExceptionHandler.registerHandler(this);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_menu_activity_layout);

		// Hiding the two lite-only rows with their spacers as GONE also drops the space they would
		// take.
		if (!ATiltApplication.isLiteVersion()) {
			int[] liteOnlyIds = { R.id.moreMenuUpgradeSpacer, R.id.moreMenuUpgradeLayout,
					R.id.moreMenuAdNoticeSpacer, R.id.moreMenuAdNoticeLayout };
			for (int id : liteOnlyIds) {
				findViewById(id).setVisibility(View.GONE);
			}
		}

		Button signUpButton = (Button)findViewById(R.id.more_menu_sign_up_button);
		Button privacyPolicyButton = (Button)findViewById(R.id.more_menu_privacy_policy_button);

		signUpButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ATiltMoreMenuActivity.this, ATiltRegistrationActivity.class);
				startActivity(i);
			}
		});

		privacyPolicyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ATiltRegistrationActivity.showPrivacyPolicy(ATiltMoreMenuActivity.this, m_alertDialogs);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ATiltSocialSupport.checkFeintStatus(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each dialog is dismissed before the list is cleared, so a later click starts with an
		// empty list.
		for (AlertDialog dialog : m_alertDialogs) {
			dialog.dismiss();
		}
		m_alertDialogs.clear();
	}
}
