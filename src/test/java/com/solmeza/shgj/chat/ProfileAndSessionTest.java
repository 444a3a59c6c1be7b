/*
 * Drives the chat screens through their views and checks what they show and store. The first test
 * goes from the friends list into a chat and on to the friend's info page, changes the remark,
 * checks it on screen and in the friends table, then opens the friend's feed. The second pushes
 * two disconnect codes into the social fragment's connection listener and checks each dialog's
 * text and that tapping its button starts a login. chatLayerReports reaches the listener by
 * reflection, and loginsStarted empties the queue of started activities, so each count covers only
 * logins started since the last call.
 */
package com.solmeza.shgj.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.easemob.EMConnectionListener;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.activity.ChatActivity;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.neighbor.dynamic.DynamicFrag;
import com.solmeza.shgj.neighbor.SocialFrag;
import com.solmeza.shgj.neighbor.friends.ChatFrag;
import com.solmeza.shgj.neighbor.friends.ChatFriendInfoFrag;
import com.solmeza.shgj.neighbor.friends.ChatFriendsListFrag;
import com.solmeza.shgj.neighbor.friends.FriendFrag;
import com.solmeza.shgj.neighbor.friends.FriendsNoteFrag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A friend's profile, remark and feed; losing the chat session. */
public class ProfileAndSessionTest extends ChatBase {

    @Test
    public void friendProfileSetsRemarkAndOpensTheirFeed() throws Exception {
        FriendFrag hub = openFriends();
        hub.getView().findViewById(R.id.tv_friends).performClick();
        page(hub, ChatFriendsListFrag.class);
        clickRow(hub.getView(), "李娜");
        ChatActivity chat = (ChatActivity) next(main);
        tapBar(shown(chat, ChatFrag.class), true);
        ChatFriendInfoFrag info = shown(chat, ChatFriendInfoFrag.class);
        // The friends list row carries the remark while tv_name holds the nickname, so the loop
        // idles until the page has loaded the nickname before checking the remark in tv_note.
        idleUntil(() -> "娜娜".equals(text(info.getView(), R.id.tv_name)));
        assertEquals("李娜", text(info.getView(), R.id.tv_note));
        showsText(info.getView(), "阳光花园");

        info.getView().findViewById(R.id.lin_set_note).performClick();
        FriendsNoteFrag note = shown(chat, FriendsNoteFrag.class);
        find(note.getView(), EditText.class).setText("娜姐");
        tapBar(note, true);
        toastSays(chat.getString(R.string.text_update_success));
        shown(chat, ChatFriendInfoFrag.class);
        // Saving the remark returns to the same info fragment, whose name field then switches from
        // the nickname to the new remark once the update lands.
        idleUntil(() -> "娜姐".equals(text(info.getView(), R.id.tv_name)));
        // The new remark must also reach the stored friends row with id 1, not only the screen.
        assertEquals("娜姐", row("friends", "id", "1").get("remark"));
        // The feed label is built from the current remark, so it changes along with the name.
        assertEquals("娜姐的动态", text(info.getView(), R.id.tv_dynamic));

        info.getView().findViewById(R.id.lin_dynamic).performClick();
        DynamicFrag feed = shown(chat, DynamicFrag.class);
        showsText(feed.getView(), "今天小区的桂花开了，好香！");
        // The feed lists only some posts, so a known post text that must not appear is checked to
        // be absent.
        assertNull(findByText(feed.getView(), "晚上七点广场舞，欢迎新朋友加入～"));
    }

    /**
     * Each getNextStartedActivity call removes one intent and returns null once none are left, so
     * this loop drains every start made so far and keeps only those aimed at LoginActivity.
     */
    List<Intent> loginsStarted() {
        List<Intent> out = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent().getClassName().equals(LoginActivity.class.getName())) out.add(i);
        return out;
    }

    void chatLayerReports(int error) throws Exception {
        // The listener field is private, so it is read by reflection; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        Field f = SocialFrag.class.getDeclaredField("mConnectionListener");
        f.setAccessible(true);
        ((EMConnectionListener) f.get(social)).onDisconnected(error);
        // Waits until a dialog is showing; after ShadowDialog.reset the latest dialog is null, so
        // the second round waits for its own dialog and not the first one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loggedInElsewhereOrRemovedShowsTheDialogThenLogin() throws Exception {
        openNeighbours("1", ME);
        // The code -1014 is expected to bring up the dialog with the text_connect_conflict string
        // and to leave the chat layer logged out.
        chatLayerReports(-1014);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(main.getString(R.string.text_connect_conflict)));
        assertFalse(HxManager.getInstance().isLoggedIn());
        d.findViewById(R.id.tv_positive).performClick();
        idle();
        // Draining here also clears the queue, so the later count of one covers only the second
        // dialog's login.
        assertEquals(1, loginsStarted().size());
        assertTrue(main.isFinishing());

        // Clears the first dialog so that chatLayerReports and getLatestDialog see only the one
        // raised by -1023.
        ShadowDialog.reset();
        openNeighbours("1", ME);
        chatLayerReports(-1023);
        d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(main.getString(R.string.text_em_user_remove)));
        d.findViewById(R.id.tv_positive).performClick();
        idle();
        assertEquals(1, loginsStarted().size());
    }
}
