/*
 * Books an express pickup. initEvent fires two requests: the express company list, parsed in the
 * default branch of onConnComplete, and the user's default address (code 2). The user picks a
 * company from an IosListDialog built from expressDatum, and can pick another address through
 * MyAddressFrag for a result. Submit checks both fields, then posts expressAppoint with code 1. It
 * sends "default" as "0" when the shown address still equals the default one, otherwise "1" along
 * with the picked contact details. A successful booking shows a message, closes this page and
 * opens the service order list.
 */
package com.solmeza.shgj.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.OwnActivity;
import com.solmeza.shgj.personal_center.address.MyAddressFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 快递代办
 */
public class ExpressUnderTakesFrag extends BaseNetFragment implements View.OnClickListener, IosListDialog.OnItemClickListener{

    private TextView tvAddress;
    private TextView tvExpressCompany;
    /**
     * Built by the default reply branch. Entry i matches expressDatum entry i, so a dialog
     * position indexes straight into this list.
     */
    private List<Map<String,Object>> mapList;
    /**
     * Company names in dialog order. It stays null until the company list reply arrives.
     */
    private List<String> expressDatum;
    /**
     * Dialog row last chosen. It starts at 0 and is changed only by onIOSItemClick.
     */
    private int mCompanyPosition;
    /**
     * Default address exactly as first shown. Submit compares the current text with it to decide
     * which parameter set to send.
     */
    private String defAddress;
    /**
     * Contact picked in MyAddressFrag ("phone", "address", "consigneename"). It is set only in
     * onActivityResult, and the non-default submit branch reads all three keys.
     */
    private Map<String,Object> map;


    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_expressage);
        setOnClick(this, R.id.btn_submit, R.id.tv_ic_add_address, R.id.lin_express_company);
        // This overload passes no request code; its reply is handled by the default branch.
        openUrl(Globals.Session.sessionId+"/service/express/index",
                new ParamMap(new String[]{"sess_id"},new String[]{getSessId()}));
        openUrl(Globals.Session.sessionId + "/main/addrecenter/getDefaultAddress",
                new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), 2, false);
        mCompatible.setWidthAndHeight(R.id.iv_temp,704,513);
        mCompatible.setHeights(new int[]{R.id.v_temp,R.id.v_temp1,R.id.v_temp2}, new int[]{132,40,114});
        compatTextSize(R.id.btn_submit);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_express_undertakes;
    }

    @Override
    public void initView() {
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvExpressCompany = (TextView) findViewById(R.id.tv_express_company);
    }

    @Override
    public void onConnComplete(String response, int what, Object[] obj) {
        switch (what) {
            case 1:
                sendMessage(null, getString(R.string.text_appointment_success), null, 94208);
                onLeftClickListener();
                // Opens OwnActivity jumping to OrderFrag with the service-order title and position
                // 2.
                startActivity(OwnActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class",
                        "s_name", "s_position"}, new Object[]{"key_ultimate_frag_jump", OrderFrag.class, getString(R.string.text_service_order), 2}, false);
                break;
            case 2:
                Map<String,Object> temp = JsonUtils.parseMapWithKeys(response, new String[]{"address"});
                // The assignment inside the call keeps defAddress identical to the text shown, so
                // the equality check on submit holds until another address is picked.
                setText(tvAddress, (defAddress = temp.get("address") + ""));
                break;
            default:
                Map<String, Object> maps = JsonUtils.parseMapWithKeys(response, new String[]{"expresslist"});
                // "expresslist" is parsed a second time as a list of companies, each with its id,
                // name and contact.
                mapList = JsonUtils.parseListWithKeys(maps.get("expresslist"), new String[]{"expressid", "express_name", "contact"});
                expressDatum = new ArrayList<>();
                for (Map<String,Object> temp2 : mapList) {
                    expressDatum.add(temp2.get("express_name").toString());
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ic_add_address:
                // Request code 2651256 must match the one checked in onActivityResult, or the
                // picked address is dropped.
                startFragmentForResult(new MyAddressFrag().setArgument(new String[]{"b_isChoose"},
                        new Object[]{true}), 2651256);
                break;
            case R.id.lin_express_company:
                // This stops the dialog from opening before the company list has loaded, or when
                // it came back empty.
                if (ValueUtils.isListEmpty(expressDatum)) {
                    sendMessage(null, getString(R.string.text_dont_have_express_service), null, 94208);
                    break;
                }
                // Dialog id 1 is built by onCreateDialog from the current expressDatum.
                showDialog(1, null, null);
                break;
            case R.id.btn_submit:
                if (TextUtils.isEmpty(tvExpressCompany.getText().toString())) {
                    sendMessage(null, getString(R.string.text_please_choose_express), null, 94208);
                } else if (TextUtils.isEmpty(tvAddress.getText().toString())) {
                    sendMessage(null, getString(R.string.text_not_have_address_please_add), null, 94208);
                } else {
                    // mCompanyPosition points at the chosen company's entry in mapList. For
                    // example, choosing the second name gives position 1, whose "expressid" is
                    // sent.
                    String expressId = (String) mapList.get(mCompanyPosition).get("expressid");
                    // The comparison is on text. An address picked in MyAddressFrag that happens
                    // to match the default text is sent as the default.
                    if (tvAddress.getText().toString().equals(defAddress)) {
                        openUrl(Globals.Session.sessionId + "/service/express/expressAppoint",
                                new ParamMap(new String[]{"sess_id", "default", "address", "expressid"},
                                        new String[]{getSessId(), "0", tvAddress.getText().toString(), expressId}), 1);
                    } else {
                        openUrl(Globals.Session.sessionId + "/service/express/expressAppoint",
                                new ParamMap(new String[]{"sess_id", "default", "phone", "consigneename", "address", "expressid"},
                                        new String[]{getSessId(), "1", map.get("phone").toString(),
                                                map.get("consigneename").toString(), map.get("address").toString(), expressId}), 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object tag) {
        IosListDialog dialog = new IosListDialog(getActivity());
        for (int i = 0; i < expressDatum.size(); i ++) {
            // Each company name is added in list order, which keeps dialog positions aligned with
            // mapList.
            dialog.addItem(expressDatum.get(i), 0);
        }
        dialog.setOnItemClickListener(this);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for this page's own request code is read. The picked address
        // arrives as JSON in the "data" extra.
        if(resultCode == Activity.RESULT_OK && requestCode==2651256){
             map = JsonUtils.parseMapWithKeys(data.getStringExtra("data"), new String[]{"phone", "address", "consigneename"});
            tvAddress.setText(map.get("address").toString());
        }
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView v, int position, Object tag) {
        // The position is stored for the submit lookup, and the chosen name is shown so the
        // empty-field check on submit passes.
        mCompanyPosition = position;
        tvExpressCompany.setText(v.getText());
    }
}
