/*
 * Checks two cross-promotion note screens and the common-issues page. checkNote covers the shared
 * behavior of the note screens: opening one sets the HasShownCategoricalNote flag, "try it" starts
 * an ACTION_VIEW on the given market URI, and "skip" finishes the screen.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ATiltOtherScreensTest {

    private static void checkNote(Activity activity, String marketUri) {
        // The flag is checked in the "ApplicationInfo" preferences right after setup, so showing
        // the screen is what sets it.
        assertTrue(activity.getSharedPreferences("ApplicationInfo", Context.MODE_PRIVATE)
                .getBoolean("HasShownCategoricalNote", false));
        activity.findViewById(R.id.fourDaysActivityTryItButton).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(marketUri, market.getDataString());
        activity.findViewById(R.id.fourDaysActivitySkipButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void categoricalNote() {
        checkNote(Robolectric.setupActivity(CategoricalActivity.class),
                "market://details?id=com.fridgecatsw.categorical.free");
    }

    @Test
    public void fourDaysNote() {
        checkNote(Robolectric.setupActivity(FourDaysActivity.class),
                "market://details?id=com.fridgecatsw.fourdays");
    }

    @Test
    public void commonIssuesPageShowsItsText() {
        Activity activity = Robolectric.setupActivity(ATiltCommonIssuesActivity.class);
        String body = activity.getString(R.string.common_issues_body);
        assertTrue(body.contains("Calibrate"));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The body text is the first child of the layout's root view, which sits inside
        // android.R.id.content.
        TextView page = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(body, page.getText().toString());
    }
}
