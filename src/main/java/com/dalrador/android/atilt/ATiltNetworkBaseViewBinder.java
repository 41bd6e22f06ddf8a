/*
 * Fills each list row from a pack node: placeholder rows show the loading panel and ask the node's
 * data source for its next batch, while loaded rows show the data panel and leave binding to the
 * activity's bindViewData.
 */
package com.dalrador.android.atilt;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

class ATiltNetworkBaseViewBinder implements SimpleAdapter.ViewBinder
{
	ATiltNetworkActivityBase m_activity;
	
	public ATiltNetworkBaseViewBinder( ATiltNetworkActivityBase activity )
	{
		m_activity = activity;
	}
	
	public boolean setViewValue( View view, Object data, String textRepresentation )
	{
		boolean ret = true;
		ATiltNetworkPackNode packNode = (ATiltNetworkPackNode) data;
		
		LinearLayout dataPanel = (LinearLayout)
			view.findViewById( R.id.networkBaseListRowDataPanel );
		
		LinearLayout loadingPanel = (LinearLayout)
			view.findViewById( R.id.networkBaseListRowLoadingPanel );
		
		if ( packNode.m_isPlaceholder )
		{
    		// Show the row in its placeholder state
			dataPanel.setVisibility( View.INVISIBLE );
			loadingPanel.setVisibility( View.VISIBLE );
    		
			// Returning true tells SimpleAdapter the row is handled, so it applies no default
			// binding.
			ret = true;
			
    		// Ask the data source to begin loading its next batch.
    		packNode.m_dataSource.getNextBatch();
		}
		else
		{
			loadingPanel.setVisibility( View.INVISIBLE );
			dataPanel.setVisibility( View.VISIBLE );
			
			// The base activity returns true here; a false result lets SimpleAdapter bind the row
			// itself.
			ret = m_activity.bindViewData( view, packNode );
		}
		
		return ret;
	}
}
