/*
 * Draws a ball-and-board game scene with OpenGL ES 1.x in 16.16 fixed point, where 0x10000 is 1.0.
 * The scene is the board, rotating wall groups with their shadows, stationary wall pieces, and the
 * ball with its shadow, drawn above or below the board. GLSurfaceView calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame on its rendering thread, while loadGameWorld and
 * unloadGameWorld set or clear the world under a lock on this renderer. Whichever of the GL
 * context and the world arrives second triggers bindRendererToWorld, which uploads textures and,
 * when s_vboSupport allows, buffer objects. Each frame advances the world, builds a projection
 * that can lean with gravity, then draws from either buffer objects or client-side arrays.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * GL texture and buffer names held here belong to the context they were made in; each new surface
 * rebuilds them through onSurfaceCreated rather than reusing old names.
 */
class ATiltGameRenderer implements GLSurfaceView.Renderer {

    /**
     * Stored under the lock by onSurfaceCreated; while it is null, loadGameWorld records the world
     * but leaves binding to onSurfaceCreated.
     */
    public GL10 m_gl;
    public Context m_context;
    /**
     * Written outside the lock after loading or unloading finishes, so it can briefly lag behind
     * m_gameWorld.
     */
    public boolean m_worldLoaded;

    /**
     * Guarded by this renderer's monitor; onDrawFrame reads it once per frame into a local, so a
     * swap made mid-frame shows up on the next frame.
     */
    public ATiltGameWorld m_gameWorld;

    /** size of the board in fixed point units */
    private int m_worldWidth;
    /**
     * Used to mirror the ball's Y about the board height in onDrawFrame; zeroed by
     * unloadGameWorld.
     */
    private int m_worldHeight;
    
    /**
     * Negated in the modelview translate so the board's centre sits on the view axis.
     */
    private int m_worldHalfWidth;
    private int m_worldHalfHeight;
    
    /**
     * Set by updateCameraParameters in fixed point: the half extents describe the near-plane
     * window, and the board is placed at the far distance.
     */
    private int m_frustumHalfWidth;
    private int m_frustumHalfHeight;
    private int m_frustumZNear;
    private int m_frustumZFar;
    
    /**
     * A list of textures created by GL, one for each image
     */
    private int[] m_textureIds;
    /**
     * One vertex and one index buffer name per stationary-piece texture, made only on the buffer
     * object path; entry i is drawn with m_textureIds[i].
     */
    private int[] m_mapBufferIds;
    private int[] m_mapIndexIds;
    
    /**
     * Names for the board, shadow and ball textures, created in loadTextures and deleted together
     * in unbindRendererFromWorld.
     */
    private int m_boardTextureNoAlphaId;
    private int m_boardTextureWithAlphaId;
    private int m_ballShadowTextureId;
    private int m_wallShadowTextureId;
    private int m_ballTextureId;
    private int m_underBoardTextureId;
    
    /**
     * Buffer object names made by bindVertexBufferObjectsToWorld; they keep the default 0 until
     * first set.
     */
    private int m_boardBufferId;
    private int m_boardIndexId;
    private int m_ballBufferId;
    private int m_ballIndexId;
    
    /**
     * Created only when the world has at least one rotation group; onDrawFrame binds them
     * regardless, but with no groups it draws nothing from them.
     */
    private int m_rotatingWallDataBufferId;
    private int m_rotatingWallIndexBufferId;
    
    /** The number of fixed point values per vertex entry. */
    public static final int VALUES_PER_VERTEX_ENTRY = 3;
    
    /** The number of fixed point values per color entry. */
    public static final int VALUES_PER_COLOR_ENTRY = 4;
    
    /** The number of fixed point values per texture coordinate entry. */
    public static final int VALUES_PER_TEX_COORD_ENTRY = 2;
    
    /** The vertex pointer start offset of the VBO. */
    public static final int VERTEX_POINTER_OFFSET = 0;
    
    /** The color data start offset of the VBO, right after the 3 vertex ints. */
    public static final int COLOR_POINTER_OFFSET  = VERTEX_POINTER_OFFSET + 12;
    
    /** The texture coordinate start offset of the VBO, right after the 4 color ints. */
    public static final int TEX_COORD_POINTER_OFFSET = COLOR_POINTER_OFFSET + 16;

    /**
     * Height to width ratio of the viewport.
     */
    public static final float VIEWPORT_ASPECT_RATIO = 1.5f;
    
    /**
     * Decided for each new surface in onSurfaceCreated and read by binding, unbinding and drawing;
     * being static, it applies to every renderer instance.
     */
    public static boolean s_vboSupport;
    /**
     * True when GL_RENDERER names the PixelFlinger software renderer; it forces client arrays and
     * changes the X perspective factor in onDrawFrame.
     */
    public static boolean s_usingPixelflinger;
    /**
     * When true, onDrawFrame moves the frustum with gravity each frame.
     */
    public static boolean s_shiftingPerspective;
    
    /**
     * Read only by queryVertexBufferObjectSupport, so a change takes effect at the next surface
     * creation.
     */
    public static boolean s_userDisabledVBOs;
    
    /**
     * With no world set, onDrawFrame only clears the screen until loadGameWorld is called.
     */
    public ATiltGameRenderer(Context context)
    {
    	m_context = context;
    	m_worldLoaded = false;
    	m_gl = null;
    }
    
    /**
     * Takes effect on the next frame; the stored offsets keep their last values while it is off
     * and are the starting point when it is turned on again.
     */
    public static void setShiftingPerspective(boolean shiftingPerspective) {
    	s_shiftingPerspective = shiftingPerspective;
    }
    
    /**
     * A surface that is already set up keeps its mode; the new value is used when onSurfaceCreated
     * next decides VBO use.
     */
    public static void setUserDisabledVBOs(boolean userDisabledVBOs) {
    	s_userDisabledVBOs = userDisabledVBOs;
    }
    
    /**
     * Uploads a whole NIO buffer into a new buffer object for the given target with static-draw
     * usage and returns its name, leaving it bound. The byte size is capacity times bytesPerEntry,
     * so callers pass 4 for IntBuffer fixed-point data and 2 for ShortBuffer indices; an index
     * buffer of 6 shorts becomes 12 bytes. A GL error is logged, but the name is still returned,
     * so callers cannot tell that an upload failed.
     */
    private static int createGLHardwareBuffer(GL10 gl, Buffer src, int bytesPerEntry, int arrayType) {
    	// The cast needs a GL11 context; this is only reached through
    	// bindVertexBufferObjectsToWorld, which runs only when s_vboSupport is true.
    	GL11 gl11 = (GL11)gl;
        
		int[] buffer = new int[1];
		gl11.glGenBuffers(1, buffer, 0);
		int bufferId = buffer[0];
        gl11.glBindBuffer(arrayType, bufferId);
        gl11.glBufferData(arrayType, src.capacity() * bytesPerEntry, src, GL11.GL_STATIC_DRAW);
        
        // glGetError returns the oldest pending error, so a logged code may come from an earlier
        // GL call rather than this upload.
        int error = gl11.glGetError();
        if (error != GL10.GL_NO_ERROR) {
        	Log.e("aTilt", "OpenGL error creating vertex buffer: " + error);
        }
        
        return bufferId;
    }
    
    /**
     * Creates a 2D texture at mip level 0 from the bitmap and returns its name, leaving it bound.
     * Repeat wrapping lets coordinates beyond 0 to 1 tile, and linear filtering smooths scaling.
     * MODULATE multiplies each texel by the current color, which is how the glColor4x calls in
     * onDrawFrame shade wall faces. The bitmap may be recycled once this returns, as loadTextures
     * does.
     */
    public int generateTexture(GL10 gl, Bitmap bitmap) {
    	// Get an unused texture id
		int[] newTexture = new int[1];
		gl.glGenTextures(1, newTexture, 0);
		
		// bind it to our image
		gl.glBindTexture(GL10.GL_TEXTURE_2D, newTexture[0]);
		
		// now set some texture parameters
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        
        // construct a texture bitmap from the bitmap
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        
        return newTexture[0];
    }
    
    /**
     * Uploads the world's board, ball, rotating-wall and stationary-piece data into buffer objects
     * that onDrawFrame binds on the buffer object path. Vertex data uses 4-byte fixed-point
     * entries and indices use 2-byte shorts. It must run on the GL thread after the world has
     * built its 3D buffers.
     */
    private void bindVertexBufferObjectsToWorld(GL10 gl, ATiltGameWorld gameWorld) {
    	m_boardBufferId = createGLHardwareBuffer(gl, gameWorld.m_3DBoardDataBuffer, 4, GL11.GL_ARRAY_BUFFER);
    	m_boardIndexId = createGLHardwareBuffer(gl, gameWorld.m_3DBoardIndexBuffer, 2, GL11.GL_ELEMENT_ARRAY_BUFFER);
    	
    	m_ballBufferId = createGLHardwareBuffer(gl, gameWorld.m_3DBallDataBuffer, 4, GL11.GL_ARRAY_BUFFER);
    	m_ballIndexId = createGLHardwareBuffer(gl, gameWorld.m_3DBallIndexBuffer, 2, GL11.GL_ELEMENT_ARRAY_BUFFER);
    	
    	// Without rotation groups the rotating-wall buffers are not created.
    	if (gameWorld.m_rotationGroups.length > 0) {
	        m_rotatingWallDataBufferId = createGLHardwareBuffer(gl, gameWorld.m_3DRotatingWallDataBuffer, 4, GL11.GL_ARRAY_BUFFER);
	        m_rotatingWallIndexBufferId = createGLHardwareBuffer(gl, gameWorld.m_3DRotatingWallIndexBuffer, 2, GL11.GL_ELEMENT_ARRAY_BUFFER);
    	}
        
        // now bind all of our stationary pieces
        int numTextures = gameWorld.m_3DNumStationaryPieceTextures;
        IntBuffer[] vertexBuffer = gameWorld.m_3DPieceDataBuffer;
        ShortBuffer[] indexBuffer = gameWorld.m_3DPieceIndexBuffer;
        
        // Sized by the stationary texture count; onDrawFrame loops over the same count, so buffer
        // index i lines up with texture index i.
        m_mapBufferIds = new int[numTextures];
        m_mapIndexIds = new int[numTextures];
        
        for (int counter = 0; counter < numTextures; counter++) {
        	// Ensure the buffers are at the starting position.
        	vertexBuffer[counter].position(0);
        	indexBuffer[counter].position(0);
        	
        	m_mapBufferIds[counter] = createGLHardwareBuffer(gl, vertexBuffer[counter], 4, GL11.GL_ARRAY_BUFFER);
        	m_mapIndexIds[counter] = createGLHardwareBuffer(gl, indexBuffer[counter], 2, GL11.GL_ELEMENT_ARRAY_BUFFER);
        }
    }
    
    /**
     * Asks the world for its 3D image set and turns the six fixed bitmaps into textures, then
     * frees them through recycleImageData. Next it decodes, uploads and recycles one bitmap per
     * piece texture from its resource id. m_textureIds follows the order of
     * gameWorld.m_gameTextures, so face texture ids used while drawing index straight into it. The
     * static-piece loop pairs index i with m_textureIds[i].
     */
    public void loadTextures(GL10 gl, ATiltGameWorld gameWorld) {
    	ATiltTexture[] mapTextures = gameWorld.m_gameTextures;
    	gameWorld.loadImageData(GameWorldImageData.GAMEPLAY_3D_MODE, m_context);
    	
    	m_boardTextureNoAlphaId = generateTexture(gl, gameWorld.m_imageData.m_3DBoardNoAlpha);
    	m_boardTextureWithAlphaId = generateTexture(gl, gameWorld.m_imageData.m_3DBoardWithAlpha);
    	m_underBoardTextureId = generateTexture(gl, gameWorld.m_imageData.m_3DUnderBoard);
    	
    	m_ballTextureId = generateTexture(gl, gameWorld.m_imageData.m_ballBitmap);
    	m_ballShadowTextureId = generateTexture(gl, gameWorld.m_imageData.m_ballShadowBitmap);
    	m_wallShadowTextureId = generateTexture(gl, gameWorld.m_imageData.m_wallShadowBitmap);

    	// GL keeps its own copy after upload, so the six bitmaps are released here; both callers
    	// in this class pass m_gameWorld as gameWorld.
    	m_gameWorld.recycleImageData();

        int imageLen = gameWorld.m_3DNumPieceTextures;
        m_textureIds = new int[imageLen];
		for (int index = 0; index < imageLen; index++) {
        	// Each piece bitmap is recycled right after upload, so at most one of them is held at
        	// a time.
        	Bitmap mapImage = ATiltUtility.readBitmapFromResourceId(m_context, mapTextures[index].m_resourceId);
        
	        // generate our texture
            m_textureIds[index] = generateTexture(gl, mapImage);

        	mapImage.recycle();
        }
    }
    
    /**
     * Decides whether to use buffer objects. Listed device models and the user setting turn them
     * off outright; otherwise a GL version of 1.1 or higher counts as support, and failing that
     * the extension list is searched. For example, "OpenGL ES-CM 1.1" yields the number text
     * "1.1", major 1 and minor 1, and returns true. "OpenGL ES-CM 1.0" gives minor 0 and falls
     * through to the extension scan.
     */
    public boolean queryVertexBufferObjectSupport(GL10 gl) {
    	// These devices do not support VBO, ever.
    	String modelNumber = Build.MODEL;
    	// These models return false before the user setting or any GL string is consulted; the
    	// last test matches anywhere in the model name.
    	if (modelNumber.equals("MB200") ||
    		modelNumber.equals("MB220") ||
    		modelNumber.contains("Behold")) {
    		return false;
    	}
    	
    	// If user has disabled it, that's all we need to know.
    	if (s_userDisabledVBOs)
    		return false;
    	
    	// If the user's GL version supports 1.1, then it must have VBO.
    	String versionString = gl.glGetString(GL10.GL_VERSION);
    	String numberOnlyString = null;
    	int numberBegin = -1;
    	int numberEnd = -1;
    	int len = versionString.length();
    	// Finds the first run of digits and dots: numberBegin marks the first digit, and numberEnd
    	// marks the first later character that is neither. If the string ends inside the run,
    	// numberEnd stays -1 and the substring runs to the end.
    	for (int i = 0; i < len; i++) {
    		char current = versionString.charAt(i);
    		if (-1 == numberBegin) {
    			if (Character.isDigit(current)) {
    				numberBegin = i;
    			}
    		} else if (-1 == numberEnd) {
    			if ((current != '.') && !Character.isDigit(current)) {
    				numberEnd = i;
    				break;
    			}
    		}
    	}
    	
    	// With no digit anywhere, numberOnlyString stays null and only the extension scan can
    	// return true.
    	if (-1 != numberBegin) {
    		if (-1 != numberEnd) {
    			numberOnlyString = versionString.substring(numberBegin, numberEnd);
    		} else {
    			numberOnlyString = versionString.substring(numberBegin);
    		}
    	}
    	
    	if (null != numberOnlyString) {
    		int major = 0, minor = 0;
    		
    		// A run without a dot makes indexOf return -1, so substring throws. A run such as
    		// "1.1.2" parses major 1 but fails on "1.2". The exception is swallowed and values
    		// parsed so far are kept, so that case ends with major 1 and minor 0 and goes on to
    		// the extension scan.
    		try {
    			// 1.1 and up is good.
    			int dotPos = numberOnlyString.indexOf(".");
    			major = Integer.parseInt(numberOnlyString.substring(0, dotPos));
    			minor = Integer.parseInt(numberOnlyString.substring(dotPos+1));
    		} catch (Exception e) {
    		}
    		
    		// Any major version above 1 passes without looking at minor.
    		if (major > 1)
    			return true;
    		if (1 == major && minor >= 1)
    			return true;
    	}
    	
    	// Fallback detect the hard way.
    	String extensionsString = gl.glGetString(GL10.GL_EXTENSIONS);
    	// Names are split on single spaces; any name ending in vertex_buffer_object counts,
    	// whatever its prefix.
    	String extensionsArray[] = extensionsString.split(" ");
    	int numExtensions = extensionsArray.length;
    	int extnIndex;
    	for (extnIndex = 0; extnIndex < numExtensions; extnIndex++) {
    		if (extensionsArray[extnIndex].endsWith("vertex_buffer_object")) {
    			return true;
    		}
    	}
    	
    	// Could not find the extension.
    	return false;
    }
    
    /**
     * Creates the GL resources for a world. It is called under the renderer lock from
     * onSurfaceCreated or loadGameWorld, whichever finds both a context and a world. Textures are
     * always made, but buffer objects only when s_vboSupport is true, so this must follow the VBO
     * decision in onSurfaceCreated.
     */
    public void bindRendererToWorld(GL10 gl, ATiltGameWorld gameWorld) {
    	// Load all textures needed when displaying the world.
    	loadTextures(gl, gameWorld);
    	
        // Check & bind OpenGL VBOs.
        if (s_vboSupport) {
            bindVertexBufferObjectsToWorld(gl, gameWorld);
        }
    }
    
    /**
     * Deletes what bindRendererToWorld created and then binds 0 to the texture and buffer targets,
     * so no deleted name stays bound. It takes the buffer path from the current s_vboSupport,
     * which has to match the value used at bind time, and it needs m_textureIds and the map arrays
     * to exist.
     */
    public void unbindRendererFromWorld(GL10 gl, ATiltGameWorld gameWorld) {
    	// Free texture memory.
		gl.glDeleteTextures(m_textureIds.length, m_textureIds, 0);
		// The six fixed texture names are listed here explicitly, and the count passed must equal
		// the array length.
		gl.glDeleteTextures(6, new int[] {m_boardTextureNoAlphaId, m_boardTextureWithAlphaId,
								m_underBoardTextureId, m_ballShadowTextureId,
								m_ballTextureId, m_wallShadowTextureId}, 0);
    	gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    	
    	if (s_vboSupport) {
	        // Free the vertex buffer objects.
	    	GL11 gl11 = (GL11)gl;
	    	
	    	gl11.glDeleteBuffers(m_mapBufferIds.length, m_mapBufferIds, 0);
	    	gl11.glDeleteBuffers(m_mapIndexIds.length, m_mapIndexIds, 0);
	    	
	    	// The rotating-wall names are included even for worlds without groups; glDeleteBuffers
	    	// silently ignores 0 and names that are not buffers.
	    	gl11.glDeleteBuffers(6, new int[] {m_boardBufferId, m_boardIndexId, m_ballBufferId,
	    			m_ballIndexId, m_rotatingWallDataBufferId, m_rotatingWallIndexBufferId}, 0);
	    	
	        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
	        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    	}
    }
    
    /**
     * Shows the software-rendering advice screen at most once, as recorded in the
     * "ApplicationInfo" preferences. The flag is written before the conditions are tested, so if
     * the first run uses hardware rendering with partial redraws off, the screen is never shown
     * later even if those conditions change. It reads s_usingPixelflinger, so onSurfaceCreated
     * sets that first.
     */
    public void checkFor2DMode() {
    	// Check if we've already shown the 2d optimization popup.
    	SharedPreferences prefs = m_context.getSharedPreferences("ApplicationInfo", Context.MODE_PRIVATE);
    	boolean has2dWarningBeenShown = prefs.getBoolean("Canvas2DTweaksShown", false);
    	if (!has2dWarningBeenShown) {
    		// Display this info the first time the game starts up only,
    		// and they shouldn't need to get warned again the next time.
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putBoolean("Canvas2DTweaksShown", true);
	    	editor.commit();
	    	
	        // Display popup to enable the 2D tweaks, if pixelflinger, or
	    	// set to use partial redraws is enabled.
	    	boolean usePartialRedraws = m_context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("usePartialRedrawsEnabled", false);
	    	if (usePartialRedraws || s_usingPixelflinger) {
		        Intent i = new Intent(m_context, ATiltSoftwareRenderWarningActivity.class);
		        m_context.startActivity(i);
	    	}
    	}
    }
    
    /**
     * Runs on the GL thread whenever a new EGL context is made, which also discards all earlier
     * textures and buffers. It detects the software renderer, decides VBO use and sets fixed
     * pipeline state. If a world is already loaded, it rebuilds that world's GL resources.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	// Check if we're rendering with the Pixelflinger software renderer.
    	String glRenderString = gl.glGetString(GL10.GL_RENDERER);
    	if (glRenderString.startsWith("Android PixelFlinger")) {
    		s_usingPixelflinger = true;
    	} else {
    		s_usingPixelflinger = false;
    	}
    	
    	// Display the 2D warning popup.
    	checkFor2DMode();
    	
    	// VBOs are never used with Pixelflinger.
    	if (s_usingPixelflinger) {
    		s_vboSupport = false;
    	} else {
    		s_vboSupport = queryVertexBufferObjectSupport(gl);
    	}
    	
    	// The lock pairs with loadGameWorld. Either this block sees the world and binds it, or
    	// loadGameWorld later sees m_gl set and binds it, so the world is bound in both orderings.
    	synchronized(this) {
        	m_gl = gl;
	        // Cull backfaces
	        gl.glEnable(GL10.GL_CULL_FACE);
	        
	        gl.glEnable(GL10.GL_TEXTURE_2D); // Enable Texture Mapping
	
	        gl.glEnable(GL10.GL_DEPTH_TEST);
	        
	        // Enable vertices
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        
	        //Enable texture coord.
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        // Set the background color to black ( rgba ).
	        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f); 
	
	        // Front faces are wound counter-clockwise, as loadVertexData builds every face
	        gl.glFrontFace(GL10.GL_CCW);
	        gl.glCullFace(GL10.GL_BACK);
	        gl.glShadeModel(GL10.GL_SMOOTH);
	        
	        // enabling transparency
	        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	  
	        // Names from an earlier context are no longer valid, so an already loaded world is
	        // bound again here.
	        if (m_gameWorld != null) {
	    		bindRendererToWorld(gl, m_gameWorld);
	    	}
	        
	        // Disable dithering
	        gl.glDisable(GL10.GL_DITHER);
	        
	        // Use Fastest
	        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
    	}
    }
    
    /**
     * Tangent of a 22 degree half angle, about 0.404; updateCameraParameters divides by it to find
     * the distance at which a given half width fills the view.
     */
    public static final float FOV_TANGENT = (float)(Math.tan(Math.toRadians(22.0)));
    /**
     * Derives the frustum and the board distance from the board size and the border wall depth.
     * The board half extents are widened by tan(22°) times that depth so raised border walls stay
     * in view, then divided by 16 to give the near-plane window. zNear puts that window at the 22
     * degree half angle, and zFar does the same for the widened board, so zFar over zNear equals
     * the factor of 16 recorded in s_boardToFrustumRatio. It needs the half sizes already set.
     */
    public void updateCameraParameters() {
    	
		// Stays 0 when no template's first wall is a border, leaving the view unwidened.
		int wallDepth = 0;
    	for (int wallTemplateIndex = 0; wallTemplateIndex < m_gameWorld.m_gameWalls.length; wallTemplateIndex++) {
    		
    		// Only each template's first wall is examined, so every template must hold at least
    		// one wall; the first border found decides the depth.
    		ATiltGameWall wall = m_gameWorld.m_gameWalls[wallTemplateIndex][0];
            if (wall.m_isBorder) {
            	wallDepth = wall.m_fixedDepth;
            	break;
            }
    	}
    	
    	// Widen the visible area so the border walls fit in the view.
    	int frustumOffsetWidth = Math.round(FOV_TANGENT * (wallDepth));
        int virtualScreenWidth = m_worldHalfWidth + frustumOffsetWidth;
        // The height gets 1.5 times the width offset to match the viewport shape. In whole units,
        // a half width of 160 with offset 4 gives a virtual width of 164, a frustum half width of
        // about 10.25, zNear about 25.4 and zFar about 406, a ratio of 16.
        int virtualScreenHeight = m_worldHalfHeight + Math.round(frustumOffsetWidth * VIEWPORT_ASPECT_RATIO);
        
        int frustumHalfWidth = Math.round(virtualScreenWidth / 16f);
        int frustumHalfHeight = Math.round(virtualScreenHeight / 16f);
        
        int frustumZNear = Math.round(frustumHalfWidth / FOV_TANGENT);
        int frustumZFar = Math.round(virtualScreenWidth / FOV_TANGENT);
        
        s_boardToFrustumRatio = (float)virtualScreenWidth / frustumHalfWidth;
        // The PixelFlinger variant adds 16 to the ratio; onDrawFrame applies it to the horizontal
        // shift only.
        s_boardToFrustumRatioPixelFlinger = s_boardToFrustumRatio + 16f;
        
        m_frustumHalfWidth = frustumHalfWidth;
        m_frustumHalfHeight = frustumHalfHeight;
        m_frustumZNear = frustumZNear;
        m_frustumZFar = frustumZFar;
    }
    
    /**
     * Fits the largest viewport whose height is 1.5 times its width and anchors it at the top
     * left, because GL's y origin is at the bottom. For 480x800, 720 does not exceed 800, so the
     * viewport is 480x720 at y 80. For 480x600, 720 exceeds 600, so the width becomes 400 and the
     * viewport is 400x600 at y 0. The projection is rebuilt in onDrawFrame, so nothing else is
     * needed here.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	int ow = w;
    	int oh = h;
    	
    	if (w * VIEWPORT_ASPECT_RATIO <= h) {
    		oh = (int)Math.floor(ow * VIEWPORT_ASPECT_RATIO);
    	} else {
    		ow = (int)Math.floor(oh / VIEWPORT_ASPECT_RATIO);
    	}
        gl.glViewport(0, h - oh, ow, oh);
    }

    /**
     * Runs on the GL thread once per frame. It advances the game state, builds the projection and
     * modelview, then draws in a fixed order. The order is the board (or the underside, ball and
     * holed board when the ball is below), the rotating groups with shadows, the stationary
     * pieces, and finally the ball and shadow when the ball is on top. The two large branches draw
     * the same scene, one from buffer objects and one from client arrays, and must be kept in
     * step.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        ATiltGameWorld gameWorld;
        // Only the world reference is read under the lock; the rest of the frame works from this
        // local copy even if the field is cleared meanwhile.
        synchronized(this) {
        	gameWorld = m_gameWorld;
        }
        
        // Without a world, just clear the screen and wait a bit.
        if (gameWorld == null) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            // The 100 ms pause keeps the render loop from spinning while no world is loaded.
            try {
            	Thread.sleep(100);
            } catch (Exception e) { }
            return;
        }
        
    	// Simulation is stepped from here, so the world advances once per drawn frame and stands
    	// still while s_worldFrozen is true.
    	if (ATiltGameState.s_waitingToShowTapToBegin) {
    		gameWorld.showTapToBegin();
    	}
    	
        if (!ATiltGameState.s_worldFrozen) {
        	gameWorld.advanceWorldState();
        }
    	// Recorded after the step, whether or not the world was frozen.
    	gameWorld.m_lastDrawTime = System.currentTimeMillis();

        int worldHalfWidth = m_worldHalfWidth;
    	int worldHalfHeight = m_worldHalfHeight;
    	boolean isBallUnderBoard = gameWorld.m_ballIsUnderBoard;
    	
        GL11 gl11 = (GL11)gl;
    	int[] pieceTextures = m_textureIds;
		int[] pieceVertexLengths = gameWorld.m_3DPieceVertexCounts;
		
		int[] mapBufferIds = m_mapBufferIds;
		int[] mapIndexIds = m_mapIndexIds;
		
    	// The projection is rebuilt every frame so the gravity-driven offset can change it.
    	gl.glMatrixMode(GL10.GL_PROJECTION);
    	gl.glLoadIdentity();
    	
        int frustHalfW = m_frustumHalfWidth;
        int frustHalfH = m_frustumHalfHeight;
        if (s_shiftingPerspective) {
	        // Gravity is scaled so that 9.8 maps to the clamp limit: X_PERSPECTIVE_UNIT is 58
	        // units per 9.8, so a reading of 4.9 gives about 29 units.
	        int pOffsetX = Math.round(ATiltGameWorld.s_gravityX * X_PERSPECTIVE_UNIT);
	        int pOffsetY = Math.round(ATiltGameWorld.s_gravityY * Y_PERSPECTIVE_UNIT);
	        
	        // The stored offset moves only when the new value differs from it by more than 1.8
	        // units, which suppresses jitter from small gravity changes; the new value is then
	        // clamped to plus or minus 58 units. With a stored 28.0, a new 29.0 keeps 28.0, while
	        // a new 31.0 is stored.
	        if (Math.abs(pOffsetX - s_lastPerspectiveOffsetX) > MIN_PERSPECTIVE_DELTA) {
	        	if (pOffsetX > MAX_X_PERSPECTIVE_OFFSET) {
	        		pOffsetX = MAX_X_PERSPECTIVE_OFFSET;
	        	} else if (pOffsetX < -MAX_X_PERSPECTIVE_OFFSET) {
	        		pOffsetX = -MAX_X_PERSPECTIVE_OFFSET;
	        	}
	        	s_lastPerspectiveOffsetX = pOffsetX;
	        } else {
	        	pOffsetX = s_lastPerspectiveOffsetX;
	        }
	        
	        // Same rule for Y, with a 66 unit limit.
	        if (Math.abs(pOffsetY - s_lastPerspectiveOffsetY) > MIN_PERSPECTIVE_DELTA) {
	        	if (pOffsetY > MAX_Y_PERSPECTIVE_OFFSET) {
	        		pOffsetY = MAX_Y_PERSPECTIVE_OFFSET;
	        	} else if (pOffsetY < -MAX_Y_PERSPECTIVE_OFFSET) {
	        		pOffsetY = -MAX_Y_PERSPECTIVE_OFFSET;
	        	}
	        	s_lastPerspectiveOffsetY = pOffsetY;
	        } else {
	        	pOffsetY = s_lastPerspectiveOffsetY;
	        }
	        
	        // Shifting the near-plane window by the offset turns the view direction. The far plane
	        // sits UNDER_BOARD_CLIP (2 units) beyond the board, so geometry drawn slightly behind
	        // the board plane is not clipped.
	        gl.glFrustumx(-frustHalfW - pOffsetX, frustHalfW - pOffsetX,
	        		-frustHalfH - pOffsetY, frustHalfH - pOffsetY,
	        		m_frustumZNear, m_frustumZFar + UNDER_BOARD_CLIP);
	        
	    	gl.glMatrixMode(GL10.GL_MODELVIEW);
	        gl.glLoadIdentity();
	        
	        if (s_usingPixelflinger) {
	        	// The world moves back by zFar, putting the board plane at the far distance. It
	        	// also shifts by the offset times the far-to-near ratio, which cancels the window
	        	// shift at that distance, so the board stays put while raised walls appear to
	        	// lean. The PixelFlinger path uses its larger ratio for X only.
	        	gl.glTranslatex(Math.round(-pOffsetX * s_boardToFrustumRatioPixelFlinger) - worldHalfWidth, Math.round(-pOffsetY * s_boardToFrustumRatio) - worldHalfHeight, -m_frustumZFar);
	        } else {
	        	gl.glTranslatex(Math.round(-pOffsetX * s_boardToFrustumRatio) - worldHalfWidth, Math.round(-pOffsetY * s_boardToFrustumRatio) - worldHalfHeight, -m_frustumZFar);
	        }
        } else {
        	gl.glFrustumx(-frustHalfW, frustHalfW, -frustHalfH, frustHalfH,
        			m_frustumZNear, m_frustumZFar + UNDER_BOARD_CLIP);
        	
        	gl.glMatrixMode(GL10.GL_MODELVIEW);
	        gl.glLoadIdentity();
	        
			// Without shifting, the board is centred on the axis at distance zFar, where the
			// widened half width just fills the view.
			gl.glTranslatex(-worldHalfWidth, -worldHalfHeight, -m_frustumZFar);
        }
		
        ATiltGameBall gameBall = gameWorld.m_gameBall;
		int ballPositionX = gameBall.m_fixedPositionX;
		// The ball's Y is mirrored about the board height for GL's upward y axis; on a 480 unit
		// board, a ball at y 100 is drawn at 380.
		int ballPositionY = (m_worldHeight - gameBall.m_fixedPositionY);
		
		ATiltRotationGroup[] rotationGroups = gameWorld.m_rotationGroups;
		
		// Clear color and depth
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		// Full brightness for the board
		gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
		
		if (s_vboSupport) {
	    	// With the ball below the board, the underside is drawn first, pushed back 20000
	    	// (about 0.3 units). Then the ball is drawn, and finally the board texture with
	    	// transparent holes, with blending on, so the ball shows only through the holes.
	    	if (isBallUnderBoard) {
	    		gl.glPushMatrix();
	    		{
	    			// Underside of the board, pushed back behind the ball.
					gl.glTranslatex(0, 0, -20000);
					gl.glBindTexture(GL10.GL_TEXTURE_2D, m_underBoardTextureId);
					
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_boardBufferId);
			        // Board and ball vertices are interleaved as 3 fixed coordinates then 2
			        // texture coordinates: a 20 byte stride, with texture coordinates at byte 12.
			        // This differs from the stationary pieces, which also carry color.
			        gl11.glVertexPointer(		// Specifies pointer to the vertex array
			        		VALUES_PER_VERTEX_ENTRY,			// Specifies the number of coordinates per vertex
			        		GL10.GL_FIXED,			// Specifies the data type of each coordinate
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,	// Specifies the stride
			        		VERTEX_POINTER_OFFSET);	// Specifies the offset of the first coordinate
			        gl11.glTexCoordPointer(
			        		VALUES_PER_TEX_COORD_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		VALUES_PER_VERTEX_ENTRY * 4);
			        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, m_boardIndexId);
			        // Six indices draw the board as one rectangle made of two triangles.
			        gl11.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, 0);
	
					gl.glPopMatrix();
					
					gl.glEnable(GL10.GL_BLEND);		// Enable Blending
					// ball shadow
					gl.glBindTexture(GL10.GL_TEXTURE_2D, m_ballShadowTextureId);
					
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_ballBufferId);
			        gl11.glVertexPointer(
			        		VALUES_PER_VERTEX_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		VERTEX_POINTER_OFFSET);
			        gl11.glTexCoordPointer(
			        		VALUES_PER_TEX_COORD_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		VALUES_PER_VERTEX_ENTRY * 4);
			        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, m_ballIndexId);
			        
					// draw ball on bottom
					gl.glPushMatrix();
					{
				        // BALL_UNDER_BOARD_OFFSET places the ball about 15.15 units back along z;
				        // the scale applies to x and y only.
				        gl.glTranslatex(ballPositionX, ballPositionY, BALL_UNDER_BOARD_OFFSET);
				        gl.glScalex(gameWorld.m_ballFixedScalingFactor, gameWorld.m_ballFixedScalingFactor, 0x10000);
				        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_ballTextureId);
				        gl11.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, 0);
				    }
			        gl.glPopMatrix();
				
					// board with holes drawn over the ball
					gl.glBindTexture(GL10.GL_TEXTURE_2D, m_boardTextureWithAlphaId);
					
					gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_boardBufferId);
			        gl11.glVertexPointer(
			        		VALUES_PER_VERTEX_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		VERTEX_POINTER_OFFSET);
			        gl11.glTexCoordPointer(
			        		VALUES_PER_TEX_COORD_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		VALUES_PER_VERTEX_ENTRY * 4);
			        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, m_boardIndexId);
			        gl11.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, 0);
			        
	            gl.glDisable(GL10.GL_BLEND);			// Disable Blending
	    		}
	    	} else {
	    		// normal board display
	    		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_boardTextureNoAlphaId);		
	 	        
	 	        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_boardBufferId);
		        gl11.glVertexPointer(
		        		VALUES_PER_VERTEX_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		VERTEX_POINTER_OFFSET);
		        gl11.glTexCoordPointer(
		        		VALUES_PER_TEX_COORD_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		VALUES_PER_VERTEX_ENTRY * 4);
		        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, m_boardIndexId);
		        gl11.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, 0);
	    	}
	    	
	    	// rotations
			int pieceTextureId = -1;
			// All groups share one vertex buffer and one index buffer, and each face is chosen by
			// a byte offset into the index buffer.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_rotatingWallDataBufferId);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, m_rotatingWallIndexBufferId);
	        gl11.glVertexPointer(
	        		VALUES_PER_VERTEX_ENTRY,
	        		GL10.GL_FIXED,
	        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
	        		VERTEX_POINTER_OFFSET);
	        gl11.glTexCoordPointer(
	        		VALUES_PER_TEX_COORD_ENTRY,
	        		GL10.GL_FIXED,
	        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
	        		VALUES_PER_VERTEX_ENTRY * 4);
			for (ATiltRotationGroup rotationGroup : rotationGroups) {
				
				// degrees is the angle within its 90 degree quadrant. Each side's grey level
				// starts at its own base shade and moves toward the next side's shade in the cycle
				// left, bottom, right, top, in proportion to degrees. At 45 degrees, the left
				// value lies halfway between the left and bottom bases. Only the first channel of
				// each shade color is used, for red, green and blue alike.
				int quadrant = rotationGroup.m_fixedAngle;
				int degrees = rotationGroup.m_fixedAngle % ANGLE_90_DEGREES_FIXED;
				int frontShadeValue = ATiltGameWorld.FRONT_SHADE_COLOR[0];
				// interpolate each side's shade within the current 90 degree quadrant
	        	int leftShadeValue = (int)(ATiltGameWorld.LEFT_SHADE_COLOR[0] + (degrees * LEFT_COLOR_PER_STEP));
	        	int bottomShadeValue = (int)(ATiltGameWorld.BOTTOM_SHADE_COLOR[0] + (degrees * BOTTOM_COLOR_PER_STEP));
	        	int rightShadeValue = (int)(ATiltGameWorld.RIGHT_SHADE_COLOR[0] + (degrees * RIGHT_COLOR_PER_STEP));
	        	int topShadeValue = (int)(ATiltGameWorld.TOP_SHADE_COLOR[0] + (degrees * TOP_COLOR_PER_STEP));
	
	        	// Past 90 degrees the four values are reassigned among the sides. From 90 to 180
	        	// they move one step round the cycle, from 180 to 270 opposite sides swap, and
	        	// from 270 they move one step the other way. Any angle not below 270 degrees takes
	        	// that last branch.
	        	if (quadrant < ANGLE_90_DEGREES_FIXED) {
	        		// 0<=quadrant<90? nothing changes
	        	} else {
		        	if (quadrant < ANGLE_180_DEGREES_FIXED) {	
		        		int tempShade = bottomShadeValue;
		        		bottomShadeValue = rightShadeValue;
		        		rightShadeValue = topShadeValue;
		        		topShadeValue = leftShadeValue;
		        		leftShadeValue = tempShade;
		        	} else if (quadrant < ANGLE_270_DEGREES_FIXED) {
		        		int tempShade = leftShadeValue;
		        		leftShadeValue = rightShadeValue;
		        		rightShadeValue = tempShade;
		        		tempShade = bottomShadeValue;
		        		bottomShadeValue = topShadeValue;
		        		topShadeValue = tempShade;
		        	} else {
		        		int tempShade = leftShadeValue;
		        		leftShadeValue = topShadeValue;
		        		topShadeValue = rightShadeValue;
		        		rightShadeValue = bottomShadeValue;
		        		bottomShadeValue = tempShade;
		        	}
	        	}
				gl.glPushMatrix();
				{
					// Translate to the rotation centre, rotate about z, then translate back, so
					// the group turns about its own centre.
					gl.glTranslatex(rotationGroup.m_fixedRotationCenterX, rotationGroup.m_fixedRotationCenterYInverted, 0);
					
					gl.glPushMatrix();
					{
						// draw fake shadow for rotating element group
						gl.glTranslatex(WALL_SHADOW_OFFSET_FIXED_X, -WALL_SHADOW_OFFSET_FIXED_Y, 20000);
						gl.glRotatex(rotationGroup.m_fixedAngle, 0, 0, 0x10000);
			            gl.glTranslatex(-rotationGroup.m_fixedRotationCenterX, -rotationGroup.m_fixedRotationCenterYInverted, 0);
						gl.glEnable(GL10.GL_BLEND);			// Enable Blending
						// The shadow's texture name is no index into pieceTextures, so it is always bound and
						// the next face binds its own.
						pieceTextureId = -1;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, m_wallShadowTextureId);
						gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
						gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotationGroup.m_shadowIndexBufferOffset);
			            gl.glDisable(GL10.GL_BLEND);
					}
					gl.glPopMatrix();
					
					gl.glRotatex(rotationGroup.m_fixedAngle, 0, 0, 0x10000);
		            gl.glTranslatex(-rotationGroup.m_fixedRotationCenterX, -rotationGroup.m_fixedRotationCenterYInverted, 0);
		            
					// Each face binds its texture only when it differs from the last one bound;
					// face texture ids are indices into m_textureIds.
					if (pieceTextureId != rotationGroup.m_leftTextureId) {
						pieceTextureId = rotationGroup.m_leftTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					// This color scales the modulated texture, giving the face its grey level.
					gl.glColor4x(leftShadeValue, leftShadeValue, leftShadeValue, 0x10000);
					gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotationGroup.m_leftIndexBufferOffset);
					if (pieceTextureId != rotationGroup.m_topTextureId) {
						pieceTextureId = rotationGroup.m_topTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(topShadeValue, topShadeValue, topShadeValue, 0x10000);
					gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotationGroup.m_topIndexBufferOffset);
					if (pieceTextureId != rotationGroup.m_rightTextureId) {
						pieceTextureId = rotationGroup.m_rightTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(rightShadeValue, rightShadeValue, rightShadeValue, 0x10000);
					gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotationGroup.m_rightIndexBufferOffset);
					if (pieceTextureId != rotationGroup.m_bottomTextureId) {
						pieceTextureId = rotationGroup.m_bottomTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(bottomShadeValue, bottomShadeValue, bottomShadeValue, 0x10000);
					gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotationGroup.m_bottomIndexBufferOffset);
					if (pieceTextureId != rotationGroup.m_frontTextureId) {
						pieceTextureId = rotationGroup.m_frontTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(frontShadeValue, frontShadeValue, frontShadeValue, 0x10000);
					// The rotator's front face is a single rectangle. A second wall's front, when
					// present, uses its own count and offset and is drawn with the front shade
					// still current.
					gl11.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, rotationGroup.m_frontRotatorIndexBufferOffset);
					// Only groups with more than one wall have this extra front geometry, and its
					// texture comes from the second wall.
					if (rotationGroup.m_gameWalls.length > 1) {
						if (pieceTextureId != rotationGroup.m_gameWalls[1].m_frontTextureId) {
							pieceTextureId = rotationGroup.m_gameWalls[1].m_frontTextureId;
							gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
						}
						gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFrontType, GL10.GL_UNSIGNED_SHORT, rotationGroup.m_frontWallIndexBufferOffset);
					}
				}
				gl.glPopMatrix();
			}
			// End rotating objects
			
			// Begin static objects
			
	        gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);		// reset Color to Full Brightness
			
			// static pieces
			int numImages = gameWorld.m_3DNumStationaryPieceTextures;
	
			// Stationary pieces carry per-vertex colors. The color array is enabled only for this
			// loop, so the ball draws after it use the current color instead.
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			
			for (int index = 0; index < numImages; index++) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[index]);
				
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mapBufferIds[index]);
		        // Stationary layout is 3 coordinates, 4 color values and 2 texture coordinates: a
		        // 36 byte stride, with color at byte 12 and texture coordinates at byte 28.
		        gl11.glVertexPointer(
		        		VALUES_PER_VERTEX_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_COLOR_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		VERTEX_POINTER_OFFSET);
		        gl11.glColorPointer(
		        		VALUES_PER_COLOR_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_COLOR_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		COLOR_POINTER_OFFSET);
		        gl11.glTexCoordPointer(
		        		VALUES_PER_TEX_COORD_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_COLOR_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		TEX_COORD_POINTER_OFFSET);
		        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mapIndexIds[index]);
		
				// pieceVertexLengths holds the index count of each piece batch.
				gl11.glDrawElements(GL10.GL_TRIANGLES, pieceVertexLengths[index], GL10.GL_UNSIGNED_SHORT, 0);
			}
			
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			
			// ball shadow
			if (!isBallUnderBoard) {
				gl.glEnable(GL10.GL_BLEND);		// Enable Blending
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, m_ballShadowTextureId);
				
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_ballBufferId);
		        gl11.glVertexPointer(
		        		VALUES_PER_VERTEX_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		VERTEX_POINTER_OFFSET);
		        gl11.glTexCoordPointer(
		        		VALUES_PER_TEX_COORD_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		VALUES_PER_VERTEX_ENTRY * 4);
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, m_ballIndexId);
				
				// Move to the ball position and scale x and y by the world's ball scale; the
				// shadow offset below is scaled along with it.
				gl.glPushMatrix();
				gl.glTranslatex(ballPositionX, ballPositionY, 0);
		        gl.glScalex(gameWorld.m_ballFixedScalingFactor, gameWorld.m_ballFixedScalingFactor, 0x10000);
		        
		        // The shadow is drawn first, 6 units right, 6 down and 1 unit farther back; then
		        // the ball is drawn over it in the outer matrix.
		        gl.glPushMatrix();
					// pinball shadow
					gl.glTranslatex(BALL_OFFSET_FIXED_X, -BALL_OFFSET_FIXED_Y, -BALL_SHADOW_HEIGHT);
					gl11.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, 0);
		        gl.glPopMatrix();
		        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_ballTextureId);
		        gl11.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, 0);
		        
		        gl.glPopMatrix();
		        
	            gl.glDisable(GL10.GL_BLEND);			// Disable Blending
	        }
		} else {
			// The client-array path draws the same scene, with pointers into the world's NIO
			// buffers and indices taken from ShortBuffers. Texture coordinates come from separate
			// buffers read with the same 20 byte stride.
			IntBuffer vertexBuffer = gameWorld.m_3DBoardDataBuffer;
	    	IntBuffer textureBuffer = gameWorld.m_3DBoardTextureCoordBuffer;
	    	ShortBuffer indexBuffer = gameWorld.m_3DBoardIndexBuffer;
			
			IntBuffer ballVertexBuffer = gameWorld.m_3DBallDataBuffer;
	    	IntBuffer ballTextureBuffer = gameWorld.m_3DBallTextureCoordBuffer;
	    	ShortBuffer ballIndexBuffer = gameWorld.m_3DBallIndexBuffer;
	    	
	    	IntBuffer[] pieceVertexBuffers = gameWorld.m_3DPieceDataBuffer;
	    	IntBuffer[] pieceTextureBuffers = gameWorld.m_3DPieceTextureCoordBuffer;
	    	IntBuffer[] pieceColorBuffers = gameWorld.m_3DPieceColorBuffer;
	    	ShortBuffer[] pieceIndexBuffers = gameWorld.m_3DPieceIndexBuffer;
	    	
	    	IntBuffer rotatingVertexBuffer = gameWorld.m_3DRotatingWallDataBuffer;
	    	IntBuffer rotatingTextureBuffer = gameWorld.m_3DRotatingWallTextureCoordBuffer;
	    	// Each group has one array of seven index buffers, with slots for left, top, right,
	    	// bottom, rotator front, wall front and shadow, picked by groupIndex.
	    	ShortBuffer[][] rotatingPieceIndexBuffers = gameWorld.m_3DRotatingWallIndexNonVBOBuffers;
			
	    	// Same under-board sequence as the buffer object path; the board pointers are set
	    	// again before the holed board because the ball pointers replaced them.
	    	if (isBallUnderBoard) {
	    		gl.glPushMatrix();
					gl.glTranslatex(0, 0, -20000);
					
					gl.glBindTexture(GL10.GL_TEXTURE_2D, m_underBoardTextureId);
			        gl.glVertexPointer(		// Specifies pointer to the vertex array
			        		VALUES_PER_VERTEX_ENTRY,			// Specifies the number of coordinates per vertex
			        		GL10.GL_FIXED,			// Specifies the data type of each coordinate
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,	// Specifies the stride
			        		vertexBuffer);	// Specifies the vertex data
			        gl.glTexCoordPointer(
			        		VALUES_PER_TEX_COORD_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		textureBuffer);
			        gl.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			        
					gl.glPopMatrix();
					gl.glEnable(GL10.GL_BLEND);			// Enable Blending
					
					// ball shadow
			        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_ballShadowTextureId);      
			        
			        gl.glVertexPointer(
			        		VALUES_PER_VERTEX_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		ballVertexBuffer);
			        gl.glTexCoordPointer(
			        		VALUES_PER_TEX_COORD_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		ballTextureBuffer);
	        
					gl.glPushMatrix();
			        gl.glTranslatex(ballPositionX, ballPositionY, BALL_UNDER_BOARD_OFFSET);
			        gl.glScalex(gameWorld.m_ballFixedScalingFactor, gameWorld.m_ballFixedScalingFactor, 0x10000);
			
			        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_ballTextureId);
			        gl.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, ballIndexBuffer);
			        
			        gl.glPopMatrix();
			        
					gl.glBindTexture(GL10.GL_TEXTURE_2D, m_boardTextureWithAlphaId);      
			        gl.glVertexPointer(
			        		VALUES_PER_VERTEX_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		vertexBuffer);
			        gl.glTexCoordPointer(
			        		VALUES_PER_TEX_COORD_ENTRY,
			        		GL10.GL_FIXED,
			        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
			        		textureBuffer);
			        gl.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			        
	            gl.glDisable(GL10.GL_BLEND);			// Disable Blending
	    	} else {
	    		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_boardTextureNoAlphaId);      
		        gl.glVertexPointer(
		        		VALUES_PER_VERTEX_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		vertexBuffer);
		        gl.glTexCoordPointer(
		        		VALUES_PER_TEX_COORD_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		textureBuffer);
		        gl.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	    	}
	    	
	    	int pieceTextureId = -1;
	        // Pointers are set only when groups exist, since the rotating buffers are not used
	        // otherwise.
	        if (rotationGroups.length > 0) {
	            gl.glVertexPointer(
	            		VALUES_PER_VERTEX_ENTRY,
	            		GL10.GL_FIXED,
	            		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
	            		rotatingVertexBuffer);
		        gl.glTexCoordPointer(
		        		VALUES_PER_TEX_COORD_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		rotatingTextureBuffer);
			}
			// groupIndex follows the for-each order so each group finds its own index buffers.
			int groupIndex = 0;
			for (ATiltRotationGroup rotationGroup : rotationGroups) {
				
				int quadrant = rotationGroup.m_fixedAngle;
				int degrees = rotationGroup.m_fixedAngle % ANGLE_90_DEGREES_FIXED;
				int frontShadeValue = ATiltGameWorld.FRONT_SHADE_COLOR[0];
				// interpolate each side's shade within the current 90 degree quadrant
	        	int leftShadeValue = (int)(ATiltGameWorld.LEFT_SHADE_COLOR[0] + (degrees * LEFT_COLOR_PER_STEP));
	        	int bottomShadeValue = (int)(ATiltGameWorld.BOTTOM_SHADE_COLOR[0] + (degrees * BOTTOM_COLOR_PER_STEP));
	        	int rightShadeValue = (int)(ATiltGameWorld.RIGHT_SHADE_COLOR[0] + (degrees * RIGHT_COLOR_PER_STEP));
	        	int topShadeValue = (int)(ATiltGameWorld.TOP_SHADE_COLOR[0] + (degrees * TOP_COLOR_PER_STEP));
	
	        	if (quadrant < ANGLE_90_DEGREES_FIXED) {
	        		// 0<=quadrant<90? nothing changes
	        	} else {
		        	if (quadrant < ANGLE_180_DEGREES_FIXED) {	
		        		int tempShade = bottomShadeValue;
		        		bottomShadeValue = rightShadeValue;
		        		rightShadeValue = topShadeValue;
		        		topShadeValue = leftShadeValue;
		        		leftShadeValue = tempShade;
		        	} else if (quadrant < ANGLE_270_DEGREES_FIXED) {
		        		int tempShade = leftShadeValue;
		        		leftShadeValue = rightShadeValue;
		        		rightShadeValue = tempShade;
		        		tempShade = bottomShadeValue;
		        		bottomShadeValue = topShadeValue;
		        		topShadeValue = tempShade;
		        	} else {
		        		int tempShade = leftShadeValue;
		        		leftShadeValue = topShadeValue;
		        		topShadeValue = rightShadeValue;
		        		rightShadeValue = bottomShadeValue;
		        		bottomShadeValue = tempShade;
		        	}
	        	}
				gl.glPushMatrix();
					gl.glTranslatex(rotationGroup.m_fixedRotationCenterX, rotationGroup.m_fixedRotationCenterYInverted, 0);
					
					gl.glPushMatrix();
						// draw fake shadow for rotating element group
						gl.glTranslatex(WALL_SHADOW_OFFSET_FIXED_X, -WALL_SHADOW_OFFSET_FIXED_Y, 20000);
						gl.glRotatex(rotationGroup.m_fixedAngle, 0, 0, 0x10000);
			            gl.glTranslatex(-rotationGroup.m_fixedRotationCenterX, -rotationGroup.m_fixedRotationCenterYInverted, 0);
						gl.glEnable(GL10.GL_BLEND);			// Enable Blending
						// The shadow's texture name is no index into pieceTextures, so it is always bound and
						// the next face binds its own.
						pieceTextureId = -1;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, m_wallShadowTextureId);
						gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
						// Slot 6 holds the shadow's indices.
						gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotatingPieceIndexBuffers[groupIndex][6]);
			            gl.glDisable(GL10.GL_BLEND);
					gl.glPopMatrix();
					
					gl.glRotatex(rotationGroup.m_fixedAngle, 0, 0, 0x10000);
		            gl.glTranslatex(-rotationGroup.m_fixedRotationCenterX, -rotationGroup.m_fixedRotationCenterYInverted, 0);
		            
					if (pieceTextureId != rotationGroup.m_leftTextureId) {
						pieceTextureId = rotationGroup.m_leftTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(leftShadeValue, leftShadeValue, leftShadeValue, 0x10000);
					
					gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotatingPieceIndexBuffers[groupIndex][0]);
					if (pieceTextureId != rotationGroup.m_topTextureId) {
						pieceTextureId = rotationGroup.m_topTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(topShadeValue, topShadeValue, topShadeValue, 0x10000);
					gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotatingPieceIndexBuffers[groupIndex][1]);
					if (pieceTextureId != rotationGroup.m_rightTextureId) {
						pieceTextureId = rotationGroup.m_rightTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(rightShadeValue, rightShadeValue, rightShadeValue, 0x10000);
					gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotatingPieceIndexBuffers[groupIndex][2]);
					if (pieceTextureId != rotationGroup.m_bottomTextureId) {
						pieceTextureId = rotationGroup.m_bottomTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(bottomShadeValue, bottomShadeValue, bottomShadeValue, 0x10000);
					gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFaceType, GL10.GL_UNSIGNED_SHORT, rotatingPieceIndexBuffers[groupIndex][3]);
					if (pieceTextureId != rotationGroup.m_frontTextureId) {
						pieceTextureId = rotationGroup.m_frontTextureId;
						gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
					}
					gl.glColor4x(frontShadeValue, frontShadeValue, frontShadeValue, 0x10000);
					gl11.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, rotatingPieceIndexBuffers[groupIndex][4]);
					if (rotationGroup.m_gameWalls.length > 1) {
						if (pieceTextureId != rotationGroup.m_gameWalls[1].m_frontTextureId) {
							pieceTextureId = rotationGroup.m_gameWalls[1].m_frontTextureId;
							gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[pieceTextureId]);
						}
						gl.glColor4x(frontShadeValue, frontShadeValue, frontShadeValue, 0x10000);
						gl11.glDrawElements(GL10.GL_TRIANGLES, rotationGroup.m_numVerticesPerFrontType, GL10.GL_UNSIGNED_SHORT, rotatingPieceIndexBuffers[groupIndex][5]);
					}
				gl.glPopMatrix();
				groupIndex++;
			}
			
			gl.glColor4x(0x10000, 0x10000, 0x10000, 0x10000);
			
			int numImages = gameWorld.m_3DNumStationaryPieceTextures;
	
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			
			// Same per-piece loop as the buffer object path, with vertex, color and texture
			// coordinates in separate per-piece buffers at the 36 byte stride.
			for (int index = 0; index < numImages; index++) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, pieceTextures[index]);
				
		        gl.glVertexPointer(
		        		VALUES_PER_VERTEX_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_COLOR_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		pieceVertexBuffers[index]);
		        gl.glColorPointer(
		        		VALUES_PER_COLOR_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_COLOR_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		pieceColorBuffers[index]);
		        gl.glTexCoordPointer(
		        		VALUES_PER_TEX_COORD_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_COLOR_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		pieceTextureBuffers[index]);
		
				gl.glDrawElements(GL10.GL_TRIANGLES, pieceVertexLengths[index], GL10.GL_UNSIGNED_SHORT, pieceIndexBuffers[index]);
	
			}
			
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			
			// The ball and its shadow are drawn last, as in the buffer object path.
			if (!isBallUnderBoard) {
				gl.glEnable(GL10.GL_BLEND);
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, m_ballShadowTextureId);
		        gl.glVertexPointer(
		        		VALUES_PER_VERTEX_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		ballVertexBuffer);
		        gl.glTexCoordPointer(
		        		VALUES_PER_TEX_COORD_ENTRY,
		        		GL10.GL_FIXED,
		        		VALUES_PER_VERTEX_ENTRY * 4 + VALUES_PER_TEX_COORD_ENTRY * 4,
		        		ballTextureBuffer);
				gl.glPushMatrix();
				gl.glTranslatex(ballPositionX, ballPositionY, 0);
		        gl.glScalex(gameWorld.m_ballFixedScalingFactor, gameWorld.m_ballFixedScalingFactor, 0x10000);
		        
		        gl.glPushMatrix();
					// pinball shadow
					gl.glTranslatex(BALL_OFFSET_FIXED_X, -BALL_OFFSET_FIXED_Y, -BALL_SHADOW_HEIGHT);
					gl.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, ballIndexBuffer);
		        gl.glPopMatrix();
		        gl.glBindTexture(GL10.GL_TEXTURE_2D, m_ballTextureId);
		        gl.glDrawElements(GL10.GL_TRIANGLES, VERTICES_PER_RECT, GL10.GL_UNSIGNED_SHORT, ballIndexBuffer);
		        
		        gl.glPopMatrix();
		        
	            gl.glDisable(GL10.GL_BLEND);
	        }
		}
	}
    
    /**
     * Shadow offset of the ball in x, 6 units; the y offset reuses this value and is applied
     * downward.
     */
    public static final int BALL_OFFSET_FIXED_X = 6 * 0x10000;
    
    /**
     * Change in grey level per fixed-point unit of angle: the difference between two adjacent side
     * shades spread over 90 degrees in 16.16 form. Multiplying by 45*0x10000 therefore yields half
     * that difference.
     */
    public static final float LEFT_COLOR_PER_STEP = (ATiltGameWorld.BOTTOM_SHADE_COLOR[0] - ATiltGameWorld.LEFT_SHADE_COLOR[0]) / 90f / 0x10000f;
    public static final float BOTTOM_COLOR_PER_STEP = (ATiltGameWorld.RIGHT_SHADE_COLOR[0] - ATiltGameWorld.BOTTOM_SHADE_COLOR[0]) / 90f / 0x10000f;
    public static final float RIGHT_COLOR_PER_STEP = (ATiltGameWorld.TOP_SHADE_COLOR[0] - ATiltGameWorld.RIGHT_SHADE_COLOR[0]) / 90f / 0x10000f;
    public static final float TOP_COLOR_PER_STEP = (ATiltGameWorld.LEFT_SHADE_COLOR[0] - ATiltGameWorld.TOP_SHADE_COLOR[0]) / 90f / 0x10000f;
    
    /**
     * About 15.15 units along z, used as the ball's depth when it is under the board.
     */
    public static final int BALL_UNDER_BOARD_OFFSET = -993040;
    
    /**
     * Quadrant limits for the shading branches, compared with raw 16.16 angles.
     */
    public static final int ANGLE_270_DEGREES_FIXED = 270 * 0x10000;
    public static final int ANGLE_180_DEGREES_FIXED = 180 * 0x10000;
    public static final int ANGLE_90_DEGREES_FIXED = 90 * 0x10000;
    public static final int ANGLE_360_DEGREES_FIXED = 360 * 0x10000;
    
    /**
     * Set by updateCameraParameters and read each frame while the perspective shifts; being
     * static, the last computed camera applies to every instance.
     */
    public static float s_boardToFrustumRatio;
    public static float s_boardToFrustumRatioPixelFlinger;
    
    public static final int FIXED_MULTIPLIER = 0x10000;
    /**
     * 9.8 of gravity maps to 58 units in X and 66 in Y, the same as the clamp limits, so full
     * gravity reaches the limit.
     */
    public static final int X_PERSPECTIVE_UNIT = Math.round(58 * FIXED_MULTIPLIER / 9.8f);
    public static final int Y_PERSPECTIVE_UNIT = Math.round(66 * FIXED_MULTIPLIER / 9.8f);
    public static final int MAX_X_PERSPECTIVE_OFFSET = 58 * FIXED_MULTIPLIER;
    public static final int MAX_Y_PERSPECTIVE_OFFSET = 66 * FIXED_MULTIPLIER;
    
    /**
     * Last applied offsets, kept across frames for the threshold check in onDrawFrame; being
     * static, they carry over between worlds.
     */
    public static int s_lastPerspectiveOffsetX = 0;
    public static int s_lastPerspectiveOffsetY = 0;

    /**
     * About 1.8 units (117965 in fixed point); smaller changes in the computed offset are ignored.
     */
    public static final int MIN_PERSPECTIVE_DELTA = Math.round(FIXED_MULTIPLIER * 1.8f);
    
    /**
     * Index count for one rectangle drawn as two triangles.
     */
    public static final int VERTICES_PER_RECT = 6;
    /**
     * Moves the ball shadow one unit back along z.
     */
    public static final int BALL_SHADOW_HEIGHT = FIXED_MULTIPLIER;
    /**
     * Offset of the rotating-group shadow, 5 units on each axis; Y is applied downward.
     */
    public static final int WALL_SHADOW_OFFSET_FIXED_X = 5 * FIXED_MULTIPLIER;
    public static final int WALL_SHADOW_OFFSET_FIXED_Y = 5 * FIXED_MULTIPLIER;
    public static final int BALL_OFFSET_FIXED_Y = BALL_OFFSET_FIXED_X;
    
    /**
     * Extra far-plane distance beyond the board, 2 units.
     */
    public static final int UNDER_BOARD_CLIP = 2 * FIXED_MULTIPLIER;
    public static final int FIELD_OF_VISION = 88 / 2;
    
    /**
     * Installs a world under the lock. It stores the world, records the board size in fixed point
     * and recomputes the camera, then binds GL resources at once if a context exists; otherwise
     * onSurfaceCreated binds them later. It does not free an earlier world's GL objects, which
     * unloadGameWorld does.
     */
    public void loadGameWorld(ATiltGameWorld gameWorld) {
        synchronized(this) {
        	m_gameWorld = gameWorld;
        	
        	// save dimensions
        	int textureWidth = gameWorld.m_gameBoard.m_fixedWidth;
        	int textureHeight = gameWorld.m_gameBoard.m_fixedHeight;
        	
        	m_worldWidth = textureWidth;
        	m_worldHeight = textureHeight;
        	
        	m_worldHalfWidth = m_worldWidth / 2;
        	m_worldHalfHeight = m_worldHeight / 2;
        	
        	// Needs the half sizes set just above.
        	updateCameraParameters();
        	// m_gl is null before the first surface, and in that case binding waits for
        	// onSurfaceCreated.
        	if (m_gl != null) {
        		bindRendererToWorld(m_gl, m_gameWorld);
        	}
        }
        
        // Set outside the lock, after binding has finished.
        m_worldLoaded = true;
    }
    
    /**
     * Detaches the world under the lock, zeroes the board size and frees the world's GL objects
     * when a context exists; afterwards onDrawFrame only clears the screen.
     */
    public void unloadGameWorld() {
    	synchronized(this) {
    		// gl and the world are captured under the lock so unbind can still use them after the
    		// field is cleared. Nothing is freed when either is null.
    		GL10 gl = m_gl;
    		ATiltGameWorld gameWorld = m_gameWorld;
    		m_gameWorld = null;
    		
    		// The frustum values from the old world stay as they are until the next loadGameWorld
    		// recomputes them.
    		m_worldWidth = 0;
    		m_worldHeight = 0;
    		
    		m_worldHalfWidth = 0;
    		m_worldHalfHeight = 0;
    		
    		if (gl != null && gameWorld != null) {
    			unbindRendererFromWorld(gl, gameWorld);
    		}
    	}
    	
    	m_worldLoaded = false;
    }
}
