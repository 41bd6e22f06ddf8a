// Stand-in for the Facebook SDK 3.x FacebookServiceException: a failure the service reported.
package com.facebook;

public class FacebookServiceException extends FacebookException {
    private final FacebookRequestError m_error;

    public FacebookServiceException(FacebookRequestError error, String message) {
        super(message);
        m_error = error;
    }

    public FacebookRequestError getRequestError() {
        return m_error;
    }
}
