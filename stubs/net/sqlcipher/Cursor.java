/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor: wraps the android.database.Cursor that
 * android.database.sqlite returns, and reports a read off the rows as SQLCipher does, with
 * net.sqlcipher.CursorIndexOutOfBoundsException.
 */
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }

    @Override
    public String getString(int columnIndex) {
        try {
            return super.getString(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw new CursorIndexOutOfBoundsException(e.getMessage());
        }
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            return super.getInt(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw new CursorIndexOutOfBoundsException(e.getMessage());
        }
    }
}
