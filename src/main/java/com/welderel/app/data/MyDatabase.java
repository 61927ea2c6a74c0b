/*
 * Opens the app's SQLite database and, when it is first created, fills it by running a bundled SQL
 * script line by line. An upgrade drops the rs_map table and runs the same script again.
 */
package com.welderel.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MyDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "rs_map.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which rebuilds rs_map
     * from the asset.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATA_ASSET = "rs_map.sql";

    private final Context context;

    public MyDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Creates rs_map from the data asset: one SQL statement per line
    @Override
    public void onCreate(SQLiteDatabase db) {
        BufferedReader reader = null;
        // All statements share one transaction; endTransaction without setTransactionSuccessful
        // rolls back, so a read error or a failing statement leaves no half-filled tables.
        db.beginTransaction();
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DATA_ASSET), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Each non-blank line must hold one complete statement, since lines are executed
                // one at a time.
                if (line.length() > 0) {
                    db.execSQL(line);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new RuntimeException("Could not read " + DATA_ASSET, e);
        } finally {
            db.endTransaction();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS rs_map");
        onCreate(db);
    }
}
