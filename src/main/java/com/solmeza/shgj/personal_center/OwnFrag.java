/*
 * Personal center page: loads the user's profile summary, shows counts, points, wallet and sign-in
 * state, and routes each row tap to a child screen hosted by OwnActivity. Three network calls
 * share onConnComplete and onConnError and are told apart by request code. Code 2 loads the
 * summary and runs on first show, on pull-to-refresh and on some returning results; code 1 posts a
 * daily sign-in; code 5 fetches customer-service lines for a pick-and-dial dialog. State from the
 * summary feeds later actions: regInfo drives the sign-in button and its request, and the share
 * map stored as a view tag feeds the share dialog.
 */
package com.solmeza.shgj.personal_center;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.listview.CompatPtrFrame;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.personal_center.shopOutOrder.TakeoutOrderFrag;
import com.solmeza.shgj.view.ShareDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OwnFrag extends BaseNetFragment implements View.OnClickListener, IosListDialog.OnItemClickListener, OnRefreshListener {

    /**
     * Avatar view; shows the profile photo after a summary load.
     */
    private ImageView ivPortrait;
    /**
     * Sign-in record from the last summary load (is_today, total, continuous, last_time); empty
     * until the first load succeeds, which onClick checks before signing in.
     */
    private Map<String, Object> regInfo;
    /**
     * Pull-to-refresh container; its refresh is finished in both the success and error paths of
     * request 2.
     */
    private CompatPtrFrame ptrRefresh;
    /**
     * Hotline entries parsed from request 5, each with "text" and "tel"; the dialog items and the
     * dial action both index into this list.
     */
    private List<Map<String, Object>> mapList;

    @Override
    public int setContentView() {
        return R.layout.lay_own;
    }

    @Override
    public void initView() {
        //在此处获取控件
        ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
        ptrRefresh = (CompatPtrFrame) findViewById(R.id.ptr_refresh);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {

        // Left text is cleared and onLeftClickListener below is empty, so the left button does
        // nothing on this page.
        setFlexLeftText(null);
        setFlexTitle(R.string.text_person_center);
        setOnFlexibleClickListener();
        // The right button opens sharing; see onRightClickListener.
        setFlexRightText(R.string.text_share_send);
        // Every id listed here routes to onClick; a view left out of this list never reaches its
        // switch case.
        setOnClick(this
                , R.id.lin_money
                , R.id.lin_my_release
                , R.id.lin_my_data
                , R.id.lin_conversion_code
                , R.id.lin_collect
                , R.id.lin_ordinary_order
                , R.id.lin_delivery_order
                , R.id.lin_group_purchase_order
                , R.id.lin_service_order
                , R.id.lin_zone_mgr
                , R.id.lin_about_us
                , R.id.lin_integral_order
                , R.id.lin_red_picket
                , R.id.lin_coupons
                , R.id.tv_sign_in
                , R.id.lin_service_phone
                , R.id.lin_questionnaire_survey
                , R.id.lin_complaints_proposals
        );

        // Applies the same height value, 150, to each listed row through the compatibility helper.
        mCompatible.setHeights(new int[]{
                R.id.lin_my_release
                , R.id.lin_ordinary_order
                , R.id.lin_delivery_order
                , R.id.lin_group_purchase_order
                , R.id.lin_service_order
                , R.id.lin_zone_mgr
                , R.id.lin_about_us
                , R.id.lin_integral_order
                , R.id.lin_red_picket
                , R.id.lin_coupons
                , R.id.lin_service_phone
                , R.id.lin_questionnaire_survey
                , R.id.lin_complaints_proposals
        }, 150);

        // The arrays pair by index: lin_my_data gets 254 and lin_temp gets 202.
        mCompatible.setHeights(new int[]{R.id.lin_my_data, R.id.lin_temp}, new int[]{254, 202});
        // The three icons each get the size value 120.
        mCompatible.setSizes(new int[]{
                R.id.iv_collect
                , R.id.iv_conversion_code
                , R.id.iv_money
        }, new int[]{120, 120, 120});

        ptrRefresh.addOnRefreshListener(this);

        // First load of the summary as soon as the page is set up.
        refreshData();
    }

    /**
     * Requests the summary under request code 2. The response lands in the final else branch of
     * onConnComplete and a failure in onConnError's code 2 branch. It is called on first show, on
     * pull-to-refresh and after results 34, 50 and 51.
     */
    public void refreshData() {
        openUrl(Globals.Session.sessionId + "/user/index/index", new ParamMap(
                        new String[]{"sess_id"}
                        , new String[]{getSessId()}
                )
                , 2);
    }

    @Override
    public void onLeftClickListener() {

    }

    @Override
    public void onRightClickListener() {
        // The tag holds the share map saved from the summary response by setViewTag at the end of
        // onConnComplete. Null means no summary has loaded yet, so a notice is shown instead of
        // the dialog.
        if (getFlexibleBar().getTag() == null) {
            sendMessage(null, "正在获取数据,请稍后...", null, 94208);
        } else
            showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object opt) {
        Dialog dialog;
        // Dialog 1 is a share dialog filled from the stored map's title, content, url and image;
        // each must be present because toString is called on it.
        if (id == 1) {
            Map<String, Object> mapInfo = (Map<String, Object>) getFlexibleBar().getTag();
            dialog = new ShareDialog(getActivity()
                    , mapInfo.get("title").toString()
                    , mapInfo.get("content").toString()
                    , mapInfo.get("url").toString()
                    , mapInfo.get("image").toString()
            );
        } else if (id == 5) {
            // Dialog 5 is built from mDatum when first created; later showings are refreshed in
            // onPrepareDialog.
            IosListDialog dlg = new IosListDialog(getActivity());
            for (int i = 0; i < mDatum.size(); ++i)
                dlg.addItem(mDatum.get(i), 0);
            dlg.setOnItemClickListener(this);
            dialog = dlg;
        } else
            dialog = super.onCreateDialog(id, args, opt);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object opt) {
        // Rebuilds the hotline items from mapList on every showing, so a repeated request 5 shows
        // the new entries. The items keep mapList's order, which onIOSItemClick relies on for
        // positions.
        if (id == 5) {
            IosListDialog dlg = (IosListDialog) dialog;
            dlg.clearItems();
            List<IosListDialog.Item> items = new ArrayList();
            for (Map<String, Object> map : mapList) {
                items.add(new IosListDialog.Item(map.get("text").toString(), 0));
            }
            dlg.addItems(items);
        }
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object[] objs) {
        // Request 1: sign-in succeeded, and result is the number of points gained.
        if (requestCode == 1) {
            // Switches the button to its signed-in state and disables it so the user cannot sign
            // in twice.
            setText(R.id.tv_sign_in, getString(R.string.text_signin));
            setEnable(R.id.tv_sign_in, false);
            setText(R.id.tv_integral_add, "+" + result);
            setViewVisible(R.id.tv_integral_add, View.VISIBLE);

            // The label floats up 100 px and fades from opaque to transparent over 1200 ms, with
            // both parts sharing one accelerate-decelerate interpolator. The listener hides the
            // label at the end.
            AnimationSet animationSet = new AnimationSet(true);
            findViewById(R.id.tv_integral_add).setAnimation(animationSet);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -100);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);

            translateAnimation.setDuration(1200);
            alphaAnimation.setDuration(1200);

            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setAnimationListener(new IntegralAnimEndListener());
            animationSet.startNow();

            // Adds the gained points to the shown total, so a shown "40" and result "5" gives
            // "45"; an empty result adds 0. The shown text must parse as an int.
            Integer integral = Integer.valueOf(TextViewUtils.getText(findViewById(R.id.tv_integral_num)).toString());
            setText(R.id.tv_integral_num, String.valueOf((!isEmpty(result) ? Integer.valueOf(result) : 0) + integral));

        } else if (requestCode == 5) {
            // Request 5: each entry keeps its text and tel, while mDatum holds just the texts for
            // building the dialog.
            mapList = JsonUtils.parseListWithKeys(result, "text", "tel");
            mDatum = new ArrayList();
            for (Map<String, Object> map : mapList) {
                mDatum.add(map.get("text").toString());
            }
            // Must run after mapList and mDatum are set, since both dialog callbacks read them.
            showDialog(5, null, null);
        } else {
            // Any other request code, in practice 2 from refreshData, carries the summary; the
            // pull-to-refresh indicator is stopped first.
            ptrRefresh.finishRefresh();

            Map<String, Object> retInfo = JsonUtils.parseMapWithKeys(result, "userInfo", "collect_number", "cdkey_number"
                    , "zone_name", "regInfo", "share", "user_wallet");
            // userInfo is nested inside the summary and is parsed separately.
            Map<String, Object> userInfo = JsonUtils.parseMapWithKeys(retInfo.get("userInfo"), "nickname", "photo", "sex", "age", "my_integral");

            // Ids and values pair by index, so tv_integral_num gets my_integral, which the sign-in
            // path later reads back as an int.
            setText(new int[]{
                            R.id.tv_conversion_num
                            , R.id.tv_collect_num
                            , R.id.tv_current_zone
                            , R.id.tv_nickname
                            , R.id.tv_age
                            , R.id.tv_integral_num
                            , R.id.tv_money
                    }, new Object[]{
                            retInfo.get("cdkey_number")
                            , retInfo.get("collect_number")
                            , retInfo.get("zone_name")
                            , userInfo.get("nickname")
                            , userInfo.get("age")
                            , userInfo.get("my_integral")
                            , retInfo.get("user_wallet")
                    }
            );

            ImageLoader.display(userInfo.get("photo"), ivPortrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_100);

            // Sex code "0" shows the secret text, "2" the woman text, and any other value the man
            // text.
            if (userInfo.get("sex").equals("0"))
                setText(R.id.tv_sex, getString(R.string.text_secret));
            else if (userInfo.get("sex").equals("2"))
                setText(R.id.tv_sex, getString(R.string.text_ic_woman));
            else
                setText(R.id.tv_sex, getString(R.string.text_ic_man));


            // Kept in a field for the sign-in click handler.
            regInfo = JsonUtils.parseMapWithKeys(retInfo.get("regInfo"), "is_today", "total", "continuous", "last_time");

            // "1" means the user already signed in today, so the button is disabled; any other
            // value enables it.
            if (regInfo.get("is_today").equals("1")) {
                setText(R.id.tv_sign_in, getString(R.string.text_signin));
                setEnable(R.id.tv_sign_in, false);
            } else {
                setText(R.id.tv_sign_in, getString(R.string.text_unSignin));
                setEnable(R.id.tv_sign_in, true);
            }

            Map<String, Object> share = JsonUtils.parseMapWithKeys(retInfo.get("share"), "id", "title", "content", "image", "url");

            // Stores the share data as the tag that onRightClickListener checks.
            setViewTag(R.id.flexible, share);
        }
    }

    @Override
    public void onConnError(String result, int requestCode, Object[] objs) {
        // Only summary and hotline failures are handled here; a failed sign-in (request 1) leaves
        // the view unchanged.
        if (requestCode == 2) {
            // Ends pull-to-refresh so the indicator does not stay visible after a failed summary
            // load.
            ptrRefresh.finishRefresh();
            ImageLoader.display("error", ivPortrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        } else if (requestCode == 5) {
            // With no hotline data a notice is shown and no dialog opens.
            sendMessage(null, "暂无客服", null, 94208);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each case opens OwnActivity with extras that pair by index: "what_ultimate_key" set
            // to "key_ultimate_frag_jump" and "ultimate_jump_class" set to the fragment class to
            // show.
            case R.id.lin_red_picket:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , MyRedPicketFrag.class
                        }
                        , false
                );
                break;
            case R.id.lin_my_data:
                // Opened for result 34; a RESULT_OK return reloads the summary.
                startActivityForResult(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , MyDataFrag.class
                        }
                        , 34
                );
                break;
            case R.id.tv_sign_in:
                // No summary has loaded yet, so there is no sign-in record to send.
                if (ValueUtils.isMapEmpty(regInfo)) {
                    sendMessage(null, getString(R.string.text_please_try_again_later), null, 94208);
                    break;
                }

                // Already signed in today: repeats the signed-in text as a notice rather than
                // sending the request again.
                if (regInfo.get("is_today").equals("1")) {
                    sendMessage(null, getString(R.string.text_signin), null, 94208);
                    break;
                }

                // Sends the current record's total, continuous and last_time under request code 1;
                // each must be present since toString is called on it.
                openUrl(Globals.Session.sessionId + "/user/index/registration", new ParamMap(
                        new String[]{
                                "sess_id"
                                , "total"
                                , "continuous"
                                , "last_time"
                        }
                        , new String[]{
                                getSessId()
                                , regInfo.get("total").toString()
                                , regInfo.get("continuous").toString()
                                , regInfo.get("last_time").toString()
                        }
                ), 1, false);
                break;
            case R.id.lin_conversion_code:
                // Opened for result 50; a RESULT_OK return reloads the summary.
                startActivityForResult(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , MyConversionCodeFrag.class
                        }
                        , 50);
                break;
            case R.id.lin_collect:
                // Opened for result 51, which reloads the summary and may switch tabs; see
                // onActivityResult.
                startActivityForResult(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , CollectFrag.class
                        }
                        , 51);
                break;
            case R.id.lin_money:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , WalletFrag.class
                        }
                        , false
                );
                break;
            case R.id.lin_coupons:
                // Coupons have no screen here; the tap only shows a notice.
                sendMessage(null, getString(R.string.text_do_please_look_forward_to), null, 94208);
                break;
            case R.id.lin_my_release:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , MyReleaseFrag.class
                        }
                        , false
                );
                break;
            case R.id.lin_ordinary_order:
                // OrderFrag picks its tabs from s_name, and the ordinary order text falls through
                // to its shopping tabs.
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                                , "s_name"
                                , "s_url"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , OrderFrag.class
                                , getString(R.string.text_ordinary_order)
                                , "/Myorder/index"
                        }
                        , false
                );
                break;
            case R.id.lin_delivery_order:
                // Delivery orders go straight to TakeoutOrderFrag rather than through OrderFrag.
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , TakeoutOrderFrag.class
                        }
                        , false
                );
                break;
            case R.id.lin_group_purchase_order:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                                , "s_name"
                                , "s_url"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , OrderFrag.class
                                , getString(R.string.text_group_purchase_order)
                                , "/groupbuyorder/index"
                        }
                        , false
                );
                break;
            case R.id.lin_integral_order:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                                , "s_name"
                                , "s_url"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , OrderFrag.class
                                , getString(R.string.text_integral_order)
                                , "/Myorder/integral"
                        }
                        , false
                );
                break;
            case R.id.lin_service_order:
                // No s_url is passed because OrderFrag's service tabs do not read one.
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                                , "s_name"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , OrderFrag.class
                                , getString(R.string.text_service_order)
                        }
                        , false
                );
                break;


            case R.id.lin_zone_mgr:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , MyZoneFrag.class
                        }
                        , false
                );
                break;
            case R.id.lin_service_phone:
                // Request 5 loads the customer-service lines for the dial dialog.
                openUrl(Globals.Session.sessionId + "/main/customerhotline/index", new ParamMap(
                                new String[]{
                                        "sess_id"
                                }
                                , new String[]{
                                        getSessId()
                                }
                        )
                        , 5
                        , false
                );
                break;
            case R.id.lin_questionnaire_survey:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , QuestionnaireSurveyFrag.class
                        }
                        , false
                );
                break;
            case R.id.lin_complaints_proposals:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , ComplaintsProposalsFrag.class
                        }
                        , false
                );
                break;
            case R.id.lin_about_us:
                startActivity(OwnActivity.class
                        , new String[]{
                                "what_ultimate_key"
                                , "ultimate_jump_class"
                        }
                        , new Object[]{
                                "key_ultimate_frag_jump"
                                , AboutUsFrag.class
                        }
                        , false
                );
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful returns from the three for-result launches (34, 50, 51) reload; a
        // cancelled return does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 34:
                    refreshData();
                    break;
                case 50:
                    refreshData();
                    break;
                case 51:
                    // buy_success equal to 1 moves the host to tab 0 before reloading; the cast
                    // requires this fragment to be hosted by MainActivity.
                    if (data != null && data.getIntExtra("buy_success", 0) == 1) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.selectTab(0);
                    }
                    refreshData();
                    break;
            }
        }
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView textView, int position, Object opt) {
        // position indexes mapList because the dialog items were built from it in the same order.
        CameraUtils.callPhone(getActivity(), mapList.get(position).get("tel").toString());
    }

    /**
     * Texts of the hotline entries, read only when dialog 5 is first created.
     */
    protected List<String> mDatum;

    @Override
    public void onRefresh() {
        // Pull-to-refresh runs the same summary request, and finishRefresh is called when it
        // completes or fails.
        refreshData();
    }

    /**
     * Hides the "+points" label once its float-and-fade animation ends.
     */
    private class IntegralAnimEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // INVISIBLE keeps the label's layout space so nearby views do not shift.
            setViewVisible(R.id.tv_integral_add, View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
