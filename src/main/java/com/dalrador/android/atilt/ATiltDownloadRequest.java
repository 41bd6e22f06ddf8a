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

/**
 * ATiltDownloadRequest is used to request lists of maps from the server over HTTP. On the first
 * screen, the client requests a list of map packs, which it shows in the list.  The user clicks on
 * one to view its details, then clicks on a map for more details.
 */
public class ATiltDownloadRequest extends Thread  {
    /**
     * These values are milliseconds, so both the connect wait and the read wait are 30 seconds.
     */
    public static final int HTTP_CONNECTION_TIMEOUT = 30000;
    public static final int HTTP_SOCKET_TIMEOUT = 30000;

    public static final String HTTP_URL = "http://mapserver.example/mobile/";
    public static final String HTTPS_URL = "https://mapserver.example/mobile/";
    /**
     * Every endpoint below appends its path to HTTPS_URL. The system property atilt.mapServerUrl,
     * read for each request, replaces that base (for example http://127.0.0.1:8080/mobile/).
     */
    public static final String URL_LIST_FEATURED_PACKS = HTTPS_URL + "listfeaturedpacks";
    public static final String URL_LIST_PACKS_BY_PHONE_ID = HTTPS_URL + "listpacksbyphoneid";
    public static final String URL_DOWNLOAD_PACK = HTTPS_URL + "downloadpack";
    public static final String URL_DOWNLOAD_PACK_BY_PHONE_ID = HTTPS_URL + "downloadpackbyphoneid";
    public static final String URL_DOWNLOAD_MAP_BY_PHONE_ID = HTTPS_URL+ "downloadmapbyphoneid";
    public static final String URL_SEND_REGISTRATION_DATA = HTTPS_URL + "registeruser";

    public static final String APP_ENGINE_HOST = "mapserver.example";

    /**
     * The request type decides how handleResponse parses the reply. Type 6 never touches the
     * network.
     */
    public static final int REQUEST_TYPE_FEATURED_PACKS = 1;
    public static final int REQUEST_TYPE_DOWNLOAD_PACK = 2;
    public static final int REQUEST_TYPE_LIST_PACKS_BY_PHONE_ID = 3;
    public static final int REQUEST_TYPE_DOWNLOAD_PACK_BY_PHONE_ID = 4;
    public static final int REQUEST_TYPE_DOWNLOAD_MAP_BY_PHONE_ID = 5;
    public static final int REQUEST_TYPE_LOOPBACK_PACK = 6;
    public static final int REQUEST_TYPE_REGISTRATION_DATA = 7;

    // Note: all error codes dealt with as constants start at 10.
    public static final int ERROR_USER_NOT_FOUND = 10;
    public static final int ERROR_MAP_NOT_FOUND = 11;
    public static final int ERROR_MAP_PACK_NOT_FOUND = 12;
    public static final int ERROR_PHONE_ID_NOT_FOUND = 13;
    public static final int ERROR_EMPTY_MAPS_LIST = 14;
    public static final int ERROR_EMPTY_MAP_PACKS_LIST = 15;
    /**
     * Codes from 100 up are produced locally in run(). The server's nonzero statuses reach the
     * requester unchanged.
     */
    public static final int ERROR_EMPTY_RESPONSE = 101;
    public static final int ERROR_SOCKET_TIMEOUT = 102;
    public static final int ERROR_UNABLE_TO_CONNECT = 103;
    public static final int ERROR_UNKNOWN_EXCEPTION = 100;

    private int m_requestType;
    private DownloadRequester m_downloadRequester;
    private String m_url;
    private JSONObject m_jsonRequest;
    private HttpPost m_httpPost;
    private boolean m_requestCancelled;
    private NetMapPack m_loopbackPack;

    /**
     * Network constructor. It leaves m_loopbackPack null.
     */
    public ATiltDownloadRequest(int requestType, DownloadRequester downloadRequester, String url,
                                JSONObject jsonRequest) {
        m_requestType = requestType;
        m_downloadRequester = downloadRequester;
        m_url = url.replace(HTTPS_URL, System.getProperty("atilt.mapServerUrl", HTTPS_URL));
        m_jsonRequest = jsonRequest;
        m_requestCancelled = false;
    }

    /**
     * Loopback constructor. m_url and m_jsonRequest stay null, which only works for
     * REQUEST_TYPE_LOOPBACK_PACK because run() never reads them for that type.
     */
    public ATiltDownloadRequest(int requestType, DownloadRequester downloadRequester, NetMapPack loopbackPack) {
        m_requestType = requestType;
        m_downloadRequester = downloadRequester;
        m_loopbackPack = loopbackPack;
        m_requestCancelled = false;
    }

    /**
     * Create an account on the server with the given parameters.
     * @param firstName - first name of the user.
     * @param lastName - last name of the user.
     * @param emailAddress - email address for the user.
     * @param zipCode - ZIP code for the user.
     * @param unlockKey - unlock key to send along, if any.
     * @param language - language of the user.
     * @return The newly created request.
     */
    public static ATiltDownloadRequest sendRegistrationData(
            DownloadRequester downloadRequester, String firstName, String lastName,
            String emailAddress, String zipCode, String unlockKey, String language) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("firstName", firstName);
            jsonRequest.put("lastName", lastName);
            jsonRequest.put("emailAddress", emailAddress);
            // Optional fields that are null or empty are left out, so the server sees a missing
            // key rather than an empty value.
            if ((zipCode != null) && (!zipCode.equals(""))) {
                jsonRequest.put("zipCode", zipCode);
            }
            if ((unlockKey != null) && (!unlockKey.equals(""))) {
                jsonRequest.put("unlockKey", unlockKey);
            }
            if ((language != null && (!language.equals("")))) {
                jsonRequest.put("language", language);
            }
            jsonRequest.put("apiVersion", 1);
        } catch (JSONException jsonException) {
            // A null return means no thread was started, and the requester will never get a
            // callback.
            return null;
        }
        ATiltDownloadRequest request = new ATiltDownloadRequest(REQUEST_TYPE_REGISTRATION_DATA,
                downloadRequester, URL_SEND_REGISTRATION_DATA, jsonRequest);
        // The thread starts before the reference is returned, so the callback can run before the
        // caller has stored the returned request.
        request.start();
        return request;
    }

    /**
     * Retrieve a list of the featured packs from the server.
     * @param offset - start offset in the entire list.
     * @return The newly created request.
     */
    public static ATiltDownloadRequest listFeaturedPacks(DownloadRequester downloadRequester,
                                                         int offset) {
        JSONObject jsonRequest = new JSONObject();
        try {
            // For paging, pass the nextOffset from the previous response as the next offset.
            jsonRequest.put("offset", offset);
            jsonRequest.put("apiVersion", 1);
        } catch (JSONException jsonException) {
            return null;
        }
        ATiltDownloadRequest request = new ATiltDownloadRequest(REQUEST_TYPE_FEATURED_PACKS, downloadRequester,
                URL_LIST_FEATURED_PACKS, jsonRequest);
        request.start();
        return request;
    }

    /**
     * Download a map pack by its download key.
     * @param downloadKey - the key for the map pack to find.
     * @return The newly created request.
     */
    public static ATiltDownloadRequest downloadPackByKey(DownloadRequester downloadRequester,
                                                         String downloadKey) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("downloadKey", downloadKey);
            jsonRequest.put("apiVersion", 1);
        } catch (JSONException jsonException) {
            return null;
        }
        ATiltDownloadRequest request = new ATiltDownloadRequest(REQUEST_TYPE_DOWNLOAD_PACK, downloadRequester,
                URL_DOWNLOAD_PACK, jsonRequest);
        request.start();
        return request;
    }

    /**
     * Download a map pack by its ID.
     * @param packId - the ID for the map pack to find.
     * @return The newly created request.
     */
    public static ATiltDownloadRequest downloadPackById(DownloadRequester downloadRequester,
                                                        long packId) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("packId", packId);
            jsonRequest.put("apiVersion", 1);
        } catch (JSONException jsonException) {
            return null;
        }
        // This shares its type and URL with downloadPackByKey. Only the packId field differs from
        // the downloadKey request, and both replies are parsed as one NetMapPack.
        ATiltDownloadRequest request = new ATiltDownloadRequest(REQUEST_TYPE_DOWNLOAD_PACK, downloadRequester,
                URL_DOWNLOAD_PACK, jsonRequest);
        request.start();
        return request;
    }

    /**
     * Respond with a given map pack without going to the network.
     * @param mapPack       The map pack to respond with
     * @return      The request.
     */
    public static ATiltDownloadRequest loopbackPack(DownloadRequester downloadRequester, NetMapPack mapPack) {
        // There is no JSON and no HTTP here. The pack is still delivered on the new thread with
        // status 0, and it is still suppressed if the request is cancelled first.
        ATiltDownloadRequest request = new ATiltDownloadRequest(REQUEST_TYPE_LOOPBACK_PACK, downloadRequester, mapPack);
        request.start();
        return request;
    }

    /**
     * Retrieve a list of the map packs associated with a given phone ID.
     * @param phoneId - the phone ID to look up.
     * @param offset - start offset in the entire list.
     * @return The newly created request.
     */
    public static ATiltDownloadRequest listPacksByPhoneId(DownloadRequester downloadRequester,
                                                          String phoneId, int offset) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("phoneId", phoneId);
            jsonRequest.put("offset", offset);
            jsonRequest.put("apiVersion", 1);
        } catch (JSONException jsonException) {
            return null;
        }
        ATiltDownloadRequest request = new ATiltDownloadRequest(REQUEST_TYPE_LIST_PACKS_BY_PHONE_ID, downloadRequester,
                URL_LIST_PACKS_BY_PHONE_ID, jsonRequest);
        request.start();
        return request;
    }

    /**
     * Download the contents of a map pack that is associated with a given phone ID.
     * @param phoneId - the phone ID to look up.
     * @param packId - the ID of the pack to retrieve.
     * @return The newly created request.
     */
    public static ATiltDownloadRequest downloadPackByPhoneId(DownloadRequester downloadRequester,
                                                             String phoneId, long packId) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("phoneId", phoneId);
            jsonRequest.put("packId", packId);
            jsonRequest.put("apiVersion", 1);
        } catch (JSONException jsonException) {
            return null;
        }
        ATiltDownloadRequest request = new ATiltDownloadRequest(REQUEST_TYPE_DOWNLOAD_PACK_BY_PHONE_ID, downloadRequester,
                URL_DOWNLOAD_PACK_BY_PHONE_ID, jsonRequest);
        request.start();
        return request;
    }

    /**
     * Download a map that is associated with a given phone ID.
     * @param phoneId - the phone ID to look up.
     * @param mapId - the ID of the map to retrieve.
     * @return The newly created request.
     */
    public static ATiltDownloadRequest downloadMapByPhoneId(DownloadRequester downloadRequester,
                                                          String phoneId, long mapId) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("phoneId", phoneId);
            jsonRequest.put("mapId", mapId);
            jsonRequest.put("apiVersion", 1);
        } catch (JSONException jsonException) {
            return null;
        }
        ATiltDownloadRequest request = new ATiltDownloadRequest(REQUEST_TYPE_DOWNLOAD_MAP_BY_PHONE_ID, downloadRequester,
                URL_DOWNLOAD_MAP_BY_PHONE_ID, jsonRequest);
        request.start();
        return request;
    }

    /**
     * Parse a JSONArray into an ArrayList of NetMapPack (map object).
     * @param packArray - the JSONArray to parse.
     * @return An ArrayList of NetMapPack objects.
     * @throws JSONException
     */
    private static ArrayList<NetMapPack> parsePackList(JSONArray packArray) throws JSONException {
        // One malformed element throws, and the whole list is lost. run() then reports
        // ERROR_UNKNOWN_EXCEPTION.
        ArrayList<NetMapPack> packList = new ArrayList<NetMapPack>(packArray.length());
        for (int i = 0, limit = packArray.length(); i < limit; i++) {
            packList.add(new NetMapPack(packArray.getJSONObject(i)));
        }
        return packList;
    }

    /**
     * Converts an error code from downloading a list of maps into a message resource that
     * may be displayed by the application.
     * @param errorCode - the error code for which to look up a message.
     * @return The string resource ID describing the given error code.
     */
    public static int getResourceIdForError(int errorCode) {
        // Codes without a case here, such as ERROR_USER_NOT_FOUND, fall through to the generic
        // unknown-error message.
        switch (errorCode) {
            // Errors coming back from server:

            case ATiltDownloadRequest.ERROR_PHONE_ID_NOT_FOUND:
                return R.string.download_errors_phone_id_not_found;
            case ATiltDownloadRequest.ERROR_MAP_NOT_FOUND:
                return R.string.download_errors_map_not_found;
            case ATiltDownloadRequest.ERROR_MAP_PACK_NOT_FOUND:
                return R.string.download_errors_map_pack_not_found;

            case ATiltDownloadRequest.ERROR_EMPTY_RESPONSE:
                return R.string.download_errors_no_response;
            case ATiltDownloadRequest.ERROR_EMPTY_MAPS_LIST:
                return R.string.download_errors_map_pack_is_empty;
            case ATiltDownloadRequest.ERROR_UNABLE_TO_CONNECT:
                return R.string.download_errors_connection_refused;
            case ATiltDownloadRequest.ERROR_SOCKET_TIMEOUT:
                return R.string.download_errors_timed_out;
            case ATiltDownloadRequest.ERROR_UNKNOWN_EXCEPTION:
                return R.string.download_errors_unknown_exception;
            default:
                return R.string.download_errors_unknown_exception;
        }
    }

    /**
     * Parse the server's response message into our objects and send it to the handler.
     * @param requestType - the type of request whose response was sent.
     * @param downloadRequester - the requester to receive the response.
     * @param jsonResponse - the response message to handle.
     */
    private void handleResponse(int requestType, DownloadRequester downloadRequester,
                                JSONObject jsonResponse) throws JSONException {
        // A missing "status" throws JSONException. A nonzero status is passed to the requester
        // as-is, with no payload.
        int status = jsonResponse.getInt("status");
        if (status != 0) {
            respondIfNotCancelled(downloadRequester, requestType, status, 0, null, null, null);
        } else {
            switch (requestType) {
                case REQUEST_TYPE_FEATURED_PACKS: {
                    ArrayList<NetMapPack> packList =
                            parsePackList(jsonResponse.getJSONArray("featuredPacks"));
                    // A missing "nextOffset" throws, so the list is not delivered.
                    int nextOffset = jsonResponse.getInt("nextOffset");
                    respondIfNotCancelled(downloadRequester, requestType, status, nextOffset, packList, null, null);
                    break;
                }
                case REQUEST_TYPE_LIST_PACKS_BY_PHONE_ID: {
                    ArrayList<NetMapPack> packList =
                            parsePackList(jsonResponse.getJSONArray("packArray"));
                    int nextOffset = jsonResponse.getInt("nextOffset");
                    respondIfNotCancelled(downloadRequester, requestType, status, nextOffset, packList, null, null);
                    break;
                }
                case REQUEST_TYPE_DOWNLOAD_PACK_BY_PHONE_ID:
                case REQUEST_TYPE_DOWNLOAD_PACK: {
                    // The whole response object is the pack itself, not a nested field.
                    NetMapPack mapPack = new NetMapPack(jsonResponse);
                    respondIfNotCancelled(downloadRequester, requestType, status, 0, null, mapPack, null);
                    break;
                }
                case REQUEST_TYPE_DOWNLOAD_MAP_BY_PHONE_ID: {
                    NetMap map = new NetMap(jsonResponse);
                    respondIfNotCancelled(downloadRequester, requestType, status, 0, null, null, map);
                    break;
                }
                // Registration replies carry no payload; success is status 0. With status 0, a
                // request type without a case here gets no callback at all.
                case REQUEST_TYPE_REGISTRATION_DATA:
                    respondIfNotCancelled(downloadRequester, requestType, status, 0, null, null, null);
                    break;
            }
        }
    }

    private void respondIfNotCancelled(DownloadRequester downloadRequester,
                                       int requestType,
                                       int status,
                                       int nextOffset,
                                       ArrayList<NetMapPack> packList,
                                       NetMapPack mapPack,
                                       NetMap map) {
        // The callback runs while holding this lock, so cancelRequest blocks until a callback in
        // progress returns. Once cancelRequest has returned, no further callback fires.
        synchronized (this) {
            if (!m_requestCancelled) {
                downloadRequester.handleDownloadResponse(this, requestType, status,
                        nextOffset, packList, mapPack, map);
            }
        }
    }

    /**
     * Cancel the in-progress request if it is still in progress.
     */
    public void cancelRequest() {
        // Calling this again does nothing. If the post exists, aborting it interrupts a blocked
        // execute() in run(), and the resulting error response is suppressed because the flag is
        // already set.
        synchronized (this) {
            if (!m_requestCancelled) {
                m_requestCancelled = true;
                if (m_httpPost != null) {
                    m_httpPost.abort();
                }
            }
        }
    }

    /**
     * Send the request to the network.
     */
    @Override
    public void run() {
        if (REQUEST_TYPE_LOOPBACK_PACK == m_requestType) {
            respondIfNotCancelled(m_downloadRequester, m_requestType, 0, 0, null, m_loopbackPack, null);
        } else {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, HTTP_SOCKET_TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            // The post is created under the lock so cancelRequest either sees it and aborts it, or
            // sets the flag first and this returns. A cancel before this point ends the thread
            // with no callback.
            synchronized (this) {
                if (m_requestCancelled) {
                    return;
                }
                m_httpPost = new HttpPost(m_url);
                m_httpPost.setHeader("User-Agent", "gzip");
                // This asks for a compressed body. The stream is only unwrapped when the reply
                // declares gzip.
                m_httpPost.setHeader("Accept-Encoding", "gzip");
            }
            try {
                if (m_jsonRequest != null) {
                    List<NameValuePair> jsonPairs = new ArrayList<NameValuePair>(1);
                    jsonPairs.add(new BasicNameValuePair("request", m_jsonRequest.toString()));
                    synchronized (this) {
                        if (m_requestCancelled) {
                            return;
                        }
                        m_httpPost.setEntity(new UrlEncodedFormEntity(jsonPairs));
                    }
                }
                // Runs outside the lock so cancelRequest can abort the post while it is blocked
                // here.
                HttpResponse response = httpClient.execute(m_httpPost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = entity.getContent();
                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        inputStream = new GZIPInputStream(inputStream);
                    }
                    // The whole body is read into memory before parsing. A body that is not a JSON
                    // object throws and ends as ERROR_UNKNOWN_EXCEPTION.
                    String response_string = ATiltUtility.streamToString(inputStream);
                    JSONObject jsonResponse = new JSONObject(response_string);
                    inputStream.close();
                    handleResponse(m_requestType, m_downloadRequester, jsonResponse);
                } else {
                    respondIfNotCancelled(m_downloadRequester, m_requestType, ERROR_EMPTY_RESPONSE, 0, null, null, null);
                }
            } catch (SocketTimeoutException e) {
                respondIfNotCancelled(m_downloadRequester, m_requestType, ERROR_SOCKET_TIMEOUT, 0, null, null, null);
            } catch (ConnectException e) {
                respondIfNotCancelled(m_downloadRequester, m_requestType, ERROR_UNABLE_TO_CONNECT, 0, null, null, null);
            } catch (SocketException e) {
                respondIfNotCancelled(m_downloadRequester, m_requestType, ERROR_UNABLE_TO_CONNECT, 0, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                respondIfNotCancelled(m_downloadRequester, m_requestType, ERROR_UNKNOWN_EXCEPTION, 0, null, null, null);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
}
