/*
 * Only inflates lay_life_pay_confirm. Its network-reply, click and view-setup callbacks are all
 * empty, so nothing is bound or handled.
 */
package com.solmeza.shgj.service;

import android.view.View;

import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.solmeza.shgj.R;

public class LifePayConfirmFrag extends BaseNetFragment implements View.OnClickListener {
    @Override
    public int setContentView() {
        return R.layout.lay_life_pay_confirm;
    }

    @Override
    public void initView() {
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object... requestParams) {
    }

    @Override
    public void onClick(View view) {
    }

}
