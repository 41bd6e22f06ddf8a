// Stand-in for the Facebook SDK 3.x Request: runs a graph request against the stand-in graph
// (LocalGraph) with the session's user as me(), and hands the Response to the callback on the main
// thread. Understood: GET "/fql" with a multi-query in "q", and DELETE "<requestId>_<recipientUid>".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session m_session;
    private final String m_graphPath;
    private final Bundle m_parameters;
    private final HttpMethod m_httpMethod;
    private final Callback m_callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        m_session = session;
        m_graphPath = graphPath;
        m_parameters = parameters;
        m_httpMethod = httpMethod;
        m_callback = callback;
    }

    public static void executeBatchAsync(Request... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            handler.post(new Runnable() {
                public void run() {
                    Response response = request.execute();
                    if (request.m_callback != null)
                        request.m_callback.onCompleted(response);
                }
            });
        }
    }

    private Response execute() {
        if (m_session == null || !m_session.isOpened())
            return new Response(null, new FacebookRequestError(190, "No open session"));
        try {
            if (m_httpMethod == HttpMethod.GET && m_graphPath.equals("/fql"))
                return new Response(LocalGraph.runMultiQuery(m_parameters.getString("q"), m_session.getUserId()), null);
            if (m_httpMethod == HttpMethod.DELETE && LocalGraph.deleteAppRequest(m_graphPath))
                return new Response(new JSONObject().put("success", true), null);
            return new Response(null, new FacebookRequestError(100, "Unknown object " + m_graphPath));
        } catch (Exception e) {
            return new Response(null, new FacebookRequestError(601, e.toString()));
        }
    }
}
