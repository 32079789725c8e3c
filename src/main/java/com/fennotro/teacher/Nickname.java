/*
 * Holds a contact's user name, nickname and jid, with a setter and getter for each.
 */
package com.fennotro.teacher;

public class Nickname {
	public String mUserName;
	public String mNickName;
	public String mJid;
	private int unreadMsgCount;
	
	public void setUserName(String name){
		mUserName = name;
	}
	
	public void setNickName(String name){
		mNickName = name;
	}
	
	public void setJid(String jid){
		mJid = jid;
	}
	
	public String getUserName(){
		return mUserName;
	}
	
	public String getNickName(){
		return mNickName;
	}
	
	public String getJid(){
		return mJid;
	}
}
