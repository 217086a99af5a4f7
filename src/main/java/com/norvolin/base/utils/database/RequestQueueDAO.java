/*
 * Stores queued REST requests in the requests table and rebuilds RestRequest objects from its
 * rows. Each public method opens the shared database through DatabaseHelper's counted
 * openDatabase, runs one insert, update, delete or query, then closes again. The constructor also
 * opens once, which leaves the count raised until close is called. Rows are read through a fixed
 * column list whose order cursorToRequest depends on. Headers are stored as JSON text.
 */
package com.norvolin.base.utils.database;

import android.content.ContentValues;
import android.content.Context;

import com.norvolin.base.network.RestRequest;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestQueueDAO
{

	// Helpers
	private final String TAG = getClass().getSimpleName();

	// Database fields
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private SecureKeyStorage secureKeyStorage;

	/**
	 * cursorToRequest reads by position, so this order is binding: index 10 is headers, last here
	 * although third in the table.
	 */
	private String[] allColumns = { DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CLASS_NAME, DatabaseHelper.COLUMN_BODY, DatabaseHelper.COLUMN_BASE_URL, DatabaseHelper.COLUMN_ENDPOINT, DatabaseHelper.COLUMN_STATUS, DatabaseHelper.COLUMN_TYPE, DatabaseHelper.COLUMN_SEND_COUNTER, DatabaseHelper.COLUMN_CREATED, DatabaseHelper.COLUMN_UPDATED, DatabaseHelper.COLUMN_HEADERS };


	public RequestQueueDAO(Context context)
	{
		// Shares the process-wide helper; the SecureKeyStorage made here runs its key and file
		// setup on construction.
		dbHelper = DatabaseHelper.getInstance(context);
		secureKeyStorage = new SecureKeyStorage(context);

		open();
	}


	/**
	 * Maps the current cursor row to a RestRequest by the indexes of allColumns; status is read
	 * with getInt from a TEXT column.
	 */
	private synchronized RestRequest cursorToRequest(Cursor cursor)
	{
		RestRequest req = new RestRequest();
		req.setId(cursor.getString(0));
		req.setClassName(cursor.getString(1));
		req.setBody(cursor.getString(2));
		req.setBaseUrl(cursor.getString(3));
		req.setEndpoint(cursor.getString(4));
		req.setStatus(cursor.getInt(5));
		req.setType(cursor.getInt(6));
		req.setSendCounter(cursor.getInt(7));
		req.setCreated(cursor.getString(8));
		req.setUpdated(cursor.getString(9));

		// A headers value that fails to parse as JSON leaves setHeaders uncalled, and the request
		// is still returned.
		try
		{
			JSONObject headers = new JSONObject(cursor.getString(10));
			req.setHeaders(headers);
		}
		catch (JSONException e)
		{

		}

		return req;
	}


	public synchronized void close()
	{
		dbHelper.closeDatabase();
	}


	/**
	 * Deletes each request by id inside one open/close span; ids not in the table are passed over,
	 * and an empty list just opens and closes.
	 */
	public synchronized void delete(ArrayList<RestRequest> requests)
	{
		open();
		for (RestRequest request : requests)
		{
			database.delete(DatabaseHelper.TABLE_REQUESTS, DatabaseHelper.COLUMN_ID + " = ?", new String[] { request.getId() });
		}
		close();
	}


	public synchronized boolean delete(RestRequest request)
	{
		open();
		// True when at least one row had this id; every row sharing the id is removed.
		boolean returnVal = database.delete(DatabaseHelper.TABLE_REQUESTS, DatabaseHelper.COLUMN_ID + " = ?", new String[] { request.getId() }) > 0;
		close();
		return returnVal;
	}


	public synchronized int deleteAllRows()
	{
		open();
		// The where clause "1" matches every row, so the result is the number of rows removed.
		int returnVal = database.delete(DatabaseHelper.TABLE_REQUESTS, "1", null);
		close();
		return returnVal;
	}


	public synchronized boolean deleteById(String id)
	{
		open();
		boolean returnVal = database.delete(DatabaseHelper.TABLE_REQUESTS, DatabaseHelper.COLUMN_ID + " = ?", new String[] { id }) > 0;
		close();
		return returnVal;
	}


	/**
	 * Returns all queued requests in table order, unsorted; on an empty table moveToFirst fails,
	 * isAfterLast is true and the list stays empty.
	 */
	public synchronized List<RestRequest> findAll() throws SQLException
	{
		open();
		List<RestRequest> requests = new ArrayList<>();

		Cursor cursor = database.query(DatabaseHelper.TABLE_REQUESTS, allColumns, null, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			RestRequest request = cursorToRequest(cursor);
			requests.add(request);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		close();

		return requests;
	}


	public synchronized RestRequest findById(String id)
	{
		open();

		// The limit "1" stops after the first match even if an id appears twice.
		Cursor cursor = database.query(DatabaseHelper.TABLE_REQUESTS, allColumns, DatabaseHelper.COLUMN_ID + "=?", new String[] { id }, null, null, null, "1");

		// An id that is not in the table gives null.
		RestRequest request = cursor.moveToFirst() ? cursorToRequest(cursor) : null;
		cursor.close();
		close();

		return request;
	}


	/**
	 * Open database
	 */
	public synchronized void open() throws SQLException
	{
		database = dbHelper.openDatabase();
	}


	/**
	 * Save request in database
	 *
	 * @param request
	 */
	public synchronized RestRequest saveRequest(RestRequest request) throws SQLException
	{
		open();

		// Initialize
		ContentValues values = new ContentValues();
		// The table has no unique constraint on id, so saving the same request twice adds a second
		// row.
		values.put(DatabaseHelper.COLUMN_ID, request.getId());
		values.put(DatabaseHelper.COLUMN_BODY, request.getBody());
		values.put(DatabaseHelper.COLUMN_CLASS_NAME, request.getClassName());
		values.put(DatabaseHelper.COLUMN_BASE_URL, request.getBaseUrl());
		values.put(DatabaseHelper.COLUMN_ENDPOINT, request.getEndpoint());
		values.put(DatabaseHelper.COLUMN_STATUS, request.getStatus());
		values.put(DatabaseHelper.COLUMN_TYPE, request.getType());
		values.put(DatabaseHelper.COLUMN_SEND_COUNTER, request.getSendCounter());
		values.put(DatabaseHelper.COLUMN_CREATED, request.getCreated());
		values.put(DatabaseHelper.COLUMN_UPDATED, request.getUpdated());
		// getHeaders must return a non-null object here, since toString is called on it.
		values.put(DatabaseHelper.COLUMN_HEADERS, request.getHeaders().toString());

		// Inserting row
		database.insert(DatabaseHelper.TABLE_REQUESTS, null, values);

		close();

		// Returns the object passed in; the row id from insert is not kept.
		return request;
	}


	/**
	 * Update request in database
	 *
	 * @param request
	 */
	public synchronized RestRequest updateRequest(RestRequest request)
	{
		open();

		// Initialize
		ContentValues values = new ContentValues();
		// Only body, status, type and send counter change; class name, URLs, headers and
		// timestamps keep their saved values, for every row with this id.
		values.put(DatabaseHelper.COLUMN_BODY, request.getBody());
		values.put(DatabaseHelper.COLUMN_STATUS, request.getStatus());
		values.put(DatabaseHelper.COLUMN_TYPE, request.getType());
		values.put(DatabaseHelper.COLUMN_SEND_COUNTER, request.getSendCounter());

		// Updating row
		database.update(DatabaseHelper.TABLE_REQUESTS, values, "id=?", new String[] { request.getId() });

		close();

		return request;
	}

}
