package com.dalrador.android.atilt;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ------------------------------------------------------------------------------------------
// Map pack contents on the network
// ------------------------------------------------------------------------------------------
public class NetMapPack {
	public long m_packId;
	public String m_packName;
	public long m_creatorId;
	public String m_creatorName;
	public ArrayList<NetMap> m_mapList; // List of all maps in the pack
	public ArrayList<Long> m_mapIds; // List of just map IDs (for quickly
										// determining equivalence)

	// Generate a NetMapPack object from a JSONObject
	public NetMapPack(JSONObject packJSON) throws JSONException {
		// Get pack data via JSON
		m_packId = packJSON.getLong("packId");
		m_packName = packJSON.getString("packName");
		m_creatorId = packJSON.getLong("creatorId");
		m_creatorName = packJSON.getString("creatorName");

		// Add all the maps we got to our list
		JSONArray mapJSONArray = packJSON.getJSONArray("mapArray");
		// One bad map entry throws and rejects the whole pack.
		m_mapList = new ArrayList<NetMap>(mapJSONArray.length());
		for (int i = 0, len = mapJSONArray.length(); i < len; i++) {
			m_mapList.add(new NetMap(mapJSONArray.getJSONObject(i)));
		}

		// Store the map IDs for quick equivalence checking
		m_mapIds = new ArrayList<Long>();
		// An explicit mapIds list is kept as sent, even if it does not match mapArray.
		if (packJSON.has("mapIds")) {
			// Use the explicit list of map IDs when one is present
			JSONArray mapIdJSONArray = packJSON.getJSONArray("mapIds");
			for (int i = 0, len = mapIdJSONArray.length(); i < len; i++) {
				m_mapIds.add(mapIdJSONArray.getLong(i));
			}
		} else {
			// Otherwise make the mapIds array list from the actual map list.
			for (int i = 0, len = m_mapList.size(); i < len; i++) {
				m_mapIds.add(m_mapList.get(i).m_mapId);
			}
		}
	}

	// In some cases we construct a pack directly (instead of from
	// JSONObjects), so we need a constructor for this too.
	public NetMapPack(long packId, String packName, long creatorId,
			String creatorName, ArrayList<NetMap> mapList,
			ArrayList<Long> mapIds) {
		super();
		m_packId = packId;
		m_packName = packName;
		m_creatorId = creatorId;
		m_creatorName = creatorName;
		// Both lists are stored by reference, so updateWithCursor clears and refills the caller's
		// lists too.
		m_mapList = mapList;
		m_mapIds = mapIds;
	}

	// This method is used to re-populate a pack from an updated Cursor of
	// its maps
	public void updateWithCursor(Cursor mapDbCursor) {
		// Both lists must be non-null.
		m_mapList.clear();
		m_mapIds.clear();

		// Reads from the cursor's current position onward. Columns are fixed by index (0 id, 2
		// pack position, 3 to 8 the rest), and column 1 is not read.
		while (mapDbCursor.moveToNext()) {
			// Interpret the format of the Cursor
			long mapId = mapDbCursor.getLong(0);
			String mapName = mapDbCursor.getString(6);
			long reservedLong = mapDbCursor.getLong(3);
			long creatorId = mapDbCursor.getLong(4);
			String creatorName = mapDbCursor.getString(5);
			long categoryFlags = mapDbCursor.getLong(7);
			// Gives null if the blob cannot be gunzipped, leaving m_mapData null.
			String mapData = ATiltUtility.gzippedBytesToString(mapDbCursor
					.getBlob(8));
			long packPosition = mapDbCursor.getLong(2);

			// Save the map info we gathered
			m_mapList.add(new NetMap(mapId, mapName, reservedLong, creatorId,
					creatorName, categoryFlags, mapData, packPosition));
			m_mapIds.add(mapId);
		}
	}
}
