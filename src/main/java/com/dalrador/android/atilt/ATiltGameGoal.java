/*
 * A circular goal piece fixed in place, created with its texture and marked unable to move.
 */
package com.dalrador.android.atilt;

class ATiltGameGoal extends ATiltCircularGamePiece
{
	public ATiltGameGoal(int id, int startingPositionX, int startingPositionY, int radius, int texture)
	{
		super(id, startingPositionX, startingPositionY, radius);
		
		m_canMove = false;
		m_texture = texture;
	}
}
