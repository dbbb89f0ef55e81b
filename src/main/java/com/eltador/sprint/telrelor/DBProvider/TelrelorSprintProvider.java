/*
 * Exposes one SQLite table, Data, through a content provider under the com.eltador.sprint.telrelor
 * authority. onCreate must run first: it takes or creates the process-wide VowifiDatabaseHelper
 * instance that every other method gets its database from. Only the plain data path (match code 1)
 * is served; any other URI, including the other registered patterns, raises
 * IllegalArgumentException. Each operation passes its arguments straight to SQLiteDatabase and
 * logs the outcome.
 */
package com.eltador.sprint.telrelor.DBProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import database.VowifiDatabaseHelper;

public class TelrelorSprintProvider extends ContentProvider {

    public static final UriMatcher uriMatcher;
    private VowifiDatabaseHelper databaseHelper;

    public TelrelorSprintProvider() {
        databaseHelper = null;
    }

    static {
        // Codes are 1 for data, 2 for data/<number>, 3 for data/name/<anything> and 4 for
        // data/all; an unmatched URI gives NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.eltador.sprint.telrelor", "data", 1);
        uriMatcher.addURI("com.eltador.sprint.telrelor", "data/#", 2);
        uriMatcher.addURI("com.eltador.sprint.telrelor", "data/name/*", 3);
        uriMatcher.addURI("com.eltador.sprint.telrelor", "data/all", 4);
    }

    @Override
    public final int delete(Uri uri, String selection, String selectionArgs[]) {
        SQLiteDatabase sqlitedatabase = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case 1:
                int j = sqlitedatabase.delete("Data", selection, selectionArgs);
                Log.d("TelrelorContentProvider", (new StringBuilder()).append("delete() DATA id = ").append(j).toString());
                // Emptying sqlite_sequence clears any AUTOINCREMENT counters in the database. The
                // next id then follows the highest remaining row (1 when the table is empty)
                // instead of the highest id ever issued.
                sqlitedatabase.execSQL("DELETE FROM sqlite_sequence");
                return j;

            case 2:
            case 3:
            case 4:
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Unknow URI").append(uri).toString());
        }
    }

    @Override
    public final String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Unknow URI").append(uri).toString());
            case 1:
                Log.d("TelrelorContentProvider", "getType() DATA");
                return "vnd.android.cursor.item/telrelor";
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues contentvalues) {
        SQLiteDatabase sqlitedatabase = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Unknow URI").append(uri).toString());

            case 1:
                long l = sqlitedatabase.insert("Data", null, contentvalues);
                Log.d("TelrelorContentProvider", (new StringBuilder()).append("insert() DATA id = ").append(l).toString());
                return ContentUris.withAppendedId(uri, l);
        }
    }

    @Override
    public final boolean onCreate() {
        Context context = getContext();
        VowifiDatabaseHelper vowifidatabasehelper;
        // Locking the helper class means two first calls can't both create a helper; every later
        // call gets the same instance.
        synchronized (VowifiDatabaseHelper.class) {
            if (VowifiDatabaseHelper.instance == null) {
                VowifiDatabaseHelper.instance = new VowifiDatabaseHelper(context);
            }
            vowifidatabasehelper = VowifiDatabaseHelper.instance;
        }
        databaseHelper = vowifidatabasehelper;
        // No database is opened here; each operation asks the helper for a readable or writable
        // one when it runs.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder) {
        SQLiteDatabase sqlitedatabase = databaseHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Unknow URI").append(uri).toString());

            case 1:
                Log.d("TelrelorContentProvider", "query() DATA");
                // No grouping or having clause is applied, and the caller owns the returned cursor
                // and must close it.
                return sqlitedatabase.query("Data", projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    @Override
    public final int update(Uri uri, ContentValues contentvalues, String selection, String selectionArgs[]) {
        SQLiteDatabase sqlitedatabase = databaseHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Unknow URI").append(uri).toString());

            case 1:
                // Returns the number of rows changed; a null selection matches every row.
                int j = sqlitedatabase.update("Data", contentvalues, selection, selectionArgs);
                Log.d("TelrelorContentProvider", "update() DATA ");
                return j;
        }
    }

}
