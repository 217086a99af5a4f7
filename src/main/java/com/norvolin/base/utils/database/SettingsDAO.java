/*
 * Keeps one JSON settings object in the settings table, always in the row with id 1. saveOrUpdate
 * looks for that row, then inserts or updates it. get reads it back and returns null when the row
 * is missing or its text is not a JSON object. Each public method opens and closes the shared
 * counted database around its work, and the constructor opens it once more.
 */
package com.norvolin.base.utils.database;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDAO {

    // Helpers
    private final String TAG = getClass().getSimpleName();
    private SimpleDateFormat dateFormat;

    // Database fields
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private SecureKeyStorage secureKeyStorage;

    private String[] allColumns = {DatabaseHelper.COLUMN_SETTINGS_ID, DatabaseHelper.COLUMN_SETTINGS_OBJECT, DatabaseHelper.COLUMN_SETTINGS_UPDATED};


    public SettingsDAO(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        secureKeyStorage = new SecureKeyStorage(context);
        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        open();
    }



    /**
     * Column 1 is json both under SELECT * and in allColumns; an empty cursor or invalid JSON
     * gives null without logging.
     */
    private synchronized JSONObject cursorToSettings(Cursor cursor) {
        JSONObject settings = null;
        try {

            settings = new JSONObject(cursor.getString(1));
        }
        catch (JSONException | CursorIndexOutOfBoundsException e) {
        }

        return settings;
    }



    /**
     * Uses the handle already opened, so open must come first; only saveOrUpdate calls it.
     */
    private synchronized  JSONObject querySettings() {
        Cursor cursor = database.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_SETTINGS + " WHERE " + DatabaseHelper.COLUMN_SETTINGS_ID + " = 1", null);
        cursor.moveToFirst();

        JSONObject settings = cursorToSettings(cursor);

        cursor.close();

        return settings;
    }




    public synchronized void close() {
        dbHelper.closeDatabase();
    }



    /**
     * Returns false and touches no rows, whatever id is given.
     */
    public synchronized boolean delete(String id) {
        return false;
    }




    /**
     * Returns one entry per row in table order; a row whose json does not parse adds a null entry.
     */
    public synchronized List<JSONObject> findAll() {
        open();
        List<JSONObject> settings = new ArrayList<>();

        Cursor cursor = database.query(DatabaseHelper.TABLE_SETTINGS, allColumns, null, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JSONObject setting = cursorToSettings(cursor);
            settings.add(setting);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        close();

        return settings;
    }



    /**
     * Fetch settings
     * @return JSONObject
     */
    public synchronized JSONObject get() {
        open();

        // Binds "1" as an argument, reading the same row that querySettings reads.
        String rawSql = "SELECT * FROM " + DatabaseHelper.TABLE_SETTINGS + " WHERE " + DatabaseHelper.COLUMN_SETTINGS_ID + " = ?";
        Cursor cursor = database.rawQuery(rawSql, new String[]{"1"});
        cursor.moveToFirst();
        JSONObject s = cursorToSettings(cursor);
        cursor.close();

        close();

        return s;
    }


    /**
     * Open database
     */
    public synchronized void open() throws SQLException {
        database = dbHelper.openDatabase();
    }



    /**
     * Saves or updates settings object to database based on line id
     * @param settings
     */
    public synchronized void saveOrUpdate(JSONObject settings) throws SQLException {
        open();

        JSONObject s = querySettings();
        String updated = dateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_SETTINGS_OBJECT, settings.toString());
        values.put(DatabaseHelper.COLUMN_SETTINGS_UPDATED, updated);

        if (s == null) {
            // In a table that has never held a row, AUTOINCREMENT gives this first insert id 1,
            // the row that get and querySettings read.
            database.insert(DatabaseHelper.TABLE_SETTINGS, null, values);
        } else {
            // Only the row with id 1 is updated; any other rows are left alone.
            database.update(DatabaseHelper.TABLE_SETTINGS, values, DatabaseHelper.COLUMN_SETTINGS_ID + "=1", null);
        }

        close();
    }

}
