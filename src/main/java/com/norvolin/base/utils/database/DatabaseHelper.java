/*
 * Keeps one SQLCipher-encrypted SQLite database with three tables: settings, key/value responses
 * and queued requests. getInstance builds a single shared helper and the SecureKeyStorage whose
 * password openDatabase uses to open the writable database. openDatabase and closeDatabase keep a
 * count in mOpenCounter. Only the first open actually opens the database, and only the close that
 * brings the count back to zero closes it, so every open must be paired with one close. The DAO
 * classes call these around their work and share the one handle.
 */
package com.norvolin.base.utils.database;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
	// Helpers
	private final String TAG = getClass().getSimpleName();

	// Database
	protected static final String DATABASE_NAME = "norvolin.db";
	protected static final int DATABASE_VERSION = 1;

	// Database table
	public static final String TABLE_SETTINGS = "settings";

	// Table settings Columns
	public static final String COLUMN_SETTINGS_ID = "id";
	public static final String COLUMN_SETTINGS_OBJECT = "json";
	public static final String COLUMN_SETTINGS_UPDATED = "updated";

	// Database table
	public static final String TABLE_RESPONSES = "responses";

	// Table responses Columns
	public static final String COLUMN_RESPONSES_KEY = "key";
	public static final String COLUMN_RESPONSES_VALUE = "value";
	public static final String COLUMN_RESPONSES_UPDATED = "updated";



	// Database table
	public static final String TABLE_REQUESTS = "requests";

	// Table requests Columns
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_CLASS_NAME = "classname";
	public static final String COLUMN_HEADERS = "headers";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_BASE_URL = "base_url";
	public static final String COLUMN_ENDPOINT = "endpoint";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_SEND_COUNTER = "send_counter";
	public static final String COLUMN_CREATED = "created";
	public static final String COLUMN_UPDATED = "updated";

	/**
	 * Counts openDatabase calls not yet matched by closeDatabase; e.g. two open calls from
	 * different DAOs give 2, and the file stays open until both have closed.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	/**
	 * volatile so the double-checked locking in getInstance never hands another thread a partly
	 * built helper.
	 */
	private static volatile DatabaseHelper instance;

	// Database creation sql statements
	private static final String TABLE_SETTINGS_CREATE = "create table " + TABLE_SETTINGS + "("
			+ COLUMN_SETTINGS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
			+ ", " + COLUMN_SETTINGS_OBJECT + " TEXT"
			+ ", " + COLUMN_SETTINGS_UPDATED + " TEXT not null"
			+ ");";

	/**
	 * This table has no primary key, so one row per key is kept only by the DAO's
	 * query-then-insert-or-update logic.
	 */
	private static final String TABLE_RESPONSES_CREATE = "create table " + TABLE_RESPONSES + "("
			+ COLUMN_RESPONSES_KEY + " TEXT not null"
			+ ", " + COLUMN_RESPONSES_VALUE + " TEXT"
			+ ", " + COLUMN_RESPONSES_UPDATED + " TEXT"
			+ ");";

	/**
	 * Request ids are caller-supplied text, not generated here; send_counter is 0 when an insert
	 * leaves it out.
	 */
	private static final String TABLE_REQUESTS_CREATE = "create table " + TABLE_REQUESTS + "("
			+ COLUMN_ID + " TEXT not null"
			+ ", " + COLUMN_CLASS_NAME + " TEXT"
			+ ", " + COLUMN_HEADERS + " TEXT"
			+ ", " + COLUMN_BODY + " TEXT not null"
			+ ", " + COLUMN_BASE_URL + " TEXT not null"
			+ ", " + COLUMN_ENDPOINT + " TEXT not null"
			+ ", " + COLUMN_STATUS + " TEXT"
			+ ", " + COLUMN_TYPE + " INTEGER not null"
			+ ", " + COLUMN_SEND_COUNTER + " INTEGER DEFAULT 0"
			+ ", " + COLUMN_CREATED + " TEXT not null"
			+ ", " + COLUMN_UPDATED + " TEXT"
			+ ");";

	// secure storage
	private static SecureKeyStorage secureKeyStorage;


	public DatabaseHelper(Context context)
	{
		// Uses the default file name and schema version 1; a higher version on an existing file
		// routes it through onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// SQLCipher's native libraries must be loaded before this helper opens any database.
		SQLiteDatabase.loadLibs(context);
	}


	public DatabaseHelper(Context context, String databaseName, int databaseVersion)
	{
		super(context, databaseName, null, databaseVersion);
		SQLiteDatabase.loadLibs(context);
	}


	/**
	 * Creates the shared helper on the first call only; later calls ignore the context they pass
	 * and get the same instance.
	 */
	public static DatabaseHelper getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (DatabaseHelper.class)
			{
				if (instance == null)
				{
					// The key storage is set up before the helper because openDatabase reads its
					// password from it.
					secureKeyStorage = new SecureKeyStorage(context);
					instance = new DatabaseHelper(context);
				}
			}
		}
		return instance;
	}


	private SQLiteDatabase database;


	/**
	 * Decrements the shared count and closes the handle only when it reaches zero; e.g. with a
	 * count of 2, the first close leaves the database open.
	 */
	public synchronized void closeDatabase()
	{
		if (mOpenCounter.decrementAndGet() == 0) {
			// Closing database
			database.close();
		}
	}


	/**
	 * Runs once when the database file is first created and builds all three tables; none refers
	 * to another, so their order is free.
	 */
	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(TABLE_SETTINGS_CREATE);
		database.execSQL(TABLE_REQUESTS_CREATE);
		database.execSQL(TABLE_RESPONSES_CREATE);
	}


	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
	}


	/**
	 * Only a call that moves the count from 0 to 1 fetches the password and opens the database;
	 * e.g. 1 to 2 just returns the handle already stored.
	 */
	public synchronized SQLiteDatabase openDatabase()
	{

		if (mOpenCounter.incrementAndGet() == 1)
		{
			// Opening new database
			String password = secureKeyStorage.getSecurePassword();
			database = getWritableDatabase(password);
		}
		return database;
	}

}
