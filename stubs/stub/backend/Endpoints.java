// Part of the stand-in for the app's backend server (see BackendServer): a group of endpoints that
// answers the requests it knows and passes on the others.
package stub.backend;

import com.sun.net.httpserver.Headers;

import java.util.Map;

public interface Endpoints {

    /** A JSON answer with its HTTP status. */
    final class Answer {
        public final int status;
        public final String body;

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** The answer to a request, or null when the request isn't one of these endpoints. */
    Answer answer(String method, String path, Map<String, String> query, Map<String, String> form, String body,
            Headers headers);
}
