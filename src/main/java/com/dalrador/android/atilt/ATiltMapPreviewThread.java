/*
 * Runs preview-building jobs in the background, at most one queued at a time, and polls for new
 * work every 100 ms. loadMap builds a job that parses the map text, builds a preview world and
 * passes the landscape or portrait bitmap to the requester's postBitmap. terminate ends the loop
 * after the current job or sleep.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.graphics.Bitmap;

import org.w3c.dom.Document;

public class ATiltMapPreviewThread extends Thread
{

  volatile boolean m_canRun;
  /**
   * A single job slot: non-null while a job waits or runs, and cleared only after that job
   * finishes.
   */
  Runnable m_nextRunnable;
  MapPreviewRequester m_requester;

  public ATiltMapPreviewThread(MapPreviewRequester requester)
  {
    m_requester = requester;
    // Set here rather than in run(), so a terminate() made before run() starts holds.
    m_canRun = true;
  }

  public void run()
  {
    super.run();

    // After terminate, the loop exits at its next check, and a job still waiting in the slot is
    // never run.
    while (m_canRun)
    {
      if (m_nextRunnable != null)
      {
        m_nextRunnable.run();
        m_nextRunnable = null;
        continue;
      }

      // Wait for the next runnable to be created.
      try
      {
        sleep(100);
      }
      catch (Exception e)
      {
        // Just a wakeup.
      }
    }
  }

  public void terminate()
  {
    m_canRun = false;
  }

  /**
   * Returns false and queues nothing if the slot is busy; returns true without queuing for a null
   * map; otherwise queues the job and returns true. The requester must also be a Context.
   */
  public boolean loadMap(final String mapString, final boolean landscapePreview)
  {
    boolean loadSuccess = false;
    
    if (m_nextRunnable != null)
    {
      loadSuccess = false;
    }
    else if (null == mapString)
    {
      loadSuccess = true;
    }
    else
    {
      Runnable runnable = new Runnable()
      {
        public void run()
        {
          Context context = (Context)m_requester;
          Document mapXml = ATiltUtility.documentFromString(mapString);
          ATiltGameWorld previewWorld = ATiltGameWorld.createForPreview(context, mapXml);
          previewWorld.loadImageData(GameWorldImageData.PREVIEW_MODE, context);
          GameWorldImageData imageData = previewWorld.m_imageData;
          Bitmap previewBitmap;
          if (landscapePreview)
          {
            previewBitmap = imageData.getHorizontalPreview();
            // In landscape the vertical preview is deleted; in portrait the horizontal one is left
            // alone.
            imageData.deleteVerticalPreview();
          }
          else
          {
            previewBitmap = imageData.getVerticalPreview();
          }

          m_requester.postBitmap(previewBitmap);
        }
      };
  
      m_nextRunnable = runnable;
      loadSuccess = true;
    }
    
    return loadSuccess;
  }

}
