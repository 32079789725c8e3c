/*
 * Shows one sender's stored notify rows as text lines, newest on top, with the sender's nickname
 * in the title. onCreate reads the sender id and sets up the list. onResume rebuilds the rows from
 * NotifyDao each time, looking up each stored message id in the chat manager for its text.
 */
package com.fennotro.teacher;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.fennotro.R;
import com.fennotro.chat.db.NotifyDao;

import java.text.DateFormat;
import java.util.Date;

/**
 * The notify messages of one sender (extra answer_uid), as NotifyDao stored them, with their time
 * and, while the chat still holds the message, its text.
 */
public class NotifyListActivity extends Activity {
    private String mFromId;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_list);

        mFromId = getIntent().getStringExtra("answer_uid");
        if (TextUtils.isEmpty(mFromId)) {
            // Without a sender id there is nothing to query, so the screen closes before the
            // adapter is made.
            finish();
            return;
        }
        ListView listView = (ListView) findViewById(R.id.notify_list);
        listView.setEmptyView(findViewById(R.id.notify_empty));
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mAdapter is left null by that early exit in onCreate, and this guard then skips the
        // query.
        if (mAdapter == null) {
            return;
        }
        NotifyDao dao = new NotifyDao(this);
        setTitle(getString(R.string.notify_list_title, senderName(dao)));

        // Cleared before requerying, so coming back to the screen does not add the rows a second
        // time.
        mAdapter.clear();
        Cursor cursor = dao.queryNotify(mFromId);
        if (cursor == null) {
            return;
        }
        try {
            int msgIdCol = cursor.getColumnIndex(NotifyDao.COLUMN_MSGID_ID);
            int timeCol = cursor.getColumnIndex(NotifyDao.COLUMN_TIME_ID);
            while (cursor.moveToNext()) {
                EMMessage message = EMChatManager.getInstance().getMessage(cursor.getString(msgIdCol));
                // A stored id whose message the chat manager no longer returns shows the
                // notify_message_gone text instead.
                String content = message != null ? String.valueOf(message.getBody())
                        : getString(R.string.notify_message_gone);
                // The rows come oldest first: each goes on top, so the newest shows first.
                mAdapter.insert(getString(R.string.notify_row, formatTime(cursor.getString(timeCol)), content), 0);
            }
        } finally {
            cursor.close();
        }
    }

    /** The nickname of the sender's recent notify row, else the sender's id. */
    private String senderName(NotifyDao dao) {
        Cursor cursor = dao.queryRecentNotify();
        if (cursor != null) {
            try {
                int fromCol = cursor.getColumnIndex(NotifyDao.COLUMN_FROM_ID);
                int nickCol = cursor.getColumnIndex(NotifyDao.COLUMN_NICKNAME_ID);
                while (cursor.moveToNext()) {
                    // The first row for this sender with a non-empty nickname wins; rows for other
                    // senders or with empty nicknames are skipped.
                    if (mFromId.equals(cursor.getString(fromCol)) && !TextUtils.isEmpty(cursor.getString(nickCol))) {
                        return cursor.getString(nickCol);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return mFromId;
    }

    private String formatTime(String timeStamp) {
        try {
            // The stored time is read as milliseconds since the epoch and shown in the locale's
            // default date-time format.
            return DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(timeStamp)));
        } catch (NumberFormatException e) {
            // Text that is not a number, such as "abc", is shown as is; a null stamp also lands
            // here and shows as "null".
            return String.valueOf(timeStamp);
        }
    }
}
