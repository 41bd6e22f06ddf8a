// Stand-in for the Facebook SDK 3.x Response: the stand-in graph's answer to one Request, either
// a JSON object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
    private final GraphObject m_graphObject;
    private final FacebookRequestError m_error;

    Response(final JSONObject json, FacebookRequestError error) {
        m_graphObject = (json == null) ? null : new GraphObject() {
            public JSONObject getInnerJSONObject() {
                return json;
            }
        };
        m_error = error;
    }

    public GraphObject getGraphObject() {
        return m_graphObject;
    }

    public FacebookRequestError getError() {
        return m_error;
    }
}
