/*
 * Shows a group-buy item that has not started yet and lets the user sign up or cancel. initEvent
 * loads the details (default request), which fill in the images, text, price tiers, progress bar
 * and the user's sign-up state. The sign-up button sends a cancel (request 1) or a register
 * (request 2), depending on myStatus. Each reply flips myStatus and the button text. Back, from
 * either the title bar or the key, returns RESULT_OK to the caller.
 */
package com.solmeza.shgj.shopping.groupPurchase;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.viewpager.ImageLoopAdapter;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.UserAgreementFrag;
import com.solmeza.shgj.view.HalvesView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 团购未开始详情
 */

public class GroupPurchaseNotDetailsFrag extends BaseNetFragment implements View.OnClickListener {
    private TextView tvGoodsName;
    private TextView tvGoodsDescribe;
    private TextView tvPeopleSignUp;
    private TextView tvSignUp;
    private HalvesView halves;
    /**
     * Group id taken from the details reply, and sent with sign-up, cancel and the details page.
     * It is null until the details arrive.
     */
    private String id;
    private ViewPagerIndicator vp;
    private Object myStatus;//0 为未报名，1为已报名
    private ProgressBar proBar;


    @Override
    public int setContentView() {
        return R.layout.lay_group_purchase_details;
    }

    @Override
    public void initView() {
        tvGoodsName = (TextView) findViewById(R.id.tv_goods_name);
        tvGoodsDescribe = (TextView) findViewById(R.id.tv_goods_describe);
        tvPeopleSignUp = (TextView) findViewById(R.id.tv_people_sign_up);
        halves = (HalvesView) findViewById(R.id.halves);
        tvSignUp = (TextView) findViewById(R.id.tv_sign_up);
        vp = (ViewPagerIndicator) findViewById(R.id.vp);
        proBar = (ProgressBar) findViewById(R.id.pro_bar);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle(R.string.text_goods_details);
        setOnFlexibleClickListener();
        // The group id from the arguments is used only for the first details request. Later
        // requests use the id field from the reply.
        String temp = getArgument(new String[]{"s_id"}).get("s_id").toString();
        setOnClick(this, new int[]{R.id.tv_sign_up, R.id.tv_temp1});
        vp.setIndicatorFillColor(getResources().getColor(R.color.c_ff5000));
        openUrl(Globals.Session.sessionId + "/shop/groupbuy/groupInfo", new ParamMap(new String[]{"sess_id", "id"}, new String[]{getSessId(), temp}));

        ViewHelper.setHeights(new View[]{vp, tvSignUp}, new int[]{856, 160});
        mCompatible.setHeights(new int[]{R.id.v_temp}, new int[]{30});
    }

    @Override
    public void onConnComplete(String json, int method, Object... Ids) {
        switch (method) {
            // A cancel succeeded, so the user is not signed up now.
            case 1:

                myStatus = "0";
                tvSignUp.setText(R.string.text_sign_up_first);
                break;
            case 2:
                myStatus = "1";
                tvSignUp.setText(R.string.text_cancel_sign_up);
                break;
            default:
                Map<String, Object> map = JsonUtils.parseMapWithKeys(json, new String[]{"id", "title", "o_price", "s_info", "number_price",
                        "register_number", "actual_number", "actual_price", "end_time", "image_url", "img_list", "status", "mystatus", "nowPrice", "info"});
                id = map.get("id").toString();
                List<String> imgs = JsonUtils.parseStringList(map.get("img_list"));
                List<ImageLoopAdapter.ImageItem> entities = new ArrayList<>();
                for (int i = 0; i < imgs.size(); i++) {
                    entities.add(new ImageLoopAdapter.ImageItem(imgs.get(i), ImageLoader.ImageSource.HTTP));
                }
                vp.setEntities(entities);
                setText(new View[]{tvGoodsName, tvGoodsDescribe, tvPeopleSignUp}, map.get("title"), map.get("s_info")
                        , getString(R.string.text_f_people_sign_up, map.get("register_number")));
                float currentPrice = Float.valueOf(isEmpty(map.get("nowPrice")) ? "0.0" : map.get("nowPrice").toString());
                myStatus = map.get("mystatus");
                // The button starts with the layout's text. It changes only when the user is
                // already signed up.
                if (myStatus.equals("1"))
                    tvSignUp.setText(R.string.text_cancel_sign_up);
                float start = 0;
                float end = 0;
                List<Map<String, Object>> prices = JsonUtils.parseListWithKeys(map.get("number_price"), new String[]{"price"});
                for (int i = 0; i < prices.size(); i++) {
                    // The first tier is the start price and the last tier is the end price. Every
                    // tier also becomes a label in the HalvesView. With a single tier, end stays
                    // 0.
                    String temp = ValueUtils.toSafeString(prices.get(i).get("price"));
                    if (i == 0)
                        start = Float.valueOf(temp);
                    else if (i == prices.size() - 1)
                        end = Float.valueOf(temp);
                    View item = halves.createPriceItem(temp, i, prices.size());
                    halves.addView(item);
                }
                // The progress is (start - current) / (start - end) * 90. For example, start 100,
                // end 60 and current 80 give 20 / 40 * 90 = 45. The check skips equal tiers, which
                // would divide by zero.
                if (start > end) {
                    proBar.setProgress((int) ((start - currentPrice) / (start - end) * 90));
                }

                break;
        }
    }


    @Override
    public void onLeftClickListener() {
        setResult(0, Activity.RESULT_OK, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key and the title-bar back both call setResult(0, Activity.RESULT_OK, null). Returning true
        // consumes the back key; other keys keep their normal action.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);
        setResult(0, Activity.RESULT_OK, null);
        return true;
    }

    @Override
    public boolean isShowProgress(int method) {
        // Requests 1 and 2 always show a progress indicator, and other requests follow the parent
        // class.
        return method == 1 || method == 2 || super.isShowProgress(method);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_sign_up)
            if (myStatus == null) {
                sendMessage(null, "正在获取数据,请稍后!", null, 94208);
            } else if (myStatus.equals("1"))//取消报名请求
            {
                openUrl(Globals.Session.sessionId + "/user/groupbuyorder/deleteGroup", new ParamMap(new String[]{"sess_id", "group_id", "type"}, new String[]{getSessId(), id, "cancel"}), 1);
            } else {//报名请求
                openUrl(Globals.Session.sessionId + "/shop/groupbuy/register", new ParamMap(new String[]{"sess_id", "group_id"}, new String[]{getSessId(), id}), 2);
            }
        else {
            Bundle b = new Bundle();
            b.putStringArray("keys", new String[]{"sess_id", "id"});
            b.putStringArray("values", new String[]{getSessId(), id});
            replaceFragment(
                    new UserAgreementFrag().setArgument(new String[]{"s_title", "s_url"},
                            getString(R.string.text_image_text_details), Globals.Session.sessionId + "/shop/groupbuy/getgroupinfo").appendArguments(b), true);

        }
    }


}
