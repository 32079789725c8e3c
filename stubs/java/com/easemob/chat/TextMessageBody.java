// Stand-in for the Easemob chat SDK's TextMessageBody (com.easemob.chat): the text of a message.
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
    private final String mMessage;

    public TextMessageBody(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /** The text itself, so that it can be stored as a message's content. */
    @Override
    public String toString() {
        return mMessage;
    }
}
