// Stand-in for the Keen IO Android client's exception (see KeenClient).
package io.keen.client.android.exceptions;

public class KeenException extends Exception {
    public KeenException(String message) {
        super(message);
    }
}
