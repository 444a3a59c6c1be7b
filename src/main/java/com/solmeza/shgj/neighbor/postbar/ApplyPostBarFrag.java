/*
 * Publishes a post under a forum topic, reusing the text box and picked images of the
 * dynamic-posting screen it extends. initEvent reads the topic and forum id from the arguments,
 * and the right title button sends them to the forum add endpoint with the typed text and images.
 * Any completed request is reported as a successful release, hides the keyboard and returns result
 * code 19 with RESULT_OK.
 */
package com.solmeza.shgj.neighbor.postbar;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.BitmapMap.BitmapEntry;
import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.dynamic.ApplyDynamicFrag;

import java.util.Map;

public class ApplyPostBarFrag extends ApplyDynamicFrag{
	
	private String topic;
	private String forumId;

	@Override
	public void initEvent(Bundle bundle) {
		// Both arguments must be present, because toString is called on each value without a null
		// check.
		Map<String, Object> data = getArgument(new String[]{"s_topic", "s_forumid"});
		forumId = data.get("s_forumid").toString();
		topic = data.get("s_topic").toString();
		// The topic label is filled before super.initEvent runs.
		setText(new int[]{R.id.tv_topic}, new String[]{"#" + topic});
		super.initEvent(bundle);
		setFlexTitle(R.string.text_publish_topic);
		setFlexRightText(getString(R.string.text_release));
	}

	@Override
	public int setContentView() {
		return R.layout.lay_apply_postbar;
	}

	@Override
	public void onConnComplete(String result, int code, Object[] args) {
		sendMessage(null, getString(R.string.text_release_success), null, 94208);
		hideInput();
		setResult(19, Activity.RESULT_OK, null);
	}

	@Override
	public void onRightClickListener() {
		// The arrays are one shorter than mDatum, so its last element is never uploaded. For
		// example, three entries in mDatum send two images.
		String[] keys = new String[mDatum.size() - 1];
		BitmapEntry[] entries = new BitmapEntry[mDatum.size() - 1];
		for (int i = 0; i < keys.length; i++) {
			entries[i] = new BitmapEntry(mDatum.get(i), 200);
		}
		for (int i = 0; i < keys.length; i++) {
			// Every image goes under the same repeated key "file[]", so they arrive as one array
			// field.
			keys[i] = "file[]";
		}
		// An empty text box sends "" rather than the editor's text.
		openUrl(Globals.Session.sessionId + "/sns/forum/add", new ParamMap(new String[]{"sess_id","forumid","title", "text"},
				new String[]{getSessId(),forumId, topic, 
				TextUtils.isEmpty(etDynamic.getText()) ? "" : etDynamic.getText().toString()}), new BitmapMap(keys, entries));
	}

}
