/*
 * Builds a list whose first two rows summarise stored friend and group invitations and whose
 * remaining rows are chat conversations, newest first. openUrl rebuilds the whole list, and
 * onResume, onRefresh, onActivityResult and a confirmed delete all lead to it. convertItem binds
 * each row by its data type. Summary rows send a user-info request, and onConnComplete fills in
 * their text from the reply. Tapping a summary row opens an invite screen, tapping a conversation
 * asks the parent FriendFrag to open a chat, and long-pressing a conversation offers to delete it.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.util.DateUtils;
import com.solmeza.shgj.CommunityApplication;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.hx.domain.ContactUser;
import com.solmeza.shgj.hx.domain.InviteMessage;
import com.solmeza.shgj.hx.domain.InviteMessage.InviteMessageStatus;
import com.solmeza.shgj.hx.util.ChatMessageUtils;
import com.solmeza.shgj.neighbor.SocialActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PriLetterFrag extends BaseRecyclerFragment implements IosAlertDialog.OnIOSClickListener,
        OnRefreshListener,
        HeaderFooterListAdapter.OnItemClickListener, HeaderFooterListAdapter.OnItemLongClickListener {

    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void initFlexibleBar() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        // Registering this fragment for refresh means the pull-to-refresh gesture arrives in
        // onRefresh, which rebuilds everything through openUrl.
        setOnItemLongClickListener(this);
        setOnItemClickListener(this);
        setOnRefreshListener(this);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_chat_priletter_item;
    }


    @Override
    public void onRecycleItemLongClickListener(Object data, View view, int position,
                                               long rowId, int type) {
        // openUrl inserts the two summary maps first, so positions 0 and 1 hold Map data; only
        // later positions hold conversations, which the cast below depends on.
        if (position >= 2) {
            Bundle argument = new Bundle();

            EMMessage lastMessage = ((EMConversation) data).getLastMessage();
            // A one-to-one conversation is keyed by the peer's user name, and any other chat type
            // by the last message's target, matching the id deleteConversation expects.
            String conversationId = "";
            if (lastMessage.getChatType() == EMMessage.ChatType.Chat)
                conversationId = lastMessage.getUserName();
            else
                conversationId = lastMessage.getTo();
            argument.putString("conversationId", conversationId);
            argument.putInt("position", position);
            // The Bundle carries the id and position to onPrepareDialog, which stores them in the
            // dialog so onIOSClick receives the id as its data.
            showDialog(1, new IosAlertDialog(getActivity())
                    .setTitle("确定删除此消息?")
                    .setOnIOSClickListener(this), argument, null);
        }
    }

    @Override
    public void onIOSClick(View view, Object data, int position) {
        // Only the positive button deletes. The list is then rebuilt in full, not trimmed by one
        // row, so the positions of the summary rows and the conversations stay aligned.
        if (view.getId() == R.id.tv_positive) {
            EMChatManager.getInstance().deleteConversation(String.valueOf(data));
            onRefresh();
        }
    }

    /**
     * args is the Bundle built in the long-click handler and must hold both keys. The conversation
     * id becomes the data returned on click, and the position becomes the tag.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object tag) {
        ((IosAlertDialog) dialog).setDataAndReturn(args.getString("conversationId"))
                .setTag(args.getInt("position"));
    }


    @Override
    public void openUrl() {
        // Clearing first keeps repeated refreshes from appending a second copy of every row.
        clearData();

        InviteMessageDao inviteMessageDao = new InviteMessageDao(getActivity());
        List<InviteMessage> messages = inviteMessageDao.getMessagesList();

        List<InviteMessage> newFriends = new ArrayList<>();
        List<InviteMessage> newGroups = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            InviteMessage message = messages.get(i);
            // An invitation without a group id counts as a friend invite, and any with a group id
            // counts as a group invite.
            if (message.getGroupId() == null) {
                newFriends.add(message);
            } else {
                newGroups.add(message);
            }
        }

        Map<String, Object> friendInvitesRow = new HashMap<>();
        // With no friend invites friendInvitesRow stays empty but is still inserted, so the summary row keeps
        // position 0 and convertItem shows only its title and icon.
        if (newFriends.size() > 0) {
            // The last element of each list is treated as the latest invitation, and its sender,
            // time and status fill the row. The unread count is read from the contact-list entry
            // stored under "item_new_friends" rather than counted here.
            InviteMessage message = newFriends.get(newFriends.size() - 1);
            friendInvitesRow.put("name", message.getFrom());
            friendInvitesRow.put("count", ((ContactUser) CommunityApplication.getInstance().getContactList()
                    .get("item_new_friends")).getUnreadMsgCount());
            friendInvitesRow.put("date", message.getTime());
            friendInvitesRow.put("status", message.getStatus());
        }

        Map<String, Object> groupInvitesRow = new HashMap<>();
        // "isGroup" is set even when there are no group invites, so convertItem can tell the group
        // row from the friend row when both are otherwise empty.
        groupInvitesRow.put("isGroup", true);
        if (newGroups.size() > 0) {
            InviteMessage message = newGroups.get(newGroups.size() - 1);
            groupInvitesRow.put("name", message.getFrom());
            groupInvitesRow.put("count", ((ContactUser) CommunityApplication.getInstance().getContactList()
                    .get("item_groups")).getUnreadMsgCount());
            groupInvitesRow.put("date", message.getTime());
            groupInvitesRow.put("status", message.getStatus());
            groupInvitesRow.put("groupName", message.getGroupName());
        }

        // Insertion order fixes the positions: the friend row is 0 and the group row is 1, which
        // the click switch and the long-click guard rely on.
        insertData(friendInvitesRow);
        insertData(groupInvitesRow);

        // Conversations follow the two summaries, so the first conversation sits at position 2.
        insertAllData(loadConversationsWithRecentChat());

        onRefreshComplete();
    }

    private List<EMConversation> loadConversationsWithRecentChat() {
        // The monitor is held while iterating because Hashtable locks its own methods but not an
        // iteration over values().
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        /**
         * lastMsgTime,conversation
         */
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                // Conversations without messages are skipped, so each entry has a last message to
                // supply its time.
                if (conversation.getAllMessages().size() != 0) {
                    // The timestamp is captured into the pair once, so the sort compares fixed
                    // keys even if a conversation receives a message meanwhile.
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting throws, the error is logged and the conversations are returned in table order
        // rather than abandoning the refresh.
        try {
            sortConversationByLastChatTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * 根据最后一条消息的时间排序
     *
     * @param conversationList
     */
    private void sortConversationByLastChatTime(List<Pair<Long, EMConversation>> conversationList) {
        Collections.sort(conversationList, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // equals compares the Long values, where == would compare boxed references. A
                // newer con2 returns 1 and sorts ahead: with times 100 and 200, compare(100, 200)
                // is 1, so the 200 row comes first.
                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning result triggers a full rebuild, whatever its request or result code.
        openUrl();
    }

    @Override
    public void convertItem(Object data, ItemViewHolder holder, int position) {
        ViewHelper.setSize(holder.findView(R.id.iv_portrait), 130);
        // The row's data object is stored on the message view, so onConnComplete can check whether
        // a recycled holder still shows the row that sent the request.
        holder.findView(R.id.tv_message).setTag(R.id.tv_message, data);
        if (data instanceof EMConversation) {
            EMConversation conversation = (EMConversation) data;
            // The badge appears only for a positive count. INVISIBLE, unlike GONE, keeps its
            // layout space so the text does not shift.
            if (conversation.getUnreadMsgCount() > 0) {
                holder.setTextById(R.id.tv_unread_count, Integer.valueOf(conversation.getUnreadMsgCount()));
                holder.setVisibilityById(R.id.tv_unread_count, View.VISIBLE);
            } else {
                holder.setVisibilityById(R.id.tv_unread_count, View.INVISIBLE);
            }

            // openUrl already drops empty conversations, and this check keeps the last-message
            // reads below from running on one.
            if (conversation.getMsgCount() != 0) {
                // 最后一条消息的内容作为item的message内容
                EMMessage lastMessage = conversation.getLastMessage();
                // For a received one-to-one message the name and photo come from the sender
                // attributes "nickname" and "photo". For a sent message, or any other chat type,
                // they come from "to_nickname" and "to_photo". A missing name falls back to the
                // given default and a missing photo to "".
                if (lastMessage.getChatType() == EMMessage.ChatType.Chat) {
                    if (lastMessage.direct == EMMessage.Direct.RECEIVE) {
                        holder.setTextById(R.id.tv_nickname, lastMessage.getStringAttribute("nickname", "匿名"));
                        holder.loadImageById(lastMessage.getStringAttribute("photo", ""), R.id.iv_portrait,
                                ImageLoader.ImageSource.HTTP, null);
                    } else {
                        holder.setTextById(R.id.tv_nickname, lastMessage.getStringAttribute("to_nickname", "匿名"));
                        holder.loadImageById(lastMessage.getStringAttribute("to_photo", ""), R.id.iv_portrait,
                                ImageLoader.ImageSource.HTTP, null);
                    }
                } else {
                    holder.setTextById(R.id.tv_nickname, lastMessage.getStringAttribute("to_nickname", "匿名"));
                    holder.loadImageById(lastMessage.getStringAttribute("to_photo", ""), R.id.iv_portrait,
                            ImageLoader.ImageSource.HTTP, null);
                }
                ((TextView) holder.findView(R.id.tv_message)).setText(ChatMessageUtils.getMessageText(lastMessage, getActivity()));
                // Only the hour and minute are shown, so the row shows no date.
                holder.setTextById(R.id.tv_time, DateUtils2.formatDate(lastMessage.getMsgTime(), "HH:mm"));
                // The failure icon is shown only for messages this user sent that failed to
                // deliver.
                if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
                    holder.setVisibilityById(R.id.iv_msg_status, View.VISIBLE);
                } else {
                    holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
                }
            }
        } else if (data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;
            // The text is cleared because it arrives later through onConnComplete, and a recycled
            // holder would otherwise keep a conversation's message.
            holder.setTextById(R.id.tv_message, "");
            holder.setVisibilityById(R.id.iv_msg_status, View.GONE);

            // A map without "isGroup" is the friend-invite row.
            if (!map.containsKey("isGroup")) {
                holder.setTextById(R.id.tv_nickname, getString(R.string.text_new_friends));
                holder.loadImageById(Integer.valueOf(R.drawable.icon_new_friend),
                        R.id.iv_portrait, ImageLoader.ImageSource.DRAWABLE, null);

                // A request goes out only when an invitation exists. It looks up the sender
                // through the "mobile" parameter, and the tag array carries the status, the
                // holder, no group name and the map for onConnComplete.
                if (!isEmpty(map.get("name"))) {
                    InviteMessageStatus status = (InviteMessageStatus) map.get("status");
                    openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/getUserinfo",
                            new ParamMap(new String[]{"sess_id", "mobile"},
                                    new String[]{getSessId(), map.get("name").toString()}),
                            false, new Object[]{status, holder, null, map});
                }
            } else {
                holder.setTextById(R.id.tv_nickname, getString(R.string.text_group_notify));
                holder.loadImageById(Integer.valueOf(R.drawable.icon_group_notify),
                        R.id.iv_portrait, ImageLoader.ImageSource.DRAWABLE, null);

                // The group row also needs a group name, since every group message embeds it.
                // Passing code 1 makes onConnComplete choose group wording.
                if (!isEmpty(map.get("name")) && !isEmpty(map.get("groupName"))) {
                    InviteMessageStatus status = (InviteMessageStatus) map.get("status");
                    openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/getUserinfo",
                            new ParamMap(new String[]{"sess_id", "mobile"},
                                    new String[]{getSessId(), map.get("name").toString()}),
                            1, false, new Object[]{status, holder, map.get("groupName"), map});
                }
            }

            if (map.containsKey("date")) {
                // "date" exists only when an invitation filled the map, so an empty summary row
                // shows no time.
                holder.setTextById(R.id.tv_time, DateUtils.getTimestampString(new Date((Long) map.get("date"))));
            } else {
                holder.setTextById(R.id.tv_time, "");
            }
            // "count" is missing when there are no invites, and a zero count also hides the badge.
            if (map.containsKey("count") && ((Integer) map.get("count")) > 0) {
                holder.setTextById(R.id.tv_unread_count, map.get("count"));
                holder.setVisibilityById(R.id.tv_unread_count, View.VISIBLE);
            } else {
                holder.setVisibilityById(R.id.tv_unread_count, View.INVISIBLE);
            }
        }
    }

    @Override
    public void onRecycleItemClickListener(Object data, View view, int position,
                                           long rowId, int type) {
        // Positions 0 and 1 are the friend and group summaries. Each opens SocialActivity, which
        // is told through the jump keys which fragment to host.
        switch (position) {
            case 0:
                startActivity(SocialActivity.class,
                        new String[]{"what_ultimate_key", "ultimate_jump_class"},
                        new Object[]{"key_ultimate_frag_jump", NewFriendsFrag.class}, false);
                break;
            case 1:
                startActivity(SocialActivity.class,
                        new String[]{"what_ultimate_key", "ultimate_jump_class"},
                        new Object[]{"key_ultimate_frag_jump", NewGroupFrag.class}, false);
                break;
            default:
                String nickname = "";
                String avatar = "";
                int chatType;
                String chatId;

                EMConversation conversation = (EMConversation) data;
                EMMessage lastMessage = conversation.getLastMessage();

                // The name and photo follow the same choice as convertItem, so the chat screen
                // opens under the name shown on the row.
                if (lastMessage.getChatType() == EMMessage.ChatType.Chat) {
                    if (lastMessage.direct == EMMessage.Direct.RECEIVE) {
                        nickname = lastMessage.getStringAttribute("nickname", "匿名");
                        avatar = lastMessage.getStringAttribute("photo", "");
                    } else {
                        nickname = lastMessage.getStringAttribute("to_nickname", "匿名");
                        avatar = lastMessage.getStringAttribute("to_photo", "");
                    }
                } else {
                    nickname = lastMessage.getStringAttribute("to_nickname", "匿名");
                    avatar = lastMessage.getStringAttribute("to_photo", "");
                }

                // chatType is 1 for one-to-one and 2 otherwise. The choice uses the conversation
                // type, while the nickname choice above uses the message's chat type.
                if (conversation.getType() == EMConversation.EMConversationType.Chat) {
                    chatType = 1;
                    chatId = lastMessage.getUserName();
                } else {
                    chatType = 2;
                    chatId = lastMessage.getTo();
                }

                ((FriendFrag) getParentFragment()).startChatFrag(nickname, chatType, chatId, avatar);
                break;
        }

        ((FriendFrag) getParentFragment()).refreshUnreadCount();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on every resume shows invitations and messages that changed while another
        // screen was open.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void onConnComplete(String response, int code, Object[] tag) {
        // The tag holds [0] the invite status, [1] the holder of the requesting row, and [2] the
        // group name (only for code 1), and [3] the summary map that row was bound to. The
        // nickname is the reply's "nickname" key.
        InviteMessageStatus status = (InviteMessageStatus) tag[0];
        ItemViewHolder holder = (ItemViewHolder) tag[1];
        // The holder may since have been rebound to another row; only update it if it still shows
        // the same summary map.
        if (holder.findView(R.id.tv_message).getTag(R.id.tv_message) != tag[3]) {
            return;
        }
        String nickname = ValueUtils.toSafeString(
                JsonUtils.parseMapWithKeys(response, new String[]{"nickname"}).get("nickname"));

        // Code 1 marks a group request and uses tag[2] as the group name. Any other code uses
        // friend wording. A status not listed leaves the blank text set in convertItem.
        switch (code) {
            case 1:
                if (status == InviteMessageStatus.BEAPPLYED) { // 申请加入群
                    holder.setTextById(R.id.tv_message, nickname + "申请加入" + tag[2]);
                } else if (status == InviteMessageStatus.BEINVITEED) {// 邀请加群
                    holder.setTextById(R.id.tv_message, nickname + "邀请你加入" + tag[2]);
                } else if (status == InviteMessageStatus.BEAGREED) {// 同意加群
                    holder.setTextById(R.id.tv_message, nickname + "同意你加入" + tag[2]);
                } else if (status == InviteMessageStatus.AGREED) { // 你同意加群
                    holder.setTextById(R.id.tv_message, "你同意" + nickname + "加入 " + tag[2]);
                } else if (status == InviteMessageStatus.REFUSED) {// 你拒绝加群
                    holder.setTextById(R.id.tv_message, "你拒绝" + nickname + "加入 " + tag[2]);
                } else if (status == InviteMessageStatus.BEREFUSED) {//群拒绝
                    holder.setTextById(R.id.tv_message, "群" + tag[2] + "拒绝你的加入");
                } else if (status == InviteMessageStatus.APPLY) {//你申请加入群
                    holder.setTextById(R.id.tv_message, "你申请加入 " + tag[2]);
                }
                break;
            default:
                if (status == InviteMessageStatus.BEAPPLYED) {// 加好友
                    holder.setTextById(R.id.tv_message, nickname + "请求加你为好友");
                } else if (status == InviteMessageStatus.BEINVITEED) {
                    holder.setTextById(R.id.tv_message, nickname + "请求加你为好友");
                } else if (status == InviteMessageStatus.BEAGREED) {// 对方已同意好友邀请
                    holder.setTextById(R.id.tv_message, nickname + "已添加你为好友");
                } else if (status == InviteMessageStatus.AGREED) {// 你同意好友邀请
                    holder.setTextById(R.id.tv_message, "已添加" + nickname + "为好友");
                } else if (status == InviteMessageStatus.REFUSED) {// 你拒绝了对方好友申请
                    holder.setTextById(R.id.tv_message, "已拒绝" + nickname + "的好友申请");
                } else if (status == InviteMessageStatus.BEREFUSED) {// 对方拒绝了你的好友申请
                    holder.setTextById(R.id.tv_message, nickname + "拒绝添加你为好友");
                } else if (status == InviteMessageStatus.APPLY) {// 你申请加别人为好友
                    holder.setTextById(R.id.tv_message, "请求添加" + nickname + "为好友");
                }
                break;
        }

    }
}
