/*
 * Shared setup for the chat tests: it names the four account mobiles, lets another account log in,
 * act and log out before the tested user's screens open, and walks from the home screen to the
 * neighbours tab, then to the friends hub and its pages. openNeighbours fills main and social, and
 * openFriends and the subclasses then read them. The navigation helpers run the Robolectric main
 * looper until their fragment exists and has a view, so a caller can use the returned screen at
 * once.
 */
package com.solmeza.shgj.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.bellebex.ultimatefram.util.PrefsHelper;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.neighbor.SocialFrag;
import com.solmeza.shgj.neighbor.friends.FriendFrag;
import com.solmeza.shgj.neighbor.friends.NewFriendsFrag;

import org.junit.After;

/** User 1 (张伟, 13800000000) on the neighbours tab; 李娜 is 13800000001, 王芳 13800000002. */
public abstract class ChatBase extends AppTestBase {
    /**
     * Each constant is both an account's mobile and the name it logs in to chat with, since as()
     * passes it straight to HxManager.login.
     */
    static final String ME = "13800000000", LINA = "13800000001", WANG = "13800000002", SUN = "13900000003";

    @Override
    protected String seedName() {
        return "chat";
    }

    /**
     * Set by openNeighbours and read afterwards by subclasses, for example to find the next
     * started activity.
     */
    MainActivity main;
    SocialFrag social;

    /** The test's screens are never destroyed: forget the open new-friends page for the next test. */
    @After
    public void forgetOpenPages() {
        // The field is static, so without this a new-friends page from one test would still be
        // referenced in the next.
        NewFriendsFrag.mInstance = null;
    }

    static void idle() {
        // Runs every task queued on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another account uses this device for a while: logs in, does its part, logs out. */
    static void as(String account, Runnable r) {
        // Between login and the action, and again before logout, the looper is drained so queued
        // callbacks finish in that account's session; when this returns no account is logged in,
        // and the caller can start its own.
        HxManager.getInstance().login(account, null);
        idle();
        r.run();
        idle();
        HxManager.getInstance().logout(null);
        idle();
    }

    /** A text as the app sends it, with the sender's and receiver's names. */
    static void sendText(String to, boolean group, String text, String nick, String toNick) {
        EMMessage m = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // The chat type is left at its default unless group is true, so friend texts go to a
        // single chat.
        if (group) m.setChatType(EMMessage.ChatType.GroupChat);
        m.setReceipt(to);
        m.addBody(new TextMessageBody(text));
        m.setAttribute("nickname", nick);
        // Photo attributes are sent empty, so only the nickname attributes carry names.
        m.setAttribute("photo", "");
        m.setAttribute("to_nickname", toNick);
        m.setAttribute("to_photo", "");
        // No callback is passed; delivery finishes when the caller, usually as(), idles the
        // looper.
        EMChatManager.getInstance().sendMessage(m, (EMCallBack) null);
    }

    /** The neighbours tab. */
    SocialFrag openNeighbours(String userid, String mobile) throws Exception {
        // Written before startHome so the screens read the nickname; only ME gets 张伟, and any
        // other mobile, WANG or SUN included, is saved as 李娜.
        PrefsHelper.putValues("user_info", new String[]{"s_nickname", "s_photo"},
                new Object[]{ME.equals(mobile) ? "张伟" : "李娜", ""});
        main = startHome(userid, mobile);
        // Conversations are loaded before the tab opens so the lists built there already see
        // messages sent earlier in the test.
        EMChatManager.getInstance().loadAllConversations();
        main.selectTab(2);
        // The lambda stores the found fragment in social on each poll, so social is set when the
        // wait ends.
        idleUntil(() -> (social = fragmentOf(main, SocialFrag.class)) != null && social.getView() != null);
        return social;
    }

    /** The friends hub: grid item 3 of the neighbours tab. */
    FriendFrag openFriends() throws Exception {
        return openFriends("1", ME);
    }

    FriendFrag openFriends(String userid, String mobile) throws Exception {
        social = null;
        openNeighbours(userid, mobile);
        GridView grid = find(social.getFlexibleBar(), GridView.class);
        // Passing the child view, position and adapter id makes the tap reach the grid's
        // item-click listener just as a user tap would.
        grid.performItemClick(grid.getChildAt(3), 3, grid.getAdapter().getItemId(3));
        // Waits for both the FriendFrag in the content container and its view, because callers
        // look up views in it straight away.
        idleUntil(() -> social.getChildFragmentManager().findFragmentById(R.id.content) instanceof FriendFrag
                && social.getChildFragmentManager().findFragmentById(R.id.content).getView() != null);
        return (FriendFrag) social.getChildFragmentManager().findFragmentById(R.id.content);
    }

    /** The hub's page now shown. */
    static <T> T page(FriendFrag hub, Class<T> c) throws Exception {
        // Hub pages are tagged with their class's simple name; the wait also requires isVisible,
        // so a page that is only added but still hidden does not count.
        idleUntil(() -> hub.getChildFragmentManager().findFragmentByTag(c.getSimpleName()) != null
                && hub.getChildFragmentManager().findFragmentByTag(c.getSimpleName()).isVisible());
        return c.cast(hub.getChildFragmentManager().findFragmentByTag(c.getSimpleName()));
    }

    static void longClickRow(View root, String s) throws Exception {
        View v = row(root, s);
        // A row inside a list is long-pressed through the list's item listener with its position
        // and id, because the list handles it there; any other row gets its own long click.
        if (v.getParent() instanceof AbsListView) {
            AbsListView l = (AbsListView) v.getParent();
            int pos = l.getPositionForView(v);
            l.getOnItemLongClickListener().onItemLongClick(l, v, pos, l.getItemIdAtPosition(pos));
        } else {
            v.performLongClick();
        }
    }
}
