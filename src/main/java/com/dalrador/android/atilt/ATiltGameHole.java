/*
 * A circular hole piece fixed in place, built like the goal with a texture and no movement.
 */
package com.dalrador.android.atilt;

class ATiltGameHole extends ATiltCircularGamePiece
{
	public ATiltGameHole(int id, int startingPositionX, int startingPositionY, int radius, int texture)
	{
		super(id, startingPositionX, startingPositionY, radius);
		
		m_canMove = false;
		m_texture = texture;
	}
}
