/*
 * Checks that each title-menu button and the more-menu buttons open the screen or dialog they
 * belong to. A helper clicks one button and reads the class of the next intent Robolectric
 * recorded. The consent intent from startup is taken off the queue first, so each check then sees
 * the intent started by its own click.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.openfeint.api.OpenFeint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ATiltTitleMenuActivityTest {

    /**
     * Returns null when no intent is waiting. Reading the intent removes it from Robolectric's
     * list, so the next call starts clean.
     */
    private static Class<?> clickAndGetStarted(ATiltTitleMenuActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : shadowOf(started).getIntentClass();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        ActivityController<ATiltTitleMenuActivity> controller =
                Robolectric.buildActivity(ATiltTitleMenuActivity.class).setup();
        ATiltTitleMenuActivity activity = controller.get();
        // A first start asks for OpenFeint consent through the polling thread; take it out of the way.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(ATiltPlayMenuActivity.class, clickAndGetStarted(activity, R.id.title_menu_play_button));
        assertEquals(ATiltGetMapsMenuActivity.class, clickAndGetStarted(activity, R.id.title_menu_get_more_maps_button));
        assertEquals(ATiltSettingsActivity.class, clickAndGetStarted(activity, R.id.title_menu_settings_button));
        assertEquals(ATiltReportProblemActivity.class, clickAndGetStarted(activity, R.id.title_menu_report_problem_button));
        assertEquals(ATiltMoreMenuActivity.class, clickAndGetStarted(activity, R.id.title_menu_more_button));
        // Logged out, the OpenFeint button shows the consent dialog.
        assertEquals(ATiltOpenFeintCustomFlow.class, clickAndGetStarted(activity, R.id.title_menu_openfeint_button));
        // Takes the screen through its whole lifecycle so its teardown code runs as well.
        controller.pause().stop().destroy();
    }

    @Test
    public void moreMenuSignsUpAndShowsPrivacyPolicy() {
        ATiltMoreMenuActivity activity = Robolectric.setupActivity(ATiltMoreMenuActivity.class);
        // The upgrade area must start out hidden.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.moreMenuUpgradeLayout).getVisibility());
        activity.findViewById(R.id.more_menu_sign_up_button).performClick();
        assertEquals(ATiltRegistrationActivity.class,
                shadowOf(shadowOf(activity).getNextStartedActivity()).getIntentClass());
        activity.findViewById(R.id.more_menu_privacy_policy_button).performClick();
        // The looper is idled so any work the click posted has run before the latest dialog is
        // fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog text is passed as the failure message, so a failing run shows what the dialog
        // said.
        assertTrue(text, text.contains("Privacy policy"));
    }
}
