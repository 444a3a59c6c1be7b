/*
 * Shows one chat group's details and the actions open to the current user. initEvent reads the
 * group id and name from the arguments, picks one of three layouts (browse with an apply button,
 * look-only, or the full member view) and calls refreshData. The getGroupinfo reply then fills
 * mIsLord, mGroupPhoto, mId, the first four member photos and the text fields. mIsLord decides
 * whether the menu and the confirm dialog offer dissolving or leaving, and which endpoint the
 * confirm posts as request type 2. Child screens started with code 0x13 trigger a reload when they
 * return RESULT_OK.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.activity.ChatActivity;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.hx.domain.InviteMessage;
import com.solmeza.shgj.neighbor.dynamic.ReportFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatGroupMgr extends BaseNetFragment implements View.OnClickListener, IosAlertDialog.OnIOSClickListener, IosListDialog.OnItemClickListener {
    /**
     * Read from the arguments in initEvent and passed on to every child screen and to the group
     * chat.
     */
    private String groupId, groupName;
    /**
     * 1群主 其他为群员 -1尚未获取
     */
    private int mIsLord = -1;
    /**
     * Holds only member photo values, at most four, refilled on each info reply.
     */
    private MemberPhotoAdapter adapter;
    /**
     * Group photo from the last info reply, handed to the chat screen as the receiver photo.
     */
    private String mGroupPhoto;
    /**
     * Group record id from the info reply, used as the target id when the group is reported.
     */
    private String mId;

    @Override
    public int setContentView() {
        return R.layout.lay_chat_group_mgr;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        // Keys starting with s_ are cast to String and b_ to boolean below; b_browse is checked
        // first, so it wins when both flags are set.
        Map<String, Object> arg = getArgument(new String[]{"s_group_id", "s_group_name", "b_browse", "b_look"});
        setOnFlexibleClickListener();
        setFlexTitle(groupName = (String) arg.get("s_group_name"));
        groupId = (String) arg.get("s_group_id");
        GridView gridView = (GridView) findViewById(R.id.gv);
        gridView.setAdapter(adapter = new MemberPhotoAdapter(getActivity(), new ArrayList(), R.layout.lay_simple_round_imageview));
        gridView.setClickable(true);
        mCompatible.setSize(R.id.iv_portrait, 86);
        // Browse mode hides the menu and send-message rows and shows only the apply button; look
        // mode hides the lin_temp block; otherwise the menu and send-message rows become
        // clickable.
        if ((boolean) arg.get("b_browse")) {
            setViewVisible(new int[]{R.id.lin_equipment, R.id.lin_send_msg, R.id.tv_apply}, new int[]{View.GONE, View.GONE, View.VISIBLE});
            setOnClick(this, new int[]{R.id.tv_apply});
        } else if ((boolean) arg.get("b_look")) {
            setViewVisible(new int[]{R.id.lin_temp}, new int[]{View.GONE});
        } else {
            setOnClick(this, new int[]{R.id.lin_equipment, R.id.lin_send_msg});
        }
        // These rows respond in every mode.
        setOnClick(this, new int[]{R.id.tv_member, R.id.lin_invite_members, R.id.lin_lord, R.id.lin_introduce, R.id.tv_introduce});
        refreshData();
    }

    private void refreshData() {
        // The default branch of onConnComplete parses this reply.
        openUrl(Globals.Session.sessionId + "/sns/hxgroupTwo/getGroupinfo", new ParamMap(new String[]{"sess_id", "groupid"}, new String[]{getSessId(), groupId}));
    }

    @Override
    public void onConnComplete(String result, int requestType, Object[] obj) {
        // Type 2 is the dissolve-or-leave request sent from onIOSClick; any other type not listed
        // is read as a group info reply.
        switch (requestType) {
            case 1:

                sendMessage(null, getString(R.string.text_report_success), null, 0x17000);
                break;
            case 2:

                // mIsLord still holds the value it had when the request was sent, so the message
                // matches the action taken; finish then closes the screen.
                sendMessage(null, mIsLord == 1 ? getString(R.string.text_have_dissolve_that_group) : getString(R.string.text_have_exit_that_group), null,
                        0x17000);
                finish();
                break;
            default:

                Map map = JsonUtils.parseMapWithKeys(result, new String[]{"groupid", "id", "describe", "userid", "create_time", "menbers", "count", "is_master",
                        "photo"});
                // Each member map carries by_me, which marks the current user's own entry.
                List<Map<String, Object>> list = JsonUtils.parseListWithKeys(map.get("menbers"), new String[]{"nickname", "userid", "mobile", "photo", "signature", "by_me"});
                // 1 marks the current user as group owner; any other value means an ordinary
                // member.
                mIsLord = (int) map.get("is_master");
                mGroupPhoto = map.get("photo") + "";
                mId = map.get("id") + "";
                String myPhoto = null, myName = null;
                // Caps the photo strip at four: with 6 members max is 4 and photos 0 to 3 are
                // shown, with 2 members both are shown.
                int max = list.size() >= 4 ? 4 : list.size();
                List ids = new ArrayList();
                for (int i = 0; i < list.size(); i++) {
                    Map m = list.get(i);
                    // Every member is checked. If none of them has by_me == 1, the
                    // portrait and the lord-name field receive null.
                    if ((int) m.get("by_me") == 1) {
                        myPhoto = (String) m.get("photo");
                        myName = (String) m.get("nickname");
                    }
                    if (i < max) {
                        ids.add(m.get("photo"));
                    }
                }
                adapter.addItems(ids, true);
                setText(new int[]{R.id.tv_group_no, R.id.tv_num, R.id.tv_group_lord_name, R.id.tv_introduce, R.id.tv_time},
                        new Object[]{map.get("id"), map.get("count"), myName, map.get("describe"), DateUtils2.formatSeconds(isEmpty(map.get("create_time")) ? 0 : Long.valueOf(String.valueOf(map.get("create_time"))), "yyyy-MM-dd")});
                // The portrait shows the current user's own member photo, not the group photo.
                ImageLoader.display(myPhoto, (ImageView) findViewById(R.id.iv_portrait), ImageLoader.ThumbnailSize.T_300);
                break;

        }
    }

    @Override
    public boolean isShowProgress(int requestType) {
        return requestType == 3 || super.isShowProgress(requestType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gv:
            case R.id.tv_member:

                // The grid and the member count both open the member list; code 0x13 makes
                // onActivityResult reload the info when that screen returns RESULT_OK.
                startFragmentForResult(new ChatGroupMemberFrag().setArgument(new String[]{"s_group_id"}, new Object[]{groupId}), 0x13);
                break;
            case R.id.lin_invite_members:

                startFragmentForResult(new ChatInviteFriendsFrag().setArgument(new String[]{"s_group_id", "s_group_name"}, new Object[]{groupId, groupName}),
                        0x13);
                break;
            case R.id.lin_introduce:
                // The current intro text is passed along so the editor starts from it.
                startFragmentForResult(new ChatGroupIntroduceFrag().setArgument(new String[]{"s_group_id", "s_text"}, new Object[]{groupId, getTextViewText(R.id.tv_introduce)}),
                        0x13);
                break;
            case R.id.tv_introduce:
                TextView view = (TextView) v;
                // Toggles between the full intro and a four-line preview that ends in an ellipsis;
                // tapping the expanded text collapses it again.
                if (view.getEllipsize() == TextUtils.TruncateAt.END) {
                    view.setMaxLines(Integer.MAX_VALUE);
                    view.setEllipsize(null);
                } else {
                    view.setMaxLines(4);
                    view.setEllipsize(TextUtils.TruncateAt.END);
                }
                break;
            case R.id.tv_apply:
                run(0);
                break;
            case R.id.lin_send_msg:
                // Leaves this screen first, then opens the chat with chat type 2 and the group id
                // as the receiver.
                popBackStack();
                startActivity(ChatActivity.class, new String[]{"s_title", "i_chatType", "s_receiver", "s_receiver_photo"},
                        new Object[]{groupName, 2, groupId, mGroupPhoto}, false);
                break;
            case R.id.lin_equipment:
                // Ignored until the info reply has set mIsLord, so the second menu entry knows
                // whether to offer dissolve or exit.
                if (mIsLord != -1) {
                    showDialog(2, new IosListDialog(getActivity()).addItem(getString(R.string.text_report), 0)
                            .addItem(mIsLord == 1 ? getString(R.string.text_dissolve_this_group) : getString(R.string.text_exit_this_group), 0).setOnItemClickListener(this)
                            .setData("equipment"));
                }
                break;
        }
    }

    // 申请加入群组，并保存一条申请记录
    @Override
    public void onBackground(final int id, Object... params) {
        try {
            // If applyJoinToGroup throws, nothing is saved and the failure text is shown; the
            // local record is stored only after the server call returns.
            EMGroupManager.getInstance().applyJoinToGroup(groupId, "求加入");
            InviteMessage msg = new InviteMessage();
            msg.setStatus(InviteMessage.InviteMessageStatus.APPLY);
            msg.setReason("求加入");
            // The sender is the account saved under s_account in the user_info preference.
            msg.setFrom(getPreference("user_info", new String[]{"s_account"}).get("s_account").toString());
            msg.setGroupName(groupName);
            msg.setTime(System.currentTimeMillis());
            msg.setGroupId(groupId);
            new InviteMessageDao(getActivity()).saveMessage(msg);
            sendMessage(null, "申请成功,等待群主同意!", null, 0x17000);
        } catch (EaseMobException e) {
            e.printStackTrace();
            sendMessage(null, "申请失败,请稍后再试!", null, 0x17000);
        }
    }

    /**
     * Binds each photo value into the round image layout, sized 126 and loaded over HTTP at T_300.
     */
    private class MemberPhotoAdapter extends ArrayListAdapter {

        public MemberPhotoAdapter(Context context, List datas, int layoutResId) {
            super(context, datas, layoutResId);
        }

        @Override
        public void bindView(Object obj, ViewHolder holder, int position) {
            ViewHelper.setSize(holder.getRootView(), 126);
            holder.loadImage(obj, (ImageView) holder.getRootView(), ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three child screens use code 0x13; a cancelled return leaves the shown data as it
        // is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0x13) {

                refreshData();

            }
        }
    }

    @Override
    public void onIOSClick(View v, Object data, int position) {
        // Only the positive button acts: the owner deletes the group and anyone else removes
        // themselves, both sent as request type 2.
        if (v.getId() == R.id.tv_positive) {
            openUrl(Globals.Session.sessionId + "/sns" + (mIsLord == 1 ? "/hxgroupTwo/deleteGroup" : "/hxgroupTwo/removeGroupUser"),
                    new ParamMap(new String[]{"sess_id", "groupid"}, new String[]{getSessId(), groupId}), 2);

        }
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView view, int position, Object data) {
        // Position 0 opens the report screen for mId; position 1 asks for confirmation through
        // dialog id 1.
        switch (position) {
            case 0:
                replaceFragment(new ReportFrag().setArgument(new String[]{"s_flag", "s_id"}, new Object[]{"group", mId}), true);
                break;
            case 1:

                showDialog(1, null, null);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object data) {

        // Built for any dialog id shown without a ready dialog; the title follows mIsLord at the
        // moment the dialog is created.
        return new IosAlertDialog(getActivity()).setTitle(mIsLord == 1 ? getString(R.string.text_dissolve_this_group) : getString(R.string.text_exit_this_group))
                .setDataAndReturn("exitGroup").setOnIOSClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b;
        // A back key press goes through onLeftClickListener and is reported as handled; other keys
        // and the key release fall through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            b = true;
            onLeftClickListener();
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;

    }
}
