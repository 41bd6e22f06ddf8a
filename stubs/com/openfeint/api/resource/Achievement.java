// Stand-in for the OpenFeint SDK's achievements (see com/openfeint/api/OpenFeint.java): progress is
// kept in memory per achievement id; 100 percent is unlocked.
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

public class Achievement {
    public static final Map<String, Float> s_progress = new HashMap<String, Float>();
    public final String resourceID;
    public boolean isUnlocked;

    public interface LoadCB { void onSuccess(); }
    public interface UnlockCB { void onSuccess(boolean newUnlock); }
    public interface UpdateProgressionCB { void onSuccess(boolean newUnlock); }

    public Achievement(String id) {
        resourceID = id;
    }

    /**
     * Callbacks here run before the call returns, whereas OpenFeint answered only after a round
     * trip to its server.
     */
    public void load(LoadCB cb) {
        Float percent = s_progress.get(resourceID);
        isUnlocked = percent != null && percent >= 100f;
        cb.onSuccess();
    }

    public void unlock(UnlockCB cb) {
        updateProgression(100f, null);
        cb.onSuccess(true);
    }

    public void updateProgression(float percent, UpdateProgressionCB cb) {
        boolean newUnlock = !isUnlocked && percent >= 100f;
        s_progress.put(resourceID, percent);
        isUnlocked = percent >= 100f;
        if (cb != null) cb.onSuccess(newUnlock);
    }
}
