package com.dalrador.android.atilt;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * Runs queued events, then physics and drawing, on one thread until terminate() is called.
 */
class SurfaceViewThread extends Thread {
	private ATiltSurfaceView m_surfaceView;
	
	private volatile boolean m_canRun;
	
	public SurfaceViewThread(ATiltSurfaceView surfaceView) {
		super();
		
		// Set here rather than in run(), so a terminate() made before run() starts holds.
		m_canRun = true;
		m_surfaceView = surfaceView;
		setName("SurfaceThread");
	}

	public void run() {
		// Thread object's run() function that's called after .start() is called

		ATiltSurfaceView localView = m_surfaceView;
		SurfaceHolder holder = localView.getHolder();

		while (m_canRun) {
			Runnable r = getEvent();
			// All queued events are drained before each physics step.
			while (r != null) {
				r.run();
				r = getEvent();
			}

			if (localView.m_surfaceReady) {
				// When physics reports no change, the thread sleeps 100 ms instead of drawing, so
				// new events can wait that long.
				if (!localView.updatePhysics()) {
					// Nothing needed to further update
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						// Interrupted; carry on with the next pass
					}
				} else {
					Canvas canvas = null;
					try {
						canvas = holder.lockCanvas();
						// Steal the surface and draw to it!
						if (canvas != null) {
							synchronized (holder) {
								localView.onDraw(canvas);
							}
						}
					} finally {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
		}
	}

	private Runnable getEvent() {
		Runnable retValue = null;
		ArrayList<Runnable> eventQueue = m_surfaceView.m_eventQueue;

		// Jobs now take their turn processing!
		synchronized (eventQueue) {
			// Events run in the order they were queued.
			if (m_surfaceView.m_eventQueue.size() > 0) {
				retValue = m_surfaceView.m_eventQueue.remove(0);
			}
		}
		return retValue;
	}
	
	public void terminate() {
		m_canRun = false;
	}
}
