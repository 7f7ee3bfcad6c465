// Stand-in for the Keen IO Android client, which no registry serves: keeps the events it is given,
// so that a run can read them, and marks them uploaded on upload(). Nothing leaves the machine.
package io.keen.client.android;

import io.keen.client.android.exceptions.KeenException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeenClient {

    private static final KeenClient client = new KeenClient();

    private final List<Map.Entry<String, Map<String, Object>>> queued = new ArrayList<>();
    private final List<Map.Entry<String, Map<String, Object>>> uploaded = new ArrayList<>();

    public static KeenClient client() {
        return client;
    }

    public synchronized void addEvent(String collection, Map<String, Object> event) throws KeenException {
        if (collection == null || collection.isEmpty() || event == null) {
            throw new KeenException("An event needs a collection name and a body");
        }
        queued.add(Map.entry(collection, new HashMap<>(event)));
    }

    public synchronized void upload(UploadFinishedCallback callback) {
        uploaded.addAll(queued);
        queued.clear();
        if (callback != null) {
            callback.callback();
        }
    }

    /** The events given so far, queued and uploaded, for a run to read. */
    public synchronized List<Map.Entry<String, Map<String, Object>>> getEvents() {
        List<Map.Entry<String, Map<String, Object>>> all = new ArrayList<>(uploaded);
        all.addAll(queued);
        return all;
    }
}
