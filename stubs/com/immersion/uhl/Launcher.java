// Stand-in for Immersion's UHL haptics library (a device library that cannot be had here): it
// keeps the last effect played.
package com.immersion.uhl;

import android.content.Context;

public class Launcher {
    public int lastEffect = -1;

    public Launcher(Context context) {
    }

    public void play(int effect) {
        lastEffect = effect;
    }
}
