/*
 * Shows confirmation of a booked visit, built entirely from the arguments passed in: category
 * name, visit time and message. The back-home button only calls finish.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.solmeza.shgj.R;

import java.util.Map;

public class CheckoutSuccessFrag extends BaseFragment implements View.OnClickListener{
    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_checkout_success);
        // s_cate_name and s_message must be present, since toString is called on them below.
        final Map<String, Object> map = getArgument(new String[]{"s_visit_time", "s_message", "s_cate_name", "s_appointid"});
        setText(new int[]{R.id.tv_cate_name, R.id.tv_time, R.id.tv_leave_message},
                new String[]{map.get("s_cate_name").toString(),
                        DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("s_visit_time")))
                                , "yyyy年MM月dd日 HH:mm")
                        , map.get("s_message").toString()});
        setOnClick(this, R.id.tv_back_home);

        mCompatible.setWidthAndHeight(R.id.iv_temp, 425, 159);
        mCompatible.setHeights(new int[]{R.id.v_temp1, R.id.rl_temp, R.id.rl_temp1, R.id.tv_back_home}
                , new int[]{40, 374, 374, 116});

    }

    @Override
    public int setContentView() {
        return R.layout.lay_checkout_success;
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
