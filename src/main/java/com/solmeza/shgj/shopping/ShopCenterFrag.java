/*
 * Shows one shop's page: a list of its hot goods, with a header holding the shop's logo, name,
 * counts and a collect toggle, and a footer that opens the full goods list. initEvent builds the
 * header and footer and sends three requests. onConnComplete sends each response, by its method
 * code, to the adapter, to goodsCate or to the header views: 1 is goods, 2 is categories, 3 and 4
 * are collect add and delete, and any other code is shop info. Clicks open filtered goods lists,
 * the shop description, a phone call or a category popup. A popup row click looks up goodsCate by
 * the same index the popup shows.
 */
package com.solmeza.shgj.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.ReloadListView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.view.ListPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopCenterFrag extends BaseNetFragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnRefreshListener, ListPopup.OnDataChangeListener, ListPopup.OnPopupItemClickListener {
    /**
     * 店铺id
     */
    private String id;

    private ReloadListView listView;
    /**
     * Backing list handed to GoodsAdapter, so the adapter and this field share one list.
     */
    private List mDatum;

    /**
     * Bottom bar view; the category popup is placed just above it, and its height is taken from
     * the popup's height.
     */
    private View linTemp;
    /**
     * Header view whose window visible frame gives the height available to the popup.
     */
    private View group;
    /**
     * 新品、优惠、总宝贝、收藏、店铺名称
     */
    private TextView tvOnTheNew, tvPreferential, tvAllTreasure, tvCollect, tvShopName;
    private ImageView ivShop, ivBj;
    private GoodsAdapter adapter;
    /**
     * 商品分类
     */
    private List<Map<String, Object>> goodsCate;
    /**
     * Built only on the first call to showListPopupWindow, then reused; it may still be null when
     * dismissListPopupWindow runs.
     */
    private ListPopup listPopupWindow;
    /**
     * Filled from the shop info response; stays null until then, so tv_call shows the no-mobile
     * message.
     */
    private String mMobile;

    /**
     * Uses listView and linTemp, so initView must already have set them. Reads the required s_id
     * argument as the shop id for every request on this page.
     */
    @Override
    public void initEvent(Bundle savedInstanceState) {
        Map<String, Object> arg = getArgument(new String[]{"s_id"});
        id = arg.get("s_id").toString();

        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_shop_center);

        View vHeader = LayoutInflater.from(this.getActivity()).inflate(R.layout.lay_shop_center_header, null);
        ivShop = (ImageView) vHeader.findViewById(R.id.iv_shop_img);
        tvShopName = (TextView) vHeader.findViewById(R.id.tv_shop_name);
        tvOnTheNew = (TextView) vHeader.findViewById(R.id.tv_on_the_new);
        tvAllTreasure = (TextView) vHeader.findViewById(R.id.tv_all_treasure);
        tvPreferential = (TextView) vHeader.findViewById(R.id.tv_preferential);
        tvCollect = (TextView) vHeader.findViewById(R.id.tv_collect);
        group=vHeader.findViewById(R.id.group);

        ivBj= (ImageView) vHeader.findViewById(R.id.iv_bj);
        // Header logo and name start disabled but are still passed to setOnClick below.
        ivBj.setEnabled(false);
        tvShopName.setEnabled(false);

        // Header is added before setAdapter, so it is list position 0 in onItemClick.
        listView.addHeaderView(vHeader);
        listView.setOnItemClickListener(this);
        mDatum = new ArrayList<>();

        //1.创建空白View用于占位
        View vBlankUp = new View(getActivity());
        vBlankUp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ScreenInfo.dpToPx(10)));
        vBlankUp.setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
        View vLineUp = new View(getActivity());//横线
        ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ScreenInfo.dpToPx(1));
        vLineUp.setLayoutParams(lineParams);
        vLineUp.setBackgroundColor(getResources().getColor(R.color.c_e5e5e5));
        //3.查看所有宝贝
        TextView tvLookAll = new CompatTextView(getActivity());
        tvLookAll.setTextSize(50);
        tvLookAll.setTextColor(getResources().getColor(R.color.c_676767));
        tvLookAll.setText(R.string.text_look_all_treasure);
        tvLookAll.setGravity(Gravity.CENTER);

        View vLineDown = new View(getActivity());
        vLineDown.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ScreenInfo.dpToPx(1)));
        vLineDown.setBackgroundColor(getResources().getColor(R.color.c_e5e5e5));

        View vBlankDown = new View(getActivity());
        vBlankDown.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) ScreenInfo.dpToPx(10)));
        vBlankDown.setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));

        //4.将所有添加到一个总的布局中容器(可以理解为listview的FootItemView)
        LinearLayout linOtherContainer = new LinearLayout(getActivity());
        linOtherContainer.setId(R.id.lin_temp2);
        linOtherContainer.setOrientation(LinearLayout.VERTICAL);
        linOtherContainer.addView(vBlankUp);
        linOtherContainer.addView(vLineUp);
        linOtherContainer.addView(tvLookAll);
        linOtherContainer.addView(vLineDown);
        linOtherContainer.addView(vBlankDown);
        //5.最后添加到listview
        listView.addFooterView(linOtherContainer);
        listView.addOnRefreshListener(this);

        ViewHelper.setHeights(new View[]{linTemp, tvLookAll}, 137);
        ViewHelper.setSize(ivShop, 168);
        ViewHelper.setHeights(new View[]{vHeader.findViewById(R.id.rl_temp), vHeader.findViewById(R.id.v_temp)}, new int[]{340, 84});
        // tv_describe, tv_call and tv_cate come from the fragment layout, not the header, so they
        // use this fragment's findViewById.
        setOnClick(this, new View[]{
                vHeader.findViewById(R.id.lin_on_the_new), vHeader.findViewById(R.id.lin_preferential),
                vHeader.findViewById(R.id.lin_all_treasure), vHeader.findViewById(R.id.tv_collect),
                findViewById(R.id.tv_describe), findViewById(R.id.tv_call), findViewById(R.id.tv_cate),
                vHeader.findViewById(R.id.v_temp),linOtherContainer,vHeader.findViewById(R.id.iv_bj),
                vHeader.findViewById(R.id.tv_shop_name),vHeader.findViewById(R.id.iv_shop_img)});

        adapter = new GoodsAdapter(getActivity(), mDatum, R.layout.lay_all_goods_item);
        listView.setAdapter(adapter);

        // Shop info request passes no method code, so its response reaches the default branch of
        // onConnComplete.
        openUrl(Globals.Session.sessionId + "/shop/Nearby/shopCenter", 1, new ParamMap(new String[]{"sess_id", "id"}, new String[]{getSessId(), id,"1"}), false);
        // Goods list with is_hot=1 uses code 1, the same code as onRefresh, so both end up in case
        // 1.
        openUrl(Globals.Session.sessionId + "/shop/Nearby/goodsList", 1, new ParamMap(new String[]{"sess_id", "id", "is_hot"}, new String[]{getSessId(), id, "1"}), 1, false);
        // Category request uses code 2; goodsCate stays null until it answers, and tv_cate does
        // nothing until then.
        openUrl(Globals.Session.sessionId + "/shop/Nearby/goodsType", 1, new ParamMap(new String[]{"sess_id", "id"}, new String[]{getSessId(), id}), 2, false);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_shop_center;
    }

    @Override
    public void initView() {
        listView = (ReloadListView) findViewById(R.id.ultimate_abs_list_view);
        linTemp = findViewById(R.id.lin_temp1);
    }

    @Override
    public void onConnComplete(String result, int method, Object[] callbackParam) {
        // Routes each response by the method code given to openUrl.
        switch (method) {
            case 1:
                // Ends the pull-to-refresh indicator, whether the goods load came from initEvent
                // or onRefresh.
                listView.finishRefresh();
                List<Map<String, Object>> goods = JsonUtils.parseListWithKeys(result, new String[]{"id", "shop_id", "title", "subtitle", "shop_cat_id",
                        "original_price", "now_price", "home_img", "pro_cat_id", "comment_total", "sale_total", "send_integral"});
                adapter.addItems(goods, true);
                break;
            case 2:
                // Categories sit under the "category" key of the response; the "shop_info" part is
                // parsed but not used.
                Object cateResult = JsonUtils.parseMapWithKeys(result, new String[]{"category", "shop_info"}).get("category");
                goodsCate = JsonUtils.parseListWithKeys(cateResult, new String[]{"id", "shop_id", "cat_name", "weight", "icon", "color"});
                break;
            //收藏
            case 3:
                tvCollect.setText(R.string.text_have_collect);
                tvCollect.setSelected(true);
                break;
            //取消收藏
            case 4:
                tvCollect.setText(R.string.text_collect);
                tvCollect.setSelected(false);
                break;
            default:
                Map<String, Object> content = JsonUtils.parseMapWithKeys(result, new String[]{"id", "shop_name", "shop_logo", "shop_image", "mobile",
                        "total", "is_new", "is_promote","is_collect","shop_bglogo"});
                // Collected unless is_collect equals the number 0; selected state and label are
                // set from this one flag.
                boolean isNotCollect=content.get("is_collect").equals(0);
                tvCollect.setSelected(!isNotCollect);
                setText(new View[]{tvShopName,tvOnTheNew,tvAllTreasure,tvPreferential,tvCollect},
                        new Object[]{content.get("shop_name"),content.get("is_new"), content.get("total"),
                        content.get("is_promote"),isNotCollect?getString(R.string.text_collect):getString(R.string.text_have_collect)});
                ImageLoader.displayNoListener(content.get("shop_logo"), ivShop, ImageLoader.ImageSource.HTTP);
                // Stored so the tv_call click can dial it later.
                mMobile = content.get("mobile").toString();

                ImageLoader.display(content.get("shop_bglogo"),ivBj);
                break;
        }
    }

    @Override
    public void onConnError(String result, int method, Object[] callbackParam) {
        // Only the goods request (code 1) can leave the refresh indicator running, so only that
        // failure ends it.
        if (1 == method) {
            listView.finishRefresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //头部和脚部，点击无效
        if (position != 0 && position < parent.getAdapter().getCount() - 1) {
            Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
            replaceFragment(new GoodsDetailsFrag().setArgument(new String[]{"s_id", "s_shop_id"},
                    new Object[]{item.get("id"), item.get("shop_id")}), true);
        }
        // Closes the category popup on any list tap, including header and footer taps.
        dismissListPopupWindow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //查看所有宝贝
            case R.id.lin_temp2:
            case R.id.lin_all_treasure:
                replaceFragment(new GoodsFrag().setArgument(new String[]{"s_id", "s_name"},
                        new Object[]{id, getString(R.string.text_all_goods)}), true);
                break;
            //店铺介绍
            case R.id.tv_describe:
                // Request code 17 is the one onActivityResult checks to update the collect label.
                startFragmentForResult(new ShopDetailsFrag().setArgument(
                        new String[]{"s_shop_id", "i_shop_type"},
                        new Object[]{id, 1}), 17);
                break;
            //commodity category commodity分类
            case R.id.tv_cate:
                if (!ValueUtils.isListEmpty(goodsCate)) {
                    showListPopupWindow(goodsCate);
                }
                break;
            //收藏
            case R.id.tv_collect:
                // The action is chosen from the current label text. The not-collected label sends
                // add (code 3); any other text sends delete (code 4). Cases 3 and 4 of
                // onConnComplete then flip the label.
                if(tvCollect.getText().equals(getString(R.string.text_collect))){
                    openUrl(Globals.Session.sessionId + "/shop/Collect/add",
                            new ParamMap(new String[]{"sess_id", "shop_id"}, new String[]{getSessId(), id}), 3);
                }else{
                    openUrl(Globals.Session.sessionId + "/shop/Collect/delete",
                            new ParamMap(new String[]{"sess_id", "shop_id"}, new String[]{getSessId(), id}), 4);
                }

                break;
            //联系商家
            case R.id.tv_call:
                if (TextUtils.isEmpty(mMobile)) {
                    // Shown when the shop info has not arrived yet or has no mobile number.
                    sendMessage(null, getString(R.string.text_seller_no_mobile), null, 94208);
                } else {
                    CameraUtils.callPhone(getActivity(), mMobile);
                }
                break;
            //new items
            case R.id.lin_on_the_new:
                replaceFragment(new GoodsFrag().setArgument(new String[]{"s_id", "i_new", "s_name"},
                        new Object[]{id, "1", getString(R.string.text_on_the_new)}), true);
                break;
            //preferential(promotional items)
            case R.id.lin_preferential:
                replaceFragment(new GoodsFrag().setArgument(new String[]{"s_id", "i_promote", "s_name"},
                        new Object[]{id, "1", getString(R.string.text_preferential)}), true);
                break;
            //隐藏listpopup
            case R.id.tv_ic_shrink:
                // This id is in the popup's layout, which gets this fragment as its click listener
                // when the popup is built.
                listPopupWindow.dismiss();
                break;
        }
    }
    /**
     * Builds the popup once, sizes and styles it, then fills it with content and shows it above
     * linTemp each time it is called.
     */
    private void showListPopupWindow(List<Map<String, Object>> content) {
        int[] location=new int[2];
        // Read on every call, so the popup follows linTemp's current screen position.
        linTemp.getLocationOnScreen(location);

        if (listPopupWindow == null) {
            Rect rect = new Rect();
            group.getWindowVisibleDisplayFrame(rect);

            listPopupWindow = new ListPopup(getActivity(), R.layout.lay_surrounding_popup_list1,
                    ViewGroup.LayoutParams.MATCH_PARENT, rect.height()-linTemp.getHeight());
            listPopupWindow.findViewById(R.id.tv_ic_shrink).setOnClickListener(this);
            listPopupWindow.setAnimationStyle(R.style.DialogTransBottomAnim);
            // With more than 5 categories the list is capped at a third of the screen height. This
            // is checked only when the popup is built, so later content sizes do not change it.
            if (content.size() > 5) {
                listPopupWindow.findViewById(R.id.ultimate_lv).getLayoutParams().height = mScreenHeight / 3;
            }

            ColorDrawable dw = new ColorDrawable(Color.parseColor("#000000"));
            // Alpha 76 out of 255 makes the black backdrop about 30% opaque.
            dw.setAlpha(76);
            listPopupWindow.setBackgroundDrawable(dw);
            listPopupWindow.setDataChangeListener(this);
            listPopupWindow.setClickHandler(new ListPopup.PopupClickHandler(this, 0));
        }

        listPopupWindow.setListData(content, R.layout.lay_surrounding_list_popup_item);
        // The popup's top is set to its own height plus 2 px above the bar's top. Example: bar at
        // y 1700 and popup height 1500 give y 198.
        listPopupWindow.showAtLocation(linTemp,Gravity.NO_GRAVITY,location[0],location[1]-listPopupWindow.getHeight()-2);
    }

    private void dismissListPopupWindow() {
        if (null != listPopupWindow) {
            listPopupWindow.dismiss();
        }
    }

    @Override
    public void onDataChange(Object o, ViewHolder vh, int position) {
        // Binds each popup row to the category's cat_name; the popup calls this through
        // setDataChangeListener.
        vh.setTextById(R.id.text1, ((Map<String, Object>) o).get("cat_name"));
    }

    @Override
    public void onPopupListItemClick(ListPopup popup, AdapterView<?> parent, View view, int position, long rowId, int clickIndex) {
        // position indexes goodsCate directly, because the same list was handed to setListData.
        replaceFragment(new GoodsFrag().setArgument(new String[]{"s_id", "i_cate_id", "s_name"},
                new Object[]{id, goodsCate.get(position).get("id"), getString(R.string.text_goods_cate)}), true);
        dismissListPopupWindow();
    }

    @Override
    public void onRefresh() {
        // Reloads only the goods list; shop info and categories are not fetched again.
        openUrl(Globals.Session.sessionId + "/shop/Nearby/goodsList", new ParamMap(new String[]{"sess_id", "id", "is_hot"}, new String[]{getSessId(), id, "1"}), 1, false);
    }

    /**
     * Binds one goods map per row from the keys parsed in case 1 of onConnComplete.
     */
    private class GoodsAdapter extends ArrayListAdapter {
        public GoodsAdapter(Context context, List items, int resLayout) {
            super(context, items, resLayout);
        }

        @Override
        public void bindView(Object o, ViewHolder vh, int position) {
            ViewHelper.setSize(vh.findView(R.id.iv_img), 278);
            Map<String, Object> data = (Map<String, Object>) o;
            vh.loadImageById(data.get("home_img"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
            vh.setTextById(R.id.tv_goods_name, data.get("title"));
            vh.setTextById(R.id.tv_describe, data.get("subtitle"));
            ((TextView) vh.findView(R.id.tv_old_price)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            vh.setTextById(R.id.tv_old_price, "¥" + data.get("original_price"));
            vh.setTextById(R.id.tv_new_price, "¥" + data.get("now_price"));
            vh.setTextById(R.id.tv_payments, getString(R.string.text_f_sold, data.get("sale_total")));
            vh.setTextById(R.id.tv_comments, getString(R.string.text_f_people_comments, data.get("comment_total")));
            vh.setTextById(R.id.tv_integral, getString(R.string.text_f_giving_integral, data.get("send_integral")));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the shop description page (request 17) is handled. The
        // returned text becomes the collect label, and the next tv_collect click chooses add or
        // delete from that text.
        if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
            String collect =data.getStringExtra("s_collect");
            tvCollect.setText(collect);
        }
    }

    @Override
    public void onPause() {
        // Closes the category popup before the fragment pauses, so it does not stay on screen.
        dismissListPopupWindow();
        super.onPause();
    }
}
