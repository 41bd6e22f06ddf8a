// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: while its screen is resumed, its callback
// hears the session changes. Sign-in never leaves the screen, so no state or result is carried.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback m_callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        m_callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (!Session.s_callbacks.contains(m_callback))
            Session.s_callbacks.add(m_callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
        Session.s_callbacks.remove(m_callback);
    }

    public void onStop() {
    }

    public void onDestroy() {
        Session.s_callbacks.remove(m_callback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
