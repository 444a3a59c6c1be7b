/*
 * Lets the user cancel a service order and give a reason. Three arguments control it:
 * i_cancel_type (1 to 4) picks both the canned reasons shown in the grid and the endpoint that is
 * called, s_order_id names the order, and i_order_position is handed back to the caller. Tapping a
 * reason appends it to the text box, and tapping OK opens a confirmation dialog whose positive
 * button sends the cancel request. onConnComplete then shows a success message and returns the
 * position with RESULT_OK under request code 16, the code the order lists use when they start this
 * screen.
 */
package com.solmeza.shgj.personal_center.serviceOrder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;

public class CancelOrderFrag extends BaseNetFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, IosAlertDialog.OnIOSClickListener {

    private EditText etCancelReason; // 取消原因输入框
    /**
     * Adapter position of the order in the calling list, returned unchanged as the "orderPosition"
     * extra of the result.
     */
    private int mOrderPosition;
    /**
     * Set by genCancelReason during initEvent and read later by onIOSClick to choose the endpoint;
     * a value outside 1 to 4 gives only the generic reason, and confirming then sends no request.
     */
    private int mOrderType; // 订单类型

    @Override
    public int setContentView() {
        return R.layout.lay_cancel_order;
    }

    @Override
    public void initView() {
        etCancelReason = (EditText) findViewById(R.id.et_cancel_reason);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_cancel_order);
        // Read from the arguments, so callers must supply i_order_position through setArgument, as
        // the order lists do.
        mOrderPosition = getArguments().getInt("i_order_position");
        compatTextSize(R.id.et_cancel_reason);
        setOnClick(this, R.id.tv_ok);
        GridView mGridView = (GridView) findViewById(R.id.gv);
        // genCancelReason runs here, before any confirmation can happen, and that call is what
        // sets mOrderType.
        mGridView.setAdapter(new ReasonAdapter(getActivity(), genCancelReason(), R.layout.lay_cancel_order_item));
        mGridView.setOnItemClickListener(this);
    }

    /**
     * Binds each reason string into the tv_name view of lay_cancel_order_item.
     */
    private class ReasonAdapter extends ArrayListAdapter {

        public ReasonAdapter(Context c, List data, int resource) {
            super(c, data, resource);
        }

        @Override
        public void bindView(Object itemData, ViewHolder h, int position) {
            h.setTextById(R.id.tv_name, itemData);
        }

    }

    // 根据订单类型生成取消理由
    private List genCancelReason() {
        // Besides building the list, this stores the cancel type in the field that onIOSClick
        // reads later.
        mOrderType = getArguments().getInt("i_cancel_type");
        List<String> list = new ArrayList<>();
        switch (mOrderType) {
            case 1:
                list.add("阿姨没来");
                list.add("家里没人");
                list.add("电话无人接听");
                list.add("已打扫过");
                list.add("阿姨找不到路");
                break;
            case 2:
                list.add("维修人员没来");
                list.add("家里没人");
                list.add("电话无人接听");
                list.add("服务态度不好");
                list.add("故障已好");
                break;
            case 3:
                list.add("快递没来");
                list.add("人在外面");
                list.add("电话无人接听");
                list.add("快件已寄出");
                list.add("代发费用略贵");
                break;
            case 4:
                list.add("临时有事");
                list.add("预约不上");
                list.add("客服态度不好");
                list.add("办事处太远");
                list.add("政务已处理");
                break;
            default:
                break;
        }
        // The generic "other" reason is added for every type, so the grid holds six entries for
        // types 1 to 4 and one entry otherwise.
        list.add("其他");
        return list;
    }

    @Override
    public void onConnComplete(String data, int flag, Object[] extral) {
        hideInput();
        sendMessage(null, getString(R.string.text_cancel_success), null, 94208);
        Intent intent = new Intent();
        intent.putExtra("orderPosition", mOrderPosition);
        // The caller receives request code 16 with the position it passed in under
        // i_order_position.
        setResult(16, Activity.RESULT_OK, intent);
    }

    @Override
    public void onClick(View v) {
        // Only tv_ok is registered with this listener, so every click here asks for confirmation
        // through dialog id 1.
        showDialog(1, null, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object bindData) {
        // id, args and bindData are ignored, so the same confirmation dialog is built for any
        // request.
        return new IosAlertDialog(getActivity())
                .setTitle(getString(R.string.text_determine_cancel_the_order))
                .setMessage(getString(R.string.text_after_cancellation_will_not_recover)).setOnIOSClickListener(this);
    }

    @Override
    public void onIOSClick(View v, Object data, int position) {
        // Only the positive button sends a request; any other button leads to no network call
        // here.
        if (v.getId() == R.id.tv_positive) {
            // Each type has its own endpoint and its own name for the order id: housekeeping uses
            // appointid, property uses appoint, express uses hairid and government uses appointid.
            // The typed reason is sent as cancel_reason, even when it is empty.
            switch (mOrderType) {
                case 1:
                    openUrl(Globals.Session.sessionId + "/service/housekeep/cancelAppoint", new ParamMap(new String[]{"sess_id", "appointid", "cancel_reason"}, new String[]{getSessId(),
                            getArguments().getString("s_order_id"), etCancelReason.getText().toString()}));
                    break;
                case 2:
                    openUrl(Globals.Session.sessionId + "/service/property/cancelAppoint", new ParamMap(new String[]{"sess_id", "appoint", "cancel_reason"}, new String[]{getSessId(),
                            getArguments().getString("s_order_id"), etCancelReason.getText().toString()}));
                    break;
                case 3:
                    openUrl(Globals.Session.sessionId + "/service/express/expressCancel", new ParamMap(new String[]{"sess_id", "hairid", "cancel_reason"}, new String[]{getSessId(),
                            getArguments().getString("s_order_id"), etCancelReason.getText().toString()}));
                    break;
                case 4:
                    openUrl(Globals.Session.sessionId + "/service/Government/cancelAppoint", new ParamMap(new String[]{"sess_id", "appointid", "cancel_reason"}, new String[]{getSessId(),
                            getArguments().getString("s_order_id"), etCancelReason.getText().toString()}));
                    break;
                default:
                    break;
            }
        }
    }

    // 当点击理由时，将其添加到原因输入框
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Appends with no separator, so picking two reasons joins them directly; the user can
        // still edit the text afterwards.
        etCancelReason.append(parent.getItemAtPosition(position).toString());
    }
}
