/*
 * Fills each map list row with its title from cursor column 6 and colours its completion marker
 * when the query manager reports that the map in column 0 is complete.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class ATiltMapLauncherViewBinder implements SimpleCursorAdapter.ViewBinder
{
  int m_completionColor;
  ATiltMapLauncherActivity m_launcherActivity;
  ATiltQueryManager m_queryManager;


  public ATiltMapLauncherViewBinder(Context context,
      ATiltQueryManager queryManager)
  {
    m_completionColor =
        context.getResources().getColor(R.color.map_launcher_completion_color);
    m_queryManager =  queryManager;
  }

  /**
   * Runs on every row bind, so the completion lookup runs again after notifyDataSetChanged.
   * Returning true stops the adapter's own text binding.
   */
  public boolean setViewValue(View view, Cursor cursor, int columnIndex)
  {
    TextView titleView =
        (TextView) view.findViewById(R.id.mapLauncherListRowTitle);
    titleView.setText(cursor.getString(6));

    boolean levelComplete = m_queryManager.getMapComplete(cursor.getLong(0));
    View completionMarker =
        (View) view.findViewById(R.id.mapLauncherListRowCompletionMarker);
    if (levelComplete)
      completionMarker.setBackgroundColor(m_completionColor);
    else
      completionMarker.setBackgroundColor(Color.TRANSPARENT);

    return true;
  }
}
