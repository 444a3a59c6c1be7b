/*
 * Shows the tracking history of one parcel. openUrl reads the courier name and tracking number
 * from the arguments and sends them to the searchOnline endpoint. initEvent builds a parallax
 * header with those two values, a courier image and a status line. onConnComplete turns the
 * reply's state code into a label through expressState, fills the list with the tracking steps
 * from its data entry, and loads exp_photo into the header image. convertItem draws each step on a
 * vertical timeline and highlights position 1.
 */
package com.solmeza.shgj.personal_center.serviceOrder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.CommunityNotifyFrag;

import java.util.HashMap;
import java.util.Map;

public class ExpressQueryFrag extends CommunityNotifyFrag {

    private ImageView logisticsImage;
    private TextView tvLogisticsStatus; // 物流状态

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_express_query);
    }

    /**
     * Maps the reply's state code to a label, and the empty string maps to 无; a code not in the
     * map gives null.
     */
    private Map<String, String> expressState = new HashMap<>();

    /**
     * Filled in the constructor, so the labels exist before any reply arrives.
     */
    public ExpressQueryFrag() {
        expressState.put("0", "在途");
        expressState.put("1", "揽件");
        expressState.put("2", "疑难");
        expressState.put("3", "签收");
        expressState.put("4", "退签");
        expressState.put("5", "派件");
        expressState.put("6", "退回");
        expressState.put("", "无");
    }

    /**
     * Left empty, so this screen sets up no empty-state view.
     */
    @Override
    public void buildEmptyView() {
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Passing null removes item click handling, so tapping a tracking step does nothing.
        setOnItemClickListener(null);
        lv.removeItemDecoration(lv.getItemDecoration());
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.lay_express_query_header, null);
        logisticsImage = (ImageView) header.findViewById(R.id.iv_img);
        ViewHelper.setSize(logisticsImage, 150);
        tvLogisticsStatus = (TextView) header.findViewById(R.id.tv_logistics_status);
        // Uses expressName and orderNum as they are at this moment; both fields are assigned in
        // openUrl.
        setText(new View[]{header.findViewById(R.id.tv_express_order_num), header.findViewById(R.id.tv_express_company)}, new Object[]{"物流单号 : " + orderNum, expressName});
        lv.setParallaxHeader(header);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_express_query_item;
    }

    private String expressName;
    private String orderNum;

    // 按快递公司和单号在线查询物流
    @Override
    public void openUrl() {
        // Both values are read again on every call, so a repeated query sends the same courier and
        // number.
        Map<String, Object> argument = getArgument("s_express_name", "s_orderNum");
        expressName = (String) argument.get("s_express_name");
        orderNum = (String) argument.get("s_orderNum");
        openUrl(Globals.Session.sessionId + "/service/express/searchOnline", new ParamMap(new String[]{"sess_id", "express_name", "orderNum"},
                new String[]{getSessId(), expressName, orderNum}), false);
    }

    @Override
    public void onConnComplete(String data, int flag, Object[] extral) {
        lv.getHeaderWrapper();
        // The data entry is passed on to parseListWithKeys below to build the step list.
        Map<String, Object> map = JsonUtils.parseMapWithKeys(data, "ischeck", "status", "condition", "state", "data", "exp_photo");
        // For example, state "3" gives 签收 and an empty state gives 无, placed into the
        // logistics-state format string.
        setText(tvLogisticsStatus, getString(R.string.text_f_logistics_state, expressState.get(map.get("state"))));
        adapter.setItems(JsonUtils.parseListWithKeys(map.get("data"), "time", "context", "ftime"), true);
        ImageLoader.display(map.get("exp_photo"), logisticsImage);
    }

    @Override
    public void convertItem(Object itemData, ItemViewHolder h, int position) {
        Map<String, Object> map = (Map<String, Object>) itemData;
        h.setTextById(R.id.tv_status, map.get("context"));
        h.setTextById(R.id.tv_time, map.get("ftime"));
        View tempView = h.findView(R.id.v_temp);
        // A new LayoutParams is built on every bind, so BELOW rules from an earlier use of a
        // recycled row never carry over; the line is 1 dp wide, full height and centred
        // horizontally.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ScreenInfo.dpToPx(1), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Position 1 gets the larger dot, the c_18b4ed colours and a line that starts below its
        // dot; every other position gets the smaller grey dot and c_999999 text.
        if (position == 1) {
            params.addRule(RelativeLayout.BELOW, R.id.iv_img);
            ViewHelper.setSize(h.findView(R.id.iv_img), 40);
            h.setBackgroundResourceAt(R.id.iv_img, R.drawable.bg_oval_solid_18b4ed);
            h.setTextColorById(R.id.tv_status, getResources().getColor(R.color.c_18b4ed));
            h.setTextColorById(R.id.tv_time, getResources().getColor(R.color.c_18b4ed));
        } else {
            ViewHelper.setSize(h.findView(R.id.iv_img), 20);
            h.setBackgroundResourceAt(R.id.iv_img, R.drawable.bg_oval_solid_999999);
            h.setTextColorById(R.id.tv_status, getResources().getColor(R.color.c_999999));
            h.setTextColorById(R.id.tv_time, getResources().getColor(R.color.c_999999));
        }
        // Applied last, after all rules have been added to params.
        tempView.setLayoutParams(params);
    }
}
