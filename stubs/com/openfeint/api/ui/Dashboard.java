// Stand-in for the OpenFeint SDK's dashboard (see com/openfeint/api/OpenFeint.java). It records
// what was opened; while logged out, opening it asks for approval.
package com.openfeint.api.ui;

import com.openfeint.api.OpenFeint;

public class Dashboard {
    public static String s_lastOpened;

    public static void open() {
        if (OpenFeint.showDashboard()) s_lastOpened = "dashboard";
    }

    public static void openLeaderboard(String leaderboardId) {
        if (OpenFeint.showDashboard()) s_lastOpened = "leaderboard " + leaderboardId;
    }
}
