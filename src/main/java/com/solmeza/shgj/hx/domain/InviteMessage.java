/*
 * Holds a friend invite or group application, mapped column by column by DatabaseManager. The
 * database assigns id on save, and status is stored by enum ordinal.
 */
package com.solmeza.shgj.hx.domain;

import java.io.Serializable;

/**
 * 好友邀请或群申请的记录
 * <p>
 * groupId 为空表示好友邀请，否则为群申请/群通知。作为参数在Fragment间传递，所以可序列化
 */
public class InviteMessage implements Serializable {
    /**
     * A fixed serialVersionUID lets instances serialized in Fragment arguments deserialize as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 记录的状态，数据库里存的是序号，所以顺序不能改动
     */
    public enum InviteMessageStatus {
        /** 我发出的申请 */
        APPLY,
        /** 我同意了对方 */
        AGREED,
        /** 我拒绝了对方 */
        REFUSED,
        /** 对方向我申请（加群） */
        BEAPPLYED,
        /** 对方同意了我 */
        BEAGREED,
        /** 对方拒绝了我 */
        BEREFUSED,
        /** 对方邀请我（加好友） */
        BEINVITEED
    }

    /**
     * 0 until saveMessage writes back the row id, or -1 if the insert failed.
     */
    private int id;
    private String from;
    /**
     * Stored as an INTEGER column; the caller decides the unit.
     */
    private long time;
    private String reason;
    /**
     * May be null; it is stored as NULL and read back as null.
     */
    private InviteMessageStatus status;
    /**
     * Null marks a friend invite; deleteMessage(from, null) matches only these records.
     */
    private String groupId;
    private String groupName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public InviteMessageStatus getStatus() {
        return status;
    }

    public void setStatus(InviteMessageStatus status) {
        this.status = status;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
