/*
 * Shows one forum post with its images, praise count and replies, and lets the user praise, reply
 * or delete it. initEvent wires the views that initView found and requests the post detail.
 * onConnComplete routes each reply by request code: 4 (delete) leaves the screen, and every other
 * code goes to refreshPost, which redraws the matching part. isTop holds the praise state and is
 * shared by refreshPost, the popup labels in onClick and the praise/unpraise choice in
 * onActionItemClick. The reply box is opened by showInput and closed by hideInput. showInput swaps
 * the submit listener, and hideInput puts it back.
 */
package com.solmeza.shgj.neighbor.postbar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.CompatScrollView;
import com.bellebex.ultimatefram.view.ResizeLayout;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.ActionPopup;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 帖子详情 */
public class PostBarDetailsFrag extends BaseNetFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
		CompatScrollView.OnScrollChangeListener, ResizeLayout.OnResizeListener, IosAlertDialog.OnIOSClickListener,
		ActionPopup.OnActionItemClickListener {

	/**
	 * Lists the replies through commentAdapter.
	 */
	private ListView lv;
	/**
	 * Shows the post images through imageAdapter.
	 */
	private GridView gv;
	private TextView tvNickName, tvDate, tvDynamic, tvPraise, tvIcReview, tvIcDelete,tvSubmit;
	private ImageView ivPortrait;
	private CompatScrollView sv;
	private ResizeLayout linReview;
	private EditText etReview;
	private CommentAdapter commentAdapter;
	/**
	 * Height recorded at the previous resize; OnResize compares it with the next one. It starts at
	 * and is reset to the screen height.
	 */
	private int bottom;
	private ImageAdapter imageAdapter;
	/**
	 * Praise state: 1 praised, 0 not, null until the detail or a praise reply has been parsed.
	 */
	private Integer isTop;
	/**
	 * Post id from the s_id argument; it is sent with every request.
	 */
	private String postId;
	private ActionPopup actionPopupWindow;

	@Override
	public void initEvent(Bundle bundle) {
		setFlexTitle(R.string.text_msg_details);
		setOnFlexibleClickListener();
		Map<String, Object> data = getArgument(new String[]{"s_id", "b_isReview"});
		postId = data.get("s_id").toString();
		// When b_isReview is true, the reply box opens at once for a top-level comment.
		boolean isReview = Boolean.valueOf(data.get("b_isReview").toString());
		setOnClick(this, new View[]{tvIcDelete, tvSubmit, tvIcReview});
		gv.setAdapter(imageAdapter = new ImageAdapter(getActivity(), new ArrayList<Object>(), R.layout.lay_simple_imageview));
		gv.setOnItemClickListener(this);
		lv.setAdapter(commentAdapter = new CommentAdapter(getActivity(), new ArrayList<Object>(), R.layout.lay_dynamic_details_item));
		bottom = mScreenHeight;
		etReview.addTextChangedListener(this);
		linReview.setResizeListener(this);
		lv.setOnItemClickListener(this);
		sv.setOnScrollChangeListener(this);
		ViewHelper.setSize(ivPortrait, 130);
		compatTextSize(new TextView[]{etReview});
		if(isReview){
			showInput(null, null);
		}
		// No request code is given here, so the detail reply reaches the default branch of
		// refreshPost.
		openUrl(Globals.Session.sessionId + "/sns/forum/detail",
				new ParamMap(new String[] { "sess_id", "postid" },
						new String[] { getSessId(), postId }));
	}

	@Override
	public int setContentView() {
		return R.layout.lay_post_bar_details;
	}

	@Override
	public void initView() {
		lv = (ListView) findViewById(R.id.lv);
		gv = (GridView) findViewById(R.id.gv);
		tvNickName = (TextView) findViewById(R.id.tv_nickname);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvDynamic = (TextView) findViewById(R.id.tv_dynamic);
		ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
		tvPraise = (TextView) findViewById(R.id.tv_praise);
		tvIcReview = (TextView) findViewById(R.id.tv_ic_review);
		tvIcDelete = (TextView) findViewById(R.id.tv_ic_delete);
		sv = (CompatScrollView) findViewById(R.id.scrollview);
		linReview = (ResizeLayout) findViewById(R.id.lin_review);
		etReview = (EditText) findViewById(R.id.et_review);
		tvSubmit = (TextView) findViewById(R.id.tv_submit);
	}

	@Override
	public void onConnComplete(String result, int requestCode, Object[] returnCode) {
		switch (requestCode) {
		// A completed delete closes the screen through the left-button handler.
		case 4:
			onLeftClickListener();
			break;

		default:
			refreshPost(result, requestCode);
			break;
		}
	}

	private void refreshPost(final String result, int requestCode) {
		switch (requestCode) {
		// 取消点赞
		case 2:
			isTop = 0;
			// Posting to the view queues setText on its UI thread.
			tvPraise.post(new Runnable() {
				public void run() {
					tvPraise.setText(getString(R.string.text_f_praise1, 
							JsonUtils.parseMapWithKeys(result, new String[]{"praise_count"}).get("praise_count")));
				}
			});
			
			break;
		// 点赞
		case 1:
			isTop = 1;
			// Praise reply: the count is coloured. The span covers the first praiseCount.length()
			// characters. For example, "12" colours characters 0 and 1, which is only the number
			// if the format string starts with it.
			final String praiseCount = JsonUtils.parseMapWithKeys(result, new String[]{"praise_count"}).get("praise_count").toString();
			final SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.text_f_praise1,praiseCount));
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_18b4ed)), 0, praiseCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvPraise.post(new Runnable() {
				public void run() {
					tvPraise.setText(builder);
				}
			});
			break;
		// 回复
		case 3: 
			if(!ValueUtils.isAnyEmpty(new Object[]{result})){
				commentAdapter.addItems(JsonUtils.parseListWithKeys(result,
						new String[] { "replyid", "postid", "create_time", "userid", "userinfo",
						"touserid",  "touserinfo", "content" }), true);
			}
			break;
		// Post detail: "detail" holds the post, and its "content" field holds the text and image
		// list.
		default:
			Map<String, Object> map = JsonUtils.parseMapWithKeys(result, new String[] { "detail", "reply" });
			Map<String, Object> data = JsonUtils.parseMapWithKeys(map.get("detail"), new String[] { "forumid", "forum_title",
					"postid", "title", "content", "praise_count", "create_time", "userid", "nickname", "photo", "is_praise", "do_delete" });
			Map<String, Object> dynamic =  JsonUtils.parseMapWithKeys(data.get("content"), new String[]{"text" ,"images"});
			sendMessage(tvNickName,data.get("nickname").toString(), null, 94210);
			// create_time is in seconds and is turned into milliseconds. For example, 60 becomes
			// 60000.
			sendMessage(tvDate, DateUtils2.getRelativeTime(Long.valueOf(data.get("create_time").toString()) * 1000L),
					null, 94210);
			ImageLoader.display(data.get("photo"), ivPortrait, ImageLoader.ImageSource.HTTP,  ImageLoader.ThumbnailSize.T_300);
			if (!isEmpty(dynamic.get("text"))) {
				sendMessage(tvDynamic, dynamic.get("text"), null, 94210);
			}
			if(!isEmpty(dynamic.get("images"))){
				imageAdapter.addItems(JsonUtils.parseStringList(dynamic.get("images")), true);
			}
			final String newPraiseCount = data.get("praise_count").toString();
			// Uses the same colouring rule as case 1 when the user has already praised the post.
			isTop = Integer.valueOf(data.get("is_praise").toString());
			if(isTop == 1){
				tvPraise.post(new Runnable() {
					public void run() {
						SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.text_f_praise1, newPraiseCount));
						builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_18b4ed)), 0, newPraiseCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						tvPraise.setText(builder);
					}
				});
			}else{
				sendMessage(tvPraise, getString(R.string.text_f_praise1, newPraiseCount), null, 94210);
			}
			// The delete control is shown only when do_delete equals Integer 1.
			if (data.get("do_delete").equals(1)) {
				sendMessage(tvIcDelete, null, 0, 94209);
			}
			if(!ValueUtils.isAnyEmpty(new Object[]{map.get("reply")})){
				commentAdapter.addItems(JsonUtils.parseListWithKeys(map.get("reply"),
					new String[] {  "replyid", "postid", "create_time", "userid",
					"userinfo",  "touserid", "touserinfo",  "content" }), true);
			}
			// Scrolling to the top is posted, so it runs after the list updates queued above.
			lv.post(new Runnable() {
				public void run() {
					sv.smoothScrollTo(0, 0);
				}
			});
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			// Submit with no target user sends a top-level comment.
			submitReply(null);
			break;
		case R.id.tv_ic_delete:
			showDialog(1, null, null);
			break;
		case R.id.tv_ic_review:
			// Each row pairs a string from an icon-named resource with a label. Row 0 reads cancel
			// when isTop is 1, and praise otherwise.
			String[][] items = new String[2][2];
			items[0][0] = getString(R.string.text_ic_praise_hollow);
				if(isTop != null && isTop == 1){
					items[0][1] = getString(android.R.string.cancel);
				}else{
					items[0][1] = getString(R.string.text_praise);
				}
			items[1][0] = getString(R.string.text_ic_msg1);
			items[1][1] = getString(R.string.text_review);
			showActionPopup(v, items);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args, Object obj) {
		// The id, arguments and object are ignored, so every dialog is the delete confirmation.
		return new IosAlertDialog(getActivity()).setTitle(getString(R.string.text_delete_this_postbar)).setOnIOSClickListener(this);
	}

	@Override
	public void onIOSClick(View v, Object data, int which) {
		// Only the positive button deletes, under request code 4.
		if (v.getId() == R.id.tv_positive) {
			openUrl(Globals.Session.sessionId + "/sns/forum/delete",
					new ParamMap(new String[] { "sess_id", "postid" }, new String[] { getSessId(), postId }), 4, new Object[0]);
		}
	}

	private void showActionPopup(View view, String[][] items) {
		// The popup is created once and reused; its content is rebuilt before each toggle.
		if (actionPopupWindow == null) {
			actionPopupWindow = new ActionPopup(getActivity());
			actionPopupWindow.setOnActionItemClickListener(this);
		}
		actionPopupWindow.initContentView();
		actionPopupWindow.setItems(items);
		actionPopupWindow.toggle(view);
	}

	/** 执行回复输入 */
	private void showInput(String nickname, final String userId) {
		KeyboardHelper.showAndClear(etReview);
		if(isEmpty(nickname)){
			etReview.setHint(getString(R.string.text_review));
		}else{
			etReview.setHint(getString(R.string.text_f_reply, (isEmpty(nickname) ? "" : nickname)));
		}
		// Submit stays disabled until onTextChanged sees text.
		tvSubmit.setEnabled(false);
		// This one-shot listener carries userId into submitReply, then restores the fragment as
		// listener, so later submits send a null userId again.
		tvSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitReply(userId);
				tvSubmit.setOnClickListener(PostBarDetailsFrag.this);
			}
		});
	}

	private void submitReply(String userId) {
		// The text is read into the parameters before hideInput clears the box, so clearing does
		// not empty the request.
		openUrl(Globals.Session.sessionId + "/sns/forum/reply",
				new ParamMap(new String[] { "sess_id", "postid", "userid", "content" }, new String[] {
						getSessId(), postId, userId,  etReview.getText().toString() }), 3, new Object[0]);
		hideInput();
	}

	@Override
	public void hideInput() {
		// Does nothing unless the keyboard is active on the reply box.
		if (KeyboardHelper.isActive(etReview)) {
			bottom = mScreenHeight;
			KeyboardHelper.hideAndClear(etReview);
			if(etReview != null){
				etReview.setHint(getString(R.string.text_review));
			}
			if(tvSubmit != null){
				tvSubmit.setEnabled(false);
				// Undoes the listener swap made by showInput.
				tvSubmit.setOnClickListener(this);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Submit is enabled only when the text is non-empty by both the length check and isEmpty.
		if(s.length() > 0 && !isEmpty(s)){
			tvSubmit.setEnabled(true);
		}else{
			tvSubmit.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void OnResize(int w, int h, int oldw, int oldh) {
		// Hides the input when the pre-resize height is larger than the one recorded last time.
		// For example, with bottom at 1920, an oldh of 1700 stores 1700. A later oldh of 1800 then
		// hides the input and stores 1800.
		if(bottom < oldh){
			hideInput();
		}
		bottom = oldh;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A comment row opens the reply box aimed at that comment's author, whose userid is sent
		// as the target.
		if (parent instanceof ListView) {
			Map<String, Object> info = (Map<String, Object>) parent.getItemAtPosition(position);
			Map<String, Object> user = JsonUtils.parseMapWithKeys(info.get("userinfo"), new String[] { "nickname", "photo" });
			String name = ValueUtils.toSafeString(user.get("nickname"));
			showInput(name, ValueUtils.toSafeString(info.get("userid")));
		} else {
			// A grid image opens the viewer with all loaded image items, starting at the clicked
			// position.
			startActivity(DisplayImageActivity.class, new String[] { "c_data", "s_data_type", "i_load_type", "i_position" },
					new Object[] { ((ArrayListAdapter) parent.getAdapter()).getItems(), "data_list",
							ImageLoader.ImageSource.HTTP.ordinal(), position }, false);
		}
	}

	private class ImageAdapter extends ArrayListAdapter {
		public ImageAdapter(Context context, List<?> list, int resId) {
			super(context, list, resId);
		}

		@Override
		public void bindView(Object dataBean, ViewHolder holder, int position) {
			ImageView imageView = (ImageView) holder.getRootView();
			// Several images get fixed squares of 270 times mScreenScale; a scale of 2 gives 540
			// pixels. A single image wraps its content, with minimums of 200 high by 100 wide,
			// also scaled.
			if (getCount() > 1) {
				imageView.setAdjustViewBounds(false);
				imageView.setLayoutParams(new AbsListView.LayoutParams((int) (270 * mScreenScale), (int) (270 * mScreenScale)));
			} else {
				imageView.setAdjustViewBounds(true);
				imageView.setMinimumHeight((int) (200 * mScreenScale));
				imageView.setMinimumWidth((int) (100 * mScreenScale));
				imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			holder.loadImage(dataBean, imageView, ImageLoader.ImageSource.HTTP,  ImageLoader.ThumbnailSize.T_300);
		}
	}

	private class CommentAdapter extends ArrayListAdapter {
		public CommentAdapter(Context context, List<?> list, int resId) {
			super(context, list, resId);
		}

		@Override
		public void bindView(Object dataBean, ViewHolder holder, int position) {
			ViewHelper.setSize(holder.findView(R.id.iv_portrait), 110);
			holder.setVisibilityById(R.id.tv_ic_temp, View.GONE);
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) dataBean;
			Map<String, Object> ui = JsonUtils.parseMapWithKeys(data.get("userinfo"), new String[]{"nickname","photo"});
			holder.setTextById(R.id.tv_nickname, ui.get("nickname"));
			holder.setTextById(R.id.tv_date, DateUtils2.getRelativeTime(Long.valueOf(data.get("create_time").toString()) * 1000L));
			holder.loadImageById(ui.get("photo"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP,  ImageLoader.ThumbnailSize.T_300);
			StringBuffer sf = new StringBuffer();
			// touserid "0" marks a plain comment. Any other value prefixes the reply text, the
			// target's nickname and ": " to the content.
			if (!data.get("touserid").equals("0") ) {
				sf.append(getString(R.string.text_reply));
				// ui is reused for the target user once the author's name and photo are bound.
				ui = JsonUtils.parseMapWithKeys(data.get("touserinfo"), new String[]{"nickname","photo"});
				String nickname = "";
				// A missing target nickname leaves an empty name.
				if(!ValueUtils.isAnyEmpty(new Object[]{ ui.get("nickname")})){
					nickname = ui.get("nickname").toString();
				}
				sf.append(nickname);
				sf.append(": " + data.get("content").toString());
				holder.setVisibilityById(R.id.tv_reply, View.INVISIBLE);
				holder.setVisibilityById(R.id.tv_reply_nickname, View.VISIBLE);
				holder.setTextById(R.id.tv_reply_nickname, nickname);
			} else {
				holder.setVisibilityById(R.id.tv_reply, View.GONE);
				holder.setVisibilityById(R.id.tv_reply_nickname, View.GONE);
				sf.append(data.get("content").toString());
			}
			holder.setTextById(R.id.tv_reviews, sf);
		}
	}

	@Override
	public void onActionItemClick(final ActionPopup quickAction, int pos, Object what, int position) {
		quickAction.dismiss();
		switch (pos) {
		case 0:
			// A null state counts as not praised, so praising is possible before the detail loads.
			if(isTop == null || isTop == 0){
				openUrl(Globals.Session.sessionId + "/sns/forum/praise",
						new ParamMap(new String[] { "sess_id", "postid" }, new String[] { getSessId(), postId }), 1, new Object[0]);
			}else{
				openUrl(Globals.Session.sessionId + "/sns/forum/unpraise",
						new ParamMap(new String[] { "sess_id", "postid" }, new String[] { getSessId(), postId }), 2, new Object[0]);
			}
			break;
		case 1:
			// Opens the box for a top-level comment.
			showInput(null, null);
			break;
		}
	}

	@Override
	public void onScrollChange(View v, int left, int top, int oldLeft, int oldTop) {
		// Any scroll closes the reply box.
		hideInput();
	}

	@Override
	public void onDestroy() {
		// The popup is dismissed before the fragment is torn down, so it does not stay on screen.
		if(actionPopupWindow != null){
			actionPopupWindow.dismiss();
		}
		super.onDestroy();
	}
}
