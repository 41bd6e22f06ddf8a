// Stand-in for the OpenFeint SDK's leaderboards (see com/openfeint/api/OpenFeint.java): the scores
// submitted to each leaderboard id are kept in memory.
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboard {
    public static final Map<String, List<Score>> s_scores = new HashMap<String, List<Score>>();
    public final String resourceID;

    public Leaderboard(String id) {
        resourceID = id;
    }

    List<Score> scores() {
        if (!s_scores.containsKey(resourceID)) s_scores.put(resourceID, new ArrayList<Score>());
        return s_scores.get(resourceID);
    }
}
