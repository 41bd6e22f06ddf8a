// Stand-in for the Facebook SDK 3.x LoginButton (a sign-in service that cannot be had here): a
// click signs the stand-in graph's local user in (LocalGraph.setLocalUserId), or signs out while a
// session is open. Sign-in never leaves the screen, so there is no activity result to route.
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.LocalGraph;
import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Session session = Session.getActiveSession();
                if (session != null && session.isOpened())
                    session.close();
                else
                    Session.openActiveSession(LocalGraph.getLocalUserId());
                showState();
            }
        });
        showState();
    }

    private void showState() {
        Session session = Session.getActiveSession();
        setText((session != null && session.isOpened()) ? "Log out" : "Log in with Facebook");
    }

    public void setFragment(Fragment fragment) {
    }

    /** The local user grants every permission asked for. */
    public void setReadPermissions(List<String> permissions) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
