package com.talvato.android.quinoa.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base helper for a database holding one table. The file name is the table name plus ".db". Every
 * data method uses the connection stored by openForReading/openForWriting. These methods report
 * failure through their return value and the tracer; they do not throw.
 */
public abstract class AbstractDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_EXT = ".db";

    private Tracer tracer;
    private String tableName;
    private SQLiteDatabase database;

    /**
     * @param context The context to use for jobs related to this database helper
     * @param tracer  The tracer to use for jobs related to this database helper
     * @param tableName       The name of the database table
     * @param databaseVersion The database version to update it to
     */
    public AbstractDatabaseHelper(Context context, Tracer tracer, String tableName, int databaseVersion) {
        // Example: tableName "events" opens "events.db". The version passed here is what triggers
        // onCreate or onUpgrade when the database is opened.
        super(context, tableName + DB_EXT, null, databaseVersion);
        this.tracer = tracer;
        this.tableName = tableName;
    }

    /**
     * closes the underlying sqlite database.
     */
    public void closeConnection() {
        try {
            close();
            // Clearing the field sends later delete/insert/query/update calls down their "db is
            // closed" path, so they no longer use a closed handle.
            database = null;
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    public int delete(String where, String[] whereArgs) {
        // -1 means the connection was never opened or was closed, or the delete threw. A real
        // delete never returns a negative count.
        int rowsDeleted = -1;
        try {
            if (database == null) {
                tracer.trace("Unable to delete from " + tableName + " because db is closed");
            } else {
                rowsDeleted = database.delete(tableName, where, whereArgs);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }

        return rowsDeleted;
    }

    public long insert(ContentValues contentValues) {
        // -1 is returned when the connection is not open or the insert throws.
        // SQLiteDatabase.insert itself also returns -1 when the insert fails.
        long rowId = -1;
        try {
            if (database == null) {
                tracer.trace("Unable to insert into " + tableName + " because db is closed");
            } else {
                rowId = database.insert(tableName, null, contentValues);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }

        return rowId;
    }

    public abstract void onCreateDatabase(SQLiteDatabase database);

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Schema errors from the subclass are traced and rethrown, so SQLiteOpenHelper rolls the
        // create back and records no version; the next open tries it again.
        try {
            onCreateDatabase(database);
        } catch (Exception e) {
            tracer.traceError(e);
            throw e;
        }
    }

    public abstract void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion);

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Rethrown as in onCreate: a failed migration is rolled back and the old version kept.
        try {
            onUpgradeDatabase(database, oldVersion, newVersion);
        } catch (Exception e) {
            tracer.traceError(e);
            throw e;
        }
    }

    /**
     * Opens a connection to the database if an attempt to do so has not already been made.
     *
     * @return whether the connection indeed could be opened
     */
    public boolean openForReading() {
        // Only SQLiteException is caught; anything else reaches the caller. Each call overwrites
        // the stored connection, whether or not an earlier one exists.
        try {
            // note: calling one of these also results in onCreateDatabase() being invoked if needed
            this.database = getReadableDatabase();
            return database.isOpen();
        } catch (SQLiteException e) {
            tracer.traceError(e);
            return false;
        }
    }

    /**
     * Opens a connection to the database if an attempt to do so has not already been made.
     *
     * @return whether the connection indeed could be opened
     */
    public boolean openForWriting() {

        try {
            // note: calling one of these also results in onCreateDatabase() being invoked if needed
            this.database = getWritableDatabase();
            return database.isOpen();
        } catch (SQLiteException e) {
            tracer.traceError(e);
            return false;
        }
    }

    public Cursor query(String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        // Returns null when the connection is not open or the query fails. Callers must null-check
        // the result and close any cursor they get.
        Cursor cursor = null;
        try {
            if (database == null) {
                tracer.trace("Unable to query " + tableName + " because db is closed");
            } else {
                // Null columns selects every column. The having clause is always null.
                cursor = database.query(tableName, null, selection, selectionArgs, groupBy, null, orderBy, limit);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }

        return cursor;
    }

    public long update(ContentValues contentValues, String where, String[] whereArgs) {
        // The row count is an int from SQLiteDatabase.update, widened to long on return. -1 means
        // not open or failed.
        int rowsUpdated = -1;
        try {
            if (database == null) {
                tracer.trace("Unable to update " + tableName + " because db is closed");
            } else {
                rowsUpdated = database.update(tableName, contentValues, where, whereArgs);
            }
        } catch (Exception e) {
            tracer.traceError(e);
        }

        return rowsUpdated;
    }
}
