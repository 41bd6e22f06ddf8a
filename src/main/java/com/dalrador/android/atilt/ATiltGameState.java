/*
 * Holds level progress, pause and timing flags as shared static fields, with helpers to reset a
 * level and to freeze or unfreeze world time.
 */
package com.dalrador.android.atilt;

public class ATiltGameState 
{
	public static boolean s_levelComplete;
	public static boolean s_personalBest;
	public static boolean s_canSubmitScore;
	public static boolean s_waitingToShowTapToBegin;
	public static boolean s_tapToBegin;
	public static boolean s_tapToBeginShown;
	public static long s_worldTimeElapsed;
	public static boolean s_worldFrozen;
	public static long s_levelRestartTime;
	public static long s_levelTimeTaken;
	public static boolean s_gamePaused;
	
	public static long s_physicsTimeStep;
	
	public static long s_lastTickTime;
	
	public static long s_aboveBoardTimeStepTimeElapsed = 0;
	public static long s_aboveBoardTimeStepUpdates = 0;
	/**
	 * The above-board step is 1/120 s, about 8.3 ms, while the below-board step further down is
	 * 1/80 s, 12.5 ms.
	 */
	public static float s_aboveBoardTimeStep = 1.0f/120.0f;
	
	public static long s_belowBoardTimeStepTimeElapsed = 0;
	public static long s_belowBoardTimeStepUpdates = 0;
	public static float s_belowBoardTimeStep = 1.0f/80.0f;
	
	/**
	 * Clears the completion and score flags and zeroes the world and restart times, but the
	 * frozen, paused and tap-to-begin flags keep their values.
	 */
	public static void reset()
	{
		s_levelComplete = false;
		s_personalBest = false;
		s_canSubmitScore = false;
		
		s_worldTimeElapsed = 0;
		s_levelRestartTime = 0;
		
		
		// Restarts the tick baseline at the current wall-clock time.
		s_lastTickTime = System.currentTimeMillis();
	}
	
	public static long getWorldTime()
	{
		return s_worldTimeElapsed;
	}
	
	public static void freezeWorld()
	{
		s_worldFrozen = true;
	}
	
	public static void unfreezeWorld()
	{
		// The baseline moves to now before the flag clears, so the next tick counts from the
		// unfreeze, not from the last tick before freezing.
		s_lastTickTime = System.currentTimeMillis();
		s_worldFrozen = false;
	}

	public static void setLevelRestartTime(long time)
	{
		s_levelRestartTime = time;
	}
}
