// Stand-in for SQLCipher's net.sqlcipher.Cursor (the library ships only Android native code):
// the cursor of the plain android.database.sqlite database that the stand-in opens.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
