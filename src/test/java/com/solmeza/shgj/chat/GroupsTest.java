/*
 * Covers group work through the add screen and the group management page. It creates a group with
 * a portrait and invites a friend, searches for a group and applies to join, then has the owner
 * answer the applications from the group-notice list. After that each applicant logs in to see the
 * outcome. The last test removes and invites members, edits the introduction, opens a report and
 * dissolves the group, and checks the server's groups and group_members tables after each change.
 * openAdd reads social, so openNeighbours or openFriends must run first.
 */
package com.solmeza.shgj.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.easemob.chat.EMGroupManager;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.activity.ChatActivity;
import com.solmeza.shgj.neighbor.dynamic.ReportFrag;
import com.solmeza.shgj.neighbor.friends.AddFrag;
import com.solmeza.shgj.neighbor.friends.ChatFrag;
import com.solmeza.shgj.neighbor.friends.ChatGroupApplyVerificationFrag;
import com.solmeza.shgj.neighbor.friends.ChatGroupIntroduceFrag;
import com.solmeza.shgj.neighbor.friends.ChatGroupListFrag;
import com.solmeza.shgj.neighbor.friends.ChatGroupMemberFrag;
import com.solmeza.shgj.neighbor.friends.ChatGroupMgr;
import com.solmeza.shgj.neighbor.friends.ChatInviteFriendsFrag;
import com.solmeza.shgj.neighbor.friends.CreateGroupFirstFrag;
import com.solmeza.shgj.neighbor.friends.CreateGroupSecondFrag;
import com.solmeza.shgj.neighbor.friends.FriendFrag;
import com.solmeza.shgj.neighbor.friends.GroupSearchFrag;
import com.solmeza.shgj.neighbor.friends.NewGroupFrag;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

/** Creating, finding, joining and managing groups, and the group notices. */
public class GroupsTest extends ChatBase {

    /**
     * The bar's right button on the neighbours tab opens the add activity, which must show its
     * AddFrag.
     */
    Activity openAdd() throws Exception {
        tapBar(social, true);
        Activity add = next(main);
        shown(add, AddFrag.class);
        return add;
    }

    static void pick(String item) throws Exception {
        // Acts on the newest dialog once it shows and clicks the entry with the given text.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
    }

    /**
     * Group ids are compared as strings, since the table may hold them as numbers.
     */
    int members(String groupid) {
        int n = 0;
        for (Map<String, Object> m : server.table("group_members"))
            if (groupid.equals(String.valueOf(m.get("groupid")))) n++;
        return n;
    }

    @Test
    public void createGroupWithPortraitThenInviteAndOpenIt() throws Exception {
        openNeighbours("1", ME);
        Activity a = openAdd();
        a.findViewById(R.id.lin_group).performClick();
        CreateGroupFirstFrag first = shown(a, CreateGroupFirstFrag.class);
        View root = first.getView();
        type(root, R.id.et_name, "读书会");
        type(root, R.id.et_introduce, "每周六下午读书分享");
        root.findViewById(R.id.tv_next).performClick();
        // Without a portrait, Next only shows a toast and no group row is created on the server.
        toastSays(a.getString(R.string.text_please_add_a_portrait));
        assertNull(row("groups", "group_name", "读书会"));

        root.findViewById(R.id.iv_add).performClick();
        pick(a.getString(R.string.text_choose_photo));
        Intent album = shadowOf(a).peekNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(ChatTest.file("g.png", 64).getAbsolutePath());
        // The portrait comes back from the album as the one path under "pickImage".
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pickImage", picked));
        root.findViewById(R.id.tv_next).performClick();
        CreateGroupSecondFrag second = shown(a, CreateGroupSecondFrag.class);
        // Next now creates the group with its introduction and user 1 as owner, and the second
        // page shows the new group id.
        Map<String, Object> g = row("groups", "group_name", "读书会");
        assertEquals("每周六下午读书分享", g.get("describe"));
        assertEquals("1", String.valueOf(g.get("userid")));
        String id = String.valueOf(g.get("groupid"));
        assertEquals(id, text(second.getView(), R.id.tv_id));

        second.getView().findViewById(R.id.lin_temp).performClick();
        ChatInviteFriendsFrag invite = shown(a, ChatInviteFriendsFrag.class);
        clickRow(invite.getView(), "李娜");
        tapBar(invite, true);
        toastSays(a.getString(R.string.text_invite_friends_success));
        shown(a, CreateGroupSecondFrag.class);
        // Two members: the owner and the invited 李娜.
        assertEquals(2, members(id));

        second.getView().findViewById(R.id.tv_next).performClick();
        ChatGroupMgr mgr = shown(a, ChatGroupMgr.class);
        idleUntil(() -> "2".equals(text(mgr.getView(), R.id.tv_num)));
        assertEquals("每周六下午读书分享", text(mgr.getView(), R.id.tv_introduce));
    }

    @Test
    public void findAndApplyToGroupsThenTheOwnerAnswers() throws Exception {
        // 李娜 applies before 孙强 logs in, so the owner later has two applications to answer.
        as(LINA, () -> { try { EMGroupManager.getInstance().applyJoinToGroup("1000002", "求加入"); } catch (Exception e) { throw new RuntimeException(e); } });

        openNeighbours("4", SUN);
        Activity a = openAdd();
        a.findViewById(R.id.lin_find_group).performClick();
        GroupSearchFrag search = shown(a, GroupSearchFrag.class);
        showsText(search.getView(), "阳光花园业主群");
        showsText(search.getView(), "广场舞队");
        EditText et = find(a.getWindow().getDecorView(), EditText.class);
        // The search key on the keyboard starts the search; the wait ends once the server has
        // received the search request.
        et.setText("广场");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> server.requested.contains("/sns/hxgroupTwo/searchGroups"));
        // The result row is found by the group's introduction text.
        clickRow(search.getView(), "每晚七点中心广场，风雨无阻。");
        ChatGroupMgr mgr = shown(a, ChatGroupMgr.class);
        // As a non-member, 孙强 sees the apply button and no send-message entry.
        assertEquals(View.VISIBLE, mgr.getView().findViewById(R.id.tv_apply).getVisibility());
        assertEquals(View.GONE, mgr.getView().findViewById(R.id.lin_send_msg).getVisibility());
        idleUntil(() -> "2".equals(text(mgr.getView(), R.id.tv_num)));
        assertEquals("王芳", text(mgr.getView(), R.id.tv_group_lord_name));
        mgr.getView().findViewById(R.id.tv_apply).performClick();
        toastSays("申请成功,等待群主同意!");
        tapBar(mgr, false);
        // Back from the group page, then cancel on the search page returns to the add screen.
        findByText(shown(a, GroupSearchFrag.class).getView(), a.getString(android.R.string.cancel)).performClick();
        shown(a, AddFrag.class);

        HxManager.getInstance().logout(null);
        idle();
        FriendFrag hub = openFriends("3", WANG);
        // The owner's hub shows two unread entries, one for each application.
        assertEquals("2", text(hub.getView(), R.id.tv_unread_count));
        clickRow(hub.getView(), main.getString(R.string.text_group_notify));
        Activity n = next(main);
        NewGroupFrag notices = shown(n, NewGroupFrag.class);
        showsText(notices.getView(), "孙强");
        showsText(notices.getView(), "李娜");
        answer(n, notices, "孙强", R.id.tv_agree, n.getString(R.string.text_have_agreed));
        answer(n, notices, "李娜", R.id.tv_refused, n.getString(R.string.text_has_refused_to));

        HxManager.getInstance().logout(null);
        idle();
        hub = openFriends("4", SUN);
        // 孙强 sees the approval and the group in his list, and 李娜 sees the refusal.
        showsText(social.getView(), "王芳同意你加入广场舞队");
        hub.getView().findViewById(R.id.tv_groups).performClick();
        page(hub, ChatGroupListFrag.class);
        showsText(hub.getView(), "广场舞队");
        HxManager.getInstance().logout(null);
        idle();
        openFriends("2", LINA);
        showsText(social.getView(), "群广场舞队拒绝你的加入");
    }

    /**
     * Like FriendRequestsTest's answer, but rows are found by the applicant's name and the
     * verification page must show that name.
     */
    void answer(Activity a, NewGroupFrag list, String who, int button, String status) throws Exception {
        row(list.getView(), who).findViewById(R.id.tv_status).performClick();
        ChatGroupApplyVerificationFrag v = shown(a, ChatGroupApplyVerificationFrag.class);
        showsText(v.getView(), who);
        v.getView().findViewById(button).performClick();
        shown(a, NewGroupFrag.class);
        idleUntil(() -> status.equals(text(row(list.getView(), who), R.id.tv_status)));
    }

    @Test
    public void ownerManagesMembersIntroductionReportAndDissolves() throws Exception {
        FriendFrag hub = openFriends();
        hub.getView().findViewById(R.id.tv_groups).performClick();
        page(hub, ChatGroupListFrag.class);
        clickRow(hub.getView(), "阳光花园业主群");
        ChatActivity chat = (ChatActivity) next(main);
        // The chat's bar right button opens the group management page.
        tapBar(shown(chat, ChatFrag.class), true);
        ChatGroupMgr mgr = shown(chat, ChatGroupMgr.class);
        View root = mgr.getView();
        idleUntil(() -> "2".equals(text(root, R.id.tv_num)));
        assertEquals("张伟", text(root, R.id.tv_group_lord_name));

        root.findViewById(R.id.tv_member).performClick();
        ChatGroupMemberFrag members = shown(chat, ChatGroupMemberFrag.class);
        // The member row may sit in a list, so longClickRow sends the press through the list's
        // listener.
        longClickRow(members.getView(), "李娜");
        confirm();
        toastSays(chat.getString(R.string.text_deleted_success));
        idleUntil(() -> findByText(members.getView(), "李娜") == null);
        assertEquals(1, members("1000001"));
        EditText search = find(members.getView(), EditText.class);
        // Filtering and then clearing the search rebuilds the list, and 李娜 must not come back.
        search.setText("李");
        search.setText("");
        idle();
        showsText(members.getView(), "张伟");
        assertNull(findByText(members.getView(), "李娜"));
        tapBar(members, false);
        shown(chat, ChatGroupMgr.class);
        // The management page's count drops to 1 when it shows again.
        idleUntil(() -> "1".equals(text(root, R.id.tv_num)));

        root.findViewById(R.id.lin_invite_members).performClick();
        ChatInviteFriendsFrag invite = shown(chat, ChatInviteFriendsFrag.class);
        clickRow(invite.getView(), "王芳");
        tapBar(invite, true);
        shown(chat, ChatGroupMgr.class);
        // Inviting 王芳 brings the count back to 2.
        idleUntil(() -> "2".equals(text(root, R.id.tv_num)));

        root.findViewById(R.id.lin_introduce).performClick();
        ChatGroupIntroduceFrag intro = shown(chat, ChatGroupIntroduceFrag.class);
        EditText et = find(intro.getView(), EditText.class);
        // Save is off for this short text and on for the longer one.
        et.setText("太短了");
        assertTrue(!intro.getFlexibleBar().getRightView().isEnabled());
        et.setText("阳光花园业主交流群，物业通知、邻里互助、二手闲置。");
        assertTrue(intro.getFlexibleBar().getRightView().isEnabled());
        tapBar(intro, true);
        shown(chat, ChatGroupMgr.class);
        idleUntil(() -> "阳光花园业主交流群，物业通知、邻里互助、二手闲置。".equals(text(root, R.id.tv_introduce)));
        // The saved introduction shows on the page and is written to the group's server row.
        assertEquals("阳光花园业主交流群，物业通知、邻里互助、二手闲置。", row("groups", "groupid", "1000001").get("describe"));

        root.findViewById(R.id.lin_equipment).performClick();
        pick(chat.getString(R.string.text_report));
        ReportFrag report = shown(chat, ReportFrag.class);
        // Report opens with flag "group" and is left without sending.
        assertEquals("group", report.getArguments().getString("s_flag"));
        tapBar(report, false);
        shown(chat, ChatGroupMgr.class);

        root.findViewById(R.id.lin_equipment).performClick();
        pick(chat.getString(R.string.text_dissolve_this_group));
        confirm();
        toastSays(chat.getString(R.string.text_have_dissolve_that_group));
        // Dissolving deletes the group row and all of its member rows.
        assertNull(row("groups", "groupid", "1000001"));
        assertEquals(0, members("1000001"));
    }
}
