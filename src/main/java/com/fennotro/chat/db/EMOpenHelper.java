/*
 * Opens one SQLite database per logged-in user, with a file name built from the user name that
 * Fennotro reports plus "_chat_ext.db". On first open it creates three tables: nicknames keyed by
 * user name, notification rows with an autoincrement key, and one recent-notification row per
 * sender. NicknameDao and NotifyDao both get their connection through getInstance, so they share
 * one helper and its open database until closeDB clears it.
 */
package com.fennotro.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.qtproject.qt5.android.bindings.Fennotro;

public class EMOpenHelper extends SQLiteOpenHelper {
    
    private static EMOpenHelper instance = null;
    
    /**
     * SQLiteOpenHelper compares this number with the one stored in an existing file and calls
     * onUpgrade when this one is higher.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String NICK_TABLE_CREATE =
            "CREATE TABLE " + NicknameDao.TABLE_NAME + " ("
                    + NicknameDao.COLUMN_NAME_ID + " TEXT PRIMARY KEY, " 
                    + NicknameDao.COLUMN_NAME_NICK + " TEXT"
                    + ");";

    private static final String NOTIFY_TABLE_CREATE =
            "CREATE TABLE " + NotifyDao.TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + NotifyDao.COLUMN_MSGID_ID + " TEXT, "
                    + NotifyDao.COLUMN_FROM_ID + " TEXT, " 
                    + NotifyDao.COLUMN_TIME_ID + " TEXT"
                    + ");";

    /**
     * from_user is the primary key, so the table holds at most one row per sender, and
     * NotifyDao.saveNotifyRecent's replace overwrites that row.
     */
    private static final String NOTIFY_RECENT_TABLE_CREATE =
            "CREATE TABLE " + NotifyDao.RECENT_TABLE_NAME + " ("
                    + NotifyDao.COLUMN_FROM_ID + " TEXT PRIMARY KEY, "
                    + NotifyDao.COLUMN_NICKNAME_ID + " TEXT, "
                    + NotifyDao.COLUMN_MSGID_ID + " TEXT, " 
                    + NotifyDao.COLUMN_CONTENT_ID + " TEXT, "
                    + NotifyDao.COLUMN_TIME_ID + " TEXT"
                    + ");";
    

    //根据userId来初始化该对象，DB name中会含有userId
    private EMOpenHelper(Context context) {
        // The file name is fixed when the helper is built, so a different user name only takes
        // effect after closeDB drops the instance and getInstance builds a new one.
        super(context, getUserDatabaseName(), null, DATABASE_VERSION);
    }

    /**
     * 创建EMOpenHelper
     *
     * @param ctx
     */
    public static EMOpenHelper getInstance(Context ctx) {
        // One helper until closeDB. The application context keeps it from holding an Activity.
        if (instance == null) {
            instance = new EMOpenHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    private static String getUserDatabaseName() {
        Fennotro.instance();
        // For a user name "u1" the file is "u1_chat_ext.db".
        return Fennotro.getUserName() + "_chat_ext.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not yet exist, so these three statements define
        // the schema of every version 1 database.
        db.execSQL(NICK_TABLE_CREATE);
        db.execSQL(NOTIFY_TABLE_CREATE);
        db.execSQL(NOTIFY_RECENT_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        if (instance != null) {
            try {
                // getWritableDatabase opens the file if it is not already open, so there is always
                // a handle to close. Any failure is printed, and the instance is still cleared.
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the static means the next getInstance builds a new helper, which reads the
            // current user name again.
            instance = null;
        }
    }
}
