/*
 * Shows a fixed common-issues screen with no title bar, installing the app's uncaught-exception
 * handler first; the window feature is requested before setContentView, as the framework requires.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class ATiltCommonIssuesActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ATiltUncaughtExceptionHandler.registerHandler(this);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.common_issues_activity_layout);
	}
}
