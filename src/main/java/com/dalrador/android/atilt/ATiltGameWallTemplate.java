/*
 * Shared description of a wall kind, a border flag plus face textures, that builds walls at given
 * positions, sizes and depths.
 */
package com.dalrador.android.atilt;

class ATiltGameWallTemplate
{
	public boolean m_isBorder;

	public int m_leftTextureId;
	public int m_topTextureId;
	public int m_rightTextureId;
	public int m_bottomTextureId;
	public int m_frontTextureId;

	public ATiltGameWallTemplate(boolean isBorder, int leftTextureId, int topTextureId, int rightTextureId, int bottomTextureId, int frontTextureId)
	{
		m_isBorder = isBorder;

		m_leftTextureId = leftTextureId;
		m_topTextureId = topTextureId;
		m_rightTextureId = rightTextureId;
		m_bottomTextureId = bottomTextureId;
		m_frontTextureId = frontTextureId;
	}

	/**
	 * Each call builds a new wall from this template's current values, and the caller supplies the
	 * id.
	 */
	public ATiltGameWall createInstance(int id, int positionX, int positionY, int width, int height, int depth)
	{
		return new ATiltGameWall(this, id, positionX, positionY, width, height, depth);
	}
}
