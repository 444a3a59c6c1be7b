/*
 * Hosts three tab pages in fl_friend_content and shows an unread badge on the private-letter tab.
 * A tab click recolors the three labels and swaps the child fragment. Child pages reach back
 * through getParentFragment to open ChatActivity or to refresh the badge. The badge is recomputed
 * on every onResume, adding chat unread counts to the two placeholder contacts' counts.
 */
package com.solmeza.shgj.neighbor.friends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.activity.ChatActivity;
import com.solmeza.shgj.hx.domain.ContactUser;

import java.util.Map;

/**
 * 邻里的好友页：私信、好友、群组三个子页面，私信标签上显示未读数
 * <p>
 * 子页面通过 getParentFragment() 调用 startChatFrag 和 refreshUnreadCount
 */
public class FriendFrag extends BaseFragment implements View.OnClickListener {
    /**
     * Bound in initView; refreshUnreadCount checks tvUnreadCount for null, so it can be called
     * before binding.
     */
    private TextView tvPriLetter, tvFriends, tvGroups, tvUnreadCount;

    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public int setContentView() {
        return R.layout.lay_chat_friend;
    }

    @Override
    public void initView() {
        tvPriLetter = findViewById(R.id.tv_pri_letter);
        tvFriends = findViewById(R.id.tv_friends);
        tvGroups = findViewById(R.id.tv_groups);
        tvUnreadCount = findViewById(R.id.tv_unread_count);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnClick(this, tvPriLetter, tvFriends, tvGroups);
        // The private-letter tab is selected each time initEvent runs.
        showTab(tvPriLetter, PriLetterFrag.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pri_letter:
                showTab(tvPriLetter, PriLetterFrag.class);
                break;
            case R.id.tv_friends:
                showTab(tvFriends, ChatFriendsListFrag.class);
                break;
            case R.id.tv_groups:
                showTab(tvGroups, ChatGroupListFrag.class);
                break;
        }
    }

    /**
     * 选中标签并显示对应的子页面（同一类的子页面只创建一次）
     */
    private void showTab(TextView tab, Class<? extends Fragment> page) {
        for (TextView item : new TextView[]{tvPriLetter, tvFriends, tvGroups}) {
            // The selected label gets c_18b4ed and the other two get c_343434.
            item.setTextColor(getResources().getColor(item == tab ? R.color.c_18b4ed : R.color.c_343434));
        }
        replaceChildFragment(page, R.id.fl_friend_content, false);
    }

    /**
     * 打开聊天页
     *
     * @param chatType 1 单聊，2 群聊
     * @param receiver 对方手机号或群id
     */
    public void startChatFrag(Object title, int chatType, Object receiver, Object receiverPhoto) {
        // The two arrays are matched by position, so keys and values must stay in the same order;
        // the key prefixes match the extras ChatActivity passes on to ChatFrag.
        startActivity(ChatActivity.class, new String[]{"s_title", "i_chatType", "s_receiver", "s_receiver_photo"},
                new Object[]{title, chatType, receiver, receiverPhoto}, false);
    }

    /**
     * 私信标签的未读数：全部会话的未读消息加上未查看的好友邀请和群通知
     */
    public void refreshUnreadCount() {
        if (tvUnreadCount == null) {
            return;
        }
        int count = 0;
        // Example: conversations with 2 and 3 unread, one unseen friend invite and no group
        // notices give 2+3+1+0 = 6.
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        Map<String, ContactUser> contacts = HxManager.getInstance().getContactList();
        // Relies on HxManager's contact list containing both placeholder entries.
        count += contacts.get("item_new_friends").getUnreadMsgCount();
        count += contacts.get("item_groups").getUnreadMsgCount();
        if (count > 0) {
            tvUnreadCount.setText(String.valueOf(count));
            tvUnreadCount.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space reserved in the layout.
            tvUnreadCount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed here so that messages read in ChatActivity are reflected when this page comes
        // back.
        refreshUnreadCount();
    }
}
