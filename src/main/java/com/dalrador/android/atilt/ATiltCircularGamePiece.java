/*
 * Abstract round game piece that keeps its radius both as given and scaled by the inherited
 * FIXED_MULTIPLIER, plus a texture value.
 */
package com.dalrador.android.atilt;

abstract class ATiltCircularGamePiece extends ATiltGamePiece {

	public int m_radius;
	public int m_fixedRadius;
	
	public int m_texture;

	public ATiltCircularGamePiece(int objectId, int startingPositionX, int startingPositionY, int radius) {
		super(objectId, startingPositionX, startingPositionY);

		m_radius = radius;
		m_fixedRadius = radius * FIXED_MULTIPLIER;
	}
}
