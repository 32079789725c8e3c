// Stand-in for the Easemob chat SDK's EMConnectionListener (com.easemob): told when the chat
// connection comes up or is lost.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
