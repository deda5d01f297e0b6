package app.oblano;

import java.util.Map;

/**
 * One stored row of "report_event"; extras is null when the event had none.
 */
public class ReportEvent {
    public final long id;
    public final String key;
    public final long timestamp;
    public final Map<String, Object> extras;

    public ReportEvent(long id, String key, long timestamp, Map<String, Object> extras) {
        this.id = id;
        this.key = key;
        this.timestamp = timestamp;
        this.extras = extras;
    }
}
