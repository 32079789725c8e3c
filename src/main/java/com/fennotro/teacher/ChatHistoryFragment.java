/*
 * Lists every conversation the chat manager holds as one text row, newest last message first. It
 * keeps a parallel list of user ids so a tapped row position maps back to its conversation.
 * refresh rebuilds both lists together on each resume, then asks the host to update its unread
 * label. The host is cast to Callbacks on attach and also receives the chosen id.
 */
package com.fennotro.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.fennotro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The conversations, latest first, each with the contact's nickname (ChatFragment.sNickList),
 * its unread count and last message. Choosing one tells the host activity (Callbacks).
 */
public class ChatHistoryFragment extends ListFragment {
    public interface Callbacks {
        void onItemSelected(String id);

        void updateUnreadLabel();
    }

    private Callbacks mCallbacks;
    private final List<String> mUserIds = new ArrayList<String>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        List<EMConversation> conversations = new ArrayList<EMConversation>(
                EMChatManager.getInstance().getAllConversations().values());
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                // The arguments are swapped for descending order: with a at 100 and b at 200,
                // Long.compare(200, 100) is 1, so b sorts before a. Conversations without messages
                // get 0 from time and go last.
                return Long.compare(time(b), time(a));
            }
        });
        ArrayAdapter<String> rows = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1);
        // Cleared and refilled in the same loop as the rows, so index i of mUserIds is always the
        // id of row i.
        mUserIds.clear();
        for (EMConversation conversation : conversations) {
            Nickname contact = ChatFragment.sNickList.get(conversation.getUserName());
            // Falls back to the user name when the contact is unknown or has no nickname.
            String name = contact != null && contact.getNickName() != null ? contact.getNickName() : conversation.getUserName();
            EMMessage last = conversation.getLastMessage();
            // A conversation with no message shows empty text, while a null body shows as "null"
            // through String.valueOf.
            rows.add(getString(R.string.chat_history_row, name, conversation.getUnreadMsgCount(),
                    last == null ? "" : String.valueOf(last.getBody())));
            mUserIds.add(conversation.getUserName());
        }
        setListAdapter(rows);
        mCallbacks.updateUnreadLabel();
    }

    private static long time(EMConversation conversation) {
        EMMessage last = conversation.getLastMessage();
        return last == null ? 0 : last.getMsgTime();
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Needs the list view, so call it only after the fragment's view exists.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // position indexes mUserIds, which lines up with the rows because both were built by the
        // last refresh.
        mCallbacks.onItemSelected(mUserIds.get(position));
    }
}
