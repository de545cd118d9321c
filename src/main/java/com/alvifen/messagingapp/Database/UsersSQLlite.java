/*
 * Caches friend records in a local SQLite table keyed by FIRE_ID, holding a name, a photo column,
 * an image URL, a required NUMBER and an optional LAST_TIMESTAMP. Rows are created through either
 * insert method and changed through the update methods. They are queried by FIRE_ID, by a
 * substring of NAME, or by FIRE_ID paired with a stored URL or timestamp. The two name searches
 * leave out the given FIRE_ID, and every read hands back an open Cursor the caller must close.
 */
package com.alvifen.messagingapp.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Keep;

@Keep
public class UsersSQLlite extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "Data.db";
    public static final String TABLE_NAME = "friends_table";
    public static final String COL_1 = "FIRE_ID";
    public static final String COL_2 = "NAME";
    public static final String COL_3 = "PHOTO_PATH";
    public static final String COL_4 = "IMAGE_URL";
    public static final String COL_5 = "NUMBER";

    public UsersSQLlite(Context context) {
        // Version 3 adds LAST_TIMESTAMP. Moving from version 1 to 2, or any later bump, runs
        // onUpgrade and discards every cached friend.
        super(context, DATABASE_NAME, null , 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // FIRE_ID as primary key allows one row per ID value, and NUMBER NOT NULL makes any insert
        // without a number fail; none of the insert or update methods here set LAST_TIMESTAMP, so
        // rows they create leave it null.
        db.execSQL("create table " + TABLE_NAME +" (FIRE_ID TEXT PRIMARY KEY, NAME TEXT, PHOTO_PATH TEXT, IMAGE_URL TEXT, NUMBER TEXT NOT NULL, LAST_TIMESTAMP INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE  IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean insertData(String fireID, String name, byte[] photo, String imageUrl, String number){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put (COL_1, fireID);
        contentValues.put (COL_2, name);
        contentValues.put (COL_3, photo);
        contentValues.put (COL_4, imageUrl);
        contentValues.put (COL_5, number);
        // A FIRE_ID that is already stored, or a null number, makes insert return -1, so the
        // method reports false and the existing row stays unchanged.
        long result = db.insert(UsersSQLlite.TABLE_NAME,null, contentValues);
        return result != -1;
    }
    /**
     * Same as insertData, except the photo column receives a path string instead of raw bytes.
     */
    public boolean saveUserData(String fireID, String name, String photoPath, String imageUrl, String number){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put (COL_1, fireID);
        contentValues.put (COL_2, name);
        contentValues.put (COL_3, photoPath);
        contentValues.put (COL_4, imageUrl);
        contentValues.put (COL_5, number);
        long result = db.insert(UsersSQLlite.TABLE_NAME,null, contentValues);
        return result != -1;
    }



    public Cursor getAllData(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from "+ TABLE_NAME + " ORDER BY NAME" ,null);
    }
    public Cursor getSearchData(String searchItem, String fireID){
        SQLiteDatabase db = this.getWritableDatabase();
        // The term is wrapped in % wildcards and SQLite LIKE ignores ASCII case, so "an" matches
        // both "Dana" and "Anne".
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE NAME LIKE ? AND FIRE_ID!=? ORDER BY NAME" ,
                new String[]{"%"+searchItem+"%", String.valueOf(fireID)});
    }

    public Cursor getLastMessageNotNull(String searchItem, String fireID){
        SQLiteDatabase db = this.getWritableDatabase();
        // Only rows with LAST_TIMESTAMP set are returned, most recent first, so users with no
        // stored timestamp drop out of this list.
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE LAST_TIMESTAMP NOT NULL AND NAME LIKE ? AND FIRE_ID!=? ORDER BY LAST_TIMESTAMP DESC" ,
                new String[]{"%"+searchItem+"%", String.valueOf(fireID)});
    }
    public Cursor getIDData(String fireID, String searchItem){
        SQLiteDatabase db = this.getWritableDatabase();
        // Besides matching the FIRE_ID, NAME must also contain the search term, so a term that
        // does not match gives an empty cursor even for a stored user.
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE FIRE_ID=? AND NAME LIKE ?",
                new String[]{String.valueOf(fireID), "%"+searchItem+"%"});
    }
    public Integer deleteData(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete (TABLE_NAME,null,null);
    }
    public Cursor isUser(String fireID){
        SQLiteDatabase db = this.getWritableDatabase ( );

        // A non-empty cursor means the FIRE_ID is stored; because it is the primary key, the
        // cursor holds at most one row.
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE FIRE_ID=?",new String[]{String.valueOf(fireID)});
    }
    public Cursor isPhotoURL(String rootID, String rootURL){
        SQLiteDatabase db = this.getWritableDatabase ( );
        // A row comes back only when the stored IMAGE_URL equals rootURL exactly, so an empty
        // cursor means either the URL differs or the user is not stored.
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE FIRE_ID=? and IMAGE_URL=?",
                new String[]{String.valueOf(rootID), String.valueOf(rootURL)});
    }
    public Cursor getPhotoPath(String fireID){
        SQLiteDatabase db = this.getWritableDatabase ( );

        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE FIRE_ID=?",new String[]{String.valueOf(fireID)});
    }
    public Cursor isTimestampEqual(String rootID, String timestamp){
        SQLiteDatabase db = this.getWritableDatabase ( );
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE FIRE_ID=? and LAST_TIMESTAMP=?",
                new String[]{String.valueOf(rootID), String.valueOf(timestamp)});
    }

    public Integer updateData(String fireID, String name, byte[] photoPath, String imageUrl){
        SQLiteDatabase db = this.getWritableDatabase ( );
        ContentValues values = new ContentValues();
        values.put (COL_2,name);
        values.put (COL_3,photoPath);
        values.put (COL_4,imageUrl);
        // FIRE_ID is the key, so at most one row changes; the result is 0 when the ID is not
        // stored, and NUMBER and LAST_TIMESTAMP are left as they were.
        return db.update(TABLE_NAME,values,COL_1+"=?",new String[]{String.valueOf(fireID)});
    }
    public Integer updateUserData(String fireID, String name, String photoPath, String imageUrl){
        SQLiteDatabase db = this.getWritableDatabase ( );
        ContentValues values = new ContentValues();
        values.put (COL_2,name);
        values.put (COL_3,photoPath);
        values.put (COL_4,imageUrl);
        return db.update(TABLE_NAME,values,COL_1+"=?",new String[]{String.valueOf(fireID)});
    }
    public Integer updateName(String fireID, String name){
        SQLiteDatabase db = this.getWritableDatabase ( );
        ContentValues values = new ContentValues();
        values.put (COL_2,name);
        // Only NAME changes; photo, URL and number keep their stored values.
        return db.update(TABLE_NAME,values,COL_1+"=?",new String[]{String.valueOf(fireID)});
    }
}
