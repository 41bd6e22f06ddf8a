/*
 * Robolectric tests for the screen opened by a Facebook app-request notification, the login screen
 * it can lead to, and the title menu that receives its hand-off intents. setUp resets the local
 * Facebook graph with users 1 and 2 and makes 1 the local user. It starts a scores server and a
 * map server whose addresses reach the app through system properties. tearDown destroys every
 * activity opened through start, stops both servers and clears the properties. Tests add requests
 * to the graph, open the notification screen on a request id, and wait with
 * ATiltFacebookTest.waitFor for panels to show and for intents the screens start. They cover
 * invitations, challenges on built-in and server maps, direct launches, the login round trip, and
 * the error, timeout and retry path.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.LocalGraph;
import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import scoresserver.ScoresServer;

/** The notification and notification login screens and the title menu's hand-off, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ATiltFacebookNotificationTest {
    private ATiltApplication m_app;
    private ScoresServer m_scores;
    private MapServer m_maps;
    /**
     * Every activity created through start is kept here so tearDown can shut it down and none run
     * into the next test.
     */
    private final List<ActivityController<?>> m_controllers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        m_app = (ATiltApplication) RuntimeEnvironment.getApplication();
        // Reset first so users and requests from an earlier test are gone before the two users are
        // added.
        LocalGraph.reset();
        LocalGraph.addUser("1", "Ann Lee", "female", true, "Android");
        LocalGraph.addUser("2", "Bob Ray", "male", true, "Android");
        LocalGraph.setLocalUserId("1");
        m_scores = new ScoresServer(0);
        // The app reads the scores server address from this property; the timeout test changes it
        // to a silent port.
        System.setProperty("atilt.scoresServerUrl", m_scores.url());
        m_maps = new MapServer(0, "stubs/mapserver");
        System.setProperty("atilt.mapServerUrl", m_maps.url());
    }

    @After
    public void tearDown() {
        // Each controller goes through pause, stop and destroy, the order the activity lifecycle
        // requires.
        for (ActivityController<?> controller : m_controllers)
            controller.pause().stop().destroy();
        m_scores.stop();
        m_maps.stop();
        System.clearProperty("atilt.scoresServerUrl");
        System.clearProperty("atilt.mapServerUrl");
    }

    /** Bob sends Ann a request with this data. */
    private static String request(String data) {
        // Sent from user 2 to user 1 only, with an empty message. The returned request id is what
        // the notification screen is opened with.
        return LocalGraph.addAppRequest("2", Arrays.asList("1"), "", data);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        m_controllers.add(controller);
        return controller.get();
    }

    private ATiltFacebookNotificationActivity notification(String requestId) {
        // The screen finds its request through the FacebookNotificationRequestId extra.
        return start(ATiltFacebookNotificationActivity.class, new Intent(m_app, ATiltFacebookNotificationActivity.class)
            .putExtra("FacebookNotificationRequestId", requestId));
    }

    /** The next activity of that class the screen started (others, such as OpenFeint's consent, are passed over). */
    private static Intent started(Activity from, Class<?> type) throws Exception {
        // found is a list because the lambda cannot assign a local; it holds the first matching
        // intent.
        final List<Intent> found = new ArrayList<Intent>();
        ATiltFacebookTest.waitFor(() -> {
            // Drains started intents, skipping other classes, until a match appears. Since waitFor
            // retries, intents started later by background work are still caught.
            for (Intent i; found.isEmpty() && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (type.getName().equals(i.getComponent().getClassName()))
                    found.add(i);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void waitShown(Activity screen, int id) throws Exception {
        // isShown is true only when the view and all its ancestors are visible.
        ATiltFacebookTest.waitFor(() -> screen.findViewById(id).isShown());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void invitationShowsTheSendersProgressAndOkConsumesIt() throws Exception {
        // Built-in maps: easy (pack 1) holds ids 1..65, very easy (pack 6) ids 274..293.
        for (String mapId : new String[] { "274", "1", "2", "3", "4" })
            m_scores.putBestTime("2", mapId, 5000);
        // User 2 has 5000 ms times on one very easy map (274) and four easy maps (1 to 4), and
        // none on medium.
        Session.openActiveSession("1");
        String id = request("{\"requestType\":0}");
        // A Facebook notification: a VIEW intent whose URI names the request first.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.facebook.com/game/?request_ids=" + id + ",77"));
        // The VIEW intent with this URI must resolve, through the manifest, to the notification
        // activity.
        assertEquals(ATiltFacebookNotificationActivity.class.getName(),
            m_app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The class is then set explicitly so Robolectric builds that activity, with the URI still
        // carried in the intent.
        Activity screen = start(ATiltFacebookNotificationActivity.class, view.setClass(m_app, ATiltFacebookNotificationActivity.class));
        waitShown(screen, R.id.facebookInvitationDetailsLayout);
        // The male invitation message is filled with the sender's first name.
        assertEquals(String.format(m_app.getString(R.string.social_invitation_message_male), "Bob"), text(screen, R.id.facebookInvitationMessage));
        assertEquals("2", ((ProfilePictureView) screen.findViewById(R.id.facebookNotificationProfilePicture)).getProfileId());
        int[] bars = { R.id.facebookInvitationVeryEasyProgressBar, R.id.facebookInvitationEasyProgressBar, R.id.facebookInvitationMediumProgressBar };
        // Progress is a percentage of each pack: very easy 1 of 20 gives 5, easy 4 of 65 is about
        // 6.15 and shows 6, medium 0.
        int[] expected = { 5, 6, 0 };
        for (int i = 0; i < bars.length; i++)
            assertEquals(expected[i], ((ProgressBar) screen.findViewById(bars[i])).getProgress());
        assertEquals("5%", text(screen, R.id.facebookInvitationVeryEasyProgressPercent));

        // OK hands off to the title menu, and the request is then deleted from the graph.
        screen.findViewById(R.id.facebookInvitationOkayButton).performClick();
        started(screen, ATiltTitleMenuActivity.class);
        ATiltFacebookTest.waitFor(() -> LocalGraph.getAppRequests().isEmpty());
    }

    @Test
    public void challengeOnABuiltInMapShowsBothTimesAndSkipConsumesIt() throws Exception {
        ATiltQueryManager queryManager = m_app.getQueryManager();
        // Row 2 of the medium maps supplies a real built-in id and name, which the request pairs
        // with packId 2.
        queryManager.queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_MEDIUM);
        Cursor c = queryManager.getQueryResults(0, 0);
        c.moveToPosition(2);
        String mapId = c.getString(0), name = c.getString(c.getColumnIndex("mapName")); // "Medium <n>"
        c.close();
        // User 1 has 9000 ms, user 2 (the sender) 7000 ms, and user 3 8000 ms on that map.
        m_scores.putBestTime("1", mapId, 9000);
        m_scores.putBestTime("2", mapId, 7000);
        m_scores.putBestTime("3", mapId, 8000);
        Session.openActiveSession("1");
        // Bob challenges Cy (3) and Ann in one request: Ann sees and consumes her own copy.
        Activity screen = notification(LocalGraph.addAppRequest("2", Arrays.asList("3", "1"), "",
            "{\"requestType\":1,\"mapId\":" + mapId + ",\"packId\":2}"));
        waitShown(screen, R.id.facebookNotificationPreviewInfoPanel);
        assertEquals(name, text(screen, R.id.facebookNotificationInfoPanelMapName));
        assertEquals(ATiltUtility.millisecondsToString(m_app, 9000), text(screen, R.id.facebookNotificationInfoPanelYourBestTime));
        assertEquals(ATiltUtility.millisecondsToString(m_app, 7000), text(screen, R.id.facebookNotificationInfoPanelTheirBestTime));
        // The sender is male, so his label is used.
        assertEquals(m_app.getString(R.string.social_leaderboard_his_time), text(screen, R.id.facebookNotificationInfoPanelTheirBestTimeLabel));
        // Ann's 9.000s is slower than Bob's 7.000s, so she is asked to beat his.
        assertEquals(m_app.getString(R.string.social_beat_best_time_male), text(screen, R.id.facebookNotificationChallengeBody));

        screen.findViewById(R.id.facebookNotificationSkipButton).performClick();
        // Skip hands off to the title menu with no extras at all.
        assertNull(started(screen, ATiltTitleMenuActivity.class).getExtras());
        // Only user 1's copy is consumed, so one request remains, addressed to user 3.
        ATiltFacebookTest.waitFor(() -> LocalGraph.getAppRequests().size() == 1);
        assertEquals("3", LocalGraph.getAppRequests().get(0).getString("recipient_uid"));
    }

    @Test
    public void challengeOnAServerMapDownloadsItAndPlaySavesThePackAndOpensTheGame() throws Exception {
        Session.openActiveSession("1");
        Activity screen = notification(request("{\"requestType\":1,\"mapId\":1487003,\"packId\":3101}"));
        waitShown(screen, R.id.facebookNotificationPreviewInfoPanel);
        assertEquals("Three Gates", text(screen, R.id.facebookNotificationInfoPanelMapName));
        // The sender has no best time on this map, so the not-complete text shows in place of his
        // time.
        assertEquals(m_app.getString(R.string.launcher_not_complete), text(screen, R.id.facebookNotificationInfoPanelTheirBestTime));
        assertEquals(m_app.getString(R.string.social_beat_best_time_male), text(screen, R.id.facebookNotificationChallengeBody));

        screen.findViewById(R.id.facebookNotificationPlayButton).performClick();
        Intent handOff = started(screen, ATiltTitleMenuActivity.class);
        // The pack is already saved by the time the title menu intent has been started.
        assertTrue(m_app.getQueryManager().savedMapPackExists(3101));
        ATiltFacebookTest.waitFor(() -> LocalGraph.getAppRequests().isEmpty());
        // The title menu fills the results with the saved pack and opens the game on the map's row.
        Activity menu = start(ATiltTitleMenuActivity.class, handOff);
        // MapId is a row position in the results the title menu filled from the saved pack.
        assertEquals(1, started(menu, ATiltGameActivity.class).getIntExtra("MapId", -1));
    }

    @Test
    public void directLaunchOfABuiltInMapActsOnce() throws Exception {
        ATiltQueryManager queryManager = m_app.getQueryManager();
        // The id of very easy row 3 is taken first. The query then switches to easy, so the
        // hand-off must reload the very easy pack (6) itself.
        queryManager.queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_VERY_EASY);
        Cursor c = queryManager.getQueryResults(0, 0);
        c.moveToPosition(3);
        long mapId = c.getLong(0);
        c.close();
        queryManager.queryBuiltInMaps(ATiltQueryManager.BUILT_IN_TYPE_EASY);
        Intent handOff = new Intent(m_app, ATiltTitleMenuActivity.class).putExtra("DirectLaunchMapId", mapId)
            .putExtra("DirectLaunchPackId", 6L).putExtra("DirectLaunchIntentId", 42L);
        Activity menu = start(ATiltTitleMenuActivity.class, handOff);
        int position = started(menu, ATiltGameActivity.class).getIntExtra("MapId", -1);
        c = queryManager.getQueryResults(0, 0);
        // The game's MapId is a row position, so reading that row of the current results must give
        // back the chosen map id.
        c.moveToPosition(position);
        assertEquals(mapId, c.getLong(0));
        c.close();
        // The same hand-off again (a recreated menu) starts nothing.
        Activity again = start(ATiltTitleMenuActivity.class, handOff);
        // After idling, any started intent must be ATiltOpenFeintCustomFlow, so the game was not
        // launched a second time.
        ShadowLooper.idleMainLooper();
        for (Intent i; (i = shadowOf(again).getNextStartedActivity()) != null; )
            assertEquals(ATiltOpenFeintCustomFlow.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void withoutSessionTheTitleMenuLogsInAndReopensTheNotification() throws Exception {
        // No session is opened, so the notification screen hands the request id to the title menu.
        String id = request("{\"requestType\":0}");
        Activity screen = notification(id);
        Intent handOff = started(screen, ATiltTitleMenuActivity.class);
        assertEquals(id, handOff.getStringExtra("FacebookNotificationRequestId"));

        Activity menu = start(ATiltTitleMenuActivity.class, handOff);
        Intent loginIntent = started(menu, ATiltFacebookNotificationLoginActivity.class);
        Activity login = start(ATiltFacebookNotificationLoginActivity.class, loginIntent);
        login.findViewById(R.id.facebookNotificationLoginButton).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The activities are built separately, so the login result is delivered to the menu by
        // hand before it reopens the notification.
        shadowOf(menu).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        Activity reopened = start(ATiltFacebookNotificationActivity.class, started(menu, ATiltFacebookNotificationActivity.class));
        waitShown(reopened, R.id.facebookInvitationDetailsLayout);
    }

    @Test
    public void goneRequestAndTimeoutShowTheErrorPanelAndRetryLoadsAgain() throws Exception {
        Session session = Session.openActiveSession("1");
        String gone = request("{\"requestType\":0}");
        // The request is consumed before the screen opens, so loading fails. Retry shows the
        // loading panel at once and then fails again.
        ATiltFacebookSupport.consumeRequest(session, gone, "1", null);
        Activity screen = notification(gone);
        waitShown(screen, R.id.facebookNotificationErrorLayout);
        screen.findViewById(R.id.facebookNotificationRetryButton).performClick();
        assertTrue(screen.findViewById(R.id.facebookNotificationLoadingLayout).isShown());
        waitShown(screen, R.id.facebookNotificationErrorLayout);
        screen.findViewById(R.id.facebookNotificationCancelButton).performClick();
        started(screen, ATiltTitleMenuActivity.class);

        // A scores server that never answers: the 30 s timeout shows the error panel.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("atilt.scoresServerUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/api/1/");
        screen = notification(request("{\"requestType\":0}"));
        ShadowLooper.idleMainLooper();
        // At 29 seconds the screen is still loading; one more second reaches the 30-second limit
        // and the error panel shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(screen.findViewById(R.id.facebookNotificationLoadingLayout).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.findViewById(R.id.facebookNotificationErrorLayout).isShown());
        // The real address is restored before Retry, so the second load succeeds and shows the
        // invitation.
        System.setProperty("atilt.scoresServerUrl", m_scores.url());
        screen.findViewById(R.id.facebookNotificationRetryButton).performClick();
        waitShown(screen, R.id.facebookInvitationDetailsLayout);
        silent.close();
    }
}
