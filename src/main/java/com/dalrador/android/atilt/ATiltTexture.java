package com.dalrador.android.atilt;

/**
 * Fixed sizes are pixel sizes times 65536. For example, 64 becomes 4194304. An int overflows for
 * sizes above 32767.
 */
class ATiltTexture
{
	/*
	 * Image data associated with a game object that does not change while the game is being played.
	 * For example, a ball can be animated throughout the duration of the game, yet its texture data (be it a single set of
	 * bitmaps or an OpenGL texture) will be instantiated during creation of the game world's ball object and freed during recycling
	 * of the game world's ball object.
	 */
	//
	//---------- Texture Data Members ----------
	// 
	public int m_resourceId;
	//
	public int m_width;
	public int m_height;
	//
	public int m_fixedWidth;
	public int m_fixedHeight;
	//
	//////////
	
	
	
	
	
	
	

	//////////
	//////////		CONSTRUCTORS
	//////////
	//////////////////////////////////////////////////////
	
	public ATiltTexture(
		int resourceId,
		int width,
		int height
	)
	{
		//
		m_resourceId = resourceId;
		//
		m_width = width;
		m_height = height;
		m_fixedWidth = width * FIXED_MULTIPLIER;
		m_fixedHeight = height * FIXED_MULTIPLIER;
	}
	
	
	public static final int FIXED_MULTIPLIER = 65536;
	
}
