// Stand-in for the Facebook SDK 3.x FacebookRequestError: why a graph request or dialog failed.
package com.facebook;

public class FacebookRequestError {
    private final int m_errorCode;
    private final String m_errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        m_errorCode = errorCode;
        m_errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    @Override
    public String toString() {
        return m_errorCode + ": " + m_errorMessage;
    }
}
