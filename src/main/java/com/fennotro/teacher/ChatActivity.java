package com.fennotro.teacher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.fennotro.R;

/**
 * The chat with one user (extra answer_uid, chatType 1) or one group (extra groupId, chatType 2).
 * Shows the conversation's messages and sends texts. A sent message carries the course of the
 * extras class_name and app_id as the attributes v_title and v_id when they are given.
 */
public class ChatActivity extends Activity {
    private String mToChatId;
    private boolean mIsGroup;
    private String mClassName;
    private String mAppId;
    private EditText mInput;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;

    private final BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Intent intent = getIntent();
        mIsGroup = intent.getIntExtra("chatType", 1) == 2;
        mToChatId = intent.getStringExtra(mIsGroup ? "groupId" : "answer_uid");
        if (TextUtils.isEmpty(mToChatId)) {
            finish();
            return;
        }
        mClassName = intent.getStringExtra("class_name");
        mAppId = intent.getStringExtra("app_id");
        String nickname = intent.getStringExtra("answer_nickname");
        setTitle(TextUtils.isEmpty(nickname) ? mToChatId : nickname);

        mListView = (ListView) findViewById(R.id.chat_list);
        mInput = (EditText) findViewById(R.id.chat_input);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        // Above the application's own new-message receiver (priority 4), which posts the notification.
        IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        filter.setPriority(5);
        registerReceiver(mNewMessageReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            unregisterReceiver(mNewMessageReceiver);
        }
    }

    private void refresh() {
        EMConversation conversation = EMChatManager.getInstance().getConversation(mToChatId);
        conversation.resetUnreadMsgCount();
        mAdapter.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            mAdapter.add(getString(R.string.chat_row, senderName(message), String.valueOf(message.getBody())));
        }
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    private String senderName(EMMessage message) {
        if (message.direct == EMMessage.Direct.SEND) {
            return getString(R.string.chat_me);
        }
        try {
            String nickname = message.getStringAttribute("nick");
            if (!TextUtils.isEmpty(nickname)) {
                return nickname;
            }
        } catch (EaseMobException e) {
            // No nickname: the sender's id is shown.
        }
        return message.getFrom();
    }

    private void sendText() {
        String text = mInput.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setChatType(mIsGroup ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
        message.setTo(mToChatId);
        message.setBody(new TextMessageBody(text));
        if (!TextUtils.isEmpty(mClassName)) {
            message.setAttribute("v_title", mClassName);
        }
        if (!TextUtils.isEmpty(mAppId)) {
            message.setAttribute("v_id", mAppId);
        }
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                mInput.setText("");
                refresh();
            }

            @Override
            public void onError(int code, String error) {
                Toast.makeText(ChatActivity.this, R.string.chat_send_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }
}
