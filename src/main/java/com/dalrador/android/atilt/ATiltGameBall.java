package com.dalrador.android.atilt;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	ATiltGameBall
//
//	Represents a ball (note that velocity isn't here, however) within the physics and rendering world.
//	Properties common to all circular pieces are in the base class.
//

class ATiltGameBall extends ATiltCircularGamePiece
{
	public float m_density;
	public float m_restitution;
	public float m_damping;
	
	public int m_startingPositionX, m_startingPositionY;
	
	public int m_fixedStartingPositionX, m_fixedStartingPositionY;
	
	public ATiltGameBall(int id, int startingPositionX, int startingPositionY, int radius, float density, float restitution, float damping, int texture)
	{
		super(id, startingPositionX, startingPositionY, radius);
		m_canMove = true;
		m_density = density;
		m_restitution = restitution;
		m_damping = damping;
		m_texture = texture;

		m_startingPositionX = startingPositionX;
		m_startingPositionY = startingPositionY;

		// Positions are 16.16 fixed point (65536 = 1.0), so 10 becomes 655360. Inputs of 32768 or
		// more overflow int.
		m_fixedStartingPositionX = startingPositionX * FIXED_MULTIPLIER;
		m_fixedStartingPositionY = startingPositionY * FIXED_MULTIPLIER;
		
		// The fixed-point position is the ball's centre: the start point is its top-left corner,
		// offset by the radius.
		m_fixedPositionX = m_fixedStartingPositionX + m_fixedRadius;
		m_fixedPositionY = m_fixedStartingPositionY + m_fixedRadius;
	}
}
