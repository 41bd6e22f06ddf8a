/*
 * Stores the game's maps and progress in one SQLite database reached through an inner
 * SQLiteOpenHelper. Built-in maps come from a premade database shipped as an asset: it is copied
 * into the databases directory, attached as "premade", bulk-inserted into built_in_maps, then
 * detached and deleted. Downloaded packs live in saved_map_packs and saved_maps, and completions,
 * local best times, queued score submissions and submitted best times each have their own table.
 * Map lists for display go through the scratch table query_results_maps, which onCreate never
 * makes, so callers must create or recreate it before filling it and before calling queryForMaps.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ATiltDatabaseConnection
{
	/**
	 * All four map tables share these nine columns in this order; inserts use positional VALUES
	 * and INSERT ... SELECT *, and cursor reads use indexes 0 to 8, so reordering or adding a
	 * column breaks them all.
	 */
	public static final String MAPS_FIELD_ID = "_id";
	public static final String MAPS_FIELD_PACK_ID = "packId";
	public static final String MAPS_FIELD_PACK_INDEX = "packIndex";
	public static final String MAPS_FIELD_RESERVED_LONG = "reservedLong";
	public static final String MAPS_FIELD_CREATOR_ID = "creatorId";
	public static final String MAPS_FIELD_CREATOR_NAME = "creatorName";
	public static final String MAPS_FIELD_MAP_NAME = "mapName";
	public static final String MAPS_FIELD_CATEGORY = "categoryFlags";
	public static final String MAPS_FIELD_MAP_DATA = "mapData";
	public static final String PACKS_FIELD_ID = "_id";
	public static final String PACKS_FIELD_PACK_NAME = "packName";
	public static final String PACKS_FIELD_CREATOR_ID = "creatorId";
	public static final String PACKS_FIELD_CREATOR_NAME = "creatorName";
	public static final String TIMES_FIELD_TIME_TAKEN = "timeTaken";

	public static final String PRIMARY_DATABASE_NAME = "atilt";
	/**
	 * Opening a database stored under a lower version makes the helper run onUpgrade; a fresh
	 * install runs onCreate instead.
	 */
	public static final int DATABASE_VERSION = 8;
	public static final String PREMADE_DATABASE_NAME = "atilt_premade";
	public static final String MAP_COMPLETIONS_TABLE = "map_completions";
	public static final String LOCAL_BEST_TIMES_TABLE = "local_best_times";
	public static final String QUERY_RESULTS_MAPS_TABLE = "query_results_maps";
	/**
	 * These prefixes expect a parenthesised value list to be appended, as addToSavedMaps and
	 * updateResultsMap do.
	 */
	public static final String SQLSTRING_INSERT_OR_IGNORE_SAVED_MAP = "INSERT OR IGNORE INTO saved_maps VALUES ";
	public static final String SQLSTRING_INSERT_OR_IGNORE_SAVED_MAP_PACK = "INSERT OR IGNORE INTO saved_map_packs VALUES ";
	public static final String SQLSTRING_INSERT_RESULTS_MAP = "INSERT INTO query_results_maps VALUES ";
	public static final String SQLSTRING_INSERT_OR_REPLACE_RESULTS_MAP = "INSERT OR REPLACE INTO query_results_maps VALUES ";
	/**
	 * Same column list as saved_maps and built_in_maps, which is what lets rows be copied into it
	 * with SELECT *.
	 */
	public static final String SQLSTRING_CREATE_QUERY_RESULTS_MAPS_TABLE = "CREATE TABLE " + QUERY_RESULTS_MAPS_TABLE + " (" + MAPS_FIELD_ID + " INTEGER PRIMARY KEY, " + MAPS_FIELD_PACK_ID + " BIGINT NOT NULL, " + MAPS_FIELD_PACK_INDEX + " BIGINT NOT NULL, " + MAPS_FIELD_RESERVED_LONG + " BIGINT NOT NULL, " + MAPS_FIELD_CREATOR_ID + " BIGINT NOT NULL, " + MAPS_FIELD_CREATOR_NAME + " TEXT NOT NULL, " + MAPS_FIELD_MAP_NAME + " TEXT NOT NULL, " + MAPS_FIELD_CATEGORY + " BIGINT NOT NULL, " + MAPS_FIELD_MAP_DATA + " BLOB NOT NULL)";
	public static final String SQLSTRING_DROP_QUERY_RESULTS_MAPS_TABLE = "DROP TABLE IF EXISTS " + QUERY_RESULTS_MAPS_TABLE;
	public static final String SQLSTRING_DROP_MAP_COMPLETIONS_TABLE = "DROP TABLE IF EXISTS " + MAP_COMPLETIONS_TABLE;
	public static final String SQLSTRING_DROP_LOCAL_BEST_TIMES_TABLE = "DROP TABLE IF EXISTS " + LOCAL_BEST_TIMES_TABLE;
	public static final String SQLSTRING_CREATE_MAP_COMPLETIONS_TABLE = "CREATE TABLE " + MAP_COMPLETIONS_TABLE + " (" + MAPS_FIELD_ID + " INTEGER PRIMARY KEY)";
	public static final String SQLSTRING_CREATE_LOCAL_BEST_TIMES_TABLE = "CREATE TABLE " + LOCAL_BEST_TIMES_TABLE + " (" + MAPS_FIELD_ID + " INTEGER PRIMARY KEY, " + TIMES_FIELD_TIME_TAKEN + " BIGINT)";
	/**
	 * "premade" is the alias given by getSqlAttachPremade, so detaching only works after that
	 * attach.
	 */
	public static final String SQLSTRING_DETACH_PREMADE_DATABASE = "DETACH DATABASE premade";
	public static final String SAVED_MAP_PACKS_TABLE = "saved_map_packs";
	public static final String SQLSTRING_CREATE_SAVED_MAP_PACKS_TABLE = "CREATE TABLE " + SAVED_MAP_PACKS_TABLE + " (" + PACKS_FIELD_ID + " INTEGER PRIMARY KEY, " + PACKS_FIELD_PACK_NAME + " TEXT NOT NULL, " + PACKS_FIELD_CREATOR_ID + " BIGINT NOT NULL, " + PACKS_FIELD_CREATOR_NAME + " TEXT NOT NULL)";
	public static final String SAVED_MAPS_TABLE = "saved_maps";
	public static final String SQLSTRING_CREATE_SAVED_MAPS_TABLE = "CREATE TABLE " + SAVED_MAPS_TABLE + " (" + MAPS_FIELD_ID + " INTEGER PRIMARY KEY, " + MAPS_FIELD_PACK_ID + " BIGINT NOT NULL, " + MAPS_FIELD_PACK_INDEX + " BIGINT NOT NULL, " + MAPS_FIELD_RESERVED_LONG + " BIGINT NOT NULL, " + MAPS_FIELD_CREATOR_ID + " BIGINT NOT NULL, " + MAPS_FIELD_CREATOR_NAME + " TEXT NOT NULL, " + MAPS_FIELD_MAP_NAME + " TEXT NOT NULL, " + MAPS_FIELD_CATEGORY + " BIGINT NOT NULL, " + MAPS_FIELD_MAP_DATA + " BLOB NOT NULL)";
	public static final String BUILT_IN_MAPS_TABLE = "built_in_maps";
	public static final String SQLSTRING_CREATE_BUILT_IN_MAPS_TABLE = "CREATE TABLE " + BUILT_IN_MAPS_TABLE + " (" + MAPS_FIELD_ID + " INTEGER PRIMARY KEY, " + MAPS_FIELD_PACK_ID + " BIGINT NOT NULL, " + MAPS_FIELD_PACK_INDEX + " BIGINT NOT NULL, " + MAPS_FIELD_RESERVED_LONG + " BIGINT NOT NULL, " + MAPS_FIELD_CREATOR_ID + " BIGINT NOT NULL, " + MAPS_FIELD_CREATOR_NAME + " TEXT NOT NULL, " + MAPS_FIELD_MAP_NAME + " TEXT NOT NULL, " + MAPS_FIELD_CATEGORY + " BIGINT NOT NULL, " + MAPS_FIELD_MAP_DATA + " BLOB NOT NULL)";
	public static final String SQLSTRING_DROP_BUILT_IN_MAPS_TABLE = "DROP TABLE IF EXISTS " + BUILT_IN_MAPS_TABLE;
	public static final String SQLSTRING_INSERT_BUILT_IN_MAP = "INSERT INTO " + BUILT_IN_MAPS_TABLE + " VALUES ";
	/**
	 * SELECT * copies by position, so the asset's built_in_maps must have the same columns in the
	 * same order as the schema above.
	 */
	public static final String SQLSTRING_INSERT_ALL_PREMADE_MAPS = "INSERT INTO main." + BUILT_IN_MAPS_TABLE + " SELECT * FROM premade." + BUILT_IN_MAPS_TABLE;
	public static final String PENDING_SUBMISSIONS_TABLE = "pending_submissions";
	public static final String SUBMITTED_BEST_TIMES_TABLE = "submitted_best_times";
	public static final String SUBMISSIONS_FIELD_MAP_ID = "mapId";
	public static final String SUBMISSIONS_FIELD_SCORE = "score";
	public static final String SUBMISSIONS_FIELD_FACEBOOK_TOKEN = "facebookToken";
	/**
	 * Rows are kept in the order queued (_id). A token of "*" stands for whoever is logged in to
	 * Facebook when the scores are sent.
	 */
	public static final String SQLSTRING_CREATE_PENDING_SUBMISSIONS_TABLE = "CREATE TABLE " + PENDING_SUBMISSIONS_TABLE + " (" + MAPS_FIELD_ID + " INTEGER PRIMARY KEY, " + SUBMISSIONS_FIELD_MAP_ID + " BIGINT NOT NULL, " + SUBMISSIONS_FIELD_SCORE + " BIGINT NOT NULL, " + SUBMISSIONS_FIELD_FACEBOOK_TOKEN + " TEXT NOT NULL)";
	public static final String SQLSTRING_CREATE_SUBMITTED_BEST_TIMES_TABLE = "CREATE TABLE " + SUBMITTED_BEST_TIMES_TABLE + " (" + MAPS_FIELD_ID + " INTEGER PRIMARY KEY, " + TIMES_FIELD_TIME_TAKEN + " BIGINT)";
	/**
	 * Ends with "=" so a pack id can be appended, as queryBuiltInMaps does.
	 */
	public static final String SQLSTRING_QUERY_BUILT_IN_MAPS = "INSERT INTO " + QUERY_RESULTS_MAPS_TABLE + " SELECT * FROM " + BUILT_IN_MAPS_TABLE + " WHERE " + MAPS_FIELD_PACK_ID + "=";

    /**
     * The six built-in pack ids run 1 to 6, which is the range isBuiltInMapPack tests.
     */
    public static final int BUILT_IN_MAPS_EASY_PACK_ID = 1;
    public static final int BUILT_IN_MAPS_MEDIUM_PACK_ID = 2;
    public static final int BUILT_IN_MAPS_DIFFICULT_PACK_ID = 3;
    public static final int BUILT_IN_MAPS_MAZES_PACK_ID = 4;
    public static final int BUILT_IN_MAPS_BONUS_PACK_ID = 5;
    public static final int BUILT_IN_MAPS_VERY_EASY_PACK_ID = 6;

    /**
     * Fixed counts used as the denominator of getBuiltInPackPercentComplete; they are not read
     * back from built_in_maps.
     */
    public static final int NUMBER_OF_EASY_MAPS = 65;
    public static final int NUMBER_OF_MEDIUM_MAPS = 77;
    public static final int NUMBER_OF_DIFFICULT_MAPS = 81;
    public static final int NUMBER_OF_MAZE_MAPS = 35;
    public static final int NUMBER_OF_BONUS_MAPS = 15;
    public static final int NUMBER_OF_VERY_EASY_MAPS = 20;
	
	/**
	 * The helper opens the database lazily on the first getReadableDatabase or getWritableDatabase
	 * call.
	 */
	public SQLiteOpenHelper m_dbHelper;
	public Context m_context;
	public String m_databaseName;
	
	public ATiltDatabaseConnection(Context ctx, String databaseName)
	{
		m_context = ctx;
		m_databaseName = databaseName;
		
		m_dbHelper = new ATiltDatabaseHelper(ctx, databaseName);
	}

	public String getSqlAttachPremade()
	{
		// Attaches by absolute file path, so the premade copy must already exist in the databases
		// directory.
		return "ATTACH DATABASE '" + m_context.getDatabasePath(PREMADE_DATABASE_NAME).getAbsolutePath() + "' AS premade";
	}
	
	public void close()
	{
		m_dbHelper.close();
	}

	/**
	 * Streams the asset into the databases directory in 1 KB chunks until read returns no more
	 * bytes; an IOException is swallowed, so callers get no sign the copy failed.
	 */
	private void copyPremadeDatabase()
	{		
		try
		{
			InputStream is = m_context.getAssets().open(PREMADE_DATABASE_NAME);
			OutputStream fos = new FileOutputStream(m_context.getDatabasePath(PREMADE_DATABASE_NAME));
	
			//Copy from asset to file
			byte[] buffer = new byte[1024];
			int length;
			while( (length = is.read(buffer)) > 0 )
			{
				fos.write(buffer, 0, length);
			}
			
			fos.flush();
			fos.close();
			is.close();
		}
		catch(IOException e)
		{
		}
	}
	
	/**
	 * Dropping and recreating built_in_maps before the bulk insert keeps the copied rows from
	 * colliding with existing _id values.
	 */
	public void recopyBuiltInMaps()
	{
		//Copy database, attach copy, transfer to here
		deletePremadeCopy();
		copyPremadeDatabase();
		
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();
		
		db.execSQL(SQLSTRING_DROP_BUILT_IN_MAPS_TABLE);
		db.execSQL(SQLSTRING_CREATE_BUILT_IN_MAPS_TABLE);
		db.execSQL(getSqlAttachPremade());
		db.execSQL(SQLSTRING_INSERT_ALL_PREMADE_MAPS);
		db.execSQL(SQLSTRING_DETACH_PREMADE_DATABASE);
		
		// Closing here closes the helper's shared database; the next helper call opens it again.
		db.close();
		
		// The rows now live in the main database, so the asset copy is no longer needed.
		deletePremadeCopy();
	}
	
	public void deletePremadeCopy()
	{
		File f = m_context.getDatabasePath(PREMADE_DATABASE_NAME);
		if( f.exists() )
			f.delete();
	}

	/**
	 * IF EXISTS makes this harmless when the table was never created.
	 */
	public void dropQueryResultsTables()
	{
		m_dbHelper.getWritableDatabase().execSQL(SQLSTRING_DROP_QUERY_RESULTS_MAPS_TABLE);
	}
	
	public void createQueryResultsTables()
	{
		m_dbHelper.getWritableDatabase().execSQL(SQLSTRING_CREATE_QUERY_RESULTS_MAPS_TABLE);
	}
	
	/**
	 * Leaves an empty query_results_maps, which the setQueryResults methods rely on so old rows
	 * neither clash on _id nor linger.
	 */
	public void recreateQueryResultsTables()
	{
		dropQueryResultsTables();
		createQueryResultsTables();
	}
	
	/**
	 * A map counts as complete exactly when its id has a row in map_completions.
	 */
	public boolean getMapComplete(long mapId)
	{
		boolean complete = false;

		//WHERE mapId=mapId
		Cursor c = m_dbHelper.getReadableDatabase().query(MAP_COMPLETIONS_TABLE, null, MAPS_FIELD_ID + "=" + mapId, null, null, null, null,
				"1"); //Just 1 result, not until empty

		if( c.getCount() != 0 ) complete = true;
		
		c.close();

		return complete;
	}
	
	public void setMapComplete(long mapId)
	{
		// INSERT OR IGNORE on the primary key means marking a map twice still leaves one row.
		m_dbHelper.getWritableDatabase().execSQL("INSERT OR IGNORE INTO " + MAP_COMPLETIONS_TABLE + " VALUES (" + mapId + ")");
	}
	
	public void eraseMapCompletion(long mapId)
	{
		m_dbHelper.getWritableDatabase().execSQL("DELETE FROM " + MAP_COMPLETIONS_TABLE + " WHERE " + MAPS_FIELD_ID + "=" + mapId);
	}
	
	public void eraseMapPackCompletions(long packId)
	{
		// Maps are found through saved_maps, so completions of maps held only in built_in_maps are
		// untouched, and after removeFromSavedMaps this matches nothing; call it before removing
		// the pack.
		m_dbHelper.getWritableDatabase().execSQL("DELETE FROM " + MAP_COMPLETIONS_TABLE + " WHERE " + MAPS_FIELD_ID + " IN (SELECT " + MAPS_FIELD_ID + " FROM " + SAVED_MAPS_TABLE + " WHERE " + MAPS_FIELD_PACK_ID + "=" + packId + ")");
	}
	
	/**
	 * Returns -1 when no time is stored; column 1 is timeTaken.
	 */
	public long getMapBestTime(long mapId)
	{
		long time = -1;
		
		//WHERE mapId=mapId
		Cursor c = m_dbHelper.getReadableDatabase().query(LOCAL_BEST_TIMES_TABLE, null, MAPS_FIELD_ID + "=" + mapId, null, null, null, null,
				"1"); //Just 1 result, not until empty

		if( c.getCount() != 0 )
		{
			c.moveToNext();
			time = c.getLong(1);
		}
		
		c.close();
		
		return time;
	}
	
	/**
	 * Returns -1 for an id missing from built_in_maps, such as a downloaded map; column 1 is
	 * packId.
	 */
	public long getBuiltInPackIdFromMapId(long mapId)
	{
		long packId = -1;
		
		//WHERE mapId=mapId
		Cursor c = m_dbHelper.getReadableDatabase().query(BUILT_IN_MAPS_TABLE, null, MAPS_FIELD_ID + "=" + mapId, null, null, null, null,
				"1"); //Just 1 result, not until empty

		if( c.getCount() != 0 )
		{
			c.moveToNext();
			packId = c.getLong(1);
		}

		c.close();

		return packId;
	}

    /**
     * Unknown pack ids give 0, which getBuiltInPackPercentComplete treats as an empty pack.
     */
    public static int getNumberOfMapsInBuiltInPack(long packId)
    {
        switch( (int)packId )
        {
            case BUILT_IN_MAPS_EASY_PACK_ID:
                return NUMBER_OF_EASY_MAPS;

            case BUILT_IN_MAPS_MEDIUM_PACK_ID:
                return NUMBER_OF_MEDIUM_MAPS;

            case BUILT_IN_MAPS_DIFFICULT_PACK_ID:
                return NUMBER_OF_DIFFICULT_MAPS;

            case BUILT_IN_MAPS_MAZES_PACK_ID:
                return NUMBER_OF_MAZE_MAPS;

            case BUILT_IN_MAPS_BONUS_PACK_ID:
                return NUMBER_OF_BONUS_MAPS;

            case BUILT_IN_MAPS_VERY_EASY_PACK_ID:
                return NUMBER_OF_VERY_EASY_MAPS;

            default:
                return 0;
        }
    }

    /**
     * Counts the pack's maps that also appear in map_completions and divides by the fixed pack
     * size. Example: pack 4 has 35 maps, so 7 completed gives 7 / 35 * 100 = 20.0; an unknown pack
     * has total 0 and returns 0 instead of dividing.
     */
    public float getBuiltInPackPercentComplete(long packId)
    {
        //Hit the db and get the # of maps complete for this pack, and get the total number for this pack to divide
        Cursor result = m_dbHelper.getReadableDatabase().rawQuery("SELECT " + BUILT_IN_MAPS_TABLE + "." + MAPS_FIELD_ID + " FROM " + BUILT_IN_MAPS_TABLE + ", " + MAP_COMPLETIONS_TABLE + " WHERE " + BUILT_IN_MAPS_TABLE + "." + MAPS_FIELD_PACK_ID + "=" + packId + " AND " + BUILT_IN_MAPS_TABLE + "." + MAPS_FIELD_ID + "=" + MAP_COMPLETIONS_TABLE + "." + MAPS_FIELD_ID, null);

        float result_count = result.getCount();
        result.close();

        float total = getNumberOfMapsInBuiltInPack(packId);

        if( total <= 0 )
            return 0;
        else
            return result_count / total * 100;
    }

	/**
	 * INSERT OR REPLACE stores newTime even if it is slower than the current one, so any
	 * comparison is up to the caller.
	 */
	public void setMapBestTime(long mapId, long newTime)
	{
		m_dbHelper.getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + LOCAL_BEST_TIMES_TABLE + " VALUES (" + mapId + ", " + newTime + ")");
	}
	
	public void eraseMapBestTime(long mapId)
	{
		m_dbHelper.getWritableDatabase().execSQL("DELETE FROM " + LOCAL_BEST_TIMES_TABLE + " WHERE " + MAPS_FIELD_ID + "=" + mapId);
	}
	
	public void eraseMapPackBestTimes(long packId)
	{
		// Like eraseMapPackCompletions, this finds maps through saved_maps and must run before the
		// pack is removed from there.
		m_dbHelper.getWritableDatabase().execSQL("DELETE FROM " + LOCAL_BEST_TIMES_TABLE + " WHERE " + MAPS_FIELD_ID + " IN (SELECT " + MAPS_FIELD_ID + " FROM " + SAVED_MAPS_TABLE + " WHERE " + MAPS_FIELD_PACK_ID + "=" + packId + ")");
	}

	/**
	 * Appends the chosen built-in pack to query_results_maps and prefixes every row's name, so the
	 * table should be freshly recreated first; otherwise older rows get the prefix too and
	 * repeated ids fail the insert.
	 */
	public void queryBuiltInMaps(int mapType)
	{
		long packId;
		String mapNamePrefix;
		Resources res = m_context.getResources();
		
		switch(mapType)
		{
			case ATiltQueryManager.BUILT_IN_TYPE_EASY:
			{
				packId = BUILT_IN_MAPS_EASY_PACK_ID;
				mapNamePrefix = res.getString(R.string.general_easy);
			}
			break;
			
			case ATiltQueryManager.BUILT_IN_TYPE_MEDIUM:
			{
				packId = BUILT_IN_MAPS_MEDIUM_PACK_ID;
				mapNamePrefix = res.getString(R.string.general_medium);
			}
			break;

			case ATiltQueryManager.BUILT_IN_TYPE_DIFFICULT:
			{
				packId = BUILT_IN_MAPS_DIFFICULT_PACK_ID;
				mapNamePrefix = res.getString(R.string.general_difficult);
			}
			break;

			case ATiltQueryManager.BUILT_IN_TYPE_MAZES:
			{
				packId = BUILT_IN_MAPS_MAZES_PACK_ID;
				mapNamePrefix = res.getString(R.string.general_mazes);
			}
			break;

			case ATiltQueryManager.BUILT_IN_TYPE_BONUS:
			{
				packId = BUILT_IN_MAPS_BONUS_PACK_ID;
				mapNamePrefix = res.getString(R.string.general_bonus);
			}
			break;

			case ATiltQueryManager.BUILT_IN_TYPE_VERY_EASY:
			{
				packId = BUILT_IN_MAPS_VERY_EASY_PACK_ID;
				mapNamePrefix = res.getString(R.string.general_very_easy);
			}
			break;

			// Unrecognised types fall back to the very easy pack.
			default:
			{
				packId = BUILT_IN_MAPS_VERY_EASY_PACK_ID;
				mapNamePrefix = res.getString(R.string.general_very_easy);
			}
			break;
		}
		
		m_dbHelper.getWritableDatabase().execSQL(SQLSTRING_QUERY_BUILT_IN_MAPS + packId);
		// Rewrites every row in the table: with prefix P and a stored name N, the name becomes "P
		// N" via SQL string concatenation.
		m_dbHelper.getWritableDatabase().execSQL("UPDATE " + QUERY_RESULTS_MAPS_TABLE + " SET " + MAPS_FIELD_MAP_NAME + "='" + mapNamePrefix + " ' || " + MAPS_FIELD_MAP_NAME); //Add a space after prefix
	}

	/**
	 * Distinct query over query_results_maps; the returned cursor belongs to the caller, who must
	 * close it.
	 */
	public Cursor queryForMaps(String selection, String sortOrder, String limit)
	{
		return m_dbHelper.getReadableDatabase().query(true, QUERY_RESULTS_MAPS_TABLE, null, selection, null, null, null, sortOrder, limit);
	}
	
	public Cursor queryForMaps()
	{
		// No filter or limit, ordered by position within the pack.
		return queryForMaps(null, MAPS_FIELD_PACK_INDEX, null);
	}
	
	/**
	 * These cursor getters return open cursors that the caller must close.
	 */
	public Cursor getAllSavedPacks()
	{
		return m_dbHelper.getReadableDatabase().query(true, SAVED_MAP_PACKS_TABLE, null, null, null, null, null, null, null);
	}
	
	public Cursor getSavedMaps(long packId)
	{
		return m_dbHelper.getReadableDatabase().query(true, SAVED_MAPS_TABLE, null, MAPS_FIELD_PACK_ID + "=" + packId, null, null, null, null, null);
	}
	
	public Cursor getSavedPack(long packId)
	{
		return m_dbHelper.getReadableDatabase().query(true, SAVED_MAP_PACKS_TABLE, null, PACKS_FIELD_ID + "=" + packId, null, null, null, null, null);
	}

	/**
	 * Returns null when no saved_map_packs row has this id. Map rows come back in whatever order
	 * SQLite returns, since getSavedMaps sets no sort order, and map data is unzipped from the
	 * stored gzip blob.
	 */
	public NetMapPack loadSavedMapPack(long packId)
	{
		NetMapPack ret = null;
		
		Cursor c = getSavedPack(packId);
		if( c.getCount() != 0 )
		{
			c.moveToPosition(0);
			
			// Pack row columns are id, name, creatorId, creatorName.
			ret = new NetMapPack(packId, c.getString(1), c.getLong(2), c.getString(3), new ArrayList<NetMap>(), new ArrayList<Long>());
			
			c.close();
			
			c = getSavedMaps(packId);

			while( c.moveToNext() )
			{
				//id, pack_id, index, reserved, creator_id, creator_name, map_name, category, map_data
				ret.m_mapList.add(new NetMap(c.getLong(0), c.getString(6), c.getLong(3), c.getLong(4), c.getString(5), c.getLong(7), ATiltUtility.gzippedBytesToString(c.getBlob(8)), c.getLong(2)));
				
				//Add to m_mapIds for comparison with available maps, to see if we've got them all saved
				ret.m_mapIds.add(c.getLong(0));
			}
			
			c.close();
		}
		else
			c.close();
		
		return ret;
	}
	
	/**
	 * The pack id is written into the SQL as a literal and every other value is bound; each map is
	 * inserted before the pack row, one statement at a time with no enclosing transaction. INSERT
	 * OR IGNORE keeps the existing row whenever a map id or pack id is already stored, even under
	 * another pack.
	 */
	public void addToSavedMaps(NetMapPack pack)
	{
		//Add all maps from mappack into saved_maps
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();

        SQLiteStatement stmt = db.compileStatement(SQLSTRING_INSERT_OR_IGNORE_SAVED_MAP + "(?, " + pack.m_packId + ", ?, ?, ?, ?, ?, ?, ?);");

		int limit = pack.m_mapList.size();
		for(int i = 0; i < limit; ++i)
		{
			NetMap curMap = pack.m_mapList.get(i);
			stmt.bindLong(1, curMap.m_mapId);
			stmt.bindLong(2, curMap.m_packIndex);
			stmt.bindLong(3, curMap.m_reservedLong);
			stmt.bindLong(4, curMap.m_creatorId);
			stmt.bindString(5, curMap.m_creatorName);
			stmt.bindString(6, curMap.m_mapName);
			stmt.bindLong(7, curMap.m_categoryFlags);
			// Map text is stored gzipped; loadSavedMapPack and getMapInfo reverse this with
			// gzippedBytesToString.
			stmt.bindBlob(8, ATiltUtility.stringToGzippedBytes(curMap.m_mapData));
			
			//Execute the statement
			stmt.execute();
		}
		stmt.close();

        stmt = db.compileStatement(SQLSTRING_INSERT_OR_IGNORE_SAVED_MAP_PACK + "(" + pack.m_packId + ", ?, " + pack.m_creatorId + ", ?);");
		
		stmt.bindString(1, pack.m_packName);
		stmt.bindString(2, pack.m_creatorName);
		
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Replaces the query_results_maps row with the same map id, or adds it, filed under the given
	 * pack id.
	 */
	public void updateResultsMap(NetMap map, long packId)
	{
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();

        SQLiteStatement stmt = db.compileStatement(SQLSTRING_INSERT_OR_REPLACE_RESULTS_MAP + "(?, " + packId + ", ?, ?, ?, ?, ?, ?, ?);");

		stmt.bindLong(1, map.m_mapId);
		stmt.bindLong(2, map.m_packIndex);
		stmt.bindLong(3, map.m_reservedLong);
		stmt.bindLong(4, map.m_creatorId);
		stmt.bindString(5, map.m_creatorName);
		stmt.bindString(6, map.m_mapName);
		stmt.bindLong(7, map.m_categoryFlags);
		stmt.bindBlob(8, ATiltUtility.stringToGzippedBytes(map.m_mapData));

		//Execute the statement
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Completions and best times of the pack's maps are kept; erase them first if wanted, since
	 * those deletes find maps through saved_maps.
	 */
	public void removeFromSavedMaps(long packId)
	{
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();
		
		db.execSQL("DELETE FROM " + SAVED_MAPS_TABLE + " WHERE " + MAPS_FIELD_PACK_ID + "=" + packId);
		db.execSQL("DELETE FROM " + SAVED_MAP_PACKS_TABLE + " WHERE " + PACKS_FIELD_ID + "=" + packId);
	}
	
	/**
	 * Fills query_results_maps with exactly this pack's maps, stored under the pack's id.
	 */
	public void setQueryResults(NetMapPack pack)
	{
		recreateQueryResultsTables();
		
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();

        SQLiteStatement stmt = db.compileStatement(SQLSTRING_INSERT_RESULTS_MAP + "(?, " + pack.m_packId + ", ?, ?, ?, ?, ?, ?, ?);");

		int limit = pack.m_mapList.size();
		for(int i = 0; i < limit; ++i)
		{
			NetMap curMap = pack.m_mapList.get(i);
			stmt.bindLong(1, curMap.m_mapId);
			stmt.bindLong(2, curMap.m_packIndex);
			stmt.bindLong(3, curMap.m_reservedLong);
			stmt.bindLong(4, curMap.m_creatorId);
			stmt.bindString(5, curMap.m_creatorName);
			stmt.bindString(6, curMap.m_mapName);
			stmt.bindLong(7, curMap.m_categoryFlags);
			stmt.bindBlob(8, ATiltUtility.stringToGzippedBytes(curMap.m_mapData));

			//Execute the statement
			//Throws exception on failure (eg: duplicate id)
			stmt.execute();
		}
		stmt.close();
	}
	
	/**
	 * Copies the saved pack's rows straight across, which works because both tables share one
	 * column list.
	 */
	public void setQueryResults(long savedPackId)
	{
		recreateQueryResultsTables();
		
		m_dbHelper.getWritableDatabase().execSQL("INSERT INTO " + QUERY_RESULTS_MAPS_TABLE + " SELECT * FROM " + SAVED_MAPS_TABLE + " WHERE " + SAVED_MAPS_TABLE + "." + MAPS_FIELD_PACK_ID + "=" + savedPackId);
	}
	
	public boolean savedMapPackExists(long packId)
	{
		boolean ret = false;
		
		Cursor c = m_dbHelper.getReadableDatabase().query(true, SAVED_MAP_PACKS_TABLE, null, PACKS_FIELD_ID + "=" + packId, null, null, null, null, null);

		if( c.getCount() != 0 )
			ret = true;
		
		c.close();
		
		return ret;
	}

    /**
     * Matches the six built-in pack ids, 1 to 6.
     */
    public static boolean isBuiltInMapPack(long packId)
    {
        return packId >= 1 && packId <= 6;
    }

    /**
     * Built-in maps have the small ids, 1 to 999; downloaded maps have large ones (e.g. 1504001).
     */
    public static boolean isBuiltInMap(long mapId)
    {
        return mapId >= 1 && mapId < 1000;
    }

	/**
	 * Looks in built_in_maps, then saved_maps; null when neither holds the map.
	 */
	public MapInfo getMapInfo(long mapId)
	{
		MapInfo info = null;
		String[] tables = { BUILT_IN_MAPS_TABLE, SAVED_MAPS_TABLE };
		for(int i = 0; i < tables.length && null == info; ++i)
		{
			Cursor c = m_dbHelper.getReadableDatabase().query(tables[i], null, MAPS_FIELD_ID + "=?", new String[] { "" + mapId }, null, null, null, "1");
			if( c.moveToNext() )
				info = new MapInfo(mapId, c.getLong(1), c.getString(6), ATiltUtility.gzippedBytesToString(c.getBlob(8)));
			c.close();
		}
		return info;
	}

	/**
	 * Null when neither table holds the map.
	 */
	public String getMapData(long mapId)
	{
		MapInfo info = getMapInfo(mapId);
		return (null == info) ? null : info.m_mapData;
	}

	/**
	 * Leaving _id out lets SQLite assign the next row id, which is what keeps the queue in
	 * insertion order.
	 */
	public void addPendingSubmission(long mapId, long score, String facebookToken)
	{
		m_dbHelper.getWritableDatabase().execSQL("INSERT INTO " + PENDING_SUBMISSIONS_TABLE + " (" + SUBMISSIONS_FIELD_MAP_ID + ", " + SUBMISSIONS_FIELD_SCORE + ", " + SUBMISSIONS_FIELD_FACEBOOK_TOKEN + ") VALUES (?, ?, ?)", new Object[] { mapId, score, facebookToken });
	}

	/**
	 * Every queued entry, oldest first, with map ids as decimal strings.
	 */
	public MapScores getPendingSubmissions()
	{
		MapScores pending = new MapScores(new ArrayList<String>(), new ArrayList<Long>(), new ArrayList<String>());
		Cursor c = m_dbHelper.getReadableDatabase().query(PENDING_SUBMISSIONS_TABLE, null, null, null, null, null, MAPS_FIELD_ID);
		while( c.moveToNext() )
		{
			// Columns 1 to 3 are mapId, score and token; column 0 is the queue id and is not
			// returned.
			pending.m_mapIds.add("" + c.getLong(1));
			pending.m_scores.add(c.getLong(2));
			pending.m_facebookTokens.add(c.getString(3));
		}
		c.close();
		return pending;
	}

	/**
	 * Deletes the entries of the given batch whose token is listed; entries queued since stay.
	 */
	public void deletePendingSubmissions(MapScores submissions, List<String> facebookTokens)
	{
		// Rows are matched by map id, score and token rather than by queue id, so one delete
		// removes every identical queued entry, and a later iteration for a duplicate finds
		// nothing left.
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();
		int limit = submissions.m_facebookTokens.size();
		for(int i = 0; i < limit; ++i)
		{
			if( facebookTokens.contains(submissions.m_facebookTokens.get(i)) )
				db.execSQL("DELETE FROM " + PENDING_SUBMISSIONS_TABLE + " WHERE " + SUBMISSIONS_FIELD_MAP_ID + "=? AND " + SUBMISSIONS_FIELD_SCORE + "=? AND " + SUBMISSIONS_FIELD_FACEBOOK_TOKEN + "=?", new Object[] { submissions.m_mapIds.get(i), submissions.m_scores.get(i), submissions.m_facebookTokens.get(i) });
		}
	}

	/**
	 * mapIds and scores are parallel; each replaces the map's stored submitted time.
	 */
	public void setSubmittedBestTimes(List<String> mapIds, List<Long> scores)
	{
		SQLiteDatabase db = m_dbHelper.getWritableDatabase();
		int limit = mapIds.size();
		// INSERT OR REPLACE keyed on the map id keeps one submitted time per map, the last one
		// written.
		for(int i = 0; i < limit; ++i)
			db.execSQL("INSERT OR REPLACE INTO " + SUBMITTED_BEST_TIMES_TABLE + " VALUES (?, ?)", new Object[] { mapIds.get(i), scores.get(i) });
	}

	public void eraseAllSubmittedBestTimes()
	{
		m_dbHelper.getWritableDatabase().execSQL("DELETE FROM " + SUBMITTED_BEST_TIMES_TABLE);
	}

    /**
     * Opens read-only so a missing database is not created; a SQLiteException from opening counts
     * as not existing.
     */
    public static boolean databaseExists(Context context, String databaseName)
    {
        SQLiteDatabase ret = null;
        try
        {
            ret = SQLiteDatabase.openDatabase(
                    context.getDatabasePath(databaseName).getAbsolutePath(),
                    null,
                    SQLiteDatabase.OPEN_READONLY);
        }
        catch( SQLiteException e )
        {
        }

        if( ret != null )
        {
            ret.close();
            return true;
        }
        else
            return false;
    }

	/**
	 * Inner class so it can call the outer copyPremadeDatabase, deletePremadeCopy and
	 * getSqlAttachPremade and reach m_context.
	 */
	class ATiltDatabaseHelper extends SQLiteOpenHelper
	{
		public ATiltDatabaseHelper(Context context, String databaseName)
		{
			super(context, databaseName, null, ATiltDatabaseConnection.DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// query_results_maps is left out on purpose of this list of seven tables; callers
			// build it on demand.
			db.execSQL(SQLSTRING_CREATE_BUILT_IN_MAPS_TABLE);
			db.execSQL(SQLSTRING_CREATE_SAVED_MAP_PACKS_TABLE);
			db.execSQL(SQLSTRING_CREATE_SAVED_MAPS_TABLE);
			db.execSQL(SQLSTRING_CREATE_MAP_COMPLETIONS_TABLE);
			db.execSQL(SQLSTRING_CREATE_LOCAL_BEST_TIMES_TABLE);
			db.execSQL(SQLSTRING_CREATE_PENDING_SUBMISSIONS_TABLE);
			db.execSQL(SQLSTRING_CREATE_SUBMITTED_BEST_TIMES_TABLE);
			
			//Load the premade database
			copyPremadeDatabase();
			
			//Transactions must be closed in order to attach
			//Attach premade database to this, copy premade maps into db, detach, reopen
			db.execSQL("END TRANSACTION");
			db.execSQL(getSqlAttachPremade());
			db.execSQL(SQLSTRING_INSERT_ALL_PREMADE_MAPS);
			db.execSQL(SQLSTRING_DETACH_PREMADE_DATABASE);
			// Reopens a transaction so the helper still has one to finish after onCreate returns;
			// the attach and bulk insert ran outside it.
			db.execSQL("BEGIN TRANSACTION");
			
			//Delete the premade copy
			File f = m_context.getDatabasePath(PREMADE_DATABASE_NAME);
			// Deleted without an existence check, since copyPremadeDatabase has just written it.
			f.delete();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only version 1 gets the saved-pack tables created. Versions 2 to 6 also reload
			// built_in_maps, and every version before 8 gets the score submission tables. Saved
			// maps, completions and best times are never dropped on upgrade.
			if( 1 == oldVersion )
			{
				//Upgrading from version 1: add built-in maps and saved map tables
				
				db.execSQL(SQLSTRING_DROP_BUILT_IN_MAPS_TABLE);
				db.execSQL(SQLSTRING_CREATE_BUILT_IN_MAPS_TABLE);
				db.execSQL(SQLSTRING_CREATE_SAVED_MAP_PACKS_TABLE);
				db.execSQL(SQLSTRING_CREATE_SAVED_MAPS_TABLE);
				
				//Load the premade database
				deletePremadeCopy();
				copyPremadeDatabase();
		
				//Transactions must be closed in order to attach
				//Attach premade database to this, copy premade maps into db, detach, reopen
				db.execSQL("END TRANSACTION");
				db.execSQL(getSqlAttachPremade());
				db.execSQL(SQLSTRING_INSERT_ALL_PREMADE_MAPS);
				db.execSQL(SQLSTRING_DETACH_PREMADE_DATABASE);
				db.execSQL("BEGIN TRANSACTION");
				
				//Delete the premade copy
				File f = m_context.getDatabasePath(PREMADE_DATABASE_NAME);
				f.delete();
			}
			else if( 2 == oldVersion || 3 == oldVersion || 4 == oldVersion || 5 == oldVersion || 6 == oldVersion )
			{
				//Upgrading from version 2-6 to version 7
				//For upgrading FROM 2-6, need to make sure all built-in maps are copied into new table
				
				db.execSQL(SQLSTRING_DROP_BUILT_IN_MAPS_TABLE);
				db.execSQL(SQLSTRING_CREATE_BUILT_IN_MAPS_TABLE);
				
				//Load the premade database
				deletePremadeCopy();
				copyPremadeDatabase();
		
				//Transactions must be closed in order to attach
				//Attach premade database to this, copy premade maps into db, detach, reopen
				db.execSQL("END TRANSACTION");
				db.execSQL(getSqlAttachPremade());
				db.execSQL(SQLSTRING_INSERT_ALL_PREMADE_MAPS);
				db.execSQL(SQLSTRING_DETACH_PREMADE_DATABASE);
				db.execSQL("BEGIN TRANSACTION");
				
				//Delete the premade copy
				File f = m_context.getDatabasePath(PREMADE_DATABASE_NAME);
				f.delete();
			}

			// A version 7 database skips both branches above and only gains these two tables;
			// versions 1 to 6 get them after their branch runs.
			if( oldVersion < 8 )
			{
				db.execSQL(SQLSTRING_CREATE_PENDING_SUBMISSIONS_TABLE);
				db.execSQL(SQLSTRING_CREATE_SUBMITTED_BEST_TIMES_TABLE);
			}
		}
	}
	
}
