package com.selnorix.application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnorix.application.Base;

/**
 * The "settings" table: one text value per gid (auth_type, email, password, social_service_gid,
 * social_user_id), kept in the application's SQLite database.
 */
public class SettingsDatabaseAdapter {
    private static final String DATABASE_NAME = "settings.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "settings";
    private static Helper helper = null;
    private static Context helperContext = null;

    private SQLiteDatabase database;

    public SettingsDatabaseAdapter() {
        synchronized (SettingsDatabaseAdapter.class) {
            // One helper per application, so its connection is opened once and reused.
            if (helper == null || helperContext != Base.getInstance()) {
                helperContext = Base.getInstance();
                helper = new Helper(helperContext);
            }
        }
        database = helper.getWritableDatabase();
    }

    /**
     * The value stored under the gid, or "" when there is none.
     */
    public String getByGid(String gid) {
        String value = "";
        Cursor cursor = database.query(TABLE, new String[] {"value"}, "gid = ?", new String[] {gid}, null, null, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }

        return value;
    }

    public int update(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);

        return database.update(TABLE, values, "gid = ?", new String[] {gid});
    }

    /**
     * A gid that is already stored, even with an empty value, gets the new value: callers insert
     * whenever they read "".
     */
    public long insert(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("gid", gid);
        values.put("value", value);

        return database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (gid TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
