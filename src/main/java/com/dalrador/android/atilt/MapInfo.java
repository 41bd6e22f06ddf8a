/*
 * Describes one map by id, owning pack, name and data string; whether it is built in depends only
 * on the database connection's check of the map id.
 */
package com.dalrador.android.atilt;

public class MapInfo
{
    public long m_mapId;
    public long m_packId;
    public String m_mapName;
    public String m_mapData;
    
    public MapInfo(long mapId, long packId, String mapName, String mapData)
    {
        m_mapId = mapId;
        m_packId = packId;
        m_mapName = mapName;
        m_mapData = mapData;
    }
    
    public boolean isBuiltInMap()
    {
        return ATiltDatabaseConnection.isBuiltInMap(m_mapId);
    }
}
