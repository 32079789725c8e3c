// Stand-in for the Easemob chat SDK's EMConversation (com.easemob.chat): the messages exchanged
// with one peer (a user, or a group id for group chat). It is a view of EMChatManager's in-memory
// store, so every EMConversation made for the same peer sees and changes the same messages.
package com.easemob.chat;

import java.util.List;

public class EMConversation {
    private final String mUserName;

    public EMConversation(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }

    /** A copy, oldest first. */
    public List<EMMessage> getAllMessages() {
        return EMChatManager.getInstance().messagesOf(mUserName);
    }

    public int getMsgCount() {
        return getAllMessages().size();
    }

    /** Null when there is no message. */
    public EMMessage getLastMessage() {
        List<EMMessage> messages = getAllMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public int getUnreadMsgCount() {
        return EMChatManager.getInstance().unreadCountOf(mUserName);
    }

    public void resetUnreadMsgCount() {
        EMChatManager.getInstance().resetUnreadCount(mUserName);
    }

    public void removeMessage(String msgId) {
        EMChatManager.getInstance().removeMessage(mUserName, msgId);
    }
}
