/*
 * One helper per process is built on the application context and opens version 1 of
 * "oblano_report.db". The autoincrementing _id keeps the order in which events were saved, and
 * event_extra_events may be null.
 */
package app.oblano;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The "report_event" table that ReportUploader saves events into and uploads from.
 */
public class ReportDbHelper extends SQLiteOpenHelper {

    static ReportDbHelper instance;

    /**
     * synchronized, so concurrent first calls from different threads build only one helper.
     */
    public static synchronized ReportDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReportDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private ReportDbHelper(Context context) {
        super(context, "oblano_report.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE report_event (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " event_key TEXT NOT NULL, event_timestamp INTEGER NOT NULL, event_extra_events TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
