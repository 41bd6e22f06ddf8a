/*
 * Returns the default display's rotation, or Surface.ROTATION_0 when the running platform lacks
 * Display.getRotation and throws NoSuchMethodError.
 */
package com.dalrador.android.atilt;

import android.app.Activity;
import android.view.Display;
import android.view.Surface;

public class ATiltRotationChecker
{
	public int getRotation(Activity activity)
	{
		int rotation = Surface.ROTATION_0;

		Display display = activity.getWindowManager().getDefaultDisplay();
		try
		{
			rotation = display.getRotation();
		}
		catch (NoSuchMethodError error)
		{
		}

		return rotation;
	}
}
