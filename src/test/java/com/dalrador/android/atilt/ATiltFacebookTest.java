/*
 * Robolectric tests for the Facebook login screen, the leaderboard screen and ATiltSocialManager,
 * run against the local Facebook graph and a local scores server. setUp writes a version-7
 * database file holding one built-in map, id 5 of pack 1, before the query manager is fetched, so
 * the app opens and upgrades that file. It then resets the graph with user 1 as the local user and
 * points the app at a fresh scores server. Tests queue pending score submissions, open sessions,
 * and check best times on the server and in the submitted_best_times table. They also inspect
 * leaderboard rows and the app requests sent. waitFor is package-private and shared with the
 * notification tests.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.LocalGraph;
import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import scoresserver.ScoresServer;

/** The login screen, the leaderboard and the social manager against the Facebook and scores stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ATiltFacebookTest {
    /**
     * A small complete map (textures, a 480 by 720 board, one ball, a border wall and a goal). It
     * is stored gzipped as map 5's data.
     */
    private static final String MAP = "<map><textures><texture name=\"classic_edge\" dimensions=\"32,32\"/>"
        + "<texture name=\"tiled_classic_board_background\" dimensions=\"64,64\"/><texture name=\"classic_ball\" dimensions=\"32,32\"/>"
        + "<texture name=\"classic_goal\" dimensions=\"44,44\"/></textures><board texture=\"tiled_classic_board_background\" dimensions=\"480,720\"/>"
        + "<ball texture=\"classic_ball\" dimensions=\"32,32\" density=\"1.0\" restitution=\"0.3\" damping=\"0.1\"><instance position=\"200,40\"/></ball>"
        + "<wall border=\"true\" leftTexture=\"classic_edge\" topTexture=\"classic_edge\" rightTexture=\"classic_edge\" bottomTexture=\"classic_edge\" frontTexture=\"classic_edge\">"
        + "<instance position=\"0,0\" dimensions=\"480,16,24\"/></wall><goal texture=\"classic_goal\" dimensions=\"44,44\"><instance position=\"200,600\"/></goal></map>";

    private ATiltApplication m_app;
    private ATiltQueryManager m_queryManager;
    private ScoresServer m_server;
    private final List<ActivityController<?>> m_controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        m_app = (ATiltApplication) RuntimeEnvironment.getApplication();
        // An install of database version 7 holding built-in map 5 of pack 1; opening it upgrades it.
        File path = m_app.getDatabasePath("atilt");
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : new String[] { ATiltDatabaseConnection.SQLSTRING_CREATE_BUILT_IN_MAPS_TABLE,
                ATiltDatabaseConnection.SQLSTRING_CREATE_SAVED_MAP_PACKS_TABLE, ATiltDatabaseConnection.SQLSTRING_CREATE_SAVED_MAPS_TABLE,
                ATiltDatabaseConnection.SQLSTRING_CREATE_MAP_COMPLETIONS_TABLE, ATiltDatabaseConnection.SQLSTRING_CREATE_LOCAL_BEST_TIMES_TABLE })
            db.execSQL(sql);
        // The values are positional, so they must follow the column order of the built_in_maps
        // create statement. The last column takes the gzipped map bytes.
        db.execSQL("INSERT INTO built_in_maps VALUES (5, 1, 1, 0, 0, 't', '5', 0, ?)", new Object[] { ATiltUtility.stringToGzippedBytes(MAP) });
        // Setting version 7 makes the open helper run its upgrade from 7 when the app next opens
        // the file.
        db.setVersion(7);
        db.close();
        m_queryManager = m_app.getQueryManager();

        LocalGraph.reset();
        LocalGraph.addUser("1", "Ann Lee", "female", true, "Android");
        LocalGraph.setLocalUserId("1");
        m_server = new ScoresServer(0);
        System.setProperty("atilt.scoresServerUrl", m_server.url());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : m_controllers)
            controller.pause().stop().destroy();
        m_server.stop();
        System.clearProperty("atilt.scoresServerUrl");
    }

    /** Bob has the app on Android, Cy only Android, Dee the app on iOS. */
    private static void addFriends() {
        LocalGraph.addUser("2", "Bob Ray", "male", true, "Android");
        LocalGraph.addUser("3", "Cy Moss", "male", false, "Android");
        LocalGraph.addUser("4", "Dee Park", "female", true, "iOS");
        // All three become friends of user 1.
        for (String id : new String[] { "2", "3", "4" })
            LocalGraph.addFriends("1", id);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        m_controllers.add(controller);
        return controller.get();
    }

    /**
     * Calls the condition, and between tries runs pending main-looper tasks and sleeps 10 ms so
     * background threads can progress. Fails after 10 seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private List<String> pendingTokens() {
        // One token per queued submission; an empty list means nothing is pending.
        return m_queryManager.getPendingSubmissions().m_facebookTokens;
    }

    private Long submittedTime(long mapId) {
        // Reads map id's submitted time straight from the database, returning null when there is
        // no row.
        Cursor c = m_queryManager.m_database.m_dbHelper.getReadableDatabase()
            .rawQuery("SELECT timeTaken FROM submitted_best_times WHERE _id=" + mapId, null);
        Long time = c.moveToNext() ? c.getLong(0) : null;
        c.close();
        return time;
    }

    @Test
    public void loginScreenInEachModeLogsInUnlocksSubmitsAndLogsOut() throws Exception {
        // Mode 0 shows the standard banner, and mode 1 shows the unlock-key title after login.
        for (int mode = 0; mode < 3; mode++) {
            // The profile query runs at most once a second.
            Thread.sleep(1100);
            // The time differs in each pass (6000, 5999, 5998), so each wait sees its own
            // submission rather than the previous pass's.
            m_queryManager.addPendingSubmission(5, 6000 - mode, "*");
            ActivityController<ATiltFacebookLoginActivity> controller = Robolectric.buildActivity(ATiltFacebookLoginActivity.class,
                new Intent(m_app, ATiltFacebookLoginActivity.class).putExtra("LaunchMode", mode)).setup();
            Activity screen = controller.get();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.facebookSessionClosedLayout).getVisibility());
            assertEquals(mode == 0 ? View.VISIBLE : View.GONE, screen.findViewById(R.id.facebookLoginStandardBannerView).getVisibility());

            screen.findViewById(R.id.facebookLoginButton).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.facebookProfileDetailsLayout).getVisibility());
            assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.facebookProfileNameText)).getText().toString());
            assertEquals("1", ((ProfilePictureView) screen.findViewById(R.id.facebookProfilePicture)).getProfileId());
            assertEquals(m_app.getString(mode == 1 ? R.string.registration_unlock_key_correct : R.string.social_scores_enabled),
                ((TextView) screen.findViewById(R.id.facebookLoginTitleTextView)).getText().toString());
            // In every mode, logging in unlocks the bonus maps.
            assertTrue(m_app.getSharedPreferences("RegistrationInfo", 0).getBoolean("BonusMapsUnlocked", false));
            final long best = 6000 - mode;
            // The queued time must reach the server and leave the queue, then be recorded as
            // submitted.
            waitFor(() -> Long.valueOf(best).equals(m_server.getBestTime("1", "5")) && pendingTokens().isEmpty());
            waitFor(() -> Long.valueOf(best).equals(submittedTime(5)));

            // A second click logs out, and the submitted time for map 5 is removed.
            screen.findViewById(R.id.facebookLoginButton).performClick();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.facebookSessionClosedLayout).getVisibility());
            assertNull(submittedTime(5));
            // This controller is not in m_controllers, so it is torn down here before the next
            // pass.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void leaderboardListsFriendsFastestFirstAndSendsRequests() throws Exception {
        addFriends();
        m_server.putBestTime("1", "5", 8000);
        m_server.putBestTime("2", "5", 9000);
        m_server.putBestTime("4", "5", 7000);
        // User 3 does not have the app, so that score must not appear.
        m_server.putBestTime("3", "5", 5000); // not an app user, so not asked for
        Session.openActiveSession("1");
        final Activity from = start(ATiltFacebookLoginActivity.class, new Intent(m_app, ATiltFacebookLoginActivity.class));
        // The callback launches the leaderboard from the login screen; the test then builds the
        // started intent itself.
        m_app.getSocialManager().readScores(null, "5", null, 0, new ATiltSocialManager.ReadScoresRequest.Callback() {
            @Override
            public void onReadScoresComplete(int status, String userId, long mapId, String[] ids, String[] names, long[] scores) {
                ATiltSocialManager.LaunchLeaderboardActivity(from, userId, mapId, 1, "Easy 5", ids, names, scores, true);
            }
        });
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        ATiltLeaderboardActivity board = start(ATiltLeaderboardActivity.class, shadowOf(from).getNextStartedActivity());
        waitFor(() -> board.findViewById(R.id.leaderboardPreviewInfoPanel).getVisibility() == View.VISIBLE);
        assertEquals(ATiltUtility.millisecondsToString(m_app, 8000),
            ((TextView) board.findViewById(R.id.leaderboardInfoPanelBestTime)).getText().toString());

        ListView list = (ListView) board.findViewById(R.id.leaderboardScoreListView);
        ListAdapter adapter = list.getAdapter();
        // Three app users fastest first (user 4 at 7000, user 1 at 8000, user 2 at 9000) plus a
        // trailing invite row.
        assertEquals(4, adapter.getCount());
        String[][] expected = { { "4", "Dee Park", "7000" }, { "1", "Ann Lee", "8000" }, { "2", "Bob Ray", "9000" } };
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.leaderboardListRowName)).getText().toString());
            assertEquals(ATiltUtility.millisecondsToString(m_app, Long.parseLong(expected[i][2])),
                ((TextView) row.findViewById(R.id.leaderboardListRowScore)).getText().toString());
            LinearLayout holder = (LinearLayout) row.findViewById(R.id.leaderboardProfilePictureHolder);
            // Each row's picture view is the first child of its holder.
            assertEquals(expected[i][0], ((ProfilePictureView) holder.getChildAt(0)).getProfileId());
        }
        View inviteRow = adapter.getView(3, null, list);
        assertEquals(View.GONE, inviteRow.findViewById(R.id.leaderboardListRowNoScoresMessage).getVisibility());
        // Loading the board has left the fastest friend time, 7000, as map 5's top score.
        assertEquals(Long.valueOf(7000), m_app.getSocialManager().getTopScores(Session.getActiveSession().getAccessToken()).getScore("5"));

        // Invite suggests Android friends without the app; Challenge adds the friends with it.
        inviteRow.findViewById(R.id.leaderboardListRowInviteButton).performClick();
        // button1 is the dialog's positive button; Invite's requests are sent before Challenge's,
        // which fixes the order below.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        board.findViewById(R.id.leaderboardChallengeButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        List<String> sent = new ArrayList<String>();
        for (JSONObject request : LocalGraph.getAppRequests())
            sent.add(request.getString("recipient_uid") + " " + request.getString("data"));
        assertEquals(Arrays.asList("3 {\"requestType\":0}", "2 {\"requestType\":1,\"mapId\":5,\"packId\":1}",
            "3 {\"requestType\":1,\"mapId\":5,\"packId\":1}", "4 {\"requestType\":1,\"mapId\":5,\"packId\":1}"), sent);
    }

    @Test
    public void leaderboardWithoutScoresShowsNoScoresRowAndKeepsTheTopScore() throws Exception {
        Session session = Session.openActiveSession("1");
        ATiltSocialManager.TopFacebookScores top = m_app.getSocialManager().getTopScores(session.getAccessToken());
        // A top score is set by hand before a board opens with empty arrays; the board must leave
        // it unchanged.
        top.updateScore("5", "4", 7000L);
        Intent intent = new Intent(m_app, ATiltLeaderboardActivity.class).putExtra("CurrentUserId", "1").putExtra("MapId", 5L)
            .putExtra("PackId", 1L).putExtra("MapName", "Easy 5").putExtra("FacebookIds", new String[0])
            .putExtra("FacebookNames", new String[0]).putExtra("Scores", new long[0]).putExtra("AllowChallenge", true);
        ATiltLeaderboardActivity board = start(ATiltLeaderboardActivity.class, intent);
        ListView list = (ListView) board.findViewById(R.id.leaderboardScoreListView);
        // With no scores, the only row is the no-scores row, and the challenge button is hidden.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.leaderboardListRowNoScoresMessage).getVisibility());
        assertEquals(View.INVISIBLE, board.findViewById(R.id.leaderboardChallengeButton).getVisibility());
        assertEquals(Long.valueOf(7000), top.getScore("5"));
        assertEquals("4", top.getFacebookId("5"));
    }

    @Test
    public void socialManagerRefreshesFriendsReadsScoresAndKeepsTopScores() throws Exception {
        addFriends();
        m_server.putBestTime("2", "5", 9000);
        m_server.putBestTime("4", "5", 7000);
        Session session = Session.openActiveSession("1");
        final ATiltSocialManager manager = m_app.getSocialManager();
        final List<String> read = new ArrayList<String>();
        manager.readScores(null, "5", null, 0, new ATiltSocialManager.ReadScoresRequest.Callback() {
            @Override
            public void onReadScoresComplete(int status, String userId, long mapId, String[] ids, String[] names, long[] scores) {
                read.add(status + " " + userId + " " + mapId + " " + Arrays.toString(names) + " " + Arrays.toString(scores));
            }
        });
        waitFor(() -> !read.isEmpty());
        // Status 0, user 1, map 5, with results in friend order (2 then 4) and not sorted by time.
        assertEquals("0 1 5 [Bob Ray, Dee Park] [9000, 7000]", read.get(0));
        assertEquals(Arrays.asList("2", "4"), manager.getFriendsWithAppInstalled());
        assertEquals(Arrays.asList("3"), manager.getFriendsUsingAndroid());
        assertEquals(Arrays.asList("2", "3", "4"), manager.getFriendsWithAppInstalledOrUsingAndroid());

        final ATiltSocialManager.TopFacebookScores top = manager.getTopScores(session.getAccessToken());
        // needsToQuery is true before the query runs and false once it completes.
        assertTrue(top.needsToQuery());
        final List<Long> seen = new ArrayList<Long>();
        top.runQuery(new ATiltSocialManager.TopFacebookScores.Callback() {
            @Override
            public void onQueryComplete(int status) {
                seen.add(top.getScore("5"));
            }
        });
        waitFor(() -> !seen.isEmpty());
        // The callback already reads the new top score.
        assertEquals(Long.valueOf(7000), seen.get(0));
        assertEquals("4", top.getFacebookId("5"));
        assertFalse(top.needsToQuery());
        // The cache survives in prefs for the same token.
        ATiltSocialManager.TopFacebookScores reread = new ATiltSocialManager.TopFacebookScores(m_app, manager, session.getAccessToken());
        reread.readFromPrefs();
        assertEquals(Long.valueOf(7000), reread.getScore("5"));
    }

    @Test
    public void uploadClearsAcceptedAndInvalidTokenEntriesAndKeepsTheRest() throws Exception {
        // Opening a second session leaves this first token no longer the active one.
        String oldToken = Session.openActiveSession("1").getAccessToken(); // still known to the graph
        Session.openActiveSession("1");
        final ATiltSocialManager manager = m_app.getSocialManager();
        final List<Integer> friends = new ArrayList<Integer>();
        manager.updateFacebookFriends(new ATiltFacebookSupport.FriendsCallback() {
            public void onResponseReceived(ATiltFacebookSupport.FacebookUser user, List<ATiltFacebookSupport.FacebookUser> list) {
                friends.add(list.size());
            }
        });
        waitFor(() -> !friends.isEmpty());
        // With no friends the callback gets an empty list, and the app-user list holds only the
        // current user.
        assertEquals(Integer.valueOf(0), friends.get(0));
        assertEquals(Arrays.asList("1"), manager.m_friendsWithAppInstalledAndCurrentUser);

        m_queryManager.addPendingSubmission(5, 6000, "*");
        m_queryManager.addPendingSubmission(5, 4000, "unknown-token"); // status 52: dropped
        m_queryManager.addPendingSubmission(5, 0, oldToken);           // status 51: kept
        manager.submitScores(true);
        waitFor(() -> !manager.isWriteInProgress());
        // The accepted "*" entry and the dropped one are gone, leaving only the old-token entry.
        assertEquals(Arrays.asList(oldToken), pendingTokens());
        // The server holds 6000, not 4000, because the unknown-token entry was dropped unsent.
        assertEquals(Long.valueOf(6000), m_server.getBestTime("1", "5"));
        assertEquals(Long.valueOf(6000), submittedTime(5));

        // A failed write keeps everything queued.
        m_server.stop();
        m_queryManager.addPendingSubmission(5, 5000, "*");
        manager.submitScores(true);
        waitFor(() -> !manager.isWriteInProgress());
        // With the server stopped, the write fails and the new entry stays queued after the old
        // one.
        assertEquals(Arrays.asList(oldToken, "*"), pendingTokens());
        // A new server is created so tearDown has a running one to stop.
        m_server = new ScoresServer(0);
    }

    @Test
    public void completedLevelReachesTheScoresServer() throws Exception {
        // 2D mode is stored before the game activity is created.
        m_app.getSharedPreferences("Settings", 0).edit().putBoolean("use2DModeEnabled", true).commit();
        Session.openActiveSession("1");
        // In this database, easy row 0 is map 5, which the game opens as MapId 0.
        m_queryManager.queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_EASY);
        ATiltGameActivity game = start(ATiltGameActivity.class, new Intent(m_app, ATiltGameActivity.class).putExtra("MapId", 0));
        // The 4321 ms finish must reach the server as user 1's best time on map 5.
        game.levelComplete(4321, false);
        waitFor(() -> Long.valueOf(4321).equals(m_server.getBestTime("1", "5")));
    }
}
