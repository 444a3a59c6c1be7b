/*
 * Shows one dynamic in detail: its author, time, text, image grid, the names of users who praised
 * it, and its comments. The current user can praise or unpraise it, comment, reply to a comment,
 * delete a dynamic of their own, or open a report page. initEvent relies on the views that
 * initView looks up, and it starts the detail request. Every response comes back through
 * onConnComplete: a delete (type 4) returns to the caller, and anything else goes to
 * refreshDynamic, which branches on request types 1 to 3 or falls through to the detail parsing.
 * isTop and myNickname are set from the detail response and drive the praise toggle and the name
 * list. relay recomputes how the praise and comment sections are laid out after each change.
 */
package com.solmeza.shgj.neighbor.dynamic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.CompatScrollView;
import com.bellebex.ultimatefram.view.FlowLayout;
import com.bellebex.ultimatefram.view.ResizeLayout;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.ActionPopup;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 动态详情页
 */
public class DynamicDetailsFrag extends BaseNetFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, CompatScrollView.OnScrollChangeListener, ResizeLayout.OnResizeListener, IosAlertDialog.OnIOSClickListener, ActionPopup.OnActionItemClickListener {
    private CompatScrollView sv;
    private GridView gv;
    private ListView lv;
    private ImageAdapter imageAdapter;
    private CommentAdapter commentAdapter;
    private TextView tvNickName, tvDate, tvDynamic;
    private ImageView ivPortrait;
    private FlowLayout flPraiseGroup;
    private TextView tvIcPraise, tvIcReview;
    private View ivImg, vTemp, tvDelete;
    private LinearLayout linDynamic;

    private ResizeLayout linReview;
    private EditText etReview;
    private TextView tvSubmit;
    /**
     * Last bottom edge reported by linReview's resize callback. It starts at, and is reset to,
     * mScreenHeight, so OnResize can tell when the layout grows back.
     */
    private int bottom;

    /**
     * userId is the dynamic owner's id, sent as the target of top-level comments. myNickname is
     * matched as text when adding or removing the user's own name in flPraiseGroup.
     */
    private String tweetId, userId, myNickname, dynamicNickname;
    /**
     * isTop is 1 while the current user has praised the dynamic and 0 otherwise. position stays -1
     * unless the caller passed s_position, and it is echoed back after a delete.
     */
    private int isTop, position = -1;
    private ActionPopup actionPopupWindow;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_details);
        setFlexRightText(getString(R.string.text_report));
        //接收动态id
        Map<String, Object> map = getArgument(new String[]{"s_id", "s_position"});
        tweetId = map.get("s_id").toString();
        // s_position is optional, so it is parsed only when present. s_id has no such check and
        // must always be supplied.
        if (!isEmpty(map.get("s_position"))) {
            position = Integer.parseInt(map.get("s_position").toString());
        }

        // tvSubmit starts with this fragment as its listener, which sends a top-level comment.
        // showInput may swap that listener for a reply-specific one.
        setOnClick(this, tvIcReview, tvSubmit, tvDelete);

        imageAdapter = new ImageAdapter(getActivity(), new ArrayList<Map<String, String>>(), R.layout.lay_simple_imageview);
        //绑定适配器
        gv.setAdapter(imageAdapter);
        //给gv中的item设置监听器
        gv.setOnItemClickListener(this);

        commentAdapter = new CommentAdapter(getActivity(), new ArrayList<Map<String, String>>(), R.layout.lay_dynamic_details_item);
        lv.setAdapter(commentAdapter);
        // Replaces the list's layout params so it gets a fixed left margin of 100 pixels,
        // indenting comments under the dynamic.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(100, 0, 0, 0);
        lv.setLayoutParams(layoutParams);

        // Seeds the resize baseline with the full screen height, so the first smaller bottom
        // reported by OnResize does not hide the input.
        bottom = mScreenHeight;
        etReview.addTextChangedListener(this);
        linReview.setResizeListener(this);
        lv.setOnItemClickListener(this);

        //scrollview监听
        sv.setOnScrollChangeListener(this);

        ViewHelper.setSize(ivPortrait, 130);
        compatTextSize(etReview);
        ViewHelper.setSize(ivPortrait, 130);
        mCompatible.setWidthAndHeight(R.id.iv_img, 36, 22);

        //网络请求
        openUrl(Session.sessionId + "/sns/tweetTwo/infoDetial", new ParamMap(new String[]{"sess_id", "tweetid"}, new String[]{getSessId(), tweetId}));

    }

    @Override
    public int setContentView() {
        return R.layout.lay_dynamic_details;
    }

    @Override
    public void initView() {
        lv = (ListView) findViewById(R.id.lv);
        gv = (GridView) findViewById(R.id.gv);
        tvNickName = (TextView) findViewById(R.id.tv_nickname);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvDynamic = (TextView) findViewById(R.id.tv_dynamic);
        ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
        flPraiseGroup = (FlowLayout) findViewById(R.id.fl_praise_group);
        tvIcPraise = (TextView) findViewById(R.id.tv_ic_praise);
        tvIcReview = (TextView) findViewById(R.id.tv_ic_review);
        linDynamic = (LinearLayout) findViewById(R.id.lin_dynamic);
        ivImg = findViewById(R.id.iv_img);
        vTemp = findViewById(R.id.v_temp);
        tvDelete = findViewById(R.id.tv_delete);
        sv = (CompatScrollView) findViewById(R.id.scrollview);
        linReview = (ResizeLayout) findViewById(R.id.lin_review);
        etReview = (EditText) findViewById(R.id.et_review);
        tvSubmit = (TextView) findViewById(R.id.tv_submit);
    }

    @Override
    public void onConnComplete(String result, int reqType, Object[] resultObj) {
        switch (reqType) {

            // Delete confirmed by the server. The caller receives the position it passed in (or
            // -1), so it can locate the deleted item in its own list.
            case 4:
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setActivityResult(-1, intent);
                break;

            default:
                refreshDynamic(result, reqType);
                break;

        }
    }

    /**
     * Applies a response to the views according to the request type: 1 praise added, 2 praise
     * removed, 3 comment submitted, anything else the full detail payload. Every branch that
     * changes names or comments calls relay afterwards to update the section layout.
     */
    private void refreshDynamic(String result, int reqType) {
        switch (reqType) {
            //顶/取消赞
            case 1:
                isTop = 1;
                tvIcPraise.setText(R.string.text_ic_praise);
                tvIcPraise.setTextColor(getResources().getColor(R.color.c_18b4ed));
                TextView tvPraise = new TextView(getActivity());
                tvPraise.setTextColor(getResources().getColor(R.color.c_18b4ed));
                tvPraise.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(47));
                tvPraise.setPadding(0, (int) ScreenInfo.dpToPx(3), 0, 0);
                ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvPraise.setLayoutParams(marginLayoutParams);
                // Child 0 of flPraiseGroup is never treated as a name: names occupy index 1
                // onward. So a count of 1 or less means this is the first name and it gets no " ,
                // " separator.
                if (flPraiseGroup.getChildCount() <= 1) {
                    tvPraise.setText(myNickname);
                } else {
                    tvPraise.setText(" , " + myNickname);
                }
                flPraiseGroup.addView(tvPraise);
                relay();
                break;
            case 2:
                isTop = 0;
                tvIcPraise.setText(R.string.text_ic_praise_hollow);
                tvIcPraise.setTextColor(getResources().getColor(R.color.c_999999));
                // Undoing a praise takes the current user's name off the group, wherever it was
                // placed, and drops the separator from a name that becomes the first.
                for (int i = flPraiseGroup.getChildCount() - 1; i >= 1; i--) {
                    View child = flPraiseGroup.getChildAt(i);
                    if (child instanceof TextView) {
                        String text = ((TextView) child).getText().toString();
                        if (text.equals(myNickname) || text.equals(" , " + myNickname)) {
                            flPraiseGroup.removeViewAt(i);
                            if (i == 1 && flPraiseGroup.getChildCount() > 1 && flPraiseGroup.getChildAt(1) instanceof TextView) {
                                TextView first = (TextView) flPraiseGroup.getChildAt(1);
                                String firstText = first.getText().toString();
                                if (firstText.startsWith(" , ")) {
                                    first.setText(firstText.substring(3));
                                }
                            }
                            break;
                        }
                    }
                }
                relay();
                break;
            //提交评论
            case 3:
                // A submitted comment comes back nested as reply, then items. The parsed rows use
                // the same keys as replyInfo in the detail response, so CommentAdapter can bind
                // both alike.
                Map<String, Object> map = JsonUtils.parseMapWithKeys(result, new String[]{"reply"});
                if (!ValueUtils.isAnyEmpty(map.get("reply"))) {
                    map = JsonUtils.parseMapWithKeys(map.get("reply"), new String[]{"items"});
                    List<Map<String, Object>> replyList = JsonUtils.parseListWithKeys(map.get("items"), new String[]{"replyid", "tweetid", "create_time", "userid", "content", "referid", "reply_nickname", "reply_photo", "to_nickname", "to_photo"});
                    commentAdapter.addItems(replyList, true);
                    relay();
                }
                break;

            default:
                // Detail payload. tweetInfo holds the dynamic and the viewer's own nickname,
                // topInfo the praising users, replyInfo the comments, and is_top the viewer's
                // praise state.
                map = JsonUtils.parseMapWithKeys(result, new String[]{"tweetInfo", "topInfo", "replyInfo", "is_top"});
                Map<String, Object> dynamicMap = JsonUtils.parseMapWithKeys(map.get("tweetInfo"), new String[]{"tweetid", "content", "referid", "create_time", "deleted", "nickname", "photo", "userid", "my_nickname", "by_me"});
                userId = ValueUtils.toSafeString(dynamicMap.get("userid"));
                myNickname = ValueUtils.toSafeString(dynamicMap.get("my_nickname"));

                // content is itself parsed as a map with an optional text and an optional images
                // list. Either may be empty, and each is applied only when present.
                Map<String, Object> contentMaps = JsonUtils.parseMapWithKeys(dynamicMap.get("content"), new String[]{"text", "images",});
                //昵称,时间
                dynamicNickname = dynamicMap.get("nickname").toString();
                sendMessage(tvNickName, dynamicNickname, null, 0x17002);
                // create_time is in seconds and is multiplied by 1000 to give milliseconds for the
                // relative time. For example, 1500 becomes 1500000.
                sendMessage(tvDate, DateUtils2.getRelativeTime(Long.valueOf(dynamicMap.get("create_time").toString())*1000), null, 0x17002);
                //头像url
                ImageLoader.display(dynamicMap.get("photo"), ivPortrait, ImageLoader.ThumbnailSize.T_300);
                //动态
                if (!ValueUtils.isAnyEmpty(contentMaps.get("text"))) {
                    sendMessage(tvDynamic, contentMaps.get("text"), null, 0x17002);
                }
                //图片网格
                if (!ValueUtils.isAnyEmpty(contentMaps.get("images"))) {
                    List<String> imageList = JsonUtils.parseStringList(contentMaps.get("images"));
                    imageAdapter.addItems(imageList, true);
                }
                //删除动态图标
                if ("1".equals(ValueUtils.toSafeString(dynamicMap.get("by_me")))) {
                    sendMessage(tvDelete, null, 0, 0x17001);
                }

                //顶
                List<Map<String, Object>> displayList = JsonUtils.parseListWithKeys(map.get("topInfo"), new String[]{"top_nickname"});
                // Builds one TextView per praising user, styled like the one added in case 1. The
                // first name has no separator and each later one is prefixed with " , ", so the
                // group reads as a comma-separated list after child 0.
                for (int i = 0; i < displayList.size(); i++) {
                    TextView tv = new TextView(getActivity());
                    tv.setTextColor(getResources().getColor(R.color.c_18b4ed));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(47));
                    tv.setPadding(0, (int) ScreenInfo.dpToPx(3), 0, 0);
                    ViewGroup.MarginLayoutParams mP = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv.setLayoutParams(mP);
                    if (i == 0) {
                        tv.setText(ValueUtils.toSafeString(displayList.get(i).get("top_nickname")));
                    } else {
                        tv.setText(" , " + ValueUtils.toSafeString(displayList.get(i).get("top_nickname")));
                    }
                    flPraiseGroup.addView(tv);
                    relay();
                }

                // is_top is read as a number. A value of 1 switches the praise icon to its filled,
                // highlighted form, while any other value leaves the hollow default from the
                // layout.
                isTop = Integer.valueOf(map.get("is_top").toString());
                if (isTop == 1) {
                    tvIcPraise.setText(R.string.text_ic_praise);
                    tvIcPraise.setTextColor(getResources().getColor(R.color.c_18b4ed));
                }
                //评论
                if (!ValueUtils.isAnyEmpty(map.get("replyInfo"))) {
                    List<Map<String, Object>> replyList = JsonUtils.parseListWithKeys(map.get("replyInfo"), new String[]{"replyid", "tweetid", "create_time", "userid", "content", "referid", "reply_nickname", "reply_photo", "to_nickname", "to_photo"});
                    commentAdapter.addItems(replyList, true);
                    relay();
                }

                // Posted to the list so the scroll runs after the pending layout of the rows just
                // added. Otherwise the scroll position would be computed before the new rows are
                // measured.
                lv.post(new Runnable() {
                    @Override
                    public void run() {
                        sv.smoothScrollTo(0, 0);
                    }
                });
                break;
        }
    }

    @Override
    public void onRightClickListener() {
        // Opens the report page for this dynamic, passing flag "1" and the dynamic id.
        replaceFragment(new ReportFrag().setArgument(new String[]{"s_flag", "s_id"}, new Object[]{"1", tweetId}), true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of Back is consumed and routed to the same handler as the title bar's
        // left button. Other keys and the key-up go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onLeftClickListener();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //提交评论
            case R.id.tv_submit:
                // Top-level comment: type "one" with empty reply and refer ids, addressed to the
                // dynamic owner's userId.
                submitReply("one", "", tweetId, userId, "");
                break;

            case R.id.tv_delete:
                showDialog(1);
                break;

            case R.id.tv_ic_review:
                // Popup rows are pairs of icon text and label. Row 0 reads as cancel when isTop is
                // 1 and as praise otherwise, matching the branch taken in onActionItemClick for
                // position 0.
                String[][] items = new String[2][2];
                items[0][0] = getString(R.string.text_ic_praise_hollow);
                if (isTop == 1) {
                    items[0][1] = getString(android.R.string.cancel);
                } else {
                    items[0][1] = getString(R.string.text_praise);
                }
                items[1][0] = getString(R.string.text_ic_msg1);
                items[1][1] = getString(R.string.text_review);
                showActionPopup(v, items);
                break;
        }
    }

    //-------------------------------------删除对话框
    @Override
    protected Dialog onCreateDialog(int id, Bundle layoutArgs, Object obj) {
        // Every dialog id builds the same delete confirmation. Its buttons report back through
        // onIOSClick.
        return new IosAlertDialog(getActivity())
                .setTitle(getString(R.string.text_delete_this_dynamic))
                .setOnIOSClickListener(this);
    }

    @Override
    public void onIOSClick(View v, Object obj, int id) {
        switch (v.getId()) {
            case R.id.tv_positive:
                // Only the positive button acts. It sends the delete with request type 4, which
                // onConnComplete handles by setting the activity result.
                openUrl(Session.sessionId + "/sns/tweet/deleteTweet", new ParamMap(new String[]{"sess_id", "tweetid"}, new String[]{getSessId(), tweetId}), 4);
                break;
        }
    }

    //-------------------------------------弹出菜单
    private void showActionPopup(View v, String[][] items) {
        // The popup is created once and reused. Each time it is shown, its content and items are
        // rebuilt so the praise label reflects the current isTop.
        if (null == actionPopupWindow) {
            actionPopupWindow = new ActionPopup(getActivity());
            actionPopupWindow.setOnActionItemClickListener(this);
        }
        actionPopupWindow.initContentView();
        actionPopupWindow.setItems(items);
        actionPopupWindow.toggle(v);
    }

    /**
     * Opens the keyboard on a cleared input. The hint is plain review text when no nickname is
     * given, or a reply-to-nickname text otherwise. Submit is disabled until text is typed. The
     * listener installed here sends one submission with the given type and ids, then puts this
     * fragment back as the listener.
     */
    private void showInput(String nickname, final String type, final String replyId, final String tweetId, final String userId, final String referId) {
        KeyboardHelper.showAndClear(etReview);
        if (isEmpty(nickname)) {
            etReview.setHint(getString(R.string.text_review));
        } else {
            String nickN = "";
            if (isEmpty(nickname)) {
                nickN = "";
            } else {
                nickN = nickname;
            }
            etReview.setHint(getString(R.string.text_f_reply, nickN));
        }
        tvSubmit.setEnabled(false);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReply(type, replyId, tweetId, userId, referId);
                tvSubmit.setOnClickListener(DynamicDetailsFrag.this);
            }
        });
    }

    //-------------------------------------提交
    private void submitReply(String type, String replyId, String tweetId, String userId, String referId) {
        // Sends the text currently in etReview with the given ids under request type 3, then
        // closes the input. Its response is appended to the comment list in refreshDynamic.
        openUrl(Session.sessionId + "/sns/tweetTwo/speakTweet", new ParamMap(new String[]{"sess_id", "type", "replyid", "tweetid", "userid", "content", "referid"}, new String[]{getSessId(), type, replyId, tweetId, userId, etReview.getText().toString(), referId}), 3);
        hideInput();
    }

    @Override
    public void hideInput() {
        // Acts only while the keyboard is active on etReview. It resets the resize baseline to the
        // screen height, clears the text, restores the default hint and disables submit.
        if (KeyboardHelper.isActive(etReview) && etReview != null) {
            bottom = mScreenHeight;
            KeyboardHelper.hideAndClear(etReview);
            etReview.setHint(getString(R.string.text_review));
            setEnable(tvSubmit, false);
        }
    }

    //-------------------------------------评论框输入
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Submit is enabled only while the input holds at least one character. Clearing it
        // disables submit again.
        if (s.length() > 0 && !isEmpty(s)) {
            tvSubmit.setEnabled(true);
        } else {
            tvSubmit.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * A bottom edge larger than the previous one means the layout grew back, and the input is
     * hidden. For example, 1200 followed by 1920 hides it. The new bottom is stored either way.
     */
    @Override
    public void OnResize(int l, int t, int r, int b) {
        if (bottom < b) {
            hideInput();
        }
        bottom = b;
    }

    //-------------------------------------itemonclick事件
    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int pos, long id) {
        // Both the comment list and the image grid use this listener, and the view type tells them
        // apart. A comment tap opens a "two" reply addressed to that comment's author, carrying
        // its reply and refer ids.
        if (adapterview instanceof ListView) {
            Map<String, Object> map = (Map<String, Object>) adapterview.getItemAtPosition(pos);
            showInput(map.get("reply_nickname").toString(), "two", map.get("replyid").toString(), tweetId, map.get("userid").toString(), map.get("referid").toString());
        } else {
            // An image tap opens the full-screen viewer with all the grid's items and the tapped
            // index, loaded over HTTP.
            startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"}, new Object[]{((ArrayListAdapter) adapterview.getAdapter()).getItems(), "data_list", ImageLoader.ImageSource.HTTP.ordinal(), pos}, false);
        }
    }

    @Override
    public void onActionItemClick(ActionPopup source, int pos, Object waitDo, int id) {
        source.dismiss();
        switch (pos) {
            case 0:
                // Position 0 toggles the praise: type 1 adds a praise when isTop is 0, and type 2
                // removes it otherwise. isTop itself only changes when the response arrives in
                // refreshDynamic.
                if (isTop == 0) {
                    openUrl(Session.sessionId + "/sns/tweetTwo/pointTop", new ParamMap(new String[]{"sess_id", "tweetid"}, new String[]{getSessId(), tweetId}), 1);
                } else {
                    openUrl(Session.sessionId + "/sns/tweetTwo/deleteTop", new ParamMap(new String[]{"sess_id", "tweetid"}, new String[]{getSessId(), tweetId}), 2);
                }
                break;

            case 1:
                // Position 1 opens the input for a top-level comment with no nickname, so the
                // default review hint is shown.
                showInput(null, "one", "", tweetId, userId, "");
                break;
        }
    }

    //适配器-------------------------------------------------------------------------------------------------------
    //图片网格adapter
    private class ImageAdapter extends ArrayListAdapter {
        public ImageAdapter(Context c, List context, int lay_id) {
            super(c, context, lay_id);
        }

        @Override
        public void bindView(Object item, ViewHolder holder, int position) {
            ImageView ivImg = (ImageView) holder.getRootView();
            // Several images get a fixed square size. A single image wraps its content with
            // minimum dimensions scaled by mScreenScale. For example, a scale of 2.0 gives a
            // minimum height of 400 and a minimum width of 200.
            if (getCount() > 1) {
                ViewHelper.setSize(ivImg, 270);
                ivImg.setAdjustViewBounds(false);
            } else {
                ivImg.setMinimumHeight((int) (200 * mScreenScale));
                ivImg.setAdjustViewBounds(true);
                ivImg.setMinimumWidth((int) (100 * mScreenScale));
                ivImg.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            holder.loadImage(item, ivImg, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);

        }
    }

    //评论adapter
    private class CommentAdapter extends ArrayListAdapter {
        public CommentAdapter(Context c, List context, int lay_id) {
            super(c, context, lay_id);
        }

        @Override
        public void bindView(Object item, ViewHolder holder, int position) {
            ViewHelper.setSize(holder.findView(R.id.iv_portrait),110);
            holder.setVisibilityById(R.id.tv_ic_temp, View.GONE);
            Map<String, Object> map = (Map) item;
            holder.setTextById(R.id.tv_nickname, map.get("reply_nickname"));
            // create_time is taken as seconds and formatted as date plus hours and minutes.
            holder.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("create_time"))), "yyyy-MM-dd HH:mm"));
            holder.loadImageById(map.get("reply_photo"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
            StringBuffer sb = new StringBuffer();

            // A non-empty referid marks a reply to another comment. The text becomes the reply
            // label, the target nickname (empty if missing), ": " and the content. For example,
            // for "Ann" and "ok" it reads reply label + "Ann: ok". A plain comment shows only its
            // content and hides both reply views.
            if (!ValueUtils.isAnyEmpty(map.get("referid"))) {
                sb.append(getString(R.string.text_reply));
                String toNickName = "";
                if (ValueUtils.isAnyEmpty(map.get("to_nickname"))) {
                    toNickName = "";
                } else {
                    toNickName = map.get("to_nickname").toString();
                }
                sb.append(toNickName);
                sb.append(": ");
                sb.append(map.get("content").toString());
                holder.setVisibilityById(R.id.tv_reply, View.INVISIBLE);
                holder.setVisibilityById(R.id.tv_reply_nickname, View.VISIBLE);
                holder.setTextById(R.id.tv_reply_nickname, toNickName);
            } else {
                holder.setVisibilityById(R.id.tv_reply, View.GONE);
                holder.setVisibilityById(R.id.tv_reply_nickname, View.GONE);
                sb.append(map.get("content").toString());
            }
            holder.setTextById(R.id.tv_reviews, sb);
        }
    }

    /**
     * Chooses the layout of the praise and comment sections from two counts: names in
     * flPraiseGroup beyond child 0, and comment rows. With both, vTemp, linDynamic and the group
     * all get 0. With neither, only linDynamic gets 8. In every other case, vTemp gets 8,
     * linDynamic gets 0, and the group gets 0 if it has names or 8 if not.
     */
    private void relay() {
        if (flPraiseGroup.getChildCount() > 1 && (lv.getAdapter().getCount() > 0)) {

            sendMessage(vTemp, null, 0, 0x17001);
            sendMessage(linDynamic, null, 0, 0x17001);
            sendMessage(flPraiseGroup, null, 0, 0x17001);

        } else if (flPraiseGroup.getChildCount() == 1 && (lv.getAdapter().getCount() <= 0)) {
            sendMessage(linDynamic, null, 8, 0x17001);

        } else {
            sendMessage(vTemp, null, 8, 0x17001);
            sendMessage(linDynamic, null, 0, 0x17001);
            if (flPraiseGroup.getChildCount() > 1) {
                sendMessage(flPraiseGroup, null, 0, 0x17001);
            } else {
                sendMessage(flPraiseGroup, null, 8, 0x17001);
            }

        }
    }

    //scrollview监听--------------------------------------------------------------------------------------------
    @Override
    public void onScrollChange(View v, int l, int t, int oldl, int oldt) {
        // Any scroll of the page closes the input, so a pending reply does not stay open while the
        // content moves.
        hideInput();
    }

    @Override
    public void onDestroy() {
        // The popup may still be showing when the fragment is destroyed, so it is dismissed before
        // the base class tears down.
        if (actionPopupWindow != null) {
            actionPopupWindow.dismiss();
        }
        super.onDestroy();
    }
}
