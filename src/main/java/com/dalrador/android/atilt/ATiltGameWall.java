/*
 * A fixed rectangular wall whose border flag and five face textures come from a template, with
 * depth kept in whole and fixed-point units.
 */
package com.dalrador.android.atilt;

class ATiltGameWall extends ATiltRectangularGamePiece
{
	public boolean m_isBorder;
	
	public int m_leftTextureId;
	public int m_topTextureId;
	public int m_rightTextureId;
	public int m_bottomTextureId;
	public int m_frontTextureId;
	
	public int m_depth;
	public int m_fixedDepth;
	
	public ATiltGameWall(ATiltGameWallTemplate template, int id, int startingPositionX, int startingPositionY, int width, int height, int depth)
	{
		super(id, startingPositionX, startingPositionY, width, height);
		
		m_canMove = false;
		
		m_depth = depth;
		// Depth is scaled like the position, so a depth of 2 becomes 131072.
		m_fixedDepth = depth * FIXED_MULTIPLIER;
		
		m_isBorder = template.m_isBorder;
		
		// These ints are copied, so later changes to the template do not reach walls already
		// built.
		m_leftTextureId = template.m_leftTextureId;
		m_topTextureId = template.m_topTextureId;
		m_rightTextureId = template.m_rightTextureId;
		m_bottomTextureId = template.m_bottomTextureId;
		m_frontTextureId = template.m_frontTextureId;
	}
	
}
