/*
 * Keeps events in one SQLite table and turns them back into upload JSON. insert adds a row, and
 * events reads every row in id order, mapping its columns to the upload's key names. delete
 * removes one row by id, and deleteAll removes every row. SQLiteOpenHelper owns the connection: it
 * opens the database on the first getWritableDatabase or getReadableDatabase call and runs
 * onCreate if the file is new.
 */
package app.applog.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The event store: one SQLite table of the events not yet uploaded.
 */
public class Engine extends SQLiteOpenHelper {

    public Engine(Context context, String dbName) {
        // Schema version 1 with no cursor factory; onCreate runs only when the database file does
        // not exist yet.
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, category TEXT,"
                + " params TEXT, time INTEGER, session TEXT, user TEXT)");
    }

    /**
     * Left empty; it is called only if the version passed to super is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores an event; returns its id. */
    public long insert(String name, String category, JSONObject params, long time, String session, String user) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("category", category);
        // params must be non-null because toString is called on it; the JSON is stored as text and
        // parsed back in events().
        values.put("params", params.toString());
        values.put("time", time);
        values.put("session", session);
        values.put("user", user);
        return getWritableDatabase().insert("events", null, values);
    }

    /** The stored events, oldest first, each as the JSON an upload carries. */
    public List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        // Ordering by the autoincrement id gives insertion order, and since all columns are
        // selected, the indexes below follow the CREATE TABLE column order.
        try (Cursor cursor = getReadableDatabase().query("events", null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject();
                event.put("id", cursor.getLong(0));
                event.put("event", cursor.getString(1));
                event.put("category", cursor.getString(2));
                // A params text that is not valid JSON throws JSONException, which ends the whole
                // read rather than skipping the row.
                event.put("params", new JSONObject(cursor.getString(3)));
                event.put("time", cursor.getLong(4));
                event.put("session_id", cursor.getString(5));
                // A null user is stored as JSONObject.NULL so the key stays present with an
                // explicit null; putting a Java null would drop the key.
                event.put("user_unique_id", cursor.isNull(6) ? JSONObject.NULL : cursor.getString(6));
                events.add(event);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return events;
    }

    public void delete(long id) {
        getWritableDatabase().delete("events", "id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAll() {
        getWritableDatabase().delete("events", null, null);
    }
}
