// Stand-in for the Easemob chat SDK 2.x EMGroup (com.easemob.chat): a group id and its name as the
// app's server last gave it (groups themselves are made by the app's server).
package com.easemob.chat;

public class EMGroup {
    private final String groupId;
    String groupName;

    EMGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    /** The name, or the id when no name is known. */
    public String getGroupName() {
        return groupName != null ? groupName : groupId;
    }
}
