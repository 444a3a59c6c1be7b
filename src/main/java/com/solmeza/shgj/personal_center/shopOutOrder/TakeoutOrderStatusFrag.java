/*
 * Shows a takeout order's progress as a vertical timeline with one action button under it. openUrl
 * fetches the order's timestamps. onConnComplete turns each non-empty one into a status/time entry
 * in a fixed order and hands the list to the recycler, and convertItem draws each entry with its
 * label, icon and connector lines. The button's text comes from updateStatus, and a tap goes to
 * the parent's control, so the host must be TakeoutOrderInfoFrag.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TakeoutOrderStatusFrag extends BaseRecyclerFragment implements View.OnClickListener {

    // add_time pay_time confirm_time down_time cancel_time replay_time back_time

    @Override
    protected void convertItem(Object itemData, ItemViewHolder viewHolders, int i) {
        // Draws one entry built by onConnComplete. The status int picks the label and icon. The
        // last row gets the light icon and earlier rows get the dark one, except status 6, which
        // always uses the done icon.
        ViewHelper.setSize(viewHolders.findView(R.id.iv_img), 78);
        ViewHelper.setWidth(viewHolders.findView(R.id.rl_temp), 880);
        Map<String, Object> data = (Map<String, Object>) itemData;
        // time is parsed as a long and formatted with formatSeconds as month, day, hour and
        // minute; an empty time leaves the date blank.
        viewHolders.setTextById(R.id.tv_date, isEmpty(data.get("time")) ? ""
                : DateUtils2.formatSeconds(Long.valueOf(data.get("time").toString()), "MM月dd日 HH:mm"));
        // Hidden first, so that a recycled row which showed the hint of status 0 or 2 does not
        // keep it for another status.
        viewHolders.setVisibilityById(R.id.tv_name, View.GONE);
        // The cast unboxes the Integer stored by onConnComplete. A status outside 0 to 7 leaves
        // the label and icon as the row last had them.
        switch ((int) data.get("status")) {
            case 0:
                viewHolders.setTextById(R.id.tv_status, "订单已提交");
                viewHolders.setVisibilityById(R.id.tv_name, View.VISIBLE);
                viewHolders.setTextById(R.id.tv_name, "等待商家接单。5分钟内商家未接单，将自动取消。");
                if (viewHolders.isLastItem(i)) {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_people_light);
                } else {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_people_dark);
                }
                break;
            case 1:
                // need_pay is only set when the server's pay_time was need_pay, so a status 1 row
                // reads as awaiting payment instead of paid.
                if (data.containsKey("order_status") && data.get("order_status").equals("need_pay"))
                    viewHolders.setTextById(R.id.tv_status, "待支付");
                else viewHolders.setTextById(R.id.tv_status, "支付成功");
                if (viewHolders.isLastItem(i)) {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_pay_light);
                } else {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_pay_dark);
                }
                break;
            case 2:
                viewHolders.setTextById(R.id.tv_status, "商家已接单");
                viewHolders.setVisibilityById(R.id.tv_name, View.VISIBLE);
                viewHolders.setTextById(R.id.tv_name, "商品准备中。由商家自行配送，配送进度请咨询商家。");
                if (viewHolders.isLastItem(i)) {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_shop_light);
                } else {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_shop_dark);
                }
                break;
            case 3:
                viewHolders.setTextById(R.id.tv_status, "商家拒绝接单");
                if (viewHolders.isLastItem(i)) {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_shop_light);
                } else {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_shop_dark);
                }
                break;
            case 4:
                viewHolders.setTextById(R.id.tv_status, "申请退款");
                if (viewHolders.isLastItem(i)) {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_shop_light);
                } else {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_shop_dark);
                }
                break;
            case 5:
                viewHolders.setTextById(R.id.tv_status, "退款完成");
                if (viewHolders.isLastItem(i)) {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_shop_light);
                } else {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_shop_dark);
                }
                break;
            case 6:
                viewHolders.setTextById(R.id.tv_status, "订单完成");
                viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_order_done);
                break;
            case 7:
                viewHolders.setTextById(R.id.tv_status, "货到付款");
                if (viewHolders.isLastItem(i)) {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_pay_light);
                } else {
                    viewHolders.setBackgroundResById(R.id.iv_img, R.drawable.icon_pay_dark);
                }
                break;
        }
        // With one row, both connector views are hidden. The first row hides v_temp, the last row
        // hides v_temp1, and middle rows show both. For example, with three rows, row 0 shows only
        // v_temp1, row 1 shows both and row 2 shows only v_temp.
        if (viewHolders.getCount() == 1) {
            viewHolders.setVisibilityById(R.id.v_temp, View.GONE);
            viewHolders.setVisibilityById(R.id.v_temp1, View.GONE);
        } else if (i == 0) {
            viewHolders.setVisibilityById(R.id.v_temp, View.GONE);
            viewHolders.setVisibilityById(R.id.v_temp1, View.VISIBLE);
        } else if (viewHolders.isLastItem(i)) {
            viewHolders.setVisibilityById(R.id.v_temp, View.VISIBLE);
            viewHolders.setVisibilityById(R.id.v_temp1, View.GONE);
        } else {
            viewHolders.setVisibilityById(R.id.v_temp, View.VISIBLE);
            viewHolders.setVisibilityById(R.id.v_temp1, View.VISIBLE);
        }
    }

    @Override
    protected boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void initFlexibleBar() {
    }

    /**
     * Button under the list; it has no text until updateStatus labels it.
     */
    private CompatTextView tvControl;

    @Override
    public View setCustomContentView() {
        // The inflated recycler view gets height 0 and weight 1, so it takes all the space the
        // button leaves and the button stays at the bottom.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.lay_simple_material_ultimate_recycle_view, null);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        linearLayout.addView(itemView);
        tvControl = new CompatTextView(getActivity());
        tvControl.setTextColor(Color.WHITE);
        tvControl.setTextSize(60);
        tvControl.setGravity(Gravity.CENTER);
        // Taps go to onClick, which hands off to the parent's control.
        tvControl.setOnClickListener(this);
        tvControl.setBackgroundColor(getResources().getColor(R.color.c_18b4ed));
        tvControl.setPadding(0, (int) ScreenInfo.dpToPx(13.0F), 0, (int) ScreenInfo.dpToPx(13.0F));
        ViewHelper.setWidth(tvControl, ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.addView(tvControl);
        return linearLayout;
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Drops the list's item decoration and sets the c_f5f5f5 background.
        removeCurrentItemDecoration();
        setListBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_takeout_status_item;
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/user/takeout/getstatus", new ParamMap(
                        new String[]{"sess_id", "order_id"},
                        new String[]{getSessId(), getArguments().getString("s_order_id")}),
                false);
    }

    @Override
    public void onConnComplete(String data, int dialogId, Object... object) {
        super.onConnComplete(data, dialogId, object);
        Map<String, Object> map = JsonUtils.parseMapWithKeys(data, new String[]{"add_time", "pay_time", "confirm_time", "down_time", "cancel_time", "replay_time", "back_time", "pay_type"});
        // Rows are appended in a fixed order whatever the timestamps hold: add, pay, cash on
        // delivery, confirm, cancel, refund request, refund done, done. For example, with
        // add_time, pay_time and confirm_time set, the rows are statuses 0, 1 and 2, and the
        // confirm row is last, so it gets the light icon.
        List<Map<String, Object>> datas = new ArrayList<>();
        Map<String, Object> dataMap = new HashMap<>();
        if (!isEmpty(map.get("add_time"))) {
            dataMap.put("status", 0);
            dataMap.put("time", map.get("add_time"));
            datas.add(dataMap);
        }
        if (!isEmpty(map.get("pay_time"))) {
            dataMap = new HashMap<>();
            dataMap.put("status", 1);
            // A pay_time of need_pay is a marker, not a time: the row takes add_time and carries
            // order_status need_pay for convertItem.
            if (map.get("pay_time").equals("need_pay")) {
                dataMap.put("time", map.get("add_time"));
                dataMap.put("order_status", "need_pay");
            } else dataMap.put("time", map.get("pay_time"));
            datas.add(dataMap);
        }
        // pay_type OUTLINEPAY adds a status 7 row dated at add_time, placed right after any pay
        // row.
        if (!isEmpty(map.get("pay_type")) && map.get("pay_type").equals("OUTLINEPAY")) {
            dataMap = new HashMap<>();
            dataMap.put("status", 7);
            dataMap.put("time", map.get("add_time"));
            datas.add(dataMap);
        }
        if (!isEmpty(map.get("confirm_time"))) {
            dataMap = new HashMap<>();
            dataMap.put("status", 2);
            dataMap.put("time", map.get("confirm_time"));
            datas.add(dataMap);
        }
        if (!isEmpty(map.get("cancel_time"))) {
            dataMap = new HashMap<>();
            dataMap.put("status", 3);
            dataMap.put("time", map.get("cancel_time"));
            datas.add(dataMap);
        }
        if (!isEmpty(map.get("replay_time"))) {
            dataMap = new HashMap<>();
            dataMap.put("status", 4);
            dataMap.put("time", map.get("replay_time"));
            datas.add(dataMap);
        }
        if (!isEmpty(map.get("back_time"))) {
            dataMap = new HashMap<>();
            dataMap.put("status", 5);
            dataMap.put("time", map.get("back_time"));
            datas.add(dataMap);
        }
        if (!isEmpty(map.get("down_time"))) {
            dataMap = new HashMap<>();
            dataMap.put("status", 6);
            dataMap.put("time", map.get("down_time"));
            datas.add(dataMap);
        }
        insertAllData(datas, true);
    }

    /**
     * The parent must be TakeoutOrderInfoFrag, whose control picks the action to match the current
     * label.
     */
    @Override
    public void onClick(View v) {
        ((TakeoutOrderInfoFrag) getParentFragment()).control();
    }

    public void updateStatus(Map<String, Object> data) {
        // Labels follow the branches of the parent's control. Status 0 gives cancel for 货到付款 and
        // pay now otherwise. Status 1 gives refund. Status 2 gives review when is_comment is 0 and
        // order again otherwise. Statuses 3 to 6 give order again. Any other order_status keeps
        // the previous label.
        switch (data.get("order_status").toString()) {
            case "0":
                if (data.get("pay_type").equals("货到付款"))
                    tvControl.setText("取消订单");
                else
                    tvControl.setText("立即付款");
                break;
            case "2":
                if (data.get("is_comment").equals("0"))
                    tvControl.setText("评论");
                else
                    tvControl.setText("再来一单");
                break;
            case "6":
                tvControl.setText("再来一单");
                break;
            case "5":
                tvControl.setText("再来一单");
                break;
            case "4":
                tvControl.setText("再来一单");
                break;
            case "3":
                tvControl.setText("再来一单");
                break;
            case "1":
                tvControl.setText("申请退款");
                break;
        }
    }
}
