package com.dalrador.android.atilt;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

////////////////////////////////////////////////////////////////////////////////
//
//	ATiltDownloadedMapsViewBinder
//
//	This class binds the data retrieved from the database to the various views
//	in the  map list.
//
class ATiltDownloadedMapsViewBinder implements SimpleCursorAdapter.ViewBinder
{
	ATiltMapLauncherActivity m_launcherActivity;
	ATiltQueryManager m_queryManager;

	String m_byString;

	public ATiltDownloadedMapsViewBinder(Context context, ATiltQueryManager queryManager)
	{
		m_queryManager = queryManager;
		// The "by" prefix is read once here rather than for every row.
		m_byString = context.getResources().getString(R.string.featured_maps_by);
	}

	/**
	 * Called with the row frame as the view, so the title and author views are looked up inside
	 * it. Column 1 is the pack name and column 3 the creator.
	 */
	public boolean setViewValue(View view, Cursor cursor, int columnIndex)
	{
		TextView titleView = (TextView)view.findViewById(R.id.nameAndAuthorListRowTitle);
		TextView authorView = (TextView)view.findViewById(R.id.nameAndAuthorListRowAuthor);

		// We need to pick out and display name and author.
		// The name is in column 1...
		titleView.setText(cursor.getString(1));

		// The author string is in column 3...
		authorView.setText(m_byString + " " + cursor.getString(3));

		// Return true here, as we have handled the views here and don't want
		// any other data-view binders to mess with them in any way...
		return true;
	}
}
