/*
 * Declares the single call that plays a vibration from an impulse value.
 */
package com.dalrador.android.atilt;

public interface ATiltVibration
{
	public void playVibration(float impulse);
}
