// Stand-in for the Easemob chat SDK 2.x GroupChangeListener (com.easemob.chat): applications to
// join a group and their answers for the logged-in account (events for an account that is not
// logged in wait for its login). Called on the main looper.
package com.easemob.chat;

public interface GroupChangeListener {
    void onApplicationReceived(String groupId, String groupName, String applicant, String reason);

    void onApplicationAccept(String groupId, String groupName, String accepter);

    void onApplicationDeclined(String groupId, String groupName, String decliner, String reason);
}
