/*
 * Stores the payments that await confirmation in one SQLite table keyed by pay_key. savePaymentMsg
 * inserts a row, or replaces the row with the same key. getPaymentMsg reads every row back into
 * PaymentMsg objects, and deletePaymentMsg removes a row by its key, so a payment is saved, read
 * back for resending, then deleted.
 */
package com.fennotro.paylibrary.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the payments that still wait for the server's confirmation, in the database "payment".
 */
public class PaymentDao extends SQLiteOpenHelper {
    private static final String TABLE = "payment_msg";

    public PaymentDao(Context context) {
        // The database is named "payment" at schema version 1; onCreate runs only when the file
        // does not exist yet.
        super(context, "payment", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column names are the keys used by savePaymentMsg and getPaymentMsg; pay_key is the
        // primary key, so each payment is stored at most once.
        db.execSQL("CREATE TABLE " + TABLE + " (pay_key TEXT PRIMARY KEY, secret TEXT, userid INTEGER, price TEXT,"
                + " item_number INTEGER, modelid INTEGER, to_uid INTEGER, type INTEGER, promo_code TEXT, app_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void savePaymentMsg(PaymentMsg msg, Context context) {
        ContentValues values = new ContentValues();
        values.put("pay_key", msg.getPay_key());
        values.put("secret", msg.getSecret());
        values.put("userid", msg.getUserid());
        values.put("price", msg.getPrice());
        values.put("item_number", msg.getItem_number());
        values.put("modelid", msg.getModelid());
        values.put("to_uid", msg.getTo_uid());
        values.put("type", msg.getType());
        values.put("promo_code", msg.getPromo_code());
        values.put("app_id", msg.getApp_id());
        // With CONFLICT_REPLACE, a second save of the same pay_key overwrites the row instead of
        // failing on the key.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<PaymentMsg> getPaymentMsg(Context context) {
        List<PaymentMsg> list = new ArrayList<PaymentMsg>();
        // This reads all columns of all rows, in no set order; an empty table gives an empty list.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            // The constructor takes secret before pay_key, the reverse of the table's column
            // order.
            list.add(new PaymentMsg(c.getString(c.getColumnIndex("secret")), c.getString(c.getColumnIndex("pay_key")),
                    c.getInt(c.getColumnIndex("userid")), c.getString(c.getColumnIndex("price")),
                    c.getInt(c.getColumnIndex("item_number")), c.getInt(c.getColumnIndex("modelid")),
                    c.getInt(c.getColumnIndex("to_uid")), c.getInt(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("promo_code")), c.getString(c.getColumnIndex("app_id"))));
        }
        c.close();
        return list;
    }

    public void deletePaymentMsg(PaymentMsg msg, Context context) {
        // Only pay_key is matched; if that key is not stored, nothing is deleted.
        getWritableDatabase().delete(TABLE, "pay_key = ?", new String[] { msg.getPay_key() });
    }
}
