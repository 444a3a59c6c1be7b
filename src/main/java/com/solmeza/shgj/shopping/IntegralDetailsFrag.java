/*
 * Shows one points-exchange item and lets the user choose a quantity and confirm the exchange.
 * initView looks up the views, and initEvent reads the goods id and requests the detail. That is
 * why initView must run first: initEvent already uses pagerIndicator. The detail response fills
 * the banner, texts and web view, and stores max_buy and my_integral. The exchange button opens
 * dialog 1. Its plus and minus buttons share this onClick and update mExchangeNum. Its OK button
 * sends confirmOrder with flag 3, and that response opens ConfirmIntegralOrderFrag.
 */
package com.solmeza.shgj.shopping;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.PaginationView;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.bellebex.ultimatefram.view.viewpager.ImageLoopAdapter.ImageItem;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 积分兑换详情界面
 */
public class IntegralDetailsFrag extends BaseNetFragment implements
        View.OnClickListener, PaginationView.OnPaginationListener, IosAlertDialog.OnIOSClickListener {

    /**
     * The user's points from the last detail response; onPrepareDialog shows it each time the
     * dialog opens.
     */
    private int mIntegralNum = 0;

    private PaginationView paginationView;
    private ScrollView scrollView;
    private ViewPagerIndicator pagerIndicator;
    private WebView webView;
    private TextView tvMyIntegral;

    /**
     * The quantity sent with confirmOrder. It starts from the dialog's initial count text and is
     * updated by each plus or minus tap.
     */
    private int mExchangeNum;
    private String mGoodsId;
    /**
     * Per-order limit from max_buy; in the plus check, 0 means there is no limit.
     */
    private int mMaxBuy;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle(R.string.text_goods_details);
        setOnFlexibleClickListener();
        Map map = getArgument(new String[]{"s_id"});
        // This fragment handles both the exchange button and fl_top; the dialog's plus and minus
        // buttons are wired to it in onCreateDialog.
        setOnClick(this, new int[]{R.id.tv_exchange, R.id.fl_top});
        mGoodsId = map.get("s_id").toString();
        pagerIndicator.setIndicatorFillColor(this.getResources().getColor(
                R.color.c_ff5000));
        // The detail response is handled by the default branch of onConnComplete, which covers
        // every flag except 3.
        openUrl(Globals.Session.sessionId + "/shop/IntegralShop/detail",
                new ParamMap(new String[]{"sess_id", "id"},
                        new String[]{getSessId(), mGoodsId}));
        paginationView.setPaginationListener(this);
    }

    @Override
    public void initView() {
        pagerIndicator = (ViewPagerIndicator) findViewById(R.id.vp);// 图片轮播
        paginationView = (PaginationView) findViewById(R.id.scroll_container);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        webView = (WebView) findViewById(R.id.web_view);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_integral_details;
    }

    @Override
    public void onConnComplete(String resp, int whichFlag, Object[] flag) {
        switch (whichFlag) {
            case 3:
                // Flag 3 is the confirmOrder response. The raw response text is passed on unparsed
                // as s_result.
                replaceFragment(new ConfirmIntegralOrderFrag().setArgument(new String[]{"s_result"},
                        new Object[]{resp}), true);
                openUrl();
                break;
            default:
                Map map = JsonUtils.parseMapWithKeys(resp, new String[]{"id",
                        "title", "subtitle", "original_price", "integral",
                        "images", "info", "max_buy", "reserve", "reserve_sum",
                        "delivery", "buy_notice", "my_integral"});
                // Both values go through Integer.valueOf, so a missing or non-integer max_buy or
                // my_integral throws here.
                mMaxBuy = Integer.valueOf(map.get("max_buy").toString());
                mIntegralNum = Integer.valueOf(map.get("my_integral")
                        .toString());
                List<String> imgUrls = JsonUtils.parseStringList(map
                        .get("images"));
                // Each image URL is wrapped as an HTTP ImageItem for the banner; an empty list
                // gives the banner no entries.
                List<ImageItem> sources = new ArrayList<ImageItem>();
                for (int i = 0; i < imgUrls.size(); i++) {
                    sources.add(new ImageItem(imgUrls.get(i),
                            ImageLoader.ImageSource.HTTP));
                }
                pagerIndicator.setEntities(sources);
                setText(R.id.tv_goods_name, map.get("title"));
                setText(R.id.tv_describe, map.get("subtitle"));
                setText(R.id.tv_old_price,
                        String.format("参考价格:%s元", map.get("original_price")));
                setText(R.id.tv_integral, map.get("integral"));
                // When info is empty, an empty string is loaded, which avoids calling toString on
                // a missing value.
                loadData(ValueUtils.isAnyEmpty(new Object[]{map.get("info")}) ? "" : map
                        .get("info").toString());
                break;
        }
    }

    private void loadData(String data) {
        // Loads the HTML from memory as UTF-8 text with no base URL.
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ic_minus:
                // The tag holds the dialog's count TextView. The new count is the displayed number
                // minus one, and the button disables itself at 1 or below, so 2 becomes 1 and
                // minus then turns off.
                TextView tvNum = (TextView) v.getTag();
                int num = Integer.valueOf(tvNum.getText().toString()) - 1;
                mExchangeNum = num;
                tvNum.setText(String.valueOf(num));
                if (num <= 1)
                    v.setEnabled(false);
                break;
            case R.id.tv_ic_plus:
                TextView tv = (TextView) v.getTag();
                int n = Integer.valueOf(tv.getText().toString());
                // Only an exact match with a nonzero mMaxBuy stops the increase. With a limit of
                // 5, a count of 5 shows the message, while 4 becomes 5.
                if (!(mMaxBuy == 0) && mMaxBuy == n) {
                    sendMessage(null, getString(R.string.text_has_reached_the_biggest_purchases), null, 94208);
                    return;
                }
                ++n;
                mExchangeNum = n;
                tv.setText(String.valueOf(n));
                ((ViewGroup) v.getParent()).findViewById(R.id.tv_ic_minus).setEnabled(true);
                break;
            case R.id.fl_top:
                // Returns to the first page and scrolls to the top together, so the view starts
                // from the goods section.
                paginationView.resetToFirstPage();
                scrollView.smoothScrollTo(0, 0);
                break;
            case R.id.tv_exchange:
                // Dialog id 1 is routed to onCreateDialog and onPrepareDialog below.
                showDialog(1, null, null);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object tag) {
        // The negative button is labelled OK and the positive button Cancel, so the confirm action
        // is handled under tv_negative in onIOSClick.
        IosAlertDialog dialog = new IosAlertDialog(getActivity())
                .setContentLayout(R.layout.lay_integral_dialog)
                .setTitle(getString(R.string.text_purchase_quantity))
                .setNegativeText(getString(android.R.string.ok))
                .setPositiveText(getString(android.R.string.cancel))
                .setOnIOSClickListener(this);
        View contentView = dialog.getContentView();
        View btnAdd = contentView.findViewById(R.id.tv_ic_plus);
        View btnMin = contentView.findViewById(R.id.tv_ic_minus);
        tvMyIntegral = (TextView) contentView.findViewById(R.id.tv_integral);
        TextView tvNum = (TextView) contentView.findViewById(R.id.tv_num);
        // Both buttons carry the count TextView as their tag, which is how onClick finds the
        // number to change.
        btnAdd.setTag(tvNum);
        btnMin.setTag(tvNum);
        btnAdd.setOnClickListener(this);
        btnMin.setOnClickListener(this);
        // Reads the layout's starting count, so a confirm without any tap still sends that number.
        mExchangeNum = Integer.valueOf(tvNum.getText().toString());
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args,
                                   Object tag) {
        // Runs each time the dialog is shown, so the points reflect the latest detail response.
        tvMyIntegral.setText(String.format("个人积分:%d", mIntegralNum));
    }

    @Override
    public void onIOSClick(View v, Object tag, int position) {
        switch (v.getId()) {
            // tv_negative is the OK button. Its request uses flag 3 so the response takes the
            // order-confirmation branch.
            case R.id.tv_negative:
                openUrl(Globals.Session.sessionId
                                + "/shop/integralorder/confirmOrder",
                        new ParamMap(new String[]{"sess_id", "id", "num"},
                                new String[]{getSessId(), mGoodsId,
                                        String.valueOf(mExchangeNum)}),
                        3);
                break;
        }
    }

    @Override
    public void onPaginationSelected(int pos) {
        // Page 0 is the goods section and any other page is the image-and-text details, so the
        // title follows the page.
        if (pos == 0) {
            setFlexTitle(R.string.text_goods_details);
        } else {
            setFlexTitle(R.string.text_image_text_details);
        }
    }

}
