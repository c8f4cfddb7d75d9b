/*
 * Opens the musicapp.db database at version 1 through SQLiteAssetHelper, which copies it from the
 * app's bundled assets on first open.
 */
package com.tech.mymusicapp.databaseSql;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DBOpenHelper extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "musicapp.db";
    private static final int DATABASE_VERSION = 1;

    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
