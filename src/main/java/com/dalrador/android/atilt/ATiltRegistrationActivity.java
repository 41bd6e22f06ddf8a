package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Shows the registration form and the bonus map unlock page. Registration is sent to the server,
 * and the result comes back through handleDownloadResponse.
 */
public class ATiltRegistrationActivity extends Activity implements DownloadRequester
{
	// Extra to indicate how the activity was launched
	public static final String LAUNCH_MODE_KEY = "LaunchMode";
	public static final int LAUNCH_MODE_REGISTER_BUTTON = 0;
	public static final int LAUNCH_MODE_MAPS_MENU = 1;
	public static final int LAUNCH_MODE_POPUP = 2;

	// Preference keys
	public static final String REGISTRATION_INFO_KEY = "RegistrationInfo";
	public static final String FIRST_NAME_KEY = "FirstName";
	public static final String LAST_NAME_KEY = "LastName";
	public static final String EMAIL_KEY = "EmailAddress";
	public static final String ZIP_CODE_KEY = "ZipCode";
	public static final String UNLOCK_KEY_KEY = "UnlockKey";
	public static final String BONUS_MAPS_UNLOCKED_KEY = "BonusMapsUnlocked";
	/**
	 * The stored key names differ from the constant names. Changing a string would stop existing
	 * saved values from being read.
	 */
	public static final String SIGNED_UP_KEY = "InfoPresent";

	// Length of generated unlock key
	private static final int UNLOCK_KEY_LENGTH = 4;

	// Characters to use when generating the unlock key
	private static final String ENCODING_CHARACTERS = "BCDFGHJKLMNPQRTVWX346789";
	/**
	 * The set has 24 characters, so a 4-character key has 24^4 = 331,776 possible values.
	 */
	private static final int NUM_ENCODING_CHARS = ENCODING_CHARACTERS.length();

	// Result code used when launching maps activity
	public static final int RESULT_LAUNCH_BONUS_MAPS = RESULT_FIRST_USER + 0;
	
	// Member data
	public int m_launchMode;
	public String m_firstName;
	public String m_lastName;
	public String m_emailAddress;
	public String m_zipCode;
	public String m_unlockKey;
	public boolean m_zipCodeRequired;
	public boolean m_isLiteVersion;
	public boolean m_signedUp;
	public boolean m_bonusMapsUnlocked;
	public ArrayList<AlertDialog> m_alertDialogs;
	public ATiltDownloadRequest m_downloadRequest;
	public ProgressDialog m_progressDialog;
	
	// UI elements
	public ViewAnimator m_viewAnimator;
	public EditText m_firstNameField;
	public EditText m_lastNameField;
	public EditText m_emailField;
	public EditText m_zipCodeField;
	public EditText m_unlockKeyField;
	public TextView m_zipCodeLabel;
	public TextView m_signUpHeading;
	public TextView m_privacyPolicy;
	public TextView m_unlockHeading;
	public Button m_cancelButton;
	public Button m_continueButton;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Register uncaught exception handler
	    ATiltUncaughtExceptionHandler.registerHandler(this);

	    // Set up UI
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.registration_activity_layout);
	    
	    // Get launch mode
	    m_alertDialogs = new ArrayList<AlertDialog>();
	    m_downloadRequest = null;
	    m_progressDialog = null;
	    Intent launchIntent = getIntent();
	    // With no launch-mode extra, the activity behaves as if opened from the register button.
	    m_launchMode = launchIntent.getIntExtra(LAUNCH_MODE_KEY, LAUNCH_MODE_REGISTER_BUTTON);
	    
	    // Look up UI elements
	    TextView titleText = (TextView) findViewById(R.id.registrationTitleTextView);
	    m_viewAnimator = (ViewAnimator) findViewById(R.id.registrationViewAnimator);
	    m_firstNameField = (EditText) findViewById(R.id.registrationFirstName);
	    m_lastNameField = (EditText) findViewById(R.id.registrationLastName);
	    m_emailField = (EditText) findViewById(R.id.registrationEmailAddress);
	    m_zipCodeField = (EditText) findViewById(R.id.registrationZipCode);
	    m_unlockKeyField = (EditText) findViewById(R.id.registrationUnlockField);
	    m_zipCodeLabel = (TextView) findViewById(R.id.registrationZipCodeLabel);
	    m_signUpHeading = (TextView) findViewById(R.id.registrationSignUpHeading);
	    m_privacyPolicy = (TextView) findViewById(R.id.registrationPrivacyPolicyTextView);
	    m_unlockHeading = (TextView) findViewById(R.id.registrationUnlockHeading);
	    m_cancelButton = (Button) findViewById(R.id.registrationCancelButton);
	    m_continueButton = (Button) findViewById(R.id.registrationContinueButton);
	    Button signUpAgainButton = (Button) findViewById(R.id.registrationSignUpAgainButton);
	    Button unlockButton = (Button) findViewById(R.id.registrationUnlockButton);

	    // Read preferences and determine UI state
	    m_isLiteVersion = ATiltApplication.isLiteVersion();
	    // getUnlockKey is called on every launch, even before sign-up, so a key exists from the
	    // first visit.
	    m_bonusMapsUnlocked = areBonusMapsUnlocked(this);
	    m_unlockKey = getUnlockKey();

	    // Handle locale differences
	    m_zipCodeRequired = ATiltUtility.isLocaleUS();
	    // Outside the US the ZIP field is hidden. readValuesFromFields then sets the ZIP to an
	    // empty string and validateFields skips the ZIP checks.
	    if (m_zipCodeRequired == false) {
	    	// Hide US-only ZIP code field otherwise
	    	m_zipCodeField.setVisibility(View.GONE);
	    	m_zipCodeLabel.setVisibility(View.GONE);
	    }

	    // Read saved app and form state
	    readValuesFromPrefs();
	    // Prefs must be read before the fields are filled, or the form would show empty values.
	    writeValuesToFields();
	    
	    // Set button labels and title depending on launch mode
	    if (LAUNCH_MODE_POPUP == m_launchMode) {
	    	titleText.setText(R.string.registration_thanks_for_playing);
	    	m_cancelButton.setText(R.string.registration_skip);
	    } else if (LAUNCH_MODE_MAPS_MENU == m_launchMode) {
	    	titleText.setText(R.string.registration_bonus_maps_are_locked);
	    	m_cancelButton.setText(R.string.general_cancel);
	    } else {
	    	titleText.setText(R.string.registration_thanks_for_playing);
	    	m_cancelButton.setText(R.string.general_cancel);
	    }
	    
	    // Set heading text based on paid/free
	    int headingRes = R.string.registration_sign_up_heading_full;
	    if (m_isLiteVersion) {
	    	headingRes = R.string.registration_sign_up_heading_free;
	    }
	    m_signUpHeading.setText(headingRes);
	    
	    // Set click listener for privacy policy
	    m_privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrivacyPolicy();
			}
	    });
	    
	    // Set click listeners
	    m_cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
	    });
	    m_continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRegistrationForm();
			}
	    });
	    signUpAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUpAgain();
			}
	    });
	    unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlockButtonPressed();
			}
	    });
	    
	    // Handle case where we're unlocking maps from the maps menu
	    if (m_signedUp && LAUNCH_MODE_MAPS_MENU == m_launchMode) {
	    	showUnlockPage();
	    }
	}
	
	/**
	 * Whether bonus maps are unlocked; always true for the full version
	 */
	public static boolean areBonusMapsUnlocked(Activity activity) {
		// The full version reports unlocked whatever the prefs hold.
		if (!ATiltApplication.isLiteVersion()) {
			return true;
		}

		SharedPreferences settings = activity.getSharedPreferences(REGISTRATION_INFO_KEY, Activity.MODE_PRIVATE);
		boolean unlocked = settings.getBoolean(BONUS_MAPS_UNLOCKED_KEY, false);
		return unlocked;
	}
	
	/**
	 * Unlock button pressed
	 */
	public void unlockButtonPressed() {
		String unlockKey = m_unlockKeyField.getText().toString().trim();
		if (!unlockKey.equals("")) {
			// Does it match?
			if (unlockKey.equalsIgnoreCase(m_unlockKey)) {
				// Success
				unlockBonusMaps();
				showUnlockSuccessDialog();
			} else {
				// Tell user that the unlock passkey is invalid
				showAlertDialog(R.string.general_error, R.string.registration_unlock_key_invalid);
			}
		} else {
			// Do nothing; just an empty field
		}
	}
	
	/**
	 * Unlock bonus maps and update prefs
	 */
	public void unlockBonusMaps() {
		m_bonusMapsUnlocked = true;
		setBonusMapsUnlocked(this, true);
	}

	/**
	 * Lock or unlock bonus maps in prefs
	 */
	public static void setBonusMapsUnlocked(Context context, boolean unlocked) {
	    // Write preferences
	    SharedPreferences settings = context.getSharedPreferences(REGISTRATION_INFO_KEY, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(BONUS_MAPS_UNLOCKED_KEY, unlocked);
	    // commit writes synchronously, so the unlock is stored before the success dialog appears.
	    editor.commit();
	}

	/**
	 * Display the unlock success dialog box
	 */
	public void showUnlockSuccessDialog() {
		// When "okay" button pressed
    	DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clean up
				m_alertDialogs.remove(dialog);
				
				// Finish activity and return to main menu
				finish();
			}
    	};

		// Build and display dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.atilt_a_logo);
        builder.setTitle(R.string.registration_unlock_key_correct_title);
        builder.setMessage(R.string.registration_unlock_key_correct);
        builder.setPositiveButton(R.string.general_done, okayListener);
	    m_alertDialogs.add(builder.show());
	}
	
	/**
	 * Display the registration success dialog box
	 */
	public void showRegistrationSuccessDialog() {
		// When "okay" button pressed
    	DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clean up
				m_alertDialogs.remove(dialog);
				
				// Finish activity and return control to main menu
				finish();
			}
    	};

		// Build and display dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.atilt_a_logo);
        // Uses the same title as the unlock success dialog.
        builder.setTitle(R.string.registration_unlock_key_correct_title); // same as above
        builder.setMessage(R.string.registration_thanks_for_signing_up);
        builder.setPositiveButton(R.string.general_done, okayListener);
	    m_alertDialogs.add(builder.show());
	}
	
	/**
	 * Show registration form page
	 */
	private void showFormPage() {
		// Posted to the UI thread because handleDownloadResponse, which also calls showUnlockPage,
		// wraps its UI work in runOnUiThread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Child 0 is the form page and child 1 is the unlock page, so these indexes depend
				// on the child order in the layout.
				m_viewAnimator.setDisplayedChild(0);
			}
		};
		runOnUiThread(r);
	}

	/**
	 * Show unlock information page after submitting form
	 */
	private void showUnlockPage() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Resources res = getResources();
				// The heading shows m_emailAddress. When this runs from onCreate, that is the
				// saved address; after a submit, it is the address just sent.
				String unlockText = res.getString(R.string.registration_unlock_heading, m_emailAddress);
				m_unlockHeading.setText(unlockText);
				m_viewAnimator.setDisplayedChild(1);
			}
		};
		runOnUiThread(r);
	}

	/**
	 * Read values from fields into member data
	 */
	private void readValuesFromFields() {
		m_firstName = m_firstNameField.getText().toString().trim();
		m_lastName = m_lastNameField.getText().toString().trim();
		m_emailAddress = m_emailField.getText().toString().trim();
		if (m_zipCodeRequired) {
			m_zipCode = m_zipCodeField.getText().toString().trim();
		} else {
			m_zipCode = "";
		}
	}
	
	/**
	 * Write values from member data to fields
	 */
	private void writeValuesToFields() {
		m_firstNameField.setText(m_firstName);
		m_lastNameField.setText(m_lastName);
		m_emailField.setText(m_emailAddress);
		if (m_zipCodeRequired) {
			m_zipCodeField.setText(m_zipCode);
		}
	}
	
	/**
	 * Read saved preferences into member data
	 */
	private void readValuesFromPrefs() {
		SharedPreferences settings = getSharedPreferences(REGISTRATION_INFO_KEY, Activity.MODE_PRIVATE);
		m_firstName = settings.getString(FIRST_NAME_KEY, "");
		m_lastName = settings.getString(LAST_NAME_KEY, "");
		m_emailAddress = settings.getString(EMAIL_KEY, "");
		m_zipCode = settings.getString(ZIP_CODE_KEY, "");
		m_signedUp = settings.getBoolean(SIGNED_UP_KEY, false);
	}
	
	/**
	 * Write values from member data to preferences
	 */
	private void writeValuesToPrefs() {
		SharedPreferences settings = getSharedPreferences(REGISTRATION_INFO_KEY, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(FIRST_NAME_KEY, m_firstName);
		editor.putString(LAST_NAME_KEY, m_lastName);
		editor.putString(EMAIL_KEY, m_emailAddress);
		editor.putString(ZIP_CODE_KEY, m_zipCode);
		// The signed-up flag is always written as true. Only clearPrefs removes it.
		editor.putBoolean(SIGNED_UP_KEY, true);
		editor.commit();
	}
	
	/**
	 * The stored unlock key is not removed here, so a player keeps the same key after clearing.
	 * The bonus maps unlock flag is removed.
	 */
	public static void clearPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences(REGISTRATION_INFO_KEY, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(FIRST_NAME_KEY);
		editor.remove(LAST_NAME_KEY);
		editor.remove(EMAIL_KEY);
		editor.remove(ZIP_CODE_KEY);
		editor.remove(SIGNED_UP_KEY);
		editor.remove(BONUS_MAPS_UNLOCKED_KEY);
		editor.commit();
	}
	
	/**
	 * Generates an unlock key
	 */
	private String generateUnlockKey() {
		String unlockKey = "";
		Random rng = new SecureRandom();
		for (int i = 0; i < UNLOCK_KEY_LENGTH; i++) {
			int rnum = rng.nextInt(NUM_ENCODING_CHARS);
			unlockKey += ENCODING_CHARACTERS.charAt(rnum);
		}
		return unlockKey;
	}
	
	/**
	 * Get the player's unlock key
	 */
	public String getUnlockKey() {
		// Load preferences
		SharedPreferences settings = getSharedPreferences(REGISTRATION_INFO_KEY, Activity.MODE_PRIVATE);
		// A null default means no key has been made yet. The first call generates one and commits
		// it, so later calls return the same key. That lets the key sent with the registration
		// match the one checked in unlockButtonPressed.
		String unlockKey = settings.getString(UNLOCK_KEY_KEY, null);
		
		// Do we need to generate it?
		if (unlockKey == null) {
			// Get a new one
			unlockKey = generateUnlockKey();

			// Store it
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(UNLOCK_KEY_KEY, unlockKey);
			editor.commit();
		}
		
		// Give it back to caller
		return unlockKey;
	}
	
	/**
	 * Continue button pressed
	 */
	private void submitRegistrationForm() {
		// First, pull out info
		readValuesFromFields();
		
		// Try validating. If validated, open request
		if (validateFields()) {
			sendRegistrationData();
		}
	}
	
	/**
	 * Open connection to server and send registration data
	 */
	private void sendRegistrationData() {
		// Only one request runs at a time. Continue presses are ignored until the response handler
		// or the cancel listener sets m_downloadRequest back to null.
		if (null == m_downloadRequest) {
			// Store resources for message
			Resources res = getResources();
			String progressMessage = res.getString(R.string.registration_sending);
			
			// Set handler when progress dialog cancelled
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					//Clean up
					m_alertDialogs.remove(dialog);
					ATiltDownloadRequest downloadRequest = m_downloadRequest;
					if (null != downloadRequest) {
						downloadRequest.cancelRequest();
					}
					m_downloadRequest = null;
					m_progressDialog = null;
				}
			};
			
			// Display progress dialog
			m_progressDialog = ProgressDialog.show(this, "", progressMessage, true, true, cancelListener);
			m_alertDialogs.add(m_progressDialog);

			// Open download request
			if (m_isLiteVersion) {
				// Grab user's current language
				String lang = Locale.getDefault().getLanguage().toLowerCase();
				m_downloadRequest = ATiltDownloadRequest.sendRegistrationData(this, m_firstName, m_lastName,
						m_emailAddress, m_zipCode, m_unlockKey, lang);
			} else {
				// Send version without unlock key
				m_downloadRequest = ATiltDownloadRequest.sendRegistrationData(this, m_firstName, m_lastName,
						m_emailAddress, m_zipCode, null, null);
			}
		}
	}
	
	/**
	 * Validate fields, returning whether they're complete/acceptable or not
	 */
	private boolean validateFields() {
		// Shows an alert dialog for the first problem found
		boolean complete = true;

		// Validate name fields
		if (m_firstName.equals("")) {
			complete = false;
			showAlertDialog(R.string.registration_missing_information, R.string.registration_first_name_required);
		} else if (m_lastName.equals("")) {
			complete = false;
			showAlertDialog(R.string.registration_missing_information, R.string.registration_last_name_required);
		} else if (m_emailAddress.equals("")) {
			complete = false;
			showAlertDialog(R.string.registration_missing_information, R.string.registration_email_address_required);
		} else if (!(m_emailAddress.contains("@") && m_emailAddress.contains("."))) {
			// Invalid/missing email
			complete = false;
			showAlertDialog(R.string.general_error, R.string.registration_email_address_invalid);
		} else {
			// Do we have a zip code?
			if (m_zipCodeRequired) {
				if (m_zipCode.equals("")) {
					complete = false;
					showAlertDialog(R.string.registration_missing_information, R.string.registration_zip_code_required);
				} else if (5 != m_zipCode.length()) {
					// Correct length?
					complete = false;
					showAlertDialog(R.string.general_error, R.string.registration_zip_code_invalid);
				}
			}
		}

		// Done
		return complete;
	}

	/**
	 * Return to registration form
	 */
	private void signUpAgain() {
		showFormPage();
	}

	private void showAlertDialog(int titleRes, int messageRes) {
		// When "okay" button pressed
    	DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Clean up
				m_alertDialogs.remove(dialog);
			}
    	};

		// Build and display dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleRes);
        builder.setIcon(R.drawable.atilt_a_logo);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.general_ok, okayListener);
	    m_alertDialogs.add(builder.show());
	}

	/**
	 * Show the privacy policy document
	 */
	private void showPrivacyPolicy() {
		showPrivacyPolicy(this, m_alertDialogs);
	}

	/**
	 * Shows the privacy policy over any activity; the dialog is kept in alertDialogs until closed.
	 */
	static void showPrivacyPolicy(Activity activity, final ArrayList<AlertDialog> alertDialogs) {
		// When "done" button pressed
    	DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Clean up
				alertDialogs.remove(dialog);
			}
    	};

		// Build and display dialog box
		Resources res = activity.getResources();
		// If the policy cannot be read, no dialog is shown and nothing is reported.
		InputStream policyIS = res.openRawResource(R.raw.privacy_policy);
		String policyMessage;
		try {
			policyMessage = ATiltUtility.streamToString(policyIS);
		} catch (Exception e) {
			return;
		}
		String langNote = res.getString(R.string.privacy_policy_language_note);
		// The language note goes above the policy text, separated by a blank line.
		policyMessage = langNote + "\n\n" + policyMessage;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.more_menu_privacy_policy);
        builder.setIcon(R.drawable.atilt_a_logo);
        builder.setMessage(policyMessage);
        builder.setPositiveButton(R.string.general_done, doneListener);
	    alertDialogs.add(builder.show());
	}

	@Override
	protected void onStop()
	{
		// Clean up dialogs when stopped
		super.onStop();
		// The size is taken once and the list is cleared after the loop. Dialogs are dismissed
		// rather than clicked, so their listeners do not remove entries while the loop runs.
		int numDialogs = m_alertDialogs.size();
		for (int i = 0; i < numDialogs; i++)
		{
			m_alertDialogs.get(i).dismiss();
		}
		m_alertDialogs.clear();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Update Feint status
		ATiltSocialSupport.checkFeintStatus(this);
	}
	
	/**
	 * Displays an error message reported by the network
	 */
	public void showNetworkError(int errorID)
	{
		// When "okay" button pressed
		DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Clean up
				m_alertDialogs.remove(dialog);
			}
		};

		// Build and display dialog box
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.atilt_a_logo);
		int messageID = ATiltDownloadRequest.getResourceIdForError(errorID);
		// A refused connection gets a registration-specific message in place of the general
		// download one.
		if (R.string.download_errors_connection_refused == messageID)
		{
			// Display different messages for server/connection refused
			messageID = R.string.registration_errors_connection_refused;
		}
		builder.setMessage(messageID);
		builder.setPositiveButton(R.string.general_ok, okayListener);
		m_alertDialogs.add(builder.show());
	}

	@Override
	public void handleDownloadResponse(ATiltDownloadRequest sender, int requestType,
			int error, int offset, ArrayList<NetMapPack> packs, NetMapPack pack, NetMap map) {
		// Clean up on the UI thread, after sendRegistrationData has stored the request: a quick
		// failure can answer before that
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_downloadRequest = null;
			}
		});
		
		// Dismiss progress dialog
		ProgressDialog dialog = m_progressDialog;
		if (null != dialog) {
			// The progress dialog may already be gone from the list, for example after onStop
			// cleared it. So removal is guarded by a contains check.
			if (m_alertDialogs.contains(dialog)) {
				m_alertDialogs.remove(dialog);
			}
			dialog.dismiss();
		}
		
		// Did we get an error?
		if (0 != error) {
			// Run error dialog on UI thread
			final int errorIDFinal = error;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					showNetworkError(errorIDFinal);
				}
			};
			runOnUiThread(r);
		} else {
			// Store registration data
			writeValuesToPrefs();
			
			// Display appropriate dialog
			if (LAUNCH_MODE_MAPS_MENU == m_launchMode && m_isLiteVersion) {
				// Need to display unlock information
				showUnlockPage();
			} else {
				// Show registration success dialog box
				Runnable r = new Runnable() {
					@Override
					public void run() {
						showRegistrationSuccessDialog();
					}
				};
				runOnUiThread(r);
			}
		}
	}
}
