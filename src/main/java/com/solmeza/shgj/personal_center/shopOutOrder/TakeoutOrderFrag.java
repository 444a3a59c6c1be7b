/*
 * Shows the user's takeout orders as a paged, pull-to-refresh list. openUrl loads the first page,
 * and loadMore asks for the page stored in mPage. onConnComplete acts on the request type: 1 is a
 * reorder reply that opens the shop, 2 is a delete reply that removes a row, and any other type is
 * list data. convertItem binds each order, choosing the status text, buttons and swipe-to-delete
 * by order_status. Delete clicks pass "order_list_id/position" through a confirm dialog back to
 * onIOSClick.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.ItemDividerDecoration;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.swipe.SwipeLayout;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.List;
import java.util.Map;

public class TakeoutOrderFrag extends BaseRecyclerFragment
        implements IosAlertDialog.OnIOSClickListener, OnRefreshListener, UltimateRecyclerView.OnLoadMoreListener {

    /**
     * Next page number to request, stored as text. It is set to the reply's page + 1 after each
     * non-empty load and stays null until the first one.
     */
    private String mPage;

    @Override
    protected void convertItem(Object item, final ItemViewHolder holder, int position) {
        // 重新订购
        ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_again), 236, 90);
        // 立即评价
        ViewHelper.setWidthAndHeight(holder.findView(R.id.tv_reviews), 236, 90);
        // 图片
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img), 300, 240);

        final Map map = (Map) item;
        // lin_temp starts hidden and swipe is disabled before the switch, so a reused row loses
        // the previous order's state. Only status 0 re-enables swipe, which reveals tv_delete.
        holder.setVisibilityById(R.id.lin_temp, View.GONE);
        holder.setTextById(R.id.tv_shop_name, map.get("shop_name"));
        // 钱
        holder.setTextById(R.id.tv_money, String.format("¥ %s", map.get("need_to_paid")));
        // 时间
        holder.setTextById(R.id.tv_date,
                DateUtils2.getRelativeTime(Long.valueOf(map.get("add_time").toString()) * 1000L));
        // 商品
        if (Integer.valueOf(map.get("goods_count").toString()) > 1)
            holder.setTextById(R.id.tv_info,
                    String.format("%s等%s件商品", map.get("goods_name"), map.get("goods_count")));
        else
            holder.setTextById(R.id.tv_info, String.format("%s", map.get("goods_name")));
        // 图片
        holder.loadImageById(map.get("shop_logo"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);

        SwipeLayout sl = (SwipeLayout) holder.findView(R.id.recyclerview_swipe);
        sl.setSwipeEnabled(false);
        // order_status is compared as text. A code outside "0" to "6" sets no status text at all.
        switch (map.get("order_status").toString()) {
            case "0":
                // Unpaid orders with pay_type "OUTLINEPAY" are labelled as cash on delivery; any
                // other pay type is labelled as awaiting payment.
                if (map.get("pay_type").equals("OUTLINEPAY")) {
                    holder.setTextById(R.id.tv_status, "货到付款");
                } else {
                    holder.setTextById(R.id.tv_status, "待付款");
                }
                sl.setSwipeEnabled(true);
                break;
            case "1":
                holder.setTextById(R.id.tv_status, "已付款");
                break;
            case "2":
                holder.setTextById(R.id.tv_status, "订单完成");
                holder.setVisibilityById(R.id.lin_temp, View.VISIBLE);
                // 重新订购
                holder.setVisibilityById(R.id.tv_again, View.VISIBLE);
                // 评论
                if (map.get("is_comment").equals("0")) {
                    holder.setVisibilityById(R.id.tv_reviews, View.VISIBLE);
                } else {
                    holder.setVisibilityById(R.id.tv_reviews, View.GONE);
                }
                break;
            case "3":
                holder.setTextById(R.id.tv_status, "已退款");
                break;
            case "4":
                holder.setTextById(R.id.tv_status, "退款中");
                break;
            case "5":
                holder.setTextById(R.id.tv_status, "配送中");

                holder.setVisibilityById(R.id.lin_temp, View.VISIBLE);
                // 重新订购
                holder.setVisibilityById(R.id.tv_again, View.VISIBLE);
                // 评论
                holder.setVisibilityById(R.id.tv_reviews, View.GONE);
                break;
            case "6":
                holder.setTextById(R.id.tv_status, "拒绝接单");
                break;
            default:
        }

        // 重新订购
        holder.setOnClickListenerById(R.id.tv_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent as request type 1, so the reply reaches case 1 of onConnComplete, which
                // opens the shop with the returned goods list.
                openUrl(Globals.Session.sessionId + "/user/takeout/Another",
                        new ParamMap(new String[]{"sess_id", "order_id"},
                                new String[]{getSessId(), map.get("order_id").toString()}), 1, new Object[]{});
            }
        });
        // 立即评价
        holder.setOnClickListenerById(R.id.tv_reviews, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0. onActivityResult refreshes for any code, so returning from the
                // review screen reloads the list.
                startFragmentForResult(new ReviewGoodsFrag().setArgument(new String[]{"s_order_id"}, new Object[]{map.get("order_id")}), 0);
            }
        });
        // 进入商店
        holder.setOnClickListenerById(R.id.rl_temp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id"}, new Object[]{map.get("shop_id")}), true);
            }
        });
        // 删除
        holder.setOnClickListenerById(R.id.tv_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog id 1 carries "order_list_id/position", for example "57/3".
                // onPrepareDialog hands this string to the dialog, and onIOSClick splits it.
                showDialog(1, new IosAlertDialog(getActivity())
                        .setTitle("确定删除订单?")
                        .setOnIOSClickListener(TakeoutOrderFrag.this), null, map.get("order_list_id").toString()
                        + "/" + holder.getLayoutPosition());
            }
        });

        holder.setOnClickListenerById(R.id.lin_content, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // s_type is fixed to "order_buy". The details screen is also opened for a result
                // so the list refreshes afterwards.
                startFragmentForResult(new TakeoutOrderInfoFrag()
                        .setArgument(new String[]{"s_sn", "s_type", "s_order_id"},
                                new Object[]{map.get("order_sn"), "order_buy", map.get("order_id")}), 0);
            }
        });
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle(R.string.text_delivery_order);
        setOnFlexibleClickListener();
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        setOnLoadMoreListener(this);
        setOnRefreshListener(this);

        // The base decoration is removed first so that only this divider applies.
        removeCurrentItemDecoration();
        // 两边的灰色距离
        addItemDecoration(new ItemDividerDecoration(getActivity(), 1, 13f,
                getResources().getColor(R.color.c_f5f5f5)));
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_empty_list);
        showEmptyView();
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/user/takeout/index", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public void onConnComplete(String jsonData, int type, Object... ex) {
        switch (type) {
            case 1:
                // Type 1 is the reorder reply. Its shop_id and goods_list are passed to the shop
                // screen.
                Map map = JsonUtils.parseMapWithKeys(jsonData, new String[]{"shop_id", "show_type", "goods_list"});
                replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id", "s_goods_list"}, new Object[]{map.get("shop_id"), map.get("goods_list")}), true);
                break;
            case 2:
                // ex[0] is the row position sent from onIOSClick, and that row is removed once the
                // server confirms the delete.
                itemRemove(Integer.valueOf(ex[0].toString()));
                break;
            default:
                // This reuses the map variable declared in case 1, which stays in scope because
                // all switch cases share one block.
                map = JsonUtils.parseMapWithKeys(jsonData, new String[]{"total", "page", "order_info"});
                List<Map<String, Object>> data = JsonUtils.parseListWithKeys(map.get("order_info"),
                        new String[]{"order_list_id", "shop_id", "order_id", "order_sn", "order_status", "need_to_paid",
                                "order_type", "shipping_fee", "send_price", "order_amount", "refund_reply",
                                "pay_type", "remark", "shop_logo", "shop_name", "add_time", "goods_count",
                                "goods_name", "is_comment"});
                // An empty page goes to onConnError and leaves mPage unchanged, so the next
                // loadMore asks for the same page again.
                if (ValueUtils.isListEmpty(data)) {
                    onConnError(jsonData, type, ex);
                    return;
                }
                // For example, a reply with page "2" sets mPage to "3".
                mPage = String.valueOf(Integer.valueOf(map.get("page").toString()) + 1);
                // On refresh the old rows are cleared only after the new page arrives, so the list
                // stays filled while it loads.
                if (isRefresh()) {
                    onRefreshComplete();
                    clearData();
                }
                insertAllData(data);
        }
    }

    @Override
    public boolean isShowProgress(int type) {
        // Reorder and delete requests always show progress; list loads leave the choice to the
        // base class.
        return (type == 1 || type == 2) || super.isShowProgress(type);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_takeout_order_item;
    }

    @Override
    public void onRefresh() {
        // A refresh reloads the first page without a page parameter.
        openUrl();
    }

    @Override
    public void loadMore(int itemsCount, int maxLastVisiblePosition) {
        showOnLoadMore();
        openUrl(Globals.Session.sessionId + "/user/takeout/index", new ParamMap(new String[]{"sess_id", "page"}, new String[]{getSessId(), mPage}), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning screen triggers a background refresh, whatever its request or result code.
        backgroundRefresh();
    }

    @Override
    public void onIOSClick(View view, Object data, int which) {
        switch (view.getId()) {
            case R.id.tv_positive:
                // data is "order_list_id/position"
                String[] strings = data.toString().split("/");
                // strings[1], the row position, is passed as the extra argument and becomes ex[0]
                // in case 2 of onConnComplete.
                openUrl(Globals.Session.sessionId + "/user/myorder/delete",
                        new ParamMap(new String[]{"sess_id", "order_list_id"}, new String[]{getSessId(), strings[0]}), 2, strings[1]);
                break;
            default:
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object data) {
        ((IosAlertDialog) dialog).setDataAndReturn(data);
    }
}
