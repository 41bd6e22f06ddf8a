// Stand-in for the Facebook SDK 3.x Session (a sign-in service that cannot be had here): a user of
// the stand-in graph (LocalGraph) is signed in locally, by the stand-in LoginButton or a test's own
// call, and signed out again. Callbacks registered by UiLifecycleHelper hear every change.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static Session s_activeSession;
    static final List<StatusCallback> s_callbacks = new ArrayList<StatusCallback>();

    private final String m_userId;
    private String m_accessToken;
    private SessionState m_state;

    private Session(String userId) {
        m_userId = userId;
        m_accessToken = LocalGraph.issueToken(userId);
        m_state = SessionState.OPENED;
    }

    public static Session getActiveSession() {
        return s_activeSession;
    }

    /** Signs the graph user in: a new open session with a fresh token becomes the active one. */
    public static Session openActiveSession(String userId) {
        s_activeSession = new Session(userId);
        s_activeSession.notifyCallbacks();
        return s_activeSession;
    }

    /** Signs out: the session closes and forgets its token. */
    public void close() {
        m_state = SessionState.CLOSED;
        m_accessToken = null;
        notifyCallbacks();
    }

    private void notifyCallbacks() {
        for (StatusCallback callback : new ArrayList<StatusCallback>(s_callbacks))
            callback.call(this, m_state, null);
    }

    public boolean isOpened() {
        return m_state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return m_state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    String getUserId() {
        return m_userId;
    }
}
