/*
 * Keeps the game's OpenFeint integration in one static helper: lookup tables filled when the class
 * loads map built-in map ids to leaderboard ids, to achievements for finishing without touching
 * walls, and to time limits with achievement ids. checkForCompletionAchievements is the entry
 * point after a map is finished and fans out to the pack, wall, fast-time and slow-time checks,
 * each ending in an achievement unlock or a progress update. The OpenFeint delegate and
 * checkFeintStatus share the static flag ATiltApplication.s_needToShowFeintIntroFlow: the delegate
 * sets it and the next checkFeintStatus call clears it and starts the intro activity. Whether that
 * intro may appear is saved in the "Settings" preferences under openFeintIntroAllowed.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

import java.util.HashMap;

public class ATiltSocialSupport {

    /**
     * Featured map id to leaderboard id; only the maps listed in the static block below have an
     * entry, and getLeaderboardId reads it.
     */
    private static final HashMap<Long, Long> s_featuredLeaderboardIds = new HashMap<Long, Long>();
    /**
     * HashMap.put replaces any earlier entry, so listing a map id twice keeps only the last
     * leaderboard id.
     */
    private static void addFeaturedLeaderboardId(
            long mapId, long leaderboardId) {
        s_featuredLeaderboardIds.put(Long.valueOf(mapId),
                Long.valueOf(leaderboardId));
    }
    static {
        addFeaturedLeaderboardId(1504001, 560234);
        addFeaturedLeaderboardId(1505001, 560244);
        addFeaturedLeaderboardId(1506001, 560254);
        addFeaturedLeaderboardId(1492002, 560264);
        addFeaturedLeaderboardId(1507001, 560274);
        addFeaturedLeaderboardId(1487002, 560284);
        addFeaturedLeaderboardId(1496002, 560294);
        addFeaturedLeaderboardId(1489002, 560304);
        addFeaturedLeaderboardId(1499002, 560314);
        addFeaturedLeaderboardId(1508001, 560324);
        addFeaturedLeaderboardId(1509001, 560334);
        addFeaturedLeaderboardId(1510001, 560344);
        addFeaturedLeaderboardId(1521001, 560354);
        addFeaturedLeaderboardId(1513001, 560364);
        addFeaturedLeaderboardId(1514001, 560374);
        addFeaturedLeaderboardId(1515001, 560384);
        addFeaturedLeaderboardId(1516001, 560394);
        addFeaturedLeaderboardId(1517001, 560404);
        addFeaturedLeaderboardId(1518001, 560414);
        addFeaturedLeaderboardId(1487003, 560424);
        addFeaturedLeaderboardId(1519001, 560434);
        addFeaturedLeaderboardId(1520001, 560444);
        addFeaturedLeaderboardId(1522001, 560454);
        addFeaturedLeaderboardId(1523001, 560464);
    }

    private static final long ACHIEVEMENT_ID_EASY_DOES_IT = 701842;
    private static final long ACHIEVEMENT_ID_A_HAPPY_MEDIUM = 701852;
    private static final long ACHIEVEMENT_ID_DIFFICULT_TIMES = 701862;
    private static final long ACHIEVEMENT_ID_MAZE_MASTERY = 701872;

    private static final long ACHIEVEMENT_ID_SLOW_AND_STEADY = 701982;
    private static final long ACHIEVEMENT_ID_BETTER_AND_BETTER = 701972;

    private static final long ACHIEVEMENT_ID_CREATIVE_SPARK = 701952;
    private static final long ACHIEVEMENT_ID_COMMUNITY_SPIRIT = 701962;

    /**
     * Map id to achievement id, unlocked by checkForCompletionAchievements only when the map was
     * finished with touchedWalls false.
     */
    private static final HashMap<Long, Long> s_touchedWallsAchievements = new HashMap<Long, Long>();
    private static void addTouchedWallAchievement(
            long mapId, long achievementId) {
        s_touchedWallsAchievements.put(Long.valueOf(mapId),
                Long.valueOf(achievementId));
    }
    static {
        addTouchedWallAchievement(5, 702002);
        addTouchedWallAchievement(10, 702752);
        addTouchedWallAchievement(14, 702762);
        addTouchedWallAchievement(28, 702772);
        addTouchedWallAchievement(44, 702782);
        addTouchedWallAchievement(48, 702792);
        addTouchedWallAchievement(246, 702802);
        addTouchedWallAchievement(222, 702812);
        addTouchedWallAchievement(50, 702822);
        addTouchedWallAchievement(55, 702832);
        addTouchedWallAchievement(228, 702842);
        addTouchedWallAchievement(58, 702852);
        addTouchedWallAchievement(238, 702862);
        addTouchedWallAchievement(195, 702872);
        addTouchedWallAchievement(197, 702882);
        addTouchedWallAchievement(247, 702892);
        addTouchedWallAchievement(207, 702902);
        addTouchedWallAchievement(208, 702912);
        addTouchedWallAchievement(219, 702922);
        addTouchedWallAchievement(227, 702932);
        addTouchedWallAchievement(122, 702942);
        addTouchedWallAchievement(128, 702952);
        addTouchedWallAchievement(142, 702962);
        addTouchedWallAchievement(175, 702972);
        addTouchedWallAchievement(177, 702982);
    }

    /**
     * Each value is a two-element array: index 0 is the time limit in the same ticks as
     * ticksCompleted, index 1 is the achievement id; checkFastTimeAchievements reads them in that
     * order.
     */
    private static final HashMap<Long, Long[]> s_fastTimeAchievements = new HashMap<Long, Long[]>();
    private static void addFastTimeAchievement(
            long mapId, long timeToBeat, long achievementId) {
        s_fastTimeAchievements.put(Long.valueOf(mapId),
                new Long[]{Long.valueOf(timeToBeat),
                Long.valueOf(achievementId)});
    }
    static {
        // For example, finishing map 1 in 11000 ticks or fewer unlocks 702012, while 11001 ticks
        // does not.
        addFastTimeAchievement(1, 11000, 702012);
        addFastTimeAchievement(3, 7000, 703502);
        addFastTimeAchievement(224, 8500, 703512);
        addFastTimeAchievement(12, 7000, 703532);
        addFastTimeAchievement(21, 8500, 703542);
        addFastTimeAchievement(240, 10800, 703562);
        addFastTimeAchievement(36, 11800, 703572);
        addFastTimeAchievement(62, 2000, 703592);
        addFastTimeAchievement(65, 7500, 703612);
        addFastTimeAchievement(233, 9000, 703632);
        addFastTimeAchievement(75, 5200, 703642);
        addFastTimeAchievement(83, 9300, 703662);
        addFastTimeAchievement(90, 10700, 703682);
        addFastTimeAchievement(104, 1200, 703712);
        addFastTimeAchievement(116, 7000, 703722);
        addFastTimeAchievement(118, 5500, 703732);
        addFastTimeAchievement(129, 8500, 703742);
        addFastTimeAchievement(248, 10000, 703752);
        addFastTimeAchievement(133, 8300, 703762);
        addFastTimeAchievement(249, 10750, 703772);
        addFastTimeAchievement(150, 11500, 703782);
        addFastTimeAchievement(152, 12000, 703792);
        addFastTimeAchievement(154, 9000, 703802);
        addFastTimeAchievement(250, 7500, 703812);
        addFastTimeAchievement(251, 9800, 703822);
    }

    /**
     * Feint counts as enabled only while a user is logged in to OpenFeint.
     */
    public static boolean isFeintEnabled() {
        return OpenFeint.isUserLoggedIn();
    }

    /**
     * Returns 0 when the map has no featured leaderboard, so callers must treat 0 as "none"; for
     * example 1504001 gives 560234 and map 5 gives 0.
     */
    public static long getLeaderboardId(long mapId) {
        if (s_featuredLeaderboardIds.containsKey(Long.valueOf(mapId))) {
            return s_featuredLeaderboardIds.get(Long.valueOf(mapId)).longValue();
        }
        return 0;
    }

    /**
     * The flag is cleared before showIntroFlow runs, so each request from the delegate is handled
     * once, even when the saved preference then blocks the intro.
     */
    public static void checkFeintStatus(Activity activity) {
        if (ATiltApplication.s_needToShowFeintIntroFlow) {
            ATiltApplication.s_needToShowFeintIntroFlow = false;
            showIntroFlow(activity);
        }
    }

    /**
     * Defaults to true when the key has never been written, so the intro is allowed until
     * setFeintIntroAllowed(context, false) is called.
     */
    public static boolean isFeintIntroAllowed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return prefs.getBoolean("openFeintIntroAllowed", true);
    }

    public static void setFeintIntroAllowed(Context context, boolean isAllowed) {
        SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("openFeintIntroAllowed", isAllowed);
        // commit writes synchronously, so a following isFeintIntroAllowed call already sees the
        // new value.
        editor.commit();
    }

    /**
     * Does nothing when the user has turned the intro off; otherwise starts the custom OpenFeint
     * flow activity from the given context.
     */
    public static void showIntroFlow(Context context) {
        if (isFeintIntroAllowed(context)) {
            Intent intent = new Intent(context, ATiltOpenFeintCustomFlow.class);
            context.startActivity(intent);
        }
    }

    private static final String OPENFEINT_APP_NAME = "aTilt 3D Labyrinth";
    private static final String OPENFEINT_APP_KEY = "YOUR_OPENFEINT_APP_KEY";
    private static final String OPENFEINT_SECRET_KEY = "YOUR_OPENFEINT_SECRET_KEY";
    private static final String OPENFEINT_APP_ID = "YOUR_OPENFEINT_APP_ID";
    /**
     * Builds a new settings object and a new delegate on each call and passes both to
     * OpenFeint.initialize.
     */
    public static void initializeFeint(Context appContext) {
        OpenFeint.initialize(appContext, getFeintSettings(), getFeintDelegate());
    }

    private static OpenFeintSettings getFeintSettings() {
        return new OpenFeintSettings(OPENFEINT_APP_NAME, OPENFEINT_APP_KEY,
                OPENFEINT_SECRET_KEY, OPENFEINT_APP_ID);
    }

    private static OpenFeintDelegate getFeintDelegate() {
        return new OpenFeintDelegate() {
            @Override
            public void onDashboardAppear() {
                super.onDashboardAppear();
            }
            @Override
            public void onDashboardDisappear() {
                super.onDashboardDisappear();
            }
            @Override
            public boolean showCustomApprovalFlow(Context context) {
                // The intro flow is shown later by checkFeintStatus().
                ATiltApplication.s_needToShowFeintIntroFlow = true;
                return true;
            }
            @Override
            public void userLoggedIn(CurrentUser user) {
                super.userLoggedIn(user);
            }
            @Override
            public void userLoggedOut(User user) {
                super.userLoggedOut(user);
            }
        };
    }

    /**
     * The cast requires the application object to be an ATiltApplication; any other application
     * class throws ClassCastException here.
     */
    private static ATiltQueryManager getQueryManager(Activity activity) {
        return ((ATiltApplication)activity.getApplicationContext())
                .getQueryManager();
    }

    /**
     * Achievement ids are passed to OpenFeint as decimal strings. The unlock is only requested
     * when isUnlocked is false after the load call; both callbacks are empty, so their results are
     * ignored.
     */
    public static void unlockAchievement(long achievementId) {
        final Achievement achievement = new Achievement("" + achievementId);
        achievement.load(new Achievement.LoadCB() {
            @Override
            public void onSuccess() {}
        });
        if (!achievement.isUnlocked) {
            achievement.unlock(new Achievement.UnlockCB() {
                @Override
                public void onSuccess(boolean newUnlock) {}
            });
        }
    }

    /**
     * Runs the pack check, the no-wall check, the fast-time check and the slow-time check in turn,
     * each on its own, so one completion can unlock several achievements at once.
     */
    public static void checkForCompletionAchievements(Activity activity,
            long builtInMapId, long ticksCompleted, boolean touchedWalls,
            boolean firstCompletion) {
        final ATiltQueryManager queryManager = getQueryManager(activity);
        long builtInMapPackId = queryManager
                .getBuiltInPackIdFromMapId(builtInMapId);
        // Only ids that ATiltDatabaseConnection recognises as built-in packs reach the pack
        // completion check; any other pack id skips it.
        if (ATiltDatabaseConnection.isBuiltInMapPack(
                builtInMapPackId)) {
            checkBuiltInPackCompletion(activity, builtInMapPackId,
                    firstCompletion);
        }
        if (!touchedWalls) {
            checkTouchedWallAchievements(activity, builtInMapId);
        }
        checkFastTimeAchievements(activity, builtInMapId, ticksCompleted);
        // Taking two minutes or more unlocks the slow completion achievement.
        if (ticksCompleted >= 120000) {
            unlockAchievement(ACHIEVEMENT_ID_SLOW_AND_STEADY);
        }
    }

    /**
     * Pack ids 1 to 4 each have a completion achievement, and any other id leaves achievement null
     * so nothing is sent. At 100 percent the achievement is unlocked; below that, progress is sent
     * only on a map's first completion, so a pack at 50 percent sends updateProgression(50) once
     * and nothing on replays.
     */
    public static void checkBuiltInPackCompletion(Activity activity,
            long builtInMapPackId, boolean firstCompletion) {
        ATiltQueryManager queryManager = getQueryManager(activity);
        float percentComplete = queryManager
                .getBuiltInPackPercentComplete(builtInMapPackId);
        Achievement achievement = null;
        switch ((int)builtInMapPackId) {
        case 1:
            achievement = new Achievement(
                    "" + ACHIEVEMENT_ID_EASY_DOES_IT);
            break;
        case 2:
            achievement = new Achievement(
                    "" + ACHIEVEMENT_ID_A_HAPPY_MEDIUM);
            break;
        case 3:
            achievement = new Achievement(
                    "" + ACHIEVEMENT_ID_DIFFICULT_TIMES);
            break;
        case 4:
            achievement = new Achievement(
                    "" + ACHIEVEMENT_ID_MAZE_MASTERY);
            break;
        default:
            break;
        }

        // An achievement already marked unlocked is skipped in both branches.
        if ((null != achievement) && !achievement.isUnlocked) {
            if (percentComplete >= 100) {
                achievement.unlock(new Achievement.UnlockCB() {
                    @Override
                    public void onSuccess(boolean newUnlock) {}
                });
            } else if (firstCompletion) {
                achievement.updateProgression(percentComplete,
                        new Achievement.UpdateProgressionCB() {
                    @Override
                    public void onSuccess(boolean newUnlock) {}
                });
            }
        }
    }

    public static void checkTouchedWallAchievements(Activity activity,
            long builtInMapId) {
        // A map with no entry in the table unlocks nothing.
        if (s_touchedWallsAchievements.containsKey(Long.valueOf(builtInMapId))) {
            long achievementId = s_touchedWallsAchievements.get(
                    Long.valueOf(builtInMapId)).longValue();
            unlockAchievement(achievementId);
        }
    }

    public static void checkFastTimeAchievements(Activity activity,
            long builtInMapId, long ticksCompleted) {
        // The limit is inclusive: on map 3 (limit 7000), 7000 ticks unlocks 703502 and 7001 does
        // not.
        if (s_fastTimeAchievements.containsKey(Long.valueOf(builtInMapId))) {
            Long[] achievementData = s_fastTimeAchievements.get(
                    Long.valueOf(builtInMapId));
            long timeToBeat = achievementData[0].longValue();
            long achievementId = achievementData[1].longValue();
            if (ticksCompleted <= timeToBeat) {
                unlockAchievement(achievementId);
            }
        }
    }

    /**
     * These three wrappers each unlock one fixed achievement that does not depend on a map.
     */
    public static void unlockBetterAndBetterAchievement() {
        unlockAchievement(ACHIEVEMENT_ID_BETTER_AND_BETTER);
    }

    public static void unlockCreativeSparkAchievement() {
        unlockAchievement(ACHIEVEMENT_ID_CREATIVE_SPARK);
    }

    public static void unlockCommunitySpiritAchievement() {
        unlockAchievement(ACHIEVEMENT_ID_COMMUNITY_SPIRIT);
    }

}
