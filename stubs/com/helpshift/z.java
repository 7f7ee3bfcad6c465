// Stand-in for the Helpshift support-chat SDK's entry class, under the obfuscated name the app
// calls (com.helpshift.z; the SDK isn't served under that name). Helpshift is a support-chat
// service, not rebuilt here: opening a conversation is only kept, so that a run can read it.
package com.helpshift;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class z {

    private static final List<Activity> conversations = new ArrayList<>();

    private z() {
    }

    /** Opens the support conversation over the given screen (showConversation). */
    public static synchronized void a(Activity activity) {
        conversations.add(activity);
    }

    /** The screens a conversation was opened from so far, in order. */
    public static synchronized List<Activity> conversations() {
        return new ArrayList<>(conversations);
    }
}
