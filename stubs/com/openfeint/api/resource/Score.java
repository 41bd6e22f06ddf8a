// Stand-in for the OpenFeint SDK's scores (see com/openfeint/api/OpenFeint.java). Times are
// ranked lowest first, so a new high score is one below every earlier one.
package com.openfeint.api.resource;

import java.util.List;

public class Score {
    public final long score;
    public final String displayText;

    public interface SubmitToCB { void onSuccess(boolean newHighScore); }

    public Score(long score, String displayText) {
        this.score = score;
        this.displayText = displayText;
    }

    public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
        List<Score> scores = leaderboard.scores();
        boolean best = true;
        for (Score s : scores) best &= score < s.score;
        scores.add(this);
        cb.onSuccess(best);
    }
}
