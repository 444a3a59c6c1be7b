/*
 * Shows one takeout shop's goods beside a category menu and keeps a cart in mSelectGoods. The cart
 * is keyed by goods_id plus attribute_id. openUrl sends two requests: the shop notice and discount
 * texts come back in onConnComplete, and the goods list is parsed off the UI thread in
 * onBackground and processShopGoods. UI work from that path is posted with runOnUiThread. All cart
 * edits, whether from list rows or from the details and shopping-list popups, go through addGoods
 * and minGoods, which refresh category badges and the price bar. A floating cart bar lives in the
 * WindowManager, so its visibility and position are managed by hand. The chosen button posts the
 * cart to confirm the order.
 */
package com.solmeza.shgj.shopping.takeout;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PriceFormat;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.LinkageRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.view.GoodsDetailsPopup;
import com.solmeza.shgj.view.ParallaxView;
import com.solmeza.shgj.view.ShoppingListPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopGoodsFrag extends BaseNetFragment
        implements View.OnClickListener,
        LinkageRecyclerView.ContentLinkageListener,
        LinkageRecyclerView.MenuDataListener,
        ParallaxView.OnParallaxChangeListener,
        GoodsDetailsPopup.GoodsNumListener {

    /**
     * Linkage list: the menu side holds category maps and the content side holds each category's
     * goods under the key key_linkage_content.
     */
    protected LinkageRecyclerView lv;
    /**
     * tvCurrentCount belongs to the floating cart window, not to the fragment layout. tvChosen is
     * the checkout button, and updatePrice enables or disables it.
     */
    protected TextView tvCurrentCount, tvChosen;
    /**
     * Cart icon inside the floating window. updatePrice switches it between the active and
     * disabled drawables.
     */
    private ImageView mWindowImg;
    /**
     * Root of the floating cart bar added through addViewToWindow. It is null until initEvent runs
     * addShopCartWindow, and setWindowViewVisibility checks for that.
     */
    private View mWindowView;
    /**
     * shopId comes from the s_shop_id argument. shopName and shopLogo are filled from the goods
     * response and sent with the order in onClick.
     */
    protected String shopId, shopName, shopLogo;
    /**
     * Cart total in now_price units. It is written only while the cart is non-empty, so an emptied
     * cart keeps the last total.
     */
    private double currentPrice;
    /**
     * Minimum order amount parsed from send_price. It stays 0 until the goods response has been
     * processed.
     */
    private double sendPrice;

    /**
     * The key is a two-entry map of goods_id and attribute_id. Lookups depend on map equality, so
     * a freshly built key with the same two values finds the line, and one goods item with
     * different attributes forms separate lines. The value holds num plus the display fields
     * copied in addGoods.
     */
    private final Map<Map<String, Object>, Map<String, Object>> mSelectGoods = new HashMap<>();
    /**
     * Starts true so the bar and controls work before the response arrives. processShopGoods sets
     * it from is_open equal to "1".
     */
    private boolean mIsShopOpen = true;

    /**
     * 商店减免
     */
    private StringBuilder reduction;
    /**
     * Gift texts for discount type 3. Like reduction and free, it is rebuilt on every notice
     * response.
     */
    private StringBuilder send;

    /**
     * 店铺包邮
     */
    private StringBuilder free;

    @Override
    public int setContentView() {
        return R.layout.lay_shop_goods;
    }

    @Override
    protected boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void initView() {
        lv = (LinkageRecyclerView) findViewById(R.id.lv);
        tvChosen = (TextView) findViewById(R.id.tv_chosen);
    }

    /**
     * addShopCartWindow runs first because updatePrice and setWindowViewVisibility use
     * mWindowView, mWindowImg and tvCurrentCount. super.initEvent runs only after lv has its menu
     * and content bindings.
     */
    @Override
    public void initEvent(Bundle savedInstanceState) {
        addShopCartWindow();
        mCompatible.setHeight(R.id.frame_content, 168);
        // Slides the price text right by 20dp plus dipToPx(170), clearing space for the cart icon.
        // ShopCartDismissListener repeats this offset, and the shopping-list layout listener
        // animates it back to 0.
        ObjectAnimator.ofFloat(
                findViewById(R.id.tv_current_price), "translationX",
                0f, ScreenInfo.dpToPx(10f) * 2 + ViewHelper.dipToPx(85 * 2)).setDuration(300).start();

        // The header starts pushed up by headerSize. onParallaxChange reads this value as its
        // starting offset.
        findViewById(R.id.frame_content).setTranslationY(-headerSize);
        setOnClick(this, tvChosen);

        // getArguments must be non-null and should carry s_shop_id, which is used by every request
        // below.
        shopId = getArguments().getString("s_shop_id");

        lv.setLinkageMode(LinkageRecyclerView.LinkageMode.RL);
        // Menu and content both start as empty lists. processShopGoods fills them through
        // setLinkageData, and rows are bound in onMenuDataChange, onContentLinkageDataChange and
        // onContentLinkageHeaderChange.
        lv.setMenuData(R.layout.lay_shop_goods_menu_item, new ArrayList<>(), this);
        lv.setContentData(R.layout.lay_take_out_shop_item,
                new ArrayList<>(),
                R.layout.lay_post_bar_header, this);
        lv.setSelectMenuDrawable(R.drawable.icon_shop_goods_menu);
        super.initEvent(savedInstanceState);
    }

    /**
     * 添加购物袋窗口
     */
    protected void addShopCartWindow() {
        // WRAP_CONTENT window anchored bottom-left. Because of gravity BOTTOM, params.y counts
        // upward from the bottom edge, which the shopping-list listener relies on to lift the bar.
        // FLAG_NOT_FOCUSABLE keeps it from taking key focus.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.format = PixelFormat.RGBA_8888;
        params.x = 0;
        params.y = 0;
        mWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.lay_shop_goods_cart, null);
        addViewToWindow(mWindowView, params);

        tvCurrentCount = (TextView) mWindowView.findViewById(R.id.tv_current_count);
        mWindowImg = (ImageView) mWindowView.findViewById(R.id.iv_img);
        // Same 85 * 2 size that feeds the price text's sideways offset.
        ViewHelper.setSize(mWindowImg, 85 * 2);
        // A tap on the bar reaches onClick's default branch, which toggles the shopping-list popup
        // 3.
        mWindowView.setOnClickListener(this);
    }

    /**
     * Sends two requests with the same sess_id and id parameters. The notice uses request code 9
     * and is handled in onConnComplete. The goods request carries no code here; its response goes
     * through onResponse and onBackground.
     */
    @Override
    public void openUrl() {
        //店铺公告
        openUrl(
                Globals.Session.sessionId + "/shop/TakeOut/shopNotice",
                new ParamMap(new String[]{"sess_id", "id"},
                        new String[]{getSessId(), shopId}),
                9, false);

        //获取店铺商品
        openUrl(getShopGoodsUrl(),
                new ParamMap(new String[]{"sess_id", "id"},
                        new String[]{getSessId(), shopId}),
                false);
    }

    /**
     * Protected so a subclass can load goods from another endpoint through the same parsing path.
     */
    protected String getShopGoodsUrl() {
        return Globals.Session.sessionId + "/shop/takeOut/getShopGoods";
    }

    /**
     * 计算当前的价格
     */
    private void updatePrice() {
        // Sums every cart line. For example, lines priced 12.5 × 2 and 3 × 1 give totalPrice 28
        // and currentNum 3. num must be stored as an Integer for the cast to work.
        int currentNum = 0;
        double totalPrice = 0;
        for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : mSelectGoods.entrySet()) {
            Map goods = entry.getValue();
            int num = (int) goods.get("num");
            totalPrice = totalPrice + Double.valueOf(goods.get("now_price").toString()) * num;
            currentNum = currentNum + num;
        }
        // A count of 0 takes the empty-cart branch, which does not touch currentPrice.
        boolean isEnable = currentNum > 0;
        setEnable(R.id.tv_chosen, isEnable);
        if (isEnable) {
            setTextColor(R.id.tv_current_price, getResources().getColor(R.color.c_fb4e44));
            mWindowImg.setImageResource(R.drawable.icon_shop_cart);
            tvCurrentCount.setVisibility(View.VISIBLE);
            tvCurrentCount.setText(String.valueOf(currentNum));
            currentPrice = totalPrice;
            // Builds "共¥" plus the formatted price. The spans size character 0 at 50, the ¥ sign
            // at 40, and the digits from index 2 to the end at 66; for "共¥28", priceLen is 4.
            String totalPriceStr = String.format("共¥%s", PriceFormat.format(currentPrice));
            int priceLen = totalPriceStr.length();
            TextViewUtils.applySpans(findViewById(R.id.tv_current_price), totalPriceStr,
                    new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan,
                            new int[]{0, 1, 2}, new int[]{1, 2, priceLen},
                            new int[]{50, 40, 66}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));
            // Below the minimum, the button shows the remaining amount and stays disabled. For
            // example, with sendPrice 20 and total 12.5 it shows 7.5. A zero total with sendPrice
            // 0 gives nextPrice 0, which is raised to 0.01 so a positive amount is shown.
            if (currentPrice <= 0 || currentPrice < sendPrice) {
                double nextPrice = sendPrice - currentPrice;
                if (nextPrice <= 0) nextPrice = 0.01;
                tvChosen.setText(getString(R.string.text_f_still_need_money, PriceFormat.format(nextPrice)));
                tvChosen.setEnabled(false);
            } else {
                tvChosen.setText(R.string.text_chosen);
                tvChosen.setEnabled(true);
            }
        } else {
            // With an empty cart the button text shows the minimum order amount, and the count
            // badge is hidden.
            setText(R.id.tv_chosen, getString(R.string.text_f_money_send, sendPrice));
            setText(R.id.tv_current_price, "购物车是空的");
            compatTextSize(R.id.tv_current_price, 50f);
            setTextColor(R.id.tv_current_price, getResources().getColor(R.color.c_bbb));
            mWindowImg.setImageResource(R.drawable.icon_shop_cart_disable);
            tvCurrentCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnComplete(final String result, int requestCode, Object... args) {
        switch (requestCode) {
            // The confirm-order response is passed raw to the next fragment. The floating bar is
            // hidden because it sits in the window and would otherwise stay above the new
            // fragment.
            case 2: // 选好了
                replaceFragment(new ConfirmTakeoutOrderFrag().
                                setArgument(new String[]{"b_isDelivery", "s_result"},
                                        new Object[]{true, result}),
                        true);
                setWindowViewVisibility(false);
                break;
            case 9: // 店铺公告，减免等信息
                // Request 9 carries shop_discount and shop_info. Their texts are pushed into the
                // parent fragment, so getParentFragment must be a TakeoutShopFrag.
                Map dataMap = JsonUtils.parseMapWithKeys(result,
                        new String[]{"shop_discount", "shop_info"});
                Map shopInfoMap = JsonUtils.parseMapWithKeys(dataMap.get("shop_info"),
                        new String[]{"notify", "id", "shop_name", "shop_bglogo"});

                // Falls back to a fixed placeholder when notify is empty. That placeholder goes to
                // setShopInfo, but it is not drawn into tv_content.
                final String notify = !isEmpty(shopInfoMap.get("notify")) ? shopInfoMap.get("notify").toString() : "暂无公告";
                TakeoutShopFrag fragment = (TakeoutShopFrag) getParentFragment();

                if (!isEmpty(shopInfoMap.get("shop_bglogo"))) {
                    ImageLoader.display(shopInfoMap.get("shop_bglogo"),
                            (ImageView) fragment.findViewById(R.id.img_background));
                }

                // The notice text is shown only when the shop has a notice. Discount text is
                // always built before setShopInfo.
                if (!isEmpty(shopInfoMap.get("notify"))) {
                    final StringBuilder content = new StringBuilder();
                    // "\b" separates the icon text from the notice. The first character gets size
                    // 50 and the rest size 40.
                    content.append(getString(R.string.text_ic_msg2)).append("\b").append(shopInfoMap.get("notify"));
                    TextViewUtils.applySpans(fragment.findViewById(R.id.tv_content),
                            content, new TextViewUtils.SpanConfig(TextViewUtils.SpanType.AbsoluteSizeSpan,
                                    new int[]{0, 1}, new int[]{1, content.length()},
                                    new int[]{50, 40}, new int[]{Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE}));
                }

                    List<Map<String, Object>> shopDiscount = JsonUtils.parseListWithKeys(dataMap.get("shop_discount"),
                            new String[]{"content", "type"});

                    // New builders on each response, so a repeated response replaces the texts
                    // instead of appending to them.
                    reduction = new StringBuilder();
                    send = new StringBuilder();
                    free = new StringBuilder();
                    for (Map discount : shopDiscount) {
                        // type is compared as a string; any type other than 1, 2 or 3 is ignored.
                        switch (discount.get("type").toString()) {
                            case "1": // 满减
                                List<Map<String, Object>> reductionList = JsonUtils.parseListWithKeys(discount.get("content"),
                                        new String[]{"full", "cut"});
                                for (Map reductions : reductionList) {
                                    // The first tier gets the icon prefix and two "\b", and later
                                    // tiers are joined with ";". For example, tiers 30/5 and 50/10
                                    // give the icon, then 满30减5;满50减10.
                                    if (reduction.length() <= 0) {
                                        reduction.append(getString(R.string.text_ic_full_reduction_1));
                                        reduction.append("\b\b");
                                    } else {
                                        reduction.append(";");
                                    }
                                    reduction.append(String.format("满%s减%s", reductions.get("full").toString(),
                                            reductions.get("cut").toString()));
                                }
                                break;
                            case "2":// 满多少免费送货
                                List<Map<String, Object>> freeList =
                                        JsonUtils.parseListWithKeys(discount.get("content"),
                                                new String[]{"full", "free"});
                                // Only the first free-delivery tier is used, even when the list
                                // holds several.
                                if (!ValueUtils.isListEmpty(freeList)) {
                                    free.append(getString(R.string.text_ic_full_free_1));
                                    free.append("\b\b");
                                    free.append(String.format("满%s免配送费",
                                            freeList.get(0).get("full")));
                                }
                                break;
                            case "3": // 满赠送
                                List<Map<String, Object>> sendList = JsonUtils.parseListWithKeys(discount.get("content"),
                                        new String[]{"full", "goods_name"});
                                for (Map sendItem : sendList) {
                                    if (send.length() <= 0) {
                                        send.append(getString(R.string.text_ic_full_send_1));
                                        send.append("\b\b");
                                    } else {
                                        send.append(";");
                                    }
                                    send.append(String.format("满%s赠送%s", sendItem.get("full"), sendItem.get("goods_name")));
                                }
                                break;
                        }
                    }
                    // 如果有减免内容，需要显示(在线支付专享)
                    if (reduction.length() > 0) {
                        reduction.append("  (在线支付专享)");
                    }
                // All three builders are passed, and any of them may be empty.
                fragment.setShopInfo(notify, reduction, send, free);
                break;
        }
    }

    @Override
    public void onBackground(int requestCode, Object... args) {
        // Expected args layout: args[0] is the raw JSON, args[1] is the Integer request code, and
        // args[2] is an Object[] whose first element is the Boolean useCache flag.
        boolean useCache = (boolean) ((Object[]) args[2])[0];
        Object json = args[0];

        final Map<String, Object> result = JsonUtils.parseResponse(json, useCache);

        Object code = result.get("code");
        Object[] argsTmp = null;
        // argsTmp is args minus its first element. With three args it holds the request code and
        // the useCache array, which are forwarded to onConnError.
        if (args.length > 1) {
            argsTmp = new Object[args.length - 1];
            System.arraycopy(args, 1, argsTmp, 0, argsTmp.length);
        }

        // Only after checkContinue passes: success parses the goods, and the created code goes to
        // main entry. A server error calls onConnError on the UI thread with data as the message,
        // and a timeout opens the single activity. Any other code is dropped.
        if (checkContinue(code)) {
            if (ValueUtils.isSuccessCode(code)) { // 成功
                processShopGoods(result.get("data"));
            } else if (ValueUtils.isCreatedCode(code)) { // 重新登录
                startMainEntryAct();
            } else if (ValueUtils.isServerErrorCode(code)) {
                if (argsTmp != null) {
                    final Object[] tmpArgs = argsTmp;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onConnError((String) result.get("data"), (Integer) args[1], tmpArgs);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onConnError((String) result.get("data"), (Integer) args[1]);
                        }
                    });
                }
            } else if (ValueUtils.isTimeoutCode(code)) {
                startSingleAct();
            }
        }
    }

    /**
     * Runs on the background thread that called onBackground. The shop fields are assigned before
     * the UI runnable is posted, so that runnable reads the parsed values.
     */
    private void processShopGoods(Object rawData) {
        Map<String, Object> data = JsonUtils.parseMapWithKeys(
                rawData, new String[]{"category", "shop_info"});

        final Map shopInfo = JsonUtils.parseMapWithKeys(
                data.get("shop_info"),
                new String[]{"send_price", "delivery_price", "shop_name",
                        "shop_logo", "is_open", "shop_bglogo"});

        shopName = shopInfo.get("shop_name").toString();
        shopLogo = shopInfo.get("shop_logo").toString();
        sendPrice = Double.valueOf(shopInfo.get("send_price").toString());
        // is_open is compared as the string "1". Any other value, including the integer 1, counts
        // as closed.
        mIsShopOpen = shopInfo.get("is_open").equals("1");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TakeoutShopFrag fragment = (TakeoutShopFrag) getParentFragment();
                fragment.setFlexTitle(shopName);
                ImageLoader.display(shopInfo.get("shop_logo"), (ImageView) fragment.findViewById(R.id.iv_img));
                fragment.setText(R.id.tv_info, String.format("起送价 ¥%s | 配送费 ¥%s",
                        sendPrice, shopInfo.get("delivery_price")));
                // An open shop shows the bar and draws the initial price state. A closed shop
                // hides the bar, shows the status panel, hides the shopping controls and greys the
                // content frame.
                if (mIsShopOpen) {
                    setWindowViewVisibility(true);
                    updatePrice();
                } else {
                    setWindowViewVisibility(false);
                    setViewVisible(R.id.rl_shop_status, View.VISIBLE);
                    setViewVisible(R.id.lin_shopping, View.GONE);
                    TextViewUtils.setBackgroundColor(findViewById(R.id.frame_content),
                            getResources().getColor(R.color.c_999999));
                }
            }
        });

        List<Map<String, Object>> categories = JsonUtils.parseListWithKeys(data.get("category"),
                new String[]{"id", "shop_id", "cat_name", "weight", "icon", "color", "goods_list"});

        // Each category's goods_list is parsed into key_linkage_content, the source the content
        // side reads. The category's num starts at 0 and becomes its menu badge once
        // updateCateCount runs.
        for (final Map category : categories) {
            category.put("key_linkage_content",
                    JsonUtils.parseListWithKeys(category.get("goods_list"),
                            new String[]{"goods_id", "shop_id", "title", "subtitle", "original_price",
                                    "now_price", "home_img", "sale_total", "praise", "goods_attribute",
                                    "max_buy", "is_inventory", "inventory", "info", "cat_name", "cat_id"}));
            category.remove("goods_list");
            category.put("num", 0);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lv.setLinkageData(categories, true);
            }
        });

        Bundle bundle = getArguments();
        String selectGoodsJson = bundle.getString("s_goods_list");
        // Restores a previous cart from the s_goods_list argument, but only for an open shop.
        if (mIsShopOpen && !isEmpty(selectGoodsJson)) {
            List<Map<String, Object>> selectGoods = JsonUtils.parseListWithKeys(selectGoodsJson,
                    new String[]{"goods_id", "goods_number", "shop_cat_id", "attribute_id"});
            if (!ValueUtils.isListEmpty(selectGoods)) {
                for (Map category : categories) {
                    List<Map<String, Object>> goodsList = (List<Map<String, Object>>) category.get("key_linkage_content");
                    for (Map<String, Object> selectGood : selectGoods) {
                        for (final Map<String, Object> goods : goodsList) {
                            // A saved line matches a goods map when both cat_id and goods_id are
                            // equal. break stops at the first match for each saved line within a
                            // category.
                            if (goods.get("cat_id").equals(selectGood.get("shop_cat_id")) &&
                                    goods.get("goods_id").equals(selectGood.get("goods_id"))) {
                                // The saved quantity is put into the goods map's num, so addGoods
                                // starts the new cart line at that quantity. For example,
                                // goods_number 3 gives a line with num 3.
                                goods.put("num", Integer.valueOf(selectGood.get("goods_number").toString()));
                                Map<String, Object> tmpGoods = goods;
                                // With an attribute, a copy is used: goods_attribute is dropped
                                // and attribute_id is added. The cart key then carries the
                                // attribute, and the list item itself keeps no attribute_id.
                                if (!isEmpty(selectGood.get("attribute_id"))) {
                                    tmpGoods = new HashMap<>(goods);
                                    tmpGoods.remove("goods_attribute");
                                    tmpGoods.put("attribute_id", selectGood.get("attribute_id"));
                                }
                                final Map<String, Object> finalTmpGoods = tmpGoods;
                                // addGoods touches views and badges, so it is posted to the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addGoods(finalTmpGoods);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResponse(String url, int what, Object... tag) {
        // Code 0 is the goods request. It is routed through run instead of the base handler, and
        // the progress is dismissed first when the base class asks for it.
        if (what == 0) {
            if (isDismissProgress(what)) dismissProgress();
            run(0, url, what, tag);
        } else {
            super.onResponse(url, what, tag);
        }
    }

    @Override
    public void onConnError(String json, int requestCode, Object... args) {
        // Codes 0 and 10 mean the goods could not be loaded. The title becomes a no-goods message,
        // and checkout, the cart icon and the count are turned off.
        if (requestCode == 0 || requestCode == 10) {
            ((BaseFragment) getParentFragment()).setFlexTitle("店铺暂无商品");
            setEnable(R.id.tv_chosen, false);
            mWindowImg.setVisibility(View.GONE);
            tvCurrentCount.setVisibility(View.GONE);
        } else {
            super.onConnError(json, requestCode, args);
        }
    }

    @Override
    public boolean isShowProgress(int requestCode) {
        // Only the confirm-order request forces a progress indicator; other codes defer to the
        // base class.
        if (requestCode == 2) {
            return true;
        }
        return super.isShowProgress(requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_chosen:
                //选好了。跳转至确认订单
                JSONArray shopListArr = new JSONArray(); //shopListArr请求所需数据;
                JSONObject shopListObj = new JSONObject();
                try {
                    shopListObj.put("shop_id", shopId);
                    shopListObj.put("shop_name", shopName);
                    shopListObj.put("shop_logo", shopLogo);
                    shopListObj.put("goods_amount", currentPrice);
                    shopListObj.put("goods_list", JsonUtils.toJsonArray(mSelectGoods));
                    shopListArr.put(shopListObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                openUrl(Globals.Session.sessionId + "/shop/commonorder/confirmOrder",
                        new ParamMap(new String[]{"sess_id", "shop_list"},
                                new String[]{getSessId(), shopListArr.toString()}), 2);
                break;
            default:
                // Any other click, namely the floating bar, toggles popup 3: create and show it if
                // it does not exist, dismiss it if it is showing, otherwise show it again.
                PopupWindow popupWindow = findPopup(3);
                if (popupWindow == null) showPopupWindow(3);
                else if (popupWindow.isShowing()) dismissPopup(3);
                else showPopupWindow(3);
                break;
        }
    }

    @Override
    public boolean onNumChange(boolean isAdd, Map<String, Object> goods) {
        if (isAdd) {
            if (!addGoods(goods)) return false;
        } else {
            minGoods(goods);
        }
        lv.notifyContentChanged();
        updatePrice();
        return true;
    }

    @Override
    public void clean() {
        // Delegates to cleanShopCart, which resets both the list and the popups' number display.
        cleanShopCart();
    }

    /**
     * 更新分类个数
     */
    private void updateCateCount() {
        // For each category, sums num over every cart line whose goods_id is in that category,
        // across all attributes. For example, A with attribute 1 × 2 and A with attribute 2 × 1
        // give a badge of 3. The work grows with categories × goods × cart lines.
        List categories = lv.getMenuData();
        int len = categories.size();
        for (int i = 0; i < len; i++) {
            final Map category = (Map) categories.get(i);
            int count = 0;
            List<Map<String, Object>> goodsList = (List<Map<String, Object>>) category.get("key_linkage_content");
            for (Map goods : goodsList) {
                for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : mSelectGoods.entrySet()) {
                    if (entry.getKey().get("goods_id").equals(goods.get("goods_id"))) {
                        count += (int) entry.getValue().get("num");
                    }
                }
            }
            category.put("num", count);
        }
        lv.notifyMenuChanged();
    }

    /**
     * 减货物
     */
    private void minGoods(Map<String, Object> goods) {
        // Builds the same two-entry key as addGoods. A list row's item has no attribute_id, so its
        // key holds null and matches lines added without an attribute. The line must exist,
        // because its num is read directly.
        final String goodsId = goods.get("goods_id").toString();
        Map<String, Object> goodsBean = new HashMap<>();
        goodsBean.put("goods_id", goodsId);
        goodsBean.put("attribute_id", goods.get("attribute_id"));
        Map<String, Object> selectedGoods = mSelectGoods.get(goodsBean);
        int currentNum = (int) selectedGoods.get("num");
        currentNum--;
        selectedGoods.put("num", currentNum);
        // A line is removed only when it reaches exactly 0, so it never lingers with an empty
        // count.
        if (currentNum == 0) {
            mSelectGoods.remove(goodsBean);
        }

        updateCateCount();
        updatePrice();
    }

    public void cleanShopCart() {
        // Clears the cart before refreshing rows, badges and price, so every refresh sees the
        // empty map. An open details popup 0 also has its count reset.
        mSelectGoods.clear();
        lv.notifyContentChanged();
        updateCateCount();
        updatePrice();
        PopupWindow window = findPopup(0);
        if (window instanceof GoodsDetailsPopup) {
            ((GoodsDetailsPopup) window).resetNumber();
        }
    }

    /**
     * 增加到购物车
     *
     * @return 如果超出限制不会加进购物车
     */
    private boolean addGoods(Map<String, Object> goods) {
        // Builds the cart key from goods_id and attribute_id.
        final String goodsId = goods.get("goods_id").toString();

        Map<String, Object> goodsBean = new HashMap<>();
        goodsBean.put("goods_id", goodsId);
        goodsBean.put("attribute_id", goods.get("attribute_id"));
        boolean isContains = mSelectGoods.containsKey(goodsBean);

        // 是否超过上限，如已经添加的情况要添加判断当前数量
        Integer maxBuy = Integer.valueOf(goods.get("max_buy").toString());
        // A max_buy of 0 or less means no limit. The limit is checked only against an existing
        // line reaching exactly max_buy; for example, max_buy 2 with a line at 2 is refused with a
        // message.
        if (maxBuy > 0) {
            if (isContains && (int) mSelectGoods.get(goodsBean).get("num") == maxBuy) {
                sendMessage(null, "已达到最大购买量", null, 94208);
                return false;
            }
        }
        // Stock is checked only when is_inventory is "2". Zero stock refuses at once; otherwise
        // the add is refused when the line already equals inventory.
        if (goods.get("is_inventory").equals("2")) {
            Integer inventory = Integer.valueOf(goods.get("inventory").toString());
            if (inventory == 0 ||
                    (isContains && (int) mSelectGoods.get(goodsBean).get("num") == inventory)) {
                sendMessage(null, "已达到库存数量", null, 94208);
                return false;
            }
        }

        if (isContains) {
            Map<String, Object> originGoods = mSelectGoods.get(goodsBean);
            int num = (int) originGoods.get("num");
            originGoods.put("num", num + 1);
        } else {
            Map<String, Object> newGoods = new HashMap<>();
            newGoods.put("goods_id", goods.get("goods_id"));
            boolean isEmpty = isEmpty(goods.get("num"));
            // A new line takes the goods map's num when set, as restored by processShopGoods, and
            // otherwise starts at 1.
            newGoods.put("num", isEmpty ? 1 : goods.get("num"));

            // After a restored quantity is used, the source map's num drops to 1. If that line is
            // later emptied and re-added from the row, it restarts at 1 instead of the restored
            // amount.
            if (!isEmpty && (int) goods.get("num") > 0) {
                goods.put("num", 1);
            }
            // Copies the display and limit fields into the line, so the popups and the order JSON
            // can read them without the list item.
            newGoods.put("title", goods.get("title"));
            newGoods.put("subtitle", goods.get("subtitle"));
            newGoods.put("original_price", goods.get("original_price"));
            newGoods.put("now_price", goods.get("now_price"));
            newGoods.put("home_img", goods.get("home_img"));
            newGoods.put("attribute_id", goods.get("attribute_id"));
            newGoods.put("attribute_name", goods.get("attribute_name"));
            newGoods.put("is_inventory", goods.get("is_inventory"));
            newGoods.put("max_buy", goods.get("max_buy"));
            newGoods.put("inventory", goods.get("inventory"));
            mSelectGoods.put(goodsBean, newGoods);
        }
        updateCateCount();
        updatePrice();
        return true;
    }

    /**
     * Total quantity of one goods_id across all its attribute lines. Rows use it for their count
     * text.
     */
    private int getSelectGoodsCount(String goodsId) {
        int count = 0;
        for (Map.Entry<Map<String, Object>, Map<String, Object>> entry : mSelectGoods.entrySet()) {
            if (entry.getKey().get("goods_id").equals(goodsId)) {
                count += (int) entry.getValue().get("num");
            }
        }
        return count;
    }

    @Override
    public void onMenuDataChange(Object rawMenuData, final ItemViewHolder holder, int position) {
        // Highlights the selected category name. The badge shows only when num is positive.
        if (lv.getMenuSelectPosition() == position) {
            holder.setTextColorById(R.id.tv_cate_name, getResources().getColor(R.color.c_18b4ed));
        } else {
            holder.setTextColorById(R.id.tv_cate_name, getResources().getColor(R.color.c_676767));
        }

        Map<String, Object> cateValue = (Map<String, Object>) rawMenuData;
        ViewHelper.setHeight(holder.getRootView(), 80 * 2);
        holder.setTextById(R.id.tv_cate_name, cateValue.get("cat_name"));
        if ((int) cateValue.get("num") <= 0) {
            holder.setVisibilityById(R.id.tv_count, View.GONE);
        } else {
            holder.setTextById(R.id.tv_count, cateValue.get("num"));
            holder.setVisibilityById(R.id.tv_count, View.VISIBLE);
        }
    }

    @Override
    public void onContentLinkageDataChange(Object rawHolder,
                                           final ViewHolder holder, int position) {
        // Rows are reused, so every bind resets visibility, text and listeners from the item and
        // the current cart.
        ViewHelper.setSize(holder.findView(R.id.iv_img), 100 * 2);

        final Map item = (Map) rawHolder;
        holder.setTextById(R.id.tv_goods_name, item.get("title"));
        holder.setTextById(R.id.tv_sales, String.format("销量%s", item.get("sale_total")));
        final Object nowPrice = item.get("now_price");

        if (item.get("is_inventory").equals("2")) {
            holder.setTextById(R.id.tv_repertory, String.format("库存%s", item.get("inventory")));
        } else {
            holder.setTextById(R.id.tv_repertory, "");
        }

        holder.setTextById(R.id.tv_price, String.format("¥ %s", nowPrice));
        holder.loadImageById(item.get("home_img"),
                R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_100);

        // An open shop shows edit controls. Goods with attributes get a spec button that opens
        // details popup 0; plain goods get plus and minus buttons.
        if (mIsShopOpen) {
            List<Map<String, Object>> attributes = JsonUtils.parseListWithKeys(item.get("goods_attribute"),
                    new String[]{"id", "goods_id", "attribute_name", "sort"});
            if (attributes.size() > 0) {
                holder.setVisibilityById(R.id.tv_ic_plus, View.GONE);
                holder.setVisibilityById(R.id.tv_ic_minus, View.GONE);
                holder.setVisibilityById(R.id.tv_specifications, View.VISIBLE);
                holder.setOnClickListenerById(R.id.tv_specifications, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupWindow(0, null, item);
                    }
                });
            } else {
                holder.setVisibilityById(R.id.tv_ic_plus, View.VISIBLE);
                holder.setVisibilityById(R.id.tv_specifications, View.GONE);

                final TextView countText = (TextView) holder.findView(R.id.tv_count);
                // The row count covers every attribute line of this goods_id. Minus and the count
                // are made invisible rather than gone at 0, so the layout does not shift.
                int count = getSelectGoodsCount(item.get("goods_id").toString());
                if (count > 0) {
                    holder.setVisibilityById(R.id.tv_count, View.VISIBLE);
                    holder.setVisibilityById(R.id.tv_ic_minus, View.VISIBLE);
                    holder.setTextById(R.id.tv_count, Integer.valueOf(count));
                } else {
                    holder.setVisibilityById(R.id.tv_count, View.INVISIBLE);
                    holder.setVisibilityById(R.id.tv_ic_minus, View.INVISIBLE);
                    holder.setTextById(R.id.tv_count, "");
                }

                // Minus updates only this row and does not call notifyContentChanged; minGoods
                // already refreshes the badges and price.
                holder.findView(R.id.tv_ic_minus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        minGoods(item);
                        int count = getSelectGoodsCount(item.get("goods_id").toString());
                        if (count <= 0) {
                            holder.setVisibilityById(R.id.tv_count, View.INVISIBLE);
                            holder.setVisibilityById(R.id.tv_ic_minus, View.INVISIBLE);
                        }
                        countText.setText(String.valueOf(count));
                    }
                });

                holder.findView(R.id.tv_ic_plus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A refused add, at max_buy or stock, leaves the row unchanged.
                        if (addGoods(item)) {
                            int count = getSelectGoodsCount(item.get("goods_id").toString());
                            if (count >= 0) {
                                holder.setVisibilityById(R.id.tv_count, View.VISIBLE);
                                holder.setVisibilityById(R.id.tv_ic_minus, View.VISIBLE);
                            }
                            countText.setText(String.valueOf(count));
                        }
                    }
                });
            }
        } else {
            // A closed shop hides all edit controls. The image still opens the details popup,
            // which setNumEditable makes read-only.
            holder.setVisibilityById(R.id.tv_ic_plus, View.GONE);
            holder.setVisibilityById(R.id.tv_ic_minus, View.GONE);
            holder.setVisibilityById(R.id.tv_specifications, View.GONE);
        }

        holder.setOnClickListenerById(R.id.iv_img, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(0, null, item);
            }
        });
    }

    @Override
    public long genHeaderId(int position, Object data) {
        return 0;
    }

    @Override
    public void onContentLinkageHeaderChange(Object rawHolder,
                                             ViewHolder holder, int position) {
        // Category header row: rawHolder is the category map, and its cat_name is shown.
        ViewHelper.setHeight(holder.getRootView(), 40 * 2);
        holder.setPaddingById(R.id.tv_post_status, 13, 0, 0, 0);
        ((TextView) holder.findView(R.id.tv_post_status)).setTextSize(35);
        Map<String, Object> item = (Map<String, Object>) rawHolder;
        holder.setTextById(R.id.tv_post_status, item.get("cat_name"));
        holder.setBackgroundResource(holder.getRootView(), R.drawable.icon_shop_goods_cate);
    }

    @Override
    protected PopupWindow onCreatePopup(int id, Bundle argument, Object data) {
        PopupWindow popupWindow;
        final View window = findViewById(R.id.frame_content);
        switch (id) {
            case 0:
                // Goods details: changes come back through onNumChange, and editing is allowed
                // only for an open shop.
                popupWindow = new GoodsDetailsPopup(getActivity());
                ((GoodsDetailsPopup) popupWindow).setListener(this);
                ((GoodsDetailsPopup) popupWindow).setNumEditable(mIsShopOpen);
                break;
            case 3:
                // Offset for the shopping list: visible frame height minus the content frame's
                // height, plus the frame top. For example, top 60, height 1800 and frame 1500 give
                // 360.
                final Rect rect = new Rect();
                window.getWindowVisibleDisplayFrame(rect);
                popupWindow = new ShoppingListPopup(getActivity(),
                        (rect.height() - window.getHeight()) + rect.top);
                ((ShoppingListPopup) popupWindow).setListener(this);
                ((ShoppingListPopup) popupWindow).addOnDismissListener(new ShopCartDismissListener());
                break;
            default:
                popupWindow = super.onCreatePopup(id, argument, data);
                break;
        }
        return popupWindow;
    }

    @Override
    protected void onPreparePopup(int id, PopupWindow popupWindow, Bundle argument, Object data) {
        final View window = findViewById(R.id.frame_content);
        switch (id) {
            case 0:
                GoodsDetailsPopup goodsDetailsPopup = (GoodsDetailsPopup) popupWindow;
                // Both popups receive the mSelectGoods map itself along with the anchor frame.
                goodsDetailsPopup.showPopup(window, (Map) data, mSelectGoods);
                break;
            case 3:
                ShoppingListPopup shoppingListPopup = (ShoppingListPopup) popupWindow;
                shoppingListPopup.showPopup(window, mSelectGoods);
                // Once the list is laid out, the listener lifts the floating bar above it.
                // ShopCartDismissListener removes the listener again.
                shoppingListPopup.getContentView()
                        .getViewTreeObserver()
                        .addOnGlobalLayoutListener(mShoppingListLayListener);
                break;
            default:
                super.onPreparePopup(id, popupWindow, argument, data);
                break;
        }
    }

    /**
     * Fires on every layout of the list while registered, so a change in list height moves the bar
     * too. It needs popup 3 to exist, which is true only between onPreparePopup and dismissal.
     */
    final ViewTreeObserver.OnGlobalLayoutListener mShoppingListLayListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup contentRoot = (ViewGroup) findPopup(3).getContentView();
                    // Sets y to the list's height plus the bar's height, minus 28dp of overlap.
                    // For example, 600 + 150 − 84 gives y = 666.
                    final int height = contentRoot.getChildAt(0).getHeight() + mWindowView.getHeight();
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mWindowView.getLayoutParams();
                    layoutParams.y = height - (int) ScreenInfo.dpToPx(28f);
                    getWindowManager().updateViewLayout(mWindowView, layoutParams);
                    // The price text slides back to 0 because the cart icon now sits above the
                    // list.
                    ObjectAnimator.ofFloat(findViewById(R.id.tv_current_price), "translationX", 0).setDuration(500).start();
                }
            };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Follows the user-visible hint, so the window-level bar does not stay on screen when this
        // fragment is not the visible one.
        super.setUserVisibleHint(isVisibleToUser);
        setWindowViewVisibility(isVisibleToUser);
    }

    /**
     * mWindowView is null until initEvent runs, and setUserVisibleHint can come earlier. The bar
     * stays hidden while the parent's popup 1 is showing. For a closed shop this call can only
     * hide it.
     */
    void setWindowViewVisibility(boolean flag) {
        if (mIsShopOpen || !flag) {
            if (mWindowView != null) {
                BaseFragment fragment = (BaseFragment) getParentFragment();
                PopupWindow window = fragment.findPopup(1);
                final boolean visible = flag && (window == null || !window.isShowing());
                mWindowView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onReshow() {
        // Showing on reshow still goes through setWindowViewVisibility, so a closed shop or a
        // showing parent popup 1 keeps the bar hidden.
        setWindowViewVisibility(true);
    }

    // 头部初始偏移
    private float translationY = 0;
    // 头部高度
    private final float headerSize = ViewHelper.dipToPx(300);

    /**
     * Undoes the layout listener's changes when the shopping list closes.
     */
    private class ShopCartDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // The listener is removed first so a late layout pass cannot lift the bar again after
            // dismissal.
            ViewTreeObserver vto = findPopup(3).getContentView().getViewTreeObserver();
            vto.removeGlobalOnLayoutListener(mShoppingListLayListener);

            // 还原
            ObjectAnimator animator = ObjectAnimator.ofFloat(mWindowView, "translationY", 0);
            final WindowManager wm = getWindowManager();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (isFragAttach()) {
                        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mWindowView.getLayoutParams();
                        layoutParams.y = (int) (float) animation.getAnimatedValue();
                        wm.updateViewLayout(mWindowView, layoutParams);
                    }
                }
            });
            animator.setDuration(300).start();

            // Restores the same sideways price offset that initEvent applied.
            ObjectAnimator.ofFloat(
                    findViewById(R.id.tv_current_price), "translationX",
                    0f, ScreenInfo.dpToPx(10f) * 2 + ViewHelper.dipToPx(85 * 2)).setDuration(500).start();
        }
    }

    @Override
    public void onParallaxChange(int scrollY, float parallaxOffsets, float parallaxOffsetMax) {
        View header = findViewById(R.id.frame_content);
        // 0 means the start offset has not been read yet. It is taken from the header on the first
        // call, normally −headerSize from initEvent.
        if (translationY == 0) {
            translationY = header.getTranslationY();
        }

        // 滑动距离
        final float span = Math.abs(scrollY);
        // The offset shrinks linearly with scroll distance. For example, headerSize 900, a start
        // offset of −900 and scrollY 300 give ratio 1/3 and an offset of −600; at exactly
        // headerSize the offset is 0.
        final float ratio = span / headerSize;
        header.setTranslationY(span != headerSize ? translationY * (1 - ratio) : 0);
    }

}
