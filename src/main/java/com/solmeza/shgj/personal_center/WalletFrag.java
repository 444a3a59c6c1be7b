/*
 * Shows the wallet balance fetched from "/user/wallet/index". A missing balance or a connection
 * error displays 0. The card row opens RechargeableCardFrag for a result, and the recharge button
 * and the bill-detail text replace this screen with RechargeFrag and CarefulFrag.
 */
package com.solmeza.shgj.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 * 我的钱包
 */
public class WalletFrag extends BaseNetFragment implements View.OnClickListener {
    @Override
    public int setContentView() {
        return R.layout.lay_my_wallet;
    }

    @Override
    public void initView() {
        setFlexTitle("我的钱包");
        setOnFlexibleClickListener();
        setFlexRightText("账单明细");
    }

    @Override
    public void initEvent(Bundle saveInstanceState) {
        super.initEvent(saveInstanceState);
        mCompatible.setHeight(R.id.lin_red_picket, 148);
        mCompatible.setHeight(R.id.lin_balance, 220);
        mCompatible.setWidthAndHeight(R.id.tv_recharge, 170, 78);
        mCompatible.setSizes(new int[]{R.id.iv_wallet, R.id.iv_rechargeable_card}, new int[]{50, 50});
        setOnClick(this, new int[]{R.id.lin_red_picket, R.id.tv_recharge});
    }

    @Override
    public void onConnError(String method, int requestCode, Object... obj) {
        // On a failed request the balance reads 0 rather than keeping the layout's text.
        setText(R.id.tv_money_num, "0");
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/user/wallet/index",new ParamMap(new String[]{"sess_id"},
                new String[]{getSessId()}));
    }

    @Override
    public void onConnComplete(String method, int requestCode, Object... obj) {
        Map<String, Object> map = JsonUtils.parseMapWithKeys(method, new String[]{"user_id", "balance"});
        // An empty or absent "balance" is shown as 0, so for example {"balance":""} displays 0.
        setText(R.id.tv_money_num, isEmpty(map.get("balance")) ? 0 : map.get("balance"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lin_red_picket:
                // Started for a result with request code 1, so onActivityResult can reload the
                // balance after a card recharge. RechargeFrag is opened by replacement and gets no
                // such callback here.
                startFragmentForResult(new RechargeableCardFrag(), 1);
                break;
            case R.id.tv_recharge:
                replaceFragment(new RechargeFrag(), true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is the result RechargeableCardFrag sets after a successful recharge; it reloads the
        // balance whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            openUrl();
        }
    }

    @Override
    public void onRightClickListener() {
        replaceFragment(new CarefulFrag(), true);
    }
}
