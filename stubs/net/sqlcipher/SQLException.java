/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException. SQLCipher's native engine cannot load here;
 * the stand-in hands on to android.database.sqlite (see database/SQLiteDatabase.java).
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
}
