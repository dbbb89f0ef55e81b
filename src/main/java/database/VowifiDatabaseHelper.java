package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the "Data" table of Wi-Fi network names and their statuses. One shared instance, made by
 * the provider.
 */
public class VowifiDatabaseHelper extends SQLiteOpenHelper {
    public static VowifiDatabaseHelper instance;

    public VowifiDatabaseHelper(Context context) {
        super(context, "vowifi.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Data(_id INTEGER PRIMARY KEY AUTOINCREMENT, WifiName TEXT, Status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
