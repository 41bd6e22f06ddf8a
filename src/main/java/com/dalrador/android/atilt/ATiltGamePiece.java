/*
 * Adds a movable flag and a position kept twice, in whole units and as fixed-point values scaled
 * by FIXED_MULTIPLIER.
 */
package com.dalrador.android.atilt;

abstract class ATiltGamePiece extends ATiltGameObjectBase
{
	public boolean m_canMove;
	
	public int m_positionX;
	public int m_positionY;
	public int m_fixedPositionX;
	public int m_fixedPositionY;
	
	public ATiltGamePiece(int id, int startingPositionX, int startingPositionY)
	{
		super(id);
		m_positionX = startingPositionX;
		m_positionY = startingPositionY;
		// A start X of 3 gives a fixed X of 3 * 65536 = 196608, and values above 32767 overflow
		// the int.
		m_fixedPositionX = startingPositionX * FIXED_MULTIPLIER;
		m_fixedPositionY = startingPositionY * FIXED_MULTIPLIER;
	}
}
