package com.dalrador.android.atilt;

import org.json.JSONException;
import org.json.JSONObject;

// ------------------------------------------------------------------------------------------
// Map contents on the network
// ------------------------------------------------------------------------------------------
public class NetMap {
	public long m_mapId;
	public String m_mapName;
	public long m_reservedLong;
	public long m_creatorId;
	public String m_creatorName;
	public long m_categoryFlags;
	public String m_mapData;
	public long m_packIndex;

	// Generate a NetMap object from a JSONObject
	public NetMap(JSONObject mapJSON) throws JSONException {
		// Get map data via JSON
		m_mapId = mapJSON.getLong("mapId");
		m_mapName = mapJSON.getString("mapName");
		// Read as an int and widened, so only int-range values come through intact.
		m_reservedLong = mapJSON.getInt("reservedLong");
		m_creatorId = mapJSON.getLong("creatorId");
		m_creatorName = mapJSON.getString("creatorName");
		m_categoryFlags = mapJSON.getLong("categoryFlags");
		m_mapData = mapJSON.getString("mapData");
		m_packIndex = mapJSON.getInt("packIndex"); // Read as an int
	}

	// In some cases we construct a map directly (instead of from
	// JSONObjects), so we need a constructor for this too.
	public NetMap(long mapId, String mapName, long reservedLong,
			long creatorId, String creatorName, long categoryFlags,
			String mapData, long packIndex) {
		super();
		m_mapId = mapId;
		m_mapName = mapName;
		m_reservedLong = reservedLong;
		m_creatorId = creatorId;
		m_creatorName = creatorName;
		m_categoryFlags = categoryFlags;
		m_mapData = mapData;
		m_packIndex = packIndex;
	}
}
