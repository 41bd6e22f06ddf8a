/*
 * Runs the problem-report screen. Three buttons send general feedback, send the saved error logs,
 * or clear those logs, and both sending paths go through one email-chooser helper. An options menu
 * item regenerates the phone id after a confirmation dialog. Every alert dialog shown is added to
 * m_alertDialogs and removed again by its own button listener, so onStop can dismiss whatever is
 * still open. The error-log sections are shown or hidden from the saved log count, once at
 * creation and again after the logs are cleared.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ATiltReportProblemActivity extends Activity {
	
	/**
	 * Dialogs currently on screen. Each dialog's button listener removes its own entry, and onStop
	 * dismisses and clears whatever remains so no dialog outlives the visible activity.
	 */
	public ArrayList<AlertDialog> m_alertDialogs;
	
	private static final int MENU_GENERATE_NEW_PHONE_ID = Menu.FIRST;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
		// Register exception handler
		ATiltUncaughtExceptionHandler.registerHandler( this );

		// Prepare window
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// Must come after requestWindowFeature, because Android requires window features to be
		// requested before any content is set.
		setContentView( R.layout.report_problem_activity_layout );
		
		// Prepare list of alert dialogs open
		m_alertDialogs = new ArrayList<AlertDialog>();
		
		// Hook up button listeners for all the buttons
		Button emailButton;
		Button sendLogsButton;
		Button clearLogsButton;
		
		// These lookups only find the buttons because setContentView has already inflated the
		// layout; before that they would return null.
		emailButton = (Button)findViewById( R.id.report_problem_email_button );
		sendLogsButton = (Button)findViewById( R.id.report_problem_send_error_logs_button );
		clearLogsButton = (Button)findViewById( R.id.report_problem_clear_error_logs_button );
		
		emailButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick( View view ) {
					sendFeedback();
				}
			}
		);

		sendLogsButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick( View view ) {
					sendErrorLogs();
				}
			}
		);

		clearLogsButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick( View view ) {
					clearErrorLogs();
				}
			}
		);
		
		// Make sure error log sections are hidden if no error logs
		updateMenuItems();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to the foreground, including coming back from the email chooser,
		// not only after onCreate.
		ATiltSocialSupport.checkFeintStatus( this );
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Dismiss any alert dialogs that may be open
		int i;
		// Dismissing a dialog does not call its positive or negative click listeners, so the list
		// is not changed while this loop runs; clear() then empties it.
		int limit = m_alertDialogs.size();
		for( i = 0; i < limit; ++i ) {
			AlertDialog alertDialog = m_alertDialogs.get( i );
			alertDialog.dismiss();
		}
		m_alertDialogs.clear();
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );
		
		// The item id is the constant that onOptionsItemSelected switches on.
		menu.add( 0, MENU_GENERATE_NEW_PHONE_ID, 0, R.string.report_problem_generate_new_phone_id_generate );
		
		return( true );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result;
		
		// Handle menu selection.
		switch( item.getItemId() ) {
			
			case MENU_GENERATE_NEW_PHONE_ID:
				confirmNewPhoneId();
				result = true;
				break;
				
			default:
				// Returning false leaves any unrecognised item for the framework to handle.
				result = false;
				break;
		}
		
		return( result );
	}
	
	/**
	 * This is step one of a two-step flow: OK calls generateNewPhoneId, which shows a second
	 * dialog with the result, while Cancel only drops the dialog from the tracking list.
	 */
	private void confirmNewPhoneId() {
		// Prepare parameters for both branches of confirmation result.
		OnClickListener okClickListener = new OnClickListener() {
			public void onClick( DialogInterface dialog, int id ) {
				
				// Call phone id generation code
				generateNewPhoneId();
				
				// Remove self from parent's list
				m_alertDialogs.remove( dialog );
			}
		};
		
		OnClickListener cancelClickListener = new OnClickListener() {
			public void onClick( DialogInterface dialog, int id ) {
				
				// Remove self from parent's list
				m_alertDialogs.remove( dialog );
			}
		};
	
		// Confirm if user wants to continue
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.report_problem_generate_new_phone_id );
		builder.setIcon( R.drawable.atilt_a_logo );
		builder.setMessage( R.string.report_problem_generate_new_phone_id_confirmation );
		builder.setPositiveButton( R.string.general_ok, okClickListener );
		builder.setNegativeButton( R.string.general_cancel, cancelClickListener );
		// show() builds and displays the dialog in one call; the returned dialog is tracked so
		// onStop can dismiss it if the user leaves first.
		AlertDialog alertDialog = builder.show();
		m_alertDialogs.add( alertDialog );
	}
	
	private void generateNewPhoneId() {
		String newPhoneId;
		
		// Force creation of new phone id
		newPhoneId = ATiltApplication.getPhoneId( this, true );

		// Prepare button listener
		OnClickListener okClickListener = new OnClickListener() {
			public void onClick( DialogInterface dialog, int id ) {
				
				// Remove this dialog from parent's list of open alert dialogs
				m_alertDialogs.remove( dialog );
			}
		};

		// Construct alert dialog body
		String alertBody = "" + getResources().getString( R.string.report_problem_generate_new_phone_id_your_new_id ) + "\n\n";
		// The message has three parts separated by blank lines: the intro text, the new id on its
		// own, and then the request to update.
		alertBody += newPhoneId + "\n\n";
		alertBody += getResources().getString( R.string.report_problem_generate_new_phone_id_please_update );
		
		// Create and display alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.report_problem_generate_new_phone_id );
		builder.setIcon( R.drawable.atilt_a_logo );
		builder.setMessage( alertBody );
		builder.setPositiveButton( R.string.general_ok, okClickListener );
		AlertDialog alertDialog = builder.show();
		m_alertDialogs.add( alertDialog );
	}
	
	/**
	 * Changes layout visibility, not the options menu. With zero logs both log tables are GONE.
	 * Otherwise both are VISIBLE and the explanation gets the count appended; for example, 3 logs
	 * gives the explanation text followed by " 3".
	 */
	private void updateMenuItems() {
		// If no error logs saved, hide error log sections
		int numErrorLogs = ATiltUncaughtExceptionHandler.getNumErrorLogs( this );

		// Update explanation text
		String sendErrorLogsText = getResources().getString( R.string.report_problem_send_error_logs_explanation );
		TextView sendErrorLogsTextView;
		TableLayout sendErrorLogsTableLayout;
		TableLayout clearErrorLogsTableLayout;
		ScrollView scrollView;
		
		sendErrorLogsTextView = (TextView)findViewById( R.id.report_problem_send_error_logs_textview );
		sendErrorLogsTableLayout = (TableLayout)findViewById( R.id.report_problem_send_error_logs_tablelayout );
		clearErrorLogsTableLayout = (TableLayout)findViewById( R.id.report_problem_clear_error_logs_tablelayout );
		scrollView = (ScrollView)findViewById( R.id.report_problem_scrollview );
		if( numErrorLogs == 0 ) {
			sendErrorLogsTableLayout.setVisibility( TableLayout.GONE );
			
			clearErrorLogsTableLayout.setVisibility( TableLayout.GONE );
		}
		else {
			sendErrorLogsTableLayout.setVisibility( TableLayout.VISIBLE );
			sendErrorLogsText += " " + numErrorLogs;
			
			clearErrorLogsTableLayout.setVisibility( TableLayout.VISIBLE );
			
			// The text is set only in this branch, so with zero logs the hidden view keeps
			// whatever text it had before.
			sendErrorLogsTextView.setText( sendErrorLogsText );
		}
		
		// Asks the scroll view to redraw after the section visibility changes.
		scrollView.invalidate();
	}
	
	private void sendFeedback() {
		String sendEmail = getResources().getString( R.string.report_problem_send_email_dialog_title );
		// Feedback mail starts with an empty body for the user to fill in.
		launchEmailIntent( sendEmail, "Feedback", "" );
	}
	
	private void sendErrorLogs() {
		String traceString = "";
		String[] logStrings = ATiltUncaughtExceptionHandler.getSavedLogStrings( this );
		// A null result leaves the body empty, the same as having no logs.
		if( logStrings != null ) {
			int i;
			
			// Add together all of the error logs into one
			for( i = 0; i < logStrings.length; ++i ) {
				// Each log is followed by a dashed separator line, so the logs stay
				// distinguishable in the single email body.
				traceString += logStrings[i] + "\n------------------------------------------------\n";
			}
		}
		
		String sendErrorLogs = getResources().getString( R.string.report_problem_send_error_logs_dialog_title );
		launchEmailIntent( sendErrorLogs, "Error Report", traceString );
	}
	
	private void clearErrorLogs() {
		// Display a toast first
		Toast t = Toast.makeText( this, R.string.report_problem_error_logs_cleared, Toast.LENGTH_SHORT );
		// The toast is shown before the deletion runs, so it appears whatever the deletion does.
		t.show();

		// Clear the error logs
		ATiltUncaughtExceptionHandler.deleteAllErrorLogs( this );
		
		// Make sure menu is updated
		updateMenuItems();
	}
	
	/**
	 * Builds a subject of the form app name, type, then a bracketed "[model/release/version]". For
	 * example, type "Error Report" on a device with model M and release 4.4 at version 1.2 gives
	 * "... Error Report [M/4.4/1.2]", with " Free" added to the name in the lite build.
	 */
	private void launchEmailIntent( String prompt, String type, String body ) {
		// Get application name and version to be used in creating the email subject
		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();
		String versionName = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo( packageName, 0 );
			versionName = packageInfo.versionName;
		} catch( NameNotFoundException e ) {
		}
		// If the package lookup fails, versionName stays empty and the bracket ends with "/]".
		String detailedDeviceString = "[" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + versionName + "]";
		
		// Construct email subject
		String applicationName = "aTilt";
		if( ATiltApplication.isLiteVersion() ) {
			applicationName += " Free";
		}
		
		String subjectString = applicationName + " " + type + " " + detailedDeviceString;
		
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { "support@example.com" } );
		intent.putExtra( android.content.Intent.EXTRA_SUBJECT, subjectString );
		intent.putExtra( android.content.Intent.EXTRA_TEXT, body );
		// The chooser lets the user pick the sending app for the ACTION_SEND text/plain intent,
		// with prompt shown as its title.
		startActivity( Intent.createChooser( intent, prompt ) );
    }
}
