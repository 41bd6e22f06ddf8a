// Stand-in for the OpenFeint SDK (a social and sign-in service that cannot be had here): it keeps
// the player's consent in the app's preferences and logs in locally once the player approves.
package com.openfeint.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;

public class OpenFeint {
    private static final String PREFS = "OpenFeintStandIn";
    private static final String KEY_APPROVED = "approved";
    private static Context s_context;
    private static OpenFeintDelegate s_delegate;

    public static void initialize(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
        s_context = context;
        s_delegate = delegate;
        Achievement.s_progress.clear();
        Leaderboard.s_scores.clear();
        if (!prefs().contains(KEY_APPROVED))
            delegate.showCustomApprovalFlow(context);
        else if (isUserLoggedIn())
            delegate.userLoggedIn(new CurrentUser());
    }

    public static boolean isUserLoggedIn() {
        return s_context != null && prefs().getBoolean(KEY_APPROVED, false);
    }

    public static void userApprovedFeint() {
        prefs().edit().putBoolean(KEY_APPROVED, true).commit();
        s_delegate.userLoggedIn(new CurrentUser());
    }

    public static void userDeclinedFeint() {
        prefs().edit().putBoolean(KEY_APPROVED, false).commit();
    }

    /** Called by the dashboard: while logged out it asks the delegate for approval instead. */
    public static boolean showDashboard() {
        if (isUserLoggedIn()) {
            s_delegate.onDashboardAppear();
            return true;
        }
        s_delegate.showCustomApprovalFlow(s_context);
        return false;
    }

    private static SharedPreferences prefs() {
        return s_context.getSharedPreferences(PREFS, 0);
    }
}
