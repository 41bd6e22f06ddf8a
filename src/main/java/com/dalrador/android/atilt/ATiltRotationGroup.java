/*
 * Holds a set of walls that rotate together about one center, along with rendering data for the
 * group (texture ids and index buffer offsets set elsewhere) and room for up to four velocity
 * steps. Walls are collected through addGameWall into a pending list. finalizeGroup then freezes
 * them into an array, derives the Y-inverted fixed-point center from the board height, and
 * computes a bounding rectangle that covers the center and every wall. m_gameWalls, m_boundingRect
 * and the inverted center are unset or zero until finalizeGroup runs.
 */
package com.dalrador.android.atilt;

import android.graphics.Rect;

import java.util.ArrayList;

class ATiltRotationGroup extends ATiltGameObjectBase {
	/**
	 * Capacity of each step array; m_numSteps counts how many entries are in use.
	 */
	public static final int MAX_VELOCITY_STEPS = 4;
	
	public int m_rotationCenterX;
	public int m_rotationCenterY;
	public int m_fixedRotationCenterX;
	public int m_fixedRotationCenterY;
	/**
	 * The center's Y measured from the opposite board edge; it stays zero until finalizeGroup.
	 */
	public int m_fixedRotationCenterYInverted;
	public float m_startingAngle;
	public int m_fixedAngle;
	public int m_fixedStartingAngle;
	public float m_angularVelocity;
	public int m_numSteps;
	public boolean m_repeatSteps;
	public float[] m_stepVelocities;
	public float[] m_stepDegrees;
	public float[] m_stepDurations;
	public int m_leftTextureId;
	public int m_topTextureId;
	public int m_rightTextureId;
	public int m_bottomTextureId;
	public int m_frontTextureId;
	public int m_numVerticesPerFaceType;
	public int m_numVerticesPerFrontType;
	public int m_leftIndexBufferOffset;
	public int m_topIndexBufferOffset;
	public int m_rightIndexBufferOffset;
	public int m_bottomIndexBufferOffset;
	public int m_frontRotatorIndexBufferOffset;
	public int m_frontWallIndexBufferOffset;
	public int m_shadowIndexBufferOffset;
	public Rect m_boundingRect;
	public ArrayList<ATiltGameWall> m_pendingGameWalls;
	public ATiltGameWall[] m_gameWalls;
	
	public ATiltRotationGroup( int id, int rotationCenterX, int rotationCenterY, float startingAngle, float angularVelocity ) {
		super( id );
		m_rotationCenterX = rotationCenterX;
		m_rotationCenterY = rotationCenterY;
		// 16.16 fixed point values
		m_fixedRotationCenterX = rotationCenterX * FIXED_MULTIPLIER;
		m_fixedRotationCenterY = rotationCenterY * FIXED_MULTIPLIER;
		m_fixedRotationCenterYInverted = 0;
		m_startingAngle = startingAngle;
		// Scaling by 65536 and rounding converts the angle to 16.16 fixed point; for example, 1.5
		// becomes 98304. m_fixedStartingAngle keeps this initial value separately from
		// m_fixedAngle.
		m_fixedAngle = Math.round( startingAngle * 65536.0f );
		m_fixedStartingAngle = m_fixedAngle;
		m_angularVelocity = angularVelocity;
		
		// No steps specified yet, but arrays are ready
		m_numSteps = 0;
		m_repeatSteps = false;
		m_stepVelocities = new float[MAX_VELOCITY_STEPS];
		m_stepDegrees = new float[MAX_VELOCITY_STEPS];
		m_stepDurations = new float[MAX_VELOCITY_STEPS];
		
		// Index buffer offsets are determined later
		m_leftIndexBufferOffset = 0;
		m_topIndexBufferOffset = 0;
		m_rightIndexBufferOffset = 0;
		m_bottomIndexBufferOffset = 0;
		m_frontRotatorIndexBufferOffset = 0;
		m_frontWallIndexBufferOffset = 0;
		m_shadowIndexBufferOffset = 0;
		
		// Bounding rectangle determined later
		m_boundingRect = null;
		
		// Prepare pending game walls array
		m_pendingGameWalls = new ArrayList<ATiltGameWall>();
	}
	
	/**
	 * Only adds to the pending list; walls added after finalizeGroup are not in m_gameWalls until
	 * finalizeGroup runs again.
	 */
	public void addGameWall( ATiltGameWall gameWall ) {
		m_pendingGameWalls.add( gameWall );
	}
	
	public void finalizeGroup( ATiltGameWorld gameWorld ) {
		// Move from pending to finalized structure
		m_gameWalls = new ATiltGameWall[m_pendingGameWalls.size()];
		// toArray fills the exactly sized array, and clear() then empties the pending list, so a
		// second finalizeGroup would replace the array with only the walls added since the first.
		m_pendingGameWalls.toArray( m_gameWalls );
		m_pendingGameWalls.clear();
		
		// Prepare computed values
		m_fixedRotationCenterYInverted = gameWorld.m_gameBoard.m_fixedHeight - m_fixedRotationCenterY;
		
		// Must follow the array fill above, because getBoundingRectangle iterates m_gameWalls.
		m_boundingRect = getBoundingRectangle();
	}

	private Rect getBoundingRectangle() {
		// Starts as a zero-size rectangle at the center, so the center is always inside; with no
		// walls the result stays that empty rectangle.
		Rect boundingRectangle = new Rect( m_rotationCenterX, m_rotationCenterY, m_rotationCenterX, m_rotationCenterY );
		int i;
		
		for( i = 0; i < m_gameWalls.length; ++i ) {
			ATiltGameWall gameWall = m_gameWalls[i];
			
			if( gameWall.m_positionX < boundingRectangle.left ) {
				boundingRectangle.left = gameWall.m_positionX;
			}
			// Edges only grow. For example, with center (10,10) and a wall at x=4, width 3, y=12,
			// height 5, left becomes 4, right stays 10 because 7 is not greater, top stays 10, and
			// bottom becomes 17.
			if( gameWall.m_positionX + gameWall.m_width > boundingRectangle.right ) {
				boundingRectangle.right = gameWall.m_positionX + gameWall.m_width;
			}
			if( gameWall.m_positionY < boundingRectangle.top ) {
				boundingRectangle.top = gameWall.m_positionY;
			}
			if( gameWall.m_positionY + gameWall.m_height > boundingRectangle.bottom ) {
				boundingRectangle.bottom = gameWall.m_positionY + gameWall.m_height;
			}
		}
		
		return( boundingRectangle );
	}
}
