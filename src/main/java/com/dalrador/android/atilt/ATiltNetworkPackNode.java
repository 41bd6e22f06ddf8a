/*
 * Holds one row of the network pack list: either the loading placeholder or a downloaded pack's
 * id, pack name, creator name and map ids, with a link back to the data source that made it.
 */
package com.dalrador.android.atilt;

import java.util.ArrayList;

class ATiltNetworkPackNode {
	
	public ATiltNetworkDataSource m_dataSource;
	public boolean m_isPlaceholder;
	public long m_packId;
	public String m_packName;
	public String m_creatorName;
	/**
	 * Both constructors leave this null.
	 */
	public NetMapPack m_mapPack;
	public ArrayList<Long> m_mapIds;
	
	/**
	 * Placeholder form, with zero id, empty names and no map ids.
	 */
	public ATiltNetworkPackNode(ATiltNetworkDataSource dataSource) {
		m_dataSource = dataSource;
		m_isPlaceholder = true;
		m_packId = 0;
		m_packName = "";
		m_creatorName = "";
		m_mapPack = null;
		m_mapIds = null;
	}
	
	public ATiltNetworkPackNode(ATiltNetworkDataSource dataSource, long packId, String packName, String creatorName, ArrayList<Long> mapIds) {
		m_dataSource = dataSource;
		m_isPlaceholder = false;
		m_packId = packId;
		m_packName = packName;
		m_creatorName = creatorName;
		m_mapIds = mapIds;
		m_mapPack = null;
	}
	
}
