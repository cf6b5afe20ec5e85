/*
 * Opens the app database and writes one row for each download started from the convert screen.
 * Each row holds a path, a modified time and a page count. The table is created the first time the
 * database opens, and add inserts through a writable connection.
 */
package com.welmetia.pdf.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welmetia.pdf.model.FileRecord;

/**
 * Keeps a record of each download started from the convert screen in the app's database.
 */
public class DownloadQueue extends SQLiteOpenHelper {

    /**
     * ConvertTest also queries this table by name, so renaming it breaks that test.
     */
    public static final String TABLE = "download_queue";

    public DownloadQueue(Context context) {
        super(context, "webtopdf.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused, even after rows are deleted.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, modified INTEGER, page_count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long add(FileRecord record) {
        ContentValues values = new ContentValues();
        values.put("path", record.getPath());
        values.put("modified", record.getModified());
        values.put("page_count", record.getPageCount());
        // Returns the new row id, or -1 when SQLite reports that the insert failed.
        return getWritableDatabase().insert(TABLE, null, values);
    }
}
