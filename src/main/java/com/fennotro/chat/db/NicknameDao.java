/*
 * Reads and writes user-name/nickname pairs in the nickname table of the shared per-user database
 * from EMOpenHelper. Each method gets the database from the helper on every call and skips its
 * work when the handle is not open. In that case reads return an empty map or null, and writes do
 * nothing. The user name is the primary key, so saveContact adds a new pair and updateContact
 * changes an existing one.
 */
package com.fennotro.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennotro.teacher.Nickname;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NicknameDao {
    public static final String TABLE_NAME = "nickname";
    public static final String COLUMN_NAME_NICK = "nick";
    public static final String COLUMN_NAME_ID = "username";

    private EMOpenHelper dbHelper;

    public NicknameDao(Context context) {
        dbHelper = EMOpenHelper.getInstance(context);
    }

    public void saveContactList(List<Nickname> contactList) {
    }

    public Map<String, Nickname> getContactList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Map<String, Nickname> users = new HashMap<String, Nickname>();
        if (db.isOpen()) {
            // Reads every row, in no stated order. Because the query uses select *, columns are
            // looked up by name, not by position.
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
            while (cursor.moveToNext()) {
                String username = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));
                String nick = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICK));
                // 添加user到map
                Nickname user = new Nickname();
                user.setUserName(username);
                user.setNickName(nick);
                // The user name is the table's primary key, so each row gives its own map entry
                // and none overwrite another.
                users.put(username, user);
            }
            cursor.close();
        }
        return users;
    }

    /**
     * 删除一个联系人
     *
     * @param username
     */
    public void deleteContact(String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Deleting a user name that has no row changes nothing.
            db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[] { username });
        }

    }

    /**
     * 保存一个联系人
     *
     * @param user
     */
    public void saveContact(Nickname user) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_ID, user.getUserName());
        // A null nickname is left out of the values, so a new row stores NULL in the nick column.
        if (user.getNickName() != null)
            values.put(COLUMN_NAME_NICK, user.getNickName());
        if (db.isOpen()) {
            // insert does not overwrite. If the user name already exists, the primary key rejects
            // the row, and SQLiteDatabase.insert returns -1 instead of throwing.
            db.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * update a username for displayname
     *
     * @param user
     */
    public void updateContact(Nickname user) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_ID, user.getUserName());
        // A null nickname is left out here too, so the stored nick is kept rather than cleared.
        if (user.getNickName() != null)
            values.put(COLUMN_NAME_NICK, user.getNickName());

        if (db.isOpen()) {
            // The row is matched on the same user name that is written, so the key column keeps
            // its value. If no row matches, nothing changes.
            db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?", new String[] { user.getUserName() });
        }
    }
    
    /**
     * 根据username获取Userinfo
     *
     * @param username
     * @return
     */
    public Nickname getContact(String username) {
        Nickname user = new Nickname();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            // Matching on the primary key gives at most one row.
            Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_ID + " = ?", new String[] { username }, null, null, null);
            if (cursor.moveToFirst()) {

                String nick = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICK));

                user.setUserName(username);
                user.setNickName(nick);
                // The cursor is closed on both paths before returning.
                cursor.close();

                return user;
            }
            cursor.close();
        }

        // Returns null when no row matches or the database is not open. Only a found row yields a
        // filled Nickname.
        return null;
    }
}
