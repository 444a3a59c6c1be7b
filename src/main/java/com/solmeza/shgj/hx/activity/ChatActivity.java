package com.solmeza.shgj.hx.activity;

import android.os.Bundle;

import com.solmeza.shgj.common.BaseActivity;
import com.solmeza.shgj.neighbor.friends.ChatFrag;

/**
 * 聊天页，承载 ChatFrag
 * <p>
 * 启动参数（同时是 ChatFrag 的参数）：s_title 标题，i_chatType 1 单聊 / 2 群聊，
 * s_receiver 对方手机号或群id，s_receiver_photo 对方头像
 */
public class ChatActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // After a restore the fragment manager brings ChatFrag back by itself.
        if (savedInstanceState == null) {
            ChatFrag chatFrag = new ChatFrag();
            chatFrag.setArguments(getIntent().getExtras());
            addFragment(chatFrag);
        }
    }
}
