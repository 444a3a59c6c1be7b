/*
 * Displays one Easemob conversation, either single or group, and sends text, BQMM faces and mixed
 * emoji text, voice clips, pictures and locations into it. initEvent reads the arguments, wires up
 * the BQMM keyboard, list and input bar, then loads the conversation. onBackground copies the
 * conversation into the messages array, which MessageAdapter reads to build rows. sendEMMessage
 * only adds a message to the conversation; the network send starts when the adapter binds a sent
 * row whose status is not SUCCESS, FAIL or INPROGRESS. The event listener registered in onResume
 * and removed in onStop refreshes the list when messages or acks arrive.
 */
package com.solmeza.shgj.neighbor.friends;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.IoUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.ui.LocationPickerFragment;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.view.gridview.UnSlipGridView;
import com.bellebex.ultimatefram.view.imageview.ProgressImageView;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.ItemDividerDecoration;
import com.bellebex.ultimatefram.view.recycleview.UltimateRefreshRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.view.textview.SearchTextWatcher;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.easemob.util.LatLng;
import com.easemob.util.VoiceRecorder;
import com.melink.baseframe.bitmap.BitmapCreate;
import com.melink.baseframe.utils.DensityUtils;
import com.melink.baseframe.utils.StringUtils;
import com.melink.bqmmsdk.bean.Emoji;
import com.melink.bqmmsdk.sdk.BQMM;
import com.melink.bqmmsdk.sdk.BQMMMessageHelper;
import com.melink.bqmmsdk.sdk.IBqmmSendMessageListener;
import com.melink.bqmmsdk.sdk.IFetchEmojisByCodeListCallback;
import com.melink.bqmmsdk.ui.keyboard.BQMMKeyboard;
import com.melink.bqmmsdk.ui.store.EmojiDetail;
import com.melink.bqmmsdk.widget.AnimatedGifDrawable;
import com.melink.bqmmsdk.widget.AnimatedImageSpan;
import com.melink.bqmmsdk.widget.BQMMSendButton;
import com.melink.bqmmsdk.widget.GifMovieView;
import com.melink.bqmmsdk.widget.UpdateListener;
import com.bumptech.glide.Glide;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.AudioPlayer;
import com.solmeza.shgj.hx.ChatSessionManager;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.util.ChatMessageUtils;
import com.solmeza.shgj.view.PasteEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ChatFrag extends BaseFragment implements View.OnClickListener, OnRefreshListener, EMEventListener {
	/**
	 * Pull-to-refresh list of message rows; its refresh callback loads older messages through
	 * onRefresh.
	 */
	private UltimateRefreshRecyclerView lv;
	/**
	 * Records voice clips and reports level changes to recordImageHandler, which picks the
	 * animation frame.
	 */
	private VoiceRecorder voiceRecorder;
	/**
	 * Screen-dim wake lock held only while a voice clip is being recorded; onPause and ACTION_UP
	 * release it if held.
	 */
	private PowerManager.WakeLock wakeLock;
	private ClipboardManager clipboard;
	private PasteEditText etMsg;
	private View rlRecordContainer;
	private MessageAdapter mAdapter;
	private EMConversation conversation;
	private EMGroup group;

	/**
	 * Entries for the extras panel, each a map with "name", "photo" (a drawable id) and "type"
	 * keys, filled by initVpData and paged by setMoreAdapter.
	 */
	private List<Map<String, Object>> moreList;
	private ViewPagerIndicator mVp;
	private TextView tvVoiceControl, tvIcInputMode, tvIcFace, tvIcMore, tvRecord;
	private ImageView ivRecord;
	/**
	 * Fourteen recording animation frames; recordImageHandler indexes this array with msg.what, so
	 * only values 0 to 13 are valid.
	 */
	private Bitmap[] recordImages;

	private BQMMKeyboard bqmmKeyboard;
	/**
	 * Preference key for the last measured soft keyboard height, reused as the BQMM keyboard
	 * height so both panels line up.
	 */
	private final String LAST_KEYBOARD_HEIGHT = "i_last_keyboard_height";
	private BQMMSendButton bqmmSend;
	private BQMM bqmmsdk;
	/**
	 * Pixel gap between the input bar's bottom and the screen bottom above which the soft keyboard
	 * is treated as open.
	 */
	private int DISTANCE_SLOP = 80;
	/**
	 * Set by toggleEmoji while the soft keyboard closes, so the pre-draw listener shows the BQMM
	 * keyboard once the keyboard has gone.
	 */
	private boolean mPendingShowPlaceHolder;
	/**
	 * Number of older messages pulled from the local database per load, both at startup and on
	 * each pull-to-refresh.
	 */
	private final int pageSize = 20;

	/**
	 * Chat mode from the i_chatType argument: 1 is a single chat, 2 a group chat; 3 skips
	 * conversation setup, so conversation stays null.
	 */
	private int chatType;
	/**
	 * Peer id for a single chat or group id for a group chat; used as the receipt of sent messages
	 * and to match incoming events.
	 */
	private String toChatReceiver;
	private String toChatReceiverPhoto;

	/**
	 * Conversation index read by resendEMMessage when a resend result arrives.
	 */
	private int resendPos;
	/**
	 * Path of the picture being sent; selectPicFromCamera sets it before the camera opens so the
	 * REQUEST_TAKE_PHOTO result can send that file.
	 */
	private String address;

	/**
	 * Id of the voice message being played; setVoiceMessage runs the playing animation only on the
	 * row with this id while AudioPlayer.isPlaying is set.
	 */
	public String playMsgId;
	private String mTitle;
	/**
	 * Snapshot of the conversation built by onBackground; MessageAdapter reads only this array, so
	 * rows change only after a refresh.
	 */
	private EMMessage[] messages;
	private String mNickname;
	private String mPhoto;

	@Override
	public int setContentView() {
		return R.layout.lay_chat;
	}

	@Override
	public void initView() {
		lv = (UltimateRefreshRecyclerView) findViewById(R.id.ultimate_recycler_view);
		etMsg = (PasteEditText) findViewById(R.id.et_msg);
		tvVoiceControl = (TextView) findViewById(R.id.tv_voice_control);
		mVp = (ViewPagerIndicator) findViewById(R.id.vp);
		tvIcInputMode = (TextView) findViewById(R.id.tv_ic_input_mode);
		tvIcFace = (TextView) findViewById(R.id.tv_ic_face);
		tvRecord = (TextView) findViewById(R.id.tv_record);
		rlRecordContainer = findViewById(R.id.rl_record_container);
		ivRecord = (ImageView) findViewById(R.id.iv_record);
		tvIcMore = (TextView) findViewById(R.id.tv_ic_more);
		bqmmKeyboard = (BQMMKeyboard) findViewById(R.id.bqmm_keyboard);
		bqmmSend = (BQMMSendButton) findViewById(R.id.bqmm_send);
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		// Runs the frame setup before anything else in this method, because initBQMM hands etMsg,
		// bqmmKeyboard and bqmmSend to the SDK.
		setIsFinish(true);
		compatTextSize(R.id.bqmm_send);
		initBQMM();
		recordImages = new Bitmap[] { BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_01),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_02),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_03),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_04),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_05),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_06),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_07),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_08),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_09),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_10),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_11),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_12),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_13),
				BitmapFactory.decodeResource(getResources(), R.drawable.record_animate_14) };
		// The i_chatType value is unboxed into an int, so that argument must be present or the
		// cast fails.
		Map<String, Object> temp = getArgument("s_title", "i_chatType", "s_receiver", "s_receiver_photo");
		toChatReceiver = (String) temp.get("s_receiver");
		toChatReceiverPhoto = (String) temp.get("s_receiver_photo");
		chatType = (int) temp.get("i_chatType");

		// Own nickname and photo, stamped on every outgoing message by sendEMMessage and used as
		// the portrait of sent rows.
		Map<String, Object> preference = getPreference("user_info", "s_nickname", "s_photo");
		mNickname = (String) preference.get("s_nickname");
		mPhoto = (String) preference.get("s_photo");

		initVpData();
		setFlexTitle(mTitle = temp.get("s_title").toString());
		setOnFlexibleClickListener();
		setFlexRightTextSize(60);
		// Group chats load the group object, and the right-hand title text also differs between
		// group and single chats.
		if (chatType == 2) {
			onGroupViewCreation();
			setFlexRightText(getString(R.string.text_ic_two_people));
		} else
			setFlexRightText(getString(R.string.text_ic_single_chat));
		lv.setHasFixedSize(false);
		lv.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter gets no item list; it reads the messages array directly, which stays empty
		// until the first refresh.
		lv.setAdapter(mAdapter = new MessageAdapter(getActivity(), null, 0));
		lv.getItemAnimator().setAddDuration(300);
		lv.getItemAnimator().setRemoveDuration(300);
		// Replaces the default divider with a blank gap scaled from 20 by mScreenScale.
		lv.removeItemDecoration(lv.getItemDecoration());
		lv.addItemDecoration(new ItemDividerDecoration(null, 1, (int) (mScreenScale * 20)));
		lv.setOnRefreshListeners(this);
		mVp.setIndicatorFillColor(getResources().getColor(R.color.c_5a626d));
		mVp.setIndicatorPageColor(getResources().getColor(R.color.c_959698));
		mVp.setIndicatorRadius(2.F);
		mVp.setOnlyIndicator(false);
		ViewHelper.setHeight(mVp, 350);
		// InputTextWatcher swaps the more button for the send button as soon as the input box is
		// non-empty.
		etMsg.addTextChangedListener(new SearchTextWatcher(new InputTextWatcher()));
		findViewById(R.id.tv_voice_control).setOnTouchListener(new VoiceTouchListener());
		setOnClick(this, tvIcMore, tvIcFace, tvIcInputMode, etMsg);
		voiceRecorder = new VoiceRecorder(recordImageHandler);
		mCompatible.setSizes(new int[] { R.id.lin_temp, R.id.et_msg }, new int[] { 150, 112 });
		compatTextSize(etMsg);
		clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "sample");
		// Chat type 3 gets no conversation or touch handler, so later refreshes return early in
		// onBackground.
		if (chatType != 3) {
			onConversationInit();
			onListViewCreation();
		}
	}

	/**
	 * Registers the input box, keyboard and send button with the BQMM SDK, routes its send
	 * callbacks into sendFaceText or sendText, and keeps the BQMM keyboard the same height as the
	 * soft keyboard.
	 */
	private void initBQMM() {
		bqmmsdk = BQMM.getInstance();
		etMsg.setBQMMEditViewEmojiSize(0, DensityUtils.dip2px(getActivity(), 26.0F));
		bqmmsdk.setEditView(etMsg);
		bqmmsdk.setKeyboard(bqmmKeyboard);
		bqmmsdk.setSendButton(bqmmSend);
		bqmmsdk.setBQMMEditType(true);
		bqmmsdk.load();

		// onSendFace sends a single big face; onSendMixedMessage sends typed text that may contain
		// small emoji.
		bqmmsdk.setBqmmSendMsgListener(new IBqmmSendMessageListener() {

			@Override
			public void onSendFace(Emoji emoji) {
				// A single face is wrapped in a one-element list so it uses the same code format
				// as mixed messages.
				List<Object> faceMessages = new ArrayList<>();
				faceMessages.add(emoji);
				JSONArray jsonArray = getMixedMessageCodes(faceMessages);
				sendFaceText(emoji.getEmoText(), jsonArray, "facetype");
			}

			// 用户选择了图文混排消息，然后发送消息给对方，返回的消息是封装好的方便开发者来解析的消息
			@Override
			public void onSendMixedMessage(List<Object> mixedMessages, boolean isMixedMessage) {

				String mixedMessageString = getMixedMessageString(mixedMessages);

				// Text without any emoji goes out as a plain message with no msg_data attribute.
				if (isMixedMessage) {
					JSONArray jsonArray = getMixedMessageCodes(mixedMessages);
					sendFaceText(mixedMessageString, jsonArray, "emojitype");
				} else {
					sendText(mixedMessageString);
				}
			}
		});

		// 250dp is the height used until a real keyboard height has been measured and saved.
		int defalutHeight = DensityUtils.dip2px(getActivity(), 250.0F);

		int tempHeight = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(LAST_KEYBOARD_HEIGHT, defalutHeight);
		ViewGroup.LayoutParams lp = bqmmKeyboard.getLayoutParams();

		if (lp != null) {
			lp.height = tempHeight;
			bqmmKeyboard.setLayoutParams(lp);
		}

		// Pre-draw hook that coordinates the soft keyboard with the BQMM keyboard. Returning false
		// skips the frame being drawn, so a frame with both panels open, or with neither, is not
		// shown.
		etMsg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// While a switch to the BQMM keyboard is pending and the soft keyboard is still
				// up, its current height is measured and saved. Once the keyboard is gone, the
				// BQMM keyboard is shown and the flag cleared.
				if (mPendingShowPlaceHolder) {
					if (isKeyboardVisible()) {
						ViewGroup.LayoutParams lp = bqmmKeyboard.getLayoutParams();
						int distance = getDistanceFromInputToBottom();
						// Example: screen height 1920 and input bottom 1100 give a distance of
						// 820. That is above 80, so if the saved height differs, 820 becomes the
						// new BQMM keyboard height and is persisted.
						if (distance > DISTANCE_SLOP && distance != lp.height) {
							lp.height = distance;
							bqmmKeyboard.setLayoutParams(lp);
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
									.putInt(LAST_KEYBOARD_HEIGHT, distance).apply();
						}
					} else {
						refreshList();
						showBqmmKeyboard();
						mPendingShowPlaceHolder = false;
					}
					return false;
				} else if (isBqmmKeyboardVisible() && isKeyboardVisible()) {
					refreshList();
					hideBqmmKeyboard();
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Encodes each part as a two-element array: an emoji as [code, "1"], text as [text, "0"].
	 * Example: "hi" followed by an emoji coded X gives [["hi","0"],["X","1"]]. This is the
	 * msg_data attribute that setTextMessage parses back.
	 */
	private JSONArray getMixedMessageCodes(List<Object> mixedMessages) {
		List<JSONArray> jsonArrays = new ArrayList<JSONArray>();
		for (int i = 0; i < mixedMessages.size(); i++) {
			JSONArray jsonArray = new JSONArray();
			if (mixedMessages.get(i) instanceof Emoji) {
				jsonArray.put(((Emoji) mixedMessages.get(i)).getEmoCode());
				jsonArray.put("1");
			} else {
				jsonArray.put(mixedMessages.get(i).toString());
				jsonArray.put("0");
			}
			jsonArrays.add(jsonArray);
		}
		return new JSONArray(jsonArrays);
	}

	/**
	 * Builds the readable body text; each emoji becomes its text wrapped in brackets. Example:
	 * "hi" and an emoji whose text is smile give "hi[smile]".
	 */
	private String getMixedMessageString(List<Object> messageResult) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < messageResult.size(); i++) {
			if (messageResult.get(i) instanceof Emoji) {
				sb.append("[").append(((Emoji) messageResult.get(i)).getEmoText()).append("]");
			} else {
				sb.append(messageResult.get(i).toString());

			}
		}
		return sb.toString();
	}

	/**
	 * Sends a text message whose body is the readable text and whose txt_msgType and msg_data
	 * attributes tell setTextMessage how to render it. Empty content sends nothing.
	 */
	public void sendFaceText(String content, JSONArray jsonArray, String messageType) {
		if (content.length() > 0) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			TextMessageBody txtBody = new TextMessageBody(content);
			if (messageType.equals("facetype")) {
				message.setAttribute("txt_msgType", "facetype");
				message.setAttribute("msg_data", jsonArray);
			} else if (messageType.equals("emojitype")) {
				message.setAttribute("txt_msgType", "emojitype");
				message.setAttribute("msg_data", jsonArray);
			}
			sendEMMessage(message, txtBody);
			// A single face comes from the keyboard rather than the input box, so typed text is
			// kept; mixed messages came from the box, so it is cleared.
			if (!messageType.equals("facetype")) {
				etMsg.setText("");
			}
		}

	}

	/**
	 * 输入框和键盘的间隙小于一定值，则视为键盘不可见。
	 */
	private boolean isKeyboardVisible() {
		// Example with the BQMM keyboard hidden: a distance of 820 is above 80, so the keyboard
		// counts as open. With the BQMM keyboard visible at 700 high, the distance must exceed
		// 780, so 820 still counts.
		return getDistanceFromInputToBottom() > DISTANCE_SLOP && !isBqmmKeyboardVisible()
				|| getDistanceFromInputToBottom() > bqmmKeyboard.getHeight() + DISTANCE_SLOP && isBqmmKeyboardVisible();
	}

	private void showBqmmKeyboard() {
		if (bqmmKeyboard.getVisibility() != View.VISIBLE) {
			bqmmKeyboard.setVisibility(View.VISIBLE);
		}
	}

	private void hideBqmmKeyboard() {
		if (bqmmKeyboard.getVisibility() != View.GONE) {
			bqmmKeyboard.setVisibility(View.GONE);
		}
	}

	private boolean isBqmmKeyboardVisible() {
		return bqmmKeyboard.getVisibility() == View.VISIBLE;
	}

	/**
	 * Screen height minus the input bar's bottom edge; large when something occupies the bottom of
	 * the screen.
	 */
	private int getDistanceFromInputToBottom() {
		return mScreenHeight - getInputBottom();
	}

	/**
	 * Reused by getInputBottom on every pre-draw pass, so no new Rect is made per frame.
	 */
	private Rect tmp = new Rect();

	private int getInputBottom() {
		findViewById(R.id.lin_temp).getGlobalVisibleRect(tmp);
		return tmp.bottom;
	}

	/**
	 * Builds the three extras panel entries; the "type" key selects the action in
	 * MoreItemClickListener.
	 */
	private void initVpData() {
		moreList = new ArrayList<>();

		Map<String, Object> tempMap = new HashMap<String, Object>();
		tempMap.put("name", getString(R.string.text_picture));
		tempMap.put("photo", R.drawable.icon_chat_image);
		tempMap.put("type", "picture");
		moreList.add(tempMap);

		tempMap = new HashMap<String, Object>();
		tempMap.put("name", getString(R.string.text_take_photo));
		tempMap.put("photo", R.drawable.icon_chat_takepic);
		tempMap.put("type", "takephoto");
		moreList.add(tempMap);

		tempMap = new HashMap<String, Object>();
		tempMap.put("name", getString(R.string.text_location));
		tempMap.put("photo", R.drawable.icon_chat_location);
		tempMap.put("type", "location");
		moreList.add(tempMap);
	}

	private void onGroupViewCreation() {
		group = EMGroupManager.getInstance().getGroup(toChatReceiver);
	}

	/**
	 * Chat type 1 opens a single conversation and any other type a group one, then marks
	 * everything read. If fewer than pageSize messages are in memory but more exist, up to 20
	 * older ones load from the database before the oldest in-memory id (null when memory is
	 * empty). Example: 1 in memory and 50 stored loads 20 more.
	 */
	private void onConversationInit() {
		if (chatType == 1)
			conversation = EMChatManager.getInstance().getConversationByType(toChatReceiver, EMConversation.EMConversationType.Chat);
		else if (chatType == 2) {
			conversation = EMChatManager.getInstance().getConversationByType(toChatReceiver, EMConversation.EMConversationType.GroupChat);
		}
		conversation.markAllMessagesAsRead();
		final List<EMMessage> msgs = conversation.getAllMessages();
		int msgCount = msgs != null ? msgs.size() : 0;
		if (msgCount < conversation.getAllMsgCount() && msgCount < pageSize) {
			String msgId = null;
			if (msgs != null && msgs.size() > 0)
				msgId = msgs.get(0).getMsgId();
			if (chatType == 1)
				conversation.loadMoreMsgFromDB(msgId, pageSize);
			else {
				conversation.loadMoreGroupMsgFromDB(msgId, pageSize);
			}
		}

	}

	/**
	 * Touching the message list closes the soft keyboard, the BQMM keyboard and the extras panel.
	 * Returning false still lets the list scroll.
	 */
	private void onListViewCreation() {
		lv.mRecyclerView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideInput();
				hideBqmmKeyboard();
				hideVp();
				return false;
			}
		});
	}

	@Override
	public void onRightClickListener() {
		// Group chats open group management with the id and title; single chats open the friend's
		// info page.
		if (chatType == 2)
			replaceFragment(new ChatGroupMgr().setArgument(new String[] { "s_group_id", "s_group_name" },
					new Object[] { toChatReceiver, mTitle }), true);
		else
			replaceFragment(new ChatFriendInfoFrag().setArgument(new String[] { "s_mobile" }, new Object[] { toChatReceiver }), true);
	}

	/**
	 * Cleared once a load returns fewer than pageSize messages; after that, pulls only show the
	 * no-more-messages notice.
	 */
	private boolean haveMoreData = true;

	@Override
	public void onRefresh() {
		if (haveMoreData) {
			List<EMMessage> messages = null;
			// Loads the page older than the first row in the snapshot. With an empty snapshot,
			// messageAt(0) is null and the call throws, so the catch only stops the spinner.
			try {
				if (chatType == 1)
					messages = conversation.loadMoreMsgFromDB(mAdapter.messageAt(0).getMsgId(), pageSize);
				else
					messages = conversation.loadMoreGroupMsgFromDB(mAdapter.messageAt(0).getMsgId(), pageSize);
			} catch (Exception e1) {
				lv.setRefreshing(false);
				return;
			}
			if (messages.size() > 0) {
				// Scrolls to the last newly loaded message, the row just above the previous top.
				// Example: 20 loaded gives position 19. With exactly one loaded, -1 is passed,
				// which onBackground treats as position 0.
				refreshList(messages.size() > 1 ? messages.size() - 1 : -1);
				// A short page means the database has nothing older; a full page of 20 leaves
				// further pulls enabled.
				if (messages.size() != pageSize)
					haveMoreData = false;
			} else {
				haveMoreData = false;
			}
		} else {
			sendMessage(null, getString(R.string.text_no_more_messages), null, 0x17000);
		}
		lv.setRefreshing(false);
	}

	/**
	 * @param position
	 *            0 表示刷新后滚动到最后一条，否则滚动到给定位置
	 */
	private void refreshList(int... position) {
		// With no argument, 0 is passed, the value onBackground reads as scrolling to the newest
		// message.
		run(position.length <= 0 ? 0 : position[0]);
	}

	/**
	 * Row adapter over the messages snapshot. It maps each message's type and direction to a
	 * layout, binds timestamps, portraits and acks, and starts sending any unsent outgoing message
	 * while binding it.
	 */
	private class MessageAdapter extends HeaderFooterListAdapter {

		@Override
		public Object getItemForPosition(int position) {
			return messageAt(position);
		}

		public MessageAdapter(Context context, List<?> items, int resource) {
			super(context, items, resource, null, 0);
		}

		@Override
		public int getAdapterItemCount() {
			return messages == null ? 0 : messages.length;
		}

		public EMMessage messageAt(int position) {
			// Returns null past the end or before the first refresh, so callers must handle null.
			return messages != null && position < messages.length ? messages[position] : null;
		}

		@Override
		public int getItemType(int position) {
			// View types are pairs per kind: text 16 received and 17 sent, image 19 and 18, voice
			// 7 and 6, location 5 and 4. Other types, and null, give -1.
			EMMessage message = messageAt(position);
			if (message != null) {
				EMMessage.Direct direct = message.direct;
				EMMessage.Type type = message.getType();
				switch (type) {
				case TXT:
					return direct == EMMessage.Direct.RECEIVE ? 16 : 17;
				case IMAGE:
					return direct == EMMessage.Direct.RECEIVE ? 19 : 18;
				case VOICE:
					return direct == EMMessage.Direct.RECEIVE ? 7 : 6;
				case LOCATION:
					return direct == EMMessage.Direct.RECEIVE ? 5 : 4;

				default:
					break;
				}
			}
			return -1;
		}

		@Override
		public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			ItemViewHolder holder;
			// Type 17 and the -1 fallback have no case of their own and both use the sent text
			// layout.
			switch (viewType) {
			case 4:
				holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_chat_sent_location, parent, false),
						this);
				break;
			case 5:
				holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_chat_received_location, parent, false),
						this);
				break;
			case 6:
				holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_chat_send_voice, parent, false), this);
				break;
			case 7:
				holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_chat_received_voice, parent, false), this);
				break;
			case 16:
				holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_chat_received_message, parent, false), this);
				break;
			case 18:
				holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_chat_send_picture, parent, false), this);
				break;
			case 19:
				holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_chat_received_picture, parent, false),
						this);
				break;
			default:
				holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_chat_send_message, parent, false), this);
				break;
			}
			return holder;
		}

		@Override
		protected void bindItem(Object item, final ItemViewHolder holder, int position) {
			final EMMessage message = (EMMessage) item;
			EMMessage.ChatType chatType = message.getChatType();
			TextView timeTv = (TextView) holder.findView(R.id.tv_timestamp);
			// The timestamp is shown on the first row and whenever the previous row's time is not
			// close enough by DateUtils.isCloseEnough, so nearby messages share one header.
			if (position == 0) {
				timeTv.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
				timeTv.setVisibility(View.VISIBLE);
			} else {
				EMMessage lastMessage = messageAt(position - 1);
				if (lastMessage != null && DateUtils.isCloseEnough(message.getMsgTime(), lastMessage.getMsgTime())) {
					timeTv.setVisibility(View.GONE);
				} else {
					timeTv.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
					timeTv.setVisibility(View.VISIBLE);
				}
			}
			// Group rows show the sender's nickname attribute, or 匿名用户 when it is missing.
			if (chatType != EMMessage.ChatType.Chat) {
				String from = message.getStringAttribute("nickname", "匿名用户");
				holder.setVisibilityById(R.id.tv_nickname, View.VISIBLE);
				holder.setTextById(R.id.tv_nickname, from);
			}
			// Sent rows use your own photo with no click action; received rows use the sender's
			// photo attribute, and tapping it opens their profile.
			if (message.direct == EMMessage.Direct.SEND) {
				holder.loadImageById(mPhoto, R.id.iv_portrait, ImageLoader.ImageSource.HTTP, null);
				holder.setOnClickListenerById(R.id.iv_portrait, (View.OnClickListener) null);
			} else {
				holder.loadImageById(message.getStringAttribute("photo", "匿名用户"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP, null);
				holder.setOnClickListenerById(R.id.iv_portrait, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						replaceFragment(new ChatFriendInfoFrag().setArgument(new String[] { "s_mobile" }, new Object[] { message.getFrom() }), true);
					}
				});
			}

			updateAckState(holder, message, chatType);

			switch (message.getType()) {
			case TXT:
				setTextMessage(message, holder, position);
				break;
			case IMAGE:
				setImageMessage(message, holder, position);
				break;
			case LOCATION:
				setLocationMessage(message, holder, position);
				break;
			case VOICE:
				setVoiceMessage(message, holder, position);
				break;

			default:
				break;
			}
			// Tapping the failure icon resets the status to CREATE, which sends the message again
			// through updateSendStatus.
			if (message.direct == EMMessage.Direct.SEND)
				holder.setOnClickListenerById(R.id.iv_msg_status, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						message.status = EMMessage.Status.CREATE;
						updateSendStatus(message, holder);
					}
				});

		}

		/**
		 * For a sent single-chat row with an ack view, the view shows whether the peer has read
		 * it. Otherwise, for text and location in a single chat, a read ack is sent once and
		 * isAcked is set so rebinding does not send it again; a failed ack leaves isAcked false,
		 * so it is tried on the next bind.
		 */
		private void updateAckState(ItemViewHolder holder, EMMessage message, EMMessage.ChatType chatType) {
			if (chatType == EMMessage.ChatType.Chat && message.direct == EMMessage.Direct.SEND && holder.findView(R.id.tv_ack) != null) {
				if (message.isAcked)
					holder.setVisibilityById(R.id.tv_ack, View.VISIBLE);
				else
					holder.setVisibilityById(R.id.tv_ack, View.GONE);
			} else if (message.getType() == EMMessage.Type.TXT || message.getType() == EMMessage.Type.LOCATION) {
				if (!message.isAcked && chatType == EMMessage.ChatType.Chat) {
					try {
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
						message.isAcked = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Renders a text row in one of three modes chosen by the txt_msgType attribute: a big face
		 * image, mixed text with emoji spans, or plain text. It ends with updateSendStatus, which
		 * also triggers the first send of a new outgoing message.
		 */
		private void setTextMessage(final EMMessage message, final ItemViewHolder holder, final int position) {
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			ImageView iv_Picture = (ImageView) holder.findView(R.id.iv_Picture);
			GifMovieView iv_Gif = (GifMovieView) holder.findView(R.id.iv_Gif);
			final TextView tv = (TextView) holder.findView(R.id.tv_content);
			((View) tv.getParent()).setVisibility(View.VISIBLE);
			String type = "";
			JSONArray messageCodes = null;
			// Messages without these attributes throw, leaving type empty, which falls through to
			// plain text.
			try {
				type = message.getStringAttribute("txt_msgType");
				messageCodes = message.getJSONArrayAttribute("msg_data");
			} catch (EaseMobException e) {
			}

			switch (type) {
			// Shows a loading image, then fetches the face by code. SDK callbacks switch to the UI
			// thread before touching views, and onError leaves the loading image in place.
			case "facetype":
				tv.setVisibility(View.GONE);
				iv_Picture.setVisibility(View.VISIBLE);
				Glide.with(getActivity()).load(R.drawable.bqmm_emoji_loading).into(iv_Picture);
				iv_Gif.setVisibility(View.GONE);
				iv_Gif.setClickable(false);
				iv_Picture.setClickable(false);
				IFetchEmojisByCodeListCallback callback = new IFetchEmojisByCodeListCallback() {
					@Override
					public void onSuccess(List<Emoji> emojis) {
						if (emojis != null && emojis.size() > 0) {
							final Emoji emoji = emojis.get(0);
							// A face with no guid, or an empty result, shows the load-failure
							// image.
							if (emoji.getGuid() == null || emoji.getGuid().equals("")) {
								runOnUiThread(new Runnable() {
									public void run() {
										Glide.with(getActivity()).load(R.drawable.bqmm_emoji_loadfail).into(iv_Picture);
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										iv_Gif.setClickable(true);
										iv_Picture.setClickable(true);
										iv_Picture.setVisibility(View.VISIBLE);
										// PNG faces use the ImageView through Glide. GIF faces
										// hide the whole bubble and play in the GifMovieView, from
										// the local file when one exists and otherwise from the
										// main image.
										if (emoji.getMainImage().endsWith(".png")) {
											iv_Picture.setVisibility(View.VISIBLE);
											iv_Gif.setVisibility(View.GONE);
											Glide.with(getActivity()).load(emoji.getMainImage()).placeholder(R.drawable.icon_emoticon_loading)
													.into(iv_Picture);
										} else if (emoji.getMainImage().endsWith(".gif")) {
											iv_Picture.setVisibility(View.GONE);
											((View) tv.getParent()).setVisibility(View.GONE);
											iv_Gif.setVisibility(View.VISIBLE);
											if (emoji.getPathofImage() == null || emoji.getPathofImage().equals("")) {
												iv_Gif.setResource(StringUtils.decodestr(emoji.getMainImage()));
											} else {
												iv_Gif.setMovieResourceByUri(emoji.getPathofImage());

											}
										}

										iv_Picture.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// Faces with no package id open nothing on tap.
												if (emoji.getPackageId() != null && !emoji.getPackageId().equals("")) {
													openEmojiDetail(getActivity(), emoji);
												}
											}
										});
										iv_Gif.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (emoji.getPackageId() != null && !emoji.getPackageId().equals("")) {
													openEmojiDetail(getActivity(), emoji);
												}
											}
										});
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									Glide.with(getActivity()).load(R.drawable.bqmm_emoji_loadfail).into(iv_Picture);

								}
							});

						}
					}

					@Override
					public void onError(Throwable throwable) {

					}
				};
				bqmmsdk.fetchBigEmojiByCodeList(getActivity(), BQMMMessageHelper.parseFaceMsgData(messageCodes), callback);
				break;
			case "emojitype":
				tv.setVisibility(View.VISIBLE);
				iv_Picture.setVisibility(View.GONE);
				iv_Gif.setVisibility(View.GONE);

				tv.setText("");
				List<Object> mixedMessages = BQMMMessageHelper.parseMixedMsgData(messageCodes);
				loadMixedMessage(tv, mixedMessages, position, message);
				break;
			default:
				tv.setVisibility(View.VISIBLE);
				iv_Picture.setVisibility(View.GONE);
				iv_Gif.setVisibility(View.GONE);
				tv.setText(txtBody.getMessage(), TextView.BufferType.SPANNABLE);
				break;
			}
			updateSendStatus(message, holder);
		}

		/**
		 * Built emoji text per message id, so rebinding a row reuses the spans instead of decoding
		 * images again.
		 */
		private Map<String, SpannableStringBuilder> spanCache = new HashMap<String, SpannableStringBuilder>();

		/**
		 * The TextView that last showed each message id, redrawn on GIF frame updates.
		 */
		private Map<String, TextView> spanViews = new HashMap<String, TextView>();

		/**
		 * Builds text in which each emoji is the placeholder [code] covered by an image span: a
		 * static 26dp bitmap for PNG thumbnails, an animated span otherwise. Example: code abc
		 * appends "[abc]", and the span covers the last 5 characters. If an image fails to load,
		 * the bracketed code shows as text.
		 */
		private void buildEmojiText(final TextView tvContent, List<Object> emojis, final EMMessage message) {
			// Recorded before the cache check, so a recycled row re-registers itself as the target
			// for GIF redraws.
			spanViews.put(message.getMsgId(), tvContent);
			SpannableStringBuilder builder = spanCache.get(message.getMsgId());
			if (builder == null) {
				builder = new SpannableStringBuilder();
				for (int i = 0; i < emojis.size(); i++) {
					if (emojis.get(i).getClass().equals(Emoji.class)) {
						Emoji emoji = (Emoji) emojis.get(i);

						String emojicon = "[" + emoji.getEmoCode() + "]";
						builder.append(emojicon);
						// The guid is compared with the text "null", not just Java null; either
						// case leaves the placeholder without a span.
						if (emoji.getGuid() != null && !emoji.getGuid().equals("null")) {
							if (emoji.getThumbail().endsWith(".png")) {
								try {
									Bitmap bm = BitmapCreate.bitmapFromFile(emoji.getPathofThumb(), DensityUtils.dip2px(getActivity(), 26.0F),
											DensityUtils.dip2px(getActivity(), 26.0F));
									ImageSpan span = new ImageSpan(getActivity(), bm);
									builder.setSpan(span, builder.length() - emojicon.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								InputStream is = null;
								try {
									is = new FileInputStream(emoji.getPathofImage());
									AnimatedGifDrawable drawable = new AnimatedGifDrawable(is, emoji.getPathofImage(), new UpdateListener() {
										@Override
										public void update() {
											// Each GIF frame update redraws the TextView currently
											// showing the message so the span animates.
											TextView view = spanViews.get(message.getMsgId());
											if (view != null)
												view.postInvalidate();
										}
									});
									AnimatedImageSpan span = new AnimatedImageSpan(drawable);
									builder.setSpan(span, builder.length() - emojicon.length(), builder.length(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									IoUtils.close(is);
								}
							}
						}
					} else {
						builder.append(emojis.get(i).toString());
					}
				}
				spanCache.put(message.getMsgId(), builder);
			}
			tvContent.setText(builder);

		}

		/**
		 * Text without emoji is shown at once. Otherwise the small emoji images are fetched, and
		 * the result is rendered on the UI thread through buildEmojiText.
		 */
		private void loadMixedMessage(final TextView tvContent, List<Object> mixedMessagses, final int position, final EMMessage message) {
			final String originalStr = BQMMMessageHelper.parseMixedMsgToString(mixedMessagses);
			if (!BQMMMessageHelper.isMixedMessage(mixedMessagses)) {
				tvContent.setText(originalStr);
			} else {

				List<String> findEmoji = BQMMMessageHelper.findEmojiFormMixedMsg(mixedMessagses);

				IFetchEmojisByCodeListCallback callback = new IFetchEmojisByCodeListCallback() {
					@Override
					public void onSuccess(List<Emoji> emojis) {
						runOnUiThread(new Runnable() {
							public void run() {
								if (emojis == null) {
									// 加载表情失败时显示原始文本
									tvContent.setText(originalStr);
								} else {
									List<Object> mixedMessages = BQMMMessageHelper.parseMixedMsg(originalStr, emojis);
									buildEmojiText(tvContent, mixedMessages, message);
								}
							}
						});
					}

					@Override
					public void onError(Throwable throwable) {

					}
				};
				// onError does nothing, so on failure the row keeps the empty text set before this
				// call.
				BQMM.getInstance().fetchSmallEmojiByCodeList(getActivity(), findEmoji, callback);
			}
		}

		/**
		 * Opens the store detail page, passing the emoji as a serializable extra under
		 * Emoji_Detail.
		 */
		private void openEmojiDetail(Activity activity, Emoji emoji) {
			Intent intent = new Intent(activity, EmojiDetail.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("Emoji_Detail", emoji);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}

		/**
		 * Only sent messages are affected. Statuses other than SUCCESS, FAIL and INPROGRESS, such
		 * as CREATE from a new message or a retry tap, start the send here.
		 */
		private void updateSendStatus(final EMMessage message, final ItemViewHolder holder) {
			if (message.direct == EMMessage.Direct.SEND) {
				switch (message.status) {
				case SUCCESS:
					holder.setVisibilityById(R.id.pb_sending, View.GONE);
					holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
					break;
				case FAIL:
					holder.setVisibilityById(R.id.pb_sending, View.GONE);
					holder.setVisibilityById(R.id.iv_msg_status, View.VISIBLE);
					break;
				case INPROGRESS:
					holder.setVisibilityById(R.id.pb_sending, View.VISIBLE);
					holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
					break;
				default:
					sendWithCallback(message, holder);
					break;
				}
			}
		}

		/**
		 * Received images either track a download still in progress or load the remote URL. Sent
		 * images show the local file and then follow the send status, starting the send with
		 * progress tracking when it has not begun.
		 */
		private void setImageMessage(final EMMessage message, final ItemViewHolder holder, final int position) {
			ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
			String filePath = null;
			ProgressImageView pro = (ProgressImageView) holder.findView(R.id.iv_pro);
			if (message.direct == EMMessage.Direct.RECEIVE) {
				if (message.status == EMMessage.Status.INPROGRESS) {
					trackDownloadProgress(message, holder);
				} else {
					filePath = imgBody.getRemoteUrl();
					holder.loadImage(filePath, pro.getImageView(), ImageLoader.ImageSource.HTTP, null);
				}
			} else {
				filePath = imgBody.getLocalUrl();
				holder.loadImage(filePath, pro.getImageView(), ImageLoader.ImageSource.STORAGE, null);
				switch (message.status) {
				case SUCCESS:
					pro.hideProgress();
					holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
					break;
				case FAIL:
					pro.hideProgress();
					holder.setVisibilityById(R.id.iv_msg_status, View.VISIBLE);
					break;
				case INPROGRESS:
					holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
					// This runnable runs once; lastTime starts at 0, so the first check always
					// passes and the current progress is written.
					getActivity().runOnUiThread(new Runnable() {
						int interval = 1000;
						long lastTime = 0;

						@Override
						public void run() {
							long now = System.currentTimeMillis();
							if (now - lastTime >= interval) {
								pro.setTextProgress(message.progress);
								lastTime = now;
							}
							if (message.status == EMMessage.Status.SUCCESS)
								pro.hideProgress();
							else if (message.status == EMMessage.Status.FAIL) {
								pro.hideProgress();
								holder.setVisibilityById(R.id.iv_msg_status, View.VISIBLE);
								sendMessage(null, getString(R.string.text_send_fail) + getString(R.string.text_connect_failuer_toast), null,
										0x17000);
							}

						}
					});
					break;
				default:
					sendAndTrackProgress(message, holder);
					break;
				}
			}
			// A received image still downloading has no path yet, so its click listener gets null.
			pro.setOnClickListener(new ImageClickListener(filePath, message.direct == EMMessage.Direct.RECEIVE));
		}

		/**
		 * Opens the full-screen viewer with a one-item list and the load source: HTTP for received
		 * images, storage for sent ones, passed as the enum ordinal.
		 */
		private class ImageClickListener implements View.OnClickListener {
			private final String imageUrl;
			private final boolean isReceived;

			public ImageClickListener(String imageUrl, boolean isReceived) {
				this.imageUrl = imageUrl;
				this.isReceived = isReceived;
			}

			@Override
			public void onClick(View v) {
				List<String> da = new ArrayList<String>();
				da.add(imageUrl);
				startActivity(DisplayImageActivity.class, new String[] { "c_data", "s_data_type", "i_load_type" }, new Object[] { da, "data_list",
						isReceived ? ImageLoader.ImageSource.HTTP.ordinal() : ImageLoader.ImageSource.STORAGE.ordinal() }, false);
			}
		}

		/**
		 * Shows the clip length followed by a double quote, for example 5 becomes 5". The row
		 * animates only when it is the message being played, and it tracks a receiving download or
		 * the send status like other rows.
		 */
		private void setVoiceMessage(final EMMessage message, final ItemViewHolder holder, final int position) {
			VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
			holder.setTextById(R.id.tv_length, voiceBody.getLength() + "\"");
			final ImageView voice = (ImageView) holder.findView(R.id.iv_voice);
			final ProgressBar pb = (ProgressBar) holder.findView(R.id.pb_sending);
			final ImageView iv = (ImageView) holder.findView(R.id.iv_msg_status);
			// A new AudioPlayer is attached on every bind, so the listener always refers to the
			// message now in this row.
			voice.setOnClickListener(new AudioPlayer(message, voice, this, ChatFrag.this));

			if (playMsgId != null && playMsgId.equals(message.getMsgId()) && AudioPlayer.isPlaying) {
				if (message.direct == EMMessage.Direct.RECEIVE) {
					voice.setImageResource(R.anim.anim_voice_from_icon);
				} else {
					voice.setImageResource(R.anim.anim_voice_to_icon);
				}
				AnimationDrawable voiceAnimation = (AnimationDrawable) voice.getDrawable();
				voiceAnimation.start();
			} else {
				if (message.direct == EMMessage.Direct.RECEIVE) {
					voice.setImageResource(R.drawable.chatfrom_voice_playing);
				} else {
					voice.setImageResource(R.drawable.chatto_voice_playing);
				}
			}

			if (message.direct == EMMessage.Direct.RECEIVE) {
				// When a received clip finishes downloading, the row is rebound at its current
				// layout position; on error only the spinner is hidden.
				if (message.status == EMMessage.Status.INPROGRESS) {
					pb.setVisibility(View.VISIBLE);
					((FileMessageBody) message.getBody()).setDownloadCallback(new EMCallBack() {

						@Override
						public void onSuccess() {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									pb.setVisibility(View.INVISIBLE);
									notifyItemChanged(holder.getLayoutPosition());
								}
							});
						}

						@Override
						public void onProgress(int progress, String status) {
						}

						@Override
						public void onError(int code, String error) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									pb.setVisibility(View.INVISIBLE);
								}
							});
						}
					});
				} else {
					pb.setVisibility(View.INVISIBLE);
				}
			} else {
				switch (message.status) {
				case SUCCESS:
					pb.setVisibility(View.GONE);
					iv.setVisibility(View.GONE);
					break;
				case FAIL:
					pb.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
					break;
				case INPROGRESS:
					pb.setVisibility(View.VISIBLE);
					iv.setVisibility(View.GONE);
					break;
				default:
					sendWithCallback(message, holder);
					break;
				}
			}
		}

		private void setLocationMessage(final EMMessage message, final ItemViewHolder holder, final int position) {
			LocationMessageBody locBody = (LocationMessageBody) message.getBody();
			holder.setTextById(R.id.tv_location, locBody.getAddress());
			final LatLng latLng = new LatLng(locBody.getLatitude(), locBody.getLongitude());
			holder.findView(R.id.tv_location).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					replaceFragment(new LocationPickerFragment().setArgument(new String[] { "d_longitude", "d_latitude", "s_address" },
							new Object[] { latLng.longitude, latLng.latitude, locBody.getAddress() }), true);
				}
			});
			if (message.direct == EMMessage.Direct.SEND) {
				switch (message.status) {
				case SUCCESS:
					holder.setVisibilityById(R.id.pb_sending, View.GONE);
					holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
					break;
				case FAIL:
					holder.setVisibilityById(R.id.pb_sending, View.GONE);
					holder.setVisibilityById(R.id.iv_msg_status, View.VISIBLE);
					break;
				case INPROGRESS:
					holder.setVisibilityById(R.id.pb_sending, View.VISIBLE);
					break;
				default:
					sendWithCallback(message, holder);
					break;
				}
			}
		}

		/**
		 * Shows the spinner, then sends. Success and error both go to onSendResult, which rebinds
		 * the row so updateSendStatus reads the final status.
		 */
		public void sendWithCallback(final EMMessage message, final ItemViewHolder holder) {
			holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
			holder.setVisibilityById(R.id.pb_sending, View.VISIBLE);
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

				@Override
				public void onSuccess() {
					onSendResult(message, holder);
				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, String error) {
					onSendResult(message, holder);
				}
			});
		}

		/**
		 * Download listener for received file rows. Progress text updates only for images, and
		 * success hides the overlay and rebinds the row. onError does nothing, so a failed
		 * download keeps its last progress display.
		 */
		private void trackDownloadProgress(final EMMessage message, final ItemViewHolder holder) {
			FileMessageBody fileMessageBody = (FileMessageBody) message.getBody();
			final ProgressImageView pro = (ProgressImageView) holder.findView(R.id.iv_pro);
			if (message.getType() == EMMessage.Type.VIDEO) {
				holder.setVisibilityById(R.id.pb_sending, View.VISIBLE);
				holder.setVisibilityById(R.id.tv_progress, View.VISIBLE);
			}
			fileMessageBody.setDownloadCallback(new EMCallBack() {
				@Override
				public void onSuccess() {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (message.getType() == EMMessage.Type.IMAGE)
								pro.hideProgress();
							notifyItemChanged(holder.getLayoutPosition());
						}
					});
				}

				@Override
				public void onError(int code, String error) {
				}

				@Override
				public void onProgress(final int progress, String status) {
					if (message.getType() == EMMessage.Type.IMAGE)
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								pro.setTextProgress(progress);
							}
						});
				}

			});
		}

		/**
		 * Sends a file message and shows upload progress: images on the progress overlay, videos
		 * as a percent label. Each callback does nothing once the fragment is detached, since
		 * getActivity would no longer be usable.
		 */
		private void sendAndTrackProgress(final EMMessage message, final ItemViewHolder holder) {
			try {
				final ProgressImageView pro = (ProgressImageView) holder.findView(R.id.iv_pro);
				// update the UI
				final EMMessage.Type type = message.getType();
				if (type == EMMessage.Type.VIDEO) {
					holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
					holder.setVisibilityById(R.id.pb_sending, View.VISIBLE);
					holder.setVisibilityById(R.id.tv_progress, View.VISIBLE);
					holder.setTextById(R.id.tv_progress, "0%");
				} else if (type == EMMessage.Type.IMAGE) {
					holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
					pro.setTextProgress(0);
				}

				EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

					@Override
					public void onSuccess() {
						if (isFragAttach()) {
							// On success the message is also imported into the local store, with
							// false passed as the second argument.
							EMChatManager.getInstance().importMessage(message, false);
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (type == EMMessage.Type.IMAGE)
										pro.hideProgress();
									else {
										holder.setVisibilityById(R.id.iv_msg_status, View.GONE);
										holder.setVisibilityById(R.id.pb_sending, View.GONE);
										holder.setVisibilityById(R.id.tv_progress, View.GONE);
									}
								}
							});
						}

					}

					@Override
					public void onError(int code, String error) {
						if (isFragAttach())
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (type == EMMessage.Type.IMAGE)
										pro.hideProgress();
									else {
										holder.setVisibilityById(R.id.pb_sending, View.GONE);
										holder.setVisibilityById(R.id.tv_progress, View.GONE);
									}
									holder.setVisibilityById(R.id.iv_msg_status, View.VISIBLE);
									sendMessage(null, getString(R.string.text_send_fail) + getString(R.string.text_connect_failuer_toast), null,
											0x17000);
								}
							});
					}

					@Override
					public void onProgress(final int i, String status) {
						if (isFragAttach())
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									if (type == EMMessage.Type.IMAGE)
										pro.setTextProgress(i);
									else
										holder.setTextById(R.id.tv_progress, i + "%");
								}
							});
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Posts to the row's own view so the update runs on the UI thread. For failures it picks a
		 * notice by error code: -2001 uses the invalid content text, -2000 the not-in-group text,
		 * and any other code the connection failure text. It then rebinds the row.
		 */
		private void onSendResult(final EMMessage message, final ItemViewHolder holder) {
			holder.getRootView().post(new Runnable() {
				@Override
				public void run() {
					if (message.getType() == EMMessage.Type.VIDEO)
						holder.setVisibilityById(R.id.tv_progress, View.GONE);
					EMMessage.Status status = message.status;
					if (status == EMMessage.Status.SUCCESS) {
					} else if (status == EMMessage.Status.FAIL) {
						if (message.getError() == -2001) {
							sendMessage(null, getString(R.string.text_send_fail) + getString(R.string.text_error_send_invalid_content), null,
									0x17000);
						} else if (message.getError() == -2000) {
							sendMessage(null, getString(R.string.text_send_fail) + getString(R.string.text_error_send_not_in_the_group), null,
									0x17000);
						} else {
							sendMessage(null, getString(R.string.text_send_fail) + getString(R.string.text_connect_failuer_toast), null,
									0x17000);
						}
					}
					notifyItemChanged(holder.getLayoutPosition());
				}
			});
		}
	}

	/**
	 * The conversation list is copied into the messages array the adapter reads, so the adapter
	 * works on a fixed snapshot. The notify and the scroll run on the UI thread. Position 0
	 * scrolls to the newest message; a negative value scrolls to index 0; any other value scrolls
	 * to that index.
	 */
	@Override
	public void onBackground(final int position, Object... params) {
		if (conversation == null)
			return;
		// The list is copied into an array so binding never reads the live conversation while it
		// changes.
		List<EMMessage> msgList = conversation.getAllMessages();
		// 更新数据
		messages = msgList.toArray(new EMMessage[msgList.size()]);
		for (int k = 0; k < messages.length; k++) {
			conversation.getMessage(k);
		}

		// The notify and scroll run on the UI thread because this method may be called off it.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				if (position == 0) {
					setLastSection();
				} else {
					lv.setSelection(Math.max(position, 0));
				}

			}
		});
	}

	/**
	 * 刷新并移动到最后
	 */
	private void refreshSelectLast() {
		refreshList();
	}

	/**
	 * Scrolls to the newest row; an empty snapshot leaves the list where it is.
	 */
	private void setLastSection() {
		if (messages.length > 0)
			lv.setSelection(messages.length - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ic_input_mode:
			toggleInputMode();
			break;
		case R.id.et_msg:
			hideVp();
			break;
		case R.id.tv_ic_face:
			toggleEmoji();
			break;
		case R.id.tv_ic_more:
			// A tag on the more button switches it to sending the typed text; without a tag it
			// toggles the extras panel.
			if (v.getTag() == null)
				toggleMore();
			else
				sendText(etMsg.getText());
			break;
		default:
			break;
		}
	}

	/**
	 * The input mode button's tag is the mode flag: null means text input, "tag" means voice
	 * input. Voice mode closes every panel and clears the typed text; pressing again returns to
	 * text mode with the keyboard open.
	 */
	private void toggleInputMode() {
		if (tvIcInputMode.getTag() == null) {
			hideInput();
			hideVp();
			hideBqmmKeyboard();
			tvIcInputMode.setTag("tag");
			tvIcInputMode.setText(R.string.text_ic_keyboard);
			etMsg.setText(null);
			setViewVisible(new View[] { etMsg, tvVoiceControl }, new int[] { View.INVISIBLE, View.VISIBLE });
		} else {
			defaultInputMode();
			showSoftInput(etMsg);
		}
	}

	@Override
	public void hideInput() {
		// Skipped when the fragment is detached, when the window asks for a hidden keyboard, or
		// when no view has focus, since there is then no window token to pass.
		if (isFragAttach()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					&& getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Resets to text mode: clears the tag, shows the box instead of the voice button, and focuses
	 * the box.
	 */
	private void defaultInputMode() {
		tvIcInputMode.setTag(null);
		tvIcInputMode.setText(R.string.text_ic_voice);
		setViewVisible(new View[] { etMsg, tvVoiceControl }, new int[] { View.VISIBLE, View.INVISIBLE });
		etMsg.requestFocus();
	}

	private void hideVp() {
		// The panel's pages are dropped as well as hidden; setMoreAdapter rebuilds them the next
		// time the panel opens.
		mVp.clearAdapter();
		mVp.setVisibility(View.GONE);
	}

	/**
	 * 切换表情键盘
	 */
	private void toggleEmoji() {
		// Three cases: the BQMM keyboard is open, so switch to the soft keyboard; the soft
		// keyboard is open, so close it and let the pre-draw hook show the BQMM keyboard once it
		// is gone; neither is open, so show the BQMM keyboard at once.
		if (mVp.getVisibility() == View.VISIBLE) {
			mVp.setVisibility(View.GONE);
		}
		if (isBqmmKeyboardVisible()) {
			showSoftInput(etMsg);
		} else if (isKeyboardVisible()) {
			mPendingShowPlaceHolder = true;
			hideSoftInput(etMsg);
		} else {
			refreshSelectLast();
			defaultInputMode();
			showBqmmKeyboard();
		}
	}

	private void showSoftInput(View view) {
		view.requestFocus();
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
	}

	private void hideSoftInput(View view) {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Always returns to text mode first. A hidden panel is built and shown with the keyboards
	 * closed; a visible one is closed and the soft keyboard reopened.
	 */
	private void toggleMore() {
		defaultInputMode();
		if (mVp.getVisibility() == View.GONE) {
			hideInput();
			hideBqmmKeyboard();
			setMoreAdapter();
			mVp.setVisibility(View.VISIBLE);
		} else {
			hideBqmmKeyboard();
			hideVp();
			showSoftInput(etMsg);
		}
	}

	private void setMoreAdapter() {
		List<android.view.View> vps = new ArrayList<>();
		// Pages hold up to six entries in three columns. With the three entries from initVpData, 3
		// / 6 is 0, raised to 1, so one page is built.
		int childSize = moreList.size() / 6;
		if (childSize == 0)
			childSize = 1;
		for (int i = 0, startPos = 0, endPos = 6; i < childSize; i++, startPos += endPos, endPos += endPos) {
			UnSlipGridView gv = new UnSlipGridView(getActivity());
			gv.setId(R.id.gv);
			gv.setNumColumns(3);
			gv.setVerticalScrollBarEnabled(false);
			gv.setFadingEdgeLength(0);
			gv.setGravity(Gravity.CENTER);
			List<Object> itemList = new ArrayList<>();

			Map<String, Object> endItem = null;

			// Finding entry endPos tells whether the page is full. With three entries, index 6
			// does not exist, endItem stays null, and the page takes entries 0 to 2.
			try {
				endItem = moreList.get(endPos);
			} catch (IndexOutOfBoundsException e) {

			}

			itemList.addAll(moreList.subList(startPos, endItem == null ? moreList.size() : endPos));
			gv.setAdapter(new MoreServiceAdapter(getActivity(), itemList, R.layout.lay_service_item));
			gv.setOnItemClickListener(new MoreItemClickListener());
			vps.add(gv);
		}
		mVp.setViews(vps);
	}

	/**
	 * Grid cell adapter for the extras panel; each item is one of the maps from initVpData.
	 */
	private class MoreServiceAdapter extends ArrayListAdapter {

		public MoreServiceAdapter(Context context, List<?> itemDatas, int layout) {
			super(context, itemDatas, layout);
		}

		@Override
		public void bindView(Object item, ViewHolder holder, int position) {
			holder.getRootView().setBackgroundDrawable(null);
			ViewHelper.setHeight(holder.getRootView(), 330);
			ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_service_img), 199, 197);

			Map<String, Object> map = (Map<String, Object>) item;
			holder.setTextById(R.id.tv_service_name, map.get("name"));
			holder.setBackgroundResById(R.id.iv_service_img, (Integer) map.get("photo"));
		}
	}

	/**
	 * Empty input shows the more button; any text shows the BQMM send button instead.
	 */
	private class InputTextWatcher implements SearchTextWatcher.TextChangeListener {

		@Override
		public void onTextChanged(Editable s, boolean isEmpty) {
			if (isEmpty) {
				setViewVisible(tvIcMore, View.VISIBLE);
				setViewVisible(bqmmSend, View.GONE);
			} else {
				setViewVisible(tvIcMore, View.GONE);
				setViewVisible(bqmmSend, View.VISIBLE);
			}
		}
	}

	private class MoreItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The entry's type key picks the action: the album, the camera, or the location picker
			// with request code 110.
			switch (((Map<String, Object>) parent.getItemAtPosition(position)).get("type").toString()) {
			case "picture":
				selectPicFromAlbum();
				break;
			case "takephoto":
				selectPicFromCamera();
				break;
			case "location":
				startFragmentForResult(new LocationPickerFragment(), 110);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks the album for a single picture; the result returns under request code 563.
	 */
	public void selectPicFromAlbum() {
		Intent i = new Intent(getActivity(), PhotoAlbumActivity.class);
		i.putExtra("b_isSingle", true);
		startActivityForResult(i, 563);
	}

	public void selectPicFromCamera() {
		// The path is stored in address because the camera result carries no path.
		address = FileUtils.getFilePath(System.currentTimeMillis() + ".png", true);
		CameraUtils.takePhoto(this, address);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 563:
				// The album result lists chosen paths; only the first is sent.
				String path = ((ArrayList<String>) data.getStringArrayListExtra("pickImage")).get(0);
				address = path;
				sendPicture(path);
				break;
			case 110:
				double latitude = data.getDoubleExtra("d_latitude", 0);
				double longitude = data.getDoubleExtra("d_longitude", 0);
				String locationAddress = data.getStringExtra("s_address");
				// A location with no address is not sent and shows the cannot-get-location notice;
				// otherwise the extras panel is toggled and the location sent.
				if (!TextUtils.isEmpty(locationAddress)) {
					toggleMore();
					sendLocationMsg(latitude, longitude, locationAddress);
				} else {
					sendMessage(null, getResources().getString(R.string.text_unable_to_get_loaction), null, 0x17000);
				}
				break;
			case CameraUtils.REQUEST_TAKE_PHOTO:
				sendPicture(address);
				break;
			case 21:
				refreshList();
				break;
			case 2:
				// This result clears the whole conversation with the receiver and then refreshes
				// the now empty list.
				EMChatManager.getInstance().clearConversation(toChatReceiver);
				refreshList();
				break;
			case 15:
				resendEMMessage();
				break;
			case 11:
				// Clipboard text starting with the EASEMOBIMG prefix is sent as a picture whose
				// path is the text with the prefix removed; other text is ignored.
				if (!TextUtils.isEmpty(clipboard.getText())) {
					String pasteText = clipboard.getText().toString();
					if (pasteText.startsWith("EASEMOBIMG")) {
						sendPicture(pasteText.replace("EASEMOBIMG", ""));
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Group and chat room messages are matched by their target id, single chat messages by their
	 * sender. A match refreshes this list and uses the in-chat notification; anything else gets a
	 * background notification. Acks and offline messages just refresh.
	 */
	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage:
			EMMessage message = (EMMessage) event.getData();
			String username = null;
			if (message.getChatType() == EMMessage.ChatType.GroupChat || message.getChatType() == EMMessage.ChatType.ChatRoom) {
				username = message.getTo();
			} else {
				username = message.getFrom();
			}
			if (username.equals(toChatReceiver)) {
				refreshUIWithNewMessage();
				HxManager.getInstance().getNotifier().handleInChat(message);
			} else {
				HxManager.getInstance().getNotifier().handleBackground(message);
			}
			break;
		case EventDeliveryAck:
			refreshUI();
			break;
		case EventReadAck:
			refreshUI();
			break;
		case EventOfflineMessage:
			refreshUI();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing before initEvent has created the adapter. refreshList with no argument also
	 * scrolls to the newest row.
	 */
	private void refreshUI() {
		if (mAdapter != null) {
			refreshList();
		}
	}

	private void refreshUIWithNewMessage() {
		if (mAdapter != null) {
			refreshSelectLast();
		}
	}

	/**
	 * Created as a field so it exists before initEvent hands it to the VoiceRecorder; msg.what
	 * picks the frame.
	 */
	private Handler recordImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ivRecord.setImageBitmap(recordImages[msg.what]);
		}
	};

	/**
	 * Press-and-hold recording. Down starts recording, move updates the cancel hint, up sends or
	 * discards, and any other action such as a cancel discards. A missing record permission stops
	 * everything with a notice.
	 */
	private class VoiceTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!CameraUtils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
				sendMessage(null, "请开启录音权限", null, 0x17000);
				return false;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!ChatMessageUtils.isSdCardMounted()) {
					sendMessage(null, getString(R.string.text_send_voice_need_sdcard_support), null, 0x17000);
					break;
				}
				// Holds the wake lock and stops any playing clip before recording; on failure
				// every step is undone and false returned, so later events of this gesture are not
				// received.
				try {
					v.setPressed(true);
					wakeLock.acquire();
					if (AudioPlayer.isPlaying)
						AudioPlayer.player.stop();
					rlRecordContainer.setVisibility(View.VISIBLE);
					tvRecord.setText(getString(R.string.text_move_up_to_cancel));
					tvRecord.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, toChatReceiver, getActivity().getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					rlRecordContainer.setVisibility(View.INVISIBLE);
					sendMessage(null, getString(R.string.text_recoding_fail), null, 0x17000);
					return false;
				}
				return true;
			case MotionEvent.ACTION_MOVE: {
				// A negative Y means the finger is above the button's top edge, so releasing there
				// cancels.
				if (event.getY() < 0) {
					tvRecord.setText(getString(R.string.text_release_to_cancel));
					tvRecord.setBackgroundResource(R.drawable.bg_corner_5_solid_55ff0000);
				} else {
					tvRecord.setText(getString(R.string.text_move_up_to_cancel));
					tvRecord.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				rlRecordContainer.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld())
					wakeLock.release();
				if (event.getY() < 0) {
					voiceRecorder.discardRecording();
				} else {
					String noPermissionText = getResources().getString(R.string.text_recording_without_permission);
					String tooShortText = getResources().getString(R.string.text_the_recording_time_is_too_short);
					String sendFailedText = getResources().getString(R.string.text_send_failure_please);
					try {
						// A positive length sends the clip, -1011 shows the no-permission notice,
						// and any other value shows the too-short notice.
						int length = voiceRecorder.stopRecoding();
						if (length > 0) {
							sendVoice(voiceRecorder.getVoiceFilePath(), Integer.toString(length));
						} else if (length == -1011) {
							sendMessage(null, noPermissionText, null, 0x17000);
						} else {
							sendMessage(null, tooShortText, null, 0x17000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendMessage(null, sendFailedText, null, 0x17000);
					}
				}
				return true;
			// Events such as ACTION_CANCEL hide the overlay and discard the recording; the wake
			// lock is left to onPause.
			default:
				rlRecordContainer.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();
				return false;
			}
			return false;
		}
	}

	/**
	 * Empty or null content sends nothing; the box is cleared only after a send.
	 */
	private void sendText(CharSequence content) {
		if (!TextUtils.isEmpty(content)) {
			sendEMMessage(createSendMessage(EMMessage.Type.TXT), new TextMessageBody(content.toString()));
			etMsg.setText(null);
		}
	}

	/**
	 * The second argument carries the clip length as text and is parsed back to an int. A missing
	 * file sends nothing.
	 */
	private void sendVoice(String filePath, String fileName) {
		File file = new File(filePath);
		if (file.exists()) {
			int length = Integer.parseInt(fileName);
			sendEMMessage(createSendMessage(EMMessage.Type.VOICE), new VoiceMessageBody(file, length));
		}
	}

	private void sendPicture(final String filePath) {
		sendEMMessage(createSendMessage(EMMessage.Type.IMAGE), new ImageMessageBody(new File(filePath)));
	}

	private void sendLocationMsg(double latitude, double longitude, String locationAddress) {
		sendEMMessage(createSendMessage(EMMessage.Type.LOCATION), new LocationMessageBody(locationAddress, latitude, longitude));
	}

	private EMMessage createSendMessage(EMMessage.Type type) {
		return EMMessage.createSendMessage(type);
	}

	/**
	 * Group chats set the group type; every message gets the receipt, body, and the nickname and
	 * photo of both sides, which received rows read back. The message is only added to the
	 * conversation here; binding its row after the refresh starts the actual send.
	 */
	private void sendEMMessage(EMMessage message, MessageBody messageBody) {
		if (chatType == 2)
			message.setChatType(EMMessage.ChatType.GroupChat);
		message.setReceipt(toChatReceiver);
		message.addBody(messageBody);
		message.setAttribute("to_nickname", mTitle);
		message.setAttribute("to_photo", toChatReceiverPhoto);
		message.setAttribute("nickname", mNickname);
		message.setAttribute("photo", mPhoto);
		conversation.addMessage(message);
		refreshSelectLast();
	}

	/**
	 * Marks the message at resendPos as CREATE and scrolls to it; binding that row then sends it
	 * again through updateSendStatus.
	 */
	private void resendEMMessage() {
		EMMessage message = conversation.getMessage(resendPos);
		message.status = EMMessage.Status.CREATE;
		lv.setSelection(resendPos);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes to pick up messages that arrived while paused, then registers for the four
		// event types that onEvent handles.
		if (mAdapter != null) {
			refreshList();
		}
		((ChatSessionManager) ChatSessionManager.getInstance()).register(getActivity());
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventDeliveryAck, EMNotifierEvent.Event.EventReadAck });
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases resources tied to the screen: the wake lock, clip playback, and any recording
		// still running, which is discarded and its overlay hidden.
		if (wakeLock.isHeld())
			wakeLock.release();
		if (AudioPlayer.isPlaying && AudioPlayer.player != null)
			AudioPlayer.player.stop();
		try {
			if (voiceRecorder.isRecording()) {
				voiceRecorder.discardRecording();
				rlRecordContainer.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onStop() {
		// Undoes the two registrations made in onResume, so events stop once the fragment is no
		// longer visible.
		EMChatManager.getInstance().unregisterEventListener(this);
		((ChatSessionManager) ChatSessionManager.getInstance()).unregister(getActivity());
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the title bar's left button, and returning true keeps the default
		// back handling from running.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onLeftClickListener();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		bqmmKeyboard.destory();
		bqmmsdk.destory();
		super.onDestroy();
	}
}
