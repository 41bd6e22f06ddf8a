/*
 * Plays a vibration effect through the Launcher, chosen by impulse: below the low cutoff gives
 * effect 2, below the medium cutoff gives 1, otherwise 0, so a larger impulse picks a lower index.
 */
package com.dalrador.android.atilt;

import android.content.Context;

import com.immersion.uhl.Launcher;

public class ATiltUHLVibration implements ATiltVibration
{
	private Launcher m_vibrationLauncher;

	public ATiltUHLVibration(Context context)
	{
		m_vibrationLauncher = new Launcher(context);
	}

	@Override
	public void playVibration(float impulse)
	{
		int vibrationEffect;
		if (impulse < ATiltGameActivity.s_lowVibrationImpulseCutoff)
		{
			vibrationEffect = 2;
		}
		else if (impulse < ATiltGameActivity.s_mediumVibrationImpulseCutoff)
		{
			vibrationEffect = 1;
		}
		else
		{
			vibrationEffect = 0;
		}

		m_vibrationLauncher.play(vibrationEffect);
	}
}
