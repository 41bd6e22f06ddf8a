/*
 * Callback through which a finished request hands back its type, status and parsed JSON.
 */
package com.dalrador.android.atilt;

import org.json.JSONObject;

public interface HTTPRequester
{
    public void handleHTTPResponse(ATiltHTTPRequest request, int requestType, int status, JSONObject responseJSON);
}
