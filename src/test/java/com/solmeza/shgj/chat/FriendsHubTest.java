package com.solmeza.shgj.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

/** Job 1: the friends hub with its three pages. */
public class FriendsHubTest extends ChatBase {

    @Test
    public void hubShowsConversationsNoticesFriendsAndGroups() throws Exception {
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
        assertEquals("3", text(root, R.id.tv_unread_count));

        root.findViewById(R.id.tv_friends).performClick();
        page(hub, ChatFriendsListFrag.class);
        showsText(root, "李娜");
        showsText(root, "王芳");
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
        assertEquals(0, EMChatManager.getInstance().getConversationByType(LINA, com.easemob.chat.EMConversation.EMConversationType.Chat).getUnreadMsgCount());
    }
}
