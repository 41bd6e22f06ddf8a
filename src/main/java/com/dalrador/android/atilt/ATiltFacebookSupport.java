/*
 * Wraps the Facebook SDK calls the game makes: FQL multi-queries for the signed-in user, their
 * friends and app-request details, plus a Graph DELETE that removes a handled request. Each query
 * method builds a JSON map of named FQL statements, sends it as the "q" parameter to "/fql" with
 * executeBatchAsync, and then reads the response's "data" array, picking each result set by its
 * "name". Results reach callers only through the callback interface declared next to each method.
 * The signed-in user's uid and name are cached in static fields: runUserInfoQuery sets them, and
 * onSessionStateChange clears them when the session closes.
 */
package com.dalrador.android.atilt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATiltFacebookSupport {
	public static final String FACEBOOK_INFO_KEY = "FacebookInfo";
	public static final String FACEBOOK_USER_LIKES_PAGE_KEY = "UserLikesPage";
	
	public static final String FACEBOOK_PAGE_ID_ATILT = "150123315092751";
	
	/**
	 * Cached identity of the signed-in user, shared by all callers; overwritten by each
	 * runUserInfoQuery response and reset to null when the session closes.
	 */
	private static String s_uid = null;
	private static String s_name = null;
	/**
	 * Time of the last runUserInfoQuery call that got past the throttle; the starting value of 0
	 * lets the first call through.
	 */
	private static long s_lastUserInfoQueryTime = 0L;

	/**
	 * Throttle window in milliseconds. With calls at t=5000 and t=5800 only the first sends a
	 * request, because 800 < 1000; a later call at t=6000 sends another.
	 */
	private static final long MINIMUM_TIME_BETWEEN_QUERIES = 1000L;
	
	/**
	 * The SQL text is placed inside single-quoted values of the multi-query JSON, so it must not
	 * contain a single quote itself.
	 */
	public static final String FACEBOOK_USER_INFO_QUERY = "SELECT uid, name FROM user WHERE uid=me()";
	
	/**
	 * The nested select collects uid2 from the friend table where uid1 is the signed-in user, and
	 * the outer select returns one row per friend.
	 */
	public static final String FACEBOOK_FRIENDS_QUERY =
		"SELECT uid, name, is_app_user, devices FROM user WHERE uid IN " +
		"(SELECT uid2 FROM friend WHERE uid1=me())";
	
	public static String getUID() { return s_uid; }
	public static String getName() { return s_name; }

	/**
	 * Stores the flag in the "FacebookInfo" preferences file, opened in mode 0. A null context
	 * makes this a no-op, and commit() writes synchronously before returning.
	 */
	public static void setLikesPage(Context context, boolean likesPage) {
		if (context == null) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences(FACEBOOK_INFO_KEY, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(FACEBOOK_USER_LIKES_PAGE_KEY, likesPage);
		editor.commit();
	}
	
	public static boolean getLikesPage(Context context) {
		// Every user is treated as "liking" the page.
		return true;
	}
	
    /**
     * Acts only when the session is null or closed; any other state leaves the cached identity
     * alone. In that case context must be non-null and its application context must be an
     * ATiltApplication, because the cast and the query-manager call always run on that path.
     */
    public static void onSessionStateChange(Context context, Session session,
    			SessionState state, Exception exception) {
    	// When the session is gone or closed, clear the user's info.
    	if (session == null || session.isClosed()) {
    		s_uid = null;
    		s_name = null;
    		((ATiltApplication)context.getApplicationContext()).getQueryManager().eraseAllSubmittedBestTimes();
    	}
    }
    
    /**
     * Plain mutable holder for one user row parsed from an FQL result.
     */
    public static class FacebookUser {
    	public FacebookUser(String uid, String name, boolean appInstalled, boolean usesAndroid) {
    		m_id = uid; m_name = name; m_appInstalled = appInstalled; m_usesAndroid = usesAndroid;
    	}
    	public String m_id;
    	public String m_name;
    	public boolean m_appInstalled;
    	public boolean m_usesAndroid;
    }
	
    /**
     * Each argument is null when its result set is missing from the response, and both are null
     * after any parsing failure.
     */
    public static interface FriendsCallback {
		public void onResponseReceived(FacebookUser currentUser, List<FacebookUser> friends);
	}
	
	/**
	 * Sends the 'userinfo' and 'friends' queries as one multi-query and passes both parsed results
	 * to callback. A null callback returns before any request is built. Any exception while
	 * reading the response, such as a null graph object, ends in a single call with (null, null).
	 */
	public static void runFriendsQuery(Session session, FriendsCallback callback) {
		if (callback == null) {
			return;
		}
		
		String multiQueryString =
				"{'userinfo':'" + FACEBOOK_USER_INFO_QUERY + "'," +
				"'friends':'" + FACEBOOK_FRIENDS_QUERY + "'}"; 
		
        Bundle params = new Bundle();
        params.putString("q", multiQueryString);

        Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
            public void onCompleted(Response response) {
            	FacebookUser currentUser = null;
            	List<FacebookUser> friendsList = null;
            	try {
            		GraphObject graphObj = response.getGraphObject();
            		JSONObject jsonObj = graphObj.getInnerJSONObject();
            		JSONArray dataArray = jsonObj.getJSONArray("data");
            		// Each entry of data is one named result set. The code reads the name of each
            		// entry to decide where it goes and does not rely on the order of the array.
            		int limit = dataArray.length();
                    for (int i = 0; i < limit; i++) {
                    	JSONObject resultsObj = dataArray.getJSONObject(i);
                    	JSONArray resultSetArray = resultsObj.getJSONArray("fql_result_set");
                    	if (resultSetArray != null) {
                    		String resultSetName = resultsObj.getString("name");
                    		if (resultSetName != null) {
                    			// The list is created once this set is found, so an empty
                    			// 'friends' set gives an empty list rather than null.
                    			if (resultSetName.equals("friends")) {
                    		    	friendsList = new ArrayList<FacebookUser>();
                	            	int jLimit = resultSetArray.length();
                	            	for (int j = 0; j < jLimit; j++) {
                	                	JSONObject userObj = resultSetArray.getJSONObject(j);
                	                	String id           = userObj.getString("uid");
                	                	String name         = userObj.getString("name");
                	                	// The flag is read as text and parsed, so only "true", in
                	                	// any letter case, counts as installed.
                	                	boolean isAppUser   = Boolean.parseBoolean(userObj.getString("is_app_user"));
                	                	// getJSONArray throws when "devices" is missing or is not
                	                	// an array, which stops the whole parse and sends (null,
                	                	// null).
                	                	boolean usesAndroid = hasAndroidDevice(userObj.getJSONArray("devices"));
                	            		friendsList.add(new FacebookUser(id, name, isAppUser, usesAndroid));
                	            	}
                    			} else if (resultSetName.equals("userinfo")) {
                    				// Only the first row is read; an empty 'userinfo' set throws
                    				// here. The current user is marked as an app user on Android
                    				// without any check.
                    				JSONObject userObj  = resultSetArray.getJSONObject(0);
            	                	String id           = userObj.getString("uid");
            	                	String name         = userObj.getString("name");
            	                	boolean isAppUser   = true;
            	                	boolean usesAndroid = true;
            	                	currentUser = new FacebookUser(id, name, isAppUser, usesAndroid);
                    			}
                    		}	
                    	}
                    }
                    callback.onResponseReceived(currentUser, friendsList);
            	} catch (Exception e) {
            		callback.onResponseReceived(null, null);
            	}
            }
        });
        
		// Queues the request and returns at once; the callback runs when the response arrives.
		Request.executeBatchAsync(request);
	}

	// Determine if the user is using Android, based on the devices listed for them.
	private static boolean hasAndroidDevice(JSONArray devices) {
		if (devices == null) {
			return false;
		}
		int numDevices = devices.length();
		if (numDevices == 0) {
			return false;
		}
    	// Returns true at the first device whose "os" is exactly "Android", with case counting. A
    	// JSON error on any entry, for example one without "os", returns false even when a later
    	// entry is Android.
    	try {
    		for (int i = 0; i < numDevices; i++) {
    			JSONObject deviceObj = devices.getJSONObject(i);
    			String os = deviceObj.getString("os");
    			if (os != null && os.equals("Android")) {
    				return true;
    			}
    		}
    	} catch (Exception e) {
    		return false;
    	}
    	return false;
	}
	
	/**
	 * The shown query callback always passes likesPage as true.
	 */
	public static interface UserInfoCallback {
		public void onResponseReceived(String uid, String name, boolean likesPage);
	}
	
	/**
	 * Fetches the signed-in user's uid and name, caches them in s_uid and s_name, and reports them
	 * to callback, which may be null. session must be non-null, and nothing is sent unless it is
	 * open. The throttle time is recorded before the session check, so a call made while the
	 * session is not open still blocks any call in the next second.
	 */
	public static void runUserInfoQuery(Session session, UserInfoCallback callback) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - s_lastUserInfoQueryTime < MINIMUM_TIME_BETWEEN_QUERIES) {
			return;  // Do not allow these queries to go too fast.
		}
		s_lastUserInfoQueryTime = currentTime;
		
		String multiQueryString =
				"{'userinfo':'" + FACEBOOK_USER_INFO_QUERY + "'}";
		
        Bundle params = new Bundle();
        params.putString("q", multiQueryString);

        if (session.isOpened()) {
            Request request = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
                public void onCompleted(Response response) {
                	String uid = null;
                	String name = null;
                	// Nothing in this query reads the page-like state, so the value stays true.
                	boolean likesPage = true;
                	if (response != null) {
                		try {
                			GraphObject graphObj = response.getGraphObject();
                			// These early returns skip both the cache update and the callback, as
                			// does a null response, so the caller hears nothing in those cases.
                			if (graphObj == null) return;
                			JSONObject jsonObj = graphObj.getInnerJSONObject();
                			if (jsonObj == null) return;
                			JSONArray dataArray = jsonObj.getJSONArray("data");
                			if (dataArray == null) return;
                            int limit = dataArray.length();
                            for (int i = 0; i < limit; i++) {
                                JSONObject resultsObj = dataArray.getJSONObject(i);
                            	JSONArray resultSetArray = resultsObj.getJSONArray("fql_result_set");
                            	// Empty or missing result sets are skipped rather than treated as
                            	// an error.
                            	if (resultSetArray == null || resultSetArray.length() < 1) {
                            		continue;
                            	}
                            	JSONObject resultSetObj = resultSetArray.getJSONObject(0);
                            	String resultSetName = resultsObj.getString("name");
                            	if (resultSetName == null) {
                            		resultSetName = "";
                            	}
                            	
                            	if (resultSetName.equals("userinfo")) {
                            		uid = resultSetObj.getString("uid");
                                	name = resultSetObj.getString("name");
                            	}
                            }
                		} catch (Exception e) {
                			// After an exception, uid and name keep whatever was parsed before it,
                			// possibly null, and are still cached and reported below.
                			Log.i("aTilt", "Exception while fetching userInfo: " + e);
                		}
                		// The cache is overwritten even with nulls. A response without a
                		// 'userinfo' set clears a uid that was known before.
                		s_uid = uid;
                		s_name = name;
                		if (callback != null) {
                			callback.onResponseReceived(uid, name, likesPage);
                		}
                	}
                }
            });
            
    		Request.executeBatchAsync(request);
        }
	}
	
	/**
	 * Details of one app request: an invitation (type 0) or a challenge (type 1), which also
	 * carries a map id and a pack id; -1 marks those ids as unset.
	 */
	public static class RequestDetails {
		public static int REQUEST_TYPE_INVITATION = 0;
		public static int REQUEST_TYPE_CHALLENGE = 1;
		
		public int    m_requestType    = 0;
		public String m_requestId      = null;
		public String m_receiverId     = null;
		public String m_senderId       = null;
		public String m_senderFirstName = null;
		public String m_senderLastName = null;
		public boolean m_senderIsFemale = false;
		public long   m_mapId          = -1;
		public long   m_packId         = -1;
		
		/**
		 * All ids and both sender names are required; map and pack ids are required only for types
		 * other than invitation. Type 1 with mapId 7 and packId -1 is invalid, while type 0 with
		 * both set to -1 is valid. The sender's sex is not checked.
		 */
		public boolean isValid() {
			return m_requestId != null &&
				   m_receiverId != null &&
				   m_senderId != null &&
				   m_senderFirstName != null &&
				   m_senderLastName != null &&
				   (m_requestType == REQUEST_TYPE_INVITATION ||
				   (m_mapId != -1 && m_packId != -1));
		}
		
		@Override
		public String toString() {
			return 	"requestId=" + m_requestId + ", " +
					"receiverId=" + m_receiverId + ", " +
					"senderId=" + m_senderId + ", " +
					"senderFirstName=" + m_senderFirstName + ", " +
					"senderLastName=" + m_senderLastName + ", " +
					"senderIsFemale=" + m_senderIsFemale + ", " +
					"mapId=" + m_mapId + ", " +
					"packId=" + m_packId;
		}
	}
	
	public static interface GetRequestDetailsCallback {
		public void onResponseReceived(RequestDetails requestDetails);
	}
	
	/**
	 * Looks up an app request and its sender in one multi-query and passes either a valid
	 * RequestDetails or null to callback. The id is placed directly into both FQL statements, so
	 * only digit strings get through; any other id gets null at once and no request is sent.
	 */
	public static void runRequestDetailsQuery(Session session, String requestId, GetRequestDetailsCallback callback) {
		if (callback == null) {
			return;
		}
		if (!isNumericId(requestId)) {
			callback.onResponseReceived(null);
			return;
		}
		
		String multiQueryString =
				"{'requestinfo':'" +
				"SELECT request_id, recipient_uid, data FROM apprequest WHERE request_id=" + requestId + "'," +
				"'senderinfo':'" +
				"SELECT uid, first_name, last_name, sex FROM user WHERE " +
				"uid in (SELECT sender_uid FROM apprequest WHERE request_id=" + requestId + ")'" +
			"}";
		
        Bundle params = new Bundle();
        params.putString("q", multiQueryString);

        Request requestInfoRequest = new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
            public void onCompleted(Response response) {
            	// A single object collects fields from both result sets in whatever order they
            	// arrive.
            	RequestDetails requestDetails = new RequestDetails();
             	try {
            		GraphObject graphObj = response.getGraphObject();
            		JSONObject jsonObj = graphObj.getInnerJSONObject();
            		JSONArray dataArray = jsonObj.getJSONArray("data");
            		int limit = dataArray.length();
                    for (int i = 0; i < limit; i++) {
                    	JSONObject resultsObj = dataArray.getJSONObject(i);
                    	JSONArray resultSetArray = resultsObj.getJSONArray("fql_result_set");
                    	if (resultSetArray != null) {
                    		String resultSetName = resultsObj.getString("name");
                    		if (resultSetName != null) {
                    			if (resultSetName.equals("requestinfo")) {
                    				JSONObject requestObj = resultSetArray.getJSONObject(0);
                    				requestDetails.m_requestId	  = requestObj.getString("request_id");
                    				requestDetails.m_receiverId   = requestObj.getString("recipient_uid");
                    				// The request's "data" field is itself a JSON string. It must
                    				// hold an int requestType, and for challenges also mapId and
                    				// packId; otherwise parsing throws and the callback receives
                    				// null.
                    				JSONObject dataObj = new JSONObject(requestObj.getString("data"));
                    				requestDetails.m_requestType = dataObj.getInt("requestType");
                    				if (RequestDetails.REQUEST_TYPE_CHALLENGE == requestDetails.m_requestType) {
                    					requestDetails.m_mapId = dataObj.getLong("mapId");
                        				requestDetails.m_packId = dataObj.getLong("packId");
                    				}
                    			} else if (resultSetName.equals("senderinfo")) {
                    				JSONObject senderObj = resultSetArray.getJSONObject(0);
                    				requestDetails.m_senderId        = senderObj.getString("uid");
                    				requestDetails.m_senderFirstName = senderObj.getString("first_name");
                    				requestDetails.m_senderLastName  = senderObj.getString("last_name");
                    				String sex = senderObj.getString("sex");
                    				// Any value other than exactly "female" leaves the flag false.
                    				requestDetails.m_senderIsFemale = sex != null && sex.equals("female");
                    			}
                    		}	
                    	}
                    }
                    // A result set missing from the response leaves its fields null, so isValid
                    // fails and null is passed on. An empty set throws earlier and has the same
                    // result.
                    if (requestDetails.isValid()) {
                    	callback.onResponseReceived(requestDetails);
                    } else {
                    	callback.onResponseReceived(null);
                    }
            	} catch (Exception e) {
            		callback.onResponseReceived(null);
            	}
            }
        });
        
		Request.executeBatchAsync(requestInfoRequest);
	}
	
	/**
	 * Accepts only non-empty strings made of the ASCII digits 0 to 9. For example, "123" passes,
	 * while "12a", "-5" and "" fail. There is no limit on length.
	 */
	private static boolean isNumericId(String id) {
		if (id == null || id.length() == 0) {
			return false;
		}
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
	
	public static interface ConsumeRequestCallback {
		public void onResponseReceived(boolean success);
	}
	
	/**
	 * Reports success whenever the DELETE response has no FacebookRequestError and failure when it
	 * has one. A null callback simply drops the result.
	 */
	public static void consumeRequest(Session session, String fbRequestId, String uid, final ConsumeRequestCallback callback) {
		// The request is deleted by its "<requestId>_<userId>" graph path.
		Request request = new Request(session, fbRequestId + "_" + uid, new Bundle(), HttpMethod.DELETE, new Request.Callback() {
            public void onCompleted(Response response) {
            	FacebookRequestError error = response.getError();
            	if (error != null) {
            		if (callback != null) {
            			callback.onResponseReceived(false);
            		}
            	} else {
            		if (callback != null) {
            			callback.onResponseReceived(true);
            		}
            	}
            }
        });
        
		Request.executeBatchAsync(request);
	}
	
}
