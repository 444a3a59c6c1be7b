/*
 * Confirmation screen shown after a group is created. It displays the local portrait, group name
 * and id from the arguments, and offers either inviting friends or opening the group's management
 * screen. The back key and the left title button both pop back to the top of the stack.
 */
package com.solmeza.shgj.neighbor.friends;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.solmeza.shgj.R;

import java.util.Map;

public class CreateGroupSecondFrag extends BaseFragment implements View.OnClickListener {
    /**
     * Set in initView from the arguments and passed on to either next screen.
     */
    private Object groupId, groupName;

    @Override
    public int setContentView() {
        return R.layout.lay_create_group_second;
    }

    @Override
    public void initView() {
        setIsFinish(true);
        Map<String, Object> arg = getArgument(new String[]{"s_photo", "s_group_name", "s_group_id"});
        mCompatible.setSizes(new int[]{R.id.iv_portrait, R.id.tv_temp}, new int[]{174, 84});
        mCompatible.setHeight(R.id.tv_next, 130);
        ImageLoader.displayNoListener(arg.get("s_photo"), (ImageView) findViewById(R.id.iv_portrait), ImageLoader.ImageSource.STORAGE);
        setText(new int[]{R.id.tv_group_name, R.id.tv_id}, new Object[]{groupName = arg.get("s_group_name"), groupId = arg.get("s_group_id")});
        setOnClick(this, new int[]{R.id.lin_temp, R.id.tv_next});
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_creating_successful);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_temp:
                // Both targets replace this screen and get only the group id and name.
                replaceFragment(new ChatInviteFriendsFrag().setArgument(new String[]{"s_group_id", "s_group_name"}, new Object[]{groupId, groupName}), true);
                break;
            case R.id.tv_next:
                replaceFragment(new ChatGroupMgr().setArgument(new String[]{"s_group_id", "s_group_name"}, new Object[]{groupId, groupName}), true);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b;
        // A back key press is routed to onLeftClickListener and reported as handled; other keys
        // and the key release go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            b = true;
            onLeftClickListener();
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    @Override
    public void onLeftClickListener() {
        popBackToTop();
    }
}
