package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the report server, which cannot be reached here. /einit answers the init config
 * it was given (stubs/data/init_config.json at first), /ibu the ibu result it was given, and
 * /adtrack keeps every batch of events it receives, with the request's query fields, for callers
 * to read back. Each path's requests are counted.
 */
public class ReportServer extends StubServer {

    /** One /adtrack request: its query fields and the events it carried. */
    public static final class Upload {
        public final Map<String, String> query;
        public final JSONArray events;

        Upload(Map<String, String> query, JSONArray events) {
            this.query = query;
            this.events = events;
        }
    }

    public volatile JSONObject initConfig;
    public volatile int ibuResult = 0;
    /** HTTP status /adtrack answers with; anything but 200 keeps nothing. */
    public volatile int uploadStatus = 200;
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ReportServer(int port) throws Exception {
        super(port);
        initConfig = new JSONObject(readData("init_config.json"));
        server.createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (JSONException e) {
            answer(exchange, 400, "{}");
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String body = body(exchange);
        requests.add(path);
        switch (path) {
            case "/einit": {
                JSONObject config = initConfig;
                answer(exchange, 200, config == null ? "{\"ret\":404}"
                        : new JSONObject().put("ret", 200).put("data", config).toString());
                break;
            }
            case "/ibu":
                answer(exchange, 200, new JSONObject().put("ret", 200)
                        .put("data", new JSONObject().put("result", ibuResult)).toString());
                break;
            case "/adtrack":
                if (uploadStatus != 200) {
                    answer(exchange, uploadStatus, "{}");
                    break;
                }
                uploads.add(new Upload(fields(exchange.getRequestURI().getRawQuery()), new JSONArray(body)));
                answer(exchange, 200, "{\"ret\":200}");
                break;
            default:
                answer(exchange, 404, "{}");
        }
    }

    public int count(String path) {
        return (int) requests.stream().filter(path::equals).count();
    }

    /** Every event received so far, in order. */
    public List<JSONObject> events() throws JSONException {
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        for (Upload upload : uploads) {
            for (int i = 0; i < upload.events.length(); i++) {
                events.add(upload.events.getJSONObject(i));
            }
        }
        return events;
    }
}
