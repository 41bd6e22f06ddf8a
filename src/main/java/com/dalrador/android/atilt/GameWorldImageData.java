package com.dalrador.android.atilt;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;

// -------------------------------------------------------------------------------------
// GameWorldImageData - Contains information about a set of images for a GameWorld
// -------------------------------------------------------------------------------------
class GameWorldImageData {

	/**
	 * Image set modes; the values run 0 to 2.
	 */
	public static final int PREVIEW_MODE = 0;
	public static final int GAMEPLAY_2D_MODE = 1;
	public static final int GAMEPLAY_3D_MODE = 2;

	// Information so we can scale everything if necessary
	public float m_widthScale = 1.0f;
	/**
	 * A scale of 1.0 means no scaling.
	 */
	public float m_heightScale = 1.0f;

	// Data for specifying how to clip bitmaps when drawing
	public Path[] m_2DRotatingPiecePaths;
	public Region m_rotatingClipRegion;
	public Path m_rotatingClipPath;
	public Matrix m_rotatingClipMatrix;

	// Bitmaps for games of different modes

	// Preview mode-specific bitmap
	public Bitmap m_verticalPreview = null;
	public Bitmap m_horizontalPreview = null;

	// 2D mode-specific bitmaps
	public Bitmap m_ballBitmap = null; // Used for both 2D and 3D
	public Bitmap m_ballShadowBitmap = null;
	public Bitmap m_2DBoardNoAlpha = null;
	public Bitmap m_2DRotatingPieces[];

	// 3D mode-specific bitmaps
	public Bitmap m_3DBoardWithAlpha = null;
	public Bitmap m_3DBoardNoAlpha = null;
	public Bitmap m_3DUnderBoard = null;
	public Bitmap m_wallShadowBitmap = null;

	// Data for specifying how to clip bitmaps when drawing
	public Region m_fullClipRegion = null;
	public Region m_shadowClipRegion = null;
	public Region m_wallClipRegion = null;
	public Region m_underBoardClipRegion = null;

	public GameWorldImageData() {
	}

	// Sets all scale variables to some value
	public GameWorldImageData(float widthScale, float heightScale) {
		this();
		m_widthScale = widthScale;
		m_heightScale = heightScale;
	}

	// Gets the vertical orientation image
	public Bitmap getVerticalPreview() {
		return m_verticalPreview;
	}

	// Gets the horizontal orientation image
	public Bitmap getHorizontalPreview() {
		// Built on first use by rotating the vertical preview 270 degrees, then cached. A 320x480
		// preview gives 480x320. The vertical preview must exist the first time this is called.
		if (null == m_horizontalPreview) {
			// Create the horizontal screen bitmap by rotating the vertical
			// bitmap
			Matrix rotateMatrix = new Matrix();
			rotateMatrix.postRotate(270.0f);
			m_horizontalPreview = Bitmap.createBitmap(m_verticalPreview, 0, 0,
					m_verticalPreview.getWidth(), m_verticalPreview.getHeight(),
					rotateMatrix, true);
		}
		return m_horizontalPreview;
	}

	// Deletes the vertical preview
	public void deleteVerticalPreview() {
		if (null != m_verticalPreview) {
			// Recycling frees the pixels. Nulling the field keeps the bitmap from being recycled
			// twice or drawn after recycling.
			m_verticalPreview.recycle();
			m_verticalPreview = null;
		}
	}

	// Deletes the horizontal preview
	public void deleteHorizontalPreview() {
		if (null != m_horizontalPreview) {
			m_horizontalPreview.recycle();
			m_horizontalPreview = null;
		}
	}

	// Here we clean up all bitmaps that were allocated
	public void recycleAllBitmaps() {
		// Only bitmaps are released; paths, regions and the matrix stay set. Every element of
		// m_2DRotatingPieces must be non-null.
		if (null != m_verticalPreview) {
			m_verticalPreview.recycle();
			m_verticalPreview = null;
		}
		if (null != m_horizontalPreview) {
			m_horizontalPreview.recycle();
			m_horizontalPreview = null;
		}
		if (null != m_ballBitmap) {
			m_ballBitmap.recycle();
			m_ballBitmap = null;
		}
		if (null != m_ballShadowBitmap) {
			m_ballShadowBitmap.recycle();
			m_ballShadowBitmap = null;
		}
		if (null != m_2DBoardNoAlpha) {
			m_2DBoardNoAlpha.recycle();
			m_2DBoardNoAlpha = null;
		}
		if (null != m_2DRotatingPieces) {
			int len = m_2DRotatingPieces.length;
			for (int i = 0; i < len; i++) {
				m_2DRotatingPieces[i].recycle();
				m_2DRotatingPieces[i] = null;
			}
			m_2DRotatingPieces = null;
		}
		if (null != m_3DBoardWithAlpha) {
			m_3DBoardWithAlpha.recycle();
			m_3DBoardWithAlpha = null;
		}
		if (null != m_3DBoardNoAlpha) {
			m_3DBoardNoAlpha.recycle();
			m_3DBoardNoAlpha = null;
		}
		if (null != m_3DUnderBoard) {
			m_3DUnderBoard.recycle();
			m_3DUnderBoard = null;
		}
		if (null != m_wallShadowBitmap) {
			m_wallShadowBitmap.recycle();
			m_wallShadowBitmap = null;
		}
	}
}
