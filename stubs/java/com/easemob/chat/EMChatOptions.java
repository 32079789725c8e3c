// Stand-in for the Easemob chat SDK's EMChatOptions (com.easemob.chat): keeps the chat settings
// and the notification listeners the app sets, so that a notification can be built from them.
package com.easemob.chat;

/**
 * Each setting here is only kept and handed back; the chat SDK itself acts on them when it
 * notifies of new messages, and the in-memory chat of these stubs shows no notifications.
 */
public class EMChatOptions {
    private boolean mAcceptInvitationAlways = true;
    private boolean mNotificationEnable = true;
    private boolean mNoticeBySound = true;
    private boolean mNoticedByVibrate = true;
    private boolean mUseSpeaker = true;
    private OnNotificationClickListener mNotificationClickListener;
    private OnMessageNotifyListener mMessageNotifyListener;

    public void setAcceptInvitationAlways(boolean value) {
        mAcceptInvitationAlways = value;
    }

    public boolean getAcceptInvitationAlways() {
        return mAcceptInvitationAlways;
    }

    public void setNotificationEnable(boolean value) {
        mNotificationEnable = value;
    }

    public boolean getNotificationEnable() {
        return mNotificationEnable;
    }

    public void setNoticeBySound(boolean value) {
        mNoticeBySound = value;
    }

    public boolean getNoticeBySound() {
        return mNoticeBySound;
    }

    public void setNoticedByVibrate(boolean value) {
        mNoticedByVibrate = value;
    }

    public boolean getNoticedByVibrate() {
        return mNoticedByVibrate;
    }

    public void setUseSpeaker(boolean value) {
        mUseSpeaker = value;
    }

    public boolean getUseSpeaker() {
        return mUseSpeaker;
    }

    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        mNotificationClickListener = listener;
    }

    public OnNotificationClickListener getOnNotificationClickListener() {
        return mNotificationClickListener;
    }

    public void setNotifyText(OnMessageNotifyListener listener) {
        mMessageNotifyListener = listener;
    }

    public OnMessageNotifyListener getNotifyText() {
        return mMessageNotifyListener;
    }
}
