// Stand-in for the Facebook SDK 3.x HttpMethod: the methods the app's graph requests use.
package com.facebook;

public enum HttpMethod {
    GET,
    DELETE
}
