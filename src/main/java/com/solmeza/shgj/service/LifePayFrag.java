/*
 * Lets the user pay a water, electricity or gas bill by choosing a payment unit, then a product of
 * that unit, then entering an account number and submitting a bill query. Each openUrl call
 * carries a request number (1 units, 2 pay mode, 3 products, 4 bill query), and onConnComplete
 * uses that number to route the reply. Fetched unit and product lists are cached in fields and
 * shown through dialogs 1 and 2. Choosing a unit stores its id, clears the product state and
 * fetches that unit's pay mode. Submitting needs the unit, product and pay-mode values gathered by
 * these earlier steps.
 */
package com.solmeza.shgj.service;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * description: 缴纳收费
 */

public class LifePayFrag extends BaseNetFragment implements View.OnClickListener {

    /**
     * Null until the first reply to request 1, then kept, so later taps reuse it without
     * refetching. Row order matches dialog 1's item order, so a clicked position indexes this list
     * directly.
     */
    private List<Map<String, Object>> listDepartment;//缴费单位列表
    /**
     * Set to null each time a unit is picked, so the next tap on the product row fetches products
     * for the new unit.
     */
    private List<Map<String, Object>> listPaymentGoods;//缴费项目列表

    /**
     * Null until a unit is picked; the product row checks it before requesting anything, because
     * the product request needs it as corpid.
     */
    private String mPayUnitId;//缴费单位ID
    private String mProductId;//缴费项目ID

    /**
     * Holds a code, not a name: "2" when the unit's pay mode name is 户号, otherwise "1". It is sent
     * as paymodeid and stays null until request 2 replies.
     */
    private String mPayModeName;//当前选择的缴费方式

    @Override
    public void onConnComplete(String result, int reqNo, Object... attachedData) {

        // reqNo is the last argument passed to openUrl, so each case handles the reply to one of
        // the four requests made in this class.
        switch (reqNo) {
            case 1:
                listDepartment = JsonUtils.parseListWithKeys(result, "PayUnitId", "PayUnitName");
                // Request 1 opens dialog 1, which lists the unit names just parsed.
                showDialog(reqNo);
                break;
            case 2:
                //缴费方式为户号时取"2"，否则取"1"
                mPayModeName = ValueUtils.toSafeString(JsonUtils.parseMapWithKeys(result, "PayModeName").get("PayModeName"))
                        .equals("户号") ? "2" : "1";
                break;
            case 3:
                listPaymentGoods = JsonUtils.parseListWithKeys(result, "ProductId", "ProductName");
                // Dialog ids differ from request numbers: the product reply (request 3) opens
                // dialog 2.
                showDialog(2);
                break;
            case 4:
                // The bill-query reply is passed unparsed to the confirm screen under the key
                // s_result.
                replaceFragment(new LifePayConfirmFrag().setArgument(new String[]{"s_result"}, new Object[]{result}), true);
                break;

        }
    }

    @Override
    public boolean isShowProgress(int reqNo) {
        // Returns true for every request number, so a progress indicator shows for all four
        // requests.
        return true;
    }

    @Override
    public int setContentView() {
        return R.layout.lay_life_pay;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        // The 001/002/003 codes set the water, electricity or gas title; any other value leaves
        // the title unset.
        String $s_type = (String) getArgument("s_type").get("s_type");
        switch ($s_type) {
            case "001":
                setFlexTitle("缴纳水费");
                break;
            case "002":
                setFlexTitle("缴纳电费");
                break;
            case "003":
                setFlexTitle("缴纳煤气费");
                break;
        }

        setOnFlexibleClickListener();
        setOnClick(this, R.id.lin_department, R.id.lin_payment, R.id.tv_confirm);
        // The input's parent row and both selector rows get the same height of 138.
        ViewHelper.setHeight((View) findViewById(R.id.et).getParent(), 138);
        mCompatible.setHeight(R.id.lin_department, 138);
        mCompatible.setHeight(R.id.lin_payment, 138);
        compatTextSize(new int[]{R.id.et});

        // Ties the confirm button's enabled state to the unit label, the account input and the
        // product label.
        ButtonEnabler.bindEnabledAll(new TextView[]{
                        (TextView) findViewById(R.id.tv_department),
                        (TextView) findViewById(R.id.et),
                        (TextView) findViewById(R.id.tv_payment_project)},
                findViewById(R.id.tv_confirm));

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.lin_department://缴费单位
                if (listDepartment == null) {
                    // Here s_projectId goes out as the "type" parameter; the same holds for the
                    // pay-mode and product requests.
                    Map<String, Object> $map = getArgument("s_provinceId", "s_cityId", "s_projectId");
                    openUrl(Globals.Session.sessionId + "/service/Wec/recharge_company",
                            new ParamMap(new String[]{"sess_id", "provid", "cityid", "type"},
                                    new String[]{getSessId(),
                                            $map.get("s_provinceId").toString(),
                                            $map.get("s_cityId").toString(),
                                            $map.get("s_projectId").toString()}),
                            1);
                } else showDialog(1);
                break;
            case R.id.lin_payment://缴费项目
                // Without a unit there is no corpid to send, so the user is prompted and nothing
                // is requested.
                if (mPayUnitId == null) {
                    sendMessage(null, "请先选择缴费单位", null, 94208);
                    return;
                }

                // A null list means either no fetch yet or a fetch that a unit change cleared; in
                // both cases the list is fetched for the current mPayUnitId.
                if (listPaymentGoods == null) {

                    Map<String, Object> $map = getArgument("s_provinceId", "s_cityId", "s_projectId");
                    openUrl(Globals.Session.sessionId + "/service/Wec/product_info",
                            new ParamMap(new String[]{"sess_id", "provid", "cityid", "type", "corpid"},
                                    new String[]{getSessId(),
                                            $map.get("s_provinceId").toString(),
                                            $map.get("s_cityId").toString(),
                                            $map.get("s_projectId").toString(),
                                            mPayUnitId}),
                            3);
                } else showDialog(2);

                break;
            case R.id.tv_confirm:

                // Unlike the other requests, this one sends s_type as "type". The unit's displayed
                // name goes as corpname, the product id as cardid, the typed text as account and
                // the request 2 code as paymodeid.
                Map<String, Object> $map = getArgument("s_provinceId", "s_cityId", "s_projectId", "s_type");
                openUrl(Globals.Session.sessionId + "/service/Wec/query_owe",
                        new ParamMap(new String[]{"sess_id", "provid", "cityid", "type", "corpid", "corpname", "cardid", "account", "paymodeid"},
                                new String[]{getSessId(),
                                        $map.get("s_provinceId").toString(),
                                        $map.get("s_cityId").toString(),
                                        $map.get("s_type").toString(),
                                        mPayUnitId,
                                        getTextViewText(R.id.tv_department),
                                        mProductId,
                                        getTextViewText(R.id.et),
                                        mPayModeName}),
                        4);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object bindData) {
        // Items are added in list order, so dialog position n matches list row n; both click
        // listeners rely on this when they index by position.
        List<IosListDialog.Item> list = new ArrayList<>();
        IosListDialog $dialog = new IosListDialog(getActivity());
        switch (id) {
            case 1:
                for (Map<String, Object> $i : listDepartment) {
                    list.add(new IosListDialog.Item($i.get("PayUnitName").toString(), 0));
                }
                $dialog.setOnItemClickListener(new DepartmentItemClickListener());
                break;
            case 2:
                for (Map<String, Object> $i : listPaymentGoods) {
                    list.add(new IosListDialog.Item($i.get("ProductName").toString(), 0));
                }
                $dialog.setOnItemClickListener(new ProductItemClickListener());
                break;
        }
        $dialog.addItems(list);
        return $dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object bindData) {
        // The cached product dialog is refilled from the list fetched for the current unit.
        if (id == 2) {
            List<IosListDialog.Item> list = new ArrayList<>();
            for (Map<String, Object> $i : listPaymentGoods) {
                list.add(new IosListDialog.Item($i.get("ProductName").toString(), 0));
            }
            ((IosListDialog) dialog).clearItems().addItems(list);
        }
    }

    /**
     * Handles a pick in the unit dialog and starts the pay-mode lookup for that unit.
     */
    private class DepartmentItemClickListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(IosListDialog.Item item, TextView textView, int position, Object bindData) {
            // Position indexes listDepartment because dialog 1's items were built from it in the
            // same order.
            mPayUnitId = ValueUtils.toSafeString(listDepartment.get(position).get("PayUnitId"));
            setText(R.id.tv_department, textView.getText());
            // 缴费项目属于缴费单位：换单位后重新获取
            listPaymentGoods = null;
            // Clearing the product id and label keeps a product chosen under the previous unit
            // from being submitted with the new one.
            mProductId = null;
            setText(R.id.tv_payment_project, "");

            // Request 2 only sets mPayModeName when it replies; it opens no dialog.
            Map<String, Object> $map = getArgument("s_provinceId", "s_cityId", "s_projectId");
            openUrl(Globals.Session.sessionId + "/service/Wec/recharge_way",
                    new ParamMap(new String[]{"sess_id", "provid", "cityid", "type", "corpid"},
                            new String[]{getSessId(),
                                    $map.get("s_provinceId").toString(),
                                    $map.get("s_cityId").toString(),
                                    $map.get("s_projectId").toString(),
                                    mPayUnitId}),
                    2);
        }
    }

    private class ProductItemClickListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(IosListDialog.Item item, TextView textView, int position, Object bindData) {
            // Position indexes listPaymentGoods, the same list dialog 2 was filled from, whether
            // it was filled at creation or refilled in onPrepareDialog.
            mProductId = ValueUtils.toSafeString(listPaymentGoods.get(position).get("ProductId"));
            setText(R.id.tv_payment_project, textView.getText());
        }
    }
}
