// Stand-in for the Keen IO Android client's upload callback (see KeenClient).
package io.keen.client.android;

public interface UploadFinishedCallback {
    void callback();
}
