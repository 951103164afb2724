/*
 * Stands in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabase, whose served AAR holds
 * native code for Android devices only. It opens the file with Android's own SQLite (under
 * Robolectric) and passes the members the app calls on. Android's SQLite cannot apply the
 * password, so the file is written unencrypted here.
 */
package net.zetetic.database.sqlcipher

import android.database.Cursor
import java.io.Closeable
import java.io.File
import android.database.sqlite.SQLiteDatabase as PlatformDatabase

class SQLiteDatabase private constructor(private val db: PlatformDatabase) : Closeable {
    var version: Int
        get() = db.version
        set(value) { db.version = value }

    fun execSQL(sql: String) = db.execSQL(sql)
    fun execSQL(sql: String, args: Array<out Any?>) = db.execSQL(sql, args)
    fun rawQuery(sql: String, args: Array<out String?>?): Cursor = db.rawQuery(sql, args)
    fun beginTransaction() = db.beginTransaction()
    fun setTransactionSuccessful() = db.setTransactionSuccessful()
    fun endTransaction() = db.endTransaction()
    override fun close() = db.close()

    companion object {
        @JvmStatic
        fun openOrCreateDatabase(file: File, password: ByteArray, factory: Any?, hook: Any?) =
            SQLiteDatabase(PlatformDatabase.openOrCreateDatabase(file, null))
    }
}
