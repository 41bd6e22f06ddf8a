/*
 * Shows a one-button warning about rendering settings on a blank screen, then closes itself when
 * the user taps OK. Each onStart turns the saved use2DModeEnabled preference on and picks its
 * message from usePartialRedrawsEnabled: a notice that partial redraws are gone when that is set,
 * a 2D mode notice otherwise. Open dialogs are kept in m_alertDialogs, which the show methods add
 * to, the OK listeners remove from, and onStop empties after dismissing each one.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

public class ATiltSoftwareRenderWarningActivity extends Activity {

    /**
     * Holds every dialog this activity has shown and not yet closed, so onStop can dismiss them
     * before the activity stops.
     */
    public ArrayList<AlertDialog> m_alertDialogs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Install the app's uncaught exception handler.
        ATiltUncaughtExceptionHandler.registerHandler(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.blank_layout);

        m_alertDialogs = new ArrayList<AlertDialog>();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Starts the OpenFeint intro if the OpenFeint delegate has asked for it since the last
        // check.
        ATiltSocialSupport.checkFeintStatus(this);
    }


    /**
     * Runs on every start, and onStop empties the list, so returning to the activity shows the
     * warning again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        enable2DMode();
        if (getPartialRedraws()) {
            showPartialRedrawsWarning();
        } else {
            show2DWarning();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing does not invoke the OK listener, so this loop closes the dialogs without
        // calling finish.
        final int limit = m_alertDialogs.size();
        for (int i = 0; i < limit; ++i) {
            m_alertDialogs.get(i).dismiss();
        }
        m_alertDialogs.clear();
    }


    /**
     * Returns false when the key has never been written, so the 2D warning is the default choice.
     */
    private boolean getPartialRedraws() {
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        return prefs.getBoolean("usePartialRedrawsEnabled", false);
    }

    /**
     * Writes the preference only when it is not already true, which skips a needless commit on
     * later starts.
     */
    private void enable2DMode() {
        SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        final boolean settingsToUse2DMode = prefs.getBoolean(
                "use2DModeEnabled", false);
        if (!settingsToUse2DMode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("use2DModeEnabled", true);
            editor.commit();
        }
    }

    /**
     * Tapping OK removes this dialog from the list and finishes the activity; show2DWarning
     * follows the same pattern with a different message.
     */
    private void showPartialRedrawsWarning() {
        final DialogInterface.OnClickListener doneListener
        = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_alertDialogs.remove(dialog);
                finish();
            }
        };
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.surface_view_performance_settings_title);
        alertBuilder.setIcon(R.drawable.atilt_a_logo);
        alertBuilder.setMessage(
                R.string.surface_view_performance_settings_partial_redraws_gone);
        alertBuilder.setPositiveButton(R.string.general_ok, doneListener);
        m_alertDialogs.add(alertBuilder.show());
    }

    private void show2DWarning() {
        final DialogInterface.OnClickListener doneListener
        = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_alertDialogs.remove(dialog);
                finish();
            }
        };
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.surface_view_performance_settings_title);
        alertBuilder.setIcon(R.drawable.atilt_a_logo);
        alertBuilder.setMessage(
                R.string.surface_view_performance_settings_use_2d_mode);
        alertBuilder.setPositiveButton(R.string.general_ok, doneListener);
        m_alertDialogs.add(alertBuilder.show());
    }

}
