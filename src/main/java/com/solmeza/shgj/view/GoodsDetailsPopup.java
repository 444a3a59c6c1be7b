/*
 * Shows one goods item's image, name, price, subtitle and spec choices in a full-screen popup, and
 * lets the user change its cart quantity. showPopup takes the goods map and the cart, works out
 * the current quantity and the preselected spec, rebuilds the spec buttons and shows the window.
 * It then posts a request whose HTML response fills the WebView. The plus and minus buttons copy
 * the checked spec into the goods map and report to GoodsNumListener. Changing the spec looks the
 * quantity up again in the cart. setListener must be called before a quantity button is used, and
 * showPopup before any click or spec change, because showPopup sets goodsData and cartItems.
 */
package com.solmeza.shgj.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.net.RequestManager;
import com.bellebex.ultimatefram.net.TextRequest;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.PaginationView;
import com.bellebex.ultimatefram.view.popup.BasePopup;
import com.android.volley.VolleyError;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

/**
 * 商品详情向上弹出对话框。
 */
public class GoodsDetailsPopup extends BasePopup implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, TextRequest.Listener {

    /**
     * Enabled only while the shown quantity is above zero, and its image switches between the
     * pressed and normal drawables with it.
     */
    private ImageView minusView;

    private ImageView goodsImage;

    private TextView nameText, priceText, describeText, salesText, numText;

    private RadioGroup specGroup;

    private WebView descWebView;

    /**
     * Told of every plus and minus click. For plus, its return value decides whether the count
     * moves.
     */
    private GoodsNumListener listener;

    /**
     * The same map the caller passed to showPopup. onClick writes attribute_id and attribute_name
     * into it, so the caller sees those entries.
     */
    private Map<String, Object> goodsData;

    /**
     * Keys are goods maps holding "goods_id". Values hold "attribute_id" and an Integer "num".
     * This class only reads it.
     */
    private Map<Map<String, Object>, Map<String, Object>> cartItems;

    /**
     * Read only in showPopup, so a change shows on the next showPopup call.
     */
    private boolean numEditable;

    /**
     * 初始化一个新创建的 GoodsDetailsPopup 对象。
     *
     * @param context the context
     */
    public GoodsDetailsPopup(Context context) {
        super(context, R.layout.lay_popup_goods_details, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    }

    @Override
    public void onInit() {
        goodsImage = (ImageView) findViewById(R.id.iv_img);
        nameText = (TextView) findViewById(R.id.tv_name);
        numText = (TextView) findViewById(R.id.tv_num);
        priceText = (TextView) findViewById(R.id.tv_money);
        describeText = (TextView) findViewById(R.id.tv_describe);
        salesText = (TextView) findViewById(R.id.tv_sales_volume);
        specGroup = (RadioGroup) findViewById(R.id.rg_specifications);
        minusView = (ImageView) findViewById(R.id.iv_minus);
        descWebView = (WebView) findViewById(R.id.web_view);
    }

    @Override
    public void onConfigure() {
        setOnClickListeners(this, R.id.iv_minus, R.id.iv_plus, R.id.iv_back);
        setAnimationStyle(R.style.DialogTransBottomAnim);
        ViewHelper.setHeight(goodsImage, 750);
        ViewHelper.setSize(findViewById(R.id.iv_back), 100);
        View minusView = findViewById(R.id.iv_minus);
        // Starts disabled because the quantity starts at zero.
        minusView.setEnabled(false);
        ViewHelper.setSizes(new View[]{minusView, findViewById(R.id.iv_plus)}, new int[]{90, 90});
    }

    @Override
    public void onClick(View view) {
        // numText is only ever set to "0" or to String.valueOf of an int, so the parse holds.
        // child is null when no spec button is checked.
        int num = Integer.valueOf(numText.getText().toString());
        RadioButton child = (RadioButton) findViewById(specGroup.getCheckedRadioButtonId());
        switch (view.getId()) {
            case R.id.iv_back:
                dismiss();
                break;
            case R.id.iv_minus:
                // Minus does not ask the listener first. It disables itself at 0, so the count
                // cannot go below zero from here, e.g. 1 becomes 0 and the button greys out.
                --num;
                numText.setText(String.valueOf(num));
                if (num == 0) {
                    ((ImageView) view).setImageResource(R.drawable.icon_minus_press);
                    view.setEnabled(false);
                }
                if (child != null) {
                    goodsData.put("attribute_id", ValueUtils.toSafeString(child.getTag()));
                    goodsData.put("attribute_name", child.getText().toString());
                }
                // The listener's return value is ignored for minus, so the view has already
                // changed whatever the listener decides.
                listener.onNumChange(false, goodsData);
                break;
            case R.id.iv_plus:
                if (child != null) {
                    goodsData.put("attribute_id", ValueUtils.toSafeString(child.getTag()));
                    goodsData.put("attribute_name", child.getText().toString());
                }
                // Plus changes the view only if the listener accepts. E.g. with 2 shown and a
                // false return, the text stays 2 and minus keeps its state.
                boolean change = listener.onNumChange(true, goodsData);
                if (change) {
                    ++num;
                    if (!minusView.isEnabled()) {
                        minusView.setImageResource(R.drawable.icon_minus_normal);
                        minusView.setEnabled(true);
                    }
                    numText.setText(String.valueOf(num));
                }
                break;
        }
    }

    public void setListener(GoodsNumListener listener) {
        this.listener = listener;
    }

    public void setNumEditable(boolean editable) {
        numEditable = editable;
    }

    @Override
    public void onResponse(String response, int requestId, Object... params) {
        Map<String, Object> data = JsonUtils.parseMapWithKeys(response, new String[]{"data"});
        // The response's "data" value is loaded as HTML with an empty base URL.
        descWebView.loadDataWithBaseURL("", ValueUtils.toSafeString(data.get("data")), "text/html;charset=UTF-8", "UTF-8", "");
    }

    @Override
    public void onError(VolleyError error, int requestId, Object... params) {
    }

    public void resetNumber() {
        // Sets the same zero state that showPopup uses when the goods has no cart entry.
        minusView.setImageResource(R.drawable.icon_minus_press);
        minusView.setEnabled(false);
        numText.setText("0");
    }

    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    public void showPopup(View anchor, Map<String, Object> goodsData, Map<Map<String, Object>, Map<String, Object>> cartItems) {
        // The quantity views are hidden or shown on every call, following numEditable.
        int numVisibility = numEditable ? View.VISIBLE : View.INVISIBLE;
        minusView.setVisibility(numVisibility);
        findViewById(R.id.iv_plus).setVisibility(numVisibility);
        numText.setVisibility(numVisibility);

        ((PaginationView) getContentView()).resetToFirstPage();
        this.goodsData = goodsData;
        this.cartItems = cartItems;

        ImageLoader.display(this.goodsData.get("home_img"), goodsImage);

        // "title" and "goods_id" must be present, since toString is called on them.
        nameText.setText(this.goodsData.get("title").toString());
        salesText.setText(String.format("销量%s", this.goodsData.get("sale_total")));
        priceText.setText(String.format("¥ %s", this.goodsData.get("now_price")));
        describeText.setText(ValueUtils.toSafeString(this.goodsData.get("subtitle")));

        boolean flg = false;
        String selectAttributeId = null;

        // Stops at the first cart entry with this goods_id, whatever its spec. If the goods is in
        // the cart under several specs, that one entry decides the shown count and the preselected
        // spec.
        for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : cartItems.entrySet()) {
            flg = entry.getKey().get("goods_id").equals(this.goodsData.get("goods_id"));
            if (flg) {
                Map<String, Object> value = entry.getValue();
                selectAttributeId = ValueUtils.toSafeString(value.get("attribute_id"));
                // The cast needs "num" to be stored as an Integer, or it throws.
                int num = (int) value.get("num");
                minusView.setImageResource(num != 0 ? R.drawable.icon_minus_normal : R.drawable.icon_minus_press);
                minusView.setEnabled(num != 0);
                numText.setText(String.valueOf(num));
                break;
            }
        }
        // No cart entry for this goods means a count of 0, and no spec id to preselect.
        if (!flg) {
            minusView.setImageResource(R.drawable.icon_minus_press);
            minusView.setEnabled(false);
            numText.setText("0");
        }

        List<Map<String, Object>> values = JsonUtils.parseListWithKeys(this.goodsData.get("goods_attribute"), new String[]{"id", "goods_id", "attribute_name", "sort"});
        int specSize = values.size();
        if (specSize > 0) {
            specGroup.setVisibility(View.VISIBLE);
            // The listener is detached so that setChecked during the rebuild does not run
            // onCheckedChanged and overwrite the count found above.
            specGroup.setOnCheckedChangeListener(null);
            // Keeps the group's first child from the layout and removes the buttons added by the
            // previous showPopup.
            if (specGroup.getChildCount() > 1) {
                specGroup.removeViews(1, (specGroup.getChildCount() - 1));
            }

            Context context = getContext();
            ColorStateList colorStateList = context.getResources().getColorStateList(R.color.bg_selector_checked_state_white_to_343434);

            boolean isSelected = false;
            for (int i = 0; i < specSize; i++) {

                RadioButton rbChild = new RadioButton(context);
                // Ids run from 1 to n. onCheckedChanged finds the button again by this id.
                rbChild.setId(i + 1);

                Map<String, Object> childData = values.get(i);
                rbChild.setText(childData.get("attribute_name").toString());

                rbChild.setBackgroundResource(R.drawable.bg_selector_checked_status_4_fb4e44_to_4_white_stroke_1_c9);
                rbChild.setTextColor(colorStateList);

                rbChild.setButtonDrawable(android.R.color.transparent);

                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = (int) ScreenInfo.dpToPx(10);
                rbChild.setLayoutParams(layoutParams);

                rbChild.setPadding((int) ScreenInfo.dpToPx(7), (int) ScreenInfo.dpToPx(5), (int) ScreenInfo.dpToPx(7), (int) ScreenInfo.dpToPx(5));

                Object selectedId = childData.get("id");
                // The spec id is kept in the tag. onClick and onCheckedChanged read it back as
                // attribute_id.
                rbChild.setTag(selectedId);

                rbChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.dipToPx(48));

                // With no cart match the first button is checked. Otherwise the button whose id
                // equals the cart's attribute_id is checked, e.g. cart spec "12" checks the button
                // tagged "12". If none equals it, nothing is checked.
                if (selectAttributeId == null && i == 0 && !isSelected) {
                    isSelected = true;
                    rbChild.setChecked(true);
                } else {
                    if (selectedId.equals(selectAttributeId) && !isSelected) {
                        isSelected = true;
                        rbChild.setChecked(true);
                    }
                }

                specGroup.addView(rbChild);
            }
            specGroup.setOnCheckedChangeListener(this);
        } else {
            specGroup.setVisibility(View.GONE);
        }

        // The visible display frame starts below the status bar. The popup is placed at its top
        // and sized to the visible height minus the anchor. E.g. top 50, height 1800 and anchor
        // 120 give y=50 and height 1680.
        Rect rect = new Rect();
        Window window = getWindow();
        View decor = window.getDecorView();
        decor.getWindowVisibleDisplayFrame(rect);
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, rect.top);
        update(getWidth(), rect.height() - anchor.getHeight());
        // Posted after the window is shown. The response arrives in onResponse and fills the
        // WebView.
        HttpHelper.create(this, this).post(Globals.Session.sessionId + "/shop/takeOut/getGoodsInfo", new ParamMap(new String[]{"sess_id", "id"},
                new String[]{PrefsHelper.getValues("app_info", new String[]{"s_sess_id"}).get("s_sess_id").toString(),
                this.goodsData.get("goods_id").toString()}));
    }

    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View rbChild = findViewById(checkedId);
        // The tag holds the spec id set in showPopup.
        String id = rbChild.getTag().toString();
        boolean flg = false;

        for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : cartItems.entrySet()) {
            Map<String, Object> value = entry.getValue();
            // Unlike showPopup, this needs both the goods_id and the checked spec's attribute_id
            // to match.
            flg = entry.getKey().get("goods_id").equals(goodsData.get("goods_id")) && id.equals(value.get("attribute_id"));
            if (flg) {
                int num = (int) value.get("num");
                minusView.setImageResource(num != 0 ? R.drawable.icon_minus_normal : R.drawable.icon_minus_press);
                minusView.setEnabled(num != 0);
                numText.setText(String.valueOf(num));
                break;
            }
        }
        // A spec not yet in the cart shows 0 and disables minus.
        if (!flg) {
            minusView.setImageResource(R.drawable.icon_minus_press);
            minusView.setEnabled(false);
            numText.setText("0");
        }
    }

    /**
     * onNumChange returns whether the change was accepted, and only the plus path uses that value.
     * clean is never called in this class.
     */
    public interface GoodsNumListener {

        boolean onNumChange(boolean isPlus, Map<String, Object> data);

        void clean();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // Cancels pending requests for this popup, so a late response is not loaded after the
        // popup is dismissed.
        RequestManager.cancel(this);
    }
}
