// Stand-in for the Facebook SDK 3.x ProfilePictureView: the "picture" of a stand-in graph user is
// a square showing the initials of the user's name.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.LocalGraph;

public class ProfilePictureView extends FrameLayout {
    public static final int SMALL = -2;

    private final TextView m_picture;
    private String m_profileId;

    public ProfilePictureView(Context context) {
        this(context, null);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_picture = new TextView(context);
        m_picture.setGravity(Gravity.CENTER);
        m_picture.setTextColor(Color.WHITE);
        m_picture.setBackgroundColor(Color.rgb(59, 89, 152));
        addView(m_picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setPresetSize(0);
    }

    /** SMALL is 32 dp square; anything else is 64 dp. */
    public void setPresetSize(int sizeType) {
        int size = (int) (getResources().getDisplayMetrics().density * (sizeType == SMALL ? 32 : 64));
        setMinimumWidth(size);
        setMinimumHeight(size);
    }

    public void setProfileId(String profileId) {
        m_profileId = profileId;
        String name = LocalGraph.getUserName(profileId);
        StringBuilder initials = new StringBuilder();
        for (String part : (name == null ? "?" : name).split(" "))
            if (part.length() > 0)
                initials.append(part.charAt(0));
        m_picture.setText(initials);
    }

    public String getProfileId() {
        return m_profileId;
    }

    /** The picture is square already. */
    public void setCropped(boolean cropped) {
    }
}
