/*
 * Shows a sticky-header list of forums, fetched from the getForum endpoint, in two groups: forums
 * the user has joined and recommended forums. onConnComplete turns the response into row maps and
 * tags each row with a header text and an "attention" flag (1 for joined, 0 for recommended).
 * genHeaderId groups rows by that flag, and convertItem binds each row. Only recommended rows get
 * a join button. A join request (id 1), pull-to-refresh and a return from a forum screen (request
 * code 11) all call openUrl again, which reloads the whole list.
 */
package com.solmeza.shgj.neighbor.postbar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.ui.BaseStickyListFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.SocialActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostBarFrag extends BaseStickyListFragment implements AdapterView.OnItemClickListener,
        OnRefreshListener {
    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无贴吧信息");
    }

    @Override
    public int getHeaderItemViewRes() {
        return R.layout.lay_post_bar_header;
    }

    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void openUrl() {
        // The listing request carries only the session id. Its response is parsed in the default
        // branch of onConnComplete.
        openUrl(Globals.Session.sessionId + "/sns/forum/getForum", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public void initFlexibleBar() {
    }

    @Override
    public void initEvent(Bundle data) {
        super.initEvent(data);
        setOnItemClickListener(this);
        setOnRefreshListener(this);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onConnComplete(String url, int id, Object[] userTag) {
        // Id 1 is the join request sent from convertItem. Instead of patching one row, it fetches
        // the whole list again, so the joined forum moves from the recommended group into the
        // joined group.
        switch (id) {
            case 1:
                openUrl();
                break;

            default:
                onRefreshComplete();

                // The first argument is parsed as the JSON response body. Both lists are read from
                // its "my_forum" and "recommend_forum" keys.
                Map<String, Object> map = JsonUtils.parseMapWithKeys(url, new String[]{"my_forum", "recommend_forum"});
                List newDataArr = new ArrayList();

                // 已加入的
                List myForum = JsonUtils.parseListWithKeys(map.get("my_forum"), new String[]{"forumid", "title", "create_time", "total_number", "today_number", "add_number", "image"});
                if (!ValueUtils.isListEmpty(myForum)) {
                    int count = myForum.size();
                    Map info;
                    for (int i = 0; i < count; i++) {
                        info = (Map) myForum.get(i);
                        // Every joined row carries the same header text, formatted with the size
                        // of the joined list. With 3 joined forums, each row's headerName is
                        // text_f_join formatted with 3, so the sticky header shows the same text
                        // whichever row starts the group.
                        info.put("headerName", getString(R.string.text_f_join, myForum.size()));
                        // The Integer 1 serves as the group id in genHeaderId and as the switch in
                        // convertItem that hides the join button.
                        info.put("attention", 1);
                        newDataArr.add(info);
                    }
                }

                // 推荐的
                List RecommendForum = JsonUtils.parseListWithKeys(map.get("recommend_forum"), new String[]{"forumid", "title", "create_time", "total_number", "today_number", "add_number", "image"});
                if (!ValueUtils.isListEmpty(RecommendForum)) {
                    int count = RecommendForum.size();
                    Map info;
                    for (int i = 0; i < count; i++) {
                        info = (Map) RecommendForum.get(i);
                        info.put("headerName", getString(R.string.text_recommend_post_bar));
                        info.put("attention", 0);
                        newDataArr.add(info);
                    }
                }
                // Joined rows are added before recommended rows, so each group is contiguous. The
                // sticky list groups rows by consecutive header ids.
                insertAllData(newDataArr, true);
                break;
        }
    }

    @Override
    public boolean isShowProgress(int key) {
        // Shows a progress indicator for the join request (id 1) as well as for whatever the base
        // class already shows it for.
        return key == 1 || super.isShowProgress(key);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_post_bar_child;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 11 is the forum screen started by onItemClick. Whatever the result
            // code, returning from it reloads the list.
            case 11:
                openUrl();
                break;
            default:
                break;
        }
    }

    @Override
    protected long genHeaderId(Object data, int position) {
        // The header id is the row's attention value, read back through toString, so there are at
        // most two groups: 1 for joined and 0 for recommended.
        return Integer.valueOf(((Map) data).get("attention").toString());
    }

    @Override
    protected void convertItem(Object itemData, ViewHolder holder, int position) {
        ViewHelper.setSize(holder.findView(R.id.iv_post), 130);
        final Map item = (Map) itemData;
        holder.setTextById(R.id.tv_post_name, item.get("title"));
        holder.setTextById(R.id.tv_member, getString(R.string.text_f_member_num, item.get("add_number")));
        holder.setTextById(R.id.tv_topic, getString(R.string.text_f_topic, item.get("today_number")));
        holder.loadImageById(item.get("image"), R.id.iv_post, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);

        // The cast holds because onConnComplete stored the Integer literals 1 and 0 under
        // "attention".
        if (((Integer) item.get("attention")).intValue() == 1)
            //加入的
            holder.setVisibilityById(R.id.tv_attention, View.INVISIBLE);
        else {
            holder.setVisibilityById(R.id.tv_attention, View.VISIBLE);
            holder.findView(R.id.tv_attention).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request id 1 sends the completion to case 1 of onConnComplete, which reloads
                    // the list.
                    openUrl(Globals.Session.sessionId + "/sns/forum/addForum", new ParamMap(new String[]{"sess_id", "forumid"}, new String[]{getSessId(), item.get("forumid").toString()}), 1);
                }
            });
        }
    }

    @Override
    protected void convertHeaderItem(Object headerData, ViewHolder holder, int position) {
        Map map = (Map) headerData;
        // The header shows the headerName of the row that starts its group, which is the same for
        // every row in that group.
        holder.setTextById(R.id.tv_post_status, map.get("headerName"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Forum id, title and attention are passed as strings, so attention arrives as "1" or "0".
        // PostBarInfoFrag.initFlexibleBar compares it with the string "1". The screen is started
        // through the parent fragment with request code 11.
        Map map = (Map) parent.getItemAtPosition(position);
        ((BaseFragment) getParentFragment()).startActivityForResult(SocialActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_id", "s_name", "s_attention"},
                new Object[]{"key_ultimate_frag_jump", PostBarInfoFrag.class, map.get("forumid").toString(), map.get("title").toString(), map.get("attention").toString()}, 11);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reissues the same listing request.
        openUrl();
    }
}
