// Stand-in for the Easemob chat SDK's message body base class (com.easemob.chat).
package com.easemob.chat;

public abstract class MessageBody {
}
