package com.dalrador.android.atilt;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * Lists the packs tied to this phone's id, read once at creation.
 */
public class ATiltYourMapsActivity extends ATiltNetworkActivityBase {

	public String m_phoneId;

	// --------------------------------------------------------------------------------------
	// Specialized functions
	// --------------------------------------------------------------------------------------

	@Override
	public boolean usesListView() {
		return true;
	}

	@Override
	public int getListRowLayoutId() {
		return R.layout.your_maps_list_row_layout;
	}

	@Override
	public int getListViewDownloadRequestType() {
		return ATiltDownloadRequest.REQUEST_TYPE_LIST_PACKS_BY_PHONE_ID;
	}

	@Override
	public void extraOnCreateSetup() {
		// This must run before the message and download methods below use m_phoneId. If it is
		// null, the message text ends in "null".
		m_phoneId = ATiltApplication.getPhoneId(this, false);
	}

	@Override
	public void showEmptyPacksMessage() {
		// Let the user know no maps were found
		String displayString = getResources().getString(
				R.string.your_maps_no_maps_found);
		showProgressPanelWithStatus(displayString, false);
	}

	@Override
	public void showNoPhoneIdMessage() {
		// Tell the user how to see their maps, followed by the phone id
		String displayString = getResources().getString(
				R.string.your_maps_to_see_your_maps);
		displayString += "\n\n" + m_phoneId;
		showProgressPanelWithStatus(displayString, false);
	}

	@Override
	public void beginDownloadRequest(long packId, NetMapPack netPack) {
		// Change what's being displayed to give the user status info
		showProgressPanelWithStatus(R.string.map_pack_preview_loading, true);

		// A pack already in hand is looped back without using the network.
		if (null != netPack) {
			// This is a pre-downloaded pack, so just loop it
			// back and bypass the download
			m_downloadRequest = ATiltDownloadRequest.loopbackPack(this,
					netPack);
		} else {
			// Download the pack using the phone id
			m_downloadRequest = ATiltDownloadRequest.downloadPackByPhoneId(
					this, m_phoneId, packId);
		}
	}

	@Override
	public boolean bindViewData(View view, ATiltNetworkPackNode packNode) {
		// Set the name text
		TextView name = (TextView) view.findViewById(R.id.yourMapsListRowTitle);
		name.setText(packNode.m_packName);

		// Check if we've already got this pack saved so we can show a
		// "marker" to indicate that
		boolean alreadyPresent = m_queryManager
				.savedMapPackExists(packNode.m_packId);
		View outerMarker = view
				.findViewById(R.id.yourMapsListRowOuterMarker);
		if (alreadyPresent) {
			outerMarker.setBackgroundColor(m_savedMarkerColor);
		} else {
			// Clear the marker explicitly so a view that showed a saved pack does not keep it; 0
			// is fully transparent.
			outerMarker.setBackgroundColor(Color.TRANSPARENT);
		}

		// Return true because we handled the data binding manually
		return true;
	}

}
