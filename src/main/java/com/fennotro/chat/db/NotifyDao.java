/*
 * Stores notification message ids per sender in the notify table, and a latest-notification
 * summary per sender in notify_recent, both in the per-user database shared through EMOpenHelper.
 * The query methods return raw cursors, or null when the database is not open, and the caller must
 * close them. saveNotify adds one row per message, while saveNotifyRecent replaces the sender's
 * single summary row. deleteNotifySession walks the sender's notify rows and removes each message
 * id from the EMConversation for that user name. It then deletes the sender's rows from both
 * tables.
 */
package com.fennotro.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.chat.EMConversation;
import com.fennotro.teacher.Nickname;

public class NotifyDao {
    public static final String TABLE_NAME = "notify";
    public static final String RECENT_TABLE_NAME = "notify_recent";
    public static final String COLUMN_MSGID_ID = "msgid";
    public static final String COLUMN_FROM_ID = "from_user";
    public static final String COLUMN_TIME_ID = "timestamp";
    public static final String COLUMN_NICKNAME_ID = "nickname";
    public static final String COLUMN_CONTENT_ID = "content";

    private EMOpenHelper dbHelper;

    /**
     * Holds one notify row. All three values are stored as text.
     */
    public static class Notify {
        public String mMsgId;
        public String mFromId;
        public String mTimeStamp;
    }

    /**
     * Holds one notify_recent row. mFromId is that table's primary key.
     */
    public static class NotifyRecent {
        public String mMsgId;
        public String mFromId;
        public String mTimeStamp;
        public String mNickname;
        public String mContent;
    }

    public NotifyDao(Context context) {
        dbHelper = EMOpenHelper.getInstance(context);
    }

    /**
     * 根据信息来源获取全部notify id
     *
     * @param userName
     * @return
     */
    public Cursor queryNotify(String userName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        if (db.isOpen()) {
            // Returns all columns of every row from this sender, in no stated order.
            cursor = db.query(TABLE_NAME, null, COLUMN_FROM_ID + " = ?", new String[] { userName }, null, null, null);
        }

        return cursor;
    }

    /**
     * 获取所有的信息来源名字
     *
     * @return
     */
    public Cursor queryFromUser() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        if (db.isOpen()) {
            // Groups rows by sender and returns each sender once, with the smallest _id among its
            // rows, aliased back to _id. For example, rows 3 and 7 from "a" and row 5 from "b"
            // give the pairs ("a",3) and ("b",5).
            cursor = db.query(true, TABLE_NAME, new String[] { COLUMN_FROM_ID, "MIN(_id) AS _id" }, null, null, COLUMN_FROM_ID, null, null, null);
        }

        return cursor;
    }

    /**
     * 查询返回recent表中的数据
     *
     * @return
     */
    public Cursor queryRecentNotify() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        if (db.isOpen()) {
            cursor =
                db.query(true, RECENT_TABLE_NAME, new String[] { COLUMN_FROM_ID, COLUMN_MSGID_ID, COLUMN_CONTENT_ID,
                    COLUMN_NICKNAME_ID, COLUMN_TIME_ID }, null, null, null, null, COLUMN_TIME_ID + " DESC", null);
        }
        return cursor;
    }

    /**
     * 删除通知id
     *
     * @param msgId
     */
    public void removeNotify(String msgId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Removes every notify row carrying this message id.
            db.delete(TABLE_NAME, COLUMN_MSGID_ID + "=?", new String[] { msgId });
        }
    }

    public Nickname getContact(String username) {
        return null;
    }

    public void saveNotify(Notify notify) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Nothing prevents two rows with the same msgid. Each call adds a new row with a fresh
        // _id.
        values.put(COLUMN_FROM_ID, notify.mFromId);
        values.put(COLUMN_MSGID_ID, notify.mMsgId);
        values.put(COLUMN_TIME_ID, notify.mTimeStamp);

        if (db.isOpen()) {
            db.insert(TABLE_NAME, null, values);
        }
    }

    public void saveNotifyRecent(final NotifyRecent record) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_FROM_ID, record.mFromId);
        values.put(COLUMN_MSGID_ID, record.mMsgId);
        values.put(COLUMN_TIME_ID, record.mTimeStamp);
        values.put(COLUMN_CONTENT_ID, record.mContent);
        values.put(COLUMN_NICKNAME_ID, record.mNickname);

        if (db.isOpen()) {
            // replace deletes any existing row with the same from_user before inserting, which
            // keeps one summary per sender.
            db.replace(RECENT_TABLE_NAME, null, values);
        }
    }

    public void deleteNotifySession(String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db.isOpen()) {

            // 删除消息及消息缓存
            Cursor cursor = queryNotify(username);
            // Each stored message id is also removed from the chat conversation for this user
            // name, so the cached messages go along with the rows.
            EMConversation conversation = new EMConversation(username);
            int columnIndex = cursor.getColumnIndex(COLUMN_MSGID_ID);

            while (cursor.moveToNext()) {
                String msgId = cursor.getString(columnIndex);
                conversation.removeMessage(msgId);
                db.delete(TABLE_NAME, COLUMN_MSGID_ID + " = ?", new String[] { msgId });
            }
            cursor.close();
            // Deletes any of this sender's rows that are still left after the per-id deletes.
            db.delete(TABLE_NAME, COLUMN_FROM_ID + " = ?", new String[] { username });

            // 删除recent记录
            db.delete(RECENT_TABLE_NAME, COLUMN_FROM_ID + " = ?", new String[] { username });
        }
    }
}
