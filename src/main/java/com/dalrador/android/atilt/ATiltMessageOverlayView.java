/*
 * Draws three kinds of message overlay (level begin, paused, level complete) into an offscreen
 * bitmap that this ImageView displays. onSizeChanged fits a board with a 1.5 height-to-width ratio
 * inside the view, scales the text paints to the board width, allocates a view-sized bitmap and
 * replays whichever overlay was active. Each show method first calls clearView, then records its
 * arguments and flag. It draws only once the board size is known; before that, onSizeChanged draws
 * it later through repaintExistingOverlay.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ATiltMessageOverlayView extends ImageView
{
	/**
	 * These strings are static, so they are shared by every instance, and each constructor
	 * overwrites them. The surrounding spaces are measured with the text, so they widen the
	 * background boxes.
	 */
	private static String PAUSE_BODY;
	private static String PAUSE_BODY_TAP;
	
	private static String LEVEL_COMPLETE_TITLE;
	private static String LEVEL_COMPLETE_PERSONAL_BEST;
	private static String LEVEL_COMPLETE_BODY;
	private static String LEVEL_COMPLETE_TAP;
	private static String BEGIN_TAP;
	

	/**
	 * Sizes apply at a board width of NATIVE_FONT_SIZE; resizePaints scales them, e.g. board width
	 * 320 gives factor 0.667 and a title size of 26.7.
	 */
	private static final int LEVEL_NAME_TEXT_SIZE = 35;
	private static final int SPLASH_TITLE_TEXT_SIZE = 40;
	private static final int SPLASH_PERSONAL_BEST_TEXT_SIZE = 30;

	private static final int SPLASH_BODY_TEXT_SIZE = 35;

	
	/**
	 * m_textInset is round(2 * INSET_PERCENT * boardWidth); a 480-wide board gives 56, split as
	 * margin across both ends of a line.
	 */
	private static final float INSET_PERCENT = 0.058333334f;
	private Context m_context;
	private Bitmap m_bitmap;
	private Canvas m_canvas;
	private Paint m_levelNamePaint;
	private Paint m_splashTitlePaint;
	private Paint m_splashPersonalBestPaint;
	private Paint m_splashBackgroundPaint;
	private Paint m_splashBodyPaint;

	/**
	 * Stays 0 until onSizeChanged runs; while it is 0 the show methods only store state.
	 */
	private int m_boardWidth;
	private int m_boardHeight;
	private int m_textInset;
	private int m_viewWidth;
	private int m_viewHeight;
	/**
	 * At most one flag is set after any show call, because each show calls clearView first.
	 */
	private boolean m_showingPause = false;
	private boolean m_showingLevelComplete = false;
	private boolean m_showingLevelBegin = false;
	private long m_timeTaken;
	private boolean m_personalBest = false;
	private String m_levelName;

	private static final float BOARD_ASPECT_RATIO = 1.5f;
	
	private static final String ELLIPSIS = "...";

	private static final int NATIVE_FONT_SIZE = 480; // Magic number. :(
	
	/**
	 * Bitmap creation waits for onSizeChanged, because the view size is unknown here.
	 */
	public ATiltMessageOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeStrings(context);	
		initializePaints();
		m_context = context;
		m_boardWidth = 0;
		m_boardHeight = 0;
		m_bitmap = null;
		m_canvas = new Canvas();
		m_showingPause = false;
		m_showingLevelComplete = false;
	}
	
	public void initializeStrings(Context context)
	{
		Resources res = context.getResources();
		LEVEL_COMPLETE_TITLE = "  " + res.getString(R.string.message_overlay_level_complete) + "  ";
		LEVEL_COMPLETE_PERSONAL_BEST = "  - " + res.getString(R.string.message_overlay_new_personal_best) + " -  ";
		LEVEL_COMPLETE_BODY = "  " + res.getString(R.string.message_overlay_time_taken) + " ";
		LEVEL_COMPLETE_TAP = "  (" + res.getString(R.string.message_overlay_tap_to_continue) + ")  ";
		PAUSE_BODY = "      - " + res.getString(R.string.message_overlay_paused) + " -      ";
		PAUSE_BODY_TAP = "  (" + res.getString(R.string.message_overlay_tap_to_unpause) + ")  ";
		BEGIN_TAP =        "(" + res.getString(R.string.message_overlay_tap_to_begin)    + ")";
	}

	public void initializePaints()
	{
		// White bold centred text with a small black shadow, used for the level name along the
		// board edges.
		Paint p = new Paint();
		p.setColor(0xFFFFFFFF);
		p.setShadowLayer(5.0f, 0.2f, 0.2f, 0xFF000000);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface( Typeface.DEFAULT_BOLD );
		
		m_levelNamePaint = p;

		p = new Paint();
		p.setColor(0xFFFF0000);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		m_splashTitlePaint = p;

		p = new Paint();
		p.setColor(0xFF00FF00);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);	
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface( Typeface.DEFAULT_BOLD);
		m_splashPersonalBestPaint = p;
		
		p = new Paint();
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);	
		p.setTextAlign(Paint.Align.CENTER);

		m_splashBodyPaint = p;

		p = new Paint();
		p.setColor(0xFF444444);
		// setAlpha after setColor replaces the opaque alpha with 225, so the box is slightly
		// see-through.
		p.setAlpha(225);
		p.setAntiAlias(true);	
		p.setStyle(Paint.Style.FILL);
		m_splashBackgroundPaint = p;

	}

	/**
	 * Only text paints are scaled; the background paint draws shapes whose size comes from board
	 * proportions.
	 */
	public void resizePaints(float factor)
	{
		m_levelNamePaint.setTextSize(LEVEL_NAME_TEXT_SIZE * factor);
		m_splashTitlePaint.setTextSize(SPLASH_TITLE_TEXT_SIZE * factor);
		m_splashPersonalBestPaint.setTextSize(SPLASH_PERSONAL_BEST_TEXT_SIZE * factor);
		m_splashBodyPaint.setTextSize(SPLASH_BODY_TEXT_SIZE * factor);
	}
	
	/**
	 * Skips the ImageView drawing until a bitmap has been created.
	 */
	protected void onDraw(Canvas c)
	{
		
		if( m_bitmap != null )
		{
			super.onDraw(c);
		}
	}
	
	/**
	 * Time and flag are stored before the size check so that repaintExistingOverlay can replay
	 * this call after a resize.
	 */
	public void showLevelComplete(long timeTaken, boolean personalBest)
	{
		clearView();
		m_timeTaken = timeTaken;
		m_personalBest = personalBest;
		
		m_showingLevelComplete = true;
		if( m_boardWidth == 0 || m_boardHeight == 0 )
		{
			return;
		}
		
		// The bitmap is null after recycleBitmaps, so it is rebuilt at the last known view size.
		if (m_bitmap == null)
		{
			setNewBitmap(m_viewWidth, m_viewHeight);
		}

		String body = LEVEL_COMPLETE_BODY + ATiltUtility.millisecondsToString(m_context, timeTaken) + "  ";

		float titleWidth = m_splashTitlePaint.measureText(LEVEL_COMPLETE_TITLE);
		float bodyWidth = m_splashBodyPaint.measureText(body);
		float bodyTapWidth = m_splashBodyPaint.measureText(LEVEL_COMPLETE_TAP);

		// Boxheight is computed below
		
		int xMid = m_boardWidth / 2;
		
		// From the top: 
		float boxTopProportion;
		float personalBestVertProportion;
		float titleVertProportion;
		float bodyVertProportion;
		float bodyTapVertProportion;
		float boxBottomProportion;

		int boxHeight = m_boardHeight;
		// The box is as wide as its widest line. Its top and bottom are fractions of board height;
		// the extra personal-best row moves both outward. For a board height of 720 the box spans
		// 208.8 to 489.6 with that row and 237.6 to 460.8 without it.
		float boxWidth = Math.max(titleWidth, bodyWidth);
		boxWidth = Math.max(boxWidth, bodyTapWidth);
		if( m_personalBest )
		{
			float personalBestWidth = m_splashPersonalBestPaint.measureText(LEVEL_COMPLETE_PERSONAL_BEST);
			boxWidth = Math.max(boxWidth, personalBestWidth);
			boxTopProportion = 0.29f;
			titleVertProportion = 0.38f;
			personalBestVertProportion = 0.46f;
			bodyVertProportion = 0.54f;
			bodyTapVertProportion = 0.62f;
			boxBottomProportion = 0.68f;
		}
		else
		{
			boxTopProportion = 0.33f;
			personalBestVertProportion = 0.0f;
			titleVertProportion = 0.42f;
			bodyVertProportion = 0.50f;
			bodyTapVertProportion = 0.58f;
			boxBottomProportion = 0.64f;
		}
		
		// Coordinates start at the bitmap's top-left, so any view space beyond the board lies to
		// the right or below.
		RectF boxRectF = new RectF(
				xMid - boxWidth / 2.0f,
				boxHeight * boxTopProportion,
				xMid + boxWidth / 2.0f,
				boxHeight * boxBottomProportion);
		
		

		Canvas c = m_canvas;		
		
		// The box is drawn first so the text lands on top of it.
		c.drawRoundRect(boxRectF, 12, 12, m_splashBackgroundPaint );
		c.drawText(LEVEL_COMPLETE_TITLE, xMid, m_boardHeight * titleVertProportion, m_splashTitlePaint);

		c.drawText(body, xMid, m_boardHeight * bodyVertProportion, m_splashBodyPaint);

		c.drawText(LEVEL_COMPLETE_TAP, xMid, m_boardHeight * bodyTapVertProportion, m_splashBodyPaint);		

		if(personalBest)
		{
			c.drawText(LEVEL_COMPLETE_PERSONAL_BEST, xMid, m_boardHeight * personalBestVertProportion, m_splashPersonalBestPaint);			
		}
	}
	

	/**
	 * Returns text unchanged if it measures under maxWidth. Otherwise it reserves the ellipsis
	 * width and grows a prefix until the prefix reaches the reduced limit, then drops the last
	 * character. Example: limit 100, prefixes of 4 and 5 chars measure 95 and 104, so the loop
	 * stops at idx 5 and returns 4 chars + "...".
	 */
	private String ellipsize(String text, Paint paint, float maxWidth)
	{
		float width = paint.measureText(text);
		if( width < maxWidth )
		{
			return text;
		}
		
		maxWidth -= paint.measureText(ELLIPSIS); 
		width = 0;
		int idx = 0;
		StringBuilder sb = new StringBuilder();
		while( width < maxWidth )
		{
			sb.append(text.charAt(idx));
			width = paint.measureText(sb, 0, ++idx);
		}
		return sb.substring(0, idx - 1) + ELLIPSIS;
	}
	

	public void showLevelBegin(String levelName)
	{
		clearView();
		m_levelName = levelName;
		
		m_showingLevelBegin = true;
		if( m_boardWidth == 0 || m_boardHeight == 0 )
		{
			return;
		}
		
		if (m_bitmap == null)
		{
			setNewBitmap(m_viewWidth, m_viewHeight);
		}
		
		float levelTitleWidth = m_splashTitlePaint.measureText(levelName);
		float levelTapWidth = m_splashBodyPaint.measureText(BEGIN_TAP);
		
		int xMid = m_boardWidth / 2;

		// This is the room left for a line once the inset is removed from the board width or
		// height.
		float levelWidth = m_boardWidth - m_textInset;
		float levelHeight = m_boardHeight - m_textInset;
		
		float boxWidth = Math.max(levelTitleWidth, levelTapWidth);
		// 15% padding around the widest line, capped at 105% of the available width. This matters
		// for long names, because the box is measured from the full name while the drawn title is
		// ellipsized.
		boxWidth = Math.min(1.05f * levelWidth, 1.15f * boxWidth);
		
		RectF boxRectF = new RectF(
				xMid - boxWidth / 2.0f,
				m_boardHeight * 0.4f,
				xMid + boxWidth / 2.0f,
				m_boardHeight * 0.6f);
		
		

		Canvas c = m_canvas;		
		
		c.drawRoundRect(boxRectF, 8, 8, m_splashBackgroundPaint );
		
		
		c.drawText(ellipsize(levelName, m_splashTitlePaint, levelWidth), xMid, m_boardHeight * 0.48f, m_splashTitlePaint);

		c.drawText(BEGIN_TAP, xMid, m_boardHeight * 0.54f, m_splashBodyPaint);
		

		// The name also appears near the top edge, with its baseline at 4% of board height.
		c.drawText(ellipsize(levelName,  m_levelNamePaint, levelWidth), xMid, m_boardHeight * 0.04f, m_levelNamePaint);

		// save/restore keeps the rotation from leaking into later drawing on the shared canvas.
		c.save();
		// Rotating 90° about the board's top-right corner maps the point (W + H/2, 0.04H) to (W -
		// 0.04H, H/2). The name therefore runs down the right edge, centred at half the board
		// height.
		c.rotate(90.0f, m_boardWidth, 0.0f);
		c.drawText(ellipsize(levelName, m_levelNamePaint, levelHeight), m_boardHeight / 2 + m_boardWidth, m_boardHeight * 0.04f, m_levelNamePaint);
		c.restore();
	}
	
	/**
	 * levelName may be null, in which case only the pause box is drawn.
	 */
	public void showPaused(String levelName)
	{
		clearView();
		m_levelName = levelName;
		m_showingPause = true;
		if( m_boardWidth == 0 || m_boardHeight == 0 )
		{
			return;
		}
		
		
		if (m_bitmap == null)
		{
			setNewBitmap(m_viewWidth, m_viewHeight);
		}
		
		// Only the tap line is measured, so the box width depends on it alone.
		float pauseWidth = m_splashBodyPaint.measureText(PAUSE_BODY_TAP);
		
		int xMid = m_boardWidth / 2;
		
		RectF pauseRectF = new RectF(
				xMid - pauseWidth / 2.0f,
				m_boardHeight * 0.4f,
				xMid + pauseWidth / 2.0f,
				m_boardHeight * 0.6f);

		Canvas c = m_canvas;		
		
		c.drawRoundRect(pauseRectF, 8, 8, m_splashBackgroundPaint );
		c.drawText(PAUSE_BODY, xMid, m_boardHeight * 0.48f, m_splashBodyPaint);
		c.drawText(PAUSE_BODY_TAP, xMid, m_boardHeight * 0.54f, m_splashBodyPaint);

		if( levelName != null )
		{
			c.drawText(ellipsize(levelName, m_levelNamePaint, m_boardWidth - m_textInset), xMid, m_boardHeight * 0.04f, m_levelNamePaint);

			c.save();
			c.rotate(90.0f, m_boardWidth, 0.0f);
			c.drawText(ellipsize(levelName, m_levelNamePaint, m_boardHeight - m_textInset), m_boardHeight / 2 + m_boardWidth, m_boardHeight * 0.04f, m_levelNamePaint);
			c.restore();
		}
	}

	/**
	 * Frees both this view's bitmap and the drawable's bitmap; the next show call creates a fresh
	 * one.
	 */
	public void recycleBitmaps()
	{
		if( m_bitmap != null )
		{
			m_bitmap.recycle();
			m_bitmap = null;
			Drawable d = getDrawable();
			if (d != null)
			{
				((BitmapDrawable) d).getBitmap().recycle();
				d.setCallback(null);
			}
		}
	}
	/**
	 * The old bitmap is recycled before replacement. The canvas is then retargeted and the view
	 * shown the new one, so drawing and display use the same pixels. ARGB_4444 stores 16 bits per
	 * pixel.
	 */
	private void setNewBitmap(int width, int height)
	{
		if (m_bitmap != null)
		{
			m_bitmap.recycle();
		}
		m_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		m_canvas.setBitmap(m_bitmap);
		setImageBitmap(m_bitmap);
	}

	/**
	 * Checked in order pause, begin, complete; clearView normally leaves only one flag set.
	 */
	public void repaintExistingOverlay() {
		if (m_showingPause)
		{
			showPaused(m_levelName);
		}
		else if(m_showingLevelBegin)
		{
			showLevelBegin(m_levelName);
		}
		else if (m_showingLevelComplete)
		{
			showLevelComplete(m_timeTaken, m_personalBest);
		}		
	}
	
	
	
	/**
	 * For w=480 and h=800, 720 ≤ 800, so the board is width-bound at 480x720. For w=600 and h=800,
	 * 900 > 800, so it is height-bound and boardWidth is floor(533.3) = 533.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		
		
		super.onSizeChanged(w,h,oldw,oldh);
		
		
		int boardWidth = w;
		int boardHeight = h;
		
		// Determine whether we're bound by width or height.
		
		if( w * BOARD_ASPECT_RATIO <= h)
		{
			// Width bound! 
			boardHeight = (int) Math.floor(boardWidth * BOARD_ASPECT_RATIO);
		}
		else
		{
			// Height bound!  
			boardWidth = (int) Math.floor(boardHeight / BOARD_ASPECT_RATIO);
		}
		
		// The paints are resized before the overlay is repainted, so the text matches the new
		// board.
		resizePaints(boardWidth / (float) NATIVE_FONT_SIZE);
		m_boardWidth = boardWidth;
		m_boardHeight = boardHeight;
		m_textInset = Math.round(2.0f * INSET_PERCENT * boardWidth);
		m_viewWidth = w;
		m_viewHeight = h;
		
		// A new bitmap always starts blank, so the active overlay must be drawn again right after.
		setNewBitmap(m_viewWidth, m_viewHeight);
		
		repaintExistingOverlay();
		
		
	}

	/**
	 * Flags reset even with no bitmap, so a later resize won't replay a cleared overlay.
	 */
	public void clearView() {
		
		m_showingPause = false;
		m_showingLevelComplete = false;
		m_showingLevelBegin = false;
		if (m_bitmap != null)
		{
			// CLEAR mode sets every pixel to transparent; drawing a transparent colour in the
			// default mode would leave the old pixels showing.
			m_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
		
		
	}
}
