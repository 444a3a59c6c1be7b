/*
 * Shows the detail page for one second-hand listing, taking every value from the fragment
 * arguments that GoodsBuyFrag or GoodsSellFrag build when a row is clicked. initView sets the
 * title from argument "s" and binds the avatar and picture pager views, and initEvent uses those
 * views. initEvent sizes the layout, switches between the "wanted" layout ("s" is "1") and the
 * "for sale" layout, fills the shared text through Settext, and in sale mode loads the photos into
 * the pager. openUrl posts the listing's "s_id" to the changeCount endpoint. The two buttons call
 * or text the number shown on screen.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.viewpager.ImageLoopAdapter;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;

public class DetailsFrag extends BaseNetFragment implements View.OnClickListener{

    private ViewPagerIndicator vp;
    private ImageView ivImg;

    /**
     * The changeCount reply is ignored here, so nothing on screen depends on the request
     * finishing.
     */
    @Override
    public void onConnComplete(String data, int what,Object... obj) {
    }
    @Override
    public void openUrl() {
        // The "s_id" argument holds the row's "i_id" value, passed by both list fragments, and is
        // sent back here as "i_id".
        openUrl(Globals.Session.sessionId+"/service/Secondhands/changeCount",new ParamMap(new String[]{"sess_id","i_id"},new String[]{getSessId(),getArguments().getString("s_id")}));
    }
    @Override
    public void initEvent(Bundle savedInstanceState) {
        mCompatible.setSize(R.id.iv_img, 118);
        mCompatible.setHeights(new int[]{R.id.iv_picture,R.id.rl_temp},new int[]{730, 168});
        mCompatible.setWidths(new int[]{R.id.lin_call,R.id.lin_sms}, 184);
        setOnClick(this,R.id.lin_call,R.id.lin_sms);
        // Mode "1" comes from GoodsBuyFrag. It hides the photo pager and shows the low-price row
        // and its dividers, which sale listings leave hidden.
        if(getArguments()!=null&&getArguments().getString("s").equals("1")){
            setViewVisible(R.id.iv_picture, View.GONE);
            setViewVisible(R.id.v_1,View.VISIBLE);
            setViewVisible(R.id.v_2,View.VISIBLE);
            setViewVisible(R.id.tv_price,View.VISIBLE);
            setViewVisible(R.id.tv_1,View.VISIBLE);
            setText(R.id.tv_price_money,"价格范围");
            setText(R.id.tv_area,"区        域");
            setText(R.id.tv_m_describe,"描         述");
            // Settext runs in both branches, after the labels are set, so every text view is
            // filled whichever mode is shown.
            Settext();
        }else{
            setViewVisible(R.id.iv_picture, View.VISIBLE);
            setViewVisible(R.id.v_1,View.GONE);
            setViewVisible(R.id.v_2,View.GONE);
            setViewVisible(R.id.tv_price,View.GONE);
            setViewVisible(R.id.tv_1, View.GONE);
            setText(R.id.tv_price_money,"出售");
            setText(R.id.tv_area,"区域");
            setText(R.id.tv_m_describe,"物品描述");
            Settext();
            vp.start();
            // "s_photo" is the raw JSON string from the sale row's "photo" field. Each entry
            // becomes one pager item loaded over HTTP, so two entries give a two-page loop.
            List<String> tmp = JsonUtils.parseStringList(getArguments().getString("s_photo"));
            List<ImageLoopAdapter.ImageItem> tmpAd = new ArrayList<>();
            for(int i=0;i<tmp.size();i++){
                tmpAd.add(new ImageLoopAdapter.ImageItem(tmp.get(i), ImageLoader.ImageSource.HTTP));
            }

            vp.setEntities(tmpAd);
        }
        super.initEvent(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager is refreshed on every resume, even in mode "1" where it is hidden.
        vp.refreshAutoScroll();
    }

    /**
     * Fills the shared fields straight from the arguments. In sale mode "s_low_price" is not
     * passed, but tv_price is hidden in that mode anyway.
     */
    protected void Settext(){
        setText(R.id.tv_title,getArguments().getString("s_title"));
        // "s_update_time" must be a numeric string of seconds. Long.valueOf throws on anything
        // else, and formatSeconds then renders it as date and minutes.
        setText(R.id.tv_time, DateUtils2.formatSeconds(Long.valueOf(getArguments().getString("s_update_time")), "yyyy-MM-dd HH:mm"));
        setText(R.id.tv_price, getArguments().getString("s_low_price"));
        setText(R.id.tv_money, getArguments().getString("s_price") + "元");
        setText(R.id.tv_address, getArguments().getString("s_location"));
        setText(R.id.tv_describe,getArguments().getString("s_info") );
        setText(R.id.tv_name,getArguments().getString("s_name") );
        setText(R.id.tv_mobile,getArguments().getString("s_mobile") );
        ImageLoader.display(getArguments().getString("s_head"), ivImg, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);

    }
    @Override
    public int setContentView() {
        return R.layout.lay_buy_details;
    }
    @Override
    public void initView() {
        // Only "2" selects the goods title; any other value gets the wanted title.
        if(getArguments().getString("s").equals("2")){//2 物品
            setFlexTitle("物品详情");
        }else{//1 求购
            setFlexTitle("求购详情");
        }
        setOnFlexibleClickListener();
        ivImg=(ImageView)findViewById(R.id.iv_img);
        vp=(ViewPagerIndicator)findViewById(R.id.iv_picture);
    }
    @Override
    public void onClick(View v) {
        // The number comes from tv_mobile's displayed text, which Settext filled from "s_mobile".
        // Both actions therefore use whatever that view currently shows.
        String mobile = ((TextView) findViewById(R.id.tv_mobile)).getText().toString();
        switch (v.getId()) {
            case R.id.lin_call:      //call
                CameraUtils.callPhone(getActivity(), mobile);

                break;
            case R.id.lin_sms:      //message
                CameraUtils.sendSms(getActivity(), mobile);
                break;
            default:
                break;
        }
    }
}
