/*
 * Holds one leaderboard row, whose type is one of three constants. The score is kept twice: as
 * display text and as milliseconds.
 */
package com.dalrador.android.atilt;

class LeaderboardRowData
{
    public static final int STANDARD_ROW = 0;
    public static final int NO_SCORES_ROW = 1;
    public static final int INVITE_FRIENDS_ROW = 2;

    /**
     * Holds STANDARD_ROW, NO_SCORES_ROW or INVITE_FRIENDS_ROW.
     */
    int m_rowType;
    String m_facebookId;
    String m_facebookName;
    String m_score;
    long m_scoreMillis;

    public LeaderboardRowData(int rowType, String facebookId, String facebookName, String score, long scoreMillis)
    {
        m_rowType = rowType;
        m_facebookId = facebookId;
        m_facebookName = facebookName;
        m_score = score;
        m_scoreMillis = scoreMillis;
    }
}
