/*
 * Shows one house listing entirely from arguments set by HouseDataFrag. initEvent sizes the views,
 * fills an image pager from the photo list, maps the type code to a label and price format, and
 * writes the remaining fields into text views. openUrl sends the listing's id to the changeCount
 * service, and its reply is ignored. The call and SMS buttons read the number back from the
 * displayed phone field. Tapping a pager image opens DisplayImageActivity with the URL list, which
 * is kept as the pager's tag.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.viewpager.ImageLoopAdapter;
import com.bellebex.ultimatefram.view.viewpager.OnPageItemClickListener;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields; all state lives in the bound views and in the arguments.
 */
public class HouseRentDetailFrag extends BaseNetFragment implements View.OnClickListener,
        OnPageItemClickListener {
    @Override
    public int setContentView() {
        return R.layout.lay_houserent_details;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle(R.string.text_housing_details);
        setOnFlexibleClickListener();
        // Sizes go through mCompatible and are applied before any content is bound: portrait 118,
        // pager height 730, rl_temp height 168, and the call and SMS buttons each 184 wide.
        mCompatible.setSize(R.id.iv_portrait, 118);
        mCompatible.setHeights(new int[]{
                        R.id.vp,
                        R.id.rl_temp
                },
                new int[]{
                        730,
                        168
                });
        mCompatible.setWidths(new int[]{
                        R.id.lin_call,
                        R.id.lin_sms
                }, 184
        );
        ViewPagerIndicator mViewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.vp);
        // s_id is not requested here; openUrl reads it directly from getArguments().
        Map<String, Object> map = getArgument(new String[]
                {"s_type", "s_landlord", "s_mobile", "s_title", "s_photo", "s_apartment",
                        "s_rent", "s_area", "s_description", "s_floors", "s_decoration",
                        "l_create_time","s_head"});
        // The pager is filled only when a photo value is present. The same URL list is stored as
        // the pager's tag so onPageItemClick can read it back from its parent view.
        if (!ValueUtils.isAnyEmpty(map.get("s_photo"))) {
            List<ImageLoopAdapter.ImageItem> entities = new ArrayList<>();
            List<String> imgs = JsonUtils.parseStringList(map.get("s_photo"));
            for (String img : imgs) {
                entities.add(new ImageLoopAdapter.ImageItem(img, ImageLoader.ImageSource.HTTP));
            }
            mViewPagerIndicator.setOnPageClickListener(this).setEntities(entities);
            mViewPagerIndicator.setTag(imgs);
        }
        // sell_type first holds the type code and is then replaced by its label. Example: type "2"
        // with rent 800 gives the joint-rent label, "800元/月" and the caption "租金:". A code outside
        // 1 to 3 leaves s_rent null.
        String sell_type=map.get("s_type").toString(),s_rent=null;
        switch (sell_type){
            case "1":
                sell_type=getString(R.string.text_full_rent);
                s_rent=map.get("s_rent").toString()+"元/月";
                setText(R.id.tv_sell_type,"租金:");
                break;
            case "2":
                sell_type=getString(R.string.text_joint_rent);
                s_rent=map.get("s_rent").toString()+"元/月";
                setText(R.id.tv_sell_type, "租金:");
                break;
            case "3":
                sell_type=getString(R.string.text_sell_house);
                s_rent=map.get("s_rent").toString()+"万";
                setText(R.id.tv_sell_type, "售价:");
                break;
        }
        Map<String,Object> apartment= JsonUtils.parseMapWithKeys(map.get("s_apartment"),new String[]{"room","hall","bathroom"});
        // The id array and the text array pair up by index, so adding a field means adding an
        // entry at the same position in both. An empty description falls back to "暂无描述".
        setText(new int[]{
                        R.id.tv_apply_type,
                        R.id.tv_house_title,
                        R.id.tv_rent,
                        R.id.tv_decorate,
                        R.id.tv_area,
                        R.id.tv_house_type,
                        R.id.tv_floor,
                        R.id.tv_describe,
                        R.id.tv_nickname,
                        R.id.tv_phone_num},
                new String[]{
                        sell_type,
                        map.get("s_title").toString(),
                        s_rent,
                        map.get("s_decoration").toString(),
                        map.get("s_area") + "平",
                        apartment.get("room").toString()+ getString(R.string.text_room)+apartment.get("hall").toString()
                                +getString(R.string.text_hall)+apartment.get("bathroom").toString()+getString(R.string.text_rest) ,
                        ValueUtils.toSafeString(map.get("s_floors")),
                        isEmpty(map.get("s_description")) ? "暂无描述" :map.get("s_description").toString(),
                        map.get("s_landlord").toString(),
                        map.get("s_mobile").toString()});
        // The create time arrives under an l_ key and is cast to Long seconds before it is
        // formatted to the minute.
        setText(


                R.id.tv_date,
                getString(R.string.text_f_time_for_release,
                        DateUtils2.formatSeconds((Long) map.get("l_create_time"), "yyyy年MM月dd日 HH:mm")));

        setOnClick(this, R.id.lin_call, R.id.lin_sms);
        ImageLoader.displayNoListener(map.get("s_head"),(ImageView)findViewById(R.id.iv_portrait),ImageLoader.ImageSource.HTTP);
        // The superclass initEvent runs only after every view has been bound.
        super.initEvent(savedInstanceState);
    }

    /**
     * Posts the session id and s_id, the i_id of the tapped row, to the changeCount service.
     */
    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/service/rentalhouse/changeCount",
                new ParamMap(
                        new String[]{
                                "sess_id",
                                "i_id"
                        },
                        new String[]{
                                getSessId(),
                                getArguments().getString("s_id")
                        }
                )
        );
    }

    /**
     * The changeCount reply is not used.
     */
    @Override
    public void onConnComplete(String result, int requestCode, Object... requestParams) {

    }

    @Override
    public void onClick(View view) {
        // The number comes from the phone view that was filled from s_mobile, so both actions use
        // whatever number is displayed.
        String str_phone = ((TextView) findViewById(R.id.tv_phone_num)).getText().toString();
        switch (view.getId()) {
            case R.id.lin_call:// 点击电话
                CameraUtils.callPhone(getActivity(), str_phone);
                break;
            case R.id.lin_sms:// 点击短信
                CameraUtils.sendSms(getActivity(), str_phone);
                break;
        }
    }

    @Override
    public void onPageItemClick(int position, View view, ViewGroup parent) {
        // The URL list is the one stored as the pager's tag in initEvent. The viewer also gets the
        // tapped position and the ordinal of the HTTP image source.
        List<String> urlList = (List<String>) parent.getTag();
        startActivity(DisplayImageActivity.class, new String[]{
                        "i_load_type",
                        "s_data_type",
                        "i_position",
                        "c_data"},
                new Object[]{
                        ImageLoader.ImageSource.HTTP.ordinal(),
                        "data_list",
                        position,
                        urlList
                }, false);
    }
}
