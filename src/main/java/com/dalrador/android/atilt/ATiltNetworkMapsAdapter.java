package com.dalrador.android.atilt;

import java.util.List;
import java.util.Map;

import android.widget.SimpleAdapter;

/**
 * Adapter of the network map lists; it tells its activity each time the list data changes.
 */
public class ATiltNetworkMapsAdapter extends SimpleAdapter {

	public ATiltNetworkActivityBase m_activity;

	public ATiltNetworkMapsAdapter(ATiltNetworkActivityBase activity, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(activity, data, resource, from, to);
		m_activity = activity;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		m_activity.dataSetChanged();
	}
}
