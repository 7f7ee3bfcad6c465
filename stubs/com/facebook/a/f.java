// Stand-in for the old Facebook Android SDK's FacebookError, under the obfuscated name the app
// calls (see c): Facebook refused a request.
package com.facebook.a;

public class f extends RuntimeException {

    public f(String message) {
        super(message);
    }
}
