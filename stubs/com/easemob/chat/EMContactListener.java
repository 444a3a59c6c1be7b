// Stand-in for the Easemob chat SDK 2.x EMContactListener (com.easemob.chat): friend invites and
// their answers for the logged-in account (events for an account that is not logged in wait for
// its login). Called on the main looper.
package com.easemob.chat;

public interface EMContactListener {
    void onContactInvited(String username, String reason);

    void onContactAgreed(String username);

    void onContactRefused(String username);
}
