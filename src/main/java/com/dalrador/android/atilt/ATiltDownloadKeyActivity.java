package com.dalrador.android.atilt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity for downloading map packs from the server using a download key.
 */

public class ATiltDownloadKeyActivity extends ATiltNetworkActivityBase {
    /**
     * EditText for the activity.
     */
    public TextView m_editText;
    /**
     * Button controlling the start and cancel of a download.
     */
    public Button m_searchButton;

    /**
     * It makes no sense for this activity to have a list view - the UI is only a few widgets.
     * @return  False.
     */
    @Override
    public boolean usesListView() {
        return false;
    }

    /**
     * Returns the ID of this activity's layout.
     * @return  The ID of this activity's layout.
     */
    @Override
    public int getContentViewId() {
        return R.layout.download_key_activity_layout;
    }

    /**
     * Sets up the download panel's UI.
     */
    @Override
    public void extraOnCreateSetup() {
        m_editText = (EditText)findViewById(R.id.download_key_edit_text);
        m_searchButton = (Button)findViewById(R.id.download_key_search_button);
        m_searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchButtonPressed();
            }
        });

        Button previewButton = (Button)findViewById(R.id.mapPackPreviewPreviewButton);
        previewButton.setText(R.string.map_pack_preview_preview);
    }

    /**
     * Starts downloading the map pack with the given download key.
     */
    @Override
    public void beginDownloadRequest(String downloadKey) {
        // The search button also acts as the cancel button while a request is running.
        // downloadRequestFinished puts the search label back.
        m_searchButton.setText(R.string.general_cancel);
        showProgressPanelWithStatus(R.string.map_pack_preview_searching, true);
        m_downloadRequest = ATiltDownloadRequest.downloadPackByKey(this, downloadKey);
    }

    /**
     * Set the button's text to say "search".
     */
    @Override
    public void downloadRequestFinished() {
        m_searchButton.setText(R.string.download_key_search);
        super.downloadRequestFinished();
    }

    /**
     * Shows the download disclaimer if it has not been acknowledged yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A null result means the disclaimer was acknowledged earlier. Only a dialog that was
        // actually shown is recorded.
        AlertDialog disclaimerDialog = checkForDownloadDisclaimer();
        if (disclaimerDialog != null) {
            m_alertDialogs.add(disclaimerDialog);
        }
    }

    /**
     * If the user has never seen the download disclaimer on the client, present it.
     * @return  An AlertDialog if the disclaimer has not been acknowledged before; null otherwise.
     */
    public AlertDialog checkForDownloadDisclaimer() {
        // Mode 0 is MODE_PRIVATE. The key read here must match the one written by the acknowledge
        // button, or the disclaimer comes back on every resume.
        final SharedPreferences sharedPrefs = getSharedPreferences("ApplicationInfo", MODE_PRIVATE);
        boolean hasAcknowledged = sharedPrefs.getBoolean("AcknowledgedDownloadDisclaimer", false);
        if (hasAcknowledged) {
            return null;
        } else {
            // The positive button action sets the "acknowledged" preference.
            DialogInterface.OnClickListener acknowledgeButtonListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putBoolean("AcknowledgedDownloadDisclaimer", true);
                            // Until this is committed, the check runs again in each onResume, so
                            // the dialog reappears whenever the activity returns.
                            editor.commit();
                        }
                    };

            // The negative button action closes this activity.
            DialogInterface.OnClickListener cancelButtonListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining closes the activity, so no download can start without an
                            // acknowledgement.
                            finish();
                        }
                    };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.download_maps_disclaimer_title);
            builder.setIcon(R.drawable.atilt_a_logo);
            builder.setMessage(R.string.download_maps_disclaimer_body);
            builder.setPositiveButton(R.string.download_maps_disclaimer_acknowledge, acknowledgeButtonListener);
            builder.setNegativeButton(R.string.general_cancel, cancelButtonListener);
            return builder.show();
        }
    }

    /**
     * Start a download with the entered download key, or cancel the running one.
     */
    public void searchButtonPressed() {
        // Surrounding whitespace is dropped. Blank input does nothing at all, including cancelling
        // a running request.
        String text = m_editText.getText().toString().trim();
        if (!text.equals("")) {
            // Only ASCII letters and digits pass, and there must be at least one. A duration of 1
            // is Toast.LENGTH_LONG.
            if (!text.matches("^[a-zA-Z0-9]+$")) {
                Toast t = Toast.makeText(this, R.string.download_key_must_be_alphanumeric, Toast.LENGTH_LONG);
                t.show();
            } else {
                // If there is no request object, the activity is idle and the press starts one.
                // Otherwise the same press cancels the running request.
                if (null == m_downloadRequest) {
                    beginDownloadRequest(text);
                } else {
                    cancelDownloadRequest();
                }
            }
        }
    }
}
