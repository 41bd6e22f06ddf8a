/*
 * The root of game objects: it holds an id and a fixed-point scale of 2^16.
 */
package com.dalrador.android.atilt;

abstract class ATiltGameObjectBase
{
	public static final int FIXED_MULTIPLIER = (1 << 16);
	
	public int m_id;
	
	public ATiltGameObjectBase(int id)
	{
		m_id = id;
	}
}
