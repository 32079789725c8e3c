// Stand-in for the Easemob chat SDK's EMChatManager (com.easemob.chat). No chat server can be had,
// so everything lives in memory in this process: login accepts any non-empty user and password,
// sent messages are stored in the peer's conversation, and a message arriving for the logged-in
// user (handed in through deliverIncomingMessage) is stored and announced with an ordered
// broadcast of getNewMessageBroadcastAction() carrying the extras "msgid" and "from".
// reportDisconnected tells the connection listeners of a lost connection.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMChatManager {
    private static final String TAG = "EMChatManager";
    private static final EMChatManager sInstance = new EMChatManager();

    /** Error code passed to EMCallBack.onError when login lacks a user name or password. */
    public static final int ERROR_INVALID_LOGIN = -1;
    /** Error code passed to EMCallBack.onError when sending without a logged-in user. */
    public static final int ERROR_NOT_LOGGED_IN = -2;

    private final EMChatOptions mOptions = new EMChatOptions();
    private final List<EMConnectionListener> mConnectionListeners = new ArrayList<EMConnectionListener>();
    /** Peer (user or group id) to its messages, oldest first. */
    private final Map<String, List<EMMessage>> mMessages = new LinkedHashMap<String, List<EMMessage>>();
    /** Ids of arrived messages not yet read (see EMConversation.resetUnreadMsgCount). */
    private final Set<String> mUnreadIds = new HashSet<String>();
    /** Arrived messages whose broadcast waits for EMChat.setAppInited. */
    private final List<EMMessage> mPendingBroadcasts = new ArrayList<EMMessage>();
    private String mCurrentUser;

    public static EMChatManager getInstance() {
        return sInstance;
    }

    public EMChatOptions getChatOptions() {
        return mOptions;
    }

    public String getNewMessageBroadcastAction() {
        return "com.easemob.chat.action.NEW_MESSAGE";
    }

    public String getOfflineMessageBroadcastAction() {
        return "com.easemob.chat.action.OFFLINE_MESSAGE";
    }

    public String getCmdMessageBroadcastAction() {
        return "com.easemob.chat.action.CMD_MESSAGE";
    }

    /**
     * Succeeds for any non-empty user and password, records the user as the current one and tells
     * the connection listeners that the chat is connected. The callback runs on the calling thread.
     */
    public void login(String user, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            callback.onError(ERROR_INVALID_LOGIN, "user name or password is empty");
            return;
        }
        synchronized (this) {
            mCurrentUser = user;
        }
        callback.onSuccess();
        for (EMConnectionListener listener : connectionListeners()) {
            listener.onConnected();
        }
    }

    public synchronized void logout() {
        mCurrentUser = null;
    }

    /** The logged-in user, or null. */
    public synchronized String getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void addConnectionListener(EMConnectionListener listener) {
        if (listener != null && !mConnectionListeners.contains(listener)) {
            mConnectionListeners.add(listener);
        }
    }

    private synchronized List<EMConnectionListener> connectionListeners() {
        return new ArrayList<EMConnectionListener>(mConnectionListeners);
    }

    /** Tells every connection listener that the connection was lost with this error code. */
    public void reportDisconnected(int error) {
        for (EMConnectionListener listener : connectionListeners()) {
            listener.onDisconnected(error);
        }
    }

    /** Never null: a peer without messages has an empty conversation. */
    public EMConversation getConversation(String userName) {
        return new EMConversation(userName);
    }

    /** The peers that have messages, in the order their first message came. */
    public synchronized Map<String, EMConversation> getAllConversations() {
        Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
        for (String peer : mMessages.keySet()) {
            conversations.put(peer, new EMConversation(peer));
        }
        return conversations;
    }

    /** All unread messages of all conversations. */
    public synchronized int getUnreadMsgsCount() {
        return mUnreadIds.size();
    }

    /** A stored message of any conversation, or null. */
    public synchronized EMMessage getMessage(String msgId) {
        for (List<EMMessage> messages : mMessages.values()) {
            for (EMMessage message : messages) {
                if (message.getMsgId().equals(msgId)) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Sends as the logged-in user: the message is stored in the conversation with its receiver
     * (the group id for group chat) and the callback is told of success on the calling thread.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        boolean sent = false;
        synchronized (this) {
            if (mCurrentUser != null) {
                message.setFrom(mCurrentUser);
                message.direct = EMMessage.Direct.SEND;
                store(message.getTo(), message);
                sent = true;
            }
        }
        if (!sent) {
            if (callback != null) {
                callback.onError(ERROR_NOT_LOGGED_IN, "not logged in");
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * The stand-in's way in for a message from another user. A single-chat message must be meant
     * for the logged-in user (a missing receiver means that user); a group message needs only a
     * logged-in user. The message is stored in the sender's conversation (the group's for group
     * chat), counted as unread and announced with an ordered new-message broadcast, which waits
     * for EMChat.setAppInited. Returns false, storing nothing, when the message is not for the
     * logged-in user.
     */
    public boolean deliverIncomingMessage(EMMessage message) {
        boolean broadcastNow;
        synchronized (this) {
            if (mCurrentUser == null) {
                return false;
            }
            String peer;
            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                peer = message.getTo();
            } else {
                if (message.getTo() == null) {
                    message.setTo(mCurrentUser);
                }
                if (!mCurrentUser.equals(message.getTo())) {
                    return false;
                }
                peer = message.getFrom();
            }
            message.direct = EMMessage.Direct.RECEIVE;
            store(peer, message);
            mUnreadIds.add(message.getMsgId());
            broadcastNow = EMChat.getInstance().isAppInited();
            if (!broadcastNow) {
                mPendingBroadcasts.add(message);
            }
        }
        if (broadcastNow) {
            broadcastNewMessage(message);
        }
        return true;
    }

    void sendPendingBroadcasts() {
        List<EMMessage> pending;
        synchronized (this) {
            if (!EMChat.getInstance().isAppInited()) {
                return;
            }
            pending = new ArrayList<EMMessage>(mPendingBroadcasts);
            mPendingBroadcasts.clear();
        }
        for (EMMessage message : pending) {
            broadcastNewMessage(message);
        }
    }

    private void broadcastNewMessage(EMMessage message) {
        Context context = EMChat.getInstance().getContext();
        Intent intent = new Intent(getNewMessageBroadcastAction());
        intent.setPackage(context.getPackageName());
        intent.putExtra("msgid", message.getMsgId());
        intent.putExtra("from", message.getFrom());
        if (EMChat.getInstance().isDebugMode()) {
            Log.d(TAG, "new message " + message.getMsgId() + " from " + message.getFrom());
        }
        context.sendOrderedBroadcast(intent, null);
    }

    private void store(String peer, EMMessage message) {
        List<EMMessage> messages = mMessages.get(peer);
        if (messages == null) {
            messages = new ArrayList<EMMessage>();
            mMessages.put(peer, messages);
        }
        messages.add(message);
    }

    synchronized List<EMMessage> messagesOf(String peer) {
        List<EMMessage> messages = mMessages.get(peer);
        return messages == null ? new ArrayList<EMMessage>() : new ArrayList<EMMessage>(messages);
    }

    synchronized int unreadCountOf(String peer) {
        int count = 0;
        for (EMMessage message : messagesOf(peer)) {
            if (mUnreadIds.contains(message.getMsgId())) {
                count++;
            }
        }
        return count;
    }

    synchronized void resetUnreadCount(String peer) {
        for (EMMessage message : messagesOf(peer)) {
            mUnreadIds.remove(message.getMsgId());
        }
    }

    synchronized void removeMessage(String peer, String msgId) {
        List<EMMessage> messages = mMessages.get(peer);
        if (messages == null) {
            return;
        }
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                messages.remove(i);
                mUnreadIds.remove(msgId);
                break;
            }
        }
        if (messages.isEmpty()) {
            mMessages.remove(peer);
        }
    }
}
