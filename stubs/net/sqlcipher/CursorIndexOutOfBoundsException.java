/*
 * Stand-in for SQLCipher's net.sqlcipher.CursorIndexOutOfBoundsException, thrown by the stand-in
 * Cursor when a column is read while the cursor is not on a row.
 */
package net.sqlcipher;

public class CursorIndexOutOfBoundsException extends IndexOutOfBoundsException {

    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
