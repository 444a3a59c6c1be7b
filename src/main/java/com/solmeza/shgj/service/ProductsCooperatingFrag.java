/*
 * Shows a cooperation contact page with two phone numbers and a web address, each taken from the
 * text shown in the layout. Tapping a number dials it through CameraUtils.callPhone, and tapping
 * the address opens it in a browser.
 */
package com.solmeza.shgj.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.solmeza.shgj.R;

public class ProductsCooperatingFrag extends BaseFragment implements View.OnClickListener {

    private TextView tvSpecialPlane, tvPhone, tvHttp;

    @Override
    public int setContentView() {
        return R.layout.lay_cooperation;
    }

    @Override
    public void initView() {
        tvSpecialPlane = (TextView) findViewById(R.id.tv_special_plane);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvHttp = (TextView) findViewById(R.id.tv_http);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle("产品合作");
        setOnFlexibleClickListener();

        setOnClick(this, new int[]{R.id.tv_special_plane, R.id.tv_phone, R.id.tv_http});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_special_plane:
                CameraUtils.callPhone(getActivity(), tvSpecialPlane.getText().toString());
                break;
            case R.id.tv_phone:
                CameraUtils.callPhone(getActivity(), tvPhone.getText().toString());
                break;
            case R.id.tv_http:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://" + tvHttp.getText().toString()));
                startActivity(intent);
                break;
        }
    }
}
