/*
 * Tests AbstractDatabaseHelper through two small subclasses, each of which creates one table and
 * passes that table's name to the superclass constructor. EventsHelper runs a plain insert,
 * update, query and delete round trip on a single row. VisitsHelper throws part way through its
 * create or upgrade step until its fail flag is cleared. Each test opens the database with
 * openForWriting, which reports success as a boolean. It ends with closeConnection before any
 * other helper opens the same file.
 */
package com.talvato.android.quinoa.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbstractDatabaseHelperTest {

    static class EventsHelper extends AbstractDatabaseHelper {
        EventsHelper(Context context) {
            // The string passed to super is the same as the table created below, and the insert,
            // update, query and delete calls in the tests name no table of their own.
            super(context, new Tracer("EventsHelper"), "events", 1);
        }

        @Override
        public void onCreateDatabase(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, name TEXT)");
        }

        @Override
        public void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }

    /** Fails its create or upgrade part way until fail is cleared. */
    static class VisitsHelper extends AbstractDatabaseHelper {
        /**
         * Starts true so that the first open fails; the test clears it on the same helper object,
         * so the retry runs the same method with the other statement.
         */
        boolean fail = true;

        VisitsHelper(Context context, int version) {
            super(context, new Tracer("VisitsHelper"), "visits", version);
        }

        @Override
        public void onCreateDatabase(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE visits (_id INTEGER PRIMARY KEY, name TEXT)");
            // With fail set, the second statement creates visits again, which SQLite rejects
            // because the table already exists. If the failed attempt's table were kept and create
            // ran again, the first statement would throw on the retry too.
            database.execSQL(fail ? "CREATE TABLE visits (_id INTEGER)" : "CREATE INDEX visits_name ON visits (name)");
        }

        @Override
        public void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("ALTER TABLE visits ADD COLUMN place TEXT");
            // With fail set, this adds place a second time, a duplicate column that SQLite
            // rejects. On the retry the first ALTER adds place again, which only works if the
            // failed upgrade was undone, and then time is added.
            database.execSQL("ALTER TABLE visits ADD COLUMN " + (fail ? "place" : "time") + " INTEGER");
        }
    }

    @Test
    public void aFailedCreateOrUpgradeIsRolledBackAndRunsAgain() {
        Context context = RuntimeEnvironment.getApplication();
        VisitsHelper helper = new VisitsHelper(context, 1);
        // The create throws on its second statement, and openForWriting reports this as false
        // rather than letting the exception out.
        assertFalse(helper.openForWriting());
        helper.fail = false;
        // The same helper object opens again with fail cleared and succeeds, so the create re-ran
        // without tripping over the table from the first attempt.
        assertTrue(helper.openForWriting());
        helper.closeConnection();

        // A helper at version 2 over the database left at version 1 runs onUpgradeDatabase, which
        // fails on the duplicate place column.
        helper = new VisitsHelper(context, 2);
        assertFalse(helper.openForWriting());
        helper.fail = false;
        assertTrue(helper.openForWriting());
        ContentValues values = new ContentValues();
        values.put("place", "home");
        values.put("time", 1L);
        // The row can hold both place and time only if the retried upgrade added both columns, so
        // a positive row id shows that the upgrade finished on its second try.
        assertTrue(helper.insert(values) > 0);
        helper.closeConnection();
    }

    @Test
    public void insertQueryUpdateDelete() {
        EventsHelper helper = new EventsHelper(RuntimeEnvironment.getApplication());
        assertTrue(helper.openForWriting());
        ContentValues values = new ContentValues();
        values.put("name", "visit");
        // insert returns the new row id, and on an empty table with an INTEGER PRIMARY KEY that id
        // starts at 1, hence the check for a value above zero.
        long id = helper.insert(values);
        assertTrue(id > 0);

        // ContentValues.put replaces the existing name entry, so the reused values now hold only
        // the new name and the update changes that one column.
        values.put("name", "heartbeat");
        // update and delete return how many rows they changed, so 1 means exactly the inserted
        // row.
        assertEquals(1, helper.update(values, "_id = ?", new String[] {String.valueOf(id)}));
        // query takes the selection and its arguments first, the same pair that update and delete
        // take; the test closes each cursor after reading it.
        Cursor cursor = helper.query("_id = ?", new String[] {String.valueOf(id)}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("heartbeat", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        cursor.close();

        assertEquals(1, helper.delete("name = ?", new String[] {"heartbeat"}));
        // With no selection, query returns every row, so a count of 0 shows that the delete
        // removed the only row.
        cursor = helper.query(null, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        helper.closeConnection();
    }
}
