/*
 * Shows one forum's posts in a recycler list, with a header list of pinned posts above it, a
 * publish-topic button at the bottom, and a title-bar button to follow or unfollow the forum.
 * initFlexibleBar reads the forum id, name and follow state from the arguments. openUrl loads the
 * first page, and loadMore fetches later pages using the last post id kept in mBottomPostId.
 * Replies reach onConnComplete by request id: the default branch for pages, 1 for follow state, 2
 * for deletion, 3 and 4 for praise and unpraise. Row actions go through a confirmation dialog or
 * an ActionPopup, which carries the post's data into the request's user tag so the reply can
 * update the right row.
 */
package com.solmeza.shgj.neighbor.postbar;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.UnSlipListView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.ActionPopup;
import com.bellebex.ultimatefram.view.recycleview.ItemDividerDecoration;
import com.bellebex.ultimatefram.view.recycleview.UltimateMaterialRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.SocialActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostBarInfoFrag extends BaseRecyclerFragment implements View.OnClickListener, AdapterView.OnItemClickListener, IosAlertDialog.OnIOSClickListener, ActionPopup.OnActionItemClickListener, OnRefreshListener,
        HeaderFooterListAdapter.OnItemClickListener, UltimateRecyclerView.OnLoadMoreListener {
    private UltimateMaterialRecyclerView lv;
    private HeaderFooterListAdapter adapter;
    /**
     * Pinned-post list, added to the recycler as its parallax header.
     */
    private ListView lvTop;
    /**
     * This list is the same object handed to topAdapter, so onConnError clears it and then
     * notifies the adapter to empty the header.
     */
    private List mTopDatum;
    private ArrayListAdapter topAdapter;
    private String forumId;
    /**
     * True while the user follows this forum. It decides whether the title-bar button shows the
     * unfollow confirmation or sends a follow request directly.
     */
    private boolean isAttention;
    private String name;
    /**
     * Paging cursor: the postid of the last row of the most recent non-empty page, sent as
     * minpostid by loadMore.
     */
    private String mBottomPostId;

    @Override
    @TargetApi(9)
    public void initEvent(Bundle data) {
        super.initEvent(data);
        lv = getUltimateRecycler();
        adapter = getAdapter();
        lv.setPullRefreshListener(this);
        // Replaces the recycler's current item decoration with a divider in color c_f5f5f5.
        lv.removeItemDecoration(lv.getItemDecoration());
        lv.addItemDecoration(new ItemDividerDecoration(getActivity(), 1, 13f, getResources().getColor(R.color.c_f5f5f5)));

        // The pinned-post list is built in code with 13dp side padding and no overscroll, and its
        // row clicks go to onItemClick.
        lvTop = new UnSlipListView(getActivity());
        lvTop.setVerticalScrollBarEnabled(false);
        lvTop.setPadding((int) ScreenInfo.dpToPx(13f), 0, (int) ScreenInfo.dpToPx(13f), 0);
        lvTop.setOverScrollMode(View.OVER_SCROLL_NEVER);
        lvTop.setBackgroundColor(Color.WHITE);
        mTopDatum = new ArrayList();
        lvTop.setAdapter(topAdapter = new TopPostAdapter(getActivity(), mTopDatum, R.layout.lay_post_bar_top_item));
        lvTop.setOnItemClickListener(this);
        lv.setParallaxHeader(lvTop);
        setOnItemClickListener(this);
        setOnLoadMoreListener(this);
    }

    @Override
    public void initFlexibleBar() {
        // These arguments come from PostBarFrag.onItemClick, which passes all three as strings.
        Map<String, Object> parm = getArgument(new String[]{"s_id", "s_name", "s_attention"});

        forumId = parm.get("s_id").toString();
        name = parm.get("s_name").toString();
        // The assignment inside the condition stores the follow state and picks the button label
        // in one step. Only the string "1" counts as followed.
        if (isAttention = (parm.get("s_attention").equals("1")))
            setFlexRightText(getString(R.string.text_cancel_attention));
        else
            setFlexRightText(getString(R.string.text_attention));
        //设置监听
        setOnFlexibleClickListener();
        setFlexTitle(name);
    }

    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public View setCustomContentView() {
        LinearLayout rootLayout = new LinearLayout(getActivity());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        View child = LayoutInflater.from(getActivity()).inflate(R.layout.lay_simple_material_ultimate_recycle_view, null);
        // Zero height with weight 1 lets the recycler take all the height left above the publish
        // button.
        child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f));
        rootLayout.addView(child);

        TextView outView = new TextView(getActivity());
        // Tapping the publish button goes to onClick, which opens ApplyPostBarFrag.
        outView.setOnClickListener(this);
        outView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(50f));
        outView.setTextColor(Color.WHITE);
        outView.setPadding(0, (int) ScreenInfo.dpToPx(15f), 0, (int) ScreenInfo.dpToPx(15f));
        outView.setGravity(Gravity.CENTER);
        outView.setBackgroundColor(getResources().getColor(R.color.c_18b4ed));
        outView.setText(R.string.text_publish_topic);
        rootLayout.addView(outView);
        return rootLayout;
    }

    @Override
    public void openUrl() {
        // First page of the forum. Its reply is handled in the default branch of onConnComplete.
        openUrl(Globals.Session.sessionId + "/sns/forum/index", new ParamMap(new String[]{"sess_id", "forumid"}, new String[]{getSessId(), forumId}));
    }

    @Override
    public void onConnComplete(String url, int id, Object[] userTag) {
        switch (id) {
            // Handles both the index and the more responses. Every page carries the pinned posts,
            // which replace the header list; on refresh the list is replaced, otherwise the page
            // is appended. An empty page changes nothing and
            // keeps mBottomPostId.
            default:
                Map<String, Object> result = JsonUtils.parseMapWithKeys(url, new String[]{"top", "info"});
                List datum = JsonUtils.parseListWithKeys(result.get("info"), new String[]{"postid", "forumid", "userid", "content", "create_time", "update_time", "top_time", "lastreply_time", "reply_count", "praise_count", "del", "nickname", "photo", "forum_title", "is_praise", "do_delete"});
                if (datum.size() > 0) {
                    // Example: if this page ends with postid 120, the next loadMore sends
                    // minpostid=120.
                    mBottomPostId = ((Map) datum.get(datum.size() - 1)).get("postid").toString();

                    // The pinned list is replaced only when the page has posts, so an empty page
                    // leaves the current pinned posts in place.
                    topAdapter.replaceItems(JsonUtils.parseListWithKeys(result.get("top"), new String[]{"postid", "title", "content", "nickname", "photo", "forum_title"}));
                    if (isRefresh()) {
                        lv.getHeaderWrapper();
                        adapter.setItems(datum, true);
                    } else {
                        insertAllData(datum);
                    }
                }
                break;
            case 1:
                // equals(1) compares with a boxed Integer, so only a numeric 1 in is_add sets the
                // followed state. Any other value shows the follow label.
                Map<String, Object> data = JsonUtils.parseMapWithKeys(url, new String[]{"is_add"});
                if (isAttention = (data.get("is_add").equals(1)))
                    setFlexRightText(getString(R.string.text_cancel_attention));
                else
                    setFlexRightText(getString(R.string.text_attention));
                break;
            case 2:
                // userTag[0] is the id that onIOSClick passes with the delete request. It is used
                // as the adapter position of the row to remove.
                adapter.removeItem(((Integer) userTag[0]).intValue());
                break;
            case 3:
            case 4:
                // Praise (3) and unpraise (4) both read the new praise_count from the reply. The
                // PostActionArgs built in convertItem's popup handler arrives as userTag[0].
                final PostActionArgs args = (PostActionArgs) userTag[0];
                String count = JsonUtils.parseMapWithKeys(url, new String[]{"praise_count"}).get("praise_count").toString();
                if (id == 3) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.text_f_praise1, count));
                    // Colors the first count.length() characters of the formatted text. For a
                    // count of "12", the first two characters are colored.
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_18b4ed)), 0, count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The TextView may have been rebound to another post while the request was in
                    // flight. The identity check against the tag set in convertItem updates the
                    // text only if it still shows this post's map. The map itself is always
                    // updated, so the next bind shows the new state.
                    if (args.praiseText.getTag(R.id.tv_praise) == args.post)
                        args.praiseText.setText(builder);
                    args.post.put("is_praise", 1);
                } else {
                    if (args.praiseText.getTag(R.id.tv_praise) == args.post)
                        args.praiseText.setText(getString(R.string.text_f_praise1, count));
                    args.post.put("is_praise", 0);
                }
                args.post.put("praise_count", count);
                break;
        }
    }

    @Override
    public boolean isShowProgress(int key) {
        // Shows progress for follow and unfollow requests (id 1), in addition to whatever the base
        // class shows it for.
        return key == 1 || super.isShowProgress(key);
    }

    @Override
    public void onConnError(String erro, int id, Object[] userTag) {
        switch (id) {
            // Only failures of request id 0 reach the base handler, and they also empty the
            // pinned-post header. Failures with other ids are ignored.
            case 0:
                super.onConnError(erro, id, userTag);
                mTopDatum.clear();
                topAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_post_bar_info_item;
    }

    @Override
    public void convertItem(Object itemData, final ItemViewHolder holder, int position) {
        ViewHelper.setSize(holder.findView(R.id.iv_portrait), 130);
        final Map item = (Map) itemData;
        item.get("forumid").toString();
        // create_time is in seconds and is scaled to milliseconds. For example, 1000 becomes
        // 1000000 before the relative-time formatting.
        holder.setTextById(R.id.tv_date, DateUtils2.getRelativeTime(((Long.valueOf(item.get("create_time").toString())).longValue() * 1000L)));
        holder.setTextById(R.id.tv_nickname, item.get("nickname"));
        holder.loadImageById(item.get("photo"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        // The post's content field is itself JSON, holding the text and a list of images.
        Map<String, Object> content = JsonUtils.parseMapWithKeys(item.get("content"), new String[]{"text", "images"});

        String topic = item.get("forum_title").toString();
        //标题着色
        holder.setSpanTextAt(R.id.tv_dynamic, "#" + topic + "  " + content.get("text"), new int[]{0}, new int[]{topic.length() + 1}, new int[]{getResources().getColor(R.color.c_18b4ed)}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});

        // Only a numeric 1 in do_delete shows the delete icon. Other values hide it but keep its
        // space (INVISIBLE).
        if (item.get("do_delete").equals(1)) {
            holder.setVisibilityById(R.id.tv_ic_delete, View.VISIBLE);
            holder.findView(R.id.tv_ic_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("postid", item.get("postid").toString());
                    // The position is read at click time from getLayoutPosition, not from the bind
                    // position; the pinned-post header takes row 0, so the post's index is one less.
                    data.putInt("position", holder.getLayoutPosition() - 1);
                    // Dialog 1 is the delete confirmation. onPrepareDialog copies the postid and
                    // position from this bundle into the dialog.
                    showDialog(1, data, null);
                }
            });
        } else {
            holder.setVisibilityById(R.id.tv_ic_delete, View.INVISIBLE);
        }

        // The grid is shown only when the images entry is non-empty. A new ImageGridAdapter is set
        // on every bind, so a recycled row never keeps another post's images.
        if (!ValueUtils.isAnyEmpty(new Object[]{content.get("images")})) {
            ((GridView) holder.findView(R.id.gv)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The image viewer receives the post's full image list and the tapped index.
                    startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"}, new Object[]{
                            ((ImageGridAdapter) parent.getAdapter()).getItems(), "data_list", ImageLoader.ImageSource.HTTP.ordinal(), position}, false);
                }
            });
            ((GridView) holder.findView(R.id.gv)).setAdapter(new ImageGridAdapter(getActivity(), JsonUtils.parseStringList(content.get("images")), R.layout.lay_simple_imageview));
            holder.setVisibilityById(R.id.gv, View.VISIBLE);
        } else {
            holder.setVisibilityById(R.id.gv, View.GONE);
        }
        String count = item.get("praise_count").toString();
        String text = getString(R.string.text_f_praise1, count);
        // Tags the praise view with the bound map. The praise handlers in onConnComplete compare
        // this tag before changing the text.
        holder.findView(R.id.tv_praise).setTag(R.id.tv_praise, item);
        // Only a numeric 0 shows plain text. Any other value, including the 1 stored after a
        // praise, highlights the count.
        if (item.get("is_praise").equals(0))
            holder.setTextById(R.id.tv_praise, text);
        else
            holder.setSpanTextAt(R.id.tv_praise, text, new int[]{0}, new int[]{count.length()}, new int[]{getResources().getColor(R.color.c_18b4ed)}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});

        holder.setTextById(R.id.tv_comment, getString(R.string.text_f_comments, item.get("reply_count")));
        holder.findView(R.id.tv_ic_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two popup rows of [icon, label]. The first label is "praise" or "cancel"
                // depending on is_praise, and onActionItemClick compares that label text to choose
                // between the praise and unpraise requests.
                String[][] items = new String[2][2];
                items[0][0] = getString(R.string.text_ic_praise_hollow);
                if (item.get("is_praise").equals(0))
                    items[0][1] = getString(R.string.text_praise);
                else
                    items[0][1] = getString(android.R.string.cancel);
                items[1][0] = getString(R.string.text_ic_msg1);
                items[1][1] = getString(R.string.text_review);
                // The position is read at click time from getLayoutPosition, not from the position
                // passed at bind time.
                showActionPopup(v, new PostActionArgs(((TextView) holder.findView(R.id.tv_praise)), item.get("postid").toString(), item, holder.getLayoutPosition()), items);
            }
        });
    }

    @Override
    public void onRightClickListener() {
        // Unfollowing needs confirmation through dialog 2. Following sends the request at once,
        // with id 1.
        if (isAttention)
            showDialog(2, null, null);
        else {
            openUrl(Globals.Session.sessionId + "/sns/forum/addForum", new ParamMap(new String[]{"sess_id", "forumid"}, new String[]{getSessId(), forumId}), 1);
        }
    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning screen, whatever its request code, triggers a background refresh, so new,
        // deleted or reviewed posts show up.
        backgroundRefresh();
    }

    @Override
    public void onClick(View v) {
        // Opens the publish screen with the forum name and id, under request code 19.
        startFragmentForResult(new ApplyPostBarFrag().setArgument(new String[]{"s_topic", "s_forumid"}, new Object[]{name, forumId}), 19);
    }

    private ActionPopup actionPopupWindow;

    /**
     * The popup is created once and reused. Its content, items and data are set again on every
     * show, so it always acts on the post that was last tapped.
     */
    private void showActionPopup(View anchor, Object msg, String[][] list_item) {
        if (actionPopupWindow == null) {
            actionPopupWindow = new ActionPopup(getActivity());
            actionPopupWindow.setOnActionItemClickListener(this);
        }
        actionPopupWindow.initContentView();
        actionPopupWindow.setItems(list_item);
        actionPopupWindow.setData(msg);
        actionPopupWindow.toggle(anchor);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A pinned-post click goes to the same handler as a recycler row click, and only the
        // item's postid is used.
        onRecycleItemClickListener((Map) parent.getItemAtPosition(position), null, position, id, 0);
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long id, int viewType) {
        Map map = (Map) item;
        // Opens the post details screen with the post's id.
        startActivityForResult(SocialActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_id"}, new Object[]{"key_ultimate_frag_jump", com.solmeza.shgj.neighbor.postbar.PostBarDetailsFrag.class, map.get("postid")}, 0);
    }

    @Override
    public void loadMore(int itemsCount, int maxLastVisiblePosition) {
        // The request includes the paging cursor from the last non-empty page. Its reply is
        // appended by the default branch of onConnComplete.
        showOnLoadMore();
        openUrl(Globals.Session.sessionId + "/sns/forum/more", new ParamMap(new String[]{"sess_id", "forumid", "minpostid"}, new String[]{getSessId(), forumId, mBottomPostId}), false);
    }

    @Override
    public void onActionItemClick(ActionPopup actionPopup, int position, Object clickData, int id) {
        actionPopup.dismiss();
        PostActionArgs args = (PostActionArgs) clickData;
        switch (position) {
            case 0:
                // Chooses praise or unpraise by comparing the first item's label with the praise
                // text set in convertItem.
                if (actionPopup.getItemText(0).equals(getString(R.string.text_praise))) {
                    openUrl(Globals.Session.sessionId + "/sns/forum/praise", new ParamMap(new String[]{"sess_id", "postid"}, new String[]{getSessId(), args.postId}), 3, args);
                } else {
                    openUrl(Globals.Session.sessionId + "/sns/forum/unpraise", new ParamMap(new String[]{"sess_id", "postid"}, new String[]{getSessId(), args.postId}), 4, args);
                }
                break;
            case 1:
                // Opens the same details screen as a row click, with b_isReview set to true.
                startActivityForResult(SocialActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_id", "b_isReview"},
                        new Object[]{"key_ultimate_frag_jump", com.solmeza.shgj.neighbor.postbar.PostBarDetailsFrag.class, args.post.get("postid"), true}, 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object data) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                // The delete dialog's data is set by onPrepareDialog each time it is shown.
                dialog = new IosAlertDialog(getActivity()).setMessage(getString(R.string.text_delete_this_postbar)).setOnIOSClickListener(this);
                break;
            case 2:
                // The unfollow dialog's data is fixed to "attention" when it is created.
                // onIOSClick uses that value to tell it apart from the delete dialog.
                dialog = new IosAlertDialog(getActivity()).setMessage(getString(R.string.text_cancel_attention1)).setOnIOSClickListener(this).setDataAndReturn("attention");
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object data) {
        switch (id) {
            case 1:
                ((IosAlertDialog) dialog).setDataAndReturn(args.getString("postid")).setTag(args.getInt("position"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onIOSClick(View v, Object data, int id) {
        // Only the positive button acts. Unfollow uses request id 1, and delete uses id 2 with the
        // dialog's id as the user tag, which case 2 of onConnComplete reads as the position.
        if (v.getId() == R.id.tv_positive) {
            if (data.equals("attention")) {
                openUrl(Globals.Session.sessionId + "/sns/forum/unaddForum", new ParamMap(new String[]{"sess_id", "forumid"}, new String[]{getSessId(), forumId}), 1);
            } else {
                openUrl(Globals.Session.sessionId + "/sns/forum/delete", new ParamMap(new String[]{"sess_id", "postid"}, new String[]{getSessId(), data.toString()}), 2, id);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses a popup that is still open before the fragment is destroyed.
        if (actionPopupWindow != null)
            actionPopupWindow.dismiss();
        super.onDestroy();
    }

    /**
     * Shows each pinned post as just the text field parsed from its content JSON.
     */
    private class TopPostAdapter extends ArrayListAdapter {
        public TopPostAdapter(Context context, List datumArr, int res) {
            super(context, datumArr, res);
        }

        @Override
        public void bindView(Object itemData, ViewHolder holder, int position) {
            Map map = (Map) itemData;
            Map<String, Object> content = JsonUtils.parseMapWithKeys(map.get("content"), new String[]{"text"});
            holder.setTextById(R.id.tv_content, content.get("text"));
        }
    }

    private class ImageGridAdapter extends ArrayListAdapter {
        public ImageGridAdapter(Context context, List datumArr, int res) {
            super(context, datumArr, res);
        }

        @Override
        public void bindView(Object item, ViewHolder holder, int position) {
            ImageView iv = (ImageView) holder.getRootView();
            // With more than one image, each cell is a fixed square of 270 times mScreenScale. A
            // single image wraps its content, with a minimum size of 100 by 200 scaled.
            if (getCount() > 1) {
                iv.setAdjustViewBounds(false);
                iv.setLayoutParams(new AbsListView.LayoutParams((int) (mScreenScale * 270f), (int) (mScreenScale * 270f)));
            } else {
                iv.setAdjustViewBounds(true);
                iv.setMinimumHeight((int) (200 * mScreenScale));
                iv.setMinimumWidth((int) (100 * mScreenScale));
                iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            holder.loadImage(item, iv, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        }
    }

    /**
     * Carries a popup action's context into the request's user tag: the praise view to update, the
     * post id to send, the post's row map to change in place, and the row position.
     */
    private class PostActionArgs {
        TextView praiseText;
        String postId;
        Map<String, Object> post;
        int position;

        public PostActionArgs(TextView praiseText, String portId, Map<String, Object> post, int position) {
            this.praiseText = praiseText;
            postId = portId;
            this.post = post;
            this.position = position;
        }
    }
}
