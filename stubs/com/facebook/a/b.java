// Stand-in for the old Facebook Android SDK's DialogError, under the obfuscated name the app calls
// (the SDK under that name isn't served; see c): a sign-in dialog that failed to load.
package com.facebook.a;

public class b extends Throwable {

    private final int errorCode;
    private final String failingUrl;

    public b(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFailingUrl() {
        return failingUrl;
    }
}
