/*
 * Shows the add menu and sends each of its five entry rows to its own screen. initView sets the
 * title bar, initEvent makes this fragment the click listener for every row, and onClick picks the
 * destination fragment by view id and passes it to replaceFragment with true.
 */
package com.solmeza.shgj.neighbor.friends;

import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.solmeza.shgj.R;

public class AddFrag extends BaseFragment implements View.OnClickListener{

	@Override
	public void initView() {
		setFlexTitle(R.string.text_add);
		setOnFlexibleClickListener();
	}

	@Override
	public int setContentView() {
		return R.layout.lay_chat_add;
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnClick(this,R.id.lin_search,R.id.lin_scan,R.id.lin_group,R.id.lin_find_group,R.id.lin_nearby_friend);
	}

	@Override
	public void onClick(View v) {
		// Each case builds a new fragment instance, so a screen opened from here never keeps state
		// from an earlier visit; an unknown id does nothing.
		switch (v.getId()) {
		case R.id.lin_search:
			replaceFragment(new FriendsSearchFrag(), true);
			break;

		case R.id.lin_scan:
			replaceFragment(new ScanFrag(), true);
			break;

		case R.id.lin_group:
			replaceFragment(new CreateGroupFirstFrag(), true);
			break;

		case R.id.lin_find_group:
			replaceFragment(new GroupSearchFrag(), true);
			break;

		case R.id.lin_nearby_friend:
			replaceFragment(new NearbyFriendFrag(), true);
			break;
		default:
			break;
		}
	}
	
}
