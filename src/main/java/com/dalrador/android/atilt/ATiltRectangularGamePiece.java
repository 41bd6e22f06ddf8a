/*
 * Base for game pieces that have a rectangular size. The constructor stores the width and height
 * both as given and scaled by FIXED_MULTIPLIER, so fixed-point position code can use the scaled
 * size without converting it.
 */
package com.dalrador.android.atilt;

abstract class ATiltRectangularGamePiece extends ATiltGamePiece {
	
	public int m_width;
	public int m_height;
	
	public int m_fixedWidth;
	public int m_fixedHeight;
		
	public ATiltRectangularGamePiece(
			int id,
			int startingPositionX,
			int startingPositionY,
			int width,
			int height) {
		super(id, startingPositionX, startingPositionY);
		m_width = width;
		m_height = height;
		// Plain int multiplication, so a very large width or height could overflow the scaled
		// value.
		m_fixedWidth = width * FIXED_MULTIPLIER;
		m_fixedHeight = height * FIXED_MULTIPLIER;
	}

}
