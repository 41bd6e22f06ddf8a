/*
 * Runs one HTTPS POST to the scores backend on its own thread and passes the parsed JSON reply to
 * an HTTPRequester. Static factories build the JSON body for each endpoint, create the object and
 * start the thread before returning it. run optionally sleeps, posts the API key and the request
 * as form fields, reads a JSON reply that may be gzipped, and passes its "status" to
 * handleHTTPResponse. Cancellation and delivery share this object's monitor, so once cancelRequest
 * returns no response is delivered and a POST in flight is aborted. Network failures become
 * ATiltStatus codes with a null JSON body.
 */
package com.dalrador.android.atilt;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATiltHTTPRequest extends Thread {
	public static final String SOCIAL_API_VERSION = "1";
	
	public static final String APP_ENGINE_HOST = "scores-backend.example";
	public static final String HTTP_URL =  "http://" + APP_ENGINE_HOST + "/api/" + SOCIAL_API_VERSION + "/";
	/**
	 * Every endpoint below appends its path to HTTPS_URL. The system property atilt.scoresServerUrl,
	 * read for each request, replaces that base (for example http://127.0.0.1:8080/api/1/).
	 */
	public static final String HTTPS_URL = "https://" + APP_ENGINE_HOST + "/api/" + SOCIAL_API_VERSION + "/";
	public  static final String URL_WRITE_SCORES            = HTTPS_URL + "writescores";
	public  static final String URL_READ_SCORES             = HTTPS_URL + "readscores";
	public  static final String URL_READ_TOP_SCORES         = HTTPS_URL + "readtopscores";
	public  static final String URL_READ_BUILT_IN_COMPLETIONS = HTTPS_URL + "readbuiltincompletions";
	  
	/**
	 * Each type code goes back unchanged to handleHTTPResponse, so one requester can tell its
	 * replies apart.
	 */
	public static final int REQUEST_TYPE_WRITE_SCORES = 1;
	public static final int REQUEST_TYPE_READ_SCORES = 2;
	public static final int REQUEST_TYPE_READ_TOP_SCORES = 3;
	public static final int REQUEST_TYPE_READ_BUILT_IN_COMPLETIONS = 4;
	  
	private static final String key1 = "KEY_PART_1";
	private static final String key2 = "KEY_PART_2";
	private static final String key3 = "KEY_PART_3";
	private static final String key4 = "KEY_PART_4";
	private static final String key5 = "KEY_PART_5";
	
	/**
	 * A read that waits longer than the socket timeout raises SocketTimeoutException, which is
	 * reported as ATiltStatus.SocketTimeout.
	 */
	public static final int HTTP_SOCKET_TIMEOUT = 30 * 1000;         // In milliseconds
	public static final int HTTP_CONNECTION_TIMEOUT = 30 * 1000;     // In milliseconds
	
	private int m_requestType;
	private HTTPRequester m_httpRequester;
	private String m_url;
	private JSONObject m_jsonRequest;
	/**
	 * Created under the object's lock so that cancelRequest, running on another thread, can abort
	 * it.
	 */
	private HttpPost m_httpPost;
	/**
	 * Guarded by this object's monitor; once set to true it never goes back to false.
	 */
	private boolean m_requestCancelled;
	private long m_startDelay;
	
	public ATiltHTTPRequest(int requestType, HTTPRequester httpRequester, String url, JSONObject jsonRequest) {
		m_requestType = requestType;
		m_httpRequester = httpRequester;
		m_url = url.replace(HTTPS_URL, System.getProperty("atilt.scoresServerUrl", HTTPS_URL));
		m_jsonRequest = jsonRequest;
		m_requestCancelled = false;
		m_startDelay = 0l;
	}

	/**
	 * Returns null, and starts no thread, if building the JSON fails; otherwise the thread is
	 * already running when this returns. A delay of zero or less sends the request at once.
	 */
	public static ATiltHTTPRequest readScores(HTTPRequester httpRequester,
											  String facebookToken,
			  								  String mapId,
			  								  List<String> facebookIds,
			  								  long startDelayMillis) {
		JSONObject request = new JSONObject();
		try {
			request.put("facebookToken", facebookToken);
			request.put("mapId", mapId);
			request.put("facebookIds", new JSONArray(facebookIds));
		} catch (JSONException e) {
			return null;
		}
		ATiltHTTPRequest httpRequest = new ATiltHTTPRequest(REQUEST_TYPE_READ_SCORES, httpRequester, URL_READ_SCORES, request);
		if (startDelayMillis > 0) {
			httpRequest.setStartDelay(startDelayMillis);
		}
		httpRequest.start();
		return httpRequest;
	}
	
	public static ATiltHTTPRequest readScores(HTTPRequester httpRequester,
			  								  String facebookToken,
			  								  String mapId,
			  								  List<String> facebookIds) {
		return readScores(httpRequester, facebookToken, mapId, facebookIds, 0l);
	}
	
	public static ATiltHTTPRequest readTopScores(HTTPRequester httpRequester,
			  								     String facebookToken,
			  								     long lastReadTimeMillis, 
			  								     List<String> facebookIds) {
		JSONObject request = new JSONObject();
		try {
			request.put("facebookToken", facebookToken);
			// Sent as a JSON number, not as a string.
			request.put("lastReadTimeMillis", lastReadTimeMillis);
			request.put("facebookIds", new JSONArray(facebookIds));
		} catch (JSONException e) {
			return null;
		}
		ATiltHTTPRequest httpRequest = new ATiltHTTPRequest(REQUEST_TYPE_READ_TOP_SCORES, httpRequester, URL_READ_TOP_SCORES, request);
		httpRequest.start();
		return httpRequest;
	}

	public static ATiltHTTPRequest readBuiltInCompletions(HTTPRequester httpRequester, 
			  								   String facebookToken,
			  								   String facebookId) {
		JSONObject request = new JSONObject();
		try {
			request.put("facebookToken", facebookToken);
			request.put("facebookId", facebookId);
		} catch (JSONException e) {
			return null;
		}
		ATiltHTTPRequest httpRequest = new ATiltHTTPRequest(REQUEST_TYPE_READ_BUILT_IN_COMPLETIONS, httpRequester, URL_READ_BUILT_IN_COMPLETIONS, request);
		httpRequest.start();
		return httpRequest;
	}
	
	/**
	 * scoreSet is posted as given, so its content and format are up to the caller.
	 */
	public static ATiltHTTPRequest writeScores(HTTPRequester httpRequester, JSONObject scoreSet) {
		ATiltHTTPRequest httpRequest = new ATiltHTTPRequest(REQUEST_TYPE_WRITE_SCORES, httpRequester, URL_WRITE_SCORES, scoreSet);
		httpRequest.start();
		return httpRequest;
	}
	
	/**
	 * Takes effect only if it is set before run begins, as readScores does before calling start().
	 * A null argument throws when it is unboxed.
	 */
	public void setStartDelay(Long startDelayMillis) {
		m_startDelay = startDelayMillis;
	}
	
	/**
	 * Joins the fragments in the order 2, 5, 3, 2, 1, 3, so parts 2 and 3 each appear twice and
	 * part 4 is not used.
	 */
	private static String getApiKey() {
		return key2 + key5 + key3 + key2 + key1 + key3;
	}
	
	/**
	 * Maps a status code to a message resource. Any code other than the three network statuses,
	 * including codes returned by the server, gets the unknown-exception message.
	 */
	public static int getResourceIdForError(int error) {
        switch (error) {
        	case ATiltStatus.EmptyResponse:  return R.string.download_errors_no_response;
            case ATiltStatus.SocketTimeout:  return R.string.download_errors_timed_out;
            case ATiltStatus.UnableToConnect:  return R.string.download_errors_connection_refused;
            default:   return R.string.download_errors_unknown_exception;
	    }
	}
	
	/**
	 * The handler runs while the lock is held, so a concurrent cancelRequest waits until
	 * handleHTTPResponse returns.
	 */
	private void respondIfNotCancelled(HTTPRequester httpRequester,
			   			   			   int requestType,
			   			   			   int status,
			   			   			   JSONObject jsonResponse) {
		synchronized(this) {
			if (!m_requestCancelled) {
				httpRequester.handleHTTPResponse(this, requestType, status, jsonResponse);
			}
		}
	}
	
	/**
	 * A second call does nothing. Aborting the post makes a blocked execute throw, and
	 * respondIfNotCancelled then drops whatever error follows because the flag is set.
	 */
	public void cancelRequest() {
		synchronized(this) {
			if (!m_requestCancelled) {
				m_requestCancelled = true;
				if (m_httpPost != null) {
					m_httpPost.abort();
				}
			}
		}
	}
	/**
	 * If the thread is interrupted during the sleep, the sleep ends early and the request is still
	 * sent.
	 */
	public void run() {
		if (m_startDelay > 0l) {
			try {
				Thread.sleep(m_startDelay);
			} catch (Exception e) {} // Ignore.
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, HTTP_SOCKET_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		
		// Checked before the post is created, so a request cancelled during the delay sends
		// nothing.
		synchronized(this) {
			if (m_requestCancelled) {
				return;
			}
			m_httpPost = new HttpPost(m_url);

			// Request a gzipped response.
			m_httpPost.setHeader("User-Agent", "gzip");
			m_httpPost.setHeader("Accept-Encoding", "gzip");
		}
	
		try {
			if (m_jsonRequest != null) {
				// Send the API key and the JSON request as URL-encoded form parameters
				List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
				parameters.add(new BasicNameValuePair("apiKey", getApiKey()));
				parameters.add(new BasicNameValuePair("request", m_jsonRequest.toString()));

				// Checked again because cancellation can arrive while the parameters are being
				// built.
				synchronized(this) {
					if (m_requestCancelled) {
						return;
					}
					m_httpPost.setEntity(new UrlEncodedFormEntity(parameters));
				}
			}
		
			// Execute the POST
			HttpResponse response = httpClient.execute(m_httpPost);														
			// A reply with no entity is reported as ATiltStatus.EmptyResponse.
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// Read the JSON content
				InputStream source = entity.getContent();

				// Uncompress it if the server compressed it
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// Whether the body is decompressed depends only on the server's Content-Encoding
				// header, not on the header the request sent.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					source = new GZIPInputStream(source);
				}
				
				// Return the JSON content as a string                            		
				String jsonString = ATiltUtility.streamToString(source);
				// Parse a JSON object out of the stream
				JSONObject responseJSON = new JSONObject(jsonString);
			    source.close();
				
				// Return this object to the main thread handler
				int status = responseJSON.getInt("status");
				// A reply without an integer "status", or a body that is not JSON, throws and is
				// reported as UnknownException.
				respondIfNotCancelled(m_httpRequester, m_requestType, status, responseJSON);
				
			} else {
				// Return 101 No response from server
				respondIfNotCancelled(m_httpRequester, m_requestType, ATiltStatus.EmptyResponse, null);
			}
		} catch (SocketTimeoutException e) {
			// Return 102 Timed out
			respondIfNotCancelled(m_httpRequester, m_requestType, ATiltStatus.SocketTimeout, null);
		} catch (ConnectException e) {
			// Return 103 Connection refused.
			respondIfNotCancelled(m_httpRequester, m_requestType, ATiltStatus.UnableToConnect, null);
		} catch (SocketException e) {
			// Return connection refused for no network, too.
			respondIfNotCancelled(m_httpRequester, m_requestType, ATiltStatus.UnableToConnect, null);
		} catch (Exception e) {
			// Return 100 for unknown exception
			e.printStackTrace();
			// Catches anything the handlers above did not, including JSON and gzip errors.
			respondIfNotCancelled(m_httpRequester, m_requestType, ATiltStatus.UnknownException, null);
		} finally {
			// Runs for every exit from the try block, including the cancellation return inside it.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
