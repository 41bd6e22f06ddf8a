/*
 * Shows a map's leaderboard of Facebook friends, the map's preview image and the user's own best
 * time, and sends invite or challenge requests through Facebook web dialogs. Ids, names and scores
 * arrive as parallel arrays, from the launching intent's extras or from saved state on
 * re-creation. They are sorted fastest first into adapter rows, and the list's view binder calls
 * back into onInviteButtonClicked. A background preview thread renders the map and hands the
 * bitmap to postBitmap, which posts it to the UI handler. The thread is started in onCreate,
 * onStart and onResume and terminated in onPause and onStop; onStop also frees the bitmap and
 * dismisses open dialogs.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ATiltLeaderboardActivity extends Activity
	implements MapPreviewRequester
{
	/**
	 * The same keys name the intent extras read in onCreate and the values written in
	 * onSaveInstanceState, so a caller must fill them under these names. The ids, names and scores
	 * arrays are parallel: index i of each describes one friend.
	 */
	public static final String BUNDLE_KEY_CURRENT_USER_ID = "CurrentUserId";
	public static final String BUNDLE_KEY_MAP_ID = "MapId";
	public static final String BUNDLE_KEY_PACK_ID = "PackId";
	public static final String BUNDLE_KEY_MAP_NAME = "MapName";
	public static final String BUNDLE_KEY_FACEBOOK_IDS = "FacebookIds";
	public static final String BUNDLE_KEY_FACEBOOK_NAMES = "FacebookNames";
	public static final String BUNDLE_KEY_SCORES = "Scores";
	public static final String BUNDLE_KEY_ALLOW_CHALLENGE = "AllowChallenge";

	private static final String VIEW_BINDER_KEY_LEADERBOARD_ENTRY = "LeaderboardEntry";
	/**
	 * SimpleAdapter pairs position 0 of this array with position 0 of LIST_VIEW_FIELDS, so the
	 * whole LeaderboardRowData stored under this key reaches the view binder for the row's outer
	 * layout.
	 */
	private static final String[] DATA_SOURCE_KEYS =
		{ ATiltLeaderboardActivity.VIEW_BINDER_KEY_LEADERBOARD_ENTRY };
	private static final int[] LIST_VIEW_FIELDS = { R.id.leaderboardListRowLayout };

	private ATiltMapPreviewThread m_previewThread;
	/**
	 * Bitmap shown in the preview image view, kept so it can be recycled when postBitmap replaces
	 * it or when the activity stops.
	 */
	private Bitmap m_currentPreviewBitmap;
	private boolean m_screenIsLandscape;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it from the preview thread or
	 * a dialog callback touch views on that thread.
	 */
	private Handler m_uiHandler;

	/**
	 * Error dialogs still on screen. Each removes itself when OK is pressed, and onStop dismisses
	 * whatever remains.
	 */
	public ArrayList<AlertDialog> m_alertDialogs;
	/**
	 * The open request dialog, with the action and parameters it was built from. They stay set
	 * until the dialog completes, so onStart can rebuild it.
	 */
	private WebDialog m_webDialog;
	private String m_dialogAction;
	private Bundle m_dialogParams;

	private LinearLayout m_infoPanelLayout;
	private ListView m_scoreListView;
	private ProgressBar m_loadingProgressBar;
	private ImageView m_mapPreviewImageView;
	private TextView m_infoPanelMapName;
	private TextView m_infoPanelBestTime;
	private Button m_challengeButton;

	private String m_currentUserId;
	private long m_mapId;
	private long m_packId;
	private String m_mapName;
	private String[] m_facebookIds;
	private String[] m_facebookNames;
	private long[] m_scores;
	private boolean m_allowChallenge;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ATiltUncaughtExceptionHandler.registerHandler(this);

		setContentView(R.layout.leaderboard_layout);
		m_currentPreviewBitmap = null;

		// Saved state wins over the intent so a re-created activity shows the same data. Missing
		// arrays or ids make the activity finish.
		if (null != savedInstanceState)
		{
			m_currentUserId = savedInstanceState.getString(BUNDLE_KEY_CURRENT_USER_ID);
			m_mapId = savedInstanceState.getLong(BUNDLE_KEY_MAP_ID);
			m_packId = savedInstanceState.getLong(BUNDLE_KEY_PACK_ID);
			m_mapName = savedInstanceState.getString(BUNDLE_KEY_MAP_NAME);
			m_facebookIds = savedInstanceState.getStringArray(BUNDLE_KEY_FACEBOOK_IDS);
			m_facebookNames = savedInstanceState.getStringArray(BUNDLE_KEY_FACEBOOK_NAMES);
			m_scores = savedInstanceState.getLongArray(BUNDLE_KEY_SCORES);
			m_allowChallenge = savedInstanceState.getBoolean(BUNDLE_KEY_ALLOW_CHALLENGE);

			if ((null == m_facebookIds)
				|| (null == m_facebookNames)
				|| (null == m_scores)
				|| (!savedInstanceState.containsKey(BUNDLE_KEY_MAP_ID))
				|| (!savedInstanceState.containsKey(BUNDLE_KEY_PACK_ID)))
			{
				finish();
			}
		}
		else
		{
			// No checks on this path: the extras are expected to carry all three arrays, with
			// names and scores at least as long as ids.
			Bundle extras = getIntent().getExtras();
			m_currentUserId = extras.getString(BUNDLE_KEY_CURRENT_USER_ID);
			m_mapId = extras.getLong(BUNDLE_KEY_MAP_ID);
			m_packId = extras.getLong(BUNDLE_KEY_PACK_ID);
			m_mapName = extras.getString(BUNDLE_KEY_MAP_NAME);
			m_facebookIds = extras.getStringArray(BUNDLE_KEY_FACEBOOK_IDS);
			m_facebookNames = extras.getStringArray(BUNDLE_KEY_FACEBOOK_NAMES);
			m_scores = extras.getLongArray(BUNDLE_KEY_SCORES);
			m_allowChallenge = extras.getBoolean(BUNDLE_KEY_ALLOW_CHALLENGE);
		}

		m_uiHandler = new Handler();
		m_alertDialogs = new ArrayList<AlertDialog>();

		m_scoreListView = (ListView) findViewById(R.id.leaderboardScoreListView);
		m_mapPreviewImageView = (ImageView) findViewById(R.id.leaderboardPreviewImageView);
		m_infoPanelLayout = (LinearLayout) findViewById(R.id.leaderboardPreviewInfoPanel);
		m_loadingProgressBar = (ProgressBar) findViewById(R.id.leaderboardProgressBar);
		m_infoPanelMapName = (TextView) findViewById(R.id.leaderboardInfoPanelMapName);
		m_infoPanelBestTime = (TextView) findViewById(R.id.leaderboardInfoPanelBestTime);
		m_challengeButton = (Button) findViewById(R.id.leaderboardChallengeButton);

		m_challengeButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onChallengeButtonClicked();
				}
			});

		m_loadingProgressBar.setVisibility(View.INVISIBLE);
		m_infoPanelMapName.setText(m_mapName);

		// Recorded once here and passed to every preview load.
		m_screenIsLandscape = (Configuration.ORIENTATION_LANDSCAPE == ATiltUtility.getScreenOrientation(this));

		// After sorting, row 0 is the fastest score, which updateTopScore relies on.
		ArrayList<HashMap<String, LeaderboardRowData>> rowData =
			getRowData(this, m_facebookIds, m_facebookNames, m_scores);

		SimpleAdapter adapter = new SimpleAdapter(
			this,
			rowData,
			R.layout.leaderboard_list_row_layout,
			ATiltLeaderboardActivity.DATA_SOURCE_KEYS,
			ATiltLeaderboardActivity.LIST_VIEW_FIELDS);
		// The binder draws every row itself, and its invite button calls back into
		// onInviteButtonClicked.
		adapter.setViewBinder(new ATiltLeaderboardViewBinder(this));
		m_scoreListView.setAdapter(adapter);

		updateTopScore(rowData);

		updateBestTime();
		// Only starts the thread; onStart, which follows onCreate, requests the preview.
		bindPreviewThread();
	}

	/**
	 * Only acts when row 0 holds a score (not the "no scores" row), with an active Facebook session
	 * that has a token and a loaded top-scores cache; otherwise nothing happens.
	 */
	private void updateTopScore(List<HashMap<String, LeaderboardRowData>> rowData)
	{
		if ((null != rowData)
			&& (!rowData.isEmpty())
			&& (null != rowData.get(0).get(ATiltLeaderboardActivity.VIEW_BINDER_KEY_LEADERBOARD_ENTRY))
			&& (LeaderboardRowData.STANDARD_ROW == rowData.get(0).get(ATiltLeaderboardActivity.VIEW_BINDER_KEY_LEADERBOARD_ENTRY).m_rowType))
		{
			LeaderboardRowData leaderboardRow =
				rowData.get(0).get(ATiltLeaderboardActivity.VIEW_BINDER_KEY_LEADERBOARD_ENTRY);

			Session s = Session.getActiveSession();
			if (null != s)
			{
				String facebookToken = s.getAccessToken();

				if (null != facebookToken)
				{
					ATiltSocialManager.TopFacebookScores topScores =
						((ATiltApplication) getApplicationContext())
							.getSocialManager().getTopScores(facebookToken);

					if (null != topScores)
					{
						// Writes the leaderboard's fastest entry into the cached top scores, keyed
						// by the map id as a string; for example, map 42 gives "42".
						topScores.updateScore("" + m_mapId, leaderboardRow.m_facebookId, leaderboardRow.m_scoreMillis);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the sub-activity's result code and data on as this activity's own result, so
		// whoever opened the leaderboard sees them once it finishes.
		setResult(resultCode, data);
	}

	/**
	 * The first id equal to m_currentUserId supplies the time: ids {"a","b"}, scores {5300, 4200}
	 * and user "b" show 4200 ms formatted. With no match, including a null user id, the panel
	 * reads "not complete" and the challenge button is hidden. Challenging therefore needs both a
	 * recorded time and m_allowChallenge. Every array element must be non-null, since equals is
	 * called on it.
	 */
	private void updateBestTime()
	{
		String bestTime = null;
		int limit = m_facebookIds.length;
		for (int i = 0; i < limit; ++i)
		{
			if (m_facebookIds[i].equals(m_currentUserId))
			{
				bestTime = ATiltUtility.millisecondsToString(this, m_scores[i]);
				break;
			}
		}

		Resources res = getResources();

		if (null == bestTime)
		{
			m_infoPanelBestTime.setTextColor(res.getColor(R.color.map_launcher_not_complete_color));
			m_infoPanelBestTime.setBackgroundColor(res.getColor(R.color.map_launcher_not_complete_background_color));
			m_infoPanelBestTime.setText(R.string.launcher_not_complete);
			m_challengeButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			m_infoPanelBestTime.setTextColor(res.getColor(R.color.map_launcher_best_time_color));
			m_infoPanelBestTime.setText(bestTime);

			if (m_allowChallenge)
			{
				m_challengeButton.setVisibility(View.VISIBLE);
			}
			else
			{
				m_challengeButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Public so the invite row can reach it through the view binder. "suggestions" joins friend
	 * ids with commas, so ["11","22"] becomes "11,22". It is left out when the social manager
	 * returns null or an empty list.
	 */
	public void onInviteButtonClicked()
	{
		Bundle params = new Bundle();

		String inviteMessage = getResources().getString(R.string.social_invite_facebook_message);

		params.putString("message", inviteMessage);
		params.putString("frictionless", "1");
		params.putString("data", "{\"requestType\":" + ATiltFacebookSupport.RequestDetails.REQUEST_TYPE_INVITATION + "}");

		List<String> friendsUsingAndroid =
			((ATiltApplication) getApplicationContext())
				.getSocialManager().getFriendsUsingAndroid();
		if ((null != friendsUsingAndroid) && (!friendsUsingAndroid.isEmpty()))
		{
			String[] suggestedFriends = friendsUsingAndroid.toArray(new String[friendsUsingAndroid.size()]);
			params.putString("suggestions", TextUtils.join(",", suggestedFriends));
		}
		showDialogWithoutNotificationBar("apprequests", params);
	}

	/**
	 * Same app-request dialog as the invite, but the data JSON also carries the map and pack ids:
	 * mapId 7 and packId 3 end it with ,"mapId":7,"packId":3}. Suggestions may also include
	 * friends who already have the app.
	 */
	private void onChallengeButtonClicked()
	{
		Bundle params = new Bundle();

		String challengeMessage = getResources().getString(R.string.social_challenge_facebook_message);

		params.putString("message", challengeMessage);
		params.putString("frictionless", "1");
		params.putString("data", "{" +
			"\"requestType\":" + ATiltFacebookSupport.RequestDetails.REQUEST_TYPE_CHALLENGE + ",\"mapId\":" + m_mapId + ",\"packId\":" + m_packId +
			"}");

		List<String> friendsWithAppOrUsingAndroid =
			((ATiltApplication) getApplicationContext())
				.getSocialManager().getFriendsWithAppInstalledOrUsingAndroid();
		if ((null != friendsWithAppOrUsingAndroid) && (!friendsWithAppOrUsingAndroid.isEmpty()))
		{
			String[] suggestedFriends =
				friendsWithAppOrUsingAndroid.toArray(new String[friendsWithAppOrUsingAndroid.size()]);
			params.putString("suggestions", TextUtils.join(",", suggestedFriends));
		}

		showDialogWithoutNotificationBar("apprequests", params);
	}

	/**
	 * Setting FLAG_FULLSCREEN on the dialog's window hides the status bar while the dialog is up.
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params)
	{
		WebDialog.Builder builder =
			new WebDialog.Builder(this, Session.getActiveSession(), action, params)
				.setOnCompleteListener(
					new WebDialog.OnCompleteListener()
					{
						@Override
						public void onComplete(Bundle values, FacebookException error)
						{
							// A user cancel is not reported; only other failures can show the
							// message. The stored dialog state is cleared in every case, so
							// onStart will not rebuild a finished dialog.
							if ((null != error) && (!(error instanceof FacebookOperationCanceledException)))
							{
								boolean showError = true;

								if (error instanceof FacebookServiceException)
								{
									FacebookServiceException serviceException = (FacebookServiceException) error;

									// 4201: the user cancelled the dialog
									if ((null != serviceException)
										&& (null != serviceException.getRequestError())
										&& (4201 == serviceException.getRequestError().getErrorCode()))
									{
										showError = false;
									}
								}

								if (showError)
								{
									showErrorMessage(R.string.download_errors_timed_out);
								}
							}

							m_webDialog = null;
							m_dialogAction = null;
							m_dialogParams = null;
						}
					});

		m_webDialog = builder.build();
		Window dialog_window = m_webDialog.getWindow();
		dialog_window.setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Remembered so onStart can rebuild the same dialog if the activity stops while it is
		// open.
		m_dialogAction = action;
		m_dialogParams = params;
		m_webDialog.show();
	}

	/**
	 * Posts the dialog creation to the UI handler so it runs on the main thread whichever thread
	 * calls this. The shown dialog is tracked so onStop can dismiss it.
	 */
	private void showErrorMessage(final int messageId)
	{
		Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								m_alertDialogs.remove(dialog);
							}
						};
					AlertDialog.Builder builder = new AlertDialog.Builder(ATiltLeaderboardActivity.this);
					builder.setTitle(R.string.general_error);
					builder.setIcon(R.drawable.atilt_a_logo);
					builder.setMessage(messageId);
					builder.setPositiveButton(R.string.general_ok, doneListener);
					m_alertDialogs.add(builder.show());
				}
			};

		m_uiHandler.post(r);
	}

	/**
	 * Builds one STANDARD_ROW per friend, holding the formatted time and the raw milliseconds,
	 * sorts them fastest first, then adds one trailing row. With no scores, NO_SCORES_ROW is the
	 * only row; otherwise INVITE_FRIENDS_ROW is appended, so two scores give three rows. Each
	 * entry gets its own one-key map because SimpleAdapter takes a list of maps.
	 */
	private ArrayList<HashMap<String, LeaderboardRowData>> getRowData(
		Context context,
		String[] facebookIds,
		String[] facebookNames,
		long[] scores)
	{

		ArrayList<HashMap<String, LeaderboardRowData>> rowData = new ArrayList<HashMap<String, LeaderboardRowData>>();
		List<LeaderboardRowData> entries = new ArrayList<LeaderboardRowData>();
		// facebookIds sets the count, so facebookNames and scores must be at least as long.
		int limit = facebookIds.length;
		for (int i = 0; i < limit; ++i)
		{
			entries.add(
				new LeaderboardRowData(
					LeaderboardRowData.STANDARD_ROW,
					facebookIds[i],
					facebookNames[i],
					ATiltUtility.millisecondsToString(context, scores[i]),
					scores[i]));
		}

		// Sorting before the extra row is added keeps that row last.
		sortLeaderboardEntries(entries);
		if (entries.isEmpty())
		{
			entries.add(new LeaderboardRowData(LeaderboardRowData.NO_SCORES_ROW, null, null, null, 0));
		}
		else
		{
			entries.add(new LeaderboardRowData(LeaderboardRowData.INVITE_FRIENDS_ROW, null, null, null, 0));
		}
		limit = entries.size();
		for (int i = 0; i < limit; ++i)
		{
			HashMap<String, LeaderboardRowData> hashMap = new HashMap<String, LeaderboardRowData>();
			hashMap.put(
				ATiltLeaderboardActivity.VIEW_BINDER_KEY_LEADERBOARD_ENTRY, entries.get(i));
			rowData.add(hashMap);
		}

		return rowData;
	}

	/**
	 * Ascending milliseconds put the shortest time first, so 4200 comes before 5300. Comparing
	 * instead of subtracting avoids narrowing a long difference to int. Collections.sort is
	 * stable, so equal times keep their array order.
	 */
	private void sortLeaderboardEntries(List<LeaderboardRowData> entries)
	{
		Collections.sort(entries,
			new Comparator<LeaderboardRowData>()
			{
				@Override
				public int compare(LeaderboardRowData r1, LeaderboardRowData r2)
				{
					int result;
					if (r1.m_scoreMillis < r2.m_scoreMillis)
					{
						result = -1;
					}
					else if (r1.m_scoreMillis > r2.m_scoreMillis)
					{
						result = 1;
					}
					else
					{
						result = 0;
					}

					return result;
				}
			});
	}

	/**
	 * Hides the info panel and shows the spinner until postBitmap delivers the image. The thread
	 * must already be bound, as onStart and onResume ensure.
	 */
	public void loadMapPreview(long mapId)
	{
		m_infoPanelLayout.setVisibility(View.INVISIBLE);
		m_loadingProgressBar.setVisibility(View.VISIBLE);

		String mapData = getQueryManager().getMapData(mapId);

		m_previewThread.loadMap(mapData, m_screenIsLandscape);
	}

	/**
	 * Starts at most one preview thread; calling it while one is bound does nothing.
	 */
	private void bindPreviewThread()
	{
		if (null == m_previewThread)
		{
			m_previewThread = new ATiltMapPreviewThread(this);
			m_previewThread.start();
		}
	}

	/**
	 * Terminates and drops the thread. The second call, which onStop makes after onPause, does
	 * nothing.
	 */
	private void unbindPreviewThread()
	{
		if (null != m_previewThread)
		{
			m_previewThread.terminate();
			m_previewThread = null;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		bindPreviewThread();
		// Each start reloads the preview because onStop recycled the last bitmap and put back the
		// placeholder.
		loadMapPreview(m_mapId);

		// Re-show a dialog that was still open when the activity stopped
		if (null != m_webDialog)
		{
			showDialogWithoutNotificationBar(m_dialogAction, m_dialogParams);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebinds because onPause terminated the thread. A preview still loading then is asked
		// for again, since the terminated thread drops a job it has not started.
		boolean rebinding = (null == m_previewThread);
		bindPreviewThread();
		if (rebinding && (View.VISIBLE == m_loadingProgressBar.getVisibility()))
		{
			loadMapPreview(m_mapId);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The thread runs only while the activity is in the foreground; onResume starts a new one.
		unbindPreviewThread();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		unbindPreviewThread();

		// Frees the preview bitmap; onStart loads a fresh one.
		if (null != m_currentPreviewBitmap)
		{
			m_currentPreviewBitmap.recycle();
		}
		m_currentPreviewBitmap = null;

		// The placeholder stays until the next preview arrives.
		m_mapPreviewImageView.setImageResource(R.drawable.map_preview_placeholder);

		// Every tracked error dialog is dismissed and the list emptied, so none outlives the
		// window.
		int limit = m_alertDialogs.size();
		for (int i = 0; i < limit; ++i)
		{
			m_alertDialogs.get(i).dismiss();
		}
		m_alertDialogs.clear();

		// Dismissed but left set, so onStart shows it again.
		if (null != m_webDialog)
		{
			m_webDialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Writes every value that onCreate reads back from saved state.
		outState.putString(BUNDLE_KEY_CURRENT_USER_ID, m_currentUserId);
		outState.putLong(BUNDLE_KEY_MAP_ID, m_mapId);
		outState.putLong(BUNDLE_KEY_PACK_ID, m_packId);
		outState.putString(BUNDLE_KEY_MAP_NAME, m_mapName);
		outState.putStringArray(BUNDLE_KEY_FACEBOOK_IDS, m_facebookIds);
		outState.putStringArray(BUNDLE_KEY_FACEBOOK_NAMES, m_facebookNames);
		outState.putLongArray(BUNDLE_KEY_SCORES, m_scores);
		outState.putBoolean(BUNDLE_KEY_ALLOW_CHALLENGE, m_allowChallenge);
	}

	/**
	 * Takes a rendered preview, possibly from another thread, and moves the view work onto the
	 * main thread through the handler. The new bitmap is set before the old one is recycled, so
	 * the image view never holds a recycled bitmap. The spinner then gives way to the info panel.
	 */
	@Override
	public void postBitmap(final Bitmap bitmap)
	{
		Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					m_mapPreviewImageView.setImageBitmap(bitmap);
					m_loadingProgressBar.setVisibility(View.INVISIBLE);
					m_infoPanelLayout.setVisibility(View.VISIBLE);

					if (null != m_currentPreviewBitmap)
					{
						m_currentPreviewBitmap.recycle();
					}
					m_currentPreviewBitmap = bitmap;
				}
			};

		m_uiHandler.post(r);
	}

	/**
	 * The query manager lives on the application object, not on this activity.
	 */
	private ATiltQueryManager getQueryManager()
	{
		return ((ATiltApplication) getApplicationContext()).getQueryManager();
	}
}
