/*
 * Shows the details of one service order. openUrl() requests the order, using the number passed in
 * the s_order_sn argument. onConnComplete parses the reply into one map and writes its fields to
 * the layout's labels, turning the status and pay-type codes into text.
 */
package com.solmeza.shgj.service;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 * 描述: 服务 订单详情
 */

public class ParticularsFrag extends BaseNetFragment {

    /**
     * Only one request is made here, so the request number is not checked.
     */
    @Override
    public void onConnComplete(String resultJsonStr, int method, Object... obj) {
        //订单详情
        Map<String, Object> map = JsonUtils.parseMapWithKeys(resultJsonStr,
                "id", "order_sn", "order_sn", "type_id", "type_name", "money", "status", "create_time",
                "pay_no", "mobile", "pay_type", "user_name", "address");
        //订单号
        setText(R.id.tv_order_no, map.get("order_sn"));
        //费用
        setText(R.id.tv_money, map.get("type_name"));
        //支付金额
        setText(R.id.tv_pay_money, map.get("money"));
        //支付状态
        if (map.get("status").equals("1")) {
            setText(R.id.tv_payment_method, "支付成功");
        } else {
            setText(R.id.tv_payment_method, "未支付");
        }
        //支付时间
        setText(R.id.tv_time, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("create_time"))), "MM-dd HH:mm"));
        //手机号码
        setText(R.id.tv_phone_num,map.get("mobile"));
        //支付方式
        if (map.get("pay_type").equals("1")){
            setText(R.id.tv_mode_of_payment,"在线支付");
        }else{
            setText(R.id.tv_mode_of_payment,"非在线支付");
        }
        //姓名
        setText(R.id.tv_name,map.get("user_name"));
        //地址
        setText(R.id.tv_address,map.get("address"));

    }

    @Override
    public int setContentView() {
        return R.layout.lay_order_detail;
    }

    @Override
    public void openUrl() {
        // The order number is the only request parameter besides the session id.
        openUrl(Globals.Session.sessionId + "/service/Customizefee/detail",
                new ParamMap(new String[]{"sess_id", "order_sn"},
                        new String[]{getSessId(), getArguments().getString("s_order_sn")}), false);
    }

    @Override
    public void initView() {
        setFlexTitle("订单详情");
        setOnFlexibleClickListener();
    }

}
