/*
 * Robolectric tests of the screens that fetch from the map server: featured maps, download key,
 * your maps, downloaded maps and registration. Each test runs a MapServer serving files under
 * stubs/mapserver and points the app at it through the atilt.mapServerUrl system property, which
 * stopServer clears again. Replies arrive on worker threads and are posted to the main looper, so
 * assertions go through waitFor and waitForText, which poll and idle the looper. Some tests point
 * the property at a bound ServerSocket that never reads or replies, which keeps a request in
 * flight until the socket is closed.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.ui.Dashboard;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screens that talk to the map server, against the stand-in in stubs/mapserver on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ATiltMapServerScreensTest {
    /**
     * Replaced by useServer whenever a test needs a different set of known phone ids.
     */
    private MapServer m_server;
    private String m_phoneId;

    @Before
    public void startServer() throws Exception {
        // The id this device sends to the server. Making it the first id passed to the server
        // gives this phone the owned packs.
        m_phoneId = ATiltApplication.getPhoneId(RuntimeEnvironment.getApplication(), false);
        // Only this phone is known by default, so Your Maps lists its packs.
        useServer(m_phoneId);
    }

    @After
    public void stopServer() {
        m_server.stop();
        System.clearProperty("atilt.mapServerUrl");
    }

    // The first phone id owns the "owned" packs; the others are known with no packs.
    private void useServer(String... phoneIds) throws Exception {
        // The previous server is stopped first so that only one answers and its resources are
        // released.
        if (m_server != null) {
            m_server.stop();
        }
        m_server = new MapServer(0, "stubs/mapserver", phoneIds);
        // The URL is read back from the server after it is built, and the app uses the value set
        // here for its next request.
        System.setProperty("atilt.mapServerUrl", m_server.url());
    }

    // Replies arrive on worker threads and are posted to the UI handler.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 15 s, and it sleeps before idling so worker replies can be posted first.
        // Exceptions from the condition propagate unwrapped.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void waitForText(final TextView view, final String text) throws Exception {
        // isShown is required too, so text set on a hidden panel does not count as a match.
        waitFor(() -> view.isShown() && view.getText().toString().equals(text));
    }

    private static String dialogText() {
        // Idles first, so a dialog whose creation is still queued on the looper becomes the latest
        // one.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the body from the AlertDialog's android.R.id.message TextView.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the click posted, such as the dialog's action or the next dialog.
        ShadowLooper.idleMainLooper();
    }

    // A long-press menu choice on a list row.
    private static RoboMenuItem rowMenuItem(int itemId, final int position, final long id) {
        // The anonymous subclass supplies the AdapterContextMenuInfo that an activity's
        // onContextItemSelected reads. The target view is null and only the position and row id
        // are set.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, id);
            }
        };
    }

    private static ATiltQueryManager queryManager() {
        // One query manager per application, so saves made through one screen are seen by the
        // next.
        return ((ATiltApplication) RuntimeEnvironment.getApplication()).getQueryManager();
    }

    private static Class<?> nextStarted(android.app.Activity activity) {
        // The class of the last Intent the activity started, which is how a button's navigation is
        // checked.
        return shadowOf(shadowOf(activity).getNextStartedActivity()).getIntentClass();
    }

    @Test
    public void featuredPagesPreviewsSavesAndMarksNotComplete() throws Exception {
        ActivityController<ATiltFeaturedMapsActivity> controller =
                Robolectric.buildActivity(ATiltFeaturedMapsActivity.class).setup();
        // Building the activity starts the first list download.
        final ATiltFeaturedMapsActivity activity = controller.get();
        // The placeholder row asks for the second page, then an empty page ends the list.
        waitFor(() -> activity.m_dataSource.size() == 3 && !activity.m_dataSource.contains(activity.m_dataSource.m_loadingEntry));
        waitForText(activity.m_previewPanelPackName, "First Steps");
        assertEquals("Mira", activity.m_previewPanelCreatorName.getText().toString());
        // Preview opens the map launcher for the selected pack.
        activity.findViewById(R.id.mapPackPreviewPreviewButton).performClick();
        assertEquals(ATiltMapLauncherActivity.class, nextStarted(activity));
        // Featured maps have OpenFeint leaderboards: the scores button shows and a finished map submits its time.
        OpenFeint.userApprovedFeint();
        ATiltOpenFeintTest.online(true);
        ATiltMapLauncherActivity launcher = Robolectric.setupActivity(ATiltMapLauncherActivity.class);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.mapLauncherScoresButton).getVisibility());
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putBoolean("use2DModeEnabled", true).commit();
        ATiltGameActivity game = Robolectric.buildActivity(ATiltGameActivity.class, new Intent().putExtra("MapId", 0)).setup().get();
        // Reports the level as complete in 5300 ms. The submitted score is read back from the
        // leaderboard's recorded scores.
        game.levelComplete(5300, true);
        assertEquals(5300, Leaderboard.s_scores.get("560284").get(0).score);
        assertTrue(ATiltOpenFeintTest.pick(game, Menu.FIRST + 4));
        // Saves pack 3101 from the preview panel into the query manager's saved maps.
        activity.findViewById(R.id.mapPackPreviewSaveButton).performClick();
        assertTrue(queryManager().savedMapPackExists(3101));
        // Lets the list redraw so the first row's marker shows the saved color.
        ShadowLooper.idleMainLooper();
        ColorDrawable marker = (ColorDrawable) activity.m_listView.getChildAt(0)
                .findViewById(R.id.nameAndAuthorListRowOuterMarker).getBackground();
        assertEquals(activity.m_savedMarkerColor, marker.getColor());
        // Saving the same pack again asks before overwriting, and the negative button keeps the
        // existing copy.
        activity.findViewById(R.id.mapPackPreviewSaveButton).performClick();
        assertEquals(activity.getString(R.string.save_map_pack_overwrite_body), dialogText());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);

        // Completion is set on map 1487003, then context item 2 on row 0 clears it once the dialog
        // is confirmed.
        queryManager().setMapComplete(1487003);
        activity.onContextItemSelected(rowMenuItem(2, 0, 0));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!queryManager().getMapComplete(1487003));

        // The pack with no maps on the second page: status 14.
        shadowOf(activity.m_listView).performItemClick(2);
        waitForText(activity.m_progressPanelStatusText, activity.getString(R.string.download_errors_map_pack_is_empty));
        controller.pause().stop().destroy();
    }

    @Test
    public void listLoadsAgainAfterLeavingWhileLoading() throws Exception {
        // A port that is bound but never answered, so the list download started on create stays
        // pending.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        System.setProperty("atilt.mapServerUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/mobile/");
        ActivityController<ATiltFeaturedMapsActivity> controller =
                Robolectric.buildActivity(ATiltFeaturedMapsActivity.class).setup();
        final ATiltFeaturedMapsActivity activity = controller.get();
        waitFor(() -> activity.m_dataSource.m_downloadRequest != null);
        // Leaves the screen while its request is still in flight.
        controller.pause().stop();
        silent.close();
        // Restores the real server so that only a new request made on return can fill the list.
        System.setProperty("atilt.mapServerUrl", m_server.url());
        controller.start().resume();
        // Three entries show the list loaded again after resume instead of staying on the
        // abandoned request.
        waitFor(() -> activity.m_dataSource.size() == 3);
        controller.pause().stop().destroy();
    }

    @Test
    public void downloadKeyAsksDisclaimerFindsPacksAndCancels() throws Exception {
        // The disclaimer opens on create. Declining it finishes the screen.
        ATiltDownloadKeyActivity declined = Robolectric.setupActivity(ATiltDownloadKeyActivity.class);
        assertEquals(declined.getString(R.string.download_maps_disclaimer_body), dialogText());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());

        ATiltDownloadKeyActivity activity = Robolectric.setupActivity(ATiltDownloadKeyActivity.class);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The spaced, lowercase key still finds its pack, so the screen trims the key and accepts
        // either case before searching.
        activity.m_editText.setText(" 5yt ");
        activity.m_searchButton.performClick();
        waitForText(activity.m_previewPanelPackName, "Hole in One");
        assertEquals("Tomas", activity.m_previewPanelCreatorName.getText().toString());

        activity.m_editText.setText("5Y-T");
        // The hyphen is rejected with a toast before any request, which is why the assertion needs
        // no wait.
        activity.m_searchButton.performClick();
        assertEquals(activity.getString(R.string.download_key_must_be_alphanumeric), ShadowToast.getTextOfLatestToast());
        activity.m_editText.setText("ZZZZ");
        activity.m_searchButton.performClick();
        waitForText(activity.m_progressPanelStatusText, activity.getString(R.string.download_errors_map_pack_not_found));

        // Cancel while a server that never answers keeps it loading.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        System.setProperty("atilt.mapServerUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/mobile/");
        activity.m_editText.setText("5YS");
        activity.m_searchButton.performClick();
        // While a search runs, the search button turns into Cancel.
        assertEquals(activity.getString(R.string.general_cancel), activity.m_searchButton.getText().toString());
        // The pending request is kept so its answer can be delivered after the cancel.
        ATiltDownloadRequest cancelled = activity.m_downloadRequest;
        activity.m_searchButton.performClick();
        silent.close();
        // The cancel resets the status and button at once, without waiting on the network.
        assertEquals(activity.getString(R.string.map_pack_preview_search_cancelled), activity.m_progressPanelStatusText.getText().toString());
        assertEquals(activity.getString(R.string.download_key_search), activity.m_searchButton.getText().toString());
        // The cancelled request's late answer leaves the shown pack and the results as they were.
        activity.handleDownloadResponse(cancelled, 0, 0, 0, null, pack(3102, "Late", 1504001), null);
        ShadowLooper.idleMainLooper();
        assertEquals("Hole in One", activity.m_currentMapPack.m_packName);
        Cursor results = queryManager().getQueryResults(0, 50);
        results.moveToFirst();
        // The first saved result still belongs to the pack shown before the cancel, so the late
        // reply did not replace the results.
        assertEquals(activity.m_currentMapPack.m_mapList.get(0).m_mapId, results.getLong(0));
        results.close();
    }

    @Test
    public void yourMapsListsThisPhonesPacksAndRefreshesAMap() throws Exception {
        ATiltCreateYourOwnActivity create = Robolectric.setupActivity(ATiltCreateYourOwnActivity.class);
        // The create-your-own screen shows the same phone id that the server was given.
        assertEquals(m_phoneId, ((TextView) create.findViewById(R.id.createYourOwnPhoneIdTextView)).getText().toString());

        final ATiltYourMapsActivity activity = Robolectric.setupActivity(ATiltYourMapsActivity.class);
        waitFor(() -> activity.m_dataSource.size() == 2 && !activity.m_dataSource.contains(activity.m_dataSource.m_loadingEntry));
        waitForText(activity.m_previewPanelPackName, "Hole in One");
        activity.findViewById(R.id.mapPackPreviewPreviewButton).performClick();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        // Packs opened from Your Maps allow a map refresh, and the launcher Intent carries that
        // flag.
        assertTrue(launcher.getBooleanExtra("AllowMapRefresh", false));

        // The game's Refresh map downloads the first map again over a stale local copy.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/mapserver/maps/1504001.xml")), "UTF-8");
        // Replaces the local copy of map 1504001 in pack 3102 with one named "Stale", so the
        // refresh can be seen in the stored name.
        queryManager().updateResultsMap(new NetMap(1504001, "Stale", 0, 502, "Tomas", 0, xml, 0), 3102);
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putBoolean("use2DModeEnabled", true).commit();
        Intent play = new Intent(activity, ATiltGameActivity.class).putExtra("MapId", 0).putExtra("AllowMapRefresh", true);
        final ATiltGameActivity game = Robolectric.buildActivity(ATiltGameActivity.class, play).setup().get();
        ATiltGameState.s_waitingToShowTapToBegin = false;
        // Menu item 4 is Refresh map, which downloads this map again from the server.
        shadowOf(game).clickMenuItem(4);
        // The game reports the refresh through its result code, with the pack id in UpdatedPackId.
        waitFor(() -> shadowOf(game).getResultCode() == ATiltGameActivity.RESULT_REFRESHED_MAPS);
        assertEquals(3102, shadowOf(game).getResultIntent().getLongExtra("UpdatedPackId", 0));
        // The launcher hands that refresh back to Your Maps, also after a later game that reports nothing.
        ATiltMapLauncherActivity screen = Robolectric.buildActivity(ATiltMapLauncherActivity.class, launcher).setup().get();
        screen.findViewById(R.id.mapLauncherPlayButton).performClick();
        // Two games are started from the launcher, and each started Intent is kept so its result
        // can be routed back.
        Intent first = shadowOf(screen).getNextStartedActivityForResult().intent;
        screen.findViewById(R.id.mapLauncherPlayButton).performClick();
        Intent second = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(first, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        // The second game returns RESULT_CANCELED with no data, and the launcher's result must
        // stay at the refresh.
        shadowOf(screen).receiveResult(second, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(ATiltGameActivity.RESULT_REFRESHED_MAPS, shadowOf(screen).getResultCode());
        Cursor maps = queryManager().getQueryResults(0, 50);
        maps.moveToFirst();
        // Column 6 holds the map name, which now comes from the server instead of "Stale".
        assertEquals("Narrow Pass", maps.getString(6));
        maps.close();

        // A phone id that holds no such map: status 11.
        ShadowLooper.idleMainLooper();
        // This phone is now second in the list, so it is known but owns no packs, and refreshing
        // its map fails.
        useServer("OTHER-PHONE", m_phoneId);
        ATiltGameState.s_waitingToShowTapToBegin = false;
        shadowOf(game).clickMenuItem(4);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && dialogText().equals(game.getString(R.string.download_errors_map_not_found)));
    }

    @Test
    public void yourMapsTellsUnknownAndEmptyPhoneIds() throws Exception {
        useServer("OTHER-PHONE");
        final ATiltYourMapsActivity unknown = Robolectric.setupActivity(ATiltYourMapsActivity.class);
        // For an unknown phone id, the status text is the instructions, a blank line and then this
        // phone's id.
        waitForText(unknown.m_progressPanelStatusText, unknown.getString(R.string.your_maps_to_see_your_maps) + "\n\n" + m_phoneId);
        // Once this phone is known but owns no packs, the screen reports that no maps were found.
        useServer("OTHER-PHONE", m_phoneId);
        final ATiltYourMapsActivity empty = Robolectric.setupActivity(ATiltYourMapsActivity.class);
        waitForText(empty.m_progressPanelStatusText, empty.getString(R.string.your_maps_no_maps_found));
    }

    // A pack of one map from the stand-in's files.
    private static NetMapPack pack(long packId, String name, long mapId) throws Exception {
        ArrayList<NetMap> maps = new ArrayList<NetMap>();
        // Reads the map XML from the server's maps folder by map id and wraps it as a one-map
        // pack.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/mapserver/maps/" + mapId + ".xml")), "UTF-8");
        maps.add(new NetMap(mapId, "Map " + mapId, 0, 1, "Mira", 0, xml, 0));
        return new NetMapPack(packId, name, 1, "Mira", maps, new ArrayList<Long>());
    }

    @Test
    public void downloadedMapsPreviewsInfoAndDeletes() throws Exception {
        // Saves two packs before the screen opens. The first, 3101, is selected on load.
        queryManager().addToSavedMaps(pack(3101, "Pack 3101", 1487002));
        queryManager().addToSavedMaps(pack(3102, "Pack 3102", 1504001));
        ActivityController<ATiltDownloadedMapsActivity> controller =
                Robolectric.buildActivity(ATiltDownloadedMapsActivity.class).setup();
        ATiltDownloadedMapsActivity activity = controller.get();
        final TextView name = (TextView) activity.findViewById(R.id.mapPackInfoPanelMapName);
        waitForText(name, "Pack 3101");
        activity.findViewById(R.id.mapPackPreviewPreviewButton).performClick();
        assertEquals(ATiltMapLauncherActivity.class, nextStarted(activity));
        // On this screen the save button shows the pack's download key in an info dialog.
        activity.findViewById(R.id.mapPackPreviewSaveButton).performClick();
        assertEquals(activity.getString(R.string.downloaded_maps_info_download_key) + " %5YS", dialogText());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        queryManager().setMapComplete(1504001);
        // Context item 3 on row 1 (pack 3102) resets completion. Item 2 deletes a pack, after
        // which the selection moves to the remaining pack.
        activity.onContextItemSelected(rowMenuItem(3, 1, 3102));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!queryManager().getMapComplete(1504001));
        activity.onContextItemSelected(rowMenuItem(2, 0, 3101));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!queryManager().savedMapPackExists(3101));
        waitForText(name, "Pack 3102");
        // Deleting the last pack leaves no selection; a pack saved meanwhile is listed on return, and a tap shows it.
        activity.onContextItemSelected(rowMenuItem(2, 0, 3102));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // A pack saved while the screen is stopped has to appear once the screen resumes.
        queryManager().addToSavedMaps(pack(3101, "Pack 3101", 1487002));
        controller.pause().stop();
        // On return Android requeries the screen's managed cursor, which Robolectric leaves to the test.
        ((Cursor) ReflectionHelpers.getField(activity, "m_currentCursor")).requery();
        controller.restart().start().resume();
        // After the last pack was deleted nothing is selected, so a tap on row 0 is needed to show
        // the re-added pack.
        shadowOf((ListView) activity.findViewById(R.id.downloadedMapPacksListView)).performItemClick(0);
        waitForText(name, "Pack 3101");

        // Options item 1 opens settings. Item 2 opens the OpenFeint dashboard, but only after
        // OpenFeint is approved.
        shadowOf(activity).clickMenuItem(1);
        assertEquals(ATiltSettingsActivity.class, nextStarted(activity));
        OpenFeint.userApprovedFeint();
        shadowOf(activity).clickMenuItem(2);
        assertEquals("dashboard", Dashboard.s_lastOpened);
    }

    @Test
    public void registrationSendsAndStoresOrShowsTheError() throws Exception {
        ATiltRegistrationActivity activity = Robolectric.setupActivity(ATiltRegistrationActivity.class);
        activity.m_firstNameField.setText("Ada");
        activity.m_lastNameField.setText("Byron");
        activity.m_emailField.setText("ada@example.org");
        activity.m_zipCodeField.setText("12345");
        // With the server stopped, sending fails with the connection-refused message.
        m_server.stop();
        activity.m_continueButton.performClick();
        final String refused = activity.getString(R.string.registration_errors_connection_refused);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogText().equals(refused));
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        // A new server with the same phone id lets the second attempt succeed.
        useServer(m_phoneId);
        activity.m_continueButton.performClick();
        final String thanks = activity.getString(R.string.registration_thanks_for_signing_up);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogText().equals(thanks));
        // The server records the posted form, and the e-mail field arrives as emailAddress.
        assertEquals("ada@example.org", m_server.m_registrations.get(0).getString("emailAddress"));
        SharedPreferences prefs = activity.getSharedPreferences("RegistrationInfo", 0);
        // A successful registration stores the details in RegistrationInfo and sets InfoPresent to
        // true.
        assertTrue(prefs.getBoolean("InfoPresent", false));
        assertEquals("Byron", prefs.getString("LastName", ""));
    }
}
