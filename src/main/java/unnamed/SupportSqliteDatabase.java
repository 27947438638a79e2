/*
 * Declares the operations a SQLite database wrapper offers: compiled statements, explicit
 * transactions, inserts with a conflict policy, plain and argument-bound SQL execution, and cursor
 * queries. Because it extends Closeable, an instance is meant to be closed when finished.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.io.Closeable;
import java.util.List;

public interface SupportSqliteDatabase extends Closeable {

    SupportSQLiteStatement compileStatement(String query);

    void beginTransaction();

    void beginTransactionNonExclusive();

    void endTransaction();

    void setTransactionSuccessful();

    boolean isDbLockedByCurrentThread();

    boolean isWriteAheadLoggingEnabled();

    List getAttachedDbs();

    boolean isOpen();

    String getPath();

    long insert(String table, int conflictAlgorithm, ContentValues values);

    void execSQL(String sql);

    void execSQLWithArgs(String sql, Object[] bindArgs);

    Cursor query(SupportSQLiteQuery query);

    /**
     * This overload takes an Android CancellationSignal, so a caller can cancel the query while it
     * runs.
     */
    Cursor query(SupportSQLiteQuery supportQuery, CancellationSignal cancellationSignal);

    Cursor rawQuery(String query);
}
