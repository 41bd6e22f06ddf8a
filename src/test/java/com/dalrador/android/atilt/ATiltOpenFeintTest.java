/*
 * Drives the game's screens under Robolectric to check the OpenFeint consent prompt, the dashboard
 * and leaderboard menu items, score submission and achievement reporting. The helpers work as a
 * chain: list() puts a one-pack query result into the application's query manager, play() starts a
 * game on it, online() switches the shadowed network, and pick() or firstContextItem() press menu
 * items. Results are read back from static fields: Dashboard.s_lastOpened, Leaderboard.s_scores
 * and Achievement.s_progress. setUp turns on 2D mode and clears s_lastOpened before each test, so
 * each assertion sees only what that test opened.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ATiltOpenFeintTest {
    /**
     * A small but complete map that every NetMap built by list() carries: four textures, a 480 by
     * 720 board, one ball at 100,100, one wall at 0,0 sized 480 by 16 by 20, and one goal at
     * 300,600.
     */
    static final String MAP = "<map><textures><texture name=\"classic_piece\" dimensions=\"32,32\"/>"
        + "<texture name=\"tiled_classic_board_background\" dimensions=\"64,64\"/><texture name=\"classic_ball\" dimensions=\"32,32\"/>"
        + "<texture name=\"classic_goal\" dimensions=\"40,40\"/></textures><board texture=\"tiled_classic_board_background\" dimensions=\"480,720\"/>"
        + "<ball texture=\"classic_ball\" dimensions=\"32,32\" density=\"1\" restitution=\"0.5\" damping=\"0.1\"><instance position=\"100,100\"/></ball>"
        + "<wall leftTexture=\"classic_piece\" topTexture=\"classic_piece\" rightTexture=\"classic_piece\" bottomTexture=\"classic_piece\" frontTexture=\"classic_piece\">"
        + "<instance position=\"0,0\" dimensions=\"480,16,20\"/></wall><goal texture=\"classic_goal\" dimensions=\"40,40\"><instance position=\"300,600\"/></goal></map>";

    ATiltApplication app;

    @Before
    public void setUp() {
        app = (ATiltApplication) RuntimeEnvironment.getApplication();
        // Written before any activity is built, so every game started later reads use2DModeEnabled
        // as true from the "Settings" preferences.
        app.getSharedPreferences("Settings", 0).edit().putBoolean("use2DModeEnabled", true).commit();
        // The field is static, so it is reset here; otherwise a value left by an earlier test
        // could satisfy a later "dashboard" check.
        Dashboard.s_lastOpened = null;
    }

    /** Lists maps {id, leaderboard} as the query results; returns the pack. */
    NetMapPack list(long[]... maps) {
        ArrayList<NetMap> netMaps = new ArrayList<NetMap>();
        ArrayList<Long> ids = new ArrayList<Long>();
        for (long[] m : maps) {
            // Each entry is {mapId, leaderboardId}, and its index in the list becomes the last
            // argument. For example, list({9001, 777}) gives one map with id 9001, name "m9001"
            // and leaderboard 777 at index 0.
            netMaps.add(new NetMap(m[0], "m" + m[0], m[1], 0, "me", 0, MAP, netMaps.size()));
            ids.add(m[0]);
        }
        // Pack id 77 is the id that networkScreensUnlockCreativeSparkAndCommunitySpirit later
        // checks with savedMapPackExists(77).
        NetMapPack pack = new NetMapPack(77, "pack", 0, "me", netMaps, ids);
        app.getQueryManager().setQueryResults(pack);
        return pack;
    }

    ATiltGameActivity play(long mapId, long leaderboardId) {
        list(new long[] {mapId, leaderboardId});
        // The MapId extra is 0 on every call and only the listed pack changes, so each game runs
        // on the single map just listed.
        return Robolectric.buildActivity(ATiltGameActivity.class, new Intent().putExtra("MapId", 0)).setup().get();
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity");
        // A connected Wi-Fi NetworkInfo stands for online. Null means there is no active network,
        // which is how the offline checks are set up.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Opens the options menu as the framework does and picks the item; false if it is not shown. */
    static boolean pick(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        // Create comes before prepare, as on a device, so items that prepare hides, such as while
        // logged out, are missing and pick returns false.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        return item != null && activity.onOptionsItemSelected(item);
    }

    static Class<?> waitForStarted(Activity activity) throws InterruptedException {
        // Polls up to 60 times at 50 ms, about three seconds, because the start can come after
        // setup returns. It returns null on timeout, which then fails the caller's assertEquals.
        for (int i = 0; i < 60; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return shadowOf(started).getIntentClass();
            Thread.sleep(50);
        }
        return null;
    }

    /** Shows the consent dialog and presses a button (0: cancels it). */
    static void answerConsent(int button) {
        ATiltOpenFeintCustomFlow flow = Robolectric.buildActivity(ATiltOpenFeintCustomFlow.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Button 0 means cancel, through dialog.cancel(). Any other value is an AlertDialog button
        // constant that gets clicked.
        if (button == 0) dialog.cancel();
        else dialog.getButton(button).performClick();
        // Runs the work posted by the click, so the flow has had a chance to finish before
        // isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(flow.isFinishing());
    }

    @Test
    public void consentOnFirstStartLogsInAndTheTitleButtonOpensTheDashboard() throws Exception {
        ActivityController<ATiltTitleMenuActivity> title = Robolectric.buildActivity(ATiltTitleMenuActivity.class).setup();
        // On a first start, setting up the title screen launches the consent flow by itself.
        assertEquals(ATiltOpenFeintCustomFlow.class, waitForStarted(title.get()));
        title.pause();
        assertFalse(OpenFeint.isUserLoggedIn());
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        assertTrue(OpenFeint.isUserLoggedIn());
        // Once the user is logged in, the title's OpenFeint button opens the dashboard and records
        // "dashboard".
        title.get().findViewById(R.id.title_menu_openfeint_button).performClick();
        assertEquals("dashboard", Dashboard.s_lastOpened);
    }

    @Test
    public void cancelRecordsNothingAndDisableStopsPromptsUntilTheTitleButton() {
        answerConsent(0);
        assertFalse(OpenFeint.isUserLoggedIn());
        // Cancelling writes no openFeintIntroAllowed preference, so the user can still be asked
        // again later.
        assertFalse(app.getSharedPreferences("Settings", 0).contains("openFeintIntroAllowed"));
        // The negative button disables the prompt; after that, checkFeintStatus starts no
        // activity, as the next steps show.
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(OpenFeint.isUserLoggedIn());
        ATiltPlayMenuActivity screen = Robolectric.buildActivity(ATiltPlayMenuActivity.class).create().get();
        Dashboard.open();
        ATiltSocialSupport.checkFeintStatus(screen);
        assertNull(shadowOf(screen).getNextStartedActivity());
        ATiltTitleMenuActivity title = Robolectric.buildActivity(ATiltTitleMenuActivity.class).create().get();
        title.findViewById(R.id.title_menu_openfeint_button).performClick();
        // Even when disabled, the title button still starts the consent flow rather than opening
        // the dashboard.
        assertEquals(ATiltOpenFeintCustomFlow.class, shadowOf(shadowOf(title).getNextStartedActivity()).getIntentClass());
        assertNull(Dashboard.s_lastOpened);
    }

    @Test
    public void optionsMenusOpenTheDashboardOnlyWhileLoggedIn() {
        list(new long[] {9001, 0});
        Activity[] screens = {Robolectric.setupActivity(ATiltMapLauncherActivity.class),
                Robolectric.setupActivity(ATiltHowToPlayActivity.class),
                Robolectric.setupActivity(ATiltDownloadedMapsActivity.class)};
        // Menu.FIRST + 1 is the dashboard item on all three screens. While logged out it is
        // hidden, so pick returns false.
        for (Activity screen : screens) assertFalse(pick(screen, Menu.FIRST + 1));
        OpenFeint.userApprovedFeint();
        for (Activity screen : screens) {
            // Cleared for each screen, so each screen's own click sets "dashboard".
            Dashboard.s_lastOpened = null;
            assertTrue(pick(screen, Menu.FIRST + 1));
            assertEquals("dashboard", Dashboard.s_lastOpened);
        }
    }

    @Test
    public void completionSubmitsTheTimeAndScoresItemsOpenTheLeaderboard() {
        OpenFeint.userApprovedFeint();
        online(true);
        ATiltGameActivity game = play(9001, 777);
        // The time is in milliseconds. 65500 is submitted as the score, and its display text is 65
        // s = 1 minute, 5 seconds and 500 ms, shown as "1m 5.500s".
        game.levelComplete(65500, true);
        // This holds the same list that later submissions would grow, so its size shows whether
        // anything more was sent.
        List<Score> scores = Leaderboard.s_scores.get("777");
        assertEquals(65500, scores.get(0).score);
        assertEquals("1m 5.500s", scores.get(0).displayText);
        // Menu.FIRST + 4 opens the current map's leaderboard, which is recorded with its id.
        assertTrue(pick(game, Menu.FIRST + 4));
        assertEquals("leaderboard 777", Dashboard.s_lastOpened);
        online(false);
        game.levelComplete(60000, true);
        // Offline, the 60000 ms completion is not submitted, so the list still holds one score.
        assertEquals(1, scores.size());

        // The map launcher: the scores button for the selected map, the context menu for a featured map.
        list(new long[] {9001, 777}, new long[] {1504001, 0});
        ATiltMapLauncherActivity launcher = Robolectric.setupActivity(ATiltMapLauncherActivity.class);
        View scoresButton = launcher.findViewById(R.id.mapLauncherScoresButton);
        // The selected map, 9001, has leaderboard 777, so its scores button is shown.
        assertEquals(View.VISIBLE, scoresButton.getVisibility());
        Dashboard.s_lastOpened = null;
        scoresButton.performClick();
        assertEquals("leaderboard 777", Dashboard.s_lastOpened);
        String viewScores = launcher.getString(R.string.openfeint_score_button_view_scores);
        // Row 1 is map 1504001, which was listed with leaderboard 0. The 560234 it opens is
        // therefore supplied by the app, not by list().
        assertEquals(viewScores, firstContextItem(launcher, 1));
        assertEquals("leaderboard 560234", Dashboard.s_lastOpened);

        // Logged out: nothing is sent and the items hide.
        OpenFeint.userDeclinedFeint();
        online(true);
        game.levelComplete(50000, true);
        // Logged out but online, the 50000 ms completion is still not submitted.
        assertEquals(1, scores.size());
        assertFalse(pick(game, Menu.FIRST + 4));
        launcher = Robolectric.setupActivity(ATiltMapLauncherActivity.class);
        assertEquals(View.GONE, launcher.findViewById(R.id.mapLauncherScoresButton).getVisibility());
        assertNotEquals(viewScores, firstContextItem(launcher, 1));
    }

    static Float progress(String achievementId) {
        // Returns null when nothing was ever reported for that id.
        return Achievement.s_progress.get(achievementId);
    }

    @Test
    public void completionEarnsAchievementsByItsRules() {
        OpenFeint.userApprovedFeint();
        // Marks 62 maps complete (2 through 64, minus 5). Finishing map 5 makes 63, so the pack
        // reports 63/65 × 100 ≈ 96.92.
        for (int id = 2; id <= 64; id++) if (id != 5) app.getQueryManager().setMapComplete(id);
        // Map 5 has a no-wall achievement; a first completion (wall touched, under 2 minutes) reports only the pack's progress.
        play(5, 0).levelComplete(119999, true);
        assertEquals(Collections.singleton("701842"), Achievement.s_progress.keySet());
        assertEquals(63 / 65f * 100, progress("701842"), 0.01);
        // A repeat run at exactly 120000 ms with false earns 702002 and 701982 but not 701972. The
        // pack stays at 63/65 because map 5 was already counted.
        play(5, 0).levelComplete(120000, false);
        assertEquals(100f, progress("702002"), 0);
        assertEquals(100f, progress("701982"), 0);
        assertNull(progress("701972"));
        assertEquals(63 / 65f * 100, progress("701842"), 0.01);
        // Map 1 is fast at 11000 ms or less; a new personal best is better and better.
        play(1, 0).levelComplete(11001, true);
        assertNull(progress("702012"));
        assertEquals(64 / 65f * 100, progress("701842"), 0.01);
        play(1, 0).levelComplete(11000, true);
        assertEquals(100f, progress("702012"), 0);
        assertEquals(100f, progress("701972"), 0);
        // The pack's last map unlocks it.
        play(65, 0).levelComplete(30000, true);
        assertEquals(100f, progress("701842"), 0);
        // Logged out nothing is sent.
        OpenFeint.userDeclinedFeint();
        play(28, 0).levelComplete(130000, false);
        assertNull(progress("702772"));
    }

    /** The server's answer for a listed pack, looped back as a pack in hand: the screen shows it. The screens are only
     *  created, so their lists are not drawn and ask no server. */
    static void showPack(ATiltNetworkActivityBase screen, NetMapPack pack) throws InterruptedException {
        // The node is built with its pack already attached, then put in row 0 with the adapter
        // notified, so the screen handles it as a pack it already has.
        ATiltNetworkPackNode node = new ATiltNetworkPackNode(screen.m_dataSource, pack.m_packId, pack.m_packName, "me", pack.m_mapIds);
        node.m_mapPack = pack;
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("PackNode", node);
        screen.m_dataSource.add(0, row);
        screen.m_dataSource.m_adapter.notifyDataSetChanged();
        // Waits for the screen's download request thread, then runs what it posted to the main
        // thread, so its results are applied before the caller asserts.
        screen.m_downloadRequest.join();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void networkScreensUnlockCreativeSparkAndCommunitySpirit() throws Exception {
        NetMapPack pack = list(new long[] {9001, 0});
        // Only created, so the list is not drawn and no server is asked.
        ATiltFeaturedMapsActivity featured = Robolectric.buildActivity(ATiltFeaturedMapsActivity.class).create().get();
        showPack(featured, pack);
        featured.findViewById(R.id.mapPackPreviewSaveButton).performClick();
        // Saving while logged out stores pack 77 but reports no achievement.
        assertTrue(app.getQueryManager().savedMapPackExists(77));
        assertTrue(Achievement.s_progress.isEmpty());
        OpenFeint.userApprovedFeint();
        // The second save, now logged in, shows a dialog, and its positive button completes the
        // save.
        featured.findViewById(R.id.mapPackPreviewSaveButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(100f, progress("701962"), 0);
        assertNull(progress("701952"));
        // Showing the same pack on the "your maps" screen is what earns 701952.
        showPack(Robolectric.buildActivity(ATiltYourMapsActivity.class).create().get(), pack);
        assertEquals(100f, progress("701952"), 0);
    }

    /** Long-presses a row of the map launcher's list and picks the context menu's first item; returns its title. */
    static String firstContextItem(ATiltMapLauncherActivity launcher, int row) {
        ListView maps = (ListView) launcher.findViewById(R.id.mapLauncherMapListView);
        // Runs pending layout so the list has rows, meaning getChildAt(row) is not null.
        ShadowLooper.idleMainLooper();
        maps.showContextMenuForChild(maps.getChildAt(row));
        ShadowLooper.idleMainLooper();
        // The context menu is shown as an AlertDialog whose list holds the items.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read before the click, because clicking an item acts on it and may close
        // the menu.
        String title = menu.getListView().getAdapter().getItem(0).toString();
        shadowOf(menu).clickOnItem(0);
        return title;
    }
}
