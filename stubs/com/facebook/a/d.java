// Stand-in for the old Facebook Android SDK's Facebook.DialogListener, under the obfuscated names
// the app calls (see c): how the sign-in ended.
package com.facebook.a;

import android.os.Bundle;

public interface d {

    /** onComplete: signed in; values holds access_token and expires_in (seconds). */
    void a(Bundle values);

    /** onFacebookError: Facebook refused the sign-in. */
    void a(f error);

    /** onError: the sign-in dialog failed. */
    void a(b error);

    /** onCancel: the user closed the sign-in. */
    void a();
}
