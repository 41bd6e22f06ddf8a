/*
 * Builds and runs one tilt-maze level: it parses an XML map into board, ball, wall, hole, goal and
 * rotation-group objects, registers them with a native physics library, and prepares drawing data.
 * For gameplay the constructor parses the map, creates the native world, then builds fixed-point
 * vertex, texture-coordinate and index buffers for 3D drawing; preview does only the parsing.
 * loadImageData then renders bitmaps and clip regions for preview, 2D or 3D drawing, replacing any
 * earlier set. Each tick, advanceWorldState turns calibrated tilt into clamped gravity, steps the
 * native world and copies the ball position back, while native callbacks set ball scale, rotator
 * angles and the level result. Gravity readings and the tilt multiplier are static, so every world
 * shares them.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fields are mostly public. The static block loads the native library when the class is
 * initialized, so every native method declared at the bottom depends on that load having
 * succeeded.
 */
public class ATiltGameWorld
{
	static { System.loadLibrary ("atiltphysics"); }
	
	/// CONSTANT DATA ///
	
	/// Fixed point multiplier (16.16)
	public static final int FIXED_MULTIPLIER = 65536;
	
	/**
	 * Time step passed to jniInitializeWorld; 1/60 s is about 16.7 ms. jniSetTimeStep accepts a
	 * new step later.
	 */
	private static final float STARTING_TIMESTEP = 1.0f/60.0f;
	/// The maximum amount that 2D should try to use (actual rate will usually be lower)
	static final public long PIXELFLINGER_MAX_FPS = 24;
	/**
	 * Frame budget from rounding: 1000 / 24 = 41.67 rounds to 42 ms. The hardware and SurfaceView
	 * budgets below are found the same way, giving 28 ms (from 27.78) and 33 ms (from 33.33).
	 */
	static final public long PIXELFLINGER_MS_PER_FRAME = Math.round (1000.0f / PIXELFLINGER_MAX_FPS);
	/// The maximum amount that 3D should try to use with hardware acceleration
	static final public long HARDWARE_MAX_FPS = 36;
	static final public long HARDWARE_MS_PER_FRAME = Math.round (1000.0f / HARDWARE_MAX_FPS);
	/// The maximum amount that 3D should try to use with SurfaceView canvases
	static final public long SURFACEVIEW_MAX_FPS = 30;
	static final public long SURFACEVIEW_MS_PER_FRAME = Math.round (1000.0f / SURFACEVIEW_MAX_FPS);
	
	/// The maximum amount of acceleration in meters/second due to gravity (applies in X and Y)
	static final public float MAX_GRAVITY = 30.0f;
	/// A multiplier based on the maximum acceleration due to gravity.  The actual gravity calculated is this value times the accelerometer reading.
	static public float s_gravityMultiplier = 6.0f;
	
	/// The cap on the velocity (in simulation units per second) to prevent "tunnelling"
	static private final int VELOCITY_CAP = 28 * FIXED_MULTIPLIER;
	/// The threshold over which a collision impulse should trigger callback
	static private final int IMPULSE_THRESHOLD = 2 * FIXED_MULTIPLIER;
	/// The number of iterations for solving velocity constraints
	static private final int VELOCITY_ITERATIONS = 12;
	/// The number of iterations for solving position constraints
	static private final int POSITION_ITERATIONS = 3;
	
	/**
	 * Fraction of the ball radius kept when jniCallback_ballUnderBoard rebuilds the ball beneath
	 * the board; a radius of 10 units becomes 8.5 units, with the product truncated to an int.
	 */
	static final public float UNDER_BOARD_BALL_SIZE = 0.85f;
	
	// Types of pieces (walls, balls, holes) used to validate placement
	public static final int PIECE_TYPE_WALL = 0;
	/**
	 * Piece codes the native side passes to jniCallback_ballUnderBoard; only PIECE_TYPE_GOAL is
	 * tested there, and any other value is treated as a failed level.
	 */
	public static final int PIECE_TYPE_BALL = 1;
	public static final int PIECE_TYPE_HOLE = 2;
	public static final int PIECE_TYPE_GOAL = 3;
	
	// Vertex buffer offsets and constants
	public static final int VERTEX_BYTES_PER_FACE = 48;  // (4 vertices * 3 dimensions * 4 bytes/int = 48)
	public static final int COLOR_BYTES_PER_FACE = 64;  // (4 vertices * 4 color macro dimensions * 4 bytes/int = 64)
	public static final int TEXTURE_COORD_BYTES_PER_FACE = 32;  // (4 vertices * 2 texture coordinate  dimensions * 4 bytes/int = 32)
	/**
	 * One interleaved wall face: four vertices of 9 ints each (3 position, 4 color, 2 texture). A
	 * vertex therefore spans 36 bytes, with color starting at int 3 and texture at int 7, the
	 * offsets loadVertexData slices at.
	 */
	public static final int TOTAL_BYTES_PER_FACE =
		VERTEX_BYTES_PER_FACE +
		COLOR_BYTES_PER_FACE + 
		TEXTURE_COORD_BYTES_PER_FACE;  // 144
	/**
	 * Face size without color: four vertices of 5 ints (3 position, 2 texture), so a vertex spans
	 * 20 bytes and its texture pair starts at int 3. Used for the board, ball and rotating-wall
	 * buffers.
	 */
	public static final int TOTAL_BYTES_PER_FACE_NO_COLOR =
		VERTEX_BYTES_PER_FACE +
		TEXTURE_COORD_BYTES_PER_FACE;  // 80
	/**
	 * Six short indices per face, two triangles over four vertices, as addIndicesToBuffer writes
	 * them.
	 */
	public static final int INDEX_BYTES_PER_FACE = 3 * 2 * 2;  // 3 indices to make triangle * 2 triangles * 2 bytes/short = 12

	/**
	 * Per-face tints in 16.16 fixed point, where 65536 is 1.0. The first three entries of each are
	 * equal, so every side gets a gray shade at full fourth component; they are interleaved into
	 * each vertex of the stationary wall buffers, one array per side.
	 */
	public static final int[] LEFT_SHADE_COLOR = {59000, 59000, 59000, 65536};
	public static final int[] TOP_SHADE_COLOR = {65536, 65536, 65536, 65536};
	public static final int[] RIGHT_SHADE_COLOR = {44000, 44000, 44000, 65536};
	public static final int[] BOTTOM_SHADE_COLOR = {41000, 41000, 41000, 65536};
	public static final int[] FRONT_SHADE_COLOR = {63000, 63000, 63000, 65536};

	/**
	 * Pixel offsets for wall shadows in loadImageData: each shadow rectangle starts 6 right and 3
	 * down from its wall and is 2 wider and 6 taller. A 40x20 wall at (100, 50) casts a shadow
	 * from (106, 53) to (148, 79).
	 */
	public static final int SHADOW_OFFSET_X = 6;
	public static final int SHADOW_OFFSET_Y = 3;
	public static final int SHADOW_EXTENT_X = 2;
	public static final int SHADOW_EXTENT_Y = 6;
	 
	/**
	 * Z of the ball quad in loadVertexData: 15 << 16 is 983040, which is 15.0 in 16.16.
	 */
	public static final int BALL_HEIGHT = 15 << 16;  // 15 units in fixed point
	public static final int BALL_SHADOW_OFFSET_X = 6;
	public static final int BALL_SHADOW_OFFSET_Y = 6;

	/// DYNAMIC DATA ///

	/// The active game
	public ATiltGameActivity m_gameActivity;

	/// The board for this world
	public ATiltGameBoard m_gameBoard;
	/// The ball in active play
	public ATiltGameBall m_gameBall;
	/// The textures used by the board, holes, and ball
	public ATiltTexture[] m_gameTextures;
	/// Groups of rotation pieces
	public ATiltRotationGroup[] m_rotationGroups;
	/// All game walls, grouped by template
	public ATiltGameWall[][] m_gameWalls;
	/// All game holes
	public ATiltGameHole[] m_gameHoles;
	/// All game goals
	public ATiltGameGoal[] m_gameGoals;
	
	/// Fixed scale factor for ball size.  Scales ball down as it sinks into a hole.
	public int m_ballFixedScalingFactor;
	
	/// Current device-specific 2D image data
	public GameWorldImageData m_imageData;
	
	/// Current gravity readings (x/y)
	static public float s_gravityX, s_gravityY;
	
	// Flags
	/// Whether the accelerometer has been registered
	public boolean m_accelRegistered;
	/// The last time (at least from System.currentTimeMillis) that a frame was drawn
	public long m_lastDrawTime;
	
	/**
	 * Set by jniCallback_ballUnderBoard once the ball drops through a hole or goal, and cleared by
	 * resetWorld.
	 */
	public boolean m_ballIsUnderBoard;
	
	/**
	 * Counts set by loadVertexData: the texture count less the board and ball and, when present,
	 * one hole and one goal texture; then the smaller count that gets stationary-wall buffers,
	 * which is the length of every m_3DPiece array.
	 */
	public int m_3DNumPieceTextures;
	public int m_3DNumStationaryPieceTextures;
	/**
	 * Board and ball quads from loadVertexData: one 80-byte direct buffer each, a texture slice
	 * starting at int 3 of the same memory, and a six-index buffer.
	 */
	public IntBuffer m_3DBoardDataBuffer;
	public IntBuffer m_3DBoardTextureCoordBuffer;
	public ShortBuffer m_3DBoardIndexBuffer;
	public IntBuffer m_3DBallDataBuffer;
	public IntBuffer m_3DBallTextureCoordBuffer;
	public ShortBuffer m_3DBallIndexBuffer;
	/**
	 * Stationary wall geometry indexed by texture id, one buffer per texture. Color and texture
	 * slices share memory with the data buffer, and m_3DPieceVertexCounts holds six indices per
	 * face drawn with that texture.
	 */
	public IntBuffer m_3DPieceDataBuffer[];  // Interleaved vertex, color and texture coordinate data
	public IntBuffer m_3DPieceColorBuffer[];
	public IntBuffer m_3DPieceTextureCoordBuffer[];
	public ShortBuffer m_3DPieceIndexBuffer[];
	public int m_3DPieceVertexCounts[];
	/**
	 * Every face of every rotation group in one buffer, laid out per group as left, top, right,
	 * bottom, front and shadow runs; these stay null when the level has no rotation groups.
	 */
	public IntBuffer m_3DRotatingWallDataBuffer;
	public IntBuffer m_3DRotatingWallTextureCoordBuffer;
	public ShortBuffer m_3DRotatingWallIndexBuffer;
	/**
	 * For each group, seven index slices into the shared rotating-wall index buffer: left, top,
	 * right, bottom, front from the first wall, front from the second wall on, and shadow.
	 */
	public ShortBuffer m_3DRotatingWallIndexNonVBOBuffers[][];
	/// The current game clock, millisecond count
	private long m_gameClock;
	
	/// 2D drawing constructs
	public Paint m_clearPaint;
	/**
	 * Built once by initializePaints and used by loadImageData: blurred black fills for wall and
	 * ball shadows and a dark gray fill under holes.
	 */
	public Paint m_wallShadowPaint;
	public Paint m_ballShadowPaint;
	public Paint m_underHolePaint;

	public float m_calibrationX;
	public float m_calibrationY;
	
	/// STATIC CREATORS ///
	
	static public ATiltGameWorld createForPreview (Context c, Document gameMap)
	{
		// Preview worlds get paints and parsed pieces only. No native world or vertex buffers are
		// built and m_gameActivity stays null, so nothing that uses the activity or the native
		// world applies to them.
		return new ATiltGameWorld (c, gameMap);
	}

	static public ATiltGameWorld createForGameplay (ATiltGameActivity context, Document gameMap)
	{
		// Gameplay worlds run the full constructor: parse the map, build the native world, then
		// build the 3D vertex buffers.
		return new ATiltGameWorld (context, gameMap);
	}
	
	/// CREATOR ///
		
	private ATiltGameWorld (ATiltGameActivity gameActivity, Document gameMap)
	{
		// Clears the shared static gravity as well as instance state, so creating a world discards
		// readings left by any earlier world.
		m_gameActivity = gameActivity;
		m_ballFixedScalingFactor = FIXED_MULTIPLIER;
		m_accelRegistered = false;
		m_lastDrawTime = 0;
		m_ballIsUnderBoard = false;
		s_gravityX = 0.0f;
		s_gravityY = 0.0f;
		m_gameClock = 0;
		
		// Order matters: the native world is built from the parsed pieces, and loadVertexData asks
		// the native world for its board height through jniGetBoardHeight, so it must come after
		// initializeBox2DWorld.
		initializePaints();
		initializeBoardFromMap (gameActivity, gameMap);
		initializeBox2DWorld();
		loadVertexData();
	}
	
	/**
	 * Preview path: a plain Context is enough because map parsing only needs resources. Fields not
	 * set here, such as m_ballFixedScalingFactor, keep their Java defaults.
	 */
	private ATiltGameWorld (Context c, Document gameMap)
	{
		initializePaints();
		initializeBoardFromMap (c, gameMap);
	}
	
	// Use createForPreview or createForGameplay instead
	protected ATiltGameWorld()
	{
		// Empty
	}
	
	// HELPER METHODS //

	/// Sets the multiplier for the current tilt sensitivity
	public static void setTiltSensitivity (int iSensitivity)
	{
		// Linear map from the sensitivity setting: 0 gives 3.0, 5 gives 6.0 (the starting value of
		// s_gravityMultiplier) and 10 gives 9.0. The field is static, so the setting applies to
		// every world.
		s_gravityMultiplier = 3.0f + (0.6f * iSensitivity);
	}
	
	/// Initializes all the paints used for 2D graphics
	public void initializePaints()
	{
		// Wall shadow paint
		Paint shadowPaint = new Paint();
		// Wall shadow: black at alpha 90 of 255 with a 4.2-pixel normal blur, so shadow edges fade
		// out instead of ending sharply.
		shadowPaint.setAntiAlias (true);
		shadowPaint.setColor (0xFF000000);
		shadowPaint.setAlpha (90);
		shadowPaint.setMaskFilter(new BlurMaskFilter (4.2f, BlurMaskFilter.Blur.NORMAL));
		shadowPaint.setStyle (Paint.Style.FILL);
		m_wallShadowPaint = shadowPaint;

		// Ball shadow paint
		Paint ballShadowPaint = new Paint();
		// Ball shadow is lighter than the wall shadow (alpha 60) with a narrower 3-pixel blur.
		ballShadowPaint.setAntiAlias (true);
		ballShadowPaint.setColor (0xFF000000);
		ballShadowPaint.setAlpha (60);
		ballShadowPaint.setMaskFilter(new BlurMaskFilter (3.0f, BlurMaskFilter.Blur.NORMAL));
		ballShadowPaint.setStyle (Paint.Style.FILL);
		m_ballShadowPaint = ballShadowPaint;
		
		// Under-hole paint
		Paint underHolePaint = new Paint();
		// Unblurred, mostly opaque gray drawn under holes on the opaque boards in loadImageData,
		// 0.2 pixels wider than the hole.
		underHolePaint.setAntiAlias (true);
		underHolePaint.setColor (0xFF444444);
		underHolePaint.setAlpha (210);
		underHolePaint.setStyle (Paint.Style.FILL);
		m_underHolePaint = underHolePaint;

		// Clear paint
		Paint p = new Paint();
		// CLEAR mode erases whatever a shape covers and leaves transparent pixels; loadImageData
		// uses it to cut hole and goal discs out of the 3D alpha board.
		p.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.CLEAR));
		p.setAntiAlias (true);
		m_clearPaint = p;
	}
	
	/**
	 * Reads the map in a fixed order: textures first, since every later element names its texture
	 * and is resolved through iTextureMap, then board, ball, rotators, walls, holes and goals.
	 * Walls come after rotators because a wall's attachedToRotator index points into
	 * m_rotationGroups. Apart from border and attachedToRotator, every attribute read here is
	 * expected: getNamedItem returns null for a missing one, and the call after it then throws, as
	 * parseInt does on text that is not a number.
	 */
	protected void initializeBoardFromMap (Context context, Document gameMap)
	{
		// Get reference to resources and related metadata
		Resources res = context.getResources();
		
		// Texture name to array index. A duplicate name keeps the later index, and a name missing
		// from the map returns null, which throws when unboxed into an int below.
		HashMap<String, Integer> iTextureMap = new HashMap<String, Integer>();
		
		{
			NodeList textureNodes = gameMap.getElementsByTagName ("textures");
			// Only the first textures element is read; its texture children fill m_gameTextures in
			// document order, so array index and map value agree.
			NodeList textureInstances = ((Element)(textureNodes.item(0))).getElementsByTagName ("texture");
			int iNumInstances = textureInstances.getLength();
			
			m_gameTextures = new ATiltTexture[iNumInstances];
			for (int a = 0; a < iNumInstances; ++a)
			{
				Node instanceNode = textureInstances.item (a);
				NamedNodeMap attributes = instanceNode.getAttributes();
				
				String currValueString;
				String[] split;
				
				Node nameNode = attributes.getNamedItem ("name");
				String texturePath = nameNode.getNodeValue();
				Node dimensionsNode = attributes.getNamedItem ("dimensions");
				currValueString = dimensionsNode.getNodeValue();
				split = currValueString.split (",");
				
				// Looks the name up as a drawable in this package; Resources.getIdentifier returns
				// 0 when no such resource exists.
				int iTextureId = res.getIdentifier (texturePath, "drawable", "com.dalrador.android.atilt");
				
				// Dimensions are "width,height"; fields after the second are ignored.
				m_gameTextures[a] = new ATiltTexture (iTextureId, Integer.parseInt (split[0]), Integer.parseInt (split[1]));
				iTextureMap.put (texturePath, a);
			}
		}
		
		{
			// Board parameters
			NodeList bgNodes = gameMap.getElementsByTagName ("board");
			Node backgroundNode = bgNodes.item (0);
			NamedNodeMap backgroundAttributes = backgroundNode.getAttributes();
			int iWidth;
			int iHeight;
			String baseTextureString;
			
			Node backgroundTextureNode = backgroundAttributes.getNamedItem ("texture");
			baseTextureString = backgroundTextureNode.getNodeValue();

			Node dimensionsNode = backgroundAttributes.getNamedItem ("dimensions");
			String currValueString = new String (dimensionsNode.getNodeValue());
			String[] split = currValueString.split (",");

			iWidth = Integer.parseInt (split[0]);
			iHeight = Integer.parseInt (split[1]);
			
			// Board size and board texture come from the first board element only.
			m_gameBoard = new ATiltGameBoard (iWidth, iHeight, iTextureMap.get (baseTextureString));

			// Ball parameters
			NodeList ballNodes = gameMap.getElementsByTagName ("ball");
			Node ballNode = ballNodes.item (0);
			NodeList ballInstances = ((Element)ballNode).getElementsByTagName ("instance");
			
			NamedNodeMap ballAttributes = ballNode.getAttributes();
			
			Node ballTextureNode = ballAttributes.getNamedItem ("texture");
			String ballTexture = ballTextureNode.getNodeValue();
			
			Node ballDimensionsNode = ballAttributes.getNamedItem ("dimensions");
			String[] ballDimensions = ballDimensionsNode.getNodeValue().split (",");

			Node densityNode = ballAttributes.getNamedItem ("density");
			Node restitutionNode = ballAttributes.getNamedItem ("restitution");
			Node dampingNode = ballAttributes.getNamedItem ("damping");
			
			// Assume only one instance
			Node instanceNode = ballInstances.item (0);
			
			NamedNodeMap attributes = instanceNode.getAttributes();
			Node positionNode = attributes.getNamedItem ("position");
			
			String currPositionString = new String (positionNode.getNodeValue());
			String[] positionSplit = currPositionString.split (",");
			
			// Ball id is 0 and its radius is half the width by integer division, so a width of 25
			// gives 12.
			m_gameBall = new ATiltGameBall (0,
				Integer.parseInt (positionSplit[0]),
				Integer.parseInt (positionSplit[1]),
				Integer.parseInt (ballDimensions[0]) / 2,
				Float.parseFloat (densityNode.getNodeValue()),
				Float.parseFloat (restitutionNode.getNodeValue()),
				Float.parseFloat (dampingNode.getNodeValue()),
				iTextureMap.get (ballTexture));
		}
		
		// Rotation parameters
		{
			int iCurrInstance;
			int iEndInstances;
			// One wall id counter spans rotator walls and then plain walls, so ids never repeat:
			// with two rotators, the first plain wall gets id 2.
			int wallId = 0;
			
			NodeList rotatorNodes = gameMap.getElementsByTagName ("rotator");
			// Rotators are optional. Without them m_rotationGroups is an empty array rather than
			// null, and the later loops read its length.
			if (0 != rotatorNodes.getLength())
			{
				int currRotatorId = 0;
				Node rotatorNode = rotatorNodes.item (0);
				// Only the first rotator element is read. Group ids follow instance order and
				// equal the array index, which is the number a wall's attachedToRotator refers to.
				NodeList rotatorInstances = ((Element)rotatorNode).getElementsByTagName ("instance");
				iEndInstances = rotatorInstances.getLength();
				m_rotationGroups = new ATiltRotationGroup[iEndInstances];
				
				NamedNodeMap rotatorAttributes = rotatorNode.getAttributes();
				int iLeftTextureId = iTextureMap.get (rotatorAttributes.getNamedItem ("leftTexture").getNodeValue());
				int iTopTextureId = iTextureMap.get (rotatorAttributes.getNamedItem ("topTexture").getNodeValue());
				int iRightTextureId = iTextureMap.get (rotatorAttributes.getNamedItem ("rightTexture").getNodeValue());
				int iBottomTextureId = iTextureMap.get (rotatorAttributes.getNamedItem ("bottomTexture").getNodeValue());
				int iFrontTextureId = iTextureMap.get (rotatorAttributes.getNamedItem ("frontTexture").getNodeValue());
				
				// All rotator instances share this element's five face textures.
				ATiltGameWallTemplate wallTemplate = new ATiltGameWallTemplate (false,  // No isBorder property for rotation
					iLeftTextureId,
					iTopTextureId,
					iRightTextureId,
					iBottomTextureId,
					iFrontTextureId);
				
				for (iCurrInstance = 0; iCurrInstance < iEndInstances; ++iCurrInstance)
				{
					// Starting angles and velocities are negated when read from the map
					
					NamedNodeMap attributes = rotatorInstances.item (iCurrInstance).getAttributes();
					String[] positionSplit = attributes.getNamedItem ("position").getNodeValue().split (",");
					String[] dimensionsSplit = attributes.getNamedItem ("dimensions").getNodeValue().split (",");
					int iPositionX = Integer.parseInt (positionSplit[0]);
					int iPositionY = Integer.parseInt (positionSplit[1]);
					int iWidth = Integer.parseInt (dimensionsSplit[0]);
					int iHeight = Integer.parseInt (dimensionsSplit[1]);
					// The group turns about the centre of its own wall: position (100, 40) with
					// size 60x20 gives centre (130, 50). Integer division drops the half unit on
					// odd sizes.
					m_rotationGroups[iCurrInstance] = new ATiltRotationGroup (currRotatorId,
						iPositionX + (iWidth / 2),
						iPositionY + (iHeight / 2),
						-Float.parseFloat (attributes.getNamedItem ("startingAngle").getNodeValue()),
						-Float.parseFloat (attributes.getNamedItem ("simpleVelocity").getNodeValue()));
					++currRotatorId;
					
					// Each rotator's own wall, with depth from the third dimension field, is the
					// group's first wall; loadVertexData and loadImageData treat index 0 as the
					// centre piece.
					m_rotationGroups[iCurrInstance].addGameWall (wallTemplate.createInstance (wallId, iPositionX, iPositionY, iWidth, iHeight, Integer.parseInt (dimensionsSplit[2])));
					++wallId;
					
					// Boolean.parseBoolean is true only for "true" in any letter case; any other
					// text leaves the group with no steps.
					boolean bVelocityPatternEnabled = Boolean.parseBoolean (attributes.getNamedItem ("useVelocityPattern").getNodeValue());
					if (bVelocityPatternEnabled)
					{
						// A pattern has exactly four steps, written to indexes 0 to 3. Only step
						// velocities are negated, like the starting angle and velocity; degrees
						// and durations are used as written.
						m_rotationGroups[iCurrInstance].m_numSteps = 4;
						m_rotationGroups[iCurrInstance].m_stepVelocities[0] = -Float.parseFloat (attributes.getNamedItem ("stepOneVelocity").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepDegrees[0] = Float.parseFloat (attributes.getNamedItem ("stepOneDegrees").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepDurations[0] = Float.parseFloat (attributes.getNamedItem ("stepOneDuration").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepVelocities[1] = -Float.parseFloat (attributes.getNamedItem ("stepTwoVelocity").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepDegrees[1] = Float.parseFloat (attributes.getNamedItem ("stepTwoDegrees").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepDurations[1] = Float.parseFloat (attributes.getNamedItem ("stepTwoDuration").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepVelocities[2] = -Float.parseFloat (attributes.getNamedItem ("stepThreeVelocity").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepDegrees[2] = Float.parseFloat (attributes.getNamedItem ("stepThreeDegrees").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepDurations[2] = Float.parseFloat (attributes.getNamedItem ("stepThreeDuration").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepVelocities[3] = -Float.parseFloat (attributes.getNamedItem ("stepFourVelocity").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepDegrees[3] = Float.parseFloat (attributes.getNamedItem ("stepFourDegrees").getNodeValue());
						m_rotationGroups[iCurrInstance].m_stepDurations[3] = Float.parseFloat (attributes.getNamedItem ("stepFourDuration").getNodeValue());
						m_rotationGroups[iCurrInstance].m_repeatSteps = Boolean.parseBoolean (attributes.getNamedItem ("repeatEnabled").getNodeValue());
					}
					else
					{
						m_rotationGroups[iCurrInstance].m_numSteps = 0;
					}
				}
			}
			else
			{
				m_rotationGroups = new ATiltRotationGroup[0];
			}
		
		// Wall parameters
		{
			int iCurrTemplate;
			int iEndTemplates;
			
			NodeList wallNodes = gameMap.getElementsByTagName ("wall");
			iEndTemplates = wallNodes.getLength();
			// One row per wall element (template). Rows hold only stationary walls, so a row can
			// be empty when all its instances belong to rotators.
			m_gameWalls = new ATiltGameWall[iEndTemplates][];
			
			for (iCurrTemplate = 0; iCurrTemplate < iEndTemplates; ++iCurrTemplate)
			{
				Node wallNode = wallNodes.item (iCurrTemplate);
				NodeList wallInstances = ((Element)(wallNode)).getElementsByTagName ("instance");
				iEndInstances = wallInstances.getLength();
				int numStationaryWalls = 0;
				// Sized for every instance, then copied into a row trimmed to the walls not
				// attached to a rotator.
				ATiltGameWall[] tempGameWalls = new ATiltGameWall[iEndInstances];
				
				NamedNodeMap wallAttributes = wallNode.getAttributes();
				
				// Border setting is optional
				boolean bBorder = false;
				Node borderNode = wallAttributes.getNamedItem ("border");
				// Border is optional and compared exactly: only the string "true" sets it, unlike
				// the case-insensitive parse used for rotator flags.
				if (null != borderNode && borderNode.getNodeValue().equals ("true"))
					bBorder = true;

				int iLeftTextureId = iTextureMap.get (wallAttributes.getNamedItem ("leftTexture").getNodeValue());
				int iTopTextureId = iTextureMap.get (wallAttributes.getNamedItem ("topTexture").getNodeValue());
				int iRightTextureId = iTextureMap.get (wallAttributes.getNamedItem ("rightTexture").getNodeValue());
				int iBottomTextureId = iTextureMap.get (wallAttributes.getNamedItem ("bottomTexture").getNodeValue());
				int iFrontTextureId = iTextureMap.get (wallAttributes.getNamedItem ("frontTexture").getNodeValue());
				
				ATiltGameWallTemplate wallTemplate = new ATiltGameWallTemplate (bBorder,
					iLeftTextureId,
					iTopTextureId,
					iRightTextureId,
					iBottomTextureId,
					iFrontTextureId);
				
				for (iCurrInstance = 0; iCurrInstance < iEndInstances; ++iCurrInstance)
				{
					NamedNodeMap attributes = wallInstances.item (iCurrInstance).getAttributes();
					String[] positionSplit = attributes.getNamedItem ("position").getNodeValue().split (",");
					String[] dimensionsSplit = attributes.getNamedItem ("dimensions").getNodeValue().split (",");
					
					ATiltGameWall newWall = wallTemplate.createInstance (wallId,
						Integer.parseInt (positionSplit[0]),
						Integer.parseInt (positionSplit[1]),
						Integer.parseInt (dimensionsSplit[0]),
						Integer.parseInt (dimensionsSplit[1]),
						Integer.parseInt (dimensionsSplit[2]));
					++wallId;
					
					Node attachedToRotatorNode = attributes.getNamedItem ("attachedToRotator");
					if (null != attachedToRotatorNode)
					{
						// Attached walls join the indexed group and are left out of m_gameWalls,
						// so the physics world receives them only through their group. An index
						// outside the rotator range throws.
						m_rotationGroups[Integer.parseInt (attachedToRotatorNode.getNodeValue())].addGameWall (newWall);
					}
					else
					{
						tempGameWalls[numStationaryWalls] = newWall;
						++numStationaryWalls;
					}
				}
				
				m_gameWalls[iCurrTemplate] = new ATiltGameWall[numStationaryWalls];
				for (int j = 0; j < numStationaryWalls; ++j)
					m_gameWalls[iCurrTemplate][j] = tempGameWalls[j];
			}
			
			// If wall pieces only exist in the border wall template, keep only that template
			boolean bBorderOnly = true;
			// Starts at 1, so the first row is never tested. If every later row is empty,
			// m_gameWalls is rebuilt holding only row 0: rows of 12, 0 and 0 walls become one row
			// of 12.
			for (iCurrTemplate = 1; iCurrTemplate < m_gameWalls.length; ++iCurrTemplate)
			{
				bBorderOnly = bBorderOnly && (0 == m_gameWalls[iCurrTemplate].length);
			}
			if (bBorderOnly)
			{
				ATiltGameWall[] pieces = m_gameWalls[0];
				for (iCurrTemplate = 1; iCurrTemplate < m_gameWalls.length; ++iCurrTemplate)
				{
					m_gameWalls[iCurrTemplate] = null;
				}
				m_gameWalls = new ATiltGameWall[1][];
				m_gameWalls[0] = pieces;
			}
		}
		}
		
		// Hole parameters
		{
			int iCurrInstance;
			int iEndInstances;
			int holeId = 0;
			
			NodeList holeNodes = gameMap.getElementsByTagName ("hole");
			// Holes are optional. Only the first hole element is read, so every hole shares its
			// texture and size.
			if (0 == holeNodes.getLength())
			{
				// No holes, so no initialization
				m_gameHoles = new ATiltGameHole[0];
			}
			else
			{
				Node holeNode = holeNodes.item (0);
				NodeList holeInstances = ((Element)holeNode).getElementsByTagName ("instance");
				NamedNodeMap attributes = holeNode.getAttributes();
				Node holeTextureNode = attributes.getNamedItem ("texture");
				String holeTexture = holeTextureNode.getNodeValue();
				Node dimensionsNode = attributes.getNamedItem ("dimensions");
				String currValueString = dimensionsNode.getNodeValue();
				String[] split = currValueString.split (",");
				
				iEndInstances = holeInstances.getLength();
				
				m_gameHoles = new ATiltGameHole[iEndInstances];
				
				for (iCurrInstance = 0; iCurrInstance < iEndInstances; ++iCurrInstance)
				{
					NamedNodeMap instNamedNodeMaps = holeInstances.item (iCurrInstance).getAttributes();
					Node positionNode = instNamedNodeMaps.getNamedItem ("position");
					currValueString = positionNode.getNodeValue();
					String[] positionSplit = currValueString.split (",");
					
					// Radius is half the element width. The position is the top-left of the hole's
					// bounding square; initializeBox2DWorld and loadImageData add the radius to
					// reach the centre.
					m_gameHoles[iCurrInstance] = new ATiltGameHole (holeId,
						Integer.parseInt (positionSplit[0]),
						Integer.parseInt (positionSplit[1]),
						Integer.parseInt (split[0]) / 2,  // Only width is used
						iTextureMap.get (holeTexture));
					++holeId;
				}
			}
		}
		
		// Goal parameters
		{
			int goalId = 0;
			
			// Goals follow the same rules as holes: optional, first element only, shared texture
			// and radius, top-left position.
			NodeList goalNodes = gameMap.getElementsByTagName ("goal");
			if (0 == goalNodes.getLength())
			{
				// No goals, so no initialization
				m_gameGoals = new ATiltGameGoal[0];
			}
			else
			{
				Node goalNode = goalNodes.item (0);
				NodeList goalInstances = ((Element)goalNode).getElementsByTagName ("instance");
				NamedNodeMap attributes = goalNode.getAttributes();
				Node goalTextureNode = attributes.getNamedItem ("texture");
				String goalTexture = goalTextureNode.getNodeValue();
				Node dimensionsNode = attributes.getNamedItem ("dimensions");
				String currValueString = dimensionsNode.getNodeValue();
				String[] split = currValueString.split (",");
				
				int iEndInstances = goalInstances.getLength();
				
				m_gameGoals = new ATiltGameGoal[iEndInstances];
				
				for (int iCurrInstance = 0; iCurrInstance < iEndInstances; ++iCurrInstance)
				{
					NamedNodeMap instNamedNodeMaps = goalInstances.item (iCurrInstance).getAttributes();
					Node positionNode = instNamedNodeMaps.getNamedItem ("position");
					currValueString = positionNode.getNodeValue();
					String[] positionSplit = currValueString.split (",");
					
					m_gameGoals[iCurrInstance] = new ATiltGameGoal (goalId,
						Integer.parseInt (positionSplit[0]),
						Integer.parseInt (positionSplit[1]),
						Integer.parseInt (split[0]) / 2,  // Only width is used
						iTextureMap.get (goalTexture));
					++goalId;
				}
			}
		}
		
		// Groups are finalized only after every wall element is parsed, because walls from any
		// wall element can still join a group up to this point.
		for (int i = 0, iEnd = m_rotationGroups.length; i < iEnd; ++i)
		{
			m_rotationGroups[i].finalizeGroup (this);
		}
	}
	
	/**
	 * Copies the parsed level into the native world: world size and tuning first, then the ball,
	 * stationary walls, holes, goals and each rotation group with its pattern steps and walls. The
	 * group count passed first equals the number of groups added afterwards.
	 */
	private void initializeBox2DWorld()
	{
		// Board size and ball diameter are passed with the fixed-point caps: VELOCITY_CAP is 28 <<
		// 16 = 1835008 and IMPULSE_THRESHOLD is 2 << 16 = 131072.
		jniInitializeWorld (m_gameBoard.m_fixedWidth,
			m_gameBoard.m_fixedHeight,
			m_gameBall.m_fixedRadius * 2,
			STARTING_TIMESTEP,
			VELOCITY_CAP,
			IMPULSE_THRESHOLD,
			VELOCITY_ITERATIONS,
			POSITION_ITERATIONS,
			m_rotationGroups.length);
		
		// The first ball is added at its parsed fixed position with both flags false; resetWorld
		// and jniCallback_ballUnderBoard later remove it and add it again with other values.
		jniAddBall (m_gameBall.m_id,
			m_gameBall.m_fixedPositionX,
			m_gameBall.m_fixedPositionY,
			m_gameBall.m_fixedRadius,
			m_gameBall.m_density,
			m_gameBall.m_restitution,
			m_gameBall.m_damping,
			false,
			false);
		
		for (int a = 0, aEnd = m_gameWalls.length; a < aEnd; ++a)
		{
			for (int wall = 0, wallEnd = m_gameWalls[a].length; wall < wallEnd; ++wall)
			{
				// Only stationary walls are sent here. Walls owned by a rotation group are sent
				// through jniAddWallToRotationGroup below, so no wall is added twice.
				jniAddWall (m_gameWalls[a][wall].m_id,
					m_gameWalls[a][wall].m_fixedPositionX,
					m_gameWalls[a][wall].m_fixedPositionY,
					m_gameWalls[a][wall].m_fixedWidth,
					m_gameWalls[a][wall].m_fixedHeight,
					m_gameWalls[a][wall].m_isBorder);
			}
		}
		
		for (int hole = 0, holeEnd = m_gameHoles.length; hole < holeEnd; ++hole)
		{
			// Note: Holes are offset by their radius for center position
			jniAddHole (m_gameHoles[hole].m_id,
				m_gameHoles[hole].m_fixedPositionX + m_gameHoles[hole].m_fixedRadius,
				m_gameHoles[hole].m_fixedPositionY + m_gameHoles[hole].m_fixedRadius,
				m_gameHoles[hole].m_fixedRadius);
		}
		
		for (int goal = 0, goalEnd = m_gameGoals.length; goal < goalEnd; ++goal)
		{
			// Note: Goals are offset by their radius for center position
			jniAddGoal (m_gameGoals[goal].m_id,
				m_gameGoals[goal].m_fixedPositionX + m_gameGoals[goal].m_fixedRadius,
				m_gameGoals[goal].m_fixedPositionY + m_gameGoals[goal].m_fixedRadius,
				m_gameGoals[goal].m_fixedRadius);
		}
		
		for (int i = 0, iEnd = m_rotationGroups.length; i < iEnd; ++i)
		{
			// A group's id equals its array index, which jniCallback_updateRotationGroupAngles
			// uses to write angles back into m_rotationGroups.
			jniAddRotationGroup (m_rotationGroups[i].m_id,
				m_rotationGroups[i].m_fixedRotationCenterX,
				m_rotationGroups[i].m_fixedRotationCenterY,
				m_rotationGroups[i].m_angularVelocity,
				m_rotationGroups[i].m_startingAngle,
				m_rotationGroups[i].m_numSteps,
				m_rotationGroups[i].m_repeatSteps);
			
			// Velocity pattern steps, if any
			for (int step = 0, stepEnd = m_rotationGroups[i].m_numSteps; step < stepEnd; ++step)
			{
				// Runs no times for groups without a pattern, since parsing set m_numSteps to 0
				// for them.
				jniSetRotationPatternStep (m_rotationGroups[i].m_id,
					step,
					m_rotationGroups[i].m_stepVelocities[step],
					m_rotationGroups[i].m_stepDegrees[step],
					m_rotationGroups[i].m_stepDurations[step]);
			}
			
			for (int a = 0, aEnd = m_rotationGroups[i].m_gameWalls.length; a < aEnd; ++a)
			{
				// Each wall goes in with its own board position and size plus the id of the group
				// that owns it.
				jniAddWallToRotationGroup (m_rotationGroups[i].m_gameWalls[a].m_id,
					m_rotationGroups[i].m_id,
					m_rotationGroups[i].m_gameWalls[a].m_fixedPositionX,
					m_rotationGroups[i].m_gameWalls[a].m_fixedPositionY,
					m_rotationGroups[i].m_gameWalls[a].m_fixedWidth,
					m_rotationGroups[i].m_gameWalls[a].m_fixedHeight);
			}
		}
	
		// Called once here after every group exists, and again from each resetWorld.
		jniResetRotationGroups();
	}

	/**
	 * Appends the array as it is, four ints for a shade color. The buffer's position advances, so
	 * interleaved vertices are built purely by the order of these helper calls.
	 */
	public void addColorsToBuffer (int[] colors, IntBuffer buffer)
	{
		for (int i = 0, iEnd = colors.length; i < iEnd; ++i)
			buffer.put (colors[i]);
	}
	
	/**
	 * Writes one position at the buffer's current position; with the color and texture helpers,
	 * call order alone decides the interleaved layout.
	 */
	public void addVertexToBuffer (int x, int y, int z, IntBuffer buffer)  {
		buffer.put (x);
		buffer.put (y);
		buffer.put (z);
	}

	public void addTextureCoordsToBuffer (int u, int v, IntBuffer buffer)  {
		buffer.put (u);
		buffer.put (v);
	}

	/**
	 * Writes two triangles over four vertices numbered from value: for value 4 the indices are 4,
	 * 5, 6, 6, 5, 7. Each face therefore lists its corners so that the first and fourth are
	 * opposite.
	 */
	public void addIndicesToBuffer (short value, ShortBuffer b) {
		b.put (value);
		b.put ((short)(value + 1));
		b.put ((short)(value + 2));
		b.put ((short)(value + 2));
		b.put ((short)(value + 1));
		b.put ((short)(value + 3));
	}

	/**
	 * Builds every direct, native-order buffer for 3D drawing: board quad, ball quad, stationary
	 * walls grouped by texture, and one buffer holding all rotation-group faces. It sizes
	 * everything first, fills in a second pass, then slices at the color and texture offsets and
	 * rewinds each buffer to 0. Wall Y is flipped with the native board height, so the native
	 * world must already exist.
	 */
	public void loadVertexData()  {
		ATiltTexture[] textures = m_gameTextures;

		// -2 for the board and ball textures
		int numPieceTextures = textures.length - 2;
		// Example: 10 textures with holes and goals both present leave 6 piece textures.
		if (0 < m_gameHoles.length)
			--numPieceTextures;
		if (0 < m_gameGoals.length)
			--numPieceTextures;
		m_3DNumPieceTextures = numPieceTextures;

		// Number of textures used by the stationary piece buffers
		int numStationaryPieceTextures = numPieceTextures;
		// Further reduction when rotation groups exist: 2 more when only one wall row remains,
		// then 1 more. Starting from 6 with one row and a group present, 3 textures get stationary
		// buffers, and stationary wall texture ids index arrays of that length.
		if (1 == m_gameWalls.length && 0 < m_rotationGroups.length)
			numStationaryPieceTextures -= 2;
		if (0 < m_rotationGroups.length)
			--numStationaryPieceTextures;
		m_3DNumStationaryPieceTextures = numStationaryPieceTextures;
		
		{  // Background Data
			ATiltGameBoard background = m_gameBoard;
			// One face with no color: 80 bytes, four vertices of five ints.
			ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect (TOTAL_BYTES_PER_FACE_NO_COLOR);
						vertexByteBuffer.order (ByteOrder.nativeOrder());
			IntBuffer vertexBuffer = vertexByteBuffer.asIntBuffer();
	
			int iFixedWidth = background.m_fixedWidth;
			int iFixedHeight = background.m_fixedHeight;
			
			// Calculate next-highest power of 2 texture width and height in pixels
			int iPowerOfTwoWidth = 1;
			// Rounds each pixel dimension up to a power of two: a 480x320 board gives 512x512.
			while (iPowerOfTwoWidth < background.m_width)
				iPowerOfTwoWidth *= 2;
			int iPowerOfTwoHeight = 1;
			while (iPowerOfTwoHeight < background.m_height)
				iPowerOfTwoHeight *= 2;
			iPowerOfTwoWidth *= FIXED_MULTIPLIER;
			iPowerOfTwoHeight *= FIXED_MULTIPLIER;
			
			// Calculate board texture coordinates
			int leftTextureCoord = 0;
			int topTextureCoord = 0;
			// Share of the power-of-two texture that the board covers. If the fixed width is 480
			// << 16 against 512 << 16, the result is 61440, i.e. 0.9375; the long cast keeps 480
			// << 16 times 65536 from overflowing an int.
			int rightTextureCoord = (int)((long)iFixedWidth * FIXED_MULTIPLIER / iPowerOfTwoWidth);
			int bottomTextureCoord = (int)((long)iFixedHeight * FIXED_MULTIPLIER / iPowerOfTwoHeight);
			
			// -X, +Y, 0, LT
			addVertexToBuffer (0, iFixedHeight, 0, vertexBuffer);
			addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
			// -X, -Y, 0, LB
			addVertexToBuffer (0, 0, 0, vertexBuffer);
			addTextureCoordsToBuffer (leftTextureCoord, bottomTextureCoord, vertexBuffer);
			// +X, +Y, 0, RT
			addVertexToBuffer (iFixedWidth, iFixedHeight, 0, vertexBuffer);
			addTextureCoordsToBuffer (rightTextureCoord, topTextureCoord, vertexBuffer);
			// +X, -Y, 0, RB
			addVertexToBuffer (iFixedWidth, 0, 0, vertexBuffer);
			addTextureCoordsToBuffer (rightTextureCoord, bottomTextureCoord, vertexBuffer);
			
			ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect (INDEX_BYTES_PER_FACE);
						indexByteBuffer.order (ByteOrder.nativeOrder());
			ShortBuffer indexBuffer = indexByteBuffer.asShortBuffer();
			
			addIndicesToBuffer ((short)0, indexBuffer);
	
			// Slice starting at the first texture coordinate. It shares memory with the data
			// buffer, so a 20-byte stride walks the texture pairs of all four vertices.
			vertexBuffer.position (3);
			m_3DBoardTextureCoordBuffer = vertexBuffer.slice();
			vertexBuffer.position (0);
			
			m_3DBoardDataBuffer = vertexBuffer;
			indexBuffer.position (0);
			m_3DBoardIndexBuffer = indexBuffer;
		}
		
		{  // Ball data
			ByteBuffer ballVertexByteBuffer = ByteBuffer.allocateDirect (TOTAL_BYTES_PER_FACE_NO_COLOR);
						ballVertexByteBuffer.order (ByteOrder.nativeOrder());
			IntBuffer ballVertexBuffer = ballVertexByteBuffer.asIntBuffer();
			
			ByteBuffer ballIndexByteBuffer = ByteBuffer.allocateDirect (INDEX_BYTES_PER_FACE);
						ballIndexByteBuffer.order (ByteOrder.nativeOrder());
			ShortBuffer ballIndexBuffer = ballIndexByteBuffer.asShortBuffer();
			
			{		
				ATiltGameBall ball = m_gameBall;
				// Ball quad is centred on the origin at height BALL_HEIGHT and spans one radius
				// each way, with texture coordinates from 0 to 65536, i.e. 0 to 1.
				int ballRadius = ball.m_fixedRadius;
				
				// -X, +Y, height, LT
				addVertexToBuffer (-ballRadius, ballRadius, BALL_HEIGHT, ballVertexBuffer);
				addTextureCoordsToBuffer (0, 0, ballVertexBuffer);
				// -X, -Y, height, LB
				addVertexToBuffer (-ballRadius, -ballRadius, BALL_HEIGHT, ballVertexBuffer);
				addTextureCoordsToBuffer (0, FIXED_MULTIPLIER, ballVertexBuffer);
				// +X, +Y, height, RT
				addVertexToBuffer (ballRadius, ballRadius, BALL_HEIGHT, ballVertexBuffer);
				addTextureCoordsToBuffer (FIXED_MULTIPLIER, 0, ballVertexBuffer);
				// +X, -Y, height, RB
				addVertexToBuffer (ballRadius, -ballRadius, BALL_HEIGHT, ballVertexBuffer);
				addTextureCoordsToBuffer (FIXED_MULTIPLIER, FIXED_MULTIPLIER, ballVertexBuffer);
				
				addIndicesToBuffer ((short)0, ballIndexBuffer);
			}
			
			ballVertexBuffer.position (3);
			m_3DBallTextureCoordBuffer = ballVertexBuffer.slice();
			ballVertexBuffer.position (0);
	
			m_3DBallDataBuffer = ballVertexBuffer;
			ballIndexBuffer.position (0);
			m_3DBallIndexBuffer = ballIndexBuffer;
		}
		
		// Per-texture sizes based on number of each piece
		int[] vertexBytes = new int[numStationaryPieceTextures];
		int[] indexBytes = new int[numStationaryPieceTextures];
		int[] numVerticesPerTexture = new int[numStationaryPieceTextures];
		ATiltGameWall[][] wallPieceTemplates = m_gameWalls;
		int numTemplates = wallPieceTemplates.length;
		
		// Initialize buffer offsets
		for (int i = 0; i < numStationaryPieceTextures; ++i)
		{
			vertexBytes[i] = 0;
			indexBytes[i] = 0;
			
			numVerticesPerTexture[i] = 0;
		}
		
		// Calculate sizes per template, using the textures of the template's first wall
		for (int i = 0; i < numTemplates; ++i)
		{
			int numInstances = wallPieceTemplates[i].length;
			// Each row is counted with its first wall's five texture ids, and the fill pass below
			// reads them from the first wall too, so every instance in a row draws with the same
			// textures.
			ATiltGameWall piece = wallPieceTemplates[i][0];
			int textureId = piece.m_leftTextureId;
			// One face per instance for this side: 3 walls add 3 x 144 = 432 bytes and 3 x 12 = 36
			// index bytes. Sides that share a texture id add to the same totals.
			vertexBytes[textureId] += numInstances * TOTAL_BYTES_PER_FACE;
			indexBytes[textureId] += numInstances * INDEX_BYTES_PER_FACE;
			
			// Six indices per face; this is the count stored in m_3DPieceVertexCounts.
			numVerticesPerTexture[textureId] += numInstances * 6;
			
			textureId = piece.m_topTextureId;
			vertexBytes[textureId] += numInstances * TOTAL_BYTES_PER_FACE;
			indexBytes[textureId] += numInstances * INDEX_BYTES_PER_FACE;

			numVerticesPerTexture[textureId] += numInstances * 6;

			textureId = piece.m_rightTextureId;
			vertexBytes[textureId] += numInstances * TOTAL_BYTES_PER_FACE;
			indexBytes[textureId] += numInstances * INDEX_BYTES_PER_FACE;

			numVerticesPerTexture[textureId] += numInstances * 6;
	
			textureId = piece.m_bottomTextureId;
			vertexBytes[textureId] += numInstances * TOTAL_BYTES_PER_FACE;
			indexBytes[textureId] += numInstances * INDEX_BYTES_PER_FACE;
			
			numVerticesPerTexture[textureId] += numInstances * 6;
			
			textureId = piece.m_frontTextureId;
			vertexBytes[textureId] += numInstances * TOTAL_BYTES_PER_FACE;
			indexBytes[textureId] += numInstances * INDEX_BYTES_PER_FACE;
			
			numVerticesPerTexture[textureId] += numInstances * 6;
		}
		
		m_3DPieceVertexCounts = numVerticesPerTexture;
		
		int rotatingWallVertexBytes = 0;
		int rotatingWallIndexBytes = 0;
		
		// Lays out the shared rotating-wall buffers: each group takes six consecutive runs (left,
		// top, right, bottom, front, shadow), each numWalls faces long. These offsets are in
		// bytes.
		for (int i = 0, iEnd = m_rotationGroups.length; i < iEnd; ++i)
		{
			ATiltRotationGroup group = m_rotationGroups[i];
			ATiltGameWall[] walls = group.m_gameWalls;
			int numWalls = walls.length;
			
			// With 3 walls each run is 36 bytes: left at the group's base, top +36, right +72,
			// bottom +108, front +144, shadow +180, and the next group's base moves 216 bytes on.
			int indexBytesPerFaceType = numWalls * INDEX_BYTES_PER_FACE;
			
			// Calculate the sub-buffer offsets for the type of face that is being drawn
			group.m_leftIndexBufferOffset = rotatingWallIndexBytes;
			group.m_topIndexBufferOffset = rotatingWallIndexBytes + indexBytesPerFaceType;
			group.m_rightIndexBufferOffset = rotatingWallIndexBytes + (indexBytesPerFaceType * 2);
			group.m_bottomIndexBufferOffset = rotatingWallIndexBytes + (indexBytesPerFaceType * 3);
			group.m_frontRotatorIndexBufferOffset = rotatingWallIndexBytes + (indexBytesPerFaceType * 4);
			// The second front offset lies one face, 12 bytes, past the first wall's front quad,
			// so the rest of the group can be drawn on its own.
			group.m_frontWallIndexBufferOffset = group.m_frontRotatorIndexBufferOffset + INDEX_BYTES_PER_FACE;
			group.m_shadowIndexBufferOffset = rotatingWallIndexBytes + (indexBytesPerFaceType * 5);

			// Six runs of numWalls faces at 80 bytes each: 3 walls take 1440 vertex bytes.
			rotatingWallVertexBytes += numWalls * TOTAL_BYTES_PER_FACE_NO_COLOR * 6;
			rotatingWallIndexBytes += numWalls * INDEX_BYTES_PER_FACE * 6;
			
			// Indices per run, six per wall (18 for 3 walls); the front count leaves out the first
			// wall's six.
			group.m_numVerticesPerFaceType = numWalls * 6;
			
			group.m_numVerticesPerFrontType = group.m_numVerticesPerFaceType - 6;
		}
		
		IntBuffer[] vertexBuffers;
		ShortBuffer[] indexBuffers;
		
		{  // Map Data

			// Initialize vertex buffers and lists, which are based on unique textures and not instanced
			vertexBuffers = new IntBuffer[numStationaryPieceTextures];
			indexBuffers = new ShortBuffer[numStationaryPieceTextures];

			// Sized from the totals above. With no groups both buffers have zero capacity and are
			// not stored in the fields.
			ByteBuffer rotatorVertexByteBuffer = ByteBuffer.allocateDirect (rotatingWallVertexBytes);
						rotatorVertexByteBuffer.order (ByteOrder.nativeOrder());
			IntBuffer rotatorVertexBuffer = rotatorVertexByteBuffer.asIntBuffer();
			
			ByteBuffer rotatorIndexByteBuffer = ByteBuffer.allocateDirect (rotatingWallIndexBytes);
						rotatorIndexByteBuffer.order (ByteOrder.nativeOrder());
			ShortBuffer rotatorIndexBuffer = rotatorIndexByteBuffer.asShortBuffer();
			
			for (int i = 0; i < numStationaryPieceTextures; ++i)
			{
				ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect (vertexBytes[i]);
							vertexByteBuffer.order (ByteOrder.nativeOrder());
				IntBuffer vertexBuffer = vertexByteBuffer.asIntBuffer();
				vertexBuffers[i] = vertexBuffer;
				
				ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect (indexBytes[i]);
							indexByteBuffer.order (ByteOrder.nativeOrder());
				ShortBuffer indexBuffer = indexByteBuffer.asShortBuffer();
				indexBuffers[i] = indexBuffer;
			}
			
			// Native board height, used to flip map Y (measured down from the top) into upward
			// device Y for every wall vertex.
			int deviceBoardHeight = jniGetBoardHeight();
			
			// Buffer offsets (by texture) must be used for incremental buffer building
			short[] bufferOffsets = new short[numStationaryPieceTextures];
			for (int i = 0; i < numStationaryPieceTextures; ++i)
			{
				bufferOffsets[i] = 0;
			}
			
			for(int i = 0; i < numTemplates; ++i)
			{
				ATiltGameWall[] templateInstances = wallPieceTemplates[i];
				int numInstances = templateInstances.length;
				ATiltGameWall piece = templateInstances[0];
				int templateLeftTextureId = piece.m_leftTextureId;
				int templateTopTextureId = piece.m_topTextureId;
				int templateRightTextureId = piece.m_rightTextureId;
				int templateBottomTextureId = piece.m_bottomTextureId;
				int templateFrontTextureId = piece.m_frontTextureId;
				
				// Get fixed-point dimensions for all five textures
				ATiltTexture templateLeftTexture = textures[templateLeftTextureId];
				ATiltTexture templateTopTexture = textures[templateTopTextureId];
				ATiltTexture templateRightTexture = textures[templateRightTextureId];
				ATiltTexture templateBottomTexture = textures[templateBottomTextureId];
				ATiltTexture templateFrontTexture = textures[templateFrontTextureId];
				
				int leftPixelWidth = templateLeftTexture.m_fixedWidth;
				int leftPixelHeight = templateLeftTexture.m_fixedHeight;
				int topPixelWidth = templateTopTexture.m_fixedWidth;
				int topPixelHeight = templateTopTexture.m_fixedHeight;
				int rightPixelWidth = templateRightTexture.m_fixedWidth;
				int rightPixelHeight = templateRightTexture.m_fixedHeight;
				int bottomPixelWidth = templateBottomTexture.m_fixedWidth;
				int bottomPixelHeight = templateBottomTexture.m_fixedHeight;
				int frontPixelWidth = templateFrontTexture.m_fixedWidth;
				int frontPixelHeight = templateFrontTexture.m_fixedHeight;
				
				for (int j = 0; j < numInstances; ++j)
				{
					// Create the five visible faces of the wall
					ATiltGameWall instance = templateInstances[j];
					int pieceWidth = instance.m_fixedWidth;
					int pieceHeight = instance.m_fixedHeight;
					int pieceDepth = instance.m_fixedDepth;
					int cartesianLeftPieceX = instance.m_fixedPositionX;
					int cartesianRightPieceX = cartesianLeftPieceX + pieceWidth;
					// Flip: a wall at map Y 0 with height h runs in device Y from the board height
					// down to the board height minus h.
					int deviceTopPieceY = deviceBoardHeight - instance.m_fixedPositionY;
					int deviceBottomPieceY = deviceTopPieceY - pieceHeight;
					
					// Left
					{
						int topTextureCoord = 0;
						// Texture coordinates are piece size over texture size in 16.16, so with
						// both in the same fixed scale a wall twice the texture's height gets
						// 131072 (2.0) and spans the texture twice. Left faces run v along height
						// and u along depth.
						int bottomTextureCoord = (int)((long)pieceHeight * FIXED_MULTIPLIER / leftPixelHeight);
						int leftTextureCoord = 0;
						int rightTextureCoord = (int)((long)pieceDepth * FIXED_MULTIPLIER / leftPixelWidth);
						
						// Grab buffers and offset
						IntBuffer vertexBuffer = vertexBuffers[templateLeftTextureId];
						ShortBuffer indexBuffer = indexBuffers[templateLeftTextureId];
						short bufferOffset = bufferOffsets[templateLeftTextureId];
	
						// -X, +Y, 0, LT
						addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, 0, vertexBuffer);
						addColorsToBuffer (LEFT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
						// -X, -Y, 0, LB
						addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, 0, vertexBuffer);
						addColorsToBuffer (LEFT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, bottomTextureCoord, vertexBuffer);
						// -X, +Y, -Z, RT
						addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (LEFT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (rightTextureCoord, topTextureCoord, vertexBuffer);
						// -X, -Y, -Z, RB
						addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (LEFT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (rightTextureCoord, bottomTextureCoord, vertexBuffer);
						
						addIndicesToBuffer (bufferOffset, indexBuffer);
						
						// Moves past the four vertices just written; the third face in a buffer
						// uses base 8, so indices 8, 9, 10, 10, 9, 11.
						bufferOffsets[templateLeftTextureId] = (short)(bufferOffset + 4);
					}
					
					// Top
					{
						int topTextureCoord = 0;
						// Top face divides depth by the texture's width and wall width by its
						// height, and writes u along depth and v along the wall width, so the
						// texture lies turned across the face.
						int bottomTextureCoord = (int)((long)pieceDepth * FIXED_MULTIPLIER / topPixelWidth);
						int leftTextureCoord = 0;
						int rightTextureCoord = (int)((long)pieceWidth * FIXED_MULTIPLIER / topPixelHeight);
						
						// Grab buffers and offset
						IntBuffer vertexBuffer = vertexBuffers[templateTopTextureId];
						ShortBuffer indexBuffer = indexBuffers[templateTopTextureId];
						short bufferOffset = bufferOffsets[templateTopTextureId];

						// +X, +Y, 0, RT
						addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, 0, vertexBuffer);
						addColorsToBuffer (TOP_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
						// -X, +Y, 0, LT
						addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, 0, vertexBuffer);
						addColorsToBuffer (TOP_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, rightTextureCoord, vertexBuffer);
						// +X, +Y, -Z, RB
						addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (TOP_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (bottomTextureCoord, topTextureCoord, vertexBuffer);
						// -X, +Y, -Z, RT
						addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (TOP_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (bottomTextureCoord, rightTextureCoord, vertexBuffer);
						
						addIndicesToBuffer (bufferOffset, indexBuffer);
						
						bufferOffsets[templateTopTextureId] = (short)(bufferOffset + 4);
					}
	
					// Right
					{
						// Right face lists its lower edge first where the left face lists the
						// upper one, so the same index pattern winds its triangles the other way;
						// u runs along depth and v along height.
						int topTextureCoord = 0;
						int bottomTextureCoord = (int)((long)pieceHeight * FIXED_MULTIPLIER / rightPixelHeight);
						int leftTextureCoord = 0;
						int rightTextureCoord = (int)((long)pieceDepth * FIXED_MULTIPLIER / rightPixelWidth);
						
						// Grab buffers and offset
						IntBuffer vertexBuffer = vertexBuffers[templateRightTextureId];
						ShortBuffer indexBuffer = indexBuffers[templateRightTextureId];
						short bufferOffset = bufferOffsets[templateRightTextureId];

						// +X, +Y, 0, LT
						addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, 0, vertexBuffer);
						addColorsToBuffer (RIGHT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
						// +X, -Y, 0, LB
						addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, 0, vertexBuffer);
						addColorsToBuffer (RIGHT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, bottomTextureCoord, vertexBuffer);
						// +X, +Y, -Z, RT
						addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (RIGHT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (rightTextureCoord, topTextureCoord, vertexBuffer);
						// +X, -Y, -Z, RB
						addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (RIGHT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (rightTextureCoord, bottomTextureCoord, vertexBuffer);
						
						addIndicesToBuffer (bufferOffset, indexBuffer);
						
						bufferOffsets[templateRightTextureId] = (short)(bufferOffset + 4);
					}
	
					// Bottom
					{
						int topTextureCoord = 0;
						int bottomTextureCoord = (int)((long)pieceDepth * FIXED_MULTIPLIER / bottomPixelWidth);
						int leftTextureCoord = 0;
						int rightTextureCoord = (int)((long)pieceWidth * FIXED_MULTIPLIER / bottomPixelHeight);
						
						// Grab buffers and offset
						IntBuffer vertexBuffer = vertexBuffers[templateBottomTextureId];
						ShortBuffer indexBuffer = indexBuffers[templateBottomTextureId];
						short bufferOffset = bufferOffsets[templateBottomTextureId];

						// -X, -Y, 0, LT
						addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, 0, vertexBuffer);
						addColorsToBuffer (BOTTOM_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
						// +X, -Y, 0, LB
						addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, 0, vertexBuffer);
						addColorsToBuffer (BOTTOM_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, rightTextureCoord, vertexBuffer);
						// -X, -Y, -Z, RT
						addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (BOTTOM_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer( bottomTextureCoord, topTextureCoord, vertexBuffer);
						// +X, -Y, -Z, RB
						addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (BOTTOM_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (bottomTextureCoord, rightTextureCoord, vertexBuffer);
						
						addIndicesToBuffer (bufferOffset, indexBuffer);
						
						bufferOffsets[templateBottomTextureId] = (short)(bufferOffset + 4);
					}
					
					// Front
					{
						// Front face lies wholly at z equal to the wall depth, with u along the
						// wall width and v along its height.
						int topTextureCoord = 0;
						int bottomTextureCoord = (int)((long)pieceHeight * FIXED_MULTIPLIER / frontPixelHeight);
						int leftTextureCoord = 0;
						int rightTextureCoord = (int)((long)pieceWidth * FIXED_MULTIPLIER / frontPixelWidth);

						// Grab buffers and offset
						IntBuffer vertexBuffer = vertexBuffers[templateFrontTextureId];
						ShortBuffer indexBuffer = indexBuffers[templateFrontTextureId];
						short bufferOffset = bufferOffsets[templateFrontTextureId];

						// -X, +Y, -Z, RT
						addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (FRONT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
						// -X, -Y, -Z, RB
						addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (FRONT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (leftTextureCoord, bottomTextureCoord, vertexBuffer);
						// +X, +Y, -Z, LT
						addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (FRONT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (rightTextureCoord, topTextureCoord, vertexBuffer);
						// +X, -Y, -Z, LB
						addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
						addColorsToBuffer (FRONT_SHADE_COLOR, vertexBuffer);
						addTextureCoordsToBuffer (rightTextureCoord, bottomTextureCoord, vertexBuffer);
						
						addIndicesToBuffer (bufferOffset, indexBuffer);
						
						bufferOffsets[templateFrontTextureId] = (short)(bufferOffset + 4);
					}
				}
			}
			
			m_3DPieceColorBuffer = new IntBuffer[numStationaryPieceTextures];
			m_3DPieceTextureCoordBuffer = new IntBuffer[numStationaryPieceTextures];
			for (int i = 0; i < numStationaryPieceTextures; ++i)
			{
				// Ints 3 and 7 are where color and texture start inside each 9-int vertex; the
				// slices share memory, then the parent is rewound so drawing starts at the first
				// vertex.
				vertexBuffers[i].position (3);
				m_3DPieceColorBuffer[i] = vertexBuffers[i].slice();
				vertexBuffers[i].position (7);
				m_3DPieceTextureCoordBuffer[i] = vertexBuffers[i].slice();
				vertexBuffers[i].position (0);
				
				indexBuffers[i].position (0);
			}
			m_3DPieceDataBuffer = vertexBuffers;
			m_3DPieceIndexBuffer = indexBuffers;
			
			// Rotation group buffers hold all faces of all groups, grouped by face type per group
			IntBuffer vertexBuffer = rotatorVertexBuffer;
			ShortBuffer indexBuffer = rotatorIndexBuffer;
			// One vertex counter runs across all groups because they share a single buffer,
			// matching the byte offsets stored on each group earlier.
			short bufferOffset = 0;
			
			for (int i = 0, iEnd = m_rotationGroups.length; i < iEnd; ++i)
			{
				ATiltRotationGroup currGroup = m_rotationGroups[i];
				// A group's texture ids come from its first wall, while the face loops below still
				// read each wall's own texture sizes for its coordinates.
				ATiltGameWall leadingGameWall = currGroup.m_gameWalls[0];
				currGroup.m_leftTextureId = leadingGameWall.m_leftTextureId;
				currGroup.m_topTextureId = leadingGameWall.m_topTextureId;
				currGroup.m_rightTextureId = leadingGameWall.m_rightTextureId;
				currGroup.m_bottomTextureId = leadingGameWall.m_bottomTextureId;
				currGroup.m_frontTextureId = leadingGameWall.m_frontTextureId;
				
				// The six loops below must run in the same order as the offsets set earlier (left,
				// top, right, bottom, front, shadow); reordering one without the other sends faces
				// to the wrong runs.
				int numRotationGroupWalls = currGroup.m_gameWalls.length;
			
				// Left
				for (int j = 0; j < numRotationGroupWalls; ++j)
				{
					ATiltGameWall piece = currGroup.m_gameWalls[j];
					ATiltTexture leftTexture = textures[piece.m_leftTextureId];
					int leftPixelWidth = leftTexture.m_fixedWidth;
					int leftPixelHeight = leftTexture.m_fixedHeight;
					int pieceWidth = piece.m_fixedWidth;
					int pieceHeight = piece.m_fixedHeight;
					int pieceDepth = piece.m_fixedDepth;
					int cartesianLeftPieceX = piece.m_fixedPositionX;
					int cartesianRightPieceX = cartesianLeftPieceX + pieceWidth;
					int deviceTopPieceY = deviceBoardHeight - piece.m_fixedPositionY;
					int deviceBottomPieceY = deviceTopPieceY - pieceHeight;
					
					int topTextureCoord = 0;
					int bottomTextureCoord = (int)((long)pieceHeight * FIXED_MULTIPLIER / leftPixelHeight);
					int leftTextureCoord = 0;
					int rightTextureCoord = (int)((long)pieceDepth * FIXED_MULTIPLIER / leftPixelWidth);
	
					// -X, +Y, 0, LT
					addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
					// -X, -Y, 0, LB
					addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, bottomTextureCoord, vertexBuffer);
					// -X, +Y, -Z, RT
					addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (rightTextureCoord, topTextureCoord, vertexBuffer);
					// -X, -Y, -Z, RB
					addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (rightTextureCoord, bottomTextureCoord, vertexBuffer);
				
					addIndicesToBuffer (bufferOffset, indexBuffer);
					
					bufferOffset += 4;
				}
				
				// Top
				for (int j = 0; j < numRotationGroupWalls; ++j)
				{
					ATiltGameWall piece = currGroup.m_gameWalls[j];
					ATiltTexture topTexture = textures[piece.m_topTextureId];
					int topPixelWidth = topTexture.m_fixedWidth;
					int topPixelHeight = topTexture.m_fixedHeight;
					int pieceWidth = piece.m_fixedWidth;
					int pieceHeight = piece.m_fixedHeight;
					int pieceDepth = piece.m_fixedDepth;
					int cartesianLeftPieceX = piece.m_fixedPositionX;
					int cartesianRightPieceX = cartesianLeftPieceX + pieceWidth;
					int deviceTopPieceY = deviceBoardHeight - piece.m_fixedPositionY;
					int deviceBottomPieceY = deviceTopPieceY - pieceHeight;
					
					int topTextureCoord = 0;
					int bottomTextureCoord = (int)((long)pieceDepth * FIXED_MULTIPLIER / topPixelWidth);
					int leftTextureCoord = 0;
					int rightTextureCoord = (int)((long)pieceWidth * FIXED_MULTIPLIER / topPixelHeight);
	
					// +X, +Y, 0, RT
					addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
					// -X, +Y, 0, LT
					addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, rightTextureCoord, vertexBuffer);
					// +X, +Y, -Z, RB
					addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (bottomTextureCoord, topTextureCoord, vertexBuffer);
					// -X, +Y, -Z, RT
					addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (bottomTextureCoord, rightTextureCoord, vertexBuffer);
					
					addIndicesToBuffer (bufferOffset, indexBuffer);
					
					bufferOffset += 4;
				}

				// Right
				for (int j = 0; j < numRotationGroupWalls; ++j)
				{
					ATiltGameWall piece = currGroup.m_gameWalls[j];
					ATiltTexture rightTexture = textures[piece.m_rightTextureId];
					int rightPixelWidth = rightTexture.m_fixedWidth;
					int rightPixelHeight = rightTexture.m_fixedHeight;
					int pieceWidth = piece.m_fixedWidth;
					int pieceHeight = piece.m_fixedHeight;
					int pieceDepth = piece.m_fixedDepth;
					int cartesianLeftPieceX = piece.m_fixedPositionX;
					int cartesianRightPieceX = cartesianLeftPieceX + pieceWidth;
					int deviceTopPieceY = deviceBoardHeight - piece.m_fixedPositionY;
					int deviceBottomPieceY = deviceTopPieceY - pieceHeight;
					
					int topTextureCoord = 0;
					int bottomTextureCoord = (int)((long)pieceHeight * FIXED_MULTIPLIER / rightPixelHeight);
					int leftTextureCoord = 0;
					int rightTextureCoord = (int)((long)pieceDepth * FIXED_MULTIPLIER / rightPixelWidth);
	
					// +X, +Y, 0, LT
					addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
					// +X, -Y, 0, LB
					addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, bottomTextureCoord, vertexBuffer);
					// +X, +Y, -Z, RT
					addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (rightTextureCoord, topTextureCoord, vertexBuffer);
					// +X, -Y, -Z, RB
					addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (rightTextureCoord, bottomTextureCoord, vertexBuffer);
	
					addIndicesToBuffer (bufferOffset, indexBuffer);
					
					bufferOffset += 4;
				}

				// Bottom
				for (int j = 0; j < numRotationGroupWalls; ++j)
				{
					ATiltGameWall piece = currGroup.m_gameWalls[j];
					ATiltTexture bottomTexture = textures[piece.m_bottomTextureId];
					int bottomPixelWidth = bottomTexture.m_fixedWidth;
					int bottomPixelHeight = bottomTexture.m_fixedHeight;
					int pieceWidth = piece.m_fixedWidth;
					int pieceHeight = piece.m_fixedHeight;
					int pieceDepth = piece.m_fixedDepth;
					int cartesianLeftPieceX = piece.m_fixedPositionX;
					int cartesianRightPieceX = cartesianLeftPieceX + pieceWidth;
					int deviceTopPieceY = deviceBoardHeight - piece.m_fixedPositionY;
					int deviceBottomPieceY = deviceTopPieceY - pieceHeight;
					
					int topTextureCoord = 0;
					int bottomTextureCoord = (int)((long)pieceDepth * FIXED_MULTIPLIER / bottomPixelWidth);
					int leftTextureCoord = 0;
					int rightTextureCoord = (int)((long)pieceWidth * FIXED_MULTIPLIER / bottomPixelHeight);

					// -X, -Y, 0, LT
					addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
					// +X, -Y, 0, LB
					addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, rightTextureCoord, vertexBuffer);
					// -X, -Y, -Z, RT
					addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer( bottomTextureCoord, topTextureCoord, vertexBuffer);
					// +X, -Y, -Z, RB
					addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (bottomTextureCoord, rightTextureCoord, vertexBuffer);

					addIndicesToBuffer (bufferOffset, indexBuffer);
					
					bufferOffset += 4;
				}
				
				// Front
				for (int j = 0; j < numRotationGroupWalls; ++j)
				{
					ATiltGameWall piece = currGroup.m_gameWalls[j];
					ATiltTexture frontTexture = textures[piece.m_frontTextureId];
					int frontPixelWidth = frontTexture.m_fixedWidth;
					int frontPixelHeight = frontTexture.m_fixedHeight;

					int pieceWidth = piece.m_fixedWidth;
					int pieceHeight = piece.m_fixedHeight;
					int pieceDepth = piece.m_fixedDepth;
					int cartesianLeftPieceX = piece.m_fixedPositionX;
					int cartesianRightPieceX = cartesianLeftPieceX + pieceWidth;
					int deviceTopPieceY = deviceBoardHeight - piece.m_fixedPositionY;
					int deviceBottomPieceY = deviceTopPieceY - pieceHeight;
					
					int topTextureCoord = 0;
					int bottomTextureCoord = (int)((long)pieceHeight * FIXED_MULTIPLIER / frontPixelHeight);
					int leftTextureCoord = 0;
					int rightTextureCoord = (int)((long)pieceWidth * FIXED_MULTIPLIER / frontPixelWidth);

					// -X, +Y, -Z, RT
					addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
					// -X, -Y, -Z, RB
					addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, bottomTextureCoord, vertexBuffer);
					// +X, +Y, -Z, LT
					addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (rightTextureCoord, topTextureCoord, vertexBuffer);
					// +X, -Y, -Z, LB
					addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, pieceDepth, vertexBuffer);
					addTextureCoordsToBuffer (rightTextureCoord, bottomTextureCoord, vertexBuffer);
					
					addIndicesToBuffer (bufferOffset, indexBuffer);
					
					bufferOffset += 4;
				}
				
				// Shadow
				for (int j = 0; j < numRotationGroupWalls; ++j)
				{
					// Shadow quads lie flat at z 0 over the wall's footprint, four vertices in the
					// same corner order as the board quad.
					ATiltGameWall piece = currGroup.m_gameWalls[j];

					int pieceWidth = piece.m_fixedWidth;
					int pieceHeight = piece.m_fixedHeight;
					int pieceDepth = piece.m_fixedDepth;
					int cartesianLeftPieceX = piece.m_fixedPositionX;
					int cartesianRightPieceX = cartesianLeftPieceX + pieceWidth;
					int deviceTopPieceY = deviceBoardHeight - piece.m_fixedPositionY;
					int deviceBottomPieceY = deviceTopPieceY - pieceHeight;
					
					// Shadow texture coordinates always span the whole texture (1.0 in fixed point)
					int topTextureCoord = 0;
					int bottomTextureCoord = FIXED_MULTIPLIER;
					int leftTextureCoord = 0;
					int rightTextureCoord = FIXED_MULTIPLIER;
	
					// -X, +Y, 0, LT
					addVertexToBuffer (cartesianLeftPieceX, deviceTopPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, topTextureCoord, vertexBuffer);
					// -X, -Y, 0, LB
					addVertexToBuffer (cartesianLeftPieceX, deviceBottomPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (leftTextureCoord, bottomTextureCoord, vertexBuffer);
					// +X, +Y, 0, RT
					addVertexToBuffer (cartesianRightPieceX, deviceTopPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (rightTextureCoord, topTextureCoord, vertexBuffer);
					// +X, -Y, 0, RB
					addVertexToBuffer (cartesianRightPieceX, deviceBottomPieceY, 0, vertexBuffer);
					addTextureCoordsToBuffer (rightTextureCoord, bottomTextureCoord, vertexBuffer);
	
					addIndicesToBuffer (bufferOffset, indexBuffer);
					
					bufferOffset += 4;
				}
			}
			
			// Skip if no rotation groups because data buffers for rotation pieces are unavailable
			if (0 < m_rotationGroups.length)
			{
				// Texture slice at int 3 of each 5-int vertex, as for the board and ball.
				vertexBuffer.position (3);
				m_3DRotatingWallTextureCoordBuffer = vertexBuffer.slice();
				vertexBuffer.position (0);
				m_3DRotatingWallDataBuffer = vertexBuffer;
				
				// Index slices for drawing without vertex buffer objects. Offsets here count
				// shorts, not bytes, so one run is m_numVerticesPerFaceType indices long.
				m_3DRotatingWallIndexNonVBOBuffers = new ShortBuffer[m_rotationGroups.length][7];
				int rotatorNonVboIndexOffset = 0;
				
				for (int i = 0, iEnd = m_rotationGroups.length; i < iEnd; ++i)
				{
					ATiltRotationGroup currGroup = m_rotationGroups[i];
					int indexBufferIncrement = currGroup.m_numVerticesPerFaceType;
					for (int j = 0, jEnd = 4; j < jEnd; ++j)
					{
						indexBuffer.position (rotatorNonVboIndexOffset);
						m_3DRotatingWallIndexNonVBOBuffers[i][j] = indexBuffer.slice();
						rotatorNonVboIndexOffset += indexBufferIncrement;
					}
					
					indexBuffer.position (rotatorNonVboIndexOffset);
					m_3DRotatingWallIndexNonVBOBuffers[i][4] = indexBuffer.slice();
					// Slot 5 starts six indices later, past the first wall's front quad, the
					// short-count counterpart of m_frontWallIndexBufferOffset.
					indexBuffer.position (rotatorNonVboIndexOffset + 6);
					m_3DRotatingWallIndexNonVBOBuffers[i][5] = indexBuffer.slice();
					rotatorNonVboIndexOffset += indexBufferIncrement;

					indexBuffer.position (rotatorNonVboIndexOffset);
					m_3DRotatingWallIndexNonVBOBuffers[i][6] = indexBuffer.slice();
					// Six runs per group in all: four in the loop, then front and shadow, so the
					// next group starts right after this shadow run.
					rotatorNonVboIndexOffset += indexBufferIncrement;
				}
				
				indexBuffer.position (0);
				m_3DRotatingWallIndexBuffer = indexBuffer;
			}
		}
	}
	
	/// Loads graphics data
	public void loadImageData (int dataMode, Context context) { loadImageData (dataMode, context, 1.0f, 1.0f); }
	/**
	 * Renders the level's bitmaps for one of three modes and stores them as m_imageData. Preview
	 * draws board, holes, goals, walls, rotated groups, shadows and ball into one bitmap. 2D
	 * builds an unscaled board, scales it and the ball by the ratios and keeps clip regions for
	 * shadows, walls and holes. 3D fills power-of-two boards with and without alpha, an
	 * under-board bitmap and two shadow sprites; each bitmap decoded here is either kept in
	 * imageData or recycled.
	 */
	public void loadImageData (int dataMode, Context context, float widthRatio, float heightRatio)
	{
		ATiltGameBoard gameBoard = m_gameBoard;
		ATiltGameBall gameBall = m_gameBall;
		ATiltTexture[] gameTextures = m_gameTextures;
		ATiltGameHole[] gameHoles = m_gameHoles;
		ATiltGameGoal[] gameGoals = m_gameGoals;
		
		// Old bitmaps are recycled first, so loading again replaces the previous set.
		if (null != m_imageData)
			m_imageData.recycleAllBitmaps();
		
		int numHoles = gameHoles.length;
		int numGoals = gameGoals.length;
		
		final ATiltTexture boardTexture = gameTextures[gameBoard.m_textureId];
		final ATiltTexture ballTexture = gameTextures[gameBall.m_texture];
		final Bitmap ballBitmap = ATiltUtility.readBitmapFromResourceId (context, ballTexture.m_resourceId);
		final Bitmap boardBitmap = BitmapFactory.decodeResource (context.getResources(), boardTexture.m_resourceId);
		
		Bitmap holeBitmap = null;
		Bitmap goalBitmap = null;
		
		int constantBallWidth = gameBall.m_radius * 2;
		int constantHoleWidth = 0;
		int constantGoalWidth = 0;
		int constantHoleRadius = 0;
		int constantGoalRadius = 0;
		int scaledHoleRadius = 0;
		int scaledGoalRadius = 0;
		
		// The ball shadow is drawn at a fixed 64x64; 2D mode later scales it to the ball's size.
		final int constantBallShadowRadius = 32;
		
		if (0 < numHoles)
		{
			// All holes share the first hole's texture and radius, as parsing gave them.
			final ATiltTexture holeTexture = gameTextures[gameHoles[0].m_texture];
			holeBitmap = BitmapFactory.decodeResource (context.getResources(), holeTexture.m_resourceId);
			
			constantHoleRadius = gameHoles[0].m_radius;
			constantHoleWidth = constantHoleRadius * 2;
			
			// Radius in display pixels: 20 at a ratio of 1.5 rounds to 30.
			scaledHoleRadius = Math.round (constantHoleRadius * widthRatio);
		}

		if (0 < numGoals)
		{
			final ATiltTexture goalTexture = gameTextures[gameGoals[0].m_texture];
			goalBitmap = BitmapFactory.decodeResource (context.getResources(), goalTexture.m_resourceId);
			
			constantGoalRadius = gameGoals[0].m_radius;
			constantGoalWidth = constantGoalRadius * 2;
			
			scaledGoalRadius = Math.round (constantGoalRadius * widthRatio);
		}

		int functionalHeight = gameBoard.m_height;
		int functionalWidth = gameBoard.m_width;
		int textureWidth = boardTexture.m_width;
		int textureHeight = boardTexture.m_height;
		
		// Power of two dimensions for the 3D board textures
		int boardWidth = 1;
		int boardHeight = 1;
		while (boardWidth < functionalWidth)
			boardWidth *= 2;
		while (boardHeight < functionalHeight)
			boardHeight *= 2;
		
		GameWorldImageData imageData = new GameWorldImageData (widthRatio, heightRatio);
		
		Canvas topCanvasNoAlpha2D = null;
		Canvas topCanvasWithAlpha3D = null;
		Canvas topCanvasNoAlpha3D = null;
		Canvas bottomCanvas3D = null;
		Canvas ballShadowCanvas = null;
		Canvas wallShadowCanvas = null;
		Canvas previewBoardCanvas = null;
		
		Path tempPath = null;
		Region scratchRegion = null;
		Region shadowRegion = null;
		Region wallRegion = null;
		Region underBoardRegion = null;
		
		// Prepare devices and canvas for drawing
		if (GameWorldImageData.PREVIEW_MODE == dataMode)  // Vertical Preview
		{
			// Preview uses 16-bit RGB with no alpha at the board's own pixel size.
			imageData.m_verticalPreview = Bitmap.createBitmap (gameBoard.m_width, gameBoard.m_height, Bitmap.Config.RGB_565);
			previewBoardCanvas = new Canvas (imageData.m_verticalPreview);
		}
		else if (GameWorldImageData.GAMEPLAY_2D_MODE == dataMode)  // 2D Gameplay
		{
			imageData.m_ballBitmap = ballBitmap;
			imageData.m_ballShadowBitmap = Bitmap.createBitmap (constantBallShadowRadius * 2, constantBallShadowRadius * 2, Bitmap.Config.ARGB_8888);
			ballShadowCanvas = new Canvas (imageData.m_ballShadowBitmap);
			tempPath = new Path();
			scratchRegion = new Region();

			imageData.m_2DBoardNoAlpha = Bitmap.createBitmap (functionalWidth, functionalHeight, Bitmap.Config.RGB_565);
			topCanvasNoAlpha2D = new Canvas (imageData.m_2DBoardNoAlpha);
			
			// Whole display-sized board. shadowRegion starts as a copy and loses walls, holes and
			// goals below, while underBoardRegion starts empty and gains hole and goal discs.
			imageData.m_fullClipRegion = new Region (0,
				0,
				Math.round (gameBoard.m_width * widthRatio),
				Math.round (gameBoard.m_height * heightRatio));
			
			shadowRegion = new Region (imageData.m_fullClipRegion);
			underBoardRegion = new Region (0, 0, 0, 0);
		}
		else  // 3D Gameplay
		{
			imageData.m_ballBitmap = ballBitmap;
			imageData.m_ballShadowBitmap = Bitmap.createBitmap (constantBallShadowRadius * 2, constantBallShadowRadius * 2, Bitmap.Config.ARGB_8888);
			ballShadowCanvas = new Canvas (imageData.m_ballShadowBitmap);

			imageData.m_wallShadowBitmap = Bitmap.createBitmap (64, 64, Bitmap.Config.ARGB_8888);
			wallShadowCanvas = new Canvas (imageData.m_wallShadowBitmap);

			// 3D needs three power-of-two boards: an opaque top, a top with alpha where holes are
			// cut out, and the opaque view under the board.
			imageData.m_3DBoardNoAlpha = Bitmap.createBitmap (boardWidth, boardHeight, Bitmap.Config.RGB_565);
			topCanvasNoAlpha3D = new Canvas (imageData.m_3DBoardNoAlpha);
			
			imageData.m_3DBoardWithAlpha = Bitmap.createBitmap (boardWidth, boardHeight, Bitmap.Config.ARGB_8888);
			topCanvasWithAlpha3D = new Canvas (imageData.m_3DBoardWithAlpha);
		
			imageData.m_3DUnderBoard = Bitmap.createBitmap (boardWidth, boardHeight, Bitmap.Config.RGB_565);
			bottomCanvas3D = new Canvas (imageData.m_3DUnderBoard);
		}
		
		// The loop below tiles the board texture from the origin up to the power-of-two size, and
		// tiles past a smaller canvas's edge are clipped. A 480x320 board with a 64-pixel texture
		// draws columns at 0, 64, up to 448.
		Rect backgroundRect = new Rect (0, 0, 0, 0);
		// Draw the repeating top and bottom of the game board
		for (int x = 0; x < boardWidth; x += textureWidth)
		{
			for (int y = 0; y < boardHeight; y += textureHeight)
			{
				backgroundRect.set (x, y, x + textureWidth, y + textureHeight);
				if (null != previewBoardCanvas)
					previewBoardCanvas.drawBitmap (boardBitmap, null, backgroundRect, null);
				if (null != topCanvasNoAlpha2D)
					topCanvasNoAlpha2D.drawBitmap (boardBitmap, null, backgroundRect, null);
				
				if (null != topCanvasWithAlpha3D)
					topCanvasWithAlpha3D.drawBitmap (boardBitmap, null, backgroundRect, null);
				if (null != topCanvasNoAlpha3D)
					topCanvasNoAlpha3D.drawBitmap (boardBitmap, null, backgroundRect, null);
			}
		}
		
		// Create shadow path
		Path shadowPath = new Path();
		ATiltGameWall[][] gameWalls = m_gameWalls;
		for (int a = 0, aEnd = gameWalls.length; a < aEnd; ++a)
		{
			for (int wall = 0, wallEnd = gameWalls[a].length; wall < wallEnd; ++wall)
			{
				ATiltGameWall currPiece = gameWalls[a][wall];
				// Shadows are built in map pixels, unscaled. In 2D each wall rectangle is also
				// scaled and cut from shadowRegion, so the region ends up excluding every wall.
				int positionX = currPiece.m_positionX;
				int positionY = currPiece.m_positionY;

				// Add shadow to top of piece
				shadowPath.addRect (positionX + SHADOW_OFFSET_X,
					positionY + SHADOW_OFFSET_Y,
					(positionX + SHADOW_OFFSET_X) + (currPiece.m_width + SHADOW_EXTENT_X),
					(positionY + SHADOW_OFFSET_Y) + (currPiece.m_height + SHADOW_EXTENT_Y),
					Path.Direction.CCW);
				
				// In 2D mode, remove the piece from the shadow clip region
				if (null != shadowRegion)
				{
					tempPath.reset();
					tempPath.addRect (positionX * widthRatio,
						positionY * heightRatio,
						(positionX + currPiece.m_width) * widthRatio,
						(positionY + currPiece.m_height) * heightRatio,
						Path.Direction.CCW);
					// Region.setPath turns the path into a region clipped to shadowRegion, which
					// DIFFERENCE then removes from it.
					scratchRegion.setPath (tempPath, shadowRegion);
					shadowRegion.op (scratchRegion, Region.Op.DIFFERENCE);
				}
			}
		}

		if (null != shadowRegion)
		{
			// Snapshot taken after walls but before holes and goals are cut, so wallRegion
			// excludes walls only.
			wallRegion = new Region (shadowRegion);
		}
		
		// Preview ball requires shadow
		if (GameWorldImageData.PREVIEW_MODE == dataMode)
		{
			// Only preview adds the ball's shadow to the shared path, a circle of the ball's
			// radius offset from its starting centre.
			shadowPath.addCircle (gameBall.m_startingPositionX + gameBall.m_radius + SHADOW_OFFSET_X,
				gameBall.m_startingPositionY + gameBall.m_radius + SHADOW_OFFSET_X,
				gameBall.m_radius,
				Path.Direction.CCW);
		}

		Rect holeRect = new Rect (0, 0, 0, 0);
		Paint clearPaint = m_clearPaint;
		Paint underHolePaint = m_underHolePaint;
		for (int a = 0; a < numHoles; ++a)
		{
			ATiltGameHole currHole = gameHoles[a];
			
			// Each hole is drawn on every canvas the mode created: erased on the alpha board, a
			// slightly wider gray disc plus the hole texture on the opaque boards, and only the
			// texture under the board.
			int x = currHole.m_positionX;
			int y = currHole.m_positionY;

			// Transparent holes drawn on the top canvas with alpha
			if (null != topCanvasWithAlpha3D)
				topCanvasWithAlpha3D.drawCircle (x + constantHoleRadius, y + constantHoleRadius, constantHoleRadius, clearPaint);
			
			// Solid holes drawn on the top canvas without alpha
			if (null != topCanvasNoAlpha3D)
				topCanvasNoAlpha3D.drawCircle (x + constantHoleRadius, y + constantHoleRadius, constantHoleRadius + 0.2f, underHolePaint);
			if (null != previewBoardCanvas)
				previewBoardCanvas.drawCircle (x + constantHoleRadius, y + constantHoleRadius, constantHoleRadius + 0.2f, underHolePaint);
	
			holeRect.set (x, y, x + constantHoleWidth, y + constantHoleWidth);

			if (null != topCanvasNoAlpha2D)
				topCanvasNoAlpha2D.drawBitmap (holeBitmap, null, holeRect, null);
			if (null != topCanvasNoAlpha3D)
				topCanvasNoAlpha3D.drawBitmap (holeBitmap, null, holeRect, null);
			
			// Show preview hole
			if (null != previewBoardCanvas)
				previewBoardCanvas.drawBitmap (holeBitmap, null, holeRect, null);
			
			// Hole texture on the under-board
			if (null != bottomCanvas3D)
				bottomCanvas3D.drawBitmap (holeBitmap, null, holeRect, null);
			
			// If this is 2d mode, clip region based on the current hole
			if (GameWorldImageData.GAMEPLAY_2D_MODE == dataMode)
			{
				tempPath.reset();
				
				// The 2D disc is scaled to display pixels and shrunk to 96% of the radius before
				// it is cut from the shadow region and added to the under-board region; goals
				// below use 97%.
				tempPath.addCircle (x * widthRatio + scaledHoleRadius,
					y * heightRatio + scaledHoleRadius,
					scaledHoleRadius * 0.96f,
					Path.Direction.CCW);

				scratchRegion.setPath (tempPath, shadowRegion);
				shadowRegion.op (scratchRegion, Region.Op.DIFFERENCE);
				
				// scratchRegion was clipped to shadowRegion before the cut, so the disc added here
				// already excludes walls and earlier cuts.
				underBoardRegion.op (scratchRegion, Region.Op.UNION);
			}
		}

		for (int a = 0; a < numGoals; ++a)
		{
			ATiltGameGoal currGoal = gameGoals[a];
			
			int x = currGoal.m_positionX;
			int y = currGoal.m_positionY;

			// Transparent goals drawn on the top canvas with alpha
			if (null != topCanvasWithAlpha3D)
				topCanvasWithAlpha3D.drawCircle (x + constantGoalRadius, y + constantGoalRadius, constantGoalRadius, clearPaint);
			
			// holeRect is reused for goal squares; goals get no gray disc, only their texture.
			holeRect.set (x, y, x + constantGoalWidth, y + constantGoalWidth);

			if (null != previewBoardCanvas)
				previewBoardCanvas.drawBitmap (goalBitmap, null, holeRect, null);
			
			if (null != topCanvasNoAlpha2D)
				topCanvasNoAlpha2D.drawBitmap (goalBitmap, null, holeRect, null);
			if (null != topCanvasNoAlpha3D)
				topCanvasNoAlpha3D.drawBitmap (goalBitmap, null, holeRect, null);
			
			// Goal texture on the under-board
			if (null != bottomCanvas3D)
				bottomCanvas3D.drawBitmap (goalBitmap, null, holeRect, null);
			
			// If this is 2d mode, clip region based on the current goal
			if (GameWorldImageData.GAMEPLAY_2D_MODE == dataMode)
			{
				tempPath.reset();
				
				tempPath.addCircle (x * widthRatio + scaledGoalRadius,
					y * heightRatio + scaledGoalRadius,
					scaledGoalRadius * 0.97f,
					Path.Direction.CCW);

				scratchRegion.setPath (tempPath, shadowRegion);
				shadowRegion.op (scratchRegion, Region.Op.DIFFERENCE);
				
				underBoardRegion.op (scratchRegion, Region.Op.UNION);
			}
		}
		
		// Draw the wall shadows
		if (null != previewBoardCanvas)
			previewBoardCanvas.drawPath (shadowPath, m_wallShadowPaint);
		// Shadows are painted after holes and goals, so a shadow crossing one is drawn over it on
		// each board.
		if (null != topCanvasNoAlpha2D)
			topCanvasNoAlpha2D.drawPath (shadowPath, m_wallShadowPaint);
		if (null != topCanvasWithAlpha3D)
			topCanvasWithAlpha3D.drawPath (shadowPath, m_wallShadowPaint);
		if (null != topCanvasNoAlpha3D)
			topCanvasNoAlpha3D.drawPath (shadowPath, m_wallShadowPaint);
		
		// Wall textures are painted only for preview and 2D; in 3D the walls exist as geometry
		// built by loadVertexData.
		if (null != previewBoardCanvas || null != topCanvasNoAlpha2D)
		{
			// Small decode cache keyed by resource id, up to 256 entries, so textures shared
			// between rows are decoded once and recycled together at the end.
			Bitmap[] textureBitmaps = new Bitmap[256];
			int[] textureResources = new int[256];
			int numTextureBitmaps = 0;
			
			Rect srcTextureRect = new Rect (0, 0, 0, 0);
			Rect destPieceRect = new Rect (0, 0, 0, 0);
			
			final float DENSITY = context.getResources().getDisplayMetrics().density;

			for (int a = 0, aEnd = gameWalls.length; a < aEnd; ++a)
			{
				Bitmap textureBitmap = null;
				ATiltTexture wallTexture = gameTextures[gameWalls[a][0].m_frontTextureId];
				int textureResource = wallTexture.m_resourceId;
				// Tile size in screen pixels: a 32-wide texture at density 1.5 repeats every 48
				// pixels.
				int tileWidth = (int)(wallTexture.m_width * DENSITY);
				int tileHeight = (int)(wallTexture.m_height * DENSITY);
				
				for (int i = 0; i < numTextureBitmaps; ++i)
				{
					if (textureResources[i] == textureResource)
					{
						textureBitmap = textureBitmaps[i];
						break;
					}
				}
				
				if (null == textureBitmap)
				{
					textureBitmap = BitmapFactory.decodeResource (context.getResources(), textureResource);
					textureBitmaps[numTextureBitmaps] = textureBitmap;
					textureResources[numTextureBitmaps] = textureResource;
					++numTextureBitmaps;
				}
				
				for (int wall = 0, wallEnd = gameWalls[a].length; wall < wallEnd; ++wall)
				{
					ATiltGameWall currGameWall = gameWalls[a][wall];
					
					// Get the ending coordinates of the board piece
					int finalX = currGameWall.m_positionX + currGameWall.m_width;
					int finalY = currGameWall.m_positionY + currGameWall.m_height;
					
					// Draw the repeating texture
					for (int x = currGameWall.m_positionX; x < finalX; x += tileWidth)
					{
						for (int y = currGameWall.m_positionY; y < finalY; y += tileHeight)
						{
							// The last tile in a row or column is cut short: a 100-wide wall with
							// 48-pixel tiles draws widths 48, 48 and 4, each taken from the
							// texture's top-left corner.
							srcTextureRect.set (0,
								0,
								Math.min (tileWidth, finalX - x),
								Math.min (tileHeight, finalY - y));
							destPieceRect.set (x,
								y,
								srcTextureRect.width() + x,
								srcTextureRect.height() + y);
							
							if (null != previewBoardCanvas)
								previewBoardCanvas.drawBitmap (textureBitmap, srcTextureRect, destPieceRect, null);
							if (null != topCanvasNoAlpha2D)
								topCanvasNoAlpha2D.drawBitmap (textureBitmap, srcTextureRect, destPieceRect, null);
						}
					}
				}
			}
			
			ATiltRotationGroup[] rotationGroups = m_rotationGroups;
			if (null != previewBoardCanvas)
			{
				for (int a = 0, aEnd = m_rotationGroups.length; a < aEnd; ++a)
				{
					ATiltRotationGroup group = rotationGroups[a];
					ATiltGameWall[] groupWalls = group.m_gameWalls;
					
					// save and restore bracket the rotation so it affects only this group's
					// drawing; both branches below restore.
					previewBoardCanvas.save();
					// Rotate the canvas to the group's starting angle around its rotation center
					previewBoardCanvas.rotate (-group.m_startingAngle, group.m_rotationCenterX, group.m_rotationCenterY);
					
					// Shadow for the rotated group
					shadowPath.reset();
					for (int wall = 0, wallEnd = groupWalls.length; wall < wallEnd; ++wall)
					{
						ATiltGameWall currGameWall = groupWalls[wall];
						
						int offsetX = currGameWall.m_positionX;
						int offsetY = currGameWall.m_positionY;
						
						shadowPath.addRect (offsetX + SHADOW_OFFSET_X,
							offsetY + SHADOW_OFFSET_Y,
							(offsetX + SHADOW_OFFSET_X) + (currGameWall.m_width + SHADOW_EXTENT_X),
							(offsetY + SHADOW_OFFSET_Y) + (currGameWall.m_height + SHADOW_EXTENT_Y),
							Path.Direction.CCW);
					}
					previewBoardCanvas.drawPath (shadowPath, m_wallShadowPaint);
	
					Bitmap textureBitmap = null;
					ATiltTexture wallTexture = gameTextures[groupWalls[0].m_frontTextureId];
					int textureResource = wallTexture.m_resourceId;
					
					for (int i = 0; i < numTextureBitmaps; ++i)
					{
						if (textureResources[i] == textureResource)
						{
							textureBitmap = textureBitmaps[i];
							break;
						}
					}
					
					if (null == textureBitmap)
					{
						textureBitmap = BitmapFactory.decodeResource (context.getResources(), textureResource);
						textureBitmaps[numTextureBitmaps] = textureBitmap;
						textureResources[numTextureBitmaps] = textureResource;
						++numTextureBitmaps;
					}
					
					// Get the ending coordinates of the board piece
					ATiltGameWall centerGameWall = groupWalls[0];
					// The centre wall stretches its whole texture over its rectangle instead of
					// tiling it.
					int finalX = centerGameWall.m_positionX + centerGameWall.m_width;
					int finalY = centerGameWall.m_positionY + centerGameWall.m_height;

					// The center piece texture is stretched over the whole piece
					srcTextureRect.set (0, 0, textureBitmap.getWidth(), textureBitmap.getHeight());
					destPieceRect.set (centerGameWall.m_positionX, centerGameWall.m_positionY, finalX, finalY);
					previewBoardCanvas.drawBitmap (textureBitmap, srcTextureRect, destPieceRect, null);
					
					// The remaining walls are tiled with the front texture of the second wall
					if (1 < groupWalls.length)
					{
						// Arms, walls 1 onward, all tile with the second wall's front texture.
						textureBitmap = null;
						ATiltTexture rotatorArmTexture = gameTextures[groupWalls[1].m_frontTextureId];
						textureResource = rotatorArmTexture.m_resourceId;
						int armTileWidth = (int)(rotatorArmTexture.m_width * DENSITY);
						int armTileHeight = (int)(rotatorArmTexture.m_height * DENSITY);

						for (int i = 0; i < numTextureBitmaps; ++i)
						{
							if (textureResources[i] == textureResource)
							{
								textureBitmap = textureBitmaps[i];
								break;
							}
						}

						if (null == textureBitmap)
						{
							textureBitmap = BitmapFactory.decodeResource (context.getResources(), textureResource);
							textureBitmaps[numTextureBitmaps] = textureBitmap;
							textureResources[numTextureBitmaps] = textureResource;
							++numTextureBitmaps;
						}
						
						// Draw the remainder of the rotating pieces with their common texture, one at a time 
						for (int wall = 1, wallEnd = groupWalls.length; wall < wallEnd; ++wall)
						{
							ATiltGameWall currGameWall = groupWalls[wall];
							
							// Get the ending coordinates of the board piece
							finalX = currGameWall.m_positionX + currGameWall.m_width;
							finalY = currGameWall.m_positionY + currGameWall.m_height;
							
							// Draw the repeating texture
							for (int x = currGameWall.m_positionX; x < finalX; x += armTileWidth)
							{
								for (int y = currGameWall.m_positionY; y < finalY; y += armTileHeight)
								{
									srcTextureRect.set (0,
										0,
										Math.min (armTileWidth, finalX - x),
										Math.min (armTileHeight, finalY - y));
									destPieceRect.set (x,
										y,
										srcTextureRect.width() + x,
										srcTextureRect.height() + y);
									
									previewBoardCanvas.drawBitmap (textureBitmap, srcTextureRect, destPieceRect, null);
								}
							}
						}
						
						previewBoardCanvas.restore();
					}
					else
					{
						previewBoardCanvas.restore();
					}
				}
			}
			
			// Rotated pieces only exist in pure 2D mode (dataMode == 1)
			if (null != topCanvasNoAlpha2D)
			{
				// 2D keeps each group as its own scaled bitmap plus a copy of its shadow path,
				// with clip objects shared by all groups.
				imageData.m_2DRotatingPieces = new Bitmap[m_rotationGroups.length];
				imageData.m_2DRotatingPiecePaths = new Path[m_rotationGroups.length];
				imageData.m_rotatingClipRegion = new Region();
				imageData.m_rotatingClipMatrix = new Matrix();
				imageData.m_rotatingClipPath = new Path();
				
				for (int a = 0, aEnd = m_rotationGroups.length; a < aEnd; ++a)
				{
					ATiltRotationGroup group = rotationGroups[a];
					ATiltGameWall[] groupWalls = group.m_gameWalls;
					
					// Get bounding rect with padding due to shadow offset, on a copy so that the
					// group's own rect does not grow with each load
					Rect boundingRect = new Rect (group.m_boundingRect);
					
					// Extend the bounding rect by the shadow offset and extent
					boundingRect.right += SHADOW_OFFSET_X + SHADOW_EXTENT_X;
					// Extra room for the shadow: 6 + 2 = 8 pixels to the right and 3 + 6 = 9
					// below.
					boundingRect.bottom += SHADOW_OFFSET_Y + SHADOW_EXTENT_Y;
					
					// Positions are drawn relative to the bounding rect
					int cartesianOffsetX = boundingRect.left;
					int cartesianOffsetY = boundingRect.top;
					
					// Temporary full-size bitmap. Walls are drawn relative to the padded
					// rectangle's top-left, then the result is scaled and this bitmap recycled.
					Bitmap tempBitmap = Bitmap.createBitmap (boundingRect.width(), boundingRect.height(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas (tempBitmap);
					
					// Draw fixed shadow for whole piece
					shadowPath.reset();
					for (int wall = 0, wallEnd = groupWalls.length; wall < wallEnd; ++wall)
					{
						ATiltGameWall currGameWall = groupWalls[wall];
						
						// Relative position: a wall at x 130 in a group rectangle starting at 100
						// is drawn at 30.
						int offsetX = currGameWall.m_positionX - cartesianOffsetX;
						int offsetY = currGameWall.m_positionY - cartesianOffsetY;
						
						shadowPath.addRect (offsetX + SHADOW_OFFSET_X,
							offsetY + SHADOW_OFFSET_Y,
							(offsetX + SHADOW_OFFSET_X) + (currGameWall.m_width + SHADOW_EXTENT_X),
							(offsetY + SHADOW_OFFSET_Y) + (currGameWall.m_height + SHADOW_EXTENT_Y),
							Path.Direction.CCW);
					}
					
					canvas.drawPath (shadowPath, m_wallShadowPaint);
					
					// Keep a copy of each group's shadow path
					imageData.m_2DRotatingPiecePaths[a] = new Path (shadowPath);
					
					Bitmap textureBitmap = null;
					ATiltTexture wallTexture = gameTextures[groupWalls[0].m_frontTextureId];
					int textureResource = wallTexture.m_resourceId;
					
					for (int i = 0; i < numTextureBitmaps; ++i)
					{
						if (textureResources[i] == textureResource)
						{
							textureBitmap = textureBitmaps[i];
							break;
						}
					}
					
					if (null == textureBitmap)
					{
						textureBitmap = BitmapFactory.decodeResource (context.getResources(), textureResource);
						textureBitmaps[numTextureBitmaps] = textureBitmap;
						textureResources[numTextureBitmaps] = textureResource;
						++numTextureBitmaps;
					}
					
					// Get the ending coordinates of the board piece
					ATiltGameWall centerGameWall = groupWalls[0];
					int cartesianCenterWallLeftX = centerGameWall.m_positionX - cartesianOffsetX;
					int cartesianCenterWallTopY = centerGameWall.m_positionY - cartesianOffsetY;
					int cartesianCenterWallRightX = cartesianCenterWallLeftX + centerGameWall.m_width;
					int cartesianCenterWallBottomY = cartesianCenterWallTopY + centerGameWall.m_height;

					// The center piece texture is stretched over the whole piece
					srcTextureRect.set (0, 0, textureBitmap.getWidth(), textureBitmap.getHeight());
					destPieceRect.set (cartesianCenterWallLeftX, cartesianCenterWallTopY, cartesianCenterWallRightX, cartesianCenterWallBottomY);
					canvas.drawBitmap (textureBitmap, srcTextureRect, destPieceRect, null);
					
					// The remaining walls are tiled with the front texture of the second wall
					if (1 < groupWalls.length)
					{
						textureBitmap = null;
						ATiltTexture rotatorArmTexture = gameTextures[groupWalls[1].m_frontTextureId];
						textureResource = rotatorArmTexture.m_resourceId;
						int armTileWidth = (int)(rotatorArmTexture.m_width * DENSITY);
						int armTileHeight = (int)(rotatorArmTexture.m_height * DENSITY);

						for (int i = 0; i < numTextureBitmaps; ++i)
						{
							if (textureResources[i] == textureResource)
							{
								textureBitmap = textureBitmaps[i];
								break;
							}
						}

						if (null == textureBitmap)
						{
							textureBitmap = BitmapFactory.decodeResource (context.getResources(), textureResource);
							textureBitmaps[numTextureBitmaps] = textureBitmap;
							textureResources[numTextureBitmaps] = textureResource;
							++numTextureBitmaps;
						}
						
						// Draw the remainder of the rotating pieces with their common texture, one at a time 
						for (int wall = 1, wallEnd = groupWalls.length; wall < wallEnd; ++wall)
						{
							ATiltGameWall currGameWall = groupWalls[wall];
							
							int cartesianLeftWallX = currGameWall.m_positionX - cartesianOffsetX;
							int cartesianTopWallY = currGameWall.m_positionY - cartesianOffsetY;
							
							// Get the ending coordinates of the board piece
							int cartesianRightWallX = cartesianLeftWallX + currGameWall.m_width;
							int cartesianBottomWallY = cartesianTopWallY + currGameWall.m_height;
							
							// Draw the repeating texture
							for (int x = cartesianLeftWallX; x < cartesianRightWallX; x += armTileWidth)
							{
								for (int y = cartesianTopWallY; y < cartesianBottomWallY; y += armTileHeight)
								{
									srcTextureRect.set (0,
										0,
										Math.min (armTileWidth, cartesianRightWallX - x),
										Math.min (armTileHeight, cartesianBottomWallY - y));
									destPieceRect.set (x,
										y,
										srcTextureRect.width() + x,
										srcTextureRect.height() + y);
									
									canvas.drawBitmap (textureBitmap, srcTextureRect, destPieceRect, null);
								}
							}
						}
						
						// Scale bitmap to the display size
						final float finalScaledWidth = boundingRect.width() * widthRatio;
						final float finalScaledHeight = boundingRect.height() * heightRatio;
						// Scaled copy at display size, truncated: a 68-pixel rectangle at ratio
						// 1.5 becomes 102.
						imageData.m_2DRotatingPieces[a] = Bitmap.createScaledBitmap (tempBitmap, (int)finalScaledWidth, (int)finalScaledHeight, true);
						tempBitmap.recycle();
					}
					else
					{
						// Scale bitmap to the display size
						final float finalScaledWidth = boundingRect.width() * widthRatio;
						final float finalScaledHeight = boundingRect.height() * heightRatio;
						imageData.m_2DRotatingPieces[a] = Bitmap.createScaledBitmap (tempBitmap, (int)finalScaledWidth, (int)finalScaledHeight, true);
						tempBitmap.recycle();
					}
				}
				
			}
			
			// Frees every decoded wall texture in the cache; only the preview and 2D bitmaps drawn
			// from them remain.
			for (int a = 0; a < numTextureBitmaps; ++a)
			{
				textureBitmaps[a].recycle();
			}
		}
		
		final int cartesianBallLeftX = gameBall.m_positionX;
		final int cartesianBallTopY = gameBall.m_positionY;
		
		// backgroundRect is reused as the ball's square at its current pixel position.
		backgroundRect.set (cartesianBallLeftX,  // Actually the ball rect
			cartesianBallTopY,
			cartesianBallLeftX + constantBallWidth,
			cartesianBallTopY + constantBallWidth);
		// The ball is only drawn onto the preview
		if (null != previewBoardCanvas)
			previewBoardCanvas.drawBitmap (ballBitmap, null, backgroundRect, null);
			
		// 2D and 3D keep ballBitmap in imageData. In 2D it is replaced by a scaled copy and
		// recycled further down, unless the scale is 1.
		if (GameWorldImageData.PREVIEW_MODE == dataMode)  // Standalone ball
		{
			ballBitmap.recycle();
		}
		
		// Board, hole and goal bitmaps have been drawn onto the canvases and are no longer needed.
		boardBitmap.recycle();
		
		if (null != holeBitmap)
			holeBitmap.recycle();
		if (null != goalBitmap)
			goalBitmap.recycle();

		// Draw ball shadow as a reusable bitmap with generically pre-set paint
		if (null != ballShadowCanvas)
			ballShadowCanvas.drawCircle (constantBallShadowRadius,
				constantBallShadowRadius,
				constantBallShadowRadius,
				m_ballShadowPaint);
		
		// Used for drawing wall shadow with 3D board only
		if (null != wallShadowCanvas)
			wallShadowCanvas.drawRect (0, 0, 64, 64, m_wallShadowPaint);
		
		// 2D mode: store the clip regions and scale the bitmaps
		if (GameWorldImageData.GAMEPLAY_2D_MODE == dataMode)
		{
			// Regions were built in display pixels; the board and ball below are scaled by the
			// same ratios to match them.
			imageData.m_shadowClipRegion = shadowRegion;
			imageData.m_wallClipRegion = wallRegion;
			imageData.m_underBoardClipRegion = underBoardRegion;
			
			Bitmap sourceBitmap;
			
			sourceBitmap = imageData.m_2DBoardNoAlpha;
			// 480x320 at a ratio of 1.5 becomes 720x480, and the unscaled board is then recycled.
			imageData.m_2DBoardNoAlpha = Bitmap.createScaledBitmap (sourceBitmap,
				(int)(sourceBitmap.getWidth() * widthRatio),
				(int)(sourceBitmap.getHeight() * heightRatio),
				true);
			sourceBitmap.recycle();
			
			sourceBitmap = imageData.m_ballBitmap;
			// Ball width in display pixels, used for both the ball and its shadow.
			final int finalConstantBallWidth = (int)(constantBallWidth * widthRatio);
			final int finalConstantBallHeight = (int)(constantBallWidth * heightRatio);
			imageData.m_ballBitmap = Bitmap.createScaledBitmap (ballBitmap,
				finalConstantBallWidth,
				finalConstantBallHeight,
				true);
			// At a ratio of 1 the unscaled ball itself comes back, and it is kept.
			if (sourceBitmap != imageData.m_ballBitmap)
				sourceBitmap.recycle();
			
			sourceBitmap = imageData.m_ballShadowBitmap;
			// The 64x64 shadow is resized to the ball's scaled size.
			imageData.m_ballShadowBitmap = Bitmap.createScaledBitmap (sourceBitmap,
				finalConstantBallWidth,
				finalConstantBallHeight,
				true);
			sourceBitmap.recycle();
		}
				
		// Stored only after every bitmap and region is built.
		m_imageData = imageData;
	}

	/// Posts "Tap to Begin"
	public void showTapToBegin()
	{
		// Asks the activity to show the prompt, then sets the shared game-state flags.
		m_gameActivity.postTapToBegin();
		ATiltGameState.s_waitingToShowTapToBegin = false;
		ATiltGameState.s_tapToBeginShown = true;
		ATiltGameState.s_tapToBegin = true;
	}

	/// Advances the world state based on device-independent time
	public void advanceWorldState()
	{
		// Advances by wall-clock time since the last tick stored in ATiltGameState; a difference
		// of zero changes nothing.
		long currTime = System.currentTimeMillis();
		long diffTime = currTime - ATiltGameState.s_lastTickTime;

		if (0 != diffTime)
		{
			
			long worldTimeElapsedBefore = ATiltGameState.s_worldTimeElapsed;
			ATiltGameState.s_lastTickTime = currTime;
			ATiltGameState.s_worldTimeElapsed += diffTime;
			
			// Restart fires only on the tick that crosses s_levelRestartTime, and not once the
			// level is complete: elapsed 2990, a 20 ms tick and restart time 3000 reset the world
			// instead of stepping.
			if (worldTimeElapsedBefore < ATiltGameState.s_levelRestartTime && ATiltGameState.s_worldTimeElapsed >= ATiltGameState.s_levelRestartTime
				&& !ATiltGameState.s_levelComplete)
			{
				resetWorld();
			}
			else
			{
				// m_gameClock counts only stepped milliseconds and is zeroed by resetWorld.
				m_gameClock += diffTime;
				
				
				// Calibration
				float gravityX = ATiltGameActivity.s_gravityX - ATiltGameActivity.s_calibrationX;
				// Tilt minus the calibration offsets, then optional inversion, then optional swap:
				// with X 2, Y -1 and swap on, setGravity receives (-1, 2).
				float gravityY = ATiltGameActivity.s_gravityY - ATiltGameActivity.s_calibrationY;
				
				// Inversion
				if (ATiltGameActivity.s_invertXAxis)
				{
					gravityX = -gravityX;
				}
				if (ATiltGameActivity.s_invertYAxis)
				{
					gravityY = -gravityY;
				}

				if (!ATiltGameActivity.s_swapXYAxes)
				{
					setGravity (gravityX, gravityY);
				}
				else
				{
					setGravity (gravityY, gravityX);
				}
				
				// Steps the native world by the whole difference, then copies the ball's fixed
				// position back.
				jniStep (diffTime);
				m_gameBall.m_fixedPositionX = jniGetBallPositionX();
				m_gameBall.m_fixedPositionY = jniGetBallPositionY();
			}
		}
	}
	
	public void resetWorld()
	{
		// Holds the same lock as recycleImageData.
		synchronized (this)
		{
			m_ballFixedScalingFactor = FIXED_MULTIPLIER;
			
			// Gravity stays zero until the next advanceWorldState sets it again.
			jniSetGravity (0.0f, 0.0f);

			ATiltGameBall gameBall = m_gameBall;
			// The stored start is the top-left corner; adding the radius gives the centre used for
			// the physics ball.
			int startingPositionX = gameBall.m_fixedStartingPositionX + gameBall.m_fixedRadius;
			int startingPositionY = gameBall.m_fixedStartingPositionY + gameBall.m_fixedRadius;
			gameBall.m_fixedPositionX = startingPositionX;
			gameBall.m_fixedPositionY = startingPositionY;
			
			// Reset the ball by destroying it and adding it back at its starting position
			jniDestroyBall();
			// Re-added with its own id, full radius and both flags false, which also replaces the
			// smaller under-board ball.
			jniAddBall (gameBall.m_id,
				startingPositionX,
				startingPositionY,
				gameBall.m_fixedRadius,
				gameBall.m_density,
				gameBall.m_restitution,
				gameBall.m_damping,
				false,
				false);
			
			// Rotators, physics clock and touched-wall flag are reset with the ball, so a
			// restarted level begins at zero time with no wall touch recorded.
			jniResetRotationGroups();
			jniResetPhysicsClock();
			jniResetTouchedWall();
			
			m_ballIsUnderBoard = false;
			m_gameClock = 0;
		}
	}

	/// Destroy Box2D constructs
	public void destroyBox2DWorld()
	{
		// Ball first, then the world.
		jniDestroyBall();
		jniDestroyWorld();
	}

	/// Recycle image data for current level
	public void recycleImageData()
	{
		// Lock shared with resetWorld; afterwards m_imageData is null until loadImageData runs
		// again.
		synchronized (this) 
		{
			if (null != m_imageData)
			{
				m_imageData.recycleAllBitmaps();
				m_imageData = null;
			}
		}
	}
	
	/// Retrieves the millisecond count of physics that has been completed
	public long getPhysicsClock()
	{
		// Scales the native clock by 1000 and rounds to milliseconds: 2.5 becomes 2500.
		return Math.round (jniGetPhysicsClock() * 1000.0f);
	}
	
	/// Callbacks from physics simulation ///
	
	/// Sets the display scaling factor
	public void jniCallback_setBallScalingFactor (int fixed_scalingFactor)
	{
		// 16.16 scale for drawing the ball; resetWorld restores 65536, full size.
		m_ballFixedScalingFactor = fixed_scalingFactor;
	}
	
	/// Called when the ball drops under the board through a hole or goal
	public void jniCallback_ballUnderBoard (int pieceType)
	{
		// Rebuilds the ball smaller and flagged as under the board, keeping its position and
		// velocity, then reports the result with the physics time.
		m_ballIsUnderBoard = true;
		
		// Preserve old ball data
		int currFixedPositionX = jniGetBallPositionX();
		int currFixedPositionY = jniGetBallPositionY();
		int currFixedVelocityX = jniGetBallVelocityX();
		int currFixedVelocityY = jniGetBallVelocityY();

		ATiltGameBall gameBall = m_gameBall;
		// A radius of 10 << 16 (655360) becomes 557056 at 0.85.
		int smallerRadius = (int)(gameBall.m_fixedRadius * UNDER_BOARD_BALL_SIZE);

		// Destroy and rebuild the ball at a smaller size, flagged as under the board
		jniDestroyBall();
		jniAddBall (0,
			currFixedPositionX,
			currFixedPositionY,
			smallerRadius,
			gameBall.m_density,
			gameBall.m_restitution,
			gameBall.m_damping,
			false,
			true);

		// Preserve velocity
		jniSetBallVelocity (currFixedVelocityX, currFixedVelocityY);
		
		// Transmit to game activity with physics clock time (milliseconds)
		long physicsTime = getPhysicsClock();
		// Goal means level complete with the touched-wall flag; every other piece type means
		// failure.
		if (PIECE_TYPE_GOAL == pieceType)
		{
			boolean bTouchedWall = jniGetTouchedWall();
			m_gameActivity.levelComplete (physicsTime, bTouchedWall);
		}
		else
		{
			m_gameActivity.levelFailed (physicsTime);
		}
	}
	
	/// Updates the ball's position
	public void jniCallback_updateBallPosition (int x, int y)
	{
		// Set directly from native code; advanceWorldState also copies the position after each
		// step.
		ATiltGameBall ball = m_gameBall;
		ball.m_fixedPositionX = x;
		ball.m_fixedPositionY = y;
	}
	
	/// Updates the angles of up to eight rotation groups, starting at the given id
	public void jniCallback_updateRotationGroupAngles (int numGroups, int startingId, int angle_0, int angle_1, int angle_2, int angle_3, int angle_4, int angle_5, int angle_6, int angle_7)
	{
		// Writes numGroups consecutive groups starting at startingId; numGroups runs from 1 to 8.
		// For example, 3 from id 8 sets groups 8, 9 and 10 from angle_0 to angle_2. The first angle is
		// written before any count check.
		int currId = startingId;
		m_rotationGroups[currId++].m_fixedAngle = angle_0;
		if (1 == numGroups) return;
		
		m_rotationGroups[currId++].m_fixedAngle = angle_1;
		if (2 == numGroups) return;

		m_rotationGroups[currId++].m_fixedAngle = angle_2;
		if (3 == numGroups) return;

		m_rotationGroups[currId++].m_fixedAngle = angle_3;
		if (4 == numGroups) return;

		m_rotationGroups[currId++].m_fixedAngle = angle_4;
		if (5 == numGroups) return;

		m_rotationGroups[currId++].m_fixedAngle = angle_5;
		if (6 == numGroups) return;

		m_rotationGroups[currId++].m_fixedAngle = angle_6;
		if (7 == numGroups) return;

		m_rotationGroups[currId++].m_fixedAngle = angle_7;
	}

	/// Vibrates the phone on wall contact
	public void jniCallback_impulseContact (float fixed_impulse)
	{
		// Wall impulses vibrate with the second argument true, hole impulses below with false.
		m_gameActivity.vibratePhone (fixed_impulse, true);
	}

	/// Vibrates the phone on hole contact
	public void jniCallback_impulseHole (float fixed_impulse)
	{
		m_gameActivity.vibratePhone (fixed_impulse, false);
	}

	/// Utilities ///
	
	/// <summary>
	/// Sets the ball's position
	/// </summary>
	/// <param name="fixed_positionX">X-position inside board</param>
	/// <param name="fixed_positionY">Y-position inside board</param>
	public void setBallPosition (int fixed_positionX, int fixed_positionY)
	{
		jniSetBallPosition (fixed_positionX, fixed_positionY);
	}

	/// <summary>
	/// Sets the ball's velocity
	/// </summary>
	/// <param name="fixed_xVelocity">X-velocity (0 is stopped)</param>
	/// <param name="fixed_yVelocity">Y-velocity (0 is stopped)</param>
	public void setBallVelocity (int fixed_xVelocity, int fixed_yVelocity)
	{
		// Y is negated before it reaches the native world, so +5 is passed as -5; X passes
		// unchanged.
		jniSetBallVelocity (fixed_xVelocity, -fixed_yVelocity );
	}

	public void setGravity (float x, float y)
	{
		// Raw readings are stored first, then negated, multiplied by s_gravityMultiplier and
		// clamped to plus or minus MAX_GRAVITY per axis. With multiplier 6, a reading of 3.0 gives
		// -18 and -7 gives 42, clamped to 30.
		s_gravityX = x;
		s_gravityY = y;
		x = -x * s_gravityMultiplier;
		y = -y * s_gravityMultiplier;
		if (x > MAX_GRAVITY)
			x = MAX_GRAVITY;
		else if (x < -MAX_GRAVITY)
			x = -MAX_GRAVITY;
		if (y > MAX_GRAVITY)
			y = MAX_GRAVITY;
		else if (y < -MAX_GRAVITY)
			y = -MAX_GRAVITY;
		jniSetGravity (x, y);
	}

	// NATIVE METHODS //
	
	private native void jniInitializeWorld (int width, int height, int ballDiameter, float timeStep, int velocityCap, int impulseThreshold, int velocityIterations, int positionIterations, int numRotationGroups);

	/**
	 * The last two flags are false at start and on reset; isUnderBoard is true only when
	 * jniCallback_ballUnderBoard adds the ball.
	 */
	private native void jniAddBall (int id, int x, int y, int radius, float density, float restitution, float damping, boolean fixed, boolean isUnderBoard);
	private native void jniAddWall (int id, int positionX, int positionY, int width, int height, boolean isBorder);
	private native void jniAddHole (int id, int positionX, int positionY, int radius);
	private native void jniAddGoal (int id, int positionX, int positionY, int radius);
	private native void jniAddRotationGroup (int id, int rotationCenterX, int rotationCenterY, float angularVelocity, float startingAngle, int numSteps, boolean repeatSteps);
	private native void jniAddWallToRotationGroup (int wallId, int groupId, int positionX, int positionY, int width, int height);
		
	private native void jniSetRotationPatternStep (int groupId, int stepIndex, float velocity, float degrees, float duration);
	
	private native void jniDestroyBall();
	private native void jniDestroyWorld();
	
	/**
	 * Public, unlike most natives here; loadVertexData uses jniGetBoardHeight to flip wall Y.
	 */
	public native int jniGetBallPositionX();
	public native int jniGetBallPositionY();
	private native float jniGetPhysicsClock();
	private native void jniResetPhysicsClock();
	private native boolean jniGetTouchedWall();
	private native void jniResetTouchedWall();
	private native int jniGetBallVelocityX();
	private native int jniGetBallVelocityY();
	public native int jniGetBoardWidth();
	public native int jniGetBoardHeight();
	private native void jniSetBallPosition (int x, int y);
	private native void jniSetBallVelocity (int x, int y);
	private native void jniSetGravity (float x, float y);
	
	/**
	 * Takes milliseconds as a long; advanceWorldState passes the whole time since the last tick.
	 */
	private native void jniStep (long milliseconds);
	private native void jniResetRotationGroups();
	public native void jniSetTimeStep (float timeStep);
	
}
