/*
 * Friend profile that, before loading, hides the refuse, extra, signature and control views but
 * leaves the note row visible.
 */
package com.solmeza.shgj.neighbor.friends;

import android.view.View;

import com.solmeza.shgj.R;

/**
 * 普通好友详情
 *
 */
public class ChatFriendInfoFrag extends ChatAddNewFriendFrag{

	@Override
	protected void onEvent() {
		setViewVisible(new int[]{R.id.tv_refused,R.id.tv_extra,R.id.v_signature,R.id.tv_control},
				new int[]{View.GONE,View.GONE,View.GONE,View.GONE});
	}
	
}
