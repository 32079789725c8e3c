// Stand-in for the Easemob chat SDK's EMMessage (com.easemob.chat): one chat message with its
// sender, receiver, id, time, chat type, body type, direction, body and named attributes. It lives
// in memory only (see EMChatManager).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

    public enum ChatType {
        Chat, GroupChat
    }

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public Direct direct;

    private final Type mType;
    private ChatType mChatType = ChatType.Chat;
    private String mMsgId;
    private long mMsgTime;
    private String mFrom;
    private String mTo;
    private MessageBody mBody;
    private final Map<String, Object> mAttributes = new HashMap<String, Object>();

    private EMMessage(Type type, Direct direct) {
        mType = type;
        this.direct = direct;
        mMsgId = UUID.randomUUID().toString();
        mMsgTime = System.currentTimeMillis();
    }

    /** A message the current user sends; EMChatManager.sendMessage fills in the sender. */
    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type, Direct.SEND);
    }

    /** A message arriving for the current user; see EMChatManager.deliverIncomingMessage. */
    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, Direct.RECEIVE);
    }

    public Type getType() {
        return mType;
    }

    public ChatType getChatType() {
        return mChatType;
    }

    public void setChatType(ChatType chatType) {
        mChatType = chatType;
    }

    public String getMsgId() {
        return mMsgId;
    }

    public void setMsgId(String msgId) {
        mMsgId = msgId;
    }

    public long getMsgTime() {
        return mMsgTime;
    }

    public void setMsgTime(long msgTime) {
        mMsgTime = msgTime;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    /** The receiving user, or the group id of a group message. */
    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public MessageBody getBody() {
        return mBody;
    }

    public void setBody(MessageBody body) {
        mBody = body;
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public void setAttribute(String name, int value) {
        mAttributes.put(name, value);
    }

    /** Throws when the attribute was never set. */
    public String getStringAttribute(String name) throws EaseMobException {
        Object value = mAttributes.get(name);
        if (value == null) {
            throw new EaseMobException("attribute " + name + " not found");
        }
        return value.toString();
    }

    /** The default when the attribute is missing or holds no number. */
    public int getIntAttribute(String name, int defaultValue) {
        Object value = mAttributes.get(name);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
