/*
 * Holds app-wide state and helpers. It builds one query manager and one social manager on first
 * request, and activities reach them by casting the application context. Static helpers test
 * storage writes, the package variant and the device model, and keep a persistent random phone id.
 * Instance methods show dialogs meant to appear once. Their shown state lives in private shared
 * preferences, or, for the conflicting-process prompt, in a field that lasts only as long as this
 * application object. Preferences are saved with commit, so each change is written before the
 * method returns.
 */
package com.dalrador.android.atilt;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ATiltApplication extends Application {

	public static final String PACKAGE_NAME = "com.dalrador.android.atilt";
	public static final int LEVEL_EDITOR_API_VERSION = 1;
	/**
	 * The channel in use; its value 1 matches the first of the three channel constants below.
	 */
	public static final int DISTRIBUTION_CHANNEL = 1;
	public static final int DISTRIBUTION_CHANNEL_ANDROID_MARKET = 1;
	public static final int DISTRIBUTION_CHANNEL_VCAST_APP_STORE = 2;
	public static final int DISTRIBUTION_CHANNEL_AMAZON_APP_STORE = 3;
	/**
	 * Key under which checkBuiltInMapsVersion saves the last map-set version in the "VersionInfo"
	 * preferences.
	 */
	public static final String BUILT_IN_MAPS_VERSION_KEY = "BuiltInMapsVersion";
	private static final int FULL_BUILT_IN_MAPS_VERSION = 3;
	private static final int LITE_BUILT_IN_MAPS_VERSION = 3;
	/**
	 * Static, so it lasts for the whole process; onCreate clears it each time the application
	 * starts.
	 */
	public static boolean s_needToShowFeintIntroFlow = false;

	/**
	 * Created by its getter on first request and then reused, so every caller shares one instance.
	 */
	private ATiltQueryManager m_queryManager = null;
	private ATiltSocialManager m_socialManager = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		s_needToShowFeintIntroFlow = false;
		
		// Start up social support
		ATiltSocialSupport.initializeFeint(this);
	}

	public ATiltQueryManager getQueryManager() {
		if (null == m_queryManager) {
			m_queryManager = new ATiltQueryManager(this);
		}
		return m_queryManager;
	}

	public ATiltSocialManager getSocialManager() {
		if (null == m_socialManager) {
			m_socialManager = new ATiltSocialManager(this);
		}
		return m_socialManager;
	}
	
	public static boolean applicationHasWritePermission(Context context) {
		boolean canWrite = true;
		// The probe file sits in the app's private files directory, so only that location is
		// tested.
		File testFile = context.getFileStreamPath("writeCheck.txt");
		
		try {
			if (!testFile.exists()) {
				// Only an IOException, which only createNewFile can throw here, turns the result
				// false.
				testFile.createNewFile();
			}
			testFile.delete();
		} catch (IOException e) {
			canWrite = false;
		}
		
		return canWrite;
	}
	
	public static void checkBuiltInMapsVersion(Context context) {
		SharedPreferences settings = context.getSharedPreferences("VersionInfo", Context.MODE_PRIVATE);
		int currentVersion;
		int lastStoredVersion;

		if (ATiltApplication.isLiteVersion()) {
			currentVersion = LITE_BUILT_IN_MAPS_VERSION;
			lastStoredVersion = settings.getInt(BUILT_IN_MAPS_VERSION_KEY, 0);
		} else {
			currentVersion = FULL_BUILT_IN_MAPS_VERSION;
			lastStoredVersion = settings.getInt(BUILT_IN_MAPS_VERSION_KEY, 0);
		}
		
		// The stored value only rises: with current version 3 and nothing saved yet (read as 0), 3
		// is written; a stored 3 or higher is left alone.
		if (currentVersion > lastStoredVersion) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(BUILT_IN_MAPS_VERSION_KEY, currentVersion);
			editor.commit();
		}
	}
	
	public static boolean isPhonePrimarilyLandscape() {
		// Compares the exact model string, so only that one device model reports true.
		return Build.MODEL.equals("MotoMB511");
	}
	
	// All the ingredients necessary to get a unique id without using getDeviceId()
	public static String getPhoneId(Context context, boolean forceNew) {
		String phoneId;
		SharedPreferences settings = context.getSharedPreferences("Identifiers", Context.MODE_PRIVATE);
		
		phoneId = settings.getString("PhoneId", null);
		
		// A new id is made when none is stored yet or the caller forces one; otherwise the saved
		// id comes back unchanged.
		if ((null == phoneId) || forceNew) {
			phoneId = "";

			UUID uuid = UUID.randomUUID();
			long mostSignificantBits = uuid.getMostSignificantBits();
			long leastSignificantBits = uuid.getLeastSignificantBits();
            // XOR folds the 128 random bits into 64, and Math.abs drops the sign before the value
            // is turned into text.
            long uniqueValue = Math.abs(mostSignificantBits ^ leastSignificantBits);
			String baseIdString = ATiltUtility.phoneIdFromLong(uniqueValue);

			// Format the string in a more friendly way
			for (int i = 0, l = baseIdString.length(); i < l; i++) {
				// Hyphens go before the characters at indexes 4 and 9, so a base string
				// ABCDEFGHIJKL becomes ABCD-EFGHI-JKL.
				if ((4 == i) || (9 == i)) {
					phoneId += "-";
				}
				phoneId += baseIdString.charAt(i);
			}
			
			SharedPreferences.Editor editor = settings.edit();
			// Saving the new id makes later calls without forceNew return this same value.
			editor.putString("PhoneId", phoneId);
			editor.commit();
		}
		
		return phoneId;
	}
	
	public static boolean isLiteVersion() {
		boolean isLite = false;
		
		if (ATiltApplication.PACKAGE_NAME.equals("com.dalrador.android.atiltlite")) {
			isLite = true;
		}
		
		return isLite;
	}
	
	/**
	 * True when the full version's package is installed on this phone.
	 */
	public static boolean isFullVersionInstalled(Context context) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, and that
			// exception is what gives the false result.
			context.getPackageManager().getPackageInfo("com.dalrador.android.atilt", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/********************************************************************************************
	 * displayRatingReminder
	 * 
	 * Each time this function is called, it increments a counter in the application shared
	 * preferences (stored up to five). On the fifth time it displays a message asking the
	 * user to rate us on the market, otherwise it does nothing
	 * 
	 ********************************************************************************************/
	public void displayRatingReminder(final Context theContext) {
		final SharedPreferences sharedPrefs = getSharedPreferences("ApplicationInfo", MODE_PRIVATE);
		// A missing counter reads as 0, so the first call counts as 1.
		int timesOpened = sharedPrefs.getInt("TimesAppOpened", 0);

		timesOpened++;

		// Trace: a stored 4 becomes 5 and shows the dialog; the next call reads 5, gets 6 and does
		// nothing, so the prompt appears only once.
		if (5 == timesOpened) {
			DialogInterface.OnClickListener rateButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Opens the store page for PACKAGE_NAME through a view intent started on the
					// caller's context.
					theContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ATiltApplication.PACKAGE_NAME)));
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
		    builder.setTitle(R.string.application_hi_there);
		    builder.setIcon(R.drawable.atilt_a_logo);
		    builder.setMessage(R.string.application_please_leave_a_rating);
		    builder.setPositiveButton(R.string.application_rate_it, rateButtonListener);
		    // A null listener only closes the dialog; the counter has already reached the trigger,
		    // so declining also ends the prompts.
		    builder.setNegativeButton(R.string.application_no_thanks, null);
		    builder.show();		
		}

		// No point in storing beyond that
		if (timesOpened <= 5) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("TimesAppOpened", timesOpened);
			editor.commit();
		}
	}
	
	/********************************************************************************************
	 * displayChangelog
	 * 
	 * If the user is not aware of the current version, open an alert box and tell them what
	 * has changed in this release.
	 * 
	 * Returns:  True if text was displayed, false if not.
	 ********************************************************************************************/
	private static final boolean NO_CHANGELOG_THIS_VERSION = false;
	public boolean displayChangelog(Context theContext) {
		
		// With the flag false this exit is skipped, and the version comparison below decides.
		if (NO_CHANGELOG_THIS_VERSION) {
			return false;
		}
		
		PackageManager pm = getPackageManager();
		String packageName = getPackageName();
		PackageInfo info;
		try {
			// Looking up this app's own package gives the versionName that is compared with the
			// stored one.
			info = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		final String currentVersion = info.versionName;
		final SharedPreferences sharedPrefs = getSharedPreferences("ApplicationInfo", MODE_PRIVATE);
		// The stored name is written only when Done is pressed, so a changelog dialog closed any
		// other way shows again on the next call.
		String lastChangelogRead = sharedPrefs.getString("LastChangelogRead", "Initial");
		if (lastChangelogRead.equals(currentVersion)) {
			return false;
		}

		// Figure out the changelog name based on the package name
		Resources res = getResources();
		// Takes the last package segment, so "com.dalrador.android.atilt" looks for the raw
		// resource "changelog_atilt".
		int packageNameStartIndex = packageName.lastIndexOf('.');
		String changelogRawFileName = "changelog_" + packageName.substring(packageNameStartIndex + 1);
		// The raw resource is found by name at run time, so a file named for the package's last
		// segment must exist under raw.
		int changelogId = res.getIdentifier(changelogRawFileName, "raw", packageName);
		InputStream raw_file = getResources().openRawResource(changelogId);
		String changelogString;
		try {
			// Any exception while reading the text ends the method with false and no dialog.
			changelogString = ATiltUtility.streamToString(raw_file);
		} catch (Exception e) {
			return false;
		}
		
		DialogInterface.OnClickListener doneButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// Saving the version here, only on Done, is what marks this changelog as read.
				editor.putString("LastChangelogRead", currentVersion);
				editor.commit();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
	    builder.setTitle(R.string.application_whats_new);
	    builder.setIcon(R.drawable.atilt_a_logo);
	    builder.setMessage(changelogString);
	    builder.setPositiveButton(R.string.general_done, doneButtonListener);
	    builder.show();		
		
	    // True means a dialog was shown, not that the user confirmed it.
	    return true;
	}
	
	/********************************************************************************************
	 * checkForConflictingProcesses
	 * 
	 * Scans the running process list for known conflicting applications and, if any are
	 * found, asks the user to quit them.
	 * 
	 ********************************************************************************************/
	private static final String CONFLICTING_PROCESS_LIST[] = {
		"se.illusionlabs.labyrinth.lite",
		"se.illusionlabs.labyrinth.full"
	};
	/**
	 * Kept per instance and never saved to preferences, so the prompt can appear again after the
	 * process restarts.
	 */
	boolean m_shouldAskAboutConflictingApps = true; // Only ask the user once
	public void checkForConflictingProcesses(Context theContext) {
		
		ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcessList = am.getRunningAppProcesses();
		List<String> offendingProcessList = new ArrayList<String>();
        String messageString;
        
		// Each running process name is compared exactly with every entry of the list.
		for(ActivityManager.RunningAppProcessInfo appInfo : runningProcessList) {

			for (String item : CONFLICTING_PROCESS_LIST) {
				if (appInfo.processName.equals(item)) {
					offendingProcessList.add(item);
				}
			}
		}
		
		// The scan runs even after the user has pressed OK, but the method then returns without a
		// dialog; it also returns when nothing matched.
		if ((0 == offendingProcessList.size()) || (false == m_shouldAskAboutConflictingApps)) {
			return;
		}
		
		String offendingProcessString = "";
		for (String item : offendingProcessList) {
			// Each name goes on its own indented line, placed between the two resource strings.
			offendingProcessString += "  " + item + "\n";
		}
		
		String detectedString;
		String quitString;
		// More than one match selects the plural wording for both sentences.
		if (offendingProcessList.size() > 1) {
			detectedString = getResources().getString(R.string.application_detected_the_following_plural);
			quitString = getResources().getString(R.string.application_please_quit_other_application_plural);
		} else {
			detectedString = getResources().getString(R.string.application_detected_the_following);
			quitString = getResources().getString(R.string.application_please_quit_other_application);
		}

		messageString = detectedString + offendingProcessString + quitString;
		
		DialogInterface.OnClickListener okayButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only OK sets this; closing the dialog any other way leaves the flag true, so the
				// next call asks again.
				m_shouldAskAboutConflictingApps = false;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
	    builder.setTitle(R.string.application_conflicting_applications);
	    builder.setIcon(R.drawable.atilt_a_logo);
	    builder.setMessage(messageString);
	    builder.setPositiveButton(R.string.general_ok, okayButtonListener);
	    builder.show();		
	}
	
	/********************************************************************************************
	 * showAlertDialog
	 * 
	 * Helper functions to display an OK alert dialog
	 * 
	 ********************************************************************************************/
	public static void showAlertDialog(Context context, int title, int message, int button) {
		// Takes resource ids for all three texts; the button has no listener, so it only closes
		// the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setIcon(R.drawable.atilt_a_logo);
		builder.setMessage(message);
		builder.setPositiveButton(button, null);
		builder.show();
	}
	
	public static AlertDialog showAlertDialog(Context context, String title, String message, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setIcon(R.drawable.atilt_a_logo);
		builder.setMessage(message);
		builder.setPositiveButton(button, null);
		// Returns the shown dialog so the caller can dismiss it later.
		return builder.show();
	}
}
