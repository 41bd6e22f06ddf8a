/*
 * Draws each leaderboard row from its LeaderboardRowData. Score rows show the friend's name,
 * profile picture and time. The trailing row shows an invite button wired to the activity's
 * onInviteButtonClicked, plus a no-scores message when it is the only row. Profile picture views
 * are cached per Facebook id: a recycled row view gives its picture back to the cache before
 * taking the one for its new friend, so pictures are not rebuilt as the list scrolls.
 */
package com.dalrador.android.atilt;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;

import java.util.HashMap;
import java.util.Map;

class ATiltLeaderboardViewBinder implements SimpleAdapter.ViewBinder
{
	private ATiltLeaderboardActivity m_activity;
	private Map<String, ProfilePictureView> m_profilePictures;
	private View.OnClickListener m_onInviteButtonClickedListener;

	public ATiltLeaderboardViewBinder(ATiltLeaderboardActivity activity)
	{
		m_activity = activity;
		m_profilePictures = new HashMap<String, ProfilePictureView>();
		m_onInviteButtonClickedListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (null != m_activity)
					{
						m_activity.onInviteButtonClicked();
					}
				}
			};
	}

	/**
	 * Removing the view from the cache keeps one picture from being attached to two rows. A miss
	 * creates a new SMALL view.
	 */
	private ProfilePictureView getProfileViewForId(String facebookId)
	{
		ProfilePictureView profileView = null;

		synchronized (this)
		{
			profileView = m_profilePictures.remove(facebookId);
			if (null == profileView)
			{
				profileView = new ProfilePictureView(m_activity);
				profileView.setPresetSize(ProfilePictureView.SMALL);
				profileView.setProfileId(facebookId);
			}
		}

		return profileView;
	}

	private void putProfileViewForId(String facebookId, ProfilePictureView profileView)
	{
		synchronized (this)
		{
			m_profilePictures.put(facebookId, profileView);
		}
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation)
	{
		LeaderboardRowData rowData = (LeaderboardRowData) data;

		LinearLayout dataLayout = (LinearLayout) view.findViewById(R.id.leaderboardListRowDataLayout);
		LinearLayout inviteLayout = (LinearLayout) view.findViewById(R.id.leaderboardListRowInviteLayout);

		// Row type 0 holds a friend's score
		if (rowData.m_rowType == LeaderboardRowData.STANDARD_ROW)
		{
			dataLayout.setVisibility(View.VISIBLE);
			inviteLayout.setVisibility(View.GONE);

			TextView nameView = (TextView) view.findViewById(R.id.leaderboardListRowName);
			nameView.setText(rowData.m_facebookName);

			LinearLayout profileHolder =
				(LinearLayout) view.findViewById(R.id.leaderboardProfilePictureHolder);

			// A recycled row still holds the previous friend's picture. It is detached and cached
			// under its own profile id before the new one is added, because a view with a parent
			// cannot be added elsewhere. The cast assumes only this binder puts views in the
			// holder.
			int childCount = profileHolder.getChildCount();
			if (0 != childCount)
			{
				ProfilePictureView childView = (ProfilePictureView) profileHolder.getChildAt(0);
				profileHolder.removeViewAt(0);
				putProfileViewForId(childView.getProfileId(), childView);
			}

			ProfilePictureView profilePicture = getProfileViewForId(rowData.m_facebookId);
			profileHolder.addView(profilePicture);

			TextView scoreView = (TextView) view.findViewById(R.id.leaderboardListRowScore);
			scoreView.setText(rowData.m_score);
		}
		else
		{
			dataLayout.setVisibility(View.GONE);
			inviteLayout.setVisibility(View.VISIBLE);

			Button inviteButton = (Button) view.findViewById(R.id.leaderboardListRowInviteButton);
			inviteButton.setOnClickListener(m_onInviteButtonClickedListener);

			TextView noFriendsView = (TextView) view.findViewById(R.id.leaderboardListRowNoScoresMessage);
			// Row type 2 follows existing scores, so no "no scores" message
			if (rowData.m_rowType == LeaderboardRowData.INVITE_FRIENDS_ROW)
			{
				noFriendsView.setVisibility(View.GONE);
			}
			else
			{
				noFriendsView.setVisibility(View.VISIBLE);
			}
		}

		// Returning true tells SimpleAdapter the row is bound, so it applies no default binding.
		return true;
	}
}
