package com.dalrador.android.atilt;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//	ATiltGameBoard
//
//	Tiny class to represent the board our map is contained on within the gameworld.
//	When rendering, this is drawn first, as all other objects will appear on top of it.
//

class ATiltGameBoard
{
	/**
	 * Sizes are 16.16 fixed point, so a width of 20 becomes 1310720. Sizes of 32768 or more
	 * overflow int.
	 */
	public final static int FIXED_MULTIPLIER = 65536;
	
	public int m_width;
	public int m_height;
	public int m_fixedWidth;
	public int m_fixedHeight;
	public int m_textureId;
	
	public ATiltGameBoard(int width, int height, int textureId)
	{
		m_width = width;
		m_height = height;
		m_fixedWidth = width * FIXED_MULTIPLIER;
		m_fixedHeight = height * FIXED_MULTIPLIER;
		m_textureId = textureId;
	}
}
