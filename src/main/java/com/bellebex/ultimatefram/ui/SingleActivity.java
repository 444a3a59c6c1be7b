/*
 * Adds nothing to UltimateActivity: layout id 0 and empty view and data setup leave everything to
 * the base class.
 */
package com.bellebex.ultimatefram.ui;

import android.os.Bundle;

/**
 * 单一模式下Activity
 */
public class SingleActivity extends UltimateActivity {

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }
}
