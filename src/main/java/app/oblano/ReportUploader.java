/*
 * Queues tracked events in a SQLite table and uploads them in batches. track posts saveEvent to a
 * dedicated xh_report handler thread and, when batching is enabled, pushes the flush back to 2
 * seconds after the latest event. upload reads every stored row, attaches the stored ad show and
 * click counters and their totals to each item, and posts the array as JSON. A success deletes
 * only the uploaded row ids and schedules another flush, while an error retries after 30 seconds.
 * The requesting flag keeps a second upload from starting while one is in flight.
 */
package app.oblano;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUploader {

    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending flush before reposting
     * it.
     */
    public static final Runnable flushTask = ReportUploader::upload;
    /**
     * Created once by initHandler on a background HandlerThread; saves and flushes run on it in
     * posting order.
     */
    public static Handler handler;
    /**
     * True from just before a request starts until its callback runs; upload returns early while
     * it is set.
     */
    public static boolean requesting = false;

    /**
     * Synchronized so that two first callers on different threads cannot each start a thread;
     * later calls just return.
     */
    public static synchronized void initHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("xh_report");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * 上报事件
     */
    public static void track(final String key, final long timestamp, final Map<String, Object> extraEvent) {
        initHandler();
        // The save is posted ahead of the flush on the same looper, so the flush sees this event
        // in the table.
        handler.post(() -> saveEvent(key, timestamp, extraEvent));
        if (FunSdk.batchEnabled) {
            // Debounce: events at 0 s, 1 s and 1.5 s leave one flush at 3.5 s. Without batching,
            // track never triggers an upload.
            handler.removeCallbacks(flushTask);
            handler.postDelayed(flushTask, 2000);
        }
    }

    /**
     * 将事件进行上报
     */
    public static void upload() {
        // A flush that finds a request in flight is dropped, not queued; the rows still waiting go
        // with a later flush, such as the one scheduled after the response.
        if (requesting) {
            if (FunSdk.config.isDebug()) {
                Log.e("OblaNoSdk", "Pre report is requesting, will pending");
            }
            return;
        }
        final SQLiteOpenHelper dbHelper = ReportDbHelper.getInstance(FunSdk.config.getContext());
        final ArrayList<ReportEvent> events = new ArrayList<>();
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Reads every row with no limit or order clause, so one request carries the whole
            // backlog.
            final Cursor cursor = db.query("report_event",
                    null, null, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            final String eventKey =
                                    cursor.getString(cursor.getColumnIndex("event_key"));
                            final long eventTimestamp =
                                    cursor.getLong(cursor.getColumnIndex("event_timestamp"));
                            final String eventExtra =
                                    cursor.getString(cursor.getColumnIndex("event_extra_events"));
                            ReportEvent reportEvent;
                            // 有额外数据
                            if (!TextUtils.isEmpty(eventExtra)) {
                                // Extras saved as JSON by saveEvent are turned back into a map;
                                // nested values stay as the org.json objects that opt returns.
                                final Map<String, Object> extraEvents = new HashMap<>();

                                final JSONObject eventExtraJson = new JSONObject(eventExtra);
                                for (Iterator<String> it = eventExtraJson.keys(); it.hasNext(); ) {
                                    final String key = it.next();
                                    extraEvents.put(key, eventExtraJson.opt(key));
                                }
                                reportEvent = new ReportEvent(id, eventKey, eventTimestamp, extraEvents);
                            } else {
                                reportEvent = new ReportEvent(id, eventKey, eventTimestamp, null);
                            }
                            events.add(reportEvent);
                        } while (cursor.moveToNext());
                    }
                } catch (Throwable throwable) {
                    // Closes the cursor and rethrows, keeping any close failure as suppressed; the
                    // outer catch then discards it.
                    try {
                        cursor.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                    throw throwable;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ignored) {

        }
        // A failure while reading leaves only the rows read before it; with none at all, no
        // request is made.
        if (events.isEmpty()) {
            if (FunSdk.config.isDebug()) {
                Log.e("OblaNoSdk", "The report data is empty");
            }
            return;
        }
        final String requestUrl = UrlParams.buildRequestUrl(FunSdk.config.getContext(), "https://upload.report.example/adtrack");
        if (FunSdk.config.isDebug()) {
            Log.i("OblaNoSdk", "============requestUrl = " + requestUrl);
        }
        // Ids are gathered from the rows being sent, so the success handler deletes only those;
        // events saved after this read stay queued.
        final List<Long> idList = new ArrayList<>();
        final ArrayList<Map<String, Object>> requestData = new ArrayList<>();
        for (ReportEvent event : events) {
            Map<String, Object> item = new HashMap<>();
            item.put("key", event.key);
            item.put("ts", event.timestamp);
            if (event.extras != null) {
                item.put("ext", event.extras);
            }
            // The show and click counters are read and parsed again for each event, so each item
            // carries the counters as stored when it is built.
            if (ReportPrefs.prefs == null) {
                ReportPrefs.prefs = FunSdk.config.getContext()
                        .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            final String adShowCounterStr = ReportPrefs.prefs.getString("key_ad_show_counter_map", null);
            // The stored form maps ad keys to objects of names and counts, e.g.
            // {"a":{"x":2,"y":1}}.
            Map<String, Map<String, Integer>> adShowCounter = null;
            if (!TextUtils.isEmpty(adShowCounterStr)) {
                try {
                    final JSONObject adShowCounterJson = new JSONObject(adShowCounterStr);
                    adShowCounter = new HashMap<>();
                    for (Iterator<String> adKeyIt = adShowCounterJson.keys();
                            adKeyIt.hasNext();
                    ) {
                        final String adKey = adKeyIt.next();
                        final Map<String, Integer> showCounterMap = new HashMap<>();
                        // The inner map is added before it is filled, so an ad key whose value is
                        // not an object stays as an empty map.
                        adShowCounter.put(adKey, showCounterMap);

                        final JSONObject adKeyJson = adShowCounterJson.optJSONObject(adKey);
                        if (adKeyJson == null) {
                            continue;
                        }
                        for (Iterator<String> showCounterIt = adKeyJson.keys();
                                showCounterIt.hasNext();
                        ) {
                            final String showCounterAdKey = showCounterIt.next();
                            showCounterMap.put(showCounterAdKey, adKeyJson.optInt(showCounterAdKey));
                        }
                    }
                } catch (JSONException e) {
                    // Only the constructor can throw here, so invalid JSON leaves the map null and
                    // no ad_s fields are added.
                    e.printStackTrace();
                }
            }
            if (adShowCounter != null) {
                item.put("ad_s", adShowCounter);

                // 广告展示数量总和
                int adShowCount = 0;
                // Sums every count across ad keys, e.g. {a:{x:2,y:1}, b:{z:4}} gives ad_s_count 7.
                for (Map.Entry<String, Map<String, Integer>>
                        mapEntry : adShowCounter.entrySet()
                ) {
                    Map<String, Integer> map = mapEntry.getValue();
                    for (Map.Entry<String, Integer> entry : map.entrySet()) {
                        adShowCount += entry.getValue();
                    }
                }
                item.put("ad_s_count", adShowCount);
            }
            if (ReportPrefs.prefs == null) {
                ReportPrefs.prefs = FunSdk.config.getContext()
                        .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
            }
            // Click counters use the same stored shape and parsing as the show counters above.
            final String adClickCounterStr = ReportPrefs.prefs.getString("key_ad_click_counter_map", null);
            Map<String, Map<String ,Integer>> adClickCounter = null;
            if (!TextUtils.isEmpty(adClickCounterStr)) {
                try {
                    final JSONObject adClickCounterJson = new JSONObject(adClickCounterStr);
                    adClickCounter = new HashMap<>();
                    for (Iterator<String> adKeyIt = adClickCounterJson.keys();
                            adKeyIt.hasNext();
                    ) {
                        final String adKey = adKeyIt.next();
                        final Map<String, Integer> clickCounterMap = new HashMap<>();
                        adClickCounter.put(adKey, clickCounterMap);

                        final JSONObject adKeyJson = adClickCounterJson.optJSONObject(adKey);
                        if (adKeyJson == null) {
                            continue;
                        }
                        for (Iterator<String> clickCounterIt = adKeyJson.keys();
                                clickCounterIt.hasNext();
                        ) {
                            final String clickCounterAdKey = clickCounterIt.next();
                            clickCounterMap.put(clickCounterAdKey, adKeyJson.optInt(clickCounterAdKey));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (adClickCounter != null) {
                item.put("ad_c", adClickCounter);

                // 广告点击数量总和
                int adClickCount = 0;
                for (Map.Entry<String, Map<String, Integer>>
                        mapEntry : adClickCounter.entrySet()
                        ) {
                    Map<String, Integer> map = mapEntry.getValue();
                    for (Map.Entry<String, Integer> entry : map.entrySet()) {
                        adClickCount += entry.getValue();
                    }
                }
                item.put("ad_c_count", adClickCount);
            }

            requestData.add(item);
            idList.add(event.id);
        }
        if (FunSdk.config.isDebug()) {
            Log.i("OblaNoSdk", "==========requestBody = " + requestData);
        }
        // The list of maps becomes a JSON array, with nested maps wrapped as JSON objects.
        final JSONArray requestBody = new JSONArray(requestData);
        final JsonPostRequest request = new JsonPostRequest(requestUrl,
                requestBody, new JsonPostRequest.ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                // The rows stay in the table; the retry is posted 30 s later and goes through
                // scheduleFlush, so it uploads only when batching is enabled.
                requesting = false;
                if (FunSdk.config.isDebug()) {
                    Log.i("OblaNoSdk", "===============onError errorCode = " + errorCode
                            + ", errorMessage = " + errorMessage);
                }
                handler.postDelayed(delayedFlushTask, 30000);
            }

            @Override
            public void onResponse(JSONObject response) {
                // The response body is not examined; the sent ids are deleted inside one
                // transaction, so the deletes are committed together.
                requesting = false;
                final SQLiteOpenHelper dbHelper =
                        ReportDbHelper.getInstance(FunSdk.config.getContext());
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                for (Long id : idList) {
                    final String whereClause = "_id = ?";
                    final String[] whereArgs = {String.valueOf(id)};
                    db.delete("report_event", whereClause, whereArgs);
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                if (FunSdk.config.isDebug()) {
                    Log.i("OblaNoSdk", "===============onResponse response = " + response);
                }
                // Another flush picks up any events saved while the request was in flight.
                scheduleFlush();
            }
        });
        // Set before start so a flush arriving meanwhile returns early.
        requesting = true;
        request.start();
    }

    /**
     * Posted by the error path, so the retry reuses the debounce in scheduleFlush.
     */
    public static final Runnable delayedFlushTask = ReportUploader::scheduleFlush;

    /**
     * Cancels any pending flush and posts one 2 s out; does nothing when batching is disabled.
     */
    public static void scheduleFlush() {
        initHandler();
        if (FunSdk.batchEnabled) {
            handler.removeCallbacks(flushTask);
            handler.postDelayed(flushTask, 2000);
        }
    }

    /**
     * 保存事件
     */
    public static void saveEvent(String key, long timestamp, Map extraEvent) {
        // Runs on the handler thread when called through track; the extras map becomes a JSON
        // string, and without extras the column is left unset.
        final SQLiteOpenHelper dbHelper = ReportDbHelper.getInstance(FunSdk.config.getContext());
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put("event_key", key);
        cv.put("event_timestamp", timestamp);
        if (extraEvent != null) {
            cv.put("event_extra_events", new JSONObject(extraEvent).toString());
        }
        // Each call adds one row, and its _id is what upload uses to delete it after a response.
        db.insert("report_event", null, cv);
    }

}
