/*
 * Shows one group buy's details with an image carousel, prices and a live countdown, and starts
 * the order flow from there. initEvent requests groupInfo with the s_id argument; that response
 * fills the views, stores id and endTime, and starts run, which ticks once a second until endTime
 * reaches 0. The participate button sends makePayInfo as request 1; its response re-requests
 * groupInfo and replaces this screen with GroupConfirmOrderFrag. onClick and that refresh both use
 * the id stored by an earlier info response.
 */
package com.solmeza.shgj.shopping.groupPurchase;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.view.viewpager.ImageLoopAdapter;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.UserAgreementFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupPurchaseOpenDetailsFrag extends BaseNetFragment implements View.OnClickListener, Runnable {

    private TextView tvGoodsName, tvOldPrice, tvNewPrice, tvGoodsDescribe, tvSignUp, tvTime, tvEndTime, tvParticipate;
    private ViewPagerIndicator vp;

    private String id;
    private long endTime;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle(R.string.text_goods_details);
        setOnFlexibleClickListener();

        // The caller passes s_id, and it is sent here as id; the same id comes back in the
        // response and is stored in the id field.
        String s_id = getArgument(new String[]{"s_id"}).get("s_id").toString();
        openUrl(Globals.Session.sessionId + "/shop/groupbuy/groupInfo", new ParamMap(
                        new String[]{"sess_id", "id"},
                        new String[]{getSessId(), s_id}
        ));
        // Click handling for the participate button and for tv_temp2, which opens the
        // text-and-image details page.
        setOnClick(this, new int[]{R.id.tv_participate_now, R.id.tv_temp2});
        vp.setIndicatorFillColor(getResources().getColor(R.color.c_ff5000));
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        ViewHelper.setHeight(vp, 856);
        mCompatible.setHeights(new int[]{R.id.v_temp, R.id.lin_temp, R.id.lin_temp1}, new int[]{30, 160, 92});
        // The bar stays hidden until onConnComplete handles an info response.
        setViewVisible(R.id.lin_temp, View.GONE);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_group_purchase_details1;
    }

    @Override
    public void initView() {
        tvGoodsName = (TextView) findViewById(R.id.tv_goods_name);
        tvOldPrice = (TextView) findViewById(R.id.tv_old_price);
        tvNewPrice = (TextView) findViewById(R.id.tv_new_price);
        tvGoodsDescribe = (TextView) findViewById(R.id.tv_goods_describe);
        tvSignUp = (TextView) findViewById(R.id.tv_sign_up);
        tvTime = (TextView) findViewById(R.id.tv_time);
        vp = (ViewPagerIndicator) findViewById(R.id.vp);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        tvParticipate = (TextView) findViewById(R.id.tv_participate_now);
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object[] args) {
        // Only the participate button sends request 1, so every other code is handled as a
        // groupInfo response.
        if (requestCode == 1) {
            openUrl(Globals.Session.sessionId + "/shop/groupbuy/groupInfo", new ParamMap(
                            new String[]{"sess_id", "id"
                            },
                            new String[]{getSessId(), id}
            ));
            // The raw makePayInfo response is passed on unparsed as s_result; the groupInfo
            // request just before it refreshes this screen's data.
            replaceFragment(new GroupConfirmOrderFrag().setArgument(new String[]{"s_result"}, new Object[]{result}), true);
        } else {
            setViewVisible(R.id.lin_temp, View.VISIBLE);
            Map<String, Object> map = JsonUtils.parseMapWithKeys(result, new String[]{
                    "id", "title", "o_price", "s_info", "number_price", "register_number", "actual_number", "actual_price", "end_time", "image_url", "img_list", "status", "mystatus", "info"
            });
            // Kept for the participate and details clicks and for the refresh after request 1.
            id = map.get("id").toString();
            setText(new View[]{tvGoodsName, tvOldPrice, tvNewPrice, tvGoodsDescribe, tvSignUp},
                    new Object[]{map.get("title"), map.get("o_price") + getString(R.string.text_money), "¥ " + map.get("actual_price"),
                            map.get("s_info"), getString(R.string.text_f_participate_in, map.get("actual_number"))
                    }
            );

            // img_list is a JSON string array of HTTP image addresses; each one becomes a carousel
            // page, and an empty array gives no pages.
            List<String> list = JsonUtils.parseStringList(map.get("img_list"));
            List<ImageLoopAdapter.ImageItem> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                items.add(new ImageLoopAdapter.ImageItem(list.get(i), ImageLoader.ImageSource.HTTP));
            }
            vp.setEntities(items);

            // Status 2 changes only the label; status 3 also disables the button and forces white
            // text; any other value keeps the layout's default.
            if (map.get("status").equals("2")) {
                tvParticipate.setText(R.string.text_have_participate_in);
            } else if (map.get("status").equals("3")) {
                tvParticipate.setText(R.string.text_you_have_buy);
                setEnable(tvParticipate, false);
                tvParticipate.setTextColor(Color.WHITE);
            }

            // Remaining time in milliseconds until the group buy ends
            endTime = isEmpty(map.get("end_time")) ? 0 : Long.valueOf(String.valueOf(map.get("end_time")));
            // end_time is in seconds and the clock is in milliseconds: if end_time is now plus 100
            // s, endTime becomes 100000. A missing end_time gives a negative value, so the first
            // tick shows the ended state.
            endTime = endTime * 1000 - System.currentTimeMillis();
            // Runs the first tick immediately. Every info response, including the refresh after
            // request 1, replaces the pending tick.
            removeCallback(this);
            postDelay(this, 0);
        }

    }

    @Override
    public boolean isShowProgress(int requestCode) {
        // A progress indicator is shown for every request, both info and makePayInfo.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so that run does not update views after the fragment is
        // destroyed.
        removeCallback(this);
    }

    // Countdown tick, rescheduled every second until the end time is reached
    @Override
    public void run() {
        // This also catches a value that started out negative; ending removes any pending tick, so
        // the loop stops and the participate button disappears.
        if (endTime <= 0) {
            sendMessage(tvEndTime, null, View.GONE, 94209);
            tvTime.setText(R.string.text_group_buy_end);
            tvParticipate.setVisibility(View.GONE);
            removeCallback(this);
        } else {
            // Subtracts a fixed 1000 on each tick rather than rereading the clock: 100000 is
            // shown, then 99000 on the next tick, and the tick after 1000 is shown reaches the end
            // branch.
            tvTime.setText(DateUtils2.formatDuration(endTime));
            postDelay(this, 1000);
            endTime -= 1000;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always reports result 0/RESULT_OK and consumes the key, which makes the calling list
        // reload in its onActivityResult. Other keys keep their normal action.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);
        setResult(0, Activity.RESULT_OK, null);
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_participate_now) {
            // Request code 1 sends the response to the order branch of onConnComplete.
            openUrl(Globals.Session.sessionId + "/user/groupbuyorder/makePayInfo", new ParamMap(
                            new String[]{"sess_id", "id"},
                            new String[]{getSessId(), id}
            ), 1
            );
        } else {
            // keys and values are parallel arrays appended to the page's arguments next to s_title
            // and s_url, carrying the same sess_id and id pair that groupInfo uses.
            Bundle bundle = new Bundle();
            bundle.putStringArray("keys", new String[]{"sess_id", "id"});
            bundle.putStringArray("values", new String[]{getSessId(), id});
            replaceFragment(new UserAgreementFrag().setArgument(new String[]{"s_title", "s_url"},
                            new Object[]{getString(R.string.text_image_text_details), Globals.Session.sessionId + "/shop/groupbuy/getgroupinfo"}
                    ).appendArguments(bundle),
                    true);
        }
    }

}
