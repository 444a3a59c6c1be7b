/*
 * Sends friend requests to 孙强 from other accounts, then, logged in as 孙强, accepts one, refuses one
 * and deletes one from the new-friends list. Afterwards it logs in as each sender to check the
 * notice they get. A second test deletes a conversation and then a friend by long press and checks
 * the local chat store and the server table. invite logs in and out by itself, so it must run
 * before the receiving account opens its screens.
 */
package com.solmeza.shgj.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.neighbor.friends.ChatApplyNewMemberFrag;
import com.solmeza.shgj.neighbor.friends.ChatFriendsListFrag;
import com.solmeza.shgj.neighbor.friends.FriendFrag;
import com.solmeza.shgj.neighbor.friends.NewFriendsFrag;
import com.solmeza.shgj.neighbor.friends.PriLetterFrag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Answering friend requests, and deleting by long press. */
public class FriendRequestsTest extends ChatBase {

    /**
     * addContact throws a checked exception, which a Runnable cannot declare, so it is rethrown
     * unchecked.
     */
    static void invite(String from, String to, String reason) {
        as(from, () -> {
            try {
                EMContactManager.getInstance().addContact(to, reason);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Rows are found by their reason text; the status cell opens the apply page, which must show
     * that reason, and the wait ends once the row's status reads the expected word.
     */
    void answer(Activity a, NewFriendsFrag list, String reason, int button, String status) throws Exception {
        row(list.getView(), reason).findViewById(R.id.tv_status).performClick();
        ChatApplyNewMemberFrag apply = shown(a, ChatApplyNewMemberFrag.class);
        assertEquals("附加信息: " + reason, text(apply.getView(), R.id.tv_extra));
        apply.getView().findViewById(button).performClick();
        shown(a, NewFriendsFrag.class);
        idleUntil(() -> status.equals(text(row(list.getView(), reason), R.id.tv_status)));
    }

    @Test
    public void acceptRefuseOrDeleteRequestsAndTheSendersLearnIt() throws Exception {
        invite(ME, SUN, "我是张伟");
        invite(LINA, SUN, "我是李娜");
        invite(WANG, SUN, "我是王芳");
        FriendFrag hub = openFriends("4", SUN);
        // One unread entry for each of the three requests.
        assertEquals("3", text(hub.getView(), R.id.tv_unread_count));
        clickRow(hub.getView(), main.getString(R.string.text_new_friends));
        Activity a = next(main);
        NewFriendsFrag list = shown(a, NewFriendsFrag.class);
        showsText(list.getView(), "张伟");
        answer(a, list, "我是张伟", R.id.tv_control, a.getString(R.string.text_have_agreed));
        // Accepting stores the friendship on the server in both directions: user 1 to 4 and user 4
        // to 1.
        for (String[] pair : new String[][]{{"1", "4"}, {"4", "1"}})
            assertTrue(server.table("friends").stream().anyMatch(f -> pair[0].equals(String.valueOf(f.get("userid")))
                    && pair[1].equals(String.valueOf(f.get("friendid")))));
        answer(a, list, "我是李娜", R.id.tv_refused, a.getString(R.string.text_has_refused_to));
        // The long-pressed request is removed after confirming, leaving two entries in the local
        // invite store.
        row(list.getView(), "我是王芳").performLongClick();
        confirm();
        idleUntil(() -> findByText(list.getView(), "我是王芳") == null);
        assertEquals(2, new InviteMessageDao(a).getMessagesList().size());

        HxManager.getInstance().logout(null);
        idle();
        hub = openFriends("1", ME);
        // Each sender logs in on the same device in turn: 张伟 sees the acceptance and 孙强 among his
        // friends, and 李娜 sees the refusal.
        showsText(social.getView(), "孙强已添加你为好友");
        hub.getView().findViewById(R.id.tv_friends).performClick();
        page(hub, ChatFriendsListFrag.class);
        showsText(hub.getView(), "孙强");
        HxManager.getInstance().logout(null);
        idle();
        openFriends("2", LINA);
        showsText(social.getView(), "孙强拒绝添加你为好友");
    }

    @Test
    public void longPressDeletesAFriendOrAConversation() throws Exception {
        as(LINA, () -> sendText(ME, false, "在吗", "李娜", "张伟"));
        FriendFrag hub = openFriends();
        View root = hub.getView();
        page(hub, PriLetterFrag.class);
        // The row is found by the message text, and deleting it removes the whole conversation
        // with 李娜 from the chat store.
        row(root, "在吗").performLongClick();
        confirm();
        idleUntil(() -> findByText(root, "在吗") == null);
        assertNull(EMChatManager.getInstance().getAllConversations().get(LINA));

        root.findViewById(R.id.tv_friends).performClick();
        page(hub, ChatFriendsListFrag.class);
        row(root, "李娜").performLongClick();
        confirm();
        idleUntil(() -> findByText(root, "李娜") == null);
        // Deleting 李娜 from the friends page removes the server row whose friendid is 2, and 王芳
        // stays listed.
        assertNull(row("friends", "friendid", "2"));
        showsText(root, "王芳");
    }
}
