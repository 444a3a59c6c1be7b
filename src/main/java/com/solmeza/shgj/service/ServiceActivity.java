/*
 * Declares an activity whose view and data hooks do nothing and whose layout id is 0.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;

import com.solmeza.shgj.common.BaseActivity;

public class ServiceActivity extends BaseActivity {

    @Override
    public void initView() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public int getLayoutId() {
        return 0;
    }
}
