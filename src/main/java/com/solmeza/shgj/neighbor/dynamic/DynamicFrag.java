/*
 * Shows a paged feed of posts, each with text, images, a praise count and up to six replies, and
 * lets the user praise, reply to, delete, open or add posts. When the s_user_id argument is
 * non-empty, the feed is limited to that user and a titled bar is shown. Every server call goes
 * through openUrl, and the "what" code it carries decides what onConnComplete does: 2 replaces one
 * row with the returned post, 4 removes a row, and anything else is a feed page. The reply bar
 * under the list is opened by showInput and closed by hideInput, which resize events, drag
 * scrolling, refresh and item clicks also call.
 */
package com.solmeza.shgj.neighbor.dynamic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.view.ResizeLayout;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.ActionPopup;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.ObservableScrollState;
import com.marshalchen.ultimaterecyclerview.ObservableScrollViewCallbacks;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.neighbor.SocialActivity;
import com.solmeza.shgj.neighbor.friends.ChatFriendInfoFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicFrag extends BaseRecyclerFragment implements ResizeLayout.OnResizeListener, IosAlertDialog.OnIOSClickListener
        , ActionPopup.OnActionItemClickListener, OnRefreshListener, HeaderFooterListAdapter.OnItemClickListener, ObservableScrollViewCallbacks, UltimateRecyclerView.OnLoadMoreListener {

    /**
     * Input bar holding etReview and tvSubmit. It is added under the list in setCustomContentView
     * and reports its size changes to OnResize.
     */
    private ResizeLayout linReview;
    /**
     * Last bottom edge seen by OnResize. It starts at mScreenHeight and is reset to it in
     * hideInput, so the shrink when the keyboard opens is never read as a close.
     */
    private int bottom;

    private TextView tvSubmit;
    private EditText etReview;
    /**
     * Tweet id of the last post in the most recent non-empty page, refreshes included. loadMore
     * sends it as nowTweetid; an empty page leaves it unchanged.
     */
    private String newTweetId;
    /**
     * Set only in getFlexibleVisibility. It is sent as user_id by both feed requests, and an empty
     * value leaves the titled bar unset.
     */
    private String mDesignatedUserId;

    @Override
    public boolean getFlexibleVisibility() {
        // The arguments must hold an s_user_id entry, possibly empty; calling toString on a
        // missing entry would throw.
        mDesignatedUserId = getArgument(new String[]{"s_user_id"}).get("s_user_id").toString();
        return !TextUtils.isEmpty(mDesignatedUserId);
    }

    @Override
    public View setCustomContentView() {
        LinearLayout lin = new LinearLayout(getActivity());
        lin.setOrientation(LinearLayout.VERTICAL);

        // Height 0 with weight 1 gives the list all the height left over, so the input bar added
        // after it stays at the bottom.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.lay_simple_material_ultimate_recycle_view,null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        lin.addView(view);

        linReview = (ResizeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.lay_input,null);

        lin.addView(linReview);

        etReview = (EditText) linReview.findViewById(R.id.et_review);
        tvSubmit = (TextView) linReview.findViewById(R.id.tv_submit);

        return lin;
    }

    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public void initFlexibleBar() {
        if (!TextUtils.isEmpty(mDesignatedUserId)) {
            setOnFlexibleClickListener();
            // The title is the s_nickname argument and the feed label, joined by a possessive
            // character.
            setFlexTitle(ValueUtils.toSafeString(getArgument(new String[]{"s_nickname"}).get("s_nickname")) + "的" + getString(R.string.text_dynamic));
        }
    }

    @Override
    public void onRightClickListener() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        setOnLoadMoreListener(this);
        setOnItemClickListener(this);
        setOnRefreshListener(this);
        setScrollViewCallbacks(this);
        ButtonEnabler.bindEnabled(etReview, tvSubmit);

        // Resize events go to OnResize, which closes the reply bar when the keyboard goes away.
        linReview.setResizeListener(DynamicFrag.this);

        getUltimateRecycler().setFloatingButtonRes(R.layout.lay_dynamic_floating);
        // The floating button opens ApplyDynamicFrag in SocialActivity with request code 19;
        // onActivityResult reloads the feed when it returns.
        getUltimateRecycler().getCustomFloatingActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(SocialActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class"}, new Object[]{"key_ultimate_frag_jump",
                        ApplyDynamicFrag.class}, 19);
            }
        });

        // Full screen height is the baseline that means no keyboard is shown.
        bottom = mScreenHeight;
        compatTextSize(new TextView[]{etReview});
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_dynamic_item;
    }

    @Override
    public void openUrl() {
        // The first page is requested with way "up" and no nowTweetid; loadMore asks for further
        // pages with "down" and the saved id.
        openUrl(Globals.Session.sessionId + "/sns/tweetTwo/index", new ParamMap(new String[]{"sess_id", "way", "user_id"}, new String[]{getSessId(), "up", mDesignatedUserId}), false);
    }

    @Override
    public void onConnComplete(String json, int what, Object... extra) {
        // Code 2 comes from praise toggles and submitted replies, and 4 from deleteTweet; both
        // carry the row index in extra[0]. The feed requests are sent without a code and are
        // handled by default.
        switch (what) {
            case 2:
                // The response is the whole updated post with tweet, reply and top. The row is
                // therefore replaced and rebound as a unit instead of being patched.
                getAdapter().getItems().set((int) extra[0], JsonUtils.parseMapWithKeys(json, new String[]{"tweet", "reply", "top"}));
                getAdapter().notifyItemChanged((int) extra[0]);
                break;
            case 4:
                itemRemove((Integer) extra[0]);
                break;
            default:
                List<Map<String, Object>> data = JsonUtils.parseListWithKeys(json, new String[]{"tweet", "reply", "top"});
                // The last post of the page becomes the cursor for the next loadMore.
                if (data.size() > 0) {
                    newTweetId = JsonUtils.parseMapWithKeys(data.get(data.size() - 1).get("tweet"), new String[]{"tweetid"}).get("tweetid").toString();
                }
                // A refresh stops its indicator and inserts with the true flag; a load-more page
                // uses the one-argument insert.
                if (isRefresh()) {
                    onRefreshComplete();
                    insertAllData(data, true);
                } else {
                    insertAllData(data);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request code and result code. Coming back from ApplyDynamicFrag (19) or
        // DynamicDetailsFrag (20), even with no result, reloads the feed in the background.
        backgroundRefresh();
    }

    /**
     * Opens the reply bar for one target. Type "one" answers the post itself with empty replyId
     * and referId, while "two" answers a reply. The submit listener is replaced on every call, so
     * it posts to the latest target. position lets the what-2 response replace that row.
     */
    private void showInput(String nickName, final String type, final String replyId, final String tweetId, final String userId, final String referId, final int position) {
        KeyboardHelper.showAndClear(etReview);

        // A null or empty nickName gives the plain review hint; otherwise the hint names the
        // person being answered.
        if (isEmpty(nickName)) {
            etReview.setHint(getString(R.string.text_review));
        } else {
            etReview.setHint(getString(R.string.text_f_reply, isEmpty(nickName) ? "" : nickName));
        }

        // In MainActivity the navigation stays hidden while the input bar is shown and is restored
        // in hideInput; a user's feed runs in SocialActivity, which has none.
        linReview.setVisibility(View.VISIBLE);

        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setNavigationVisible(View.GONE);

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text goes out as content with code 2, so onConnComplete swaps the
                // returned post in at position.
                openUrl(Globals.Session.sessionId + "/sns/tweetTwo/speakTweet", new ParamMap(new String[]{"sess_id", "type", "replyid", "tweetid", "userid", "content", "referid"}, new String[]{getSessId(), type, replyId, tweetId, userId, etReview.getText().toString(), referId}), 2, position);

                hideInput();
            }
        });
    }

    @Override
    public void hideInput() {
        // Does nothing unless the keyboard is active for etReview. If the keyboard is already
        // closed, the bar and the navigation are left as they are.
        if (KeyboardHelper.isActive(etReview)) {
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setNavigationVisible(View.VISIBLE);

            if (linReview != null) {
                linReview.setVisibility(View.GONE);
            }
            // Resetting the baseline makes the next keyboard opening a shrink from full height.
            bottom = mScreenHeight;
            KeyboardHelper.hideKeyboard(etReview);
        }
    }

    @Override
    public void OnResize(int left, int top, int right, int bottom) {
        // A growing bottom edge means the soft keyboard was closed
        if (this.bottom < bottom) {
            hideInput();
        }
        // Stored after the check, so each event is compared with the one before it. For example,
        // 1920 to 1100 (keyboard opens) does nothing, and 1100 to 1920 then hides the input.
        this.bottom = bottom;
    }

    @Override
    public void onRefresh() {
        hideInput();
        openUrl();
    }

    @Override
    protected PopupWindow onCreatePopup(int what, Bundle bundle, Object extra) {
        // Only creates and wires the popup; its items, data and type are set on each show in
        // onPreparePopup.
        ActionPopup actionPopup = new ActionPopup(getActivity());
        actionPopup.setOnActionItemClickListener(this);
        actionPopup.initContentView();

        return actionPopup;
    }

    @Override
    protected void onPreparePopup(int what, PopupWindow popupWindow, Bundle savedInstanceState, Object data) {
        // data is the array built in convertItem: the post map, the clicked icon as anchor, and
        // the row's layout position.
        Object[] objects = (Object[]) data;

        final Map<String, Object> map = (Map<String, Object>) objects[0];

        View view = (View) objects[1];

        // Two rows of icon and label. Row 0 is praise or cancel and row 1 is review, matching
        // itemPosition 0 and 1 in onActionItemClick.
        String[][] items = new String[2][2];
        items[0][0] = getString(R.string.text_ic_praise_hollow);

        Map<String, Object> top_map = JsonUtils.parseMapWithKeys(map.get("top"), new String[]{"number", "is_top"});

        // is_top "1" turns the first action into cancel, which onActionItemClick sends to
        // deleteTop.
        if (top_map.containsKey("is_top") && top_map.get("is_top").equals("1")) {
            items[0][1] = getString(android.R.string.cancel);
        } else {
            items[0][1] = getString(R.string.text_praise);
        }

        items[1][0] = getString(R.string.text_ic_msg1);
        items[1][1] = getString(R.string.text_review);

        ActionPopup actionPopup = (ActionPopup) popupWindow;
        actionPopup.setItems(items);
        actionPopup.setData(map);
        // The row position is stored as the popup's type.
        actionPopup.setType((int) objects[2]);
        actionPopup.toggle(view);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle, Object extra) {
        // Dialog 1 asks for confirmation before deleting a post; onPrepareDialog attaches the
        // target before each show.
        return new IosAlertDialog(getActivity()).setTitle(getString(R.string.text_delete_this_dynamic)).setOnIOSClickListener(this);
    }

    /**
     * The tweet id becomes the dialog's data and the row position its tag. onIOSClick sends data
     * as the tweet id and passes viewType on as the row to remove.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object data) {
        ((IosAlertDialog) dialog).setDataAndReturn(args.getString("tweetId")).setTag(args.getInt("position"));
    }

    @Override
    public void onIOSClick(View v, Object data, int viewType) {
        // Only the positive button deletes. Code 4 makes onConnComplete remove the row given by
        // viewType.
        if (v.getId() == R.id.tv_positive) {
            openUrl(Globals.Session.sessionId + "/sns/tweet/deleteTweet", new ParamMap(new String[]{"sess_id", "tweetid"}, new String[]{getSessId(), data.toString()}), 4, viewType);
        }
    }

    @Override
    public void onActionItemClick(ActionPopup actionPopup, int itemPosition, Object data, int position) {
        dismissPopup(0);

        Map<String, Object> map = (Map<String, Object>) data;

        String tweetId = ValueUtils.toSafeString(JsonUtils.parseMapWithKeys(map.get("tweet"), new String[]{"tweetid"}).get("tweetid"));

        switch (itemPosition) {
            case 0:
                Map<String, Object> top_map = JsonUtils.parseMapWithKeys(map.get("top"), new String[]{"number", "is_top"});

                // Uses the same check as onPreparePopup, so the request matches the label shown:
                // is_top "1" calls deleteTop and anything else calls pointTop. Both answer with
                // code 2.
                if (top_map.containsKey("is_top") && top_map.get("is_top").equals("1")) {
                    openUrl(Globals.Session.sessionId + "/sns/tweetTwo/deleteTop", new ParamMap(new String[]{"sess_id", "tweetid"}, new String[]{getSessId(), tweetId}), 2, position);
                } else {
                    openUrl(Globals.Session.sessionId + "/sns/tweetTwo/pointTop", new ParamMap(new String[]{"sess_id", "tweetid"}, new String[]{getSessId(), tweetId}), 2, position);
                }
                break;
            case 1:
                // Replies to the post itself: type "one", no replyId or referId, addressed to the
                // post author's userid. A null nickname gives the plain review hint.
                showInput(null, "one", "", tweetId, JsonUtils.parseMapWithKeys(map.get("tweet"), new String[]{"userid"}).get("userid").toString(), "", position);
                break;
        }
    }

    @Override
    public void loadMore(int lastPosition, int currentItemCount) {
        showOnLoadMore();

        // Asks for the page after newTweetId with way "down", filtered by the same user as
        // openUrl.
        openUrl(Globals.Session.sessionId + "/sns/tweetTwo/index", new ParamMap(new String[]{"sess_id", "way", "nowTweetid", "user_id"}, new String[]{getSessId(), "down", newTweetId, mDesignatedUserId}), false);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Only scrolls the user drags close the reply bar.
        if (dragging) {
            hideInput();
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ObservableScrollState scrollState) {

    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        ViewHelper.setSize(holder.findView(R.id.iv_portrait), 130);

        final Map<String, Object> map = (Map<String, Object>) item;

        // create_time is in seconds, and by_me "1" marks the current user's own posts.
        final Map<String, Object> tweet = JsonUtils.parseMapWithKeys(map.get("tweet"), new String[]{"mobile", "tweetid", "content", "referid", "create_time", "userid", "deleted", "nickname", "photo", "by_me"});

        holder.findView(R.id.iv_portrait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the portrait opens ChatFriendInfoFrag with the author's mobile.
                startActivity(SocialActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_mobile"}, new Object[]{"key_ultimate_frag_jump", ChatFriendInfoFrag.class, tweet.get("mobile")}, false);
            }
        });

        final String tweetId = tweet.get("tweetid").toString();

        Map<String, Object> tweet_content_map = JsonUtils.parseMapWithKeys(tweet.get("content"), new String[]{"text", "images"});

        holder.setTextById(R.id.tv_nickname, tweet.get("nickname"));
        // Seconds times 1000 gives milliseconds, so "60" becomes 60000.
        holder.setTextById(R.id.tv_date, DateUtils2.getRelativeTime(Long.valueOf(tweet.get("create_time").toString()) * 1000));
        holder.loadImageById(tweet.get("photo"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);

        // Holders are reused, so both branches set visibility rather than relying on the layout
        // default.
        if (isEmpty(tweet_content_map.get("text"))) {
            holder.setVisibilityById(R.id.tv_dynamic, View.GONE);
        } else {
            holder.setVisibilityById(R.id.tv_dynamic, View.VISIBLE);
            holder.setTextById(R.id.tv_dynamic, tweet_content_map.get("text"));
        }

        // Only the user's own posts get a delete button; INVISIBLE keeps its space. The position
        // is read when the button is clicked, so it stays correct after rows above are removed.
        if (tweet.get("by_me").equals("1")) {
            holder.setVisibilityById(R.id.tv_delete, View.VISIBLE);
            holder.findView(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tweetId", tweetId);
                    bundle.putInt("position", holder.getLayoutPosition());
                    showDialog(1, bundle, null);
                }
            });
        } else {
            holder.setVisibilityById(R.id.tv_delete, View.INVISIBLE);
        }

        // The grid, its click listener and a new adapter are set only when the image list is
        // non-empty. Otherwise the grid is hidden.
        if (!ValueUtils.isAnyEmpty(tweet_content_map.get("images"))) {
            GridView gridView = (GridView) holder.findView(R.id.gv);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens DisplayImageActivity with this post's full image list and the tapped
                    // index.
                    startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"}, new Object[]{((DynamicImageAdapter) parent.getAdapter()).getItems(), "data_list", ImageLoader.ImageSource.HTTP.ordinal(), position}, false);
                }
            });
            gridView.setAdapter(new DynamicImageAdapter(getActivity(), JsonUtils.parseStringList(tweet_content_map.get("images")), R.layout.lay_simple_imageview));

            holder.setVisibilityById(R.id.gv, View.VISIBLE);
        } else {
            holder.setVisibilityById(R.id.gv, View.GONE);
        }

        Map<String, Object> top_map = JsonUtils.parseMapWithKeys(map.get("top"), new String[]{"number", "is_top"});
        Map<String, Object> reply_items_map = JsonUtils.parseMapWithKeys(map.get("reply"), new String[]{"items"});
        final List<Map<String, Object>> reply = JsonUtils.parseListWithKeys(reply_items_map.get("items"), new String[]{"replyid", "create_time", "userid", "content", "referid", "reply_nickname", "reply_photo", "to_nickname", "to_photo"});

        // The praise and reply block shows when the praise count is above 0 or at least one reply
        // exists.
        if ((!ValueUtils.isAnyEmpty(map.get("top")) && Integer.valueOf(top_map.get("number").toString()) > 0) || !ValueUtils.isListEmpty(reply)) {
            holder.setVisibilityById(R.id.lin_dynamic, View.VISIBLE);
            ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img), 36, 22);

            // The divider between praises and replies appears only when both are present.
            if (!ValueUtils.isAnyEmpty(map.get("top")) && Integer.valueOf(top_map.get("number").toString()) > 0 && !ValueUtils.isListEmpty(reply)) {
                holder.setVisibilityById(R.id.v_temp, View.VISIBLE);
            } else {
                holder.setVisibilityById(R.id.v_temp, View.GONE);
            }

            // Each reply keeps its tweet and list position for answering it
            for (Map<String, Object> item2 : reply) {
                item2.put("tweetId", tweetId);
                item2.put("holder", holder);
            }

            ((ListView) holder.findView(R.id.lv)).setAdapter(new DynamicReplyAdapter(getActivity(), reply, R.layout.lay_dynamic_comment_item));

            if (!ValueUtils.isAnyEmpty(map.get("top")) && Integer.valueOf(top_map.get("number").toString()) > 0) {
                holder.setVisibilityById(R.id.lin_praise, View.VISIBLE);
                holder.setTextById(R.id.tv_praise_count, getString(R.string.text_f_feel_great, top_map.get("number")));

                // is_top "1" shows the filled icon in the accent color; otherwise the hollow icon
                // is shown in grey.
                if (top_map.get("is_top").equals("1")) {
                    holder.setTextById(R.id.tv_ic_praise, getString(R.string.text_ic_praise));
                    holder.setTextColorById(R.id.tv_ic_praise, getResources().getColor(R.color.c_18b4ed));
                } else {
                    holder.setTextById(R.id.tv_ic_praise, getString(R.string.text_ic_praise_hollow));
                    holder.setTextColorById(R.id.tv_ic_praise, getResources().getColor(R.color.c_999999));
                }
            } else {
                holder.setVisibilityById(R.id.lin_praise, View.GONE);
            }
        } else {
            ((ListView) holder.findView(R.id.lv)).setAdapter(new DynamicReplyAdapter(getActivity(), new ArrayList<Map<String, Object>>(), R.layout.lay_dynamic_comment_item));

            // The reply list still gets an empty adapter above, so a reused holder shows no
            // replies left from an earlier post.
            holder.setVisibilityById(R.id.lin_dynamic, View.GONE);
        }

        holder.findView(R.id.tv_ic_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the post, the icon to anchor on, and the holder's position at click time
                // to onPreparePopup.
                showPopupWindow(0, null, new Object[]{map, v, holder.getLayoutPosition()});
            }
        });
    }

    @Override
    public void onRecycleItemClickListener(Object data, View v, int position, long id, int viewType) {
        hideInput();
        // Opens DynamicDetailsFrag with the post id and its position as a string, request 20; the
        // return triggers a reload in onActivityResult.
        startActivityForResult(SocialActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_id", "s_position"}, new Object[]{"key_ultimate_frag_jump", DynamicDetailsFrag.class, ValueUtils.toSafeString(JsonUtils.parseMapWithKeys(((Map<String, Object>) data).get("tweet"), new String[]{"tweetid"}).get("tweetid")), String.valueOf(position)}, 20);
    }

    /**
     * Lists the replies under one post, each row a single TextView with colored names. Clicking a
     * row opens the reply bar aimed at that reply.
     */
    private class DynamicReplyAdapter extends ArrayListAdapter {

        public DynamicReplyAdapter(Context context, List<? extends Object> dataList, int layoutId) {
            super(context, dataList, layoutId);
        }

        @Override
        public int getCount() {
            // At most six replies are shown
            return (getItems().size() <= 6) ? getItems().size() : 6;
        }

        @Override
        public void bindView(Object item, ViewHolder vh, int position) {
            // Besides the server fields, each map holds the tweetId and holder added in
            // convertItem.
            final Map<String, Object> reply = (Map<String, Object>) item;

            StringBuffer buffer = new StringBuffer();

            // The line reads sender, then the reply word and target when referid is set, then ": "
            // and the content. For example, "Ann", "Bo" and "hi" give "Ann <reply word>Bo: hi".
            String nickName = ValueUtils.isAnyEmpty(reply.get("reply_nickname")) ? "" : reply.get("reply_nickname").toString();
            String content = ": " + reply.get("content").toString();
            String toNickName = null;

            buffer.append(nickName);

            if (!ValueUtils.isAnyEmpty(reply.get("referid"))) {
                // The target name is added only when referid is non-empty, that is, when answering
                // another reply.
                buffer.append("" + " " + getString(R.string.text_reply)).append(toNickName = (ValueUtils.isAnyEmpty(reply.get("to_nickname")) ? "" : reply.get("to_nickname").toString()));
            }
            buffer.append(content);

            SpannableStringBuilder style = new SpannableStringBuilder(buffer);
            // Colors the sender name; an empty name gives a zero-width span.
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_18b4ed)), 0, nickName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            if (!ValueUtils.isAnyEmpty(reply.get("referid"))) {
                // The search starts after the sender name so a match inside it is skipped. For
                // sender "Bob" and target "Bo", searching from 0 would find index 0, while
                // searching from 3 finds the real target.
                int f = buffer.indexOf(toNickName, nickName.length());
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_18b4ed)), f, toNickName.length() + f, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ((TextView) vh.getRootView()).setText(style);

            final String finalNickName = nickName;
            vh.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs replyid, tweetId, userid, referid and holder on the reply map;
                    // tweetId and holder are put there in convertItem, and the row position is
                    // read from the holder at click time.
                    showInput(finalNickName, "two", reply.get("replyid").toString(), reply.get("tweetId").toString(), reply.get("userid").toString(), reply.get("referid").toString(), ((ItemViewHolder) reply.get("holder")).getLayoutPosition());
                }
            });
        }
    }

    /**
     * Fills a post's image grid; each cell's root view is an ImageView loaded from the item over
     * HTTP.
     */
    private class DynamicImageAdapter extends ArrayListAdapter {

        public DynamicImageAdapter(Context context, List<? extends Object> dataList, int layoutId) {
            super(context, dataList, layoutId);
        }

        @Override
        public void bindView(Object item, final ViewHolder vh, int position) {
            ImageView iv = (ImageView) vh.getRootView();

            // Several images get fixed squares, a single image keeps its own proportions
            if (getCount() > 1) {
                iv.setAdjustViewBounds(false);
                // Several images get fixed squares of 270 times the screen scale, for example 405
                // px at scale 1.5.
                iv.setLayoutParams(new AbsListView.LayoutParams((int) (mScreenScale * 270), (int) (mScreenScale * 270)));
            } else {
                iv.setAdjustViewBounds(true);
                // A single image wraps its content and is at least 200 times the scale high and
                // 100 wide.
                iv.setMinimumHeight((int) (200 * mScreenScale));
                iv.setMinimumWidth((int) (100 * mScreenScale));
                iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            vh.loadImage(item, iv, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        }
    }
}
