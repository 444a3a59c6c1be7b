/*
 * Holds one chat contact: username and nick are stored in DatabaseManager's contacts table, while
 * unreadMsgCount is never written there and is read by FriendFrag for the two placeholder entries.
 */
package com.solmeza.shgj.hx.domain;

/**
 * 聊天联系人
 * <p>
 * 除真实联系人外，"item_new_friends"（新朋友）和 "item_groups"（群通知）两个占位联系人的未读数
 * 记录尚未查看的好友邀请和群通知
 */
public class ContactUser {
    private String username;
    private String nick;
    /** 未读数，只在内存中 */
    private int unreadMsgCount;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }
}
