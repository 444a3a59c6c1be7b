/*
 * Hosts the login screen: it supplies no layout id of its own and adds a LoginFrag, which does all
 * the work, during data initialization.
 */
package com.solmeza.shgj.loginRegister;

import android.os.Bundle;

import com.solmeza.shgj.common.BaseActivity;

public class LoginActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData(Bundle parms) {
        addFragment(new LoginFrag());
    }
}
