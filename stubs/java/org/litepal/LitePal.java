package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for LitePal's entry point: keeps the application context and opens one database file,
 * litepal.db, in its database folder on first use.
 */
public class LitePal {

    private static Context context;
    private static SQLiteOpenHelper helper;

    /** Called once per Application.onCreate; a new context starts over with its own database. */
    public static synchronized void initialize(Context applicationContext) {
        context = applicationContext;
        helper = null;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
