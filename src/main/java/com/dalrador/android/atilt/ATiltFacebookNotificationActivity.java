package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.ProfilePictureView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// ========================================================================================================================================================================= //
/**
 * An activity that is launched when the user selects a notification of some kind.
 */
public class ATiltFacebookNotificationActivity extends Activity
    implements MapPreviewRequester, DownloadRequester {
    // ----------------------------------------------------------------------------------------------------------------------------------------------------------------- //
    // Instance fields:
    private final Object m_lock = new Object();

    // --Built from the contents of the notification activity intent--
    private String m_requestId;

    // --Loading variables--
    private int m_loadingStep;
    /**
     * All loading callbacks and the timeout run through this handler on the UI thread.
     */
    private Handler m_uiHandler;
    private Runnable m_timeoutRunnable;
    private ATiltSocialManager.ReadScoresRequest m_readScoresRequest;
    private ATiltSocialManager.ReadBuiltInCompletionsRequest m_readCompletionsRequest;
    private ATiltDownloadRequest m_downloadMapsRequest;

    // --Loaded data--
    private ATiltFacebookSupport.RequestDetails m_requestDetails;
    /**
     * Times are in milliseconds. -1 means no recorded time for that player.
     */
    private long m_yourBestTime;
    private long m_theirBestTime;
    private MapInfo m_mapInfo;
    private NetMapPack m_netMapPack; // Only required if the user decides to add the required map to their collection (this is only downloaded if / when necessary)

    // --Variables for the map preview--
    private ATiltMapPreviewThread m_previewThread;
    private boolean m_screenIsLandscape;
    private Bitmap m_currentPreviewBitmap;
    private boolean m_launchingLoginActivity;
    public ArrayList<AlertDialog> m_alertDialogs;

    // --Facebook-specific data--
    private UiLifecycleHelper m_facebookUiLifecycleHelper;

    // --UI widgets--
    private FrameLayout m_loadingLayout;
    private FrameLayout m_errorLayout;
    private LinearLayout m_invitationLayout;
    private LinearLayout m_challengeLayout;
    private ProfilePictureView m_profilePicture;
    private TextView m_headingText;
    private ImageView m_mapPreviewImageView;
    private LinearLayout m_infoPanelLayout;
    private ProgressBar m_loadingProgressBar;
    private TextView m_infoPanelMapName;
    private TextView m_infoPanelYourBestTime;
    private TextView m_infoPanelTheirBestTime;
    private TextView m_infoPanelTheirBestTimeLabel;
    private TextView m_invitationMessage;
    private TextView m_challengeMessage;
    private TextView m_challengeBody;
    private Button m_skipButton;
    private Button m_playButton;
    private Button m_cancelButton;
    private Button m_retryButton;
    private Button m_okayButton;
    private ProgressBar m_veryEasyProgressBar;
    private TextView m_veryEasyProgressPercent;
    private ProgressBar m_easyProgressBar;
    private TextView m_easyProgressPercent;
    private ProgressBar m_mediumProgressBar;
    private TextView m_mediumProgressPercent;
    private ProgressBar m_difficultProgressBar;
    private TextView m_difficultProgressPercent;
    private ProgressBar m_mazesProgressBar;
    private TextView m_mazesProgressPercent;
    private ProgressBar m_bonusProgressBar;
    private TextView m_bonusProgressPercent;

    // --Public constants--
    public static final String BUNDLE_KEY_REQUEST_ID = "FacebookNotificationRequestId";
    public static final String BUNDLE_KEY_INTENT_ID = "FacebookNotificationIntentId";

    // --Private constants--
    private static final int LOADING_STEP_READY_TO_LOAD = 0;
    private static final int LOADING_STEP_QUERYING_REQUEST_DETAILS = 1;
    private static final int LOADING_STEP_QUERYING_BEST_TIMES = 2;
    private static final int LOADING_STEP_DOWNLOADING_MAP_PACK = 3;
    private static final int LOADING_STEP_QUERYING_COMPLETIONS = 4;
    private static final int LOADING_STEP_SHOWING_DETAILS = 5;

    // ========================================================================================================================================================================= //
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register to intercept uncaught exceptions
        ATiltUncaughtExceptionHandler.registerHandler(this);

        // Important Facebook-specific request (this does a few things; you should probably just let it be)
        m_facebookUiLifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Session changes come through here, and an opened session then starts loading the
                // notification.
                onSessionStateChange(session, state, exception);
            }
        });
        // The helper must receive every lifecycle call of this activity, including
        // onActivityResult, so that the session can follow login results and state changes.
        m_facebookUiLifecycleHelper.onCreate(savedInstanceState);

        // Initialize everything
        setContentView(R.layout.facebook_notification_layout);
        m_loadingStep = LOADING_STEP_READY_TO_LOAD;
        m_requestDetails = null;
        m_yourBestTime = -1;
        m_theirBestTime = -1;
        m_mapInfo = null;
        m_netMapPack = null;
        m_currentPreviewBitmap = null;

        // Get the request ID, either from the saved instance state or from the launching intent
        if (savedInstanceState != null) {
            // Restoring after an interruption
            m_requestId = savedInstanceState.getString(BUNDLE_KEY_REQUEST_ID);
        } else {
            // A "fresh" launch; might have come from an initial launch after a regular notification tap or through an intent (Facebook notification)
            m_requestId = getRequestId();
        }

        // Create everything else
        m_uiHandler = new Handler();
        m_alertDialogs = new ArrayList<AlertDialog>();

        // Get references to the various views
        m_loadingLayout = (FrameLayout)this.findViewById(R.id.facebookNotificationLoadingLayout);
        m_errorLayout = (FrameLayout)this.findViewById(R.id.facebookNotificationErrorLayout);
        m_invitationLayout = (LinearLayout)this.findViewById(R.id.facebookInvitationDetailsLayout);
        m_challengeLayout = (LinearLayout)this.findViewById(R.id.facebookChallengeDetailsLayout);
        m_profilePicture = (ProfilePictureView)this.findViewById(R.id.facebookNotificationProfilePicture);
        m_headingText = (TextView)this.findViewById(R.id.facebookNotificationHeadingText);
        m_mapPreviewImageView = (ImageView)this.findViewById(R.id.facebookNotificationPreviewImageView);
        m_infoPanelLayout = (LinearLayout)this.findViewById(R.id.facebookNotificationPreviewInfoPanel);
        m_loadingProgressBar = (ProgressBar)this.findViewById(R.id.facebookNotificationProgressBar);
        m_infoPanelMapName = (TextView)this.findViewById(R.id.facebookNotificationInfoPanelMapName);
        m_infoPanelYourBestTime = (TextView)this.findViewById(R.id.facebookNotificationInfoPanelYourBestTime);
        m_infoPanelTheirBestTime = (TextView)this.findViewById(R.id.facebookNotificationInfoPanelTheirBestTime);
        m_infoPanelTheirBestTimeLabel = (TextView)this.findViewById(R.id.facebookNotificationInfoPanelTheirBestTimeLabel);
        m_invitationMessage = (TextView)this.findViewById(R.id.facebookInvitationMessage);
        m_challengeMessage = (TextView)this.findViewById(R.id.facebookNotificationChallengeMessage);
        m_challengeBody = (TextView)this.findViewById(R.id.facebookNotificationChallengeBody);
        m_skipButton = (Button)this.findViewById(R.id.facebookNotificationSkipButton);
        m_playButton = (Button)this.findViewById(R.id.facebookNotificationPlayButton);
        m_cancelButton = (Button)this.findViewById(R.id.facebookNotificationCancelButton);
        m_retryButton = (Button)this.findViewById(R.id.facebookNotificationRetryButton);
        m_okayButton = (Button)this.findViewById(R.id.facebookInvitationOkayButton);
        m_veryEasyProgressBar = (ProgressBar)this.findViewById(R.id.facebookInvitationVeryEasyProgressBar);
        m_veryEasyProgressPercent = (TextView)this.findViewById(R.id.facebookInvitationVeryEasyProgressPercent);
        m_easyProgressBar = (ProgressBar)this.findViewById(R.id.facebookInvitationEasyProgressBar);
        m_easyProgressPercent = (TextView)this.findViewById(R.id.facebookInvitationEasyProgressPercent);
        m_mediumProgressBar = (ProgressBar)this.findViewById(R.id.facebookInvitationMediumProgressBar);
        m_mediumProgressPercent = (TextView)this.findViewById(R.id.facebookInvitationMediumProgressPercent);
        m_difficultProgressBar = (ProgressBar)this.findViewById(R.id.facebookInvitationDifficultProgressBar);
        m_difficultProgressPercent = (TextView)this.findViewById(R.id.facebookInvitationDifficultProgressPercent);
        m_mazesProgressBar = (ProgressBar)this.findViewById(R.id.facebookInvitationMazesProgressBar);
        m_mazesProgressPercent = (TextView)this.findViewById(R.id.facebookInvitationMazesProgressPercent);
        m_bonusProgressBar = (ProgressBar)this.findViewById(R.id.facebookInvitationBonusProgressBar);
        m_bonusProgressPercent = (TextView)this.findViewById(R.id.facebookInvitationBonusProgressPercent);

        // Set up click listeners for the buttons
        m_skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipButtonClicked();
            }
        });
        m_playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayButtonClicked();
            }
        });
        m_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelButtonClicked();
            }
        });
        m_retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryButtonClicked();
            }
        });
        m_okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkayButtonClicked();
            }
        });

        // Some minor housekeeping
        m_loadingProgressBar.setVisibility(View.INVISIBLE);
        // The orientation is read once per activity instance and used for every preview it loads.
        m_screenIsLandscape = ((Configuration.ORIENTATION_LANDSCAPE == ATiltUtility.getScreenOrientation(this)));
        m_launchingLoginActivity = false;
        bindPreviewThread();
        loadNotification();
    }

    // ========================================================================================================================================================================= //
    /**
     * Attempt to load in the notification.
     */
    private void loadNotification() {
        synchronized (m_lock) {
            // Only a load that is at step 0 may start. Retry, onResume and every session callback
            // all call this method, so repeated calls never start a second load while one is
            // running. showError and launchLoginActivity are what put the step back to 0.
            if (LOADING_STEP_READY_TO_LOAD == m_loadingStep) {
                Session session = Session.getActiveSession();
                // With no open session, the user is sent to the title menu to log in, carrying the
                // request ID along.
                if ((null == session) || (!session.isOpened())) {
                    launchLoginActivity();
                } else if (null == m_requestId) {
                    // Don't have a valid request ID and we're not just in the middle of a Facebook activity
                    showError();
                } else {
                    // Ready to actually attempt to load
                    setLoadingTimeout(30000);
                    showLoading();
                    // The request details are kept across retries. A retry after a failed second
                    // query reuses them and goes straight to the completions or best-times query.
                    if (null == m_requestDetails) {
                        // We still need the request details
                        m_loadingStep = LOADING_STEP_QUERYING_REQUEST_DETAILS;
                        loadRequestDetails(session);
                    } else {
                        // We already have the request details so, since we're reloading the notification, we can skip straight to the next step
                        if (ATiltFacebookSupport.RequestDetails.REQUEST_TYPE_INVITATION == m_requestDetails.m_requestType) {
                            // This is a request to show the invitation screen
                            m_loadingStep = LOADING_STEP_QUERYING_COMPLETIONS;
                            loadMapCompletions(session);
                        } else {
                            // This is a challenge
                            m_loadingStep = LOADING_STEP_QUERYING_BEST_TIMES;
                            loadBestTimes(session);
                        }
                    }
                }
            }
        }
    }

    // ========================================================================================================================================================================= //
    /**
     * Returns the request ID for this activity, if present.
     * @return A String containing the request ID for this activity, or null if none was found.
     */
    private String getRequestId() {
        Intent currentIntent = getIntent();
        // A proxy launch carries the ID as an extra. That takes precedence over any request_ids
        // query parameter in the intent's data URI.
        if (currentIntent.hasExtra(BUNDLE_KEY_REQUEST_ID)) {
            // This is a proxy notification
            return currentIntent.getStringExtra(BUNDLE_KEY_REQUEST_ID);
        } else {
            // This is possibly an actual Facebook notification; check intent data for a request ID
            Uri intentData = getIntent().getData();
            if (null != intentData) {
                String theRequestId = intentData.getQueryParameter("request_ids");
                if (null != theRequestId) {
                    // Several request IDs may be sent in a single notification, but we can only deal with one so,
                    // if more than one was sent, arbitrarily pick the first one
                    String firstRequestId = (theRequestId.split(","))[0];
                    return firstRequestId;
                }
            }
        }
        // If we get here, no notification found
        return null;
    }

    // ========================================================================================================================================================================= //
    /**
     * Called when the user releases the "skip" button.
     */
    private void onSkipButtonClicked() {
        // Consume the request and launch the title menu activity
        consumeRequest();
        Intent callingIntent = createIntent();
        // CLEAR_TOP reuses an existing title menu in the task and finishes any activities above
        // it.
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(callingIntent);
    }

    // ========================================================================================================================================================================= //
    /**
     * Called when the user releases the "play" button.
     */
    private void onPlayButtonClicked() {
        // Consume the request and ask the title menu to launch directly into the map
        consumeRequest();
        // m_netMapPack is only set when the pack had to be downloaded. A map that is already
        // stored locally is launched without being saved again.
        if (null != m_netMapPack) {
            // Pack data is available so add the map to the saved maps collection
            ATiltQueryManager queryManager = getQueryManager();
            queryManager.addToSavedMaps(m_netMapPack);
        }
        Random randomGenerator = new Random();
        Intent callingIntent = createIntent();
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This relies on m_mapInfo having been set on the challenge path before the play button
        // can be pressed.
        callingIntent.putExtra("DirectLaunchMapId", m_mapInfo.m_mapId);
        callingIntent.putExtra("DirectLaunchPackId", m_mapInfo.m_packId);
        // A new random value on every launch, so the extras differ even when the same map is
        // launched twice.
        callingIntent.putExtra("DirectLaunchIntentId", randomGenerator.nextLong());
        startActivity(callingIntent);
    }

    // ========================================================================================================================================================================= //
    /**
     * Called when the user releases the "cancel" button.
     */
    private void onCancelButtonClicked() {
        // Simply consume the request and return to the title menu activity
        consumeRequest();
        Intent callingIntent = createIntent();
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(callingIntent);
    }

    // ========================================================================================================================================================================= //
    /**
     * Called when the user releases the "retry" button.
     */
    private void onRetryButtonClicked() {
        // Simply try to load the notification again
        loadNotification();
    }

    // ========================================================================================================================================================================= //
    /**
     * Called when the user releases the "okay" button.
     */
    private void onOkayButtonClicked() {
        // Consume the request and return to the title menu screen
        consumeRequest();
        Intent callingIntent = createIntent();
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(callingIntent);
    }

    // ===============================================================================================
    /**
     * Creates an intent for launching the title menu activity.
     * @return An intent for launching the title menu activity for the currently installed application.
     */
    private Intent createIntent() {
        Intent callingIntent = null;
        if (ATiltApplication.isFullVersionInstalled(this)) {
             callingIntent = new Intent();
             // When the full version is installed, this targets the title menu in the full-version
             // package by explicit component name. Otherwise it targets this package's own class.
             ComponentName cn = new ComponentName("com.dalrador.android.atilt", "com.dalrador.android.atilt.ATiltTitleMenuActivity");
             callingIntent.setComponent(cn);
        } else {
            callingIntent = new Intent(this, ATiltTitleMenuActivity.class);
        }
        return callingIntent;
    }

    // ========================================================================================================================================================================= //
    /**
     * Marks the request as consumed.
     */
    private void consumeRequest() {
        Session session = Session.getActiveSession();
        // If the details never loaded, nothing is consumed, so skipping or cancelling before
        // loading finishes leaves the request in place.
        if ((null != session) && (null != m_requestDetails)) {
            ATiltFacebookSupport.consumeRequest(session, m_requestDetails.m_requestId, m_requestDetails.m_receiverId, null);
        }
    }

    // ========================================================================================================================================================================= //
    /**
     * Starts an asynchronous operation to get the request details from the networks.
     * @param session The active Facebook session.
     */
    private void loadRequestDetails(final Session session) {
        ATiltFacebookSupport.runRequestDetailsQuery(session, m_requestId, new ATiltFacebookSupport.GetRequestDetailsCallback() {
            @Override
            public void onResponseReceived(final ATiltFacebookSupport.RequestDetails requestDetails) {
                // The network callback is not assumed to run on the UI thread. All state changes
                // and view updates are posted to the UI handler and made under m_lock.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (m_lock) {
                            // A response only counts while the step still matches the one that
                            // sent the query. If a timeout, an error or a retry has moved the step
                            // on, the late response is dropped here rather than overwriting newer
                            // state.
                            if (m_loadingStep == LOADING_STEP_QUERYING_REQUEST_DETAILS) {
                                // A null result is the query's failure signal.
                                if (null == requestDetails) {
                                    // Something didn't work properly
                                    showError();
                                } else {
                                    // We have the request details and can launch into the next query
                                    m_requestDetails = requestDetails;
                                    if (ATiltFacebookSupport.RequestDetails.REQUEST_TYPE_INVITATION == m_requestDetails.m_requestType) {
                                        // This is a request to show the invitation screen
                                        m_loadingStep = LOADING_STEP_QUERYING_COMPLETIONS;
                                        loadMapCompletions(session);
                                    } else {
                                        // This is a challenge
                                        m_loadingStep = LOADING_STEP_QUERYING_BEST_TIMES;
                                        loadBestTimes(session);
                                    }
                                }
                            }
                        }
                    }
                };
                m_uiHandler.post(r);
            }
        });
    }

    // ========================================================================================================================================================================= //
    /**
     * Attempts to load map completions from the server. This is only for invitation notifications.
     * @param session The active Facebook session.
     */
    private void loadMapCompletions(final Session session) {
        if (m_requestDetails == null) {
            // Something catastrophic has happened...
            showError();
        } else {
            // Ask the server for details of how many maps the sender has completed per pack
            ATiltSocialManager socialManager = ((ATiltApplication)getApplicationContext()).getSocialManager();
            // The completions are read for the sender's ID, so the progress bars show how far the
            // sender got in each built-in pack.
            m_readCompletionsRequest = socialManager.readBuiltInCompletions(session.getAccessToken(),
                                                                            m_requestDetails.m_senderId,
                                                                            new ATiltSocialManager.ReadBuiltInCompletionsRequest.Callback() {
                @Override
                public void onBuiltInCompletionsReceived(final int status,
                                                         final List<Integer> packIds,
                                                         final List<Integer> completedMaps,
                                                         final List<Integer> totalMaps) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            synchronized (m_lock) {
                                if (m_loadingStep == LOADING_STEP_QUERYING_COMPLETIONS) {
                                    // Any nonzero status counts as a failure. Only status 0 shows
                                    // the screen.
                                    if (status != 0) {
                                        // We weren't able to load the required data
                                        showError();
                                    } else {
                                        // We have completion details for the maps (finally)
                                        showInvitationDetails(packIds, completedMaps, totalMaps);
                                    }
                                }
                            }
                        }
                    };
                    m_uiHandler.post(r);
                }
            });
        }
    }

    // ========================================================================================================================================================================= //
    /**
     * Attempts to load best times from the server.
     * @param session The active Facebook session.
     */
    private void loadBestTimes(final Session session) {
        if (m_requestDetails == null) {
            // Something catastrophic has happened...
            showError();
        } else {
            // Ask the server for the best time of both the sender and the receiver for the relevant map
            List<String> facebookIds = new ArrayList<String>();
            // The list holds the sender and then the receiver, so both best times for the map come
            // back from one query.
            facebookIds.add(m_requestDetails.m_senderId);
            facebookIds.add(m_requestDetails.m_receiverId);
            // The map ID is sent to the score query as its decimal string form.
            String mapId = m_requestDetails.m_mapId + "";
            ATiltSocialManager socialManager = ((ATiltApplication)getApplicationContext()).getSocialManager();
            m_readScoresRequest = socialManager.readScores(session.getAccessToken(),
                                                           mapId,
                                                           facebookIds,
                                                           0,
                                                           new ATiltSocialManager.ReadScoresRequest.Callback() {
                @Override
                public void onReadScoresComplete(final int status,
                                                 final String listId,
                                                 final long mapId,
                                                 final String[] facebookIds,
                                                 final String[] facebookNames,
                                                 final long[] scores) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            synchronized (m_lock) {
                                if (m_loadingStep == LOADING_STEP_QUERYING_BEST_TIMES) {
                                    if (status != 0) {
                                        // We weren't able to load the required data
                                        showError();
                                    } else {
                                        // We have the best times, pull out the ones we want
                                        m_yourBestTime = -1;
                                        m_theirBestTime = -1;
                                        ATiltFacebookSupport.RequestDetails requestDetails = m_requestDetails;
                                        final int entryCount = facebookIds.length;
                                        for (int i = 0; i < entryCount; i++) {
                                            String facebookId = facebookIds[i];
                                            if (null != facebookId) {
                                                // The receiver is checked first, so if sender and
                                                // receiver are the same ID only your time is set.
                                                // IDs not in the request are ignored, and null IDs
                                                // are skipped.
                                                if (facebookId.equals(requestDetails.m_receiverId)) {
                                                    m_yourBestTime = scores[i];
                                                } else if (facebookId.equals(requestDetails.m_senderId)) {
                                                    m_theirBestTime = scores[i];
                                                }
                                            }
                                        }
                                        // Check to see if we have the required map / pack data
                                        MapInfo mapInfo = getQueryManager().getMapInfo(requestDetails.m_mapId);
                                        // If the map is not stored locally, its whole pack is
                                        // downloaded. The answer comes back through
                                        // handleDownloadResponse, which only acts at the download
                                        // step.
                                        if (null == mapInfo) {
                                            // We don't seem to have it; download the required map pack
                                            m_loadingStep = LOADING_STEP_DOWNLOADING_MAP_PACK;
                                            // The download request is kept so that
                                            // clearLoadingRequests can cancel it on an error, a
                                            // timeout or a later success.
                                            m_downloadMapsRequest = ATiltDownloadRequest.downloadPackById(ATiltFacebookNotificationActivity.this, requestDetails.m_packId);
                                        } else {
                                            // We already have what we need; we can show the challenge details immediately
                                            m_mapInfo = mapInfo;
                                            showChallengeDetails();
                                        }
                                    }
                                }
                            }
                        }
                    };
                    m_uiHandler.post(r);
                }
            });
        }
    }

    // ========================================================================================================================================================================= //
    @Override
    public void handleDownloadResponse(final ATiltDownloadRequest sender,
                                       final int requestType,
                                       final int status,
                                       final int offset,
                                       final ArrayList<NetMapPack> packList,
                                       final NetMapPack mapPack,
                                       final NetMap map) {
        // Have information about a map pack download request
        Runnable r = new Runnable() {
            // Download callbacks are posted to the UI thread like the query callbacks, and they
            // only act at the download step.
            @Override
            public void run() {
                synchronized (m_lock) {
                    if (m_loadingStep == LOADING_STEP_DOWNLOADING_MAP_PACK) {
                        if (status != 0) {
                            // Something failed to do with the download
                            showError();
                        } else if (null == mapPack) {
                            // It's not the fault of the request but something wasn't filled in by the handler
                            showError();
                        } else {
                            // Found what we were looking for
                            ATiltFacebookSupport.RequestDetails requestDetails = m_requestDetails;
                            // The details should exist by this step, but they are checked again
                            // because this runs asynchronously.
                            if (null != requestDetails) {
                                // Find the required map in the pack data
                                int requiredIndex = -1;
                                final int mapCount = mapPack.m_mapIds.size();
                                for (int i = 0; i < mapCount; i++) {
                                    // m_mapIds and m_mapList are read as parallel lists, so the
                                    // index found here selects the matching NetMap.
                                    if (mapPack.m_mapIds.get(i) == requestDetails.m_mapId) {
                                        requiredIndex = i;
                                        break;
                                    }
                                }
                                if (-1 == requiredIndex) {
                                    // The given map (ID) doesn't exist? Might be an invalidly formatted or malicious notification
                                    showError();
                                } else {
                                    // All the information required for the challenge is now available
                                    NetMap netMap = mapPack.m_mapList.get(requiredIndex);
                                    // The map and pack IDs come from the request rather than from
                                    // the pack. Only the name and the map data come from the
                                    // downloaded NetMap.
                                    m_mapInfo = new MapInfo(requestDetails.m_mapId, requestDetails.m_packId, netMap.m_mapName, netMap.m_mapData);
                                    // The pack is kept only in this download case.
                                    // onPlayButtonClicked saves it to the collection just when it
                                    // is non-null.
                                    m_netMapPack = mapPack;
                                    showChallengeDetails();
                                }
                            } else {
                                // Something has gone phenomenally wrong here; all bets are off at this point
                                showError();
                            }
                        }
                    }
                }
            }
        };
        m_uiHandler.post(r);
    }

    // ========================================================================================================================================================================= //
    /**
     * Starts a timeout process which will "cancel" the loading process if it has not completed by then.
     * @param timeoutMillis The timeout period in milliseconds.
     */
    private void setLoadingTimeout(long timeoutMillis) {
        // Create a new request to cancel the loading process
        m_timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (m_lock) {
                    // The timeout fires only if the details screen has not been reached. It calls
                    // showError even while the step is still ready-to-load, for example after the
                    // login activity was launched.
                    if (LOADING_STEP_SHOWING_DETAILS != m_loadingStep) {
                        // Loading / downloading process is still active; cancel it
                        showError();
                    }
                }
            }
        };
        // The runnable is posted to the same UI handler as the query callbacks, so it never runs
        // alongside them.
        m_uiHandler.postDelayed(m_timeoutRunnable, timeoutMillis);
    }

    // ========================================================================================================================================================================= //
    /**
     * Cancels and clears the loading timeout process, if present.
     */
    private void cancelLoadingTimeout() {
        // removeCallbacks stops a timeout that is still pending. The field is cleared either way,
        // so a second call does nothing.
        if (null != m_timeoutRunnable) {
            m_uiHandler.removeCallbacks(m_timeoutRunnable);
        }
        m_timeoutRunnable = null;
    }

    // ========================================================================================================================================================================= //
    /**
     * Cancels any in-progress requests.
     */
    private void clearLoadingRequests() {
        // Cancel all in-progress requests (since this will be preparing for an error or accepting the launch) and reset the variables
        if (null != m_readScoresRequest) {
            m_readScoresRequest.cancelRequest();
        }
        if (null != m_readCompletionsRequest) {
            m_readCompletionsRequest.cancelRequest();
        }
        if (null != m_downloadMapsRequest) {
            m_downloadMapsRequest.cancelRequest();
        }
        m_readScoresRequest = null;
        m_readCompletionsRequest = null;
        m_downloadMapsRequest = null;
        cancelLoadingTimeout();
    }

    // ========================================================================================================================================================================= //
    /**
     * Shows the error controls.
     */
    private void showError() {
        // Prepare for an error
        m_loadingStep = LOADING_STEP_READY_TO_LOAD;
        clearLoadingRequests();
        m_loadingLayout.setVisibility(View.GONE);
        m_errorLayout.setVisibility(View.VISIBLE);
        m_invitationLayout.setVisibility(View.GONE);
        m_challengeLayout.setVisibility(View.GONE);
    }

    // ========================================================================================================================================================================= //
    /**
     * Starts the login activity.
     */
    private void launchLoginActivity() {
        // The flag is only reset in onCreate, so one activity instance launches the title menu for
        // login at most once, however many times loadNotification finds no open session.
        if (!m_launchingLoginActivity) {
            m_launchingLoginActivity = true;
            m_loadingStep = LOADING_STEP_READY_TO_LOAD;
            clearLoadingRequests();
            Random randomGenerator = new Random();
            Intent callingIntent = createIntent();
            callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request ID goes to the title menu under the same key this activity reads in
            // getRequestId, so a relaunch from there is handled as a proxy notification.
            callingIntent.putExtra(BUNDLE_KEY_REQUEST_ID, m_requestId);
            // A fresh random long on each launch, so two launches with the same request ID still
            // carry different extras.
            callingIntent.putExtra(BUNDLE_KEY_INTENT_ID, randomGenerator.nextLong());
            startActivity(callingIntent);
        }
    }

    // ========================================================================================================================================================================= //
    /**
     * Puts the loading controls in the correct state.
     */
    private void showLoading() {
        // Show the loading controls
        m_loadingLayout.setVisibility(View.VISIBLE);
        m_errorLayout.setVisibility(View.GONE);
        m_invitationLayout.setVisibility(View.GONE);
        m_challengeLayout.setVisibility(View.GONE);
    }

    // ========================================================================================================================================================================= //
    /**
     * Shows details of the received invitation.
     * @param packIds Pack IDs for the progress maps.
     * @param completedMaps Map completion counts for each of the listed maps.
     * @param totalMaps Total map counts for each of the listed maps.
     */
    private void showInvitationDetails(List<Integer> packIds, List<Integer> completedMaps, List<Integer> totalMaps) {
        // Prepare the invitation details
        m_loadingStep = LOADING_STEP_SHOWING_DETAILS;
        clearLoadingRequests();
        m_loadingLayout.setVisibility(View.GONE);
        m_errorLayout.setVisibility(View.GONE);
        m_challengeLayout.setVisibility(View.GONE);
        ATiltFacebookSupport.RequestDetails requestDetails = m_requestDetails;
        if (null == requestDetails) {
            // Something went catastrophically wrong...
            showError();
        } else {
            m_profilePicture.setProfileId(requestDetails.m_senderId);
            Resources r = getResources();
            if (requestDetails.m_senderIsFemale) {
                String messageFormatString = r.getString(R.string.social_invitation_message_female);
                m_invitationMessage.setText(String.format(messageFormatString, requestDetails.m_senderFirstName));
            } else {
                String messageFormatString = r.getString(R.string.social_invitation_message_male);
                m_invitationMessage.setText(String.format(messageFormatString, requestDetails.m_senderFirstName));
            }
            // Build up progress data
            Map<Integer, Float> progressPercents = new HashMap<Integer, Float>();
            final int resultCount = packIds.size();
            for (int i = 0; i < resultCount; i++) {
                // The three lists are read as parallel, index by index. For example 12 completed
                // out of 48 total gives 0.25 for that pack ID. If a pack ID repeats, the last
                // entry wins.
                progressPercents.put(packIds.get(i), ((float)completedMaps.get(i)) / ((float)totalMaps.get(i)));
            }
            // Prepare progress bars (very easy, easy, medium, difficult, mazes, bonus)
            updateProgressBar(m_veryEasyProgressBar, m_veryEasyProgressPercent, progressPercents, ATiltDatabaseConnection.BUILT_IN_MAPS_VERY_EASY_PACK_ID);
            updateProgressBar(m_easyProgressBar, m_easyProgressPercent, progressPercents, ATiltDatabaseConnection.BUILT_IN_MAPS_EASY_PACK_ID);
            updateProgressBar(m_mediumProgressBar, m_mediumProgressPercent, progressPercents, ATiltDatabaseConnection.BUILT_IN_MAPS_MEDIUM_PACK_ID);
            updateProgressBar(m_difficultProgressBar, m_difficultProgressPercent, progressPercents, ATiltDatabaseConnection.BUILT_IN_MAPS_DIFFICULT_PACK_ID);
            updateProgressBar(m_mazesProgressBar, m_mazesProgressPercent, progressPercents, ATiltDatabaseConnection.BUILT_IN_MAPS_MAZES_PACK_ID);
            updateProgressBar(m_bonusProgressBar, m_bonusProgressPercent, progressPercents, ATiltDatabaseConnection.BUILT_IN_MAPS_BONUS_PACK_ID);
            // Show it now
            m_invitationLayout.setVisibility(View.VISIBLE);
        }
    }

    // ========================================================================================================================================================================= //
    /**
     * Updates the state of a progress bar for invitation details.
     * @param progressBar The target progress bar to update.
     * @param percentText The target progress percent text to update.
     * @param progressMap Source map for progress details.
     * @param packId The pack ID of the pack the target progress bar is meant to represent.
     */
    private void updateProgressBar(ProgressBar progressBar, TextView percentText, Map<Integer, Float> progressMap, int packId) {
        progressBar.setMax(100);
        float totalProgress = 0.0f;
        // A pack missing from the response shows as 0 rather than being hidden.
        Float requestedProgress = progressMap.get(packId);
        if (null != requestedProgress) {
            totalProgress = requestedProgress;
        }
        // The fraction is scaled to the 0..100 bar range. For example 0.256 gives
        // Math.round(25.6), which is 26.
        progressBar.setProgress(Math.round(totalProgress * 100.0f));
        // The percent formatter multiplies by 100 and uses the current locale, so 0.25 shows as
        // "25%" in an English locale.
        percentText.setText(NumberFormat.getPercentInstance().format(totalProgress));
    }

    // ========================================================================================================================================================================= //
    /**
     * Calls up the loading controls to show the controls for a challenge.
     */
    private void showChallengeDetails() {
        // Prepare the challenge details
        m_loadingStep = LOADING_STEP_SHOWING_DETAILS;
        clearLoadingRequests();
        m_loadingLayout.setVisibility(View.GONE);
        m_errorLayout.setVisibility(View.GONE);
        m_invitationLayout.setVisibility(View.GONE);
        ATiltFacebookSupport.RequestDetails requestDetails = m_requestDetails;
        MapInfo mapInfo = m_mapInfo;
        if ((null == requestDetails) || (null == mapInfo)) {
            // Something went catastrophically wrong...
            showError();
        } else {
            updateBestTimes();
            loadMapPreview(mapInfo.m_mapData);
            m_profilePicture.setProfileId(requestDetails.m_senderId);
            m_infoPanelMapName.setText(getLocalizedMapName(mapInfo.m_mapName, mapInfo.m_packId));
            m_headingText.setText(R.string.social_notification_challenge_heading);
            Resources r = getResources();
            String messageFormatString = r.getString(R.string.social_challenge_message);
            m_challengeMessage.setText(String.format(messageFormatString, requestDetails.m_senderFirstName));
            // Both times are in milliseconds, and -1 stands for a player with no recorded time.
            if ((-1 != m_yourBestTime) && ((-1 == m_theirBestTime) || (m_yourBestTime < m_theirBestTime))) {
                // Your recorded best time is faster than theirs, or they have none
                m_challengeBody.setText(R.string.social_improve_high_score);
            } else {
                // Otherwise ask the user to beat the sender's best time
                if (requestDetails.m_senderIsFemale) {
                    m_challengeBody.setText(R.string.social_beat_best_time_female);
                } else {
                    m_challengeBody.setText(R.string.social_beat_best_time_male);
                }
            }
            m_challengeLayout.setVisibility(View.VISIBLE);
        }
    }

    // ========================================================================================================================================================================= //
    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        // Important Facebook-specific request (this is required to make the Facebook SDK work properly)
        m_facebookUiLifecycleHelper.onActivityResult(requestCode, responseCode, data);
    }

    // ========================================================================================================================================================================= //
    /**
     * Returns a map name for the given map.
     * @param mapName The raw map name from the database.
     * @param mapPackId The pack ID for the given map.
     * @return A map name string; if the map is from a built-in pack then a localized pack description is prepended to the map number.
     */
    private String getLocalizedMapName(String mapName, long mapPackId) {
        if (ATiltDatabaseConnection.isBuiltInMapPack(mapPackId)) {
            // This map is from a built-in pack so we need to prepend the pack name in the currently active locale
            String packName = null;
            Resources r = getResources();
            // The pack ID is narrowed to int for the switch. A built-in pack ID not listed here
            // takes the very-easy label.
            switch ((int)mapPackId) {
                case ATiltDatabaseConnection.BUILT_IN_MAPS_VERY_EASY_PACK_ID:
                    packName = r.getString(R.string.general_very_easy);
                    break;
                case ATiltDatabaseConnection.BUILT_IN_MAPS_EASY_PACK_ID:
                    packName = r.getString(R.string.general_easy);
                    break;
                case ATiltDatabaseConnection.BUILT_IN_MAPS_MEDIUM_PACK_ID:
                    packName = r.getString(R.string.general_medium);
                    break;
                case ATiltDatabaseConnection.BUILT_IN_MAPS_DIFFICULT_PACK_ID:
                    packName = r.getString(R.string.general_difficult);
                    break;
                case ATiltDatabaseConnection.BUILT_IN_MAPS_MAZES_PACK_ID:
                    packName = r.getString(R.string.general_mazes);
                    break;
                case ATiltDatabaseConnection.BUILT_IN_MAPS_BONUS_PACK_ID:
                    packName = r.getString(R.string.general_bonus);
                    break;
                default:
                    packName = r.getString(R.string.general_very_easy);
            }
            // The result is the localized pack label, a space, and the raw name. Pack 2 with map
            // name "7" gives the medium label followed by " 7".
            mapName = packName + " " + mapName;
        }
        return mapName;
    }

    // ========================================================================================================================================================================= //
    /**
     * Updates the best time text for this level based on the current in-memory data.
     */
    private void updateBestTimes() {
        // Update best times
        Resources r = getResources();
        // -1 is the marker set when the score query returned no entry for this player.
        if (-1 == m_yourBestTime) {
            m_infoPanelYourBestTime.setTextColor(r.getColor(R.color.map_launcher_not_complete_color));
            m_infoPanelYourBestTime.setText(R.string.launcher_not_complete);
        } else {
            m_infoPanelYourBestTime.setTextColor(r.getColor(R.color.map_launcher_best_time_color));
            m_infoPanelYourBestTime.setText(ATiltUtility.millisecondsToString(this, m_yourBestTime));
        }
        // The label falls back to the male string when the request details are missing.
        if ((null != m_requestDetails) && (m_requestDetails.m_senderIsFemale)) {
            m_infoPanelTheirBestTimeLabel.setText(R.string.social_leaderboard_her_time);
        } else {
            m_infoPanelTheirBestTimeLabel.setText(R.string.social_leaderboard_his_time);
        }
        if (-1 == m_theirBestTime) {
            m_infoPanelTheirBestTime.setTextColor(r.getColor(R.color.map_launcher_not_complete_color));
            m_infoPanelTheirBestTime.setText(R.string.launcher_not_complete);
        } else {
            m_infoPanelTheirBestTime.setTextColor(r.getColor(R.color.map_launcher_best_time_color));
            m_infoPanelTheirBestTime.setText(ATiltUtility.millisecondsToString(this, m_theirBestTime));
        }
    }

    // ========================================================================================================================================================================= //
    /**
     * Loads a preview for the given map.
     * @param mapData Serialized map data for the map whose preview we need to load.
     */
    public void loadMapPreview(String mapData) {
        // The info panel stays hidden and the spinner stays visible until postBitmap delivers the
        // preview.
        m_infoPanelLayout.setVisibility(View.INVISIBLE);
        m_loadingProgressBar.setVisibility(View.VISIBLE);
        // The preview is built for the orientation recorded in onCreate.
        m_previewThread.loadMap(mapData, m_screenIsLandscape);
    }

    // ========================================================================================================================================================================= //
    /**
     * Starts the map preview thread if necessary.
     */
    private void bindPreviewThread() {
        // Starting the thread is idempotent. onCreate, onStart and onResume all call this, and
        // only the first call after a stop creates a new thread.
        if (null == m_previewThread) {
            m_previewThread = new ATiltMapPreviewThread(this);
            m_previewThread.start();
        }
    }

    // ========================================================================================================================================================================= //
    /**
     * Stops the map preview thread if necessary.
     */
    private void unbindPreviewThread() {
        if (null != m_previewThread) {
            // The reference is cleared so that the next bindPreviewThread starts a fresh thread,
            // since a terminated one is not reused.
            m_previewThread.terminate();
            m_previewThread = null;
        }
    }

    // ========================================================================================================================================================================= //
    @Override
    protected void onStart() {
        super.onStart();
        bindPreviewThread();
        // onStop recycled the preview and showed the placeholder, so the preview is rebuilt
        // whenever map data is already loaded.
        MapInfo mapInfo = m_mapInfo;
        if ((null != mapInfo) && (null != mapInfo.m_mapData)) {
            loadMapPreview(mapInfo.m_mapData);
        }
    }

    // ========================================================================================================================================================================= //
    @Override
    protected void onResume() {
        super.onResume();

        // Important Facebook-specific call
        m_facebookUiLifecycleHelper.onResume();

        // Custom Android
        // A preview still loading when onPause terminated the thread is asked for again, since
        // the terminated thread drops a job it has not started.
        boolean rebinding = (null == m_previewThread);
        bindPreviewThread();
        if (rebinding && (View.VISIBLE == m_loadingProgressBar.getVisibility())) {
            loadMapPreview(m_mapInfo.m_mapData);
        }
        // This covers a session that opened while the activity was not in the foreground, such as
        // on return from login. The step guard in loadNotification makes any duplicate call a
        // no-op.
        updateFacebookState(Session.getActiveSession());
    }

    // ========================================================================================================================================================================= //
    @Override
    protected void onPause() {
        super.onPause();

        // Important Facebook-specific call
        m_facebookUiLifecycleHelper.onPause();

        // Custom Android
        unbindPreviewThread();
    }

    // ========================================================================================================================================================================= //
    @Override
    protected void onStop() {
        super.onStop();

        // Important Facebook-specific call
        m_facebookUiLifecycleHelper.onStop();

        // Custom Android
        unbindPreviewThread();
        // The bitmap is released when the activity stops. onStart loads it again.
        if (null != m_currentPreviewBitmap) {
            m_currentPreviewBitmap.recycle();
        }
        m_currentPreviewBitmap = null;
        m_mapPreviewImageView.setImageResource(R.drawable.map_preview_placeholder);

        // Drain and release any dialogs
        final int dialogCount = m_alertDialogs.size();
        for (int i = 0; i < dialogCount; i++) {
            m_alertDialogs.get(i).dismiss();
        }
        m_alertDialogs.clear();
    }

    // ========================================================================================================================================================================= //
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Important Facebook-specific call
        m_facebookUiLifecycleHelper.onDestroy();
    }

    // ========================================================================================================================================================================= //
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Call up to the base class to do whatever it needs to do
        super.onSaveInstanceState(outState);

        // Important Facebook-specific call
        m_facebookUiLifecycleHelper.onSaveInstanceState(outState);

        // Store the request ID for use as a fallback
        outState.putString(BUNDLE_KEY_REQUEST_ID, m_requestId);
    }

    // ========================================================================================================================================================================= //
    /**
     * Called when the Facebook Session state has changed.
     * @param session Facebook system object for the Session involved in the state change.
     * @param state The new state of the Session.
     * @param exception Exception object for what caused this state change, or null if there was no exception (or exception data is irrelevant).
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // All the heavy lifting is done in the secondary session handler
        ATiltFacebookSupport.onSessionStateChange(this, session, state, exception);
        // If the Session is now open, try to load the notification
        updateFacebookState(session);
    }

    // ========================================================================================================================================================================= //
    /**
     * Loads the notification if the given Facebook Session is open.
     * @param session Facebook Session object whose state should be checked.
     */
    private void updateFacebookState(Session session) {
        // Nothing happens for a missing or closed session. Login is handled in loadNotification
        // itself.
        if ((null != session) && (session.isOpened())) {
            loadNotification();
        }
    }

    // ========================================================================================================================================================================= //
    @Override
    public void postBitmap(final Bitmap bitmap) {
        // Update the UX on completion of a map preview load request
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The new bitmap is shown before the previous one is recycled, so the view never
                // draws a recycled bitmap.
                m_mapPreviewImageView.setImageBitmap(bitmap);
                m_loadingProgressBar.setVisibility(View.INVISIBLE);
                m_infoPanelLayout.setVisibility(View.VISIBLE);
                if (null != m_currentPreviewBitmap) {
                    m_currentPreviewBitmap.recycle();
                }
                m_currentPreviewBitmap = bitmap;
            }
        };
        m_uiHandler.post(r);
    }

    // ========================================================================================================================================================================= //
    /**
     * Returns the query manager for the current application context.
     * @return The query manager for this application context.
     */
    private ATiltQueryManager getQueryManager() {
        // This cast assumes the application object is an ATiltApplication.
        ATiltApplication application = (ATiltApplication)getApplicationContext();
        return application.getQueryManager();
    }

}
