// Stand-in for the Samsung in-app purchase helper's error value object, under the obfuscated name
// the app calls (the store's own library isn't served): an error code (0 = none) and its text.
package com.sec.android.iap.lib.c;

public class b {
    private final int errorCode;
    private final String errorString;

    public b(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    /** Error code; 0 is no error. */
    public int a() {
        return errorCode;
    }

    /** Both fields as text, for the log. */
    public String d() {
        return "ErrorCode    : " + errorCode + "\nErrorString  : " + errorString;
    }
}
