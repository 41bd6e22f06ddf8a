/*
 * Vibrates the device on a collision, choosing a light or normal duration from values held as
 * statics on ATiltGameActivity.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.os.Vibrator;

public class ATiltBasicVibration implements ATiltVibration {
	public ATiltBasicVibration(Context context) {
		m_vibrator = (Vibrator)(context.getSystemService("vibrator"));
	}

	public void playVibration(float collisionImpulse) {
		long vibrationDuration;
		// Impulses strictly below the cutoff get the light duration; an impulse equal to the
		// cutoff counts as normal.
		if (collisionImpulse < ATiltGameActivity.s_lowVibrationImpulseCutoff) {
			vibrationDuration = ATiltGameActivity.s_vibrationDurationLight;
		} else {
			vibrationDuration = ATiltGameActivity.s_vibrationDurationNormal;
		}
		m_vibrator.vibrate(vibrationDuration);
	}
	
	private Vibrator m_vibrator;
}
