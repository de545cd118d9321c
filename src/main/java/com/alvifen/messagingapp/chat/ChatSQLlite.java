/*
 * Local SQLite store of chat messages, one row per message. Each method opens the database through
 * getWritableDatabase and runs one statement with bound parameters. It then returns a Cursor that
 * the caller reads and closes, a count of changed rows, or nothing. Rows are found by ID, by
 * sender plus timestamp, or by the pair of participant ids in either direction. CONVERSATION and
 * conversationArgs keep the placeholders and arguments for that last case in step.
 */
package com.alvifen.messagingapp.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Keep;

@Keep
public class ChatSQLlite extends SQLiteOpenHelper {

    /**
     * Callers read rows by index, so the column order is fixed: 0 ID, 1 FROM_ID, 2 TO_ID, 3 BODY,
     * 4 TIMESTAMP, 5 TYPE, 6 FORWARDED, 7 RECEIVED, 8 READ. The three flags are stored as 1 or 0.
     */
    public static final String DATABASE_NAME = "Chat.db";
    public static final String TABLE_NAME = "chat_table";
    /**
     * These names are the ContentValues keys, but the SQL strings below spell the same names out
     * literally, so a rename must change both.
     */
    public static final String COL_1 = "ID";
    public static final String COL_2 = "FROM_ID";
    public static final String COL_3 = "TO_ID";
    public static final String COL_4 = "BODY";
    public static final String COL_5 = "TIMESTAMP";
    public static final String COL_6 = "TYPE";
    public static final String COL_7 = "FORWARDED";
    public static final String COL_8 = "RECEIVED";
    public static final String COL_9 = "READ";

    /**
     * A conversation is every row between two ids, in either direction.
     */
    private static final String CONVERSATION = "((FROM_ID=? AND TO_ID=?) OR (FROM_ID=? AND TO_ID=?))";

    /**
     * Version 1. Raising this number makes SQLiteOpenHelper call onUpgrade the next time the
     * database is opened.
     */
    public ChatSQLlite(Context context) {
        super(context, DATABASE_NAME, null , 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when Chat.db does not exist yet. The column order written here is the index
        // order callers read.
        db.execSQL("create table " + TABLE_NAME +" (ID INTEGER PRIMARY KEY AUTOINCREMENT, FROM_ID TEXT, TO_ID TEXT, BODY TEXT, TIMESTAMP INTEGER, TYPE TEXT, FORWARDED INTEGER, RECEIVED INTEGER, READ INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored message and creates an empty table again.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }

    public boolean insertData(String fromID, String toID, String body, long timestamp, String type, boolean forwarded, boolean received, boolean read){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put (COL_2, fromID);
        contentValues.put (COL_3, toID);
        contentValues.put (COL_4, body);
        contentValues.put (COL_5, timestamp);
        contentValues.put (COL_6, type);
        contentValues.put (COL_7, forwarded);
        contentValues.put (COL_8, received);
        contentValues.put (COL_9, read);
        // insert returns the new row ID, or -1 when the row could not be written; that is the only
        // failure reported to the caller.
        long result = db.insert(ChatSQLlite.TABLE_NAME,null, contentValues);
        return result != -1;
    }

    /**
     * Sender plus timestamp is what callers use to tell whether a message is already stored.
     */
    public Cursor isTimestampEqual(String fromID, String timestamp){
        SQLiteDatabase db = this.getWritableDatabase();
        // The timestamp arrives as a String and is bound as text, and the INTEGER column's
        // affinity converts it for the comparison, so "1500" matches a stored 1500. An empty
        // cursor means no such row.
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE FROM_ID=? AND TIMESTAMP=?",
                new String[]{String.valueOf(fromID), String.valueOf(timestamp)});
    }

    /**
     * Only the three flags are rewritten. Returns the number of rows changed.
     */
    public Integer updateReceiveMessage(String fromID, String toID, long timestamp, boolean forwarded, boolean received, boolean read){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put (COL_7, forwarded);
        values.put (COL_8, received);
        values.put (COL_9, read);
        // Matches on sender, receiver and timestamp. Every row with those three values is changed,
        // and 0 means none matched.
        return db.update(TABLE_NAME, values, "FROM_ID=? AND TO_ID=? AND TIMESTAMP=?",
                new String[]{String.valueOf(fromID), String.valueOf(toID), String.valueOf(timestamp)});
    }

    /**
     * Column 0 is the sender and column 1 the receiver of the stored messages.
     */
    public Cursor getFromToID(){
        SQLiteDatabase db = this.getWritableDatabase();
        // A pair appears once per direction: messages both ways between A and B give the rows
        // (A,B) and (B,A).
        return db.rawQuery("SELECT DISTINCT FROM_ID, TO_ID FROM "+ TABLE_NAME, null);
    }

    /**
     * The newest row sent to or by partnerID. AUTOINCREMENT IDs only grow, so the highest ID is
     * the row stored last.
     */
    public Cursor getLastMessage(String partnerID){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE FROM_ID=? OR TO_ID=? ORDER BY ID DESC LIMIT 1",
                new String[]{String.valueOf(partnerID), String.valueOf(partnerID)});
    }

    /**
     * The partner's rows to the owner whose read flag is not set. Callers count the rows.
     */
    public Cursor notReadCount(String ownerID, String partnerID){
        SQLiteDatabase db = this.getWritableDatabase();
        // The arguments are bound partner then owner, matching FROM_ID then TO_ID. Swapping them
        // would count the owner's own unread sends instead.
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE FROM_ID=? AND TO_ID=? AND READ=?",
                new String[]{String.valueOf(partnerID), String.valueOf(ownerID), "0"});
    }

    /**
     * The row of the conversation stored last, so right after an insert it is the new row.
     */
    public Cursor getLastConversationData(String fromID, String toID){
        SQLiteDatabase db = this.getWritableDatabase();
        // ORDER BY ID DESC LIMIT 1 leaves at most one row. The cursor is empty when the two ids
        // share no message.
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE " + CONVERSATION + " ORDER BY ID DESC LIMIT 1",
                conversationArgs(fromID, toID));
    }

    public Cursor getImageMessage(String fromID, String toID){
        SQLiteDatabase db = this.getWritableDatabase();
        // The four conversation arguments are built inline here, followed by "image" for TYPE, so
        // image rows in both directions are returned.
        return db.rawQuery("select * from "+ TABLE_NAME + " WHERE " + CONVERSATION + " AND TYPE=?",
                new String[]{String.valueOf(fromID), String.valueOf(toID), String.valueOf(toID), String.valueOf(fromID), "image"});
    }

    public void deleteConversation(String fromID, String toID){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the messages in both directions. The row count that delete returns is dropped.
        db.delete(TABLE_NAME, CONVERSATION, conversationArgs(fromID, toID));
    }

    /**
     * ids is a list joined with ", ", for example "3, 7, 9". Each id is bound as its own
     * parameter.
     */
    public void deleteMessage(String ids){
        SQLiteDatabase db = this.getWritableDatabase();
        // Trace: "3, 7, 9" splits into "3", " 7" and " 9". trim drops the spaces, and the loop
        // builds "?,?,?", one placeholder per id.
        String[] idArray = ids.split(",");
        String placeholders = "";
        for (int i = 0; i < idArray.length; i++) {
            idArray[i] = idArray[i].trim();
            placeholders += (i == 0 ? "?" : ",?");
        }
        db.delete(TABLE_NAME, "ID IN (" + placeholders + ")", idArray);
    }

    /**
     * For a row this user sent, found by its ID. Only the three flags are rewritten; the body
     * stays, since an image row's body is its local file.
     */
    public Integer ownerMessageUpdateData(int id, String fromID, String toID, String body, long timestamp, String type, boolean forwarded, boolean received, boolean read){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put (COL_7, forwarded);
        values.put (COL_8, received);
        values.put (COL_9, read);
        // Requiring FROM_ID as well as ID means the row changes only if the given sender stored
        // it; otherwise 0 is returned.
        return db.update(TABLE_NAME, values, "ID=? AND FROM_ID=?",
                new String[]{String.valueOf(id), String.valueOf(fromID)});
    }

    /**
     * For a received row, found by its sender and timestamp. Only the three flags are rewritten.
     */
    public Integer updateData(int id, String fromID, String toID, String body, long timestamp, String type, boolean forwarded, boolean received, boolean read){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put (COL_7, forwarded);
        values.put (COL_8, received);
        values.put (COL_9, read);
        // Every row with this sender and timestamp is changed, and the count returned tells how
        // many.
        return db.update(TABLE_NAME, values, "FROM_ID=? AND TIMESTAMP=?",
                new String[]{String.valueOf(fromID), String.valueOf(timestamp)});
    }

    /**
     * Only BODY is rewritten, for example a remote image URL replaced by the saved file's path.
     */
    public Integer updateImageData(String fromID, String toID, String body, long timestamp){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put (COL_4, body);
        // Uses the same three-key match as updateReceiveMessage, so the row sent at that timestamp
        // between these two ids is the one rewritten.
        return db.update(TABLE_NAME, values, "FROM_ID=? AND TO_ID=? AND TIMESTAMP=?",
                new String[]{String.valueOf(fromID), String.valueOf(toID), String.valueOf(timestamp)});
    }

    public int getConversationCount(String fromID, String toID){
        SQLiteDatabase db = this.getWritableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME, CONVERSATION, conversationArgs(fromID, toID));
    }

    /**
     * Of the conversation's limit rows from offset, oldest first, those whose body contains
     * search. An empty search matches every row. A negative offset counts as 0.
     */
    public Cursor getSearchConversationDataLimit(String fromID, String toID, String search, int offset, int limit){
        SQLiteDatabase db = this.getWritableDatabase();
        // Example with 50 rows in the conversation: offset 40 and limit 20 page rows 41 to 50.
        // Only those whose BODY contains search are kept, so the cursor can hold fewer than limit
        // rows.
        return db.rawQuery("select * from (select * from "+ TABLE_NAME + " WHERE " + CONVERSATION + " ORDER BY ID LIMIT ? OFFSET ?) WHERE BODY LIKE ? ORDER BY ID",
                new String[]{String.valueOf(fromID), String.valueOf(toID), String.valueOf(toID), String.valueOf(fromID),
                        String.valueOf(limit), String.valueOf(offset), "%"+search+"%"});
    }

    private String[] conversationArgs(String fromID, String toID){
        // The order fromID, toID, toID, fromID fills CONVERSATION's four placeholders: first the
        // from-to direction, then the reverse.
        return new String[]{String.valueOf(fromID), String.valueOf(toID), String.valueOf(toID), String.valueOf(fromID)};
    }
}
