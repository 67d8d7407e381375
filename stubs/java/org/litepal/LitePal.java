package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for LitePal's entry point. It keeps the application context and opens one database
 * file ("litepal.db") in that context's database folder, on demand.
 */
public class LitePal {

    private static final String DATABASE_NAME = "litepal.db";
    private static final int DATABASE_VERSION = 1;

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    private LitePal() {
    }

    /**
     * Keeps the application context for the store. Any database opened for an earlier context is
     * closed and forgotten, so the next use opens the database of this context (the table cache
     * in DataSupport follows the database object, so it starts over too).
     */
    public static synchronized void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        SQLiteOpenHelper old = sHelper;
        sHelper = null;
        if (old != null) {
            try {
                old.close();
            } catch (RuntimeException ignored) {
                // The old database may already be gone with its folder.
            }
        }
    }

    /** The open database of the current context; opens (and creates) it on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sContext == null) {
            throw new IllegalStateException(
                    "LitePal.initialize(Context) must be called before using the database");
        }
        if (sHelper == null) {
            sHelper = new SQLiteOpenHelper(sContext, DATABASE_NAME, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Tables are created on first use by DataSupport.
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }
}
