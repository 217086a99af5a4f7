/*
 * Caches JSON responses in the responses table under a string key, as either a JSON array or a
 * JSON object. Reads take the first row for a key and parse its value column. They return null
 * both when no row exists and when the text does not parse as the requested JSON type. The
 * saveOrUpdate methods query the key first, then insert a new row or update the existing rows,
 * stamping each with the current local time. Each public method opens and closes the shared
 * counted database around its work, and the constructor opens it once more.
 */
package com.norvolin.base.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseDAO {

    // Helpers
    private final String TAG = getClass().getSimpleName();
    /**
     * Formats the updated column as year.month.day hour:minute:second in the device's default time
     * zone and locale.
     */
    private SimpleDateFormat dateFormat;

    // Database fields
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private SecureKeyStorage secureKeyStorage;

    private String[] allColumns = {DatabaseHelper.COLUMN_RESPONSES_KEY, DatabaseHelper.COLUMN_RESPONSES_VALUE, DatabaseHelper.COLUMN_RESPONSES_UPDATED};


    public ResponseDAO(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        secureKeyStorage = new SecureKeyStorage(context);
        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        open();
    }



    /**
     * Column 1 is value, since SELECT * returns key, value, updated. On an empty cursor getString
     * throws CursorIndexOutOfBoundsException, which is logged and turned into null, so a missing
     * row and unparseable text look the same to callers.
     */
    private synchronized JSONArray cursorToResponse(Cursor cursor) {
        JSONArray responses = null;
        try {
            responses = new JSONArray(cursor.getString(1));
        }
        catch (JSONException | CursorIndexOutOfBoundsException e) {
            Log.e(TAG, "cursorToResponse() :: " + e.toString());
        }

        return responses;
    }


    /**
     * Same as cursorToResponse, but the value must be a JSON object; an array stored under the key
     * gives null here.
     */
    private synchronized  JSONObject cursorToResponseMap(Cursor cursor) {
        JSONObject responses = null;
        try {
            responses = new JSONObject(cursor.getString(1));
        }
        catch (JSONException | CursorIndexOutOfBoundsException e) {
            Log.e(TAG, "cursorToResponseMap() :: " + e.toString());
        }

        return responses;
    }



    /**
     * Uses the handle already opened and does no open/close of its own, so the caller must have
     * called open first, as saveOrUpdate does.
     */
    private synchronized JSONArray queryResponse(String key) {
        String rawSql = "SELECT * FROM " + DatabaseHelper.TABLE_RESPONSES + " WHERE " + DatabaseHelper.COLUMN_RESPONSES_KEY + " = ?";
        Cursor cursor = database.rawQuery(rawSql, new String[]{key});
        cursor.moveToFirst();

        JSONArray response = cursorToResponse(cursor);

        cursor.close();

        return response;
    }



    /**
     * Object counterpart of queryResponse, with the same need for a prior open.
     */
    private synchronized  JSONObject queryResponseMap(String key) {
        String rawSql = "SELECT * FROM " + DatabaseHelper.TABLE_RESPONSES + " WHERE " + DatabaseHelper.COLUMN_RESPONSES_KEY + " = ?";
        Cursor cursor = database.rawQuery(rawSql, new String[]{key});
        cursor.moveToFirst();

        JSONObject response = cursorToResponseMap(cursor);

        cursor.close();

        return response;
    }




    public synchronized void close() {
        dbHelper.closeDatabase();
    }



    /**
     * True when at least one row had the key; all rows sharing it are deleted.
     */
    public synchronized boolean deleteByKey(String key) {
        Log.d(TAG, "Before deleteByKey, key:" + key);

        open();

        boolean returnVal = database.delete(DatabaseHelper.TABLE_RESPONSES, DatabaseHelper.COLUMN_RESPONSES_KEY + " = ?", new String[] { key }) > 0;

        close();

        return returnVal;
    }


    /**
     * Fetch responses
     * @return JSONArray
     */
    public synchronized  JSONArray getResponseByKey(String key) {
        Log.d(TAG, "get() :: Trying to find persisted responses");

        open();

        String rawSql = "SELECT * FROM " + DatabaseHelper.TABLE_RESPONSES + " WHERE " + DatabaseHelper.COLUMN_RESPONSES_KEY + " = ?";
        // Only the first matching row is read if several rows share the key.
        Cursor cursor = database.rawQuery(rawSql, new String[]{key});
        cursor.moveToFirst();

        JSONArray responses = cursorToResponse(cursor);

        if (responses == null)
            Log.d(TAG, "get() :: Response were null");
        else
            Log.d(TAG, "get() :: Found response: " + responses.toString());

        cursor.close();

        close();

        return responses;
    }


    /**
     * Fetch responses
     * @return JSONObject
     */
    public synchronized JSONObject getResponseMapByKey(String key) {
        open();

        String rawSql = "SELECT * FROM " + DatabaseHelper.TABLE_RESPONSES + " WHERE " + DatabaseHelper.COLUMN_RESPONSES_KEY + " = ?";
        Cursor cursor = database.rawQuery(rawSql, new String[]{key});
        cursor.moveToFirst();
        // Null here means no row for the key, or a stored value that is not a JSON object.
        JSONObject responses = cursorToResponseMap(cursor);
        cursor.close();

        close();

        return responses;
    }


    /**
     * Open database
     */
    public synchronized void open() throws SQLException {
        database = dbHelper.openDatabase();
    }



    /**
     * Saves or updates responses object to database based on key reference
     * @param response, JSONArray
     * @param key, String
     */
    public synchronized void saveOrUpdate(JSONArray response, String key) throws SQLException {
        open();
        Log.d(TAG, "Before saving");
        // resp is null both when no row exists and when the stored value is not a JSON array, such
        // as an object saved by saveOrUpdateMap; either case takes the insert branch.
        JSONArray resp = queryResponse(key);
        String updated = dateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_RESPONSES_VALUE, response.toString());
        values.put(DatabaseHelper.COLUMN_RESPONSES_UPDATED, updated);

        if (resp == null) {
            Log.d(TAG, "*** INSERTING NEW RESPONSE ***");

            // The key is added only when inserting; the update branch matches on it instead.
            values.put(DatabaseHelper.COLUMN_RESPONSES_KEY, key);
            long index = database.insert(DatabaseHelper.TABLE_RESPONSES, null, values);
            Log.d(TAG, "Inserted object with id " + String.valueOf(index));
        } else {
            Log.d(TAG, "*** UPDATING RESPONSE ***");

            // Updates every row carrying this key, so affectedRows can be more than one.
            int affectedRows = database.update(DatabaseHelper.TABLE_RESPONSES, values, DatabaseHelper.COLUMN_RESPONSES_KEY + "=?", new String[] { key });
            Log.d(TAG, "Updated " + String.valueOf(affectedRows) + " rows");
        }

        Log.d(TAG, "saveOrUpdate() done");

        close();
    }


    /**
     * Saves or updates responses object to database based on key reference
     * @param response, JSONObject
     * @param key, String
     */
    public synchronized void saveOrUpdateMap(JSONObject response, String key) {
        open();

        // Mirrors saveOrUpdate for objects: a missing row or a stored array parses to null and
        // leads to an insert.
        JSONObject resp = queryResponseMap(key);
        String updated = dateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_RESPONSES_VALUE, response.toString());
        values.put(DatabaseHelper.COLUMN_RESPONSES_UPDATED, updated);

        if (resp == null) {
            Log.d(TAG, "*** INSERTING NEW RESPONSE MAP ***");

            values.put(DatabaseHelper.COLUMN_RESPONSES_KEY, key);
            long index = database.insert(DatabaseHelper.TABLE_RESPONSES, null, values);
            Log.d(TAG, "Inserted object with id " + String.valueOf(index));
        } else {
            Log.d(TAG, "*** UPDATING RESPONSE ***");

            int affectedRows = database.update(DatabaseHelper.TABLE_RESPONSES, values, DatabaseHelper.COLUMN_RESPONSES_KEY + "=?", new String[] { key });
            Log.d(TAG, "Updated " + String.valueOf(affectedRows) + " rows");
        }

        Log.d(TAG, "saveOrUpdateMap() done");

        close();
    }

}
