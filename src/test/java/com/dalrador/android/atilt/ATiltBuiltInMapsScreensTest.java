/*
 * Robolectric tests that drive the built-in map screens from the play menu down to the map
 * launcher, and the Reinstall maps button in settings. Map state is seeded and checked through the
 * application's shared query manager, the same store the activities read. clickAndGetStarted
 * clicks a view and returns the intent the click started. idleUntil runs main-looper tasks until a
 * condition holds, which covers previews rendered off the UI thread. The tests check the play
 * menu's one-time changelog and fifth-opening rating dialog, the rows each category lists, the
 * launcher's preview, best time, play intent and "not complete" action, and that reinstalling
 * keeps completions.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Title → Play → Built-in maps → a category → the map launcher, and Settings' Reinstall maps. */
@RunWith(RobolectricTestRunner.class)
public class ATiltBuiltInMapsScreensTest {

    /**
     * Tests seed completions and best times here so the activities find them when they query.
     */
    private static ATiltQueryManager queryManager() {
        return ((ATiltApplication) RuntimeEnvironment.getApplication()).getQueryManager();
    }

    /**
     * Robolectric records started intents, so this returns the one the click produced, or null if
     * none.
     */
    private static Intent clickAndGetStarted(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Polls done and runs pending main-looper tasks between checks, yielding to other threads.
     * Fails if done is still false after 10 seconds of wall-clock time.
     */
    private static void idleUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.yield()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void playMenuOpensItsScreensShowsChangelogOnceAndRatingReminderOnFifthOpening() {
        ATiltPlayMenuActivity menu = Robolectric.setupActivity(ATiltPlayMenuActivity.class);
        // The first opening shows the changelog, and its positive button closes it before the menu
        // buttons are clicked.
        AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(changelog).getMessage().toString().contains("Tilt your phone"));
        changelog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Class<?>[] screens = {ATiltBuiltInMapsMenuActivity.class, ATiltDownloadedMapsActivity.class,
            ATiltYourMapsActivity.class, ATiltHowToPlayActivity.class};
        int[] buttons = {R.id.play_menu_built_in_button, R.id.play_menu_downloaded_maps_button,
            R.id.play_menu_your_maps_button, R.id.play_menu_how_to_play_button};
        // buttons[i] must start screens[i]; the two arrays are paired by index.
        for (int i = 0; i < buttons.length; ++i)
            assertEquals(screens[i], shadowOf(clickAndGetStarted(menu, buttons[i])).getIntentClass());
        // Openings two to four show nothing; the fifth asks for a rating.
        for (int opening = 2; opening <= 4; ++opening) {
            Robolectric.setupActivity(ATiltPlayMenuActivity.class);
            // assertSame proves no new dialog was created on these openings.
            assertSame(changelog, ShadowDialog.getLatestDialog());
        }
        Robolectric.setupActivity(ATiltPlayMenuActivity.class);
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(changelog, rating);
        assertEquals(menu.getString(R.string.application_please_leave_a_rating), shadowOf(rating).getMessage().toString());
    }

    @Test
    public void eachCategoryButtonListsItsPackInTheLauncher() {
        ATiltBuiltInMapsMenuActivity menu = Robolectric.setupActivity(ATiltBuiltInMapsMenuActivity.class);
        int[] buttons = {R.id.built_in_maps_menu_very_easy_button, R.id.built_in_maps_menu_easy_button,
            R.id.built_in_maps_menu_medium_button, R.id.built_in_maps_menu_difficult_button,
            R.id.built_in_maps_menu_mazes_button, R.id.built_in_maps_menu_bonus_button};
        String[] prefixes = {"Very Easy", "Easy", "Medium", "Difficult", "Maze", "Bonus"};
        // Rows per category, in button order. Each row's title is the prefix plus its 1-based
        // position, so row 0 of Easy reads "Easy 1" and Easy's last row reads "Easy 65".
        int[] counts = {20, 65, 77, 81, 35, 15};
        for (int i = 0; i < buttons.length; ++i) {
            Intent launcher = clickAndGetStarted(menu, buttons[i]);
            assertEquals(ATiltMapLauncherActivity.class, shadowOf(launcher).getIntentClass());
            // The launcher is built from the intent the button started, so it opens on the
            // category that button chose.
            ATiltMapLauncherActivity activity = Robolectric.buildActivity(ATiltMapLauncherActivity.class, launcher).setup().get();
            ListView list = (ListView) activity.findViewById(R.id.mapLauncherMapListView);
            ListAdapter rows = list.getAdapter();
            assertEquals(counts[i], rows.getCount());
            for (int row = 0; row < counts[i]; ++row)
                assertEquals(prefixes[i] + " " + (row + 1), text(rows.getView(row, null, list), R.id.mapLauncherListRowTitle));
        }
    }

    @Test
    public void launcherShowsPreviewAndBestTimeThenPlaysRowPositionAndMarksNotComplete() {
        // Type 5 holds the 20 very easy maps, as the last test's counts show. Row 3 is marked
        // complete with a 12340 ms best time, and later reads "Very Easy 4".
        queryManager().queryBuiltInMaps(5);
        Cursor maps = queryManager().getQueryResults(0, 0);
        maps.moveToPosition(3);
        long mapId = maps.getLong(0);
        queryManager().setMapComplete(mapId);
        queryManager().setMapBestTime(mapId, 12340);
        // Started without extras, the launcher must show the same very easy list, because row 3 is
        // checked against the seeded map.
        ATiltMapLauncherActivity launcher = Robolectric.setupActivity(ATiltMapLauncherActivity.class);
        View screen = launcher.getWindow().getDecorView();
        ListView list = (ListView) launcher.findViewById(R.id.mapLauncherMapListView);
        View row = list.getAdapter().getView(3, null, list);
        int done = launcher.getResources().getColor(R.color.map_launcher_completion_color);
        // A completed row's marker background must be the completion colour resource.
        assertEquals(done, ((ColorDrawable) row.findViewById(R.id.mapLauncherListRowCompletionMarker).getBackground()).getColor());
        // The first row's preview is rendered on start; then a tap renders this row's, off the UI thread.
        View info = launcher.findViewById(R.id.mapLauncherPreviewInfoPanel);
        idleUntil(() -> info.getVisibility() == View.VISIBLE);
        // The click is repeated on each poll until the launcher records row 3 as selected.
        idleUntil(() -> {
            list.performItemClick(row, 3, mapId);
            return launcher.m_selectedMapIndex == 3;
        });
        // Waits again because the tapped row's preview is rendered after the click.
        idleUntil(() -> info.getVisibility() == View.VISIBLE);
        ImageView preview = (ImageView) launcher.findViewById(R.id.mapLauncherPreviewImageView);
        assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() > 0);
        assertEquals("Very Easy 4", text(screen, R.id.mapLauncherInfoPanelMapName));
        assertEquals(ATiltUtility.millisecondsToString(launcher, 12340), text(screen, R.id.mapLauncherInfoPanelBestTime));
        Intent game = clickAndGetStarted(launcher, R.id.mapLauncherPlayButton);
        assertEquals(ATiltGameActivity.class, shadowOf(game).getIntentClass());
        // The game receives the row position 3 as MapId, not the database id in mapId.
        assertEquals(3, game.getIntExtra("MapId", -1));
        // Long-press → Mark as not complete → confirm.
        list.showContextMenuForChild(list.getChildAt(3));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing completion also resets the best time to -1, and the panel shows the
        // not-complete text in place of a time.
        assertFalse(queryManager().getMapComplete(mapId));
        assertEquals(-1, queryManager().getMapBestTime(mapId));
        assertEquals(launcher.getString(R.string.launcher_not_complete), text(screen, R.id.mapLauncherInfoPanelBestTime));
        // After the list has shown no maps, a tap on a row still previews it.
        launcher.showNoMapsFound();
        // After showNoMapsFound, tapping row 2 must still select it and preview "Very Easy 3", its
        // 1-based name.
        idleUntil(() -> {
            list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
            return launcher.m_selectedMapIndex == 2;
        });
        idleUntil(() -> "Very Easy 3".equals(text(screen, R.id.mapLauncherInfoPanelMapName)));
        // The Menu.FIRST option must open the settings screen.
        shadowOf(launcher).clickMenuItem(Menu.FIRST);
        assertEquals(ATiltSettingsActivity.class, shadowOf(shadowOf(launcher).getNextStartedActivity()).getIntentClass());
    }

    @Test
    public void reinstallMapsLeavesTheMapsAndTheirCompletionsInPlace() {
        // The first map of type 0 is marked complete before the reinstall, so the final assertion
        // shows the completion survived.
        queryManager().queryBuiltInMaps(0);
        Cursor before = queryManager().getQueryResults(0, 0);
        before.moveToFirst();
        long mapId = before.getLong(0);
        queryManager().setMapComplete(mapId);
        ATiltSettingsActivity settings = Robolectric.setupActivity(ATiltSettingsActivity.class);
        settings.findViewById(R.id.reinstallMapsButton).performClick();
        for (int type = 0; type <= 5; ++type) {
            queryManager().queryBuiltInMaps(type);
            // Counts indexed by type: 0 easy 65, 1 medium 77, 2 difficult 81, 3 mazes 35, 4 bonus
            // 15, 5 very easy 20. These match the per-category counts of the earlier test.
            assertEquals(new int[] {65, 77, 81, 35, 15, 20}[type], queryManager().getQueryResults(0, 0).getCount());
        }
        assertTrue(queryManager().getMapComplete(mapId));
    }
}
