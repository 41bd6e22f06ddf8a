/*
 * Loads every built-in map from the database into a gameplay world and checks it. For each map
 * type it checks the pack size, that every map has one goal and a board 480 wide in fixed-point
 * units, and which types have holes or rotators. It finally checks that the map ids cover 1
 * through 293.
 */
package com.dalrador.android.atilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATiltPremadeMapsTest {

    @Test
    public void everyBuiltInMapLoadsIntoAGameplayWorld() {
        // The first query creates the database, which copies the premade asset's maps in.
        ATiltQueryManager queryManager = ((ATiltApplication) RuntimeEnvironment.getApplication()).getQueryManager();
        // Built but never created; only its createWorldFromCursor is used, to turn each cursor row
        // into a world.
        ATiltGameActivity game = Robolectric.buildActivity(ATiltGameActivity.class).get();
        // The array index is the mapType passed to queryBuiltInMaps: 0 easy, 1 medium, 2
        // difficult, 3 maze, 4 bonus, 5 very easy. The hole and rotator checks rely on this order.
        int[] packSizes = {
            ATiltDatabaseConnection.NUMBER_OF_EASY_MAPS, ATiltDatabaseConnection.NUMBER_OF_MEDIUM_MAPS,
            ATiltDatabaseConnection.NUMBER_OF_DIFFICULT_MAPS, ATiltDatabaseConnection.NUMBER_OF_MAZE_MAPS,
            ATiltDatabaseConnection.NUMBER_OF_BONUS_MAPS, ATiltDatabaseConnection.NUMBER_OF_VERY_EASY_MAPS};
        // A set, so duplicate ids collapse and the final size counts distinct ids.
        Set<Long> ids = new HashSet<Long>();
        for (int mapType = 0; mapType < packSizes.length; ++mapType) {
            queryManager.queryBuiltInMaps(mapType);
            Cursor cursor = queryManager.getQueryResults(0, 0);
            assertEquals(packSizes[mapType], cursor.getCount());
            int holes = 0;
            int rotators = 0;
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                ATiltGameWorld world = game.createWorldFromCursor(cursor);
                // Column 6 is used only as the assertion message, so a failure names the map that
                // broke.
                String map = cursor.getString(6);
                assertEquals(map, 1, world.m_gameGoals.length);
                // The width is in fixed-point units: 480 × FIXED_MULTIPLIER.
                assertEquals(map, 480 * ATiltGameWorld.FIXED_MULTIPLIER, world.jniGetBoardWidth());
                holes += world.m_gameHoles.length;
                rotators += world.m_rotationGroups.length;
                // Each world is torn down before the next row is loaded.
                world.destroyBox2DWorld();
            }
            cursor.close();
            // Medium, difficult and bonus maps have holes; the others have none.
            assertEquals(mapType == 1 || mapType == 2 || mapType == 4, holes > 0);
            // Difficult and bonus maps have rotators.
            assertEquals(mapType == 2 || mapType == 4, rotators > 0);
        }
        // Ids run 1..293, so every built-in map id the achievement tables name (up to 251) exists.
        assertEquals(293, ids.size());
        for (long id = 1; id <= 293; ++id)
            assertTrue(ids.contains(id));
    }
}
