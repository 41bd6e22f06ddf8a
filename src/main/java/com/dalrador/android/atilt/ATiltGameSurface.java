/*
 * A contract for a game display, either canvas or OpenGL, that follows activity lifecycle calls
 * and loads, reports or unloads a game world.
 */
package com.dalrador.android.atilt;

public interface ATiltGameSurface 
{
	public static final int SURFACE_TYPE_CANVAS = 1;
	public static final int SURFACE_TYPE_OPENGL = 2;

	
	public void onStop();
	public void onRestart();
	public void onResume();
	public void onPause();
	
	public int getSurfaceType();
	public void onSurfaceTypeChanging();
	
	public void loadGameWorld(ATiltGameWorld world);
	public boolean isWorldLoaded();
	public void unloadGameWorld();
}
