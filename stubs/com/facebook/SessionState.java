// Stand-in for the Facebook SDK 3.x SessionState (a sign-in service that cannot be had here): the
// two states a stand-in session goes through.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED
}
