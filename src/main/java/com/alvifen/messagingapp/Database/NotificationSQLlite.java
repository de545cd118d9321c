/*
 * Keeps notification entries in a local SQLite table, one row per notification, keyed by an
 * auto-incremented ID and tagged with a FIRE_ID. Rows are added one at a time and read back either
 * newest first or as the set of distinct FIRE_ID values. They are removed either all at once or
 * for a single FIRE_ID.
 */
package com.alvifen.messagingapp.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Keep;

@Keep
public class NotificationSQLlite extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Notification.db";
    public static final String TABLE_NAME = "notification_table";
    public static final String COL_1 = "ID";
    public static final String COL_2 = "FIRE_ID";
    public static final String COL_3 = "VISIBLE_NAME";
    public static final String COL_4 = "BODY";
    public NotificationSQLlite(Context context) {
        super(context, DATABASE_NAME, null , 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps IDs rising, so ordering by ID follows insertion order.
        db.execSQL("create table " + TABLE_NAME +" (ID INTEGER PRIMARY KEY AUTOINCREMENT, FIRE_ID TEXT, VISIBLE_NAME TEXT, BODY TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change throws away every stored notification before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }

    public boolean insertData(String fireID, String visibleName, String body){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put (COL_2, fireID);
        contentValues.put (COL_3, visibleName);
        contentValues.put (COL_4, body);
        long result = db.insert(NotificationSQLlite.TABLE_NAME,null, contentValues);
        // SQLiteDatabase.insert returns -1 on failure, so false means no row was written.
        return result != -1;
    }

    public Cursor getAllData(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Highest ID first puts the most recently inserted notification at the top; the caller
        // owns the returned cursor and must close it.
        return db.rawQuery("select * from "+ TABLE_NAME + " ORDER BY ID DESC",null);
    }
    public Cursor getFireID(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery( "SELECT DISTINCT FIRE_ID FROM "+TABLE_NAME , null );
    }

    /**
     * A null where clause removes every row, and the returned value is how many rows were deleted.
     */
    public Integer deleteData(){
        SQLiteDatabase db = this.getWritableDatabase ( );
        return db.delete (TABLE_NAME,null,null);
    }

    public void deleteConversationNotify(String fireID){
        this.getWritableDatabase().execSQL ("DELETE FROM "+ TABLE_NAME+" WHERE FIRE_ID=?", new Object[]{String.valueOf(fireID)});
    }

}
