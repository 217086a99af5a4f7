/*
 * Reads and replaces rows of the products table. Each public instance method is synchronized on
 * the shared instance, takes the connection from the shared InventoryDatabaseHelper through
 * open(), runs its query or writes, and ends with close(). Lookups by row id or barcode map the
 * first row through cursorToProduct, which returns null when there is no row or the price text is
 * not a number. The list query maps only id, barcode, name and unit. replaceProducts empties the
 * table and inserts the new list in transactions of up to PRODUCT_STORING_BATCH_SIZE rows.
 */
package com.norvolin.inventory.utils.database;

import android.content.ContentValues;
import android.content.Context;

import com.orhanobut.logger.Logger;
import com.norvolin.inventory.models.Product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class ProductDAO {

	/**
	 * Sets how many rows go into each transaction in replaceProducts. A larger value gives fewer
	 * commits but longer transactions.
	 */
	private static final int PRODUCT_STORING_BATCH_SIZE = 1000;

	private static ProductDAO instance;

	public static ProductDAO getInstance(Context context) {
		if (instance == null) instance = new ProductDAO(context);
		return instance;
	}

	private SQLiteDatabase database;
	private InventoryDatabaseHelper dbHelper;
	private SimpleDateFormat dateFormat;
	/**
	 * The order of this array fixes the cursor indexes that cursorToProduct reads, 0 for id
	 * through 8 for price. Reordering it requires changing those indexes too. Customer id is
	 * fetched at index 9 but never read.
	 */
	private String[] allColumns = {
			InventoryDatabaseHelper.COLUMN_PRODUCTS_ID,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_BARCODE,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_NAME,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_UNIT,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_GROUP,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_COMMENT,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_CREATED,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_UPDATED,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_PRICE,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_CUSTOMER };
	/**
	 * Subset used by fetchListItems. Its four columns match the indexes 0 to 3 that
	 * cursorToListProduct reads.
	 */
	private String[] listColumns = {
			InventoryDatabaseHelper.COLUMN_PRODUCTS_ID,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_BARCODE,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_NAME,
			InventoryDatabaseHelper.COLUMN_PRODUCTS_UNIT };

	private ProductDAO(Context context) {
		dbHelper = InventoryDatabaseHelper.getInstance(context);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		open();
	}

	private synchronized void open() throws SQLException {
		Logger.d("Open database :: ProductDAO");
		database = dbHelper.openDatabase();
	}

	private synchronized void close() {
		Logger.d("Close database :: ProductDAO");
		dbHelper.closeDatabase();
	}

	private Product cursorToProduct(Cursor cursor) {
		synchronized (this) {
			try {
				Product newProduct = new Product();
				newProduct.setId(cursor.getInt(0));
				newProduct.setBarcode(cursor.getString(1));
				newProduct.setName(cursor.getString(2));
				newProduct.setUnit(cursor.getString(3));
				newProduct.setProductGroupId(cursor.getInt(4));
				newProduct.setComment(cursor.getString(5));
				newProduct.setCreated(cursor.getString(6));
				newProduct.setUpdated(cursor.getString(7));
				// Price is stored as TEXT made by String.valueOf(double), so "2.5" parses back to
				// 2.5. Text that is not a number throws NumberFormatException, which is caught
				// below and makes the whole product null.
				newProduct.setPrice(Double.parseDouble(cursor.getString(8)));
				return newProduct;
			} catch (CursorIndexOutOfBoundsException | NumberFormatException e) {
				Logger.e(e.toString());
			}
		}
		return null;
	}

	private Product cursorToListProduct(Cursor cursor) {
		synchronized (this) {
			try {
				Product newProduct = new Product();
				newProduct.setId(cursor.getInt(0));
				newProduct.setBarcode(cursor.getString(1));
				newProduct.setName(cursor.getString(2));
				newProduct.setUnit(cursor.getString(3));
				return newProduct;
			} catch (CursorIndexOutOfBoundsException | NumberFormatException e) {
				Logger.e(e.toString());
			}
		}
		return null;
	}

	public synchronized int deleteAllRows() {
		this.open();
		int deletedRows = database.delete(InventoryDatabaseHelper.TABLE_PRODUCTS, "1", null);
		this.close();
		return deletedRows;
	}

	/**
	 * The id is passed as a bound string argument, and only the first matching row is mapped.
	 */
	public synchronized Product fetchByRowId(int productId) {
		this.open();
		Cursor cursor = database.query(InventoryDatabaseHelper.TABLE_PRODUCTS, allColumns,
				InventoryDatabaseHelper.COLUMN_PRODUCTS_ID + " = ?", new String[] { String.valueOf(productId) }, null,
				null, null, null);

		cursor.moveToFirst();
		Product returnProduct = cursorToProduct(cursor);
		if (returnProduct == null) {
			Logger.d("Product was null");
		} else {
			Logger.d("Found product %s", returnProduct.toJsonString());
		}
		cursor.close();
		this.close();

		return returnProduct;
	}

	public synchronized List<Product> fetchListItems() {
		this.open();
		List<Product> products = new ArrayList<Product>();
		// Sorted by name ascending, so the list comes back alphabetically.
		Cursor cursor = database.query(InventoryDatabaseHelper.TABLE_PRODUCTS, listColumns, null, null, null, null,
				InventoryDatabaseHelper.COLUMN_PRODUCTS_NAME + " ASC", null);
		cursor.moveToFirst();
		// For an empty table isAfterLast is true at once, so the loop is skipped and an empty list
		// is returned.
		while (!cursor.isAfterLast()) {
			Product newProduct = cursorToListProduct(cursor);
			products.add(newProduct);
			cursor.moveToNext();
		}
		cursor.close();
		this.close();
		return products;
	}

	/**
	 * String.valueOf turns a null barcode into the text "null", which is then searched for. When
	 * several rows share a barcode, the name ordering makes the row with the alphabetically first
	 * name the one returned.
	 */
	public synchronized Product findByBarcode(String barcode) {
		this.open();
		Cursor cursor = database.query(InventoryDatabaseHelper.TABLE_PRODUCTS, allColumns,
				InventoryDatabaseHelper.COLUMN_PRODUCTS_BARCODE + " = ?", new String[] { String.valueOf(barcode) },
				null, null, InventoryDatabaseHelper.COLUMN_PRODUCTS_NAME + " ASC", null);

		cursor.moveToFirst();
		Product returnProduct = cursorToProduct(cursor);
		if (returnProduct == null) {
			Logger.d("Product was null");
		} else {
			Logger.d("Found product %s", returnProduct.toJsonString());
		}
		cursor.close();
		this.close();

		return returnProduct;
	}

	public synchronized void replaceProducts(ArrayList<Product> productList) {
		this.open();
		Logger.d("Saving (%d) products.", productList.size());
		// Clears every row first, outside any transaction, so the table ends up holding exactly
		// the given list. An empty list leaves the table empty.
		int deletedRows = database.delete(InventoryDatabaseHelper.TABLE_PRODUCTS, "1", null);
		Logger.d("Deleted rows:" + deletedRows + " :: ProductDAO");
		for (int key = 0; key < productList.size(); key++) {
			// A transaction opens at keys 0, 1000, 2000 and so on. The check at the end of the
			// loop body commits it at keys 999, 1999 and so on, so each batch commits on its own.
			if (key % PRODUCT_STORING_BATCH_SIZE == 0) {
				database.beginTransaction();
			}
			String currentDate = dateFormat.format(new Date());
			Product product = productList.get(key);
			ContentValues values = new ContentValues();
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_ID, product.getId());
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_NAME, product.getName());
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_BARCODE, product.getBarcode());
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_UNIT, product.getUnit());
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_GROUP, product.getProductGroupId());
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_COMMENT, product.getComment());
			// Both timestamps are set to the insert time because every row is new after the
			// delete. Each row formats its own time, so values can differ across a long list.
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_UPDATED, currentDate);
			// Price is written as text, the form cursorToProduct parses back.
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_PRICE, String.valueOf(product.getPrice()));
			values.put(InventoryDatabaseHelper.COLUMN_PRODUCTS_CREATED, currentDate);
			database.insert(InventoryDatabaseHelper.TABLE_PRODUCTS, null, values);
			if (key % PRODUCT_STORING_BATCH_SIZE == PRODUCT_STORING_BATCH_SIZE - 1) {
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		}
		// Commits the last partial batch. For 2500 products, batches end at keys 999 and 1999 and
		// the remaining 500 rows are committed here. For exactly 2000 products no transaction is
		// open, so this step is skipped.
		if (database.inTransaction()) {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
		this.close();
		Logger.d("Saved (%d) products.", productList.size());
	}

}
