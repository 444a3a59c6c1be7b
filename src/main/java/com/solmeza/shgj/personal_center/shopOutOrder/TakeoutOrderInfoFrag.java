/*
 * Shows one takeout order on two pages, a status timeline and a details page, and turns the status
 * page's single button into a payment, cancel, refund, review or reorder request. Both pages get
 * this fragment's own arguments, so both read the same s_order_id. The order record arrives
 * through updateStatus, which stores it in mOrderData and passes it to page 0 to relabel the
 * button. control and the phone button do nothing until that has happened. Server replies come
 * back to onConnComplete, keyed by the request id given to openUrl.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PayHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerSwitcher;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TakeoutOrderInfoFrag extends BaseNetFragment implements IosAlertDialog.OnIOSClickListener{
    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public View setCustomContentView() {
        setOnFlexibleClickListener();
        getFlexibleBar().getRightView().setTypefaceSelect(Typeface.BOLD);
        setFlexRightText(R.string.text_ic_msg4);
        setFlexRightTextSize(60);
        final String[] titles = new String[]{"订单状态", "订单详情"};
        setFlexTitle(titles[0]);
        final ViewPagerSwitcher switcher = new ViewPagerSwitcher(getActivity());
        switcher.setTitles(titles);
        switcher.setShowSeparators(false);
        switcher.setLineHeight(2);
        switcher.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setFlexTitle((CharSequence) switcher.getTitles().get(position));
            }
        });
        List<Fragment> fragments = new ArrayList<>();
        // Page 0 must stay the status fragment, because updateStatus and onActivityResult fetch it
        // by index and cast it.
        fragments.add(new TakeoutOrderStatusFrag().setArgument(getArguments()));
        fragments.add(new TakeoutOrderDetailsFrag().setArgument(getArguments()));
        switcher.setFragments(fragments, getChildFragmentManager());
        return switcher;
    }

    @Override
    public void initView() {

    }

    @Override
    public void onConnComplete(String data, int dialogId, Object... object) {
        // Request id 0 carries shop_id and goods_list and opens that shop with the goods passed
        // along. Id 1 is the reply to the cancel request. Id 2 is the reply to the payment request
        // sent from control.
        switch (dialogId) {
            case 0:
                Map<String, Object> map = JsonUtils.parseMapWithKeys(data, new String[]{"shop_id", "show_type", "goods_list"});
                replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id", "s_goods_list"}
                        , new Object[]{map.get("shop_id"), map.get("goods_list")}), true);
                break;
            case 1:
                // A successful cancel leaves this screen the same way the bar's left button does.
                onLeftClickListener();
                break;
            case 2:
                map = JsonUtils.parseMapWithKeys(data, new String[]{"data", "pay_type"});
                // pay_type picks the payment SDK; any value other than ALIPAY or WXPAY takes no
                // action.
                switch (map.get("pay_type").toString()) {
                    case "ALIPAY":
                        PayHelper.payByAlipay(getActivity(), map.get("data").toString(), true, new PayHelper.PayCallback() {
                            @Override
                            public void onResult(boolean status) {
                                if(status){
                                    // Only a successful Alipay result calls the inherited
                                    // no-argument openUrl; a failed payment leaves the screen as
                                    // it is.
                                    openUrl();
                                }
                            }
                        });
                        break;
                    case "WXPAY":
                        // Clears PayHelper's static payHandle before starting WeChat pay, with
                        // prepayId parsed out of the nested data value.
                        PayHelper.payHandle = null;
                        PayHelper.payByWechat(getActivity(), JsonUtils.parseMapWithKeys(map.get("data"),new String[]{"prepayId"}));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean isShowProgress(int dialogId) {
        // Every request on this screen shows the progress indicator.
        return true;
    }

    @Override
    public void onRightClickListener() {
        // Dials the order's mobile field once updateStatus has supplied the order.
        if (mOrderData != null)
            CameraUtils.callPhone(getActivity(), mOrderData.get("mobile").toString());
    }

    /**
     * Order record from the last updateStatus call; read by control, the phone button and the
     * cancel confirmation.
     */
    private Map<String, Object> mOrderData;

    /**
     * Chooses the action by order_status and the visible page. Status 0 on page 0 without 货到付款
     * sends the payment request with id 2, and any other status 0 case opens the cancel dialog.
     * Status 1 on page 0 opens the refund screen with request code 20. Status 1 or 2 on page 0
     * with is_comment 0 opens the review screen. Every other case falls to orderAgain.
     */
    public void control() {
        if (mOrderData != null) {
            int currentPosition = ((ViewPagerSwitcher) getContentView()).getCurrentItem();
            switch (mOrderData.get("order_status").toString()) {
                case "0":
                    if (currentPosition == 0 && !mOrderData.get("pay_type").equals("货到付款")) {
                        openUrl(Globals.Session.sessionId + "/user/Myorder/orderPay", new ParamMap(
                                new String[]{"sess_id", "order_list_id"},
                                new String[]{getSessId(), mOrderData.get("order_list_id").toString()}), 2);
                        return;
                    }
                    showDialog(0);
                    return;
                case "1":
                    if (currentPosition == 0) {
                        startFragmentForResult(new ApplyRefundFrag().setArgument(new String[]{"s_id", "i_position"}, new Object[]{mOrderData.get("order_id"), 0}), 20);
                        return;
                    }
                    // falls through to the review check
                case "2":
                    if (currentPosition == 0 && mOrderData.get("is_comment").equals("0")) {
                        replaceFragment(new ReviewGoodsFrag().setArgument(new String[]{"s_order_id"}, new Object[]{mOrderData.get("order_id")}), true);
                        return;
                    }
                    break;
            }
            orderAgain();
        }
    }

    void orderAgain() {
        // Calls the Another endpoint for the order in the s_order_id argument rather than reading
        // mOrderData.
        openUrl(Globals.Session.sessionId + "/user/takeout/Another", new ParamMap(
                new String[]{"sess_id", "order_id"},
                new String[]{getSessId(), getArguments().getString("s_order_id")}));
    }

    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle data, Object paramsHolder) {
        // dialogId is ignored: every dialog created here is the cancel-order confirmation, with
        // this fragment handling its buttons.
        return new IosAlertDialog(getActivity()).setTitle("确定取消订单?").setOnIOSClickListener(this);
    }

    @Override
    public void onIOSClick(View view, Object objects, int position) {
        // Only the positive button sends the delete request, tagged 1 so that its reply closes the
        // screen.
        if (view.getId() == R.id.tv_positive)
            openUrl(Globals.Session.sessionId + "/user/myorder/delete", new ParamMap(
                    new String[]{"sess_id", "order_list_id"},
                    new String[]{getSessId(), mOrderData.get("order_list_id").toString()}), 1);
    }

    public void updateStatus(Map<String, Object> data) {
        // Stored before forwarding, so control acts on the same record the button label came from.
        mOrderData = data;
        ((TakeoutOrderStatusFrag) ((ViewPagerSwitcher) getContentView()).getFragment(0))
                .updateStatus(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the refund screen (code 20) reloads both pages.
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            ViewPagerSwitcher switcher = (ViewPagerSwitcher) getContentView();
            ((BaseNetFragment) switcher.getFragment(0)).openUrl();
            ((BaseNetFragment) switcher.getFragment(1)).openUrl();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back is always consumed. The cancelled result goes to the activity when this is the
            // root fragment, otherwise to the fragment that started it.
            if (isRootFragment())
                setActivityResult(Activity.RESULT_CANCELED, null);
            else
                setResult(Activity.RESULT_CANCELED);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
