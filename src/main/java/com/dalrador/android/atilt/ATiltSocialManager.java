/*
 * Links the game to Facebook: it caches the signed-in user's friend list, reads leaderboard scores
 * and pack completions, batches pending score writes to the server, and keeps a per-map cache of
 * the best score among friends in shared preferences. Friend data is refreshed by
 * updateFacebookFriends, and the read requests reuse it: they pass
 * m_friendsWithAppInstalledAndCurrentUser as the set of ids to query and use getFacebookUserById
 * to filter and name results. Each read is a request object that gets its HTTP result through
 * handleHTTPResponse and reports through an overridable Callback, and cancelRequest stops any
 * later sending or reporting. Score writes go through submitScores, which keeps one write in
 * flight under this object's lock and runs again from onWriteRequestFinished if more were asked
 * for meanwhile. getTopScores builds a TopFacebookScores for each new token, which loads its prefs
 * at creation and refreshes through runQuery.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ATiltSocialManager is the class that handles all interaction between the app and  
 * the social aspect of the game, which is Facebook.
 * 
 * In particular, this class deals with caching Facebook data, and requesting reads and 
 * writes.
 */
public class ATiltSocialManager
{   
    /**
     * Source of the query manager that holds pending submissions and submitted best times, and of
     * the SharedPreferences used by TopFacebookScores.
     */
    private ATiltApplication m_application;
    
    // Cached info about our own top scores.
    private TopFacebookScores m_topScores;
    
    // Scores submission crap
    private WriteScoresHandler m_writeRequester;
    /**
     * Non-null exactly while a score write is outstanding, and guarded by this object's lock.
     * submitScores sets it only after writeScores returns a request, onWriteRequestFinished always
     * clears it, and isWriteInProgress reports it.
     */
    private MapScores m_currentWriteRequest;
    /**
     * Session token in use when the current write was sent, or null for an anonymous write;
     * onWriteRequestFinished uses it to pick out this user's result and to match "*" entries.
     */
    private String m_currentWriteToken;
    /**
     * Set when submitScores is called while a write is in flight, so that onWriteRequestFinished
     * starts one more submission once the current one ends.
     */
    private boolean m_submitScoresAgain;

    // Facebook friend info caching.
    private static final long FACEBOOK_FRIEND_UPDATE_INTERVAL = 60 * 60 * 1000;

    /**
     * Friends keyed by Facebook id, rebuilt from scratch on each successful friends query. Its
     * monitor also guards the friend lists, m_currentUser and the two update stamps during a
     * rebuild.
     */
    private Map<String, ATiltFacebookSupport.FacebookUser> m_facebookFriends;
    /**
     * Holds only friends who use Android but lack the app, so it never shares an id with
     * m_friendsWithAppInstalled.
     */
    private List<String> m_friendsUsingAndroid;
    private List<String> m_friendsWithAppInstalled;
    /**
     * Package-visible because ReadScoresRequest and TopFacebookScores pass this list straight to
     * the HTTP reads as the ids to query. It holds installed friends in response order, followed
     * by the current user's id as the last element.
     */
    List<String> m_friendsWithAppInstalledAndCurrentUser;
    /**
     * Union of the installed and Android lists in friend-response order; a friend with both flags
     * appears once.
     */
    private List<String> m_friendsWithAppInstalledOrUsingAndroid;
    private ATiltFacebookSupport.FacebookUser m_currentUser;
    /**
     * Milliseconds of the last successful friends refresh. It starts at 0, so
     * needToUpdateFacebookFriends is true until the first refresh succeeds.
     */
    private long m_lastFriendUpdateTime;
    /**
     * Active session token recorded at the last refresh. It is null until the first success, which
     * alone forces a refresh.
     */
    private String m_lastFriendUpdateToken;

    /**
     * Starts ATiltLeaderboardActivity with everything passed as intent extras; facebookIds,
     * facebookNames and scores are parallel arrays as produced by ReadScoresRequest, and the extra
     * keys must match what that activity reads.
     */
    public static void LaunchLeaderboardActivity(Context context, 
            String currentUserId, 
            long mapId, 
            long packId,
            String mapName, 
            String[] facebookIds, 
            String[] facebookNames, 
            long[] scores, 
            boolean allowChallenge)
    {
        Intent i = new Intent(context, ATiltLeaderboardActivity.class);
        i.putExtra("CurrentUserId", currentUserId);
        i.putExtra("MapId", mapId);
        i.putExtra("PackId", packId);
        i.putExtra("MapName", mapName);
        i.putExtra("FacebookIds", facebookIds);
        i.putExtra("FacebookNames", facebookNames);
        i.putExtra("Scores", scores);
        i.putExtra("AllowChallenge", allowChallenge);
        context.startActivity(i);
    }
    
    /**
     * Sets up empty containers only, so no friend or score data exists until updateFacebookFriends
     * or getTopScores runs.
     */
    public ATiltSocialManager(ATiltApplication application)
    {
        m_application = application;
        
        m_topScores = null;

        // One handler serves every write and forwards each response, success or failure, to
        // onWriteRequestFinished.
        m_writeRequester = new WriteScoresHandler(this);
        m_currentWriteRequest = null;
        m_currentWriteToken = null;
        m_submitScoresAgain = false;
        
        m_facebookFriends = new HashMap<String, ATiltFacebookSupport.FacebookUser>();
        m_friendsUsingAndroid = new ArrayList<String>();
        m_friendsWithAppInstalled = new ArrayList<String>();
        m_friendsWithAppInstalledAndCurrentUser = new ArrayList<String>();
        m_friendsWithAppInstalledOrUsingAndroid = new ArrayList<String>();
        m_currentUser = null;
        m_lastFriendUpdateTime = 0;
        m_lastFriendUpdateToken = null;

        // Scratch collections declared beside createWriteRequestFromMapScores; they are cleared
        // and reused on each write instead of reallocated.
        m_jsonMapIdMap = new HashMap<String, JSONArray>();
        m_jsonScoreMap = new HashMap<String, JSONArray>();
        m_jsonTokenList = new ArrayList<String>();
        m_writeResultsTokenList = new ArrayList<String>();
    }
    
    /**
     * Returns the cached personal top scores for the given token, loading them
     * from prefs whenever the token differs from the cached one.
     */
    public TopFacebookScores getTopScores(String facebookToken)
    {
        // A null token yields null rather than an empty object, so callers must handle the null.
        if(facebookToken == null)
            return null;

        // If our facebook token changes underneath us (without the app being swapped
        // out of memory) we will actually end up reconstructing the entire object - i.e.
        // clobbering reality.  This is the single place where that can happen, so worth
        // flagging.
        if(m_topScores == null || !facebookToken.equals(m_topScores.m_facebookToken))
        {
            // readFromPrefs fills the object only when the stored token matches; otherwise it
            // starts empty with lastQueryTime 0, so needsToQuery reports true.
            m_topScores = new TopFacebookScores(m_application, this, facebookToken);
            m_topScores.readFromPrefs();
        }
        
        return m_topScores;
    }
    
    /**
     * Returns the live list, not a copy; its contents are replaced in place on each friend
     * refresh.
     */
    public List<String> getFriendsWithAppInstalled() {
        return m_friendsWithAppInstalled;
    }
    
    public List<String> getFriendsWithAppInstalledOrUsingAndroid() {
        return m_friendsWithAppInstalledOrUsingAndroid;
    }

    public List<String> getFriendsUsingAndroid() {
        return m_friendsUsingAndroid;
    }

    /**
     * True in three cases: never refreshed, a non-null token that differs from the one recorded,
     * or more than an hour since the last refresh. Example: refreshed at 1,000,000 ms, then at
     * 4,600,001 ms the sum 4,600,000 is less than now, so a refresh is due. A null token alone
     * does not force one.
     */
    public boolean needToUpdateFacebookFriends(String facebookToken) {
        return m_lastFriendUpdateToken == null || 
            (facebookToken != null && !facebookToken.equals(m_lastFriendUpdateToken)) ||
            (m_lastFriendUpdateTime + FACEBOOK_FRIEND_UPDATE_INTERVAL < System.currentTimeMillis());
    }
    
    /**
     * With no session or a closed one, the callback gets (null, null) at once on the calling
     * thread, and callers treat a null user or list as failure. On success the caches are rebuilt
     * before the callback is forwarded, so the callback can read the new lists. On failure the
     * caches and stamps stay unchanged, so a refresh that was due stays due.
     */
    public void updateFacebookFriends(final ATiltFacebookSupport.FriendsCallback callback)
    {
        Session session = Session.getActiveSession();

        if (session == null)
        {
            callback.onResponseReceived(null, null);
            return;
        }

        if (!session.isOpened())
        {
            callback.onResponseReceived(null, null);
            return;
        }

        ATiltFacebookSupport.runFriendsQuery(session, new ATiltFacebookSupport.FriendsCallback() {
            @Override
            public void onResponseReceived(ATiltFacebookSupport.FacebookUser currentUser, List<ATiltFacebookSupport.FacebookUser> friends)
            {
                if (currentUser != null && friends != null)
                {
                    synchronized (m_facebookFriends)
                    {
                        // All five collections are cleared and refilled under one lock, so
                        // getFacebookUserById, which takes the same lock, never sees a
                        // half-rebuilt map.
                        m_facebookFriends.clear();
                        m_friendsUsingAndroid.clear();
                        m_friendsWithAppInstalled.clear();
                        m_friendsWithAppInstalledAndCurrentUser.clear();
                        m_friendsWithAppInstalledOrUsingAndroid.clear();

                        int n = friends.size();
                        for (int i = 0; i < n; ++i)
                        {
                            ATiltFacebookSupport.FacebookUser fbUser = friends.get(i);
                            m_facebookFriends.put(fbUser.m_id, fbUser);

                            // Example: a friend with both installed and Android set goes into the
                            // installed list and the union but not the Android list. One with only
                            // Android set goes into the Android list and the union. One with
                            // neither flag goes only into the map.
                            boolean friendUsesATilt = false;
                            if (fbUser.m_appInstalled)
                            {
                                m_friendsWithAppInstalled.add(fbUser.m_id);
                                friendUsesATilt = true;
                            }
                            if (fbUser.m_usesAndroid)
                            {
                                if (!fbUser.m_appInstalled)
                                {
                                    m_friendsUsingAndroid.add(fbUser.m_id);
                                }
                                friendUsesATilt = true;
                            }
                            if (friendUsesATilt)
                            {
                                m_friendsWithAppInstalledOrUsingAndroid.add(fbUser.m_id);
                            }
                        }

                        // Cache the logged in user.
                        m_currentUser = currentUser;

                        // The current user is appended after the installed friends, so score
                        // queries also cover the player's own score.
                        m_friendsWithAppInstalledAndCurrentUser.addAll(m_friendsWithAppInstalled);
                        m_friendsWithAppInstalledAndCurrentUser.add(currentUser.m_id);

                        m_lastFriendUpdateTime = System.currentTimeMillis();
                        // Records the token of whichever session is active when the answer
                        // arrives, read through getFacebookToken, rather than the session that
                        // started the query.
                        m_lastFriendUpdateToken = getFacebookToken();
                    }

                    if (callback != null)
                    {
                        callback.onResponseReceived(currentUser, friends);
                    }
                }
                else
                {
                    if (callback != null)
                    {
                        callback.onResponseReceived(currentUser, friends);
                    }
                }
            }
        });
    }
    
    /**
     * The current user is checked first, so the player's own id resolves even though it is not in
     * the friends map. Returns null for unknown ids and before the first refresh.
     */
    public ATiltFacebookSupport.FacebookUser getFacebookUserById(String facebookId)
    {
        ATiltFacebookSupport.FacebookUser result = null;

        synchronized(m_facebookFriends)
        {
            if (m_currentUser != null && m_currentUser.m_id.equals(facebookId))
                result = m_currentUser;
            else
                result = m_facebookFriends.get(facebookId);
            
            return result;
        }
    }
    

    // -- Reading of scores -------------------------------------------------------------
    
    public static class ReadScoresRequest implements HTTPRequester
    {
        /**
         * Package-visible so the anonymous friends callback in beginRequest can reach the manager
         * and the caller's callback.
         */
        ATiltSocialManager m_socialManager;
        Callback m_callback;
        /**
         * Guarded by this request's monitor; once set it is never cleared, so a cancelled request
         * stays silent for good.
         */
        private boolean m_requestCancelled;
        /**
         * True by default. beginRequest clears it when the caller supplies ids, so
         * handleHTTPResponse then keeps every returned row.
         */
        private boolean m_requiresFriendInfo;
        /**
         * Passed unchanged to ATiltHTTPRequest.readScores with each send.
         */
        private long m_startDelay;
        
        /**
         * The default method does nothing, so callers override only what they need.
         */
        public static class Callback
        {
            public void onReadScoresComplete(int status, String currentUserId, long mapId, 
                    String[] facebookIds, String[] facebookNames, long[] scores)
            {                
            }
        }
        
        // If facebookIds is null, scores are requested for the user's friends and only
        // returned for ids that getFacebookUserById() finds - otherwise scores are
        // returned for all ids in the response.
        public ReadScoresRequest(ATiltSocialManager socialManager, long startDelay, Callback callback)
        {
            m_socialManager = socialManager;
            m_callback = callback;
            m_requestCancelled = false;
            m_requiresFriendInfo = true;
            m_startDelay = startDelay;
        }
        
        /**
         * Takes one of three routes. Explicit ids are sent at once. Otherwise the friend cache is
         * used as is, or refreshed first when needToUpdateFacebookFriends says so. A failed
         * refresh reports FacebookUnableToQueryFriends and sends nothing.
         */
        public void beginRequest(final String facebookToken, final String mapId, List<String> facebookIds)
        {
            if(facebookIds != null)
            {
                // Request is being restricted to a bunch of ids we already know.
                sendScoresRequest(facebookToken, mapId, facebookIds);
                
                // Some of these may not be friends, so results aren't filtered by
                // friend info.
                
                m_requiresFriendInfo = false;
            }
            else
            {          
                // Need to update friends before we can make this request.
                if(m_socialManager.needToUpdateFacebookFriends(facebookToken))
                {
                    // The token and mapId are final so the refresh callback can send with them
                    // once friends arrive.
                    m_socialManager.updateFacebookFriends(
                            new ATiltFacebookSupport.FriendsCallback()
                    {
                        @Override
                        public void onResponseReceived(ATiltFacebookSupport.FacebookUser currentUser, 
                                List<ATiltFacebookSupport.FacebookUser> friends)
                        {
                            if(currentUser == null || friends == null)
                            {
                                if(m_callback != null)
                                    m_callback.onReadScoresComplete(ATiltStatus.FacebookUnableToQueryFriends, null, 0, null, null, null);
                            }
                            else
                            {
                                // Reads the shared list after the refresh has refilled it, so the
                                // query covers the new friend set plus the current user.
                                sendScoresRequest(facebookToken, mapId, m_socialManager.m_friendsWithAppInstalledAndCurrentUser);
                            }
                        }
                    });
                }
    
                // Friend updates are up to date, make the request immediately.
                else
                {
                    sendScoresRequest(facebookToken, mapId, m_socialManager.m_friendsWithAppInstalledAndCurrentUser);
                }
            }
        }
        
        /**
         * The cancel flag is checked under the lock but the send happens outside it; a cancel that
         * races with the send is still caught, because handleHTTPResponse checks the flag again.
         */
        final void sendScoresRequest(String facebookToken, String mapId, List<String> facebookIds)
        {
            synchronized (this)
            {
                if(m_requestCancelled)
                    return;
            }
            
            ATiltHTTPRequest.readScores(this, facebookToken, mapId, facebookIds, m_startDelay);
        }
        
        /**
         * Calling it again has no further effect. It does not abort an HTTP call already made; it
         * only stops sends and callbacks from then on.
         */
        public void cancelRequest()
        {
            synchronized (this)
            {
                if(!m_requestCancelled)
                    m_requestCancelled = true;
            }
        }
        
        @Override
        public void handleHTTPResponse(ATiltHTTPRequest sender, int requestType, int requestStatus,
                JSONObject jsonResponse)
        {
            synchronized (this)
            {
                if(m_requestCancelled)
                    return;
            }
            
            // Any nonzero status is passed through unchanged, with zero and null in place of the
            // data.
            if (requestStatus != 0)
            {
                m_callback.onReadScoresComplete(requestStatus, null, 0, null, null, null);
            }
            
            else
            {
                try
                {
                    // mapId arrives as a string and is parsed; a non-numeric value throws and ends
                    // in the UnknownException branch below.
                    long mapId = Long.parseLong(jsonResponse.getString("mapId"));
                    JSONArray facebookIdsJson = jsonResponse.getJSONArray("facebookIds");
                    JSONArray scoresJson = jsonResponse.getJSONArray("scores");

                    List<String> facebookIdList = new ArrayList<String>();
                    List<Long> scoreList = new ArrayList<Long>();
                    
                    // The loop is bounded by the facebookIds length, and scores are read at the
                    // same index, so a shorter scores array throws and also reports
                    // UnknownException.
                    int n = facebookIdsJson.length();
                    for (int i = 0; i < n; ++i)
                    {
                        // A row is kept when its id is the current user or a cached friend, or
                        // whenever filtering is off. Example: response ids [A, B, C] where only A
                        // and C are known gives, when filtered, the arrays [A, C] with their
                        // matching scores.
                        String userId = facebookIdsJson.getString(i);
                        Long score = scoresJson.getLong(i);
 
                        // Should we include this user?
                        if(m_socialManager.getFacebookUserById(userId) != null || !m_requiresFriendInfo)
                        {
                            facebookIdList.add(userId);
                            scoreList.add(score);
                        }
                    }
                    
                    // The boxed lists are copied into plain arrays in the same order, which the
                    // callback and the leaderboard intent extras expect.
                    String[] facebookIds = new String[facebookIdList.size()];
                    for(int i = 0, nIds = facebookIdList.size(); i < nIds; i++)
                        facebookIds[i] = facebookIdList.get(i);
                    
                    long[] scores = new long[scoreList.size()];
                    for(int i = 0, nScores = scoreList.size(); i < nScores; i++)
                        scores[i] = scoreList.get(i);
                    
                    // Names are looked up per kept id; with filtering off, an unknown id gets a
                    // null name at its index, so all three arrays stay the same length.
                    String[] facebookNames = new String[facebookIds.length];
                    for(int i = 0, nNames = facebookIds.length; i < nNames; i++)
                    {
                        ATiltFacebookSupport.FacebookUser fbUser = m_socialManager.getFacebookUserById(facebookIds[i]);
                        if(fbUser != null)
                            facebookNames[i] = fbUser.m_name;
                        else
                            facebookNames[i] = null;
                    }
                    
                    if(m_callback != null)
                    {
                        // The current user id is read without the friends lock and is null before
                        // any successful refresh.
                        String id = m_socialManager.m_currentUser == null ? 
                                null : m_socialManager.m_currentUser.m_id;
                        m_callback.onReadScoresComplete(requestStatus, id, 
                                mapId, facebookIds, facebookNames, scores);
                    }
                }
                catch(Exception e)
                {
                    if(m_callback != null)
                    {
                        // Any exception, whether from JSON access or number parsing, is reported
                        // as UnknownException with no data.
                        m_callback.onReadScoresComplete(ATiltStatus.UnknownException, null, 0, null, null, null);
                    }
                }
            }
        }
    }
    
    // --
    
    public static class ReadBuiltInCompletionsRequest implements HTTPRequester
    {
        /**
         * Set once in the constructor and used for every report from handleHTTPResponse.
         */
        private Callback m_callback;
        /**
         * Guarded by this request's monitor, as in ReadScoresRequest.
         */
        private boolean m_requestCancelled;
        
        public static class Callback
        {
            public void onBuiltInCompletionsReceived(int status, List<Integer> packIds, List<Integer> completedMaps, List<Integer> totalMaps)
            {                
            }
        }
        
        public ReadBuiltInCompletionsRequest(Callback callback)
        {
        	m_callback = callback;
        	m_requestCancelled= false;
        }        
        
        /**
         * Needs no friend data, so unless already cancelled it sends at once; a cancel after this
         * point only suppresses the callback.
         */
        public void beginRequest(String facebookToken, String facebookId)
        {            
        	synchronized (this)
            {
                if(m_requestCancelled)
                    return;
            }
        	
        	ATiltHTTPRequest.readBuiltInCompletions(this, facebookToken, facebookId);
        }
        
        public void cancelRequest()
        {
            synchronized (this)
            {
                if(!m_requestCancelled)
                    m_requestCancelled = true;
            }
        }
        
        @Override
        public void handleHTTPResponse(ATiltHTTPRequest sender, int requestType, int requestStatus,
                JSONObject jsonResponse)
        {
            synchronized (this)
            {
                if(m_requestCancelled)
                    return;
            }
            
            if (requestStatus != 0)
            {
                m_callback.onBuiltInCompletionsReceived(requestStatus, null, null, null);
            }
            else
            {
                try
                {
                	// The three arrays are parsed independently with no length check, so the lists
                	// can differ in length; receivers pair them by index.
                	JSONArray packIdsJson = jsonResponse.getJSONArray("packIds");
                    JSONArray completedMapsJson = jsonResponse.getJSONArray("completedMaps");
                    JSONArray totalMapsJson = jsonResponse.getJSONArray("totalMaps");
                    
                    List<Integer> packIds = new ArrayList<Integer>();
                    List<Integer> completedMaps = new ArrayList<Integer>();
                    List<Integer> totalMaps = new ArrayList<Integer>();
                    
                    int n = packIdsJson.length();
                    for (int i = 0; i < n; ++i)
                    {
                        packIds.add(packIdsJson.getInt(i));
                    }
                    
                    n = completedMapsJson.length();
                    for (int i = 0; i < n; ++i)
                    {
                        completedMaps.add(completedMapsJson.getInt(i));
                    }
                    
                    n = totalMapsJson.length();
                    for (int i = 0; i < n; ++i)
                    {
                        totalMaps.add(totalMapsJson.getInt(i));
                    }
                    
                    if(m_callback != null)
                    {
                        m_callback.onBuiltInCompletionsReceived(requestStatus, packIds, completedMaps, totalMaps);
                    }                    
                }
                catch(Exception e)
                {
                    if(m_callback != null)
                    {
                        m_callback.onBuiltInCompletionsReceived(ATiltStatus.UnknownException, null, null, null);
                    }
                }
            }
        }
    }
    
    // --
    
    public ReadScoresRequest readScores(String facebookToken, final String mapId, 
    		List<String> facebookIds, long startDelay, ReadScoresRequest.Callback callback)
    {
    	// A null token falls back to the active session's token. If there is none, it returns null
    	// without ever calling the callback, so callers must treat null as "not started".
    	if(facebookToken == null)
    		facebookToken = getFacebookToken();
    	
    	if(facebookToken == null)
    		return null;
    	
        // The request is returned so the caller can cancel it later; beginRequest may already have
        // sent it or started a friend refresh.
        ReadScoresRequest request = new ReadScoresRequest(this, startDelay, callback);
        request.beginRequest(facebookToken, mapId, facebookIds);
        return request;
    }
    
    public ReadBuiltInCompletionsRequest readBuiltInCompletions(String facebookToken, 
    		String facebookId, ReadBuiltInCompletionsRequest.Callback callback)
    {
    	// Same fallback and null rule as readScores.
    	if(facebookToken == null)
    		facebookToken = getFacebookToken();
    	
    	if(facebookToken == null)
    		return null;
    	
    	ReadBuiltInCompletionsRequest request = new ReadBuiltInCompletionsRequest(callback);
        request.beginRequest(facebookToken, facebookId);
        return request;
    }
    
    
    // ---------------------------------------------------------------------------------
    // Write stuff
    
    public static class WriteScoresHandler implements HTTPRequester
    {
        /**
         * Back-reference used only to forward responses to the manager.
         */
        public ATiltSocialManager m_socialManager;
        
        public WriteScoresHandler(ATiltSocialManager socialManager)
        {
            m_socialManager = socialManager;
        }
        
        @Override
        public void handleHTTPResponse(ATiltHTTPRequest sender, int requestType, int requestStatus,
                JSONObject jsonResponse)
        {

            // Every outcome is forwarded, including failures, so the in-flight slot in the manager
            // is always released.
            m_socialManager.onWriteRequestFinished(requestStatus, jsonResponse);
        }
    }
    
    // --
    
    public boolean isWriteInProgress()
    {
        // Takes the same lock as submitScores and onWriteRequestFinished, so the answer matches
        // their view of the in-flight write.
        synchronized (this)
        {
            return (m_currentWriteRequest != null);
        }
    }
    
    // If submission isn't required to be logged in, it'll post on behalf of anonymous
    // users.
    public void submitScores(boolean requireFacebookLoggedIn)
    {
        Session session = Session.getActiveSession();
        
        String facebookToken = null;
        
        // With no open session and login not required, facebookToken stays null;
        // createWriteRequestFromMapScores then skips "*" entries and sends only entries that carry
        // their own token.
        if(session == null || !session.isOpened())
        {
            if (requireFacebookLoggedIn)
                return;
        }
        else
        {
            facebookToken = session.getAccessToken();
        }
        
        synchronized (this)
        {
            // Allows one write at a time. A second call only sets the flag, and its login
            // requirement is not kept: the rerun from onWriteRequestFinished calls
            // submitScores(false) with whatever session is active then.
            if(m_currentWriteRequest != null)
            {
                // Oho, already writing out.  Flag this for submission after the current one
                // finishes.
                m_submitScoresAgain = true;
            }
            else
            {                
                // Pending submissions come fresh from the query manager as parallel lists of
                // tokens, map ids and scores indexed together.
                MapScores mapScores = m_application.getQueryManager().getPendingSubmissions();
                if(mapScores == null || mapScores.m_facebookTokens == null || 
                        mapScores.m_mapIds == null || mapScores.m_scores == null || 
                        mapScores.m_scores.isEmpty())
                    return;
                    
                // Returns null when no entry has a usable token, for example when every entry is
                // "*" and nobody is logged in; then nothing is sent and no in-flight state is set.
                JSONObject writeRequest = createWriteRequestFromMapScores(mapScores, facebookToken);
                
                if(writeRequest != null)
                {
                    ATiltHTTPRequest request = ATiltHTTPRequest.writeScores(m_writeRequester, writeRequest);
                    // If writeScores returns null, nothing is marked in flight, so a later call
                    // can try again with the same pending entries.
                    if(request != null)
                    {
                        m_currentWriteRequest = mapScores;
                        m_currentWriteToken = facebookToken;
                    }
                }
            }
        }
    }
    
    /**
     * Called once per write response. On success it walks the per-token results to decide which
     * pending entries to delete and, for this user's token, refreshes the submitted best times. On
     * every path it clears the in-flight state, then runs any queued resubmission after releasing
     * the lock.
     */
    public void onWriteRequestFinished(int status, JSONObject jsonResponse)
    {
        boolean submitScoresAgain;
        
        synchronized (this)
        {           
            // Copied before the fields are cleared below, for comparisons against each result's
            // token.
            String currentWriteToken = m_currentWriteToken;
            
            ATiltQueryManager queryManager = m_application.getQueryManager();
            
            // For a nonzero status, or with no tracked request, nothing is deleted, so the pending
            // entries stay for a later submission.
            if(m_currentWriteRequest != null && status == 0)
            {
                try
                {
                    // Reuses a member list as scratch; it is cleared first so tokens from an
                    // earlier response do not leak in.
                    List<String> tokensToRemoveFromPending = m_writeResultsTokenList; 
                    tokensToRemoveFromPending.clear();
                    
                    JSONArray resultsArray = jsonResponse.getJSONArray("results");
                    int n = resultsArray.length();
                    for(int i = 0; i < n; i++)
                    {
                        JSONObject resultsObj = resultsArray.getJSONObject(i);
                        
                        // Results with any other status add no token, so their pending entries
                        // remain for the next attempt.
                        int resultsStatus = resultsObj.getInt("status");
                        
                        // Status 52: these are dropped from pending submissions as well.
                        if(resultsStatus == ATiltStatus.InvalidFacebookToken)
                        {
                            // getString throws when the key is missing; that jumps to the catch
                            // below and skips deletion for the whole response.
                            String resultsToken = resultsObj.getString("facebookToken");
                            if(resultsToken != null)
                                tokensToRemoveFromPending.add(resultsToken);
                        }
                        else if(resultsStatus == 0)
                        {
                            // Remove from pending submissions.
                            String resultsToken = resultsObj.getString("facebookToken");
                            if(resultsToken != null)
                                tokensToRemoveFromPending.add(resultsToken);

                            // Writing for this user?  If so, update our local fastest times.
                            if(resultsToken != null && currentWriteToken != null &&
                                    resultsToken.equals(currentWriteToken))
                            {
                                // Writes with token * are special cased as being for this user
                                tokensToRemoveFromPending.add("*");

                                // Collects the map ids and scores to store as this user's
                                // submitted best times.
                                List<String> mapIds = new ArrayList<String>();
                                List<Long> scores = new ArrayList<Long>();
                                
                                // If the server included info about the times we submitted, we can
                                // do better by directly updating based on that.
                                if(resultsObj.has("mapIds") && resultsObj.has("scores"))
                                {
                                    // The server's own record of the submitted times, used in
                                    // place of the local batch.
                                    JSONArray resultsMapIds = resultsObj.getJSONArray("mapIds");
                                    JSONArray resultsScores = resultsObj.getJSONArray("scores");
                                    
                                    // Erase all the results, then update again below.
                                    queryManager.eraseAllSubmittedBestTimes();

                                    // The erase above runs before this check, so when the two
                                    // arrays differ in length the query manager is left with no
                                    // submitted best times from this response.
                                    if(resultsMapIds != null && resultsScores != null &&
                                            resultsMapIds.length() == resultsScores.length())
                                    {
                                        int nMaps = resultsMapIds.length();
                                        for(int j = 0; j < nMaps; j++)
                                        {
                                            mapIds.add(resultsMapIds.getString(j));
                                            scores.add(resultsScores.getLong(j));
                                        }
                                        
                                        queryManager.setSubmittedBestTimes(mapIds, scores);
                                    }
                                }
                                else
                                {
                                    // If the server didn't include the time info, just presume
                                    // they were correct.

                                    int nMaps = m_currentWriteRequest.m_facebookTokens.size();
                                    // Example: pending tokens ["*", T, U] with currentWriteToken T
                                    // records entries 0 and 1 and skips entry 2, which belongs to
                                    // another token.
                                    for(int j = 0; j < nMaps; j++)
                                    {
                                        String fbToken = m_currentWriteRequest.m_facebookTokens.get(j);
                                        if(fbToken != null && 
                                                (fbToken.equals("*") || fbToken.equals(currentWriteToken)))
                                        {
                                            mapIds.add(m_currentWriteRequest.m_mapIds.get(j));
                                            scores.add(m_currentWriteRequest.m_scores.get(j));
                                        }
                                    }
                                    
                                    queryManager.setSubmittedBestTimes(mapIds, scores);
                                }
                            }
                        }
                    }

                    // Runs once after every result has been read, so deletion happens only if the
                    // whole response parsed without an exception.
                    queryManager.deletePendingSubmissions(m_currentWriteRequest, tokensToRemoveFromPending);
                }
                catch(Exception e)
                {
                    // The exception is logged and swallowed; the in-flight state is still cleared
                    // below.
                    Log.i("aTilt", "Exception setting submitted times: " + e);
                }
            }
            
            // Cleared on every path, even after failures, so a failed write never blocks later
            // submissions.
            m_currentWriteRequest = null;
            m_currentWriteToken = null;

            // Read and reset under the lock, so each flag set during a write triggers exactly one
            // rerun.
            submitScoresAgain = m_submitScoresAgain;
            m_submitScoresAgain = false;
        }
        
        // Fire off another request to flush anything that happened while this one was
        // waiting for a response.
        if(submitScoresAgain)
            submitScores(false);
    }
    
    /**
     * Scratch collections reused across calls; createWriteRequestFromMapScores and
     * onWriteRequestFinished are reached only inside synchronized(this) blocks, so the shared
     * contents are not mixed.
     */
    private Map<String, JSONArray> m_jsonMapIdMap;
    private Map<String, JSONArray> m_jsonScoreMap;
    private List<String> m_jsonTokenList;
    private List<String> m_writeResultsTokenList;
    
    /**
     * Groups pending entries by token in first-seen order and emits three parallel arrays.
     * Example: tokens [A, *, A, B] with logged-in token L give facebookTokens [A, L, B] and mapIds
     * [[m0, m2], [m1], [m3]], with scores grouped the same way. If L equals A, the "*" entry joins
     * A's group. Every token in the list must be non-null, since equals is called on it.
     */
    private JSONObject createWriteRequestFromMapScores(MapScores mapScores, String loggedInToken)
    {
        JSONObject result = new JSONObject(); 
        
        Map<String, JSONArray> idMap = m_jsonMapIdMap;
        Map<String, JSONArray> scoreMap = m_jsonScoreMap;
        List<String> tokenList = m_jsonTokenList;

        idMap.clear();
        scoreMap.clear();
        tokenList.clear();
        
        // First, organize by tokens, because we want to batch requests corresponding
        // to the same token. With these data structures we'll end up with a list of 
        // tokens with a list of mapids and a list of scores corresponding to each one.
        int n = mapScores.m_facebookTokens.size();
        for(int i = 0; i < n; i++)
        {
            String token = mapScores.m_facebookTokens.get(i);
            
            // "*" marks an entry for the current user, so it is rewritten to the logged-in token
            // before grouping.
            if(token.equals("*"))
            {
                if(loggedInToken == null)
                {
                    // This is a write on behalf of the current user but the current user
                    // isn't logged in, either because they didn't authorize the connection
                    // or because it was an anonymous submission.
                    continue;
                }

                token = loggedInToken;
            }
                        
            JSONArray mapIdsArray;
            JSONArray scoresArray;
            
            // Already have arrays for this token?  If so a request record has been filed
            // with one of those from an earlier iteration.
            if(idMap.containsKey(token))
            {
                mapIdsArray = idMap.get(token);
                scoresArray = scoreMap.get(token);
            }
            
            // Otherwise, create new jsonarrays.
            else
            {
                mapIdsArray = new JSONArray();
                scoresArray = new JSONArray();
                
                idMap.put(token, mapIdsArray);
                scoreMap.put(token, scoresArray);
                tokenList.add(token);
            }
            
            // Map id and score are read at the same index i, which keeps each token's two arrays
            // parallel.
            mapIdsArray.put(mapScores.m_mapIds.get(i));
            scoresArray.put(mapScores.m_scores.get(i));
        }
        
        // With no usable token there is nothing to send, and the null result tells submitScores to
        // skip the write.
        if(!tokenList.isEmpty())
        {
            // Create json arrays for the tokens and map ids and scores.  The 
            // arrays go into the request in parallel.
            JSONArray tokensListArray = new JSONArray();
            JSONArray mapIdsListArray = new JSONArray();
            JSONArray scoresListArray = new JSONArray();

            n = tokenList.size();
            for(int i = 0; i < n; i++)
            {
                String currentToken = tokenList.get(i);
                tokensListArray.put(currentToken);
                mapIdsListArray.put(idMap.get(currentToken));
                scoresListArray.put(scoreMap.get(currentToken));
            }
            
            // Finally, put those as values in the write json object payload.
            try
            {
                result.put("facebookTokens", tokensListArray);
                result.put("mapIds", mapIdsListArray);
                result.put("scores", scoresListArray);
            }
            catch(Exception ex)
            {
                // Any failure while building the payload yields null, so submitScores sends
                // nothing and sets no in-flight state.
                result = null;
            }
        }
        else
        {
            result = null;
        }
        
        return result;
    }
    

    // ---------------------------------------------------------------------------------

    private String getFacebookToken()
    {
        // Returns null when no session is active; it does not check whether the session is open.
        Session currentSession = Session.getActiveSession();
        return (currentSession == null) ? null : currentSession.getAccessToken();
    }

    // Encapsulates the cached scores list for the current user.
    public static class TopFacebookScores implements HTTPRequester
    {        
        /**
         * m_scoreLock guards the two score maps and the stamps during parsing, reading and
         * updating; m_queryLock guards the callback list and m_queryInProgress.
         */
        private final Object m_scoreLock;
        final Object m_queryLock;

        private ATiltApplication m_application;
        ATiltSocialManager m_socialManager;

        /**
         * Fixed at construction; getTopScores builds a new instance when the token changes instead
         * of changing this one.
         */
        String m_facebookToken;
        String m_facebookUserId;
        private long m_lastQueryTime;
        /**
         * Taken from the server's readTimestamp and sent back with each readTopScores; it is 0
         * when nothing is cached.
         */
        long m_serverTimestamp;
        
        /**
         * Both maps are keyed by map id and written together, so each cached map id has a holder
         * and a score.
         */
        private Map<String, String> m_mapIdToFacebookId;
        private Map<String, Long> m_mapIdToScore;
        private List<Callback> m_callbacks;
        /**
         * Guarded by m_queryLock and true from the start of a query until its callbacks have run.
         */
        boolean m_queryInProgress;
        
        /**
         * Keys of one shared preferences file. The file holds a single cache slot for all tokens,
         * so each write replaces the data of any earlier token.
         */
        private static final String TOP_FACEBOOK_SCORES_KEY = "TopFacebookScores";
        private static final String FACEBOOK_ACCESS_TOKEN_KEY = "FacebookAccessToken";
        private static final String FACEBOOK_USER_ID = "FacebookUserId";
        private static final String LAST_QUERY_TIME_KEY = "LastQueryTime";
        private static final String SERVER_TIMESTAMP_KEY = "ServerTimestamp";
        private static final String MAP_IDS_KEY = "MapIds";
        private static final String FACEBOOK_IDS_KEY = "FacebookIds";
        private static final String SCORES_KEY = "Scores";
        
        /**
         * Six hours in milliseconds; with lastQueryTime at 0 the next query is due at once.
         */
        private static final long UPDATE_INTERVAL = 6 * 60 * 60 * 1000;
        
        public static class Callback
        {
            public void onQueryComplete(int status)
            {                
            }
        }
        
        public TopFacebookScores(ATiltApplication application, ATiltSocialManager socialManager, String facebookToken)
        {
            m_application = application;
            m_scoreLock = new Object();
            m_queryLock = new Object();
            m_socialManager = socialManager;
            m_facebookToken = facebookToken;
            m_facebookUserId = null;
            m_lastQueryTime = 0;
            m_serverTimestamp = 0;
            m_mapIdToFacebookId = new HashMap<String, String>();
            m_mapIdToScore = new HashMap<String, Long>();
            m_callbacks = new ArrayList<Callback>();
            m_queryInProgress = false;
        }
        
        /**
         * Example: last query at 1,000,000 ms; this returns true from 22,600,000 ms on, which is
         * 1,000,000 plus 21,600,000.
         */
        public boolean needsToQuery()
        {
            return (System.currentTimeMillis() >= (m_lastQueryTime + UPDATE_INTERVAL));
        }
        
        /**
         * Merges concurrent callers: each adds its callback once, only the first starts a query,
         * and every registered callback runs once when that query ends.
         */
        public void runQuery(Callback callback)
        {
            synchronized (m_queryLock)
            {
                if(callback != null && !m_callbacks.contains(callback))
                    m_callbacks.add(callback);
                
                if(!m_queryInProgress) 
                {
                    m_queryInProgress = true;
                 
                    // Refreshes friends first when due, so the request covers the current friend
                    // list and m_facebookUserId gets set; without a refresh, the id loaded from
                    // prefs is kept.
                    if(m_socialManager.needToUpdateFacebookFriends(m_facebookToken))
                    {                        
                        m_socialManager.updateFacebookFriends(
                                new ATiltFacebookSupport.FriendsCallback()
                        {
                            @Override
                            public void onResponseReceived(ATiltFacebookSupport.FacebookUser currentUser, 
                                    List<ATiltFacebookSupport.FacebookUser> friends)
                            {
                                synchronized (m_queryLock)
                                {                   
                                    if(currentUser == null || friends == null)
                                    {
                                        // A failed friend refresh reports status 100 to every
                                        // waiting callback and clears the in-progress flag, so the
                                        // next runQuery starts again from scratch.
                                        doCallbacks(100);
                                        m_queryInProgress = false;
                                    }
                                    else
                                    {
                                        m_facebookUserId = currentUser.m_id;
                                    
                                        // Fire off a query to figure out which of our friends got
                                        // a better score on each map than we did.                                   
                                        ATiltHTTPRequest.readTopScores(TopFacebookScores.this, 
                                                m_facebookToken, m_serverTimestamp, 
                                                m_socialManager.m_friendsWithAppInstalledAndCurrentUser);
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        // Friend data is current, so the read is sent immediately while the query
                        // lock is held.
                        ATiltHTTPRequest.readTopScores(
                                TopFacebookScores.this, 
                                m_facebookToken, m_serverTimestamp, 
                                m_socialManager.m_friendsWithAppInstalledAndCurrentUser);
                    }
                }
            }
        }
        
        @Override
        public void handleHTTPResponse(ATiltHTTPRequest sender, int requestType, int requestStatus,
                JSONObject jsonResponse)
        {                    
            // A successful response is parsed under the score lock first, so the callbacks that
            // then fire under the query lock read the new scores.
            if(requestStatus == 0)
            {
                synchronized (m_scoreLock)
                {
                    try
                    {
                        // optLong yields 0 when readTimestamp is absent, which resets the stamp
                        // sent on the next read.
                        m_serverTimestamp = jsonResponse.optLong("readTimestamp");
                        m_lastQueryTime = System.currentTimeMillis();
                
                        JSONArray mapIds = jsonResponse.getJSONArray("mapIds");
                        JSONArray facebookIds = jsonResponse.getJSONArray("facebookIds");
                        JSONArray scores = jsonResponse.getJSONArray("scores");
                    
                        // When the lengths differ, the merge is skipped, but the new stamps are
                        // still kept and saved below.
                        if(mapIds.length() == facebookIds.length() && mapIds.length() == scores.length())
                        {
                            int n = mapIds.length();
                            for(int i = 0; i < n; i++)
                            {
                                String mapId = mapIds.getString(i);
                                String facebookId = facebookIds.getString(i);
                                Long score = scores.getLong(i);
                            
                                // Each returned map overwrites its own entry; maps absent from the
                                // response keep their cached holder and score.
                                m_mapIdToFacebookId.put(mapId, facebookId);
                                m_mapIdToScore.put(mapId, score);
                            }
                        }
                    
                        writeToPrefs();
                    }
                    catch(Exception e)
                    {
                        Log.i("aTilt", "Exception updating top scores: " + e);
                    }
                }
            }
            
            // Runs for success and failure alike, so waiting callers always hear back and the next
            // query can start.
            synchronized (m_queryLock)
            {
                doCallbacks(requestStatus);
                m_queryInProgress = false;
            }
        }
        
        /**
         * The caller must hold m_queryLock. Each callback runs once and the list is then cleared,
         * so callers must register again for the next query.
         */
        final void doCallbacks(int status)
        {
            int n = m_callbacks.size();
            for(int i = 0; i < n; i++)
            {
                Callback c = m_callbacks.get(i);
                if(c != null)
                    c.onQueryComplete(status);
            }
            
            m_callbacks.clear();

        }
        
        /**
         * Removing a callback before the query ends means it is not called when the query
         * finishes.
         */
        public void removeCallback(Callback callback)
        {
            synchronized (m_queryLock)
            {
                m_callbacks.remove(callback);
            }
        }
        
        /**
         * Read without a lock; null until a friend refresh or a prefs load supplies it.
         */
        public String getLoggedInUserId()
        {
            return m_facebookUserId;
        }
        
        public String getFacebookId(String mapId)
        {
            synchronized (m_scoreLock)
            {
                return m_mapIdToFacebookId.get(mapId);
            }
        }
        
        public Long getScore(String mapId)
        {
            synchronized (m_scoreLock)
            {
                return m_mapIdToScore.get(mapId);
            }
        }
        
        /**
         * A lower score wins: the entry is replaced only when there is none or the new score is
         * strictly smaller. Example: with 5000 cached, 4800 replaces it and is saved at once,
         * while 5000 leaves it unchanged. score must be non-null, since compareTo is called on it.
         */
        public void updateScore(String mapId, String facebookId, Long score)
        {
            synchronized (m_scoreLock)
            {                
                Long currentScore = m_mapIdToScore.get(mapId);
                if(currentScore == null || (score.compareTo(currentScore) < 0))
                {
                    m_mapIdToFacebookId.put(mapId, facebookId);
                    m_mapIdToScore.put(mapId, score);
                    writeToPrefs();
                }
            }
        }
        
        /**
         * Distinct holder ids in map iteration order; the contains check is linear, so the cost
         * grows with the square of the entry count.
         */
        public List<String> getAllFacebookIds()
        {
            synchronized (m_scoreLock)
            {                
                List<String> idList = new ArrayList<String>();
                
                for(String facebookId : m_mapIdToFacebookId.values())
                {
                    if(!idList.contains(facebookId))
                        idList.add(facebookId);
                }
                
                return idList;
            }
        }
        
        /**
         * Resets all state first, so a missing or mismatched token leaves an empty cache with
         * lastQueryTime 0, which makes needsToQuery true.
         */
        public void readFromPrefs()
        {
            synchronized (m_scoreLock)
            {
                try
                {
                    m_mapIdToFacebookId .clear();
                    m_mapIdToScore.clear();
                    m_facebookUserId = null;
                    m_lastQueryTime = 0;
                    m_serverTimestamp = 0;
                    
                    SharedPreferences topScores = 
                            m_application.getSharedPreferences(TOP_FACEBOOK_SCORES_KEY, Context.MODE_PRIVATE);

                    String cachedToken = topScores.getString(FACEBOOK_ACCESS_TOKEN_KEY, null);
                    if(cachedToken == null || !cachedToken.equals(m_facebookToken))
                    {
                        // Nothing cached, or cached info is for a different user, so we 
                        // don't read up the second part of the data.
                        return;
                    }
                    
                    // The "[]" defaults give empty arrays when a key is missing, so a partial file
                    // loads no scores instead of throwing.
                    JSONArray mapIds = new JSONArray(topScores.getString(MAP_IDS_KEY, "[]"));
                    JSONArray facebookIds = new JSONArray(topScores.getString(FACEBOOK_IDS_KEY, "[]"));
                    JSONArray scores = new JSONArray(topScores.getString(SCORES_KEY, "[]"));
                    
                    if(mapIds.length() == facebookIds.length() && mapIds.length() == scores.length())
                    {
                        int n = mapIds.length();
                        for(int i = 0; i < n; i++)
                        {
                            String mapId = mapIds.getString(i);
                            String facebookId = facebookIds.getString(i);
                            Long score = scores.getLong(i);
                            
                            m_mapIdToFacebookId.put(mapId, facebookId);
                            m_mapIdToScore.put(mapId, score);
                        }
                    }
                    
                    // The user id and stamps are read even when the array lengths differed and no
                    // scores were loaded.
                    m_facebookUserId = topScores.getString(FACEBOOK_USER_ID, null);
                    m_lastQueryTime = topScores.getLong(LAST_QUERY_TIME_KEY, 0);
                    m_serverTimestamp = topScores.getLong(SERVER_TIMESTAMP_KEY, 0);
                    
                }
                catch(Exception e)
                {
                    Log.i("aTilt", "Exception reading top scores: " + e);
                }
            }
        }
        
        /**
         * Both callers, handleHTTPResponse and updateScore, hold m_scoreLock while this reads the
         * maps. Entries with a null part are skipped, so the three saved arrays stay parallel for
         * readFromPrefs.
         */
        public void writeToPrefs()
        {
            SharedPreferences topScores = 
                    m_application.getSharedPreferences(TOP_FACEBOOK_SCORES_KEY, Context.MODE_PRIVATE);
            
            SharedPreferences.Editor editor = topScores.edit();

            JSONArray mapIds = new JSONArray();
            JSONArray facebookIds = new JSONArray();
            JSONArray scores = new JSONArray();
                        
            for(Map.Entry<String, String> entry : m_mapIdToFacebookId.entrySet())
            {
                String mapId = entry.getKey();
                String facebookId = entry.getValue();
                Long score = m_mapIdToScore.get(mapId);
                        
                if(mapId != null && facebookId != null && score != null)
                {
                    mapIds.put(mapId);
                    facebookIds.put(facebookId);
                    scores.put(score.longValue());
                }
            }
                        
            // Saving the token lets readFromPrefs reject this data when a different token loads
            // it.
            editor.putString(FACEBOOK_ACCESS_TOKEN_KEY, m_facebookToken);
            editor.putString(FACEBOOK_USER_ID, m_facebookUserId);
            editor.putLong(LAST_QUERY_TIME_KEY, m_lastQueryTime);
            editor.putLong(SERVER_TIMESTAMP_KEY, m_serverTimestamp);
                        
            editor.putString(MAP_IDS_KEY, mapIds.toString());
            editor.putString(FACEBOOK_IDS_KEY, facebookIds.toString());
            editor.putString(SCORES_KEY, scores.toString());
                       
            // commit writes the changes to storage before returning, on the calling thread.
            editor.commit();
        }
    }
}
