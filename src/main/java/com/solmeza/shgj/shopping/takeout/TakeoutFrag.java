/*
 * Shows a refreshable list of takeout shops loaded from the server, under a two-tab header where
 * the left tab chooses a sort order and the right tab chooses a filter. Picking an option in a
 * tab's popup stores its "type" in mLeft or mRight, cancels pending requests and reloads, sending
 * both values as the "left" and "right" parameters. Each response is parsed into shop maps, and
 * convertItem builds every row from one map, including discount lines assembled from the
 * shop_discount rules. Tapping a row opens TakeoutShopFrag for that shop's id. initHeaderData must
 * run before the header is built, because the tab labels are read from the first entry of each
 * option list.
 */
package com.solmeza.shgj.shopping.takeout;

import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.net.RequestManager;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.TabBar;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shop list for takeout with a two-tab header: the left tab picks a sort order from sortOptions and the
 * right tab picks a filter from filterOptions.
 */
public class TakeoutFrag extends BaseRecyclerFragment implements TabBar.OnSelectListener, TabBar.OnExpandChangeListener, OnRefreshListener, HeaderFooterListAdapter.OnItemClickListener {

    /**
     * Sort type picked in the left tab. It is null until the user selects something, and it is
     * sent as the "left" request parameter.
     */
    private String mLeft;
    /**
     * Filter type picked in the right tab. It is null until the user selects something, and it is
     * sent as the "right" request parameter.
     */
    private String mRight;
    /**
     * Each option map holds icon, iconColor, text and type. An iconColor of 0 makes onChange fall
     * back to the default c_343434 colour.
     */
    private List<Map<String, Object>> sortOptions;
    private List<Map<String, Object>> filterOptions;
    private TabBar mHeader;

    /**
     * Fills both option lists. It reads string and colour resources, so the fragment must already
     * be attached to its context.
     */
    private void initHeaderData() {
        sortOptions = new ArrayList<>();
        Map<String, Object> data;
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_order_1));
        // A zero colour means "no own colour": onChange substitutes c_343434 when it binds the
        // popup row.
        data.put("iconColor", 0);
        data.put("text", "综合排序");
        data.put("type", "all");
        sortOptions.add(data);
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_edit_money_1));
        data.put("iconColor", 0);
        data.put("text", "起送价最低");
        data.put("type", "send_low");
        sortOptions.add(data);
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_gift_1));
        data.put("iconColor", 0);
        data.put("text", "配送费最低");
        data.put("type", "delivery_low");
        sortOptions.add(data);

        filterOptions = new ArrayList<>();
        data = new HashMap<>();
        // This entry has no icon and an empty type, so choosing it sets mRight to an empty string
        // instead of a filter key.
        data.put("icon", "");
        data.put("iconColor", 0);
        data.put("text", "全部商家");
        data.put("type", "");
        filterOptions.add(data);
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_full_reduction_1));
        data.put("iconColor", getResources().getColor(R.color.c_ff635b));
        data.put("text", "满减优惠");
        data.put("type", "full_cut");
        filterOptions.add(data);
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_full_send_1));
        data.put("iconColor", getResources().getColor(R.color.c_18b4ed));
        data.put("text", "满送活动");
        data.put("type", "full_give");
        filterOptions.add(data);
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_full_free_1));
        data.put("iconColor", getResources().getColor(R.color.c_2aae84));
        data.put("text", "满免配送费");
        data.put("type", "full_free");
        filterOptions.add(data);
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_shop_free_1));
        data.put("iconColor", getResources().getColor(R.color.c_18b4ed));
        data.put("text", "免配送费");
        data.put("type", "delivery_free");
        filterOptions.add(data);
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_shop_zero_1));
        data.put("iconColor", getResources().getColor(R.color.c_18b4ed));
        data.put("text", "0元起送");
        data.put("type", "send_zero");
        filterOptions.add(data);
        data = new HashMap<>();
        data.put("icon", getString(R.string.text_ic_shop_ticket_1));
        data.put("iconColor", getResources().getColor(R.color.c_18b4ed));
        data.put("text", "支持发票");
        data.put("type", "has_invoice");
        filterOptions.add(data);
    }

    /**
     * Registers the click and refresh listeners, then builds the header TabBar and attaches it
     * above the list.
     */
    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        setOnItemClickListener(this);
        setOnRefreshListener(this);

        // Must come before addTab, which reads the first entry of sortOptions and filterOptions as
        // the initial tab labels.
        initHeaderData();
        mHeader = new TabBar(getActivity());
        // Tab text colour comes from a state selector, so the selected tab is drawn differently
        // from the other one.
        mHeader.setTabTextColors(getResources().getColorStateList(R.color.bg_selector_state_18b4ed_to_999999));
        // Tabs are added left then right, which matches pager positions 0 and 1 used later in
        // onSelect.
        mHeader.addTab((String) sortOptions.get(0).get("text"));
        mHeader.addTab((String) filterOptions.get(0).get("text"));
        mHeader.setChangeListener(this);
        mHeader.setSelectListener(this);
        // Both popups use the same item layout, and onChange fills in its views for either list.
        mHeader.setExpandIds(new int[]{R.layout.lay_surrounding_list_popup_item}, new int[]{R.layout.lay_surrounding_list_popup_item});
        // Order matters: pager position 0 opens sortOptions and fills mLeft, and any other position
        // opens filterOptions and fills mRight.
        mHeader.setExpandData(sortOptions, filterOptions);
        addParallaxHeaderView(mHeader);
        // Fixed header height, set after the header is added as a parallax header.
        ViewHelper.setHeight(mHeader, 134);
    }

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
    }

    @Override
    public void buildEmptyView() {
        // Shown when the list has no shops, with a fixed "no takeout shops" message.
        setEmptyView(R.layout.lay_simple_compat_textview);
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无外卖店铺");
        showEmptyView();
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_take_out_item;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads with whatever sort and filter are currently chosen.
        openUrl();
    }

    @Override
    public void openUrl() {
        // Sends the session id plus the current mLeft and mRight, which may still be null before
        // any selection, with request tag 1.
        openUrl(getUrl(), 1, new ParamMap(
                        new String[]{"sess_id", "left", "right"},
                        new String[]{getSessId(), mLeft, mRight}),
                false);
    }

    /**
     * Protected so that a subclass can point the same list at another endpoint. The path is
     * prefixed with Globals.Session.sessionId.
     */
    protected String getUrl() {
        return Globals.Session.sessionId + "/shop/TakeOut/index";
    }

    @Override
    public void onConnComplete(String data, int tag, Object[] param) {
        // Only the listed keys are kept from each shop object. convertItem reads these keys, so a
        // new field shown in a row must be added here as well.
        super.onConnComplete(data, tag, param);
        List<Map<String, Object>> shopList = JsonUtils.parseListWithKeys(data, new String[]{"id", "shop_name", "shop_logo", "address", "comment_count", "comment_sum", "is_delivery", "send_price", "delivery_price", "delivery_info", "score", "order_count", "shop_discount", "shop_flag"});
        // Passes true, the same flag the review list uses only when refreshing, since every load
        // here is a full reload for the current sort and filter.
        insertAllData(shopList, true);
    }

    @Override
    public void onConnError(String errorMsg, int tag, Object... param) {
        // On failure the refresh indicator is stopped and the rows are emptied, so shops from an
        // earlier sort or filter are not left on screen.
        onRefreshComplete();
        clearData();
    }

    @Override
    public void onRecycleItemClickListener(Object object, View view, int position, long id, int type) {
        // The clicked item is the shop map from onConnComplete. Its "id" becomes the s_shop_id
        // argument of the shop page.
        Map<String, Object> map = (Map<String, Object>) object;
        replaceFragment(new TakeoutShopFrag()
                .setArgument(new String[]{"s_shop_id"}, new Object[]{map.get("id")}), true);
    }

    @Override
    public void convertItem(Object object, ItemViewHolder holder, int position) {
        // The logo view is resized on every bind because rows are recycled.
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img), 300, 240);

        Map<String, Object> data = (Map<String, Object>) object;
        holder.loadImageById(data.get("shop_logo"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_100);
        holder.setTextById(R.id.tv_title, data.get("shop_name"));
        holder.setTextById(R.id.tv_sales_volume, getString(R.string.text_f_sales_volume, data.get("order_count")));
        // For example, send_price "20" gives "起送价 ¥20". Characters 0 to 3 (the label) are grey,
        // and from index 3 on (space, ¥ and price) they are red.
        String text1 = String.format("起送价 ¥%s", data.get("send_price"));
        holder.setSpanTextAt(R.id.tv_up_to_send, text1, new int[]{0, 3}, new int[]{3, text1.length()}, new int[]{getResources().getColor(R.color.c_999999), getResources().getColor(R.color.c_fb4e44)}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
        String text2 = String.format("配送费 ¥%s", data.get("delivery_price"));
        holder.setSpanTextAt(R.id.tv_distribution_money, text2, new int[]{0, 3}, new int[]{3, text2.length()}, new int[]{getResources().getColor(R.color.c_999999), getResources().getColor(R.color.c_fb4e44)}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE});
        ((RatingBar) holder.findView(R.id.rating)).setRating(Float.valueOf(data.get("score").toString()));
        // type "1" holds full-cut rules, "2" free-delivery rules and "3" gift rules. Any other
        // type is skipped by the switch.
        List<Map<String, Object>> shopDiscountList = JsonUtils.parseListWithKeys(data.get("shop_discount"), new String[]{"content", "type"});
        StringBuilder moneyReduction = new StringBuilder();
        StringBuilder moneySend = new StringBuilder();
        StringBuilder moneyFree = new StringBuilder();
        for (Map<String, Object> shopDiscount : shopDiscountList) {
            switch (shopDiscount.get("type").toString()) {
                case "1":
                    // The icon glyph and a space start the first rule, and later rules are joined
                    // with ";". For example, rules (30, 5) and (50, 10) give icon + "
                    // 满30减5;满50减10".
                    List<Map<String, Object>> fullCutRules = JsonUtils.parseListWithKeys(shopDiscount.get("content"), new String[]{"full", "cut"});
                    for (Map<String, Object> map : fullCutRules) {
                        if (moneyReduction.length() <= 0) {
                            moneyReduction.append(getString(R.string.text_ic_full_reduction_1)).append(" ");
                        } else {
                            moneyReduction.append(";");
                        }
                        moneyReduction.append(String.format("满%s减%s", map.get("full"), map.get("cut")));
                    }
                    break;
                case "2":
                    List<Map<String, Object>> fullFreeRules = JsonUtils.parseListWithKeys(shopDiscount.get("content"), new String[]{"full", "free"});
                    if (!ValueUtils.isListEmpty(fullFreeRules)) {
                        // Only the first free-delivery rule is shown, even if the list holds more.
                        moneyFree.append(getString(R.string.text_ic_full_free_1)).append(" ").append(String.format("满%s免配送费", fullFreeRules.get(0).get("full")));
                    }
                    break;
                case "3":
                    List<Map<String, Object>> fullGiveRules = JsonUtils.parseListWithKeys(shopDiscount.get("content"), new String[]{"full", "goods_name"});
                    for (Map<String, Object> map : fullGiveRules) {
                        if (moneySend.length() <= 0) {
                            moneySend.append(getString(R.string.text_ic_full_send_1)).append(" ");
                        } else {
                            moneySend.append(";");
                        }
                        moneySend.append(String.format("满%s赠送%s", map.get("full"), map.get("goods_name")));
                    }
                    break;
            }
        }
        // The spans colour and size index 0 apart from the rest (sizes 50 and 40), which assumes
        // the icon glyph is exactly one character long.
        if (moneyReduction.length() > 0) {
            holder.setVisibilityById(R.id.tv_reduction, View.VISIBLE);
            holder.setFormattedTextById(R.id.tv_reduction, moneyReduction, new TextViewUtils.SpanConfig[]{new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, moneyReduction.length()}, new int[]{
                    getResources().getColor(R.color.c_ff635b),
                    getResources().getColor(R.color.c_999999)
            }, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}),
                    new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, moneyReduction.length()}, new int[]{
                            50,
                            40
                    }, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE})});
        } else {
            // Hidden explicitly so that a recycled row does not keep the previous shop's text.
            holder.setVisibilityById(R.id.tv_reduction, View.GONE);
        }
        if (moneySend.length() > 0) {
            holder.setVisibilityById(R.id.tv_send, View.VISIBLE);
            holder.setFormattedTextById(R.id.tv_send, moneySend, new TextViewUtils.SpanConfig[]{new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, moneySend.length()}, new int[]{
                    getResources().getColor(R.color.c_18b4ed),
                    getResources().getColor(R.color.c_999999)
            }, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}),
                    new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, moneySend.length()}, new int[]{
                            50,
                            40
                    }, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE})});
        } else {
            holder.setVisibilityById(R.id.tv_send, View.GONE);
        }
        if (moneyFree.length() > 0) {
            holder.setVisibilityById(R.id.tv_free, View.VISIBLE);
            holder.setFormattedTextById(R.id.tv_free, moneyFree, new TextViewUtils.SpanConfig[]{new TextViewUtils.SpanConfig(TextViewUtils.SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, moneyFree.length()}, new int[]{
                    getResources().getColor(R.color.c_2aae84),
                    getResources().getColor(R.color.c_999999)
            }, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}),
                    new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, moneyFree.length()}, new int[]{
                            50,
                            40
                    }, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE})});
        } else {
            holder.setVisibilityById(R.id.tv_free, View.GONE);
        }
        // If any flag has type "1", the invoice icon is shown. Otherwise the text is cleared, both
        // when there are no flags and when none match, so recycled rows reset.
        List<Map<String, Object>> flagList = JsonUtils.parseListWithKeys(data.get("shop_flag"), new String[]{"type"});
        if (!ValueUtils.isListEmpty(flagList)) {
            boolean flag = false;
            for (Map<String, Object> map : flagList) {
                // Calls equals on the value, so every flag entry must carry a non-null type.
                if (map.get("type").equals("1")) {
                    flag = true;
                    holder.setTextById(R.id.tv_flag, getResources().getString(R.string.text_ic_shop_ticket_1));
                    break;
                }
            }
            if (!flag) {
                holder.setTextById(R.id.tv_flag, null);
            }
        } else {
            holder.setTextById(R.id.tv_flag, null);
        }
    }

    /**
     * Binds one popup row for either tab. The (int) cast relies on iconColor being stored as an
     * Integer, which initHeaderData always does.
     */
    @Override
    public void onChange(Object object, ViewHolder holder, int position, int showPosition, int pagerPosition) {
        Map<String, Object> data = (Map<String, Object>) object;
        holder.setTextById(R.id.tv_ic, data.get("icon"));
        int color = (int) data.get("iconColor");
        holder.setTextColorById(R.id.tv_ic, color == 0 ? getResources().getColor(R.color.c_343434) : color);
        holder.setTextById(R.id.text1, data.get("text"));
        holder.setTextSizeById(R.id.text1, 48f);
        holder.setTextSizeById(R.id.tv_ic, 55f);
    }

    /**
     * Cancels this fragment's in-flight requests first, so that a late response for the old choice
     * cannot replace the list after the new request.
     */
    @Override
    public void onSelect(List<Object> objects, int pagerPosition) {
        RequestManager.cancel(this);
        // Only the first selected object is used, and its text becomes the new tab label.
        final Map<String, Object> data = (Map<String, Object>) objects.get(0);
        mHeader.setTabText((String) data.get("text"), pagerPosition);
        final Object obj = data.get("type");
        // Position 0 is the sort tab and any other position is the filter tab, matching the order
        // given to setExpandData.
        switch (pagerPosition) {
            case 0:
                mLeft = obj.toString();
                break;
            default:
                mRight = obj.toString();
                break;
        }
        openUrl();
    }
}
