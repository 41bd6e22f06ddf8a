package com.dalrador.android.atilt;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

////////////////////////////////////////////////////////////////////////////////
//  
//  ATiltFeaturedMapsActivity
//  
//  This class deals with showing the list of featured map packs.
//  
public class ATiltFeaturedMapsActivity extends ATiltNetworkActivityBase
{
	public String m_byString;
	public boolean usesListView()
	{
		// This activity shows multiple map packs...
		return true;
	}
	
	public int getListRowLayoutId()
	{
		// This activity uses the simple map pack info list layout...
		return R.layout.name_and_author_list_row_layout;
	}
	
	public int getListViewDownloadRequestType()
	{
		// This activity uses a featured list download request...
		return ATiltDownloadRequest.REQUEST_TYPE_FEATURED_PACKS; 
	}

	public void extraOnCreateSetup()
	{
		// Pre-cache a resource string...
		m_byString = getResources().getString(R.string.featured_maps_by);
	}

	public void showEmptyPacksMessage()
	{
		showProgressPanelWithStatus(R.string.featured_maps_none_available, false);
	}

	/**
	 * When pack data is already held, a loopback request reuses it instead of downloading again.
	 * Either way the pending request ends up in m_downloadRequest.
	 */
	public void beginDownloadRequest(long packId, NetMapPack existingData)
	{
		// Show the "loading" message...
		showProgressPanelWithStatus(R.string.map_pack_preview_loading, true);

		if (null != existingData)
		{
			m_downloadRequest = ATiltDownloadRequest.loopbackPack(this, existingData);
		}
		else
		{
			// Kick off another load request...
			m_downloadRequest = ATiltDownloadRequest.downloadPackById(this, packId);
		}
	}

	public boolean bindViewData(View view, ATiltNetworkPackNode packNode)
	{
		TextView titleView = (TextView)view.findViewById(R.id.nameAndAuthorListRowTitle);
		TextView authorView = (TextView)view.findViewById(R.id.nameAndAuthorListRowAuthor);

		// We need to pick out and display name and author.
		titleView.setText(packNode.m_packName);

		authorView.setText(m_byString + " " + packNode.m_creatorName);
		
		// Packs already saved locally get a coloured marker. Colour 0 is fully transparent and
		// clears any marker left on a recycled row view.
		boolean alreadySaved = m_queryManager.savedMapPackExists(packNode.m_packId);

		View savedPackMarker = view.findViewById(R.id.nameAndAuthorListRowOuterMarker);
		if (alreadySaved)
		{
			savedPackMarker.setBackgroundColor(m_savedMarkerColor);
		}
		else
		{
			savedPackMarker.setBackgroundColor(Color.TRANSPARENT);
		}

		// The views have been handled here...
		return true;
	}
}
