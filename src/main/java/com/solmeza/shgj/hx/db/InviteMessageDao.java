/*
 * Forwards each invite-record operation to DatabaseManager.getInstance(), so records land in the
 * database of the chat account current at call time, not when the DAO was created; the
 * constructor's Context is ignored.
 */
package com.solmeza.shgj.hx.db;

import android.content.ContentValues;
import android.content.Context;

import com.solmeza.shgj.hx.domain.InviteMessage;

import java.util.List;

/**
 * 好友邀请、群申请记录的读写（数据库由 DatabaseManager 按当前聊天账号打开）
 */
public class InviteMessageDao {

    public InviteMessageDao(Context context) {
    }

    /**
     * 保存一条记录，返回其id
     */
    public int saveMessage(InviteMessage message) {
        // message's id is overwritten with the same value that is returned, -1 if the insert
        // failed.
        return DatabaseManager.getInstance().saveMessage(message);
    }

    /**
     * 全部记录，最新的在最后
     */
    public List<InviteMessage> getMessagesList() {
        return DatabaseManager.getInstance().getMessagesList();
    }

    /**
     * 更新记录，列 "status" 为 InviteMessageStatus 的序号
     */
    public void updateMessage(int id, ContentValues values) {
        DatabaseManager.getInstance().updateMessage(id, values);
    }

    /**
     * 删除来自 from 的全部记录
     */
    public void deleteMessage(String from) {
        DatabaseManager.getInstance().deleteMessage(from);
    }

    /**
     * 删除来自 from 的好友邀请（groupId 为空）或某个群的记录
     */
    public void deleteMessage(String from, String groupId) {
        DatabaseManager.getInstance().deleteMessage(from, groupId);
    }
}
