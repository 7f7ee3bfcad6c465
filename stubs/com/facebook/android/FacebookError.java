// Stand-in for the old Facebook Android SDK's FacebookError (see Facebook): Facebook refused a
// request.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
