package com.dalrador.android.atilt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Fields here are written by the UI thread and read by the rendering thread. Each frame and
 * physics step reads m_gameWorld once into a local.
 */
public class ATiltSurfaceView extends SurfaceView implements SurfaceHolder.Callback, ATiltGameSurface
{
	/*
	 * 2D game view implemented upon the android.view.SurfaceView class.
	 */
	//
	private static long MINIMUM_DRAW_TIME = 16L;
	//
	//---------- Current Rendering Information ----------
	//
	public Rect    m_sourceRect;
	/**
	 * Destination rectangle for the ball while it falls into a hole. It is reused every frame, and
	 * m_sourceRect is its matching source.
	 */
	public RectF   m_scaleRect;
	/**
	 * Screen pixels per native board unit (board is 480 x 720). For example, a 720 x 1280 display
	 * gives a 720 x 1080 board and a scale of 1.5 on both axes.
	 */
	public float   m_widthScale, m_heightScale;
	/**
	 * These multiply a 16.16 fixed-point coordinate straight into pixels. For example, 240 * 65536
	 * * (1.5 / 65536) = 360 px.
	 */
	public float   m_fixedWidthScale, m_fixedHeightScale;
	public float   m_displayBoardWidth, m_displayBoardHeight;
	/**
	 * Shadow offset is 6 x 3 native units. At a scale of 1.5 that is 9 x 5 px, since
	 * Math.round(4.5f) is 5.
	 */
	public int     m_ballShadowOffsetX;
	public int     m_ballShadowOffsetY;
	//
	private Context           m_context;
	private ATiltGameWorld    m_gameWorld;
	private SurfaceViewThread m_gameThread;
	//
	public boolean m_worldLoaded; // The surface may be ready for a game world, but not have a loaded game world yet.
	//
	public ArrayList<Runnable> m_eventQueue;     // Tasks queued to be run on the rendering thread.
	public boolean             m_surfaceReady;
	//
	//////////
	
	
	
	
	

	//////////
	//////////		CONSTRUCTORS
	//////////
	//////////////////////////////////////////////////////
	
	
	
	public ATiltSurfaceView(Context context)
	{
		super(context);
		//
		m_context = context;
		m_worldLoaded = false;
		m_eventQueue = new ArrayList<Runnable>();	
		//
		initializeScaleFactors(ATiltUtility.getDisplayWidth((Activity) m_context), ATiltUtility.getDisplayHeight((Activity) m_context));	
		
		//this view will behave as a surfaceHolder.Callback
		getHolder().addCallback(this);
		//
		m_surfaceReady = false;
	}

	
	
	public ATiltSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		//
		m_context = context;
		m_worldLoaded = false;
		m_eventQueue = new ArrayList<Runnable>();
		//
		initializeScaleFactors(ATiltUtility.getDisplayWidth((Activity) m_context), ATiltUtility.getDisplayHeight((Activity) m_context));	
		
		//this view will behave as a surfaceHolder.Callback
		getHolder().addCallback(this);
		//
		m_surfaceReady = false;
	}
	
	
	
	
	
	
	
	
	
	//////////
	//////////		"LIFECYCLE" METHODS
	//////////
	//////////////////////////////////////////////////////
	public void initializeScaleFactors(int displayWidth, int displayHeight)
	{
		// Determine how large our board is going to appear on screen.
		// (The board has its own fixed aspect ratio, and will be as large as the the display rectangle will allow.)
		//
		if ((BOARD_ASPECT_RATIO) * displayWidth <= displayHeight)
		{
			// The board's width will match the display width.
			// This situation arises when the display is in portrait mode.
			//
			m_displayBoardWidth = displayWidth;
			// Aspect ratio is height / width. Flooring keeps the board inside the display.
			m_displayBoardHeight = (int) Math.floor(BOARD_ASPECT_RATIO * displayWidth);
		}
		else
		{
			// The board's height will match the display height.
			// This situation arises when the display is in landscape mode.
			//
			m_displayBoardHeight = displayHeight;
			// Landscape example: 1280 x 720 gives 1.5 * 1280 > 720, so the board is floor(720 /
			// 1.5) = 480 wide.
			m_displayBoardWidth = (int) Math.floor(displayHeight / BOARD_ASPECT_RATIO);
		}
		//
		m_widthScale = m_displayBoardWidth / ((float) ATiltSurfaceView.NATIVE_WIDTH);
		m_heightScale = m_displayBoardHeight / ((float) ATiltSurfaceView.NATIVE_HEIGHT);
		//
		m_fixedWidthScale = m_widthScale / ((float) ATiltSurfaceView.FIXED_MULTIPLIER);
		m_fixedHeightScale = m_heightScale / ((float) ATiltSurfaceView.FIXED_MULTIPLIER);
		//
		m_ballShadowOffsetX = Math.round(6 * m_widthScale);
		m_ballShadowOffsetY = Math.round(3 * m_heightScale);
		//
		m_sourceRect = new Rect();
		m_scaleRect = new RectF();
		//
		Log.i("aTilt", "displayBoardWidth = " + m_displayBoardWidth);
		Log.i("aTilt", "displayBoardHeight = " + m_displayBoardHeight);
		Log.i("aTilt", "widthScale = " + m_widthScale);
		Log.i("aTilt", "heightScale = " + m_heightScale);
	}

	
	
	public int getSurfaceType() { return SURFACE_TYPE_CANVAS; }
	
	public void onSurfaceTypeChanging() 
	{
		// Runs on the caller's thread, so the world is unbound before this returns rather than
		// when the queue is next drained.
		unloadGameWorldUnsynchronized(); // Unload the game world right away, without queuing it on the rendering thread...
	}
	
	
	public boolean isWorldLoaded() { return m_worldLoaded; }
	/**
	 * Nothing changes until the queued task runs, so isWorldLoaded() stays false until then.
	 */
	public void loadGameWorld(final ATiltGameWorld gameWorld)
	{
		Runnable loadWorldRunnable = new Runnable()
		{
			public void run()
			{
				m_gameWorld = gameWorld;
				bindGraphicsToWorld(gameWorld);
				// Set last, so the flag is true only once graphics are bound.
				m_worldLoaded = true;
			}
		};
		//
		runOnRenderingThread(loadWorldRunnable);
	}
	
	public void unloadGameWorld() 
	{
		unloadGameWorldSynchronized(); // Unload the game world and unbind its graphics...
	}
	
	public void unloadGameWorldSynchronized()
	{
		Runnable unloadWorldRunnable = new Runnable()
		{
			public void run()
			{
				unloadGameWorldUnsynchronized();
			}			
		};
		//
		runOnRenderingThread(unloadWorldRunnable);
	}
	
	
	/**
	 * Clearing m_gameWorld before recycling means the next frame sees null and draws black. A call
	 * with nothing loaded only clears the flag.
	 */
	public void unloadGameWorldUnsynchronized()
	{
		ATiltGameWorld gameWorld = m_gameWorld;
		m_gameWorld = null;
		//
		unbindGraphicsFromWorld(gameWorld); // Unbind graphics for the old game world...
		//
		m_worldLoaded = false;
	}

	
	/**
	 * Only enqueues. Whoever drains m_eventQueue must lock the same object. Tasks are appended in
	 * call order.
	 */
	public void runOnRenderingThread(Runnable r)
	{
		synchronized(m_eventQueue)
		{
			m_eventQueue.add(r);
		}
	}
	
	
	/**
	 * Idempotent: at most one rendering thread is started.
	 */
	private void bindGameThread()
	{
		if (null == m_gameThread)
		{
			m_gameThread = new SurfaceViewThread(this);
			m_gameThread.start();
		}
	}
	
	
	/**
	 * Blocks until the thread has exited, retrying join() even if the caller is interrupted. The
	 * field is cleared first so a later bind starts a new thread.
	 */
	private void unbindGameThread()
	{
		final SurfaceViewThread gameThread = m_gameThread;
		if (null != gameThread)
		{
			m_gameThread = null; // Make sure that I am no longer referencing the game thread...
			gameThread.terminate();
			boolean retry = true;
			while (retry)
			{
				try 
				{ 
					gameThread.join();
					retry = false;
				}
				catch (InterruptedException e) { }
			}
		}
	}
	

	/**
	 * Screen stays on only while the game thread runs.
	 */
	public void onPause()
	{
		this.setKeepScreenOn(false);
		unbindGameThread();
	}
	
	
	public void onResume()
	{
		this.setKeepScreenOn(true);
		bindGameThread();
	}
	
	/**
	 * Pairs with onStop(): the graphics recycled there are rebuilt here, on the rendering thread.
	 */
	public void onRestart()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				// Retrieve a reference to the current game world...
				ATiltGameWorld gameWorld = m_gameWorld;
				if (null != gameWorld)
				{
					bindGraphicsToWorld(gameWorld);
				}
			}			
		};
		//
		runOnRenderingThread(r);
	}
	
	
	/**
	 * Recycles images immediately but keeps m_gameWorld, so onRestart() can rebind them.
	 */
	public void onStop()
	{
		final ATiltGameWorld gameWorld = m_gameWorld;
		if (null != gameWorld)
		{
			unbindGraphicsFromWorld(gameWorld);
		}
	}
	

	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// Note: surfaceChanged() will get called at least once, after the surface is initially created.
		// Each subsequent call will correspond to a change in the surface's dimensions.
		//
		Log.i("aTilt", "surfaceChanged: format = " + format + "  (" + width + "w x " + height + "h)");
	}

	
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("aTilt", "surfaceCreated! Screen is: " + ATiltUtility.getDisplayWidth((Activity) m_context) + " x " + ATiltUtility.getDisplayHeight((Activity) m_context));
		Log.i("aTilt", "surfaceCreated");
		//
		m_surfaceReady = true;
	}


	
	/**
	 * The surface must not be drawn on after this returns, so the thread is stopped and joined
	 * here.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Log.i("aTilt", "surfaceDestroyed");
		m_surfaceReady = false;
		unbindGameThread();
	}

	
	
	
	/**
	 * Returns false when no world is loaded, and nothing is advanced.
	 */
	public boolean updatePhysics()
	{
		// This method is called by the background rendering thread.
		//--------------------------------------------------
		ATiltGameWorld gameWorld = m_gameWorld;
		if (null == gameWorld)
		{
			return false;
		}
		//
		if (ATiltGameState.s_waitingToShowTapToBegin)
		{
			gameWorld.showTapToBegin();		
		}
		//
		// Advance to the next world state, unless the world is frozen.
		//
		if (!ATiltGameState.s_worldFrozen)
		{
			gameWorld.advanceWorldState();
		}
		//
		return true;
	}
	
	
	
	
	protected void onDraw(Canvas canvas)
	{
		long startTime = System.currentTimeMillis();
		
		ATiltGameWorld gameWorld = m_gameWorld;
		if (null == gameWorld) 
		{
			canvas.drawColor(0xFF000000);
		}
		else 
		{
			final GameWorldImageData imageData = gameWorld.m_imageData;
			if (null != imageData)
			{
				boolean ballIsUnderBoard = gameWorld.m_ballIsUnderBoard;
				// The scaling factor is 65536 (1.0 in 16.16) except while the ball is entering a
				// hole.
				boolean ballIsFallingIn = FIXED_MULTIPLIER != gameWorld.m_ballFixedScalingFactor;
				ATiltGameBall gameBall = gameWorld.m_gameBall;
				//
				// These members represent the in-screen coordinates at which we will display the game ball:
				float ballCornerX = 0;
				float ballCornerY = 0;
				//
				if (ballIsFallingIn)
				{
					// Radius shrinks by factor / 65536. For example, radius 15 at widthScale 1.5
					// is 22.5 px, or 11.25 px at factor 32768.
					float ballScaledRadius = gameBall.m_fixedRadius * m_fixedWidthScale * (((float) gameWorld.m_ballFixedScalingFactor) / ((float) FIXED_MULTIPLIER));
					float ballScaledDiameter = 2.0f * ballScaledRadius;
					ballCornerX = (float) gameBall.m_fixedPositionX * m_fixedWidthScale - ballScaledRadius;
					ballCornerY = (float) gameBall.m_fixedPositionY * m_fixedHeightScale - ballScaledRadius;
					//
					// We have to set the ball's scaleRect member prior to drawing the ball
					// if the ball is falling into a hole:
					m_scaleRect.set(
							ballCornerX,
							ballCornerY,
							ballCornerX + ballScaledDiameter,
							ballCornerY + ballScaledDiameter
					);
				}
				else
				{
					// Not scaling, so the corner is simply position minus radius, converted to
					// pixels.
					ballCornerX = ((float) (gameBall.m_fixedPositionX - gameBall.m_fixedRadius)) * m_fixedWidthScale;
					ballCornerY = ((float) (gameBall.m_fixedPositionY - gameBall.m_fixedRadius)) * m_fixedHeightScale; 
				}
				//
				ballCornerX = ((int) ballCornerX) + 1; // We always need the left and top sides of the ball to be placed
				ballCornerY = ((int) ballCornerY) + 1; // an integral number of pixels from the screen's left and top.
				//
				//
				//---------- Draw the Board --------
				//
				canvas.drawBitmap(imageData.m_2DBoardNoAlpha, 0, 0, null); // The regular, non-underboard stuff.
				//
				// Order of bitmap drawing operations:
				// 1) Board (excluding walls).
				// 2) Shadow (if not under board and not entering a hole)
				// 3) Walls (if not under board)
				// 4) Game Ball
				// 5) Walls (if under board)
				//
				if ((!ballIsUnderBoard) && (!ballIsFallingIn))
				{
					// Draw the shadow (or part thereof)...
					canvas.clipRegion(imageData.m_shadowClipRegion, Region.Op.REPLACE);
					// The shadow is clipped to its region, and the full clip is restored right
					// after so later draws are not cut off.
					canvas.drawBitmap(imageData.m_ballShadowBitmap, ballCornerX + m_ballShadowOffsetX, ballCornerY + m_ballShadowOffsetY, null);
					canvas.clipRegion(imageData.m_fullClipRegion, Region.Op.REPLACE);
				}
				//
				if (!ballIsUnderBoard)
				{
					// Draw the walls
					canvas.clipRegion(imageData.m_wallClipRegion, Region.Op.REPLACE);
					//
					int numGroups = gameWorld.m_rotationGroups.length;
					// m_2DRotatingPieces[i] must belong to m_rotationGroups[i]. canvas.rotate
					// takes degrees, so m_fixedAngle is in 16.16 degrees with its sign flipped.
					for (int i = 0; i < numGroups; i++)
					{
						ATiltRotationGroup rotationGroup = gameWorld.m_rotationGroups[i];
						//
						canvas.save();
						//
						canvas.rotate((-rotationGroup.m_fixedAngle) / ((float) FIXED_MULTIPLIER), rotationGroup.m_rotationCenterX * m_widthScale, rotationGroup.m_rotationCenterY * m_heightScale);
						canvas.drawBitmap(imageData.m_2DRotatingPieces[i], rotationGroup.m_boundingRect.left * m_widthScale, rotationGroup.m_boundingRect.top * m_heightScale, null);
						//
						canvas.restore();
					}
				}
				if (ballIsUnderBoard)
				{
					// This clip stays in effect for the ball draw below.
					canvas.clipRegion(imageData.m_underBoardClipRegion, Region.Op.REPLACE);
				}
				//
				// Draw the ball
				//
				if (ballIsFallingIn)
				{
					// Scaled draw for the fall-in effect.
					canvas.drawBitmap(imageData.m_ballBitmap, m_sourceRect, m_scaleRect, null);
				}
				else
				{
					canvas.drawBitmap(imageData.m_ballBitmap, ballCornerX, ballCornerY, null);
				}
				//
				if (ballIsUnderBoard)
				{
					// If the ball is under the board, we now need to draw the walls on top of it...
					canvas.clipRegion(imageData.m_wallClipRegion, Region.Op.REPLACE);
					//
					int numGroups = gameWorld.m_rotationGroups.length;
					for (int i = 0; i < numGroups; i++)
					{
						ATiltRotationGroup rotationGroup = gameWorld.m_rotationGroups[i];
						//
						canvas.save();
						//
						canvas.rotate((-rotationGroup.m_fixedAngle) / ((float) FIXED_MULTIPLIER), rotationGroup.m_rotationCenterX * m_widthScale, rotationGroup.m_rotationCenterY * m_heightScale);
						canvas.drawBitmap(imageData.m_2DRotatingPieces[i], rotationGroup.m_boundingRect.left * m_widthScale, rotationGroup.m_boundingRect.top * m_heightScale, null);
						//
						canvas.restore();
					}
				}
				//
				//
				//----- Sleeping? ----------------
				//
				long drawTime = System.currentTimeMillis() - startTime;
				// Pads each frame to at least 16 ms, which caps the rate near 62 fps. No padding
				// happens when there is no world or image data.
				if (drawTime < MINIMUM_DRAW_TIME)
				{
					try { Thread.sleep(MINIMUM_DRAW_TIME - drawTime); }
					catch (Exception e) { }
				}
			}
		}
	}

	
	
	public void bindGraphicsToWorld(ATiltGameWorld gameWorld)
	{
		if (null != gameWorld)
		{
			gameWorld.loadImageData(GameWorldImageData.GAMEPLAY_2D_MODE, m_context, m_widthScale, m_heightScale);
			// Source rect is a square of the ball's scaled diameter. For example, radius 15 at
			// scale 1.5 gives 45 px.
			final int ballDiameterInt = Math.round(gameWorld.m_gameBall.m_radius * 2 * m_widthScale);
			m_sourceRect.set(0, 0, ballDiameterInt, ballDiameterInt);
		}
	}
	
	
	public void unbindGraphicsFromWorld(ATiltGameWorld gameWorld)
	{
		if (null != gameWorld)
		{
			gameWorld.recycleImageData();
		}
	}
	
	
	/**
	 * 16.16 fixed point: 65536 represents 1.0. 480 x 720 matches BOARD_ASPECT_RATIO.
	 */
	public static final int   FIXED_MULTIPLIER = 65536;
	public static final float BOARD_ASPECT_RATIO = 1.5f;
	public static final int   NATIVE_WIDTH = 480;
	public static final int   NATIVE_HEIGHT = 720;
}
