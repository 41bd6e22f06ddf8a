// Stand-in for the Facebook SDK 3.x GraphObject: the JSON a graph request answered with.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
