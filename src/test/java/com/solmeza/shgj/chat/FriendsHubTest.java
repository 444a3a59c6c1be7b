/*
 * Checks the friends hub's three pages as user 1. Other accounts first send a message, a friend
 * request and a group application, and the conversations page then lists them with the right
 * unread counts. The friends page is ordered by name and the groups page lists both groups, and
 * opening a conversation clears its unread count. A second test adds ten friends so 王芳 falls below
 * the screen, then checks that tapping the same side-bar letter again after a refresh scrolls to
 * her once more.
 */
package com.solmeza.shgj.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bellebex.ultimatefram.view.listview.CompatPtrFrame;
import com.bellebex.ultimatefram.view.recycleview.LetterSideBar;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.activity.ChatActivity;
import com.solmeza.shgj.neighbor.friends.ChatFrag;
import com.solmeza.shgj.neighbor.friends.ChatFriendsListFrag;
import com.solmeza.shgj.neighbor.friends.ChatGroupListFrag;
import com.solmeza.shgj.neighbor.friends.FriendFrag;
import com.solmeza.shgj.neighbor.friends.PriLetterFrag;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The friends hub with its three pages. */
public class FriendsHubTest extends ChatBase {

    @Test
    public void hubShowsConversationsNoticesFriendsAndGroups() throws Exception {
        // Three events arrive from three accounts: a text from 李娜, a friend request from 王芳 and
        // 孙强's application to group 1000001.
        as(LINA, () -> sendText(ME, false, "晚上一起吃饭？", "李娜", "张伟"));
        as(WANG, () -> { try { EMContactManager.getInstance().addContact(ME, "我是王芳"); } catch (Exception e) { throw new RuntimeException(e); } });
        as(SUN, () -> { try { EMGroupManager.getInstance().applyJoinToGroup("1000001", "求加入"); } catch (Exception e) { throw new RuntimeException(e); } });

        FriendFrag hub = openFriends();
        View root = hub.getView();
        page(hub, PriLetterFrag.class);
        View lina = row(root, "李娜");
        assertEquals("晚上一起吃饭？", text(lina, R.id.tv_message));
        assertEquals("1", text(lina, R.id.tv_unread_count));
        showsText(root, "王芳请求加你为好友");
        showsText(root, "孙强申请加入阳光花园业主群");
        // The hub badge counts all three events.
        assertEquals("3", text(root, R.id.tv_unread_count));

        root.findViewById(R.id.tv_friends).performClick();
        page(hub, ChatFriendsListFrag.class);
        showsText(root, "李娜");
        showsText(root, "王芳");
        // Compares where each name first appears in the page's text, so 李娜 must be listed above
        // 王芳.
        assertTrue(texts(root).indexOf("李娜") < texts(root).indexOf("王芳"));

        root.findViewById(R.id.tv_groups).performClick();
        page(hub, ChatGroupListFrag.class);
        showsText(root, "阳光花园业主群");
        showsText(root, "广场舞队");

        root.findViewById(R.id.tv_pri_letter).performClick();
        clickRow(page(hub, PriLetterFrag.class).getView(), "李娜");
        ChatActivity chat = (ChatActivity) next(main);
        ChatFrag frag = shown(chat, ChatFrag.class);
        showsText(frag.getView(), "晚上一起吃饭？");
        // Opening the conversation resets its unread count to 0.
        assertEquals(0, EMChatManager.getInstance().getConversationByType(LINA, com.easemob.chat.EMConversation.EMConversationType.Chat).getUnreadMsgCount());
    }

    @Test
    public void tappingTheSameLetterAgainAfterScrollingBackJumpsToItsFriends() throws Exception {
        String[] names = {"Amy", "Ben", "Cora", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jon"};
        for (int i = 0; i < names.length; i++) {
            // Each new user is a copy of user 3's row with its own id, mobile and nickname, copied
            // into a new map so user 3's row stays unchanged.
            Map<String, Object> u = new HashMap<>(row("users", "userid", "3"));
            u.put("userid", String.valueOf(20 + i));
            u.put("mobile", "1370000000" + i);
            u.put("nickname", names[i]);
            server.table("users").add(u);
            Map<String, Object> f = new HashMap<>();
            // Each friendship gets user 1 as owner, so all ten names appear on 张伟's friends page;
            // for example Amy gets userid 20 and mobile 13700000000.
            f.put("id", String.valueOf(20 + i));
            f.put("userid", "1");
            f.put("friendid", String.valueOf(20 + i));
            f.put("remark", "");
            server.table("friends").add(f);
        }
        FriendFrag hub = openFriends();
        hub.getView().findViewById(R.id.tv_friends).performClick();
        View list = page(hub, ChatFriendsListFrag.class).getView();
        showsText(list, "Amy");
        LetterSideBar bar = find(list, LetterSideBar.class);
        // letters A..J, L, W: the last one is 王芳's, below the screen
        idleUntil(() -> bar.getHeight() > 0 && findByText(list, "王芳") == null);
        // Taps slot 11 of 12, the last letter.
        tapLetter(bar, 11, 12);
        idleUntil(() -> findByText(list, "王芳") != null);

        // The refresh scrolls the list back to the top, so the same letter has to be tapped again
        // to reach 王芳.
        pullDown(find(list, CompatPtrFrame.class));
        idleUntil(() -> findByText(list, "Amy") != null && findByText(list, "王芳") == null);
        tapLetter(bar, 11, 12);
        idleUntil(() -> findByText(list, "王芳") != null);
    }

    private static void tapLetter(View bar, int index, int count) {
        // The tap lands in the middle of the letter's slot: with a 600-pixel bar, slot 11 of 12
        // gives y = 600 × 11.5 / 12 = 575.
        float x = bar.getWidth() / 2f, y = bar.getHeight() * (index + 0.5f) / count;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The release comes 100 ms after the press at the same point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
