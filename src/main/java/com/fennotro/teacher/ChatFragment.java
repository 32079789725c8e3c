/*
 * Shows and sends the messages of one conversation held by the EaseMob chat manager. onCreateView
 * reads the arguments and registers a receiver for the new-message broadcast. Each broadcast, each
 * onResume and each successful send rebuild the whole list through refresh(), which also resets
 * the unread count. Rows are labelled by senderName(): "me" for sent messages, else the message's
 * nick attribute, else the nickname in sNickList, else the raw sender id. The receiver is
 * unregistered in onDestroyView, so its lifetime matches the view's.
 */
package com.fennotro.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.HashMap;
import java.util.Map;

/**
 * The chat with one user (argument userId, chatType 1) or one group (chatType 2): the
 * conversation's messages and a text input. A sent message carries the course of the arguments
 * class_name and app_id as the attributes v_title and v_id when they are given.
 */
public class ChatFragment extends Fragment {
    /** NicknameDao's contacts by user id, for the senders' names. */
    public static Map<String, Nickname> sNickList = new HashMap<String, Nickname>();
    /**
     * This is a user id in a one-to-one chat and a group id in a group chat; the same id is used
     * to read the conversation and to address sent messages.
     */
    private String mToChatId;
    private boolean mIsGroup;
    private String mClassName;
    private String mAppId;
    private EditText mInput;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;

    /**
     * It reacts to every new-message broadcast, whatever conversation it belongs to, and just
     * rebuilds this conversation's list.
     */
    private final BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_chat, container, false);
        Bundle args = getArguments();
        mToChatId = args.getString("userId");
        mIsGroup = args.getInt("chatType", 1) == 2;
        mClassName = args.getString("class_name");
        mAppId = args.getString("app_id");

        mListView = (ListView) view.findViewById(R.id.chat_list);
        mInput = (EditText) view.findViewById(R.id.chat_input);
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        mListView.setAdapter(mAdapter);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        // Above the application's own new-message receiver (priority 4), which posts the notification.
        IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        // Ordered broadcasts reach higher priorities first; this receiver does not abort the
        // broadcast, so the lower one still runs after it.
        filter.setPriority(5);
        getActivity().registerReceiver(mNewMessageReceiver, filter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onCreateView; a view created again registers the
        // receiver again.
        getActivity().unregisterReceiver(mNewMessageReceiver);
        super.onDestroyView();
    }

    /** Back leaves this chat when it is shown in a pane: true when it did. */
    public boolean onBackPressed() {
        // This always removes only this fragment and always reports the back press as handled.
        getFragmentManager().beginTransaction().remove(this).commit();
        return true;
    }

    private void refresh() {
        EMConversation conversation = EMChatManager.getInstance().getConversation(mToChatId);
        // Each rebuild resets the unread count, so a message that arrives while this view exists
        // is marked read at once.
        conversation.resetUnreadMsgCount();
        mAdapter.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            mAdapter.add(getString(R.string.chat_row, senderName(message), String.valueOf(message.getBody())));
        }
        // This scrolls to the newest message, which is the last row added.
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    private String senderName(EMMessage message) {
        if (message.direct == EMMessage.Direct.SEND) {
            return getString(R.string.chat_me);
        }
        try {
            // This throws EaseMobException when the message has no nick attribute; that case falls
            // through to the contact lookup.
            String nickname = message.getStringAttribute("nick");
            if (!TextUtils.isEmpty(nickname)) {
                return nickname;
            }
        } catch (EaseMobException e) {
            // No nickname in the message: the contact's, else the sender's id, is shown.
        }
        Nickname contact = sNickList.get(message.getFrom());
        // For example, sender "u42" with no nick attribute and no entry in sNickList is shown as
        // "u42".
        return contact != null && !TextUtils.isEmpty(contact.getNickName()) ? contact.getNickName() : message.getFrom();
    }

    private void sendText() {
        String text = mInput.getText().toString().trim();
        // Text that is empty or only whitespace sends nothing; other text is sent trimmed.
        if (text.length() == 0) {
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setChatType(mIsGroup ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
        message.setTo(mToChatId);
        message.setBody(new TextMessageBody(text));
        // The course attributes are attached only when non-empty, so a chat opened without a
        // course sends plain messages.
        if (!TextUtils.isEmpty(mClassName)) {
            message.setAttribute("v_title", mClassName);
        }
        if (!TextUtils.isEmpty(mAppId)) {
            message.setAttribute("v_id", mAppId);
        }
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The input is cleared only on success, so the text of a failed message stays in
                // the box for another try.
                mInput.setText("");
                refresh();
            }

            @Override
            public void onError(int code, String error) {
                Toast.makeText(getActivity(), R.string.chat_send_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }
}
