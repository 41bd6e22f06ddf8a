/*
 * Shows an OpenFeint opt-in dialog each time this activity starts. Choosing enable or disable
 * tells OpenFeint the choice, saves it through ATiltSocialSupport and finishes the activity.
 * Cancelling only finishes the activity, without telling OpenFeint or saving a choice. Shown
 * dialogs are tracked so that onStop can dismiss any still open and the activity does not leave
 * dialog windows behind when it stops.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;

public class ATiltOpenFeintCustomFlow extends Activity {
	
	/**
	 * Dialogs currently shown; a button click removes its own dialog, and onStop dismisses and
	 * clears the rest.
	 */
	public ArrayList<AlertDialog> m_alertDialogs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ATiltUncaughtExceptionHandler.registerHandler(this);
       	// Must come before any content is set; this activity sets no layout and shows only the
       	// dialog.
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
       	m_alertDialogs = new ArrayList<AlertDialog>();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so after a stop, whose dialog onStop dismissed, a fresh dialog is
		// shown.
		showFeintSplash();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		for (int i = 0, limit = m_alertDialogs.size() ; i < limit ; ++i) {
			m_alertDialogs.get(i).dismiss();
		}
		m_alertDialogs.clear();
	}
	
	public void showFeintSplash() {
		
		DialogInterface.OnClickListener enableFeintListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				OpenFeint.userApprovedFeint();
				ATiltSocialSupport.setFeintIntroAllowed(ATiltOpenFeintCustomFlow.this, true);
				m_alertDialogs.remove(dialog);
				finish();
			}
		};
		
		DialogInterface.OnClickListener dontUseFeintListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				OpenFeint.userDeclinedFeint();
				ATiltSocialSupport.setFeintIntroAllowed(ATiltOpenFeintCustomFlow.this, false);
				m_alertDialogs.remove(dialog);
				finish();
			}
		};
		
		// Back-key cancel records nothing; the dialog stays in m_alertDialogs until onStop clears
		// it.
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.openfeint_splash_title);
		builder.setIcon(R.drawable.openfeint_icon_small);
		builder.setMessage(R.string.openfeint_splash_body);
		builder.setPositiveButton(R.string.openfeint_splash_enable_button, enableFeintListener);
		builder.setNegativeButton(R.string.openfeint_splash_disable_button, dontUseFeintListener);
		builder.setOnCancelListener(onCancelListener);
		m_alertDialogs.add(builder.show());
		
	}

}
