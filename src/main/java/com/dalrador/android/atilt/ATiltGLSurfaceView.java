package com.dalrador.android.atilt;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

//////////////////////////////////////
//
//	ATiltGLSurfaceView
//
//	Class to handle showing the gameworld in normal 3D mode.
//
public class ATiltGLSurfaceView extends GLSurfaceView implements ATiltGameSurface
{
	ATiltGameRenderer m_renderer;

	public ATiltGLSurfaceView(Context context)
	{
		super(context);

		m_renderer = new ATiltGameRenderer(context);
		setRenderer(m_renderer);
	}

	public ATiltGLSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		m_renderer = new ATiltGameRenderer(context);
		setRenderer(m_renderer);
	}

	public int getSurfaceType()
	{
		return SURFACE_TYPE_OPENGL;
	}
	
	/**
	 * queueEvent runs the load on the GL thread, where the renderer's GL context is current.
	 */
	public void loadGameWorld(final ATiltGameWorld gameWorld)
	{
		final ATiltGLSurfaceView v = this;
		
		// Run this in GLES context...
		queueEvent(new Runnable()
		{
			public void run()
			{
				v.m_renderer.loadGameWorld(gameWorld);
			}
		});
     }
	
	public void unloadGameWorld()
	{
		final ATiltGLSurfaceView v = this;

		// Run this in GLES context...
		queueEvent(new Runnable()
		{
			public void run()
			{
				v.m_renderer.unloadGameWorld();
			}
		});
	}

	/**
	 * The screen is kept on only while rendering is resumed.
	 */
	public void onPause()
	{
		super.onPause();
		
		setKeepScreenOn(false);
	}
	
	public void onResume()
	{
		super.onResume();
		
		setKeepScreenOn(true);
	}
	
	public void onStop()
	{
	}

	public void onRestart()
	{
	}
	
	public void onSurfaceTypeChanging()
	{
		// Queued on the GL thread, like any unload, so the GL objects go with their context.
		unloadGameWorld();
	}
	
	public boolean isWorldLoaded()
	{
		return m_renderer.m_worldLoaded;
	}
}
