/*
 * Defines the schema of the SQLCipher inventory database, a products table and a product groups
 * table, as name constants the DAOs share, and hands out a shared helper through getInstance.
 * onCreate runs the two CREATE TABLE statements, and onUpgrade only logs the version change.
 */
package com.norvolin.inventory.utils.database;

import android.content.Context;

import com.orhanobut.logger.Logger;
import com.norvolin.base.utils.database.DatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class InventoryDatabaseHelper extends DatabaseHelper {

	public static final String TABLE_PRODUCTS = "products";
	public static final String TABLE_GROUPS = "product_groups";

	public static final String COLUMN_PRODUCTS_ID = "_id";
	public static final String COLUMN_PRODUCTS_NAME = "name";
	public static final String COLUMN_PRODUCTS_BARCODE = "barcode";
	public static final String COLUMN_PRODUCTS_UNIT = "unit";
	public static final String COLUMN_PRODUCTS_CREATED = "created";
	public static final String COLUMN_PRODUCTS_UPDATED = "updated";
	public static final String COLUMN_PRODUCTS_CUSTOMER = "customer_id";
	public static final String COLUMN_PRODUCTS_GROUP = "product_group";
	public static final String COLUMN_PRODUCTS_COMMENT = "comment_text";
	public static final String COLUMN_PRODUCTS_PRICE = "price";

	/**
	 * These group column names are the same strings as the product ones, for example both ids are
	 * "_id", so each constant names the same column text in either table.
	 */
	public static final String COLUMN_GROUPS_ID = "_id";
	public static final String COLUMN_GROUPS_NAME = "name";
	public static final String COLUMN_GROUPS_CODE = "barcode";
	public static final String COLUMN_GROUPS_CREATED = "created";
	public static final String COLUMN_GROUPS_UPDATED = "updated";
	public static final String COLUMN_GROUPS_CUSTOMER = "customer_id";

	protected static final String DATABASE_NAME = "norvolin-inventory.db";
	/**
	 * Raising this value leaves existing tables as they are, since onUpgrade below only logs the
	 * old and new numbers.
	 */
	protected static final int DATABASE_VERSION = 1;

	// Database creation SQL statement
	private static final String TABLE_PRODUCTS_CREATE = "create table " + TABLE_PRODUCTS + "(" + COLUMN_PRODUCTS_ID
			+ " INTEGER, " + COLUMN_PRODUCTS_PRICE + " TEXT, " + COLUMN_PRODUCTS_CUSTOMER + " INTEGER, "
			+ COLUMN_PRODUCTS_BARCODE + " TEXT NOT NULL, " + COLUMN_PRODUCTS_NAME + " TEXT NOT NULL, "
			+ COLUMN_PRODUCTS_UNIT + " TEXT NOT NULL, " + COLUMN_PRODUCTS_GROUP + " INTEGER, "
			+ COLUMN_PRODUCTS_COMMENT + " TEXT, " + COLUMN_PRODUCTS_CREATED + " TEXT NOT NULL, "
			+ COLUMN_PRODUCTS_UPDATED + " TEXT NOT NULL " + ");";
	/**
	 * Neither table declares a primary key or a unique constraint, so _id and barcode values may
	 * repeat. One row per barcode in the groups table comes only from GroupDAO's lookup before
	 * each write.
	 */
	private static final String TABLE_GROUPS_CREATE = "CREATE TABLE " + TABLE_GROUPS + "(" + COLUMN_GROUPS_ID
			+ " INTEGER, " + COLUMN_GROUPS_CUSTOMER + " INTEGER, " + COLUMN_GROUPS_CODE + " TEXT NOT NULL, "
			+ COLUMN_GROUPS_NAME + " TEXT NOT NULL, " + COLUMN_GROUPS_CREATED + " TEXT NOT NULL, "
			+ COLUMN_GROUPS_UPDATED + " TEXT NOT NULL " + ");";

	private static InventoryDatabaseHelper instance;

	/**
	 * Synchronized so that threads calling this at the same time receive the same helper, which
	 * both DAOs obtain here.
	 */
	public static synchronized InventoryDatabaseHelper getInstance(Context context) {
		if (instance == null) instance = new InventoryDatabaseHelper(context);
		return instance;
	}

	public InventoryDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Logger.d("Creating TABLE PRODUCTS: %s", TABLE_PRODUCTS_CREATE);
		database.execSQL(TABLE_PRODUCTS_CREATE);
		Logger.d("Creating TABLE GROUPS: %s", TABLE_GROUPS_CREATE);
		database.execSQL(TABLE_GROUPS_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.i("Upgrading database version: " + oldVersion + ", to:" + newVersion);
	}

}
