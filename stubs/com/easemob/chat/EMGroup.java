// Stand-in for the Easemob chat SDK 2.x EMGroup (com.easemob.chat): a group id and the members seen
// on this device (groups themselves are made by the app's server).
package com.easemob.chat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EMGroup {
    private final String groupId;
    String groupName;
    final Set<String> members = new LinkedHashSet<>();
    /** Applications that came while no member was known. */
    final List<JSONObject> pendingApplications = new ArrayList<>();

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

    public List<String> getMembers() {
        synchronized (LocalChatStore.get()) {
            return new ArrayList<>(members);
        }
    }
}
