/*
 * Stores product groups in the groups table, one row per barcode, and reads them back by barcode.
 * Each public instance method is synchronized on the shared instance, refreshes the database field
 * through open(), runs its query or writes, and ends with close(). Writes first look the barcode
 * up with checkIfExists: a miss becomes an insert stamped created and updated now, and a hit
 * becomes an update by barcode that keeps the stored created value. cursorToGroup turns a row into
 * a ProductGroup and yields null when the cursor has no current row.
 */
package com.norvolin.inventory.utils.database;

import android.content.ContentValues;
import android.content.Context;

import com.orhanobut.logger.Logger;
import com.norvolin.inventory.models.ProductGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class GroupDAO {

	private static GroupDAO instance;

	public static GroupDAO getInstance(Context context) {
		if (instance == null) instance = new GroupDAO(context);
		return instance;
	}

	private SQLiteDatabase database;
	private InventoryDatabaseHelper dbHelper;
	/**
	 * Formats timestamps as year-month-day hour:minute:second text. It is used only inside
	 * synchronized methods, so this one SimpleDateFormat is never called from two threads at once.
	 */
	private SimpleDateFormat dateFormat;
	private String[] allColumns = {
			InventoryDatabaseHelper.COLUMN_GROUPS_ID,
			InventoryDatabaseHelper.COLUMN_GROUPS_NAME,
			InventoryDatabaseHelper.COLUMN_GROUPS_CODE,
			InventoryDatabaseHelper.COLUMN_GROUPS_CUSTOMER,
			InventoryDatabaseHelper.COLUMN_GROUPS_CREATED,
			InventoryDatabaseHelper.COLUMN_GROUPS_UPDATED };

	protected GroupDAO(Context context) {
		dbHelper = InventoryDatabaseHelper.getInstance(context);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		open();
	}

	private synchronized void open() throws SQLException {
		Logger.d("Open database :: GroupDAO");
		// The field is reassigned on every call, so each public method works on whatever
		// connection the helper returns at that moment.
		database = dbHelper.openDatabase();
	}

	private synchronized void close() {
		Logger.d("Close database :: GroupDAO");
		dbHelper.closeDatabase();
	}

	/**
	 * Returns the first row whose barcode equals the argument, or null when none does. Callers
	 * must already have called open(), since this method uses the database field as it stands.
	 */
	private ProductGroup checkIfExists(String barcode) {
		synchronized (this) {
			Cursor cursor = database.rawQuery("SELECT * FROM " + InventoryDatabaseHelper.TABLE_GROUPS + " WHERE "
					+ InventoryDatabaseHelper.COLUMN_GROUPS_CODE + " = ?", new String[] { barcode });
			cursor.moveToFirst();
			ProductGroup newGroup = cursorToGroup(cursor);
			cursor.close();

			if (newGroup != null) { return newGroup; }
			return null;
		}
	}

	/**
	 * Reads by position from a SELECT * cursor, so the indexes follow the table's column order: 0
	 * id, 2 barcode, 3 name, 4 created and 5 updated. Column 1, the customer id, is not read.
	 */
	private ProductGroup cursorToGroup(Cursor cursor) {
		synchronized (this) {
			try {
				ProductGroup group = new ProductGroup();
				group.setId(cursor.getInt(0));
				group.setBarcode(cursor.getString(2));
				group.setName(cursor.getString(3));
				group.setCreated(cursor.getString(4));
				group.setUpdated(cursor.getString(5));
				return group;
			} catch (CursorIndexOutOfBoundsException e) {
				Logger.e(e.toString());
			}
		}
		return null;
	}

	public synchronized ProductGroup findByBarcode(String barcode) {
		this.open();
		Cursor cursor = database.rawQuery("SELECT * FROM " + InventoryDatabaseHelper.TABLE_GROUPS + " WHERE "
				+ InventoryDatabaseHelper.COLUMN_GROUPS_CODE + " = ?", new String[] { barcode });
		cursor.moveToFirst();
		ProductGroup newGroup = cursorToGroup(cursor);
		if (newGroup == null) {
			Logger.d("Group were null");
		} else {
			Logger.d("Found group %s", newGroup.toJsonString());
		}
		cursor.close();
		this.close();

		return newGroup;
	}

	public synchronized void saveOrUpdate(ProductGroup group) {
		this.open();
		// The existing row, if there is one, decides between insert and update and supplies the
		// created value kept on update.
		ProductGroup checkDuplicates = checkIfExists(group.getBarcode());
		String currentDate = dateFormat.format(new Date());
		ContentValues values = new ContentValues();
		values.put(InventoryDatabaseHelper.COLUMN_GROUPS_ID, group.getId());
		values.put(InventoryDatabaseHelper.COLUMN_GROUPS_NAME, group.getName());
		values.put(InventoryDatabaseHelper.COLUMN_GROUPS_CODE, group.getBarcode());
		// updated is set to now on both paths, and created is added below depending on whether the
		// barcode was already stored.
		values.put(InventoryDatabaseHelper.COLUMN_GROUPS_UPDATED, currentDate);

		if (checkDuplicates == null) {
			Logger.d("Inserting new group: %s", group.toJsonString());
			values.put(InventoryDatabaseHelper.COLUMN_GROUPS_CREATED, currentDate);
			database.insert(InventoryDatabaseHelper.TABLE_GROUPS, null, values);
		} else {
			Logger.d("Updating group: %s", group.toJsonString());
			values.put(InventoryDatabaseHelper.COLUMN_GROUPS_CREATED, checkDuplicates.getCreated());
			// Matches on barcode, not id, so every row with this barcode is overwritten, including
			// its id, name and updated columns.
			database.update(InventoryDatabaseHelper.TABLE_GROUPS, values, InventoryDatabaseHelper.COLUMN_GROUPS_CODE
					+ "=?", new String[] { group.getBarcode() });
		}

		this.close();
	}

	/**
	 * Applies the same insert-or-update rule to each item, with no transaction. Each item gets its
	 * own lookup and timestamp, so a barcode listed twice is inserted by the first item and then
	 * updated by the second, which leaves the second item's id and name.
	 */
	public synchronized void saveOrUpdate(ArrayList<ProductGroup> list) {
		this.open();
		Logger.d("Saving groups: %d", list.size());
		for (ProductGroup group : list) {
			ProductGroup checkDuplicates = checkIfExists(group.getBarcode());
			String currentDate = dateFormat.format(new Date());
			ContentValues values = new ContentValues();
			values.put(InventoryDatabaseHelper.COLUMN_GROUPS_ID, group.getId());
			values.put(InventoryDatabaseHelper.COLUMN_GROUPS_NAME, group.getName());
			values.put(InventoryDatabaseHelper.COLUMN_GROUPS_CODE, group.getBarcode());
			values.put(InventoryDatabaseHelper.COLUMN_GROUPS_UPDATED, currentDate);

			if (checkDuplicates == null) {
				values.put(InventoryDatabaseHelper.COLUMN_GROUPS_CREATED, currentDate);
				database.insert(InventoryDatabaseHelper.TABLE_GROUPS, null, values);
			} else {
				values.put(InventoryDatabaseHelper.COLUMN_GROUPS_CREATED, checkDuplicates.getCreated());
				database.update(InventoryDatabaseHelper.TABLE_GROUPS, values,
						InventoryDatabaseHelper.COLUMN_GROUPS_CODE + "=?", new String[] { group.getBarcode() });
			}
		}
		this.close();
	}

	public synchronized int deleteAllRows() {
		this.open();
		// A where clause of "1" matches every row and makes delete report how many rows it
		// removed, for example 12 for a table holding 12 groups.
		int deletedRows = database.delete(InventoryDatabaseHelper.TABLE_GROUPS, "1", null);
		this.close();
		return deletedRows;
	}

}
