// Stand-in for the OpenFeint SDK's delegate (see OpenFeint.java): the app overrides what it needs.
package com.openfeint.api;

import android.content.Context;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

public class OpenFeintDelegate {
    public void onDashboardAppear() {}
    public void onDashboardDisappear() {}
    public void userLoggedIn(CurrentUser user) {}
    public void userLoggedOut(User user) {}
    public boolean showCustomApprovalFlow(Context context) { return false; }
}
