/*
 * Exercises the report-problem screen and the screens tied to it: the feedback e-mail, crash logs
 * written by the uncaught-exception handler, regenerating the phone id, and the registration
 * form's checks. latestDialogMessage reads the dialog now showing, and emailSentBy unwraps the
 * send intent from the chooser that a button starts. setUp clears s_needToShowFeintIntroFlow and
 * keeps the application context that the log and phone-id calls need.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ATiltReportProblemActivityTest {

    private Context app;

    @Before
    public void setUp() {
        ATiltApplication.s_needToShowFeintIntroFlow = false;
        app = RuntimeEnvironment.getApplication();
    }

    private static String latestDialogMessage() {
        // Runs posted work first, so a dialog shown from a posted task is already the latest one.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button and returns the e-mail intent the chooser it started carries. */
    private static Intent emailSentBy(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
        return email;
    }

    @Test
    public void feedbackEmailCarriesSubjectWithDevice() throws Exception {
        ATiltReportProblemActivity activity = Robolectric.setupActivity(ATiltReportProblemActivity.class);
        Intent email = emailSentBy(activity, R.id.report_problem_email_button);
        String subject = email.getStringExtra(Intent.EXTRA_SUBJECT);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The subject must end with " Feedback [model/release/version]", built from Build.MODEL,
        // Build.VERSION.RELEASE and the package's versionName.
        assertTrue(subject, subject.endsWith(" Feedback [" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + version + "]"));
        // With no error logs present, the body is an empty string.
        assertEquals("", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void crashWritesLogThatReportProblemSendsAndClears() throws Exception {
        // Fills the log directory to MAX_ERROR_LOGS with empty files numbered from 1000, so the
        // crash's log arrives when the directory is already full.
        for (int i = 0; i < ATiltUncaughtExceptionHandler.MAX_ERROR_LOGS; i++) {
            new FileOutputStream(new File(app.getFilesDir(), ATiltUncaughtExceptionHandler.ERROR_LOG_PREFIX + (1000 + i))).close();
        }
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Puts in a default handler that records what it receives. registerHandler then wraps it,
        // and the assertSame below checks that the crash is passed on unchanged.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            ATiltUncaughtExceptionHandler.registerHandler(app);
            RuntimeException crash = new RuntimeException("tilted too far");
            // Calls the registered handler directly instead of crashing a thread, so the test
            // keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
        } finally {
            // The previous default handler is restored even on failure, so other tests are
            // unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(ATiltUncaughtExceptionHandler.MAX_ERROR_LOGS, ATiltUncaughtExceptionHandler.getNumErrorLogs(app));
        // The count stays at the maximum and file 1000, the lowest number, is gone, so writing the
        // crash's log dropped the oldest file.
        assertFalse(new File(app.getFilesDir(), ATiltUncaughtExceptionHandler.ERROR_LOG_PREFIX + 1000).exists());

        ATiltReportProblemActivity activity = Robolectric.setupActivity(ATiltReportProblemActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.report_problem_send_error_logs_tablelayout).getVisibility());
        String text = ((TextView) activity.findViewById(R.id.report_problem_send_error_logs_textview)).getText().toString();
        // The label ends with the number of logs waiting to be sent.
        assertTrue(text, text.endsWith(" " + ATiltUncaughtExceptionHandler.MAX_ERROR_LOGS));
        Intent email = emailSentBy(activity, R.id.report_problem_send_error_logs_button);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains(" Error Report ["));
        // The body carries the logged exception, so "RuntimeException: tilted too far" appears in
        // it.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("RuntimeException: tilted too far"));

        activity.findViewById(R.id.report_problem_clear_error_logs_button).performClick();
        // Clearing deletes every log and hides both the send table and the clear table.
        assertEquals(0, ATiltUncaughtExceptionHandler.getNumErrorLogs(app));
        assertEquals(View.GONE, activity.findViewById(R.id.report_problem_send_error_logs_tablelayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.report_problem_clear_error_logs_tablelayout).getVisibility());
    }

    @Test
    public void newPhoneIdAskedForThenShownAndUsedByCreateYourOwn() {
        String oldId = ATiltApplication.getPhoneId(app, false);
        ATiltReportProblemActivity activity = Robolectric.setupActivity(ATiltReportProblemActivity.class);
        // Menu.FIRST asks for confirmation first; until it is confirmed, the phone id stays the
        // same.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        assertEquals(activity.getString(R.string.report_problem_generate_new_phone_id_confirmation), latestDialogMessage());
        assertEquals(oldId, ATiltApplication.getPhoneId(app, false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String newId = ATiltApplication.getPhoneId(app, false);
        assertNotEquals(oldId, newId);
        // After confirming, a second dialog shows the new id between blank lines.
        assertTrue(latestDialogMessage().contains("\n\n" + newId + "\n\n"));
        ATiltCreateYourOwnActivity create = Robolectric.setupActivity(ATiltCreateYourOwnActivity.class);
        // The create-your-own screen reads the stored id, so it shows the new one.
        assertEquals(newId, ((TextView) create.findViewById(R.id.createYourOwnPhoneIdTextView)).getText().toString());
    }

    @Test
    public void registrationFormRefusesMissingNameAndBadEmail() {
        ATiltRegistrationActivity activity = Robolectric.setupActivity(ATiltRegistrationActivity.class);
        View go = activity.findViewById(R.id.registrationContinueButton);
        // The checks run in order, first name, then last name, then e-mail, and each click reports
        // only the first failing field.
        go.performClick();
        assertEquals(activity.getString(R.string.registration_first_name_required), latestDialogMessage());
        ((EditText) activity.findViewById(R.id.registrationFirstName)).setText("Ada");
        go.performClick();
        assertEquals(activity.getString(R.string.registration_last_name_required), latestDialogMessage());
        ((EditText) activity.findViewById(R.id.registrationLastName)).setText("Lovelace");
        ((EditText) activity.findViewById(R.id.registrationEmailAddress)).setText("ada-at-example");
        go.performClick();
        assertEquals(activity.getString(R.string.registration_email_address_invalid), latestDialogMessage());
        // A rejected form stores nothing under REGISTRATION_INFO_KEY.
        assertFalse(activity.getSharedPreferences(ATiltRegistrationActivity.REGISTRATION_INFO_KEY, 0)
                .contains(ATiltRegistrationActivity.FIRST_NAME_KEY));

        activity.findViewById(R.id.registrationPrivacyPolicyTextView).performClick();
        // Tapping the privacy policy text shows a dialog that begins with the language note.
        assertTrue(latestDialogMessage().startsWith(activity.getString(R.string.privacy_policy_language_note)));
        activity.findViewById(R.id.registrationCancelButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
