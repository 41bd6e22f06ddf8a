/*
 * Presents the app's stored map data through one object: each method passes its call straight to
 * an ATiltDatabaseConnection that the constructor opens under the name "atilt". The calls cover
 * map completion and best times, built-in map queries whose results are read back as a cursor,
 * saved map packs and their maps, and score submissions queued for sending later. The constants
 * name the bundle keys and the values used to choose a query and its built-in difficulty.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

public class ATiltQueryManager {
	
	/**
	 * Bundle keys under which the query type and subtype are passed.
	 */
	public static final String BUNDLE_STRING_QUERY_TYPE = "QueryType";
	public static final String BUNDLE_STRING_QUERY_SUBTYPE = "QuerySubType";
	
	/**
	 * Values for the QueryType bundle entry.
	 */
	public static final int BUILT_IN_MAPS_QUERY = 0;
	public static final int LOCAL_MAPS_QUERY = 1;
	public static final int REMOTE_MAPS_QUERY = 2;
	
	/**
	 * Values for the QuerySubType entry used with built-in map queries; the numbers do not follow
	 * difficulty order.
	 */
	public static final int BUILT_IN_TYPE_EASY = 0;
	public static final int BUILT_IN_TYPE_MEDIUM = 1;
	public static final int BUILT_IN_TYPE_DIFFICULT = 2;
	public static final int BUILT_IN_TYPE_MAZES = 3;
	public static final int BUILT_IN_TYPE_BONUS = 4;
	public static final int BUILT_IN_TYPE_VERY_EASY = 5;
	
	public Context m_context;
	public ATiltDatabaseConnection m_database;
	
	public ATiltQueryManager(Context context) {
		m_context = context;
		m_database = new ATiltDatabaseConnection(context, "atilt");
	}
	
	public boolean getMapComplete(long mapId) {
		return m_database.getMapComplete(mapId);
	}
	
	public void setMapComplete(long mapId) {
		m_database.setMapComplete(mapId);
	}
	
	public void eraseMapCompletion(long mapId) {
		m_database.eraseMapCompletion(mapId);
	}
	
	public void eraseMapPackCompletions(long packId) {
		m_database.eraseMapPackCompletions(packId);
	}
	
	public long getMapBestTime(long mapId) {
		return m_database.getMapBestTime(mapId);
	}
	
	public void setMapBestTime(long mapId, long newTime) {
		m_database.setMapBestTime(mapId, newTime);
	}
	
	public void eraseMapBestTime(long mapId) {
		m_database.eraseMapBestTime(mapId);
	}
	
	public void eraseMapPackBestTimes(long packId) {
		m_database.eraseMapPackBestTimes(packId);
	}
	
	/**
	 * The results tables are recreated before the query, so the previous results are dropped and
	 * only these maps are read by getQueryResults.
	 */
	public void queryBuiltInMaps(int mapType) {
		m_database.recreateQueryResultsTables();
		m_database.queryBuiltInMaps(mapType);
	}
	
	public Cursor getQueryResults(int startPosition, int count) {
		return m_database.queryForMaps();
	}
	
	public Cursor getAllSavedMapPacks() {
		return m_database.getAllSavedPacks();
	}
	
	public Cursor getSavedMaps(long packId) {
		return m_database.getSavedMaps(packId);
	}
	
	public NetMapPack loadSavedMapPack(long packId) {
		return m_database.loadSavedMapPack(packId);
	}
	
	/**
	 * Both overloads fill the results tables, one from a pack object and one from a saved pack id.
	 */
	public void setQueryResults(NetMapPack pack) {
		m_database.setQueryResults(pack);
	}
	
	public void setQueryResults(long packId) {
		m_database.setQueryResults(packId);
	}
	
	public void addToSavedMaps(NetMapPack pack) {
		m_database.addToSavedMaps(pack);
	}
	
	public void updateResultsMap(NetMap map, long packId) {
		m_database.updateResultsMap(map, packId);
	}
	
	public void removeFromSavedMaps(long packId) {
		m_database.removeFromSavedMaps(packId);
	}
	
	public boolean savedMapPackExists(long packId) {
		return m_database.savedMapPackExists(packId);
	}
	
	public long getBuiltInPackIdFromMapId(long mapId) {
		return m_database.getBuiltInPackIdFromMapId(mapId);
	}
	
	public float getBuiltInPackPercentComplete(long packId) {
		return m_database.getBuiltInPackPercentComplete(packId);
	}
	
	public MapInfo getMapInfo(long mapId) {
		return m_database.getMapInfo(mapId);
	}
	
	public String getMapData(long mapId) {
		return m_database.getMapData(mapId);
	}
	
	/**
	 * Queued scores are read back as a MapScores by getPendingSubmissions, and that same type is
	 * what deletePendingSubmissions takes to remove them.
	 */
	public void addPendingSubmission(long mapId, long score, String facebookToken) {
		m_database.addPendingSubmission(mapId, score, facebookToken);
	}
	
	public MapScores getPendingSubmissions() {
		return m_database.getPendingSubmissions();
	}
	
	public void deletePendingSubmissions(MapScores submissions, List<String> facebookTokens) {
		m_database.deletePendingSubmissions(submissions, facebookTokens);
	}
	
	/**
	 * The two lists are passed on together, a map id and a score for each position.
	 */
	public void setSubmittedBestTimes(List<String> mapIds, List<Long> scores) {
		m_database.setSubmittedBestTimes(mapIds, scores);
	}
	
	public void eraseAllSubmittedBestTimes() {
		m_database.eraseAllSubmittedBestTimes();
	}
}
