/*
 * Shows a shop's details screen: a header with the shop's profile, delivery terms, promotions and
 * a favourite toggle, above a list of its first three customer reviews. initEvent inflates the
 * header and sends two requests: one for the shop detail, whose path depends on the shop type, and
 * one for the reviews with request id 1. onConnComplete branches on the request id to fill the
 * header, the review list or the favourite state. Fields carry the parsed mobile, coordinates,
 * shop id and favourite flag from the replies to the click handlers. Both the toolbar back and the
 * hardware back go through onLeftClickListener, which hands the favourite label back to a target
 * fragment when there is one.
 */
package com.solmeza.shgj.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.ui.LocationPickerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ImageLoader.ImageSource;
import com.bellebex.ultimatefram.util.ImageLoader.ThumbnailSize;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.TextViewUtils.SpanConfig;
import com.bellebex.ultimatefram.util.TextViewUtils.SpanType;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.bellebex.ultimatefram.view.textview.SearchTextWatcher;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

/**
 * 商圈详情
 */
public class ShopDetailsFrag extends BaseRecyclerFragment implements View.OnClickListener, SearchTextWatcher.TextChangeListener {

    /**
     * Shop description; onTextChanged collapses it to one ellipsized line once it wraps, and
     * tvMore toggles it between collapsed and expanded.
     */
    private TextView tvShopDescribe;
    private TextView tvMore;
    private TextView tvAddress;
    /**
     * Empty when the detail reply has no mobile; the service phone row passes it to
     * CameraUtils.callPhone.
     */
    private String mobile;
    /**
     * Coordinates are kept as strings and set to "0" when the detail reply lacks them; they are
     * passed on to the location picker.
     */
    private String longitude;
    private String latitude;
    private TextView tvCollect;
    /**
     * Favourite state. It is set from the detail reply and from the add/delete replies, and it
     * decides which endpoint a tap on tvCollect calls.
     */
    private boolean isCollect;
    /**
     * Read from the "s_shop_id" argument; sent in every request and passed to GoodsReviewFrag.
     */
    private String shopId;

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_shop_details);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.lay_shop_details, null);

        // The header must be added and these fields looked up before the requests go out, because
        // onConnComplete reads getHeaderViewList().get(0) and these views.
        addHeaderView(headerView);
        tvShopDescribe = (TextView) headerView.findViewById(R.id.tv_shop_describe);
        tvAddress = (TextView) headerView.findViewById(R.id.tv_address);
        tvCollect = (TextView) headerView.findViewById(R.id.tv_collect);
        tvMore = (TextView) headerView.findViewById(R.id.tv_more);
        setOnClick(this, tvCollect, tvMore, tvCollect, headerView.findViewById(R.id.rl_service_phone), headerView.findViewById(R.id.lin_address_group), headerView.findViewById(R.id.tv_collect));
        // The watcher lets onTextChanged collapse the description after text from the detail reply
        // wraps past one line.
        tvShopDescribe.addTextChangedListener(new SearchTextWatcher(this));

        ViewHelper.setSize(headerView.findViewById(R.id.iv_img), 278);

        // Both values are dereferenced without checks, so the caller must supply s_shop_id and an
        // Integer i_shop_type.
        Map<String, Object> params = getArgument("s_shop_id", "i_shop_type");
        shopId = params.get("s_shop_id").toString();
        // The detail request is sent without an explicit request id, and its reply is parsed by
        // the default branch of onConnComplete; for example, type 2 gives
        // "/shop/TakeOut/shopDetail" after the session prefix.
        openUrl(Globals.Session.sessionId + "/shop" + getShopUrlByType((Integer) params.get("i_shop_type")), new ParamMap(new String[]{"sess_id", "id"}, new String[]{getSessId(), shopId}));
        // The review request is tagged with id 1, which matches case 1 of onConnComplete.
        openUrl(Globals.Session.sessionId + "/shop/ShopComment/index", new ParamMap(new String[]{"sess_id", "shop_id"}, new String[]{getSessId(), shopId}), 1);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_goods_review_item;
    }

    /**
     * Maps the shop type to a detail path: 1 is nearby, 2 is take-out, and any other value,
     * including 0 or a negative number, falls to the market path.
     */
    @NonNull
    private String getShopUrlByType(int at) {
        String baseUrl;
        switch (at) {
            case 1:
                baseUrl = "/Nearby/shopDetail";
                break;
            case 2:
                baseUrl = "/TakeOut/shopDetail";
                break;
            default:// 来自沿街生活商圈
                baseUrl = "/Market/shopDetail";
                break;
        }
        return baseUrl;
    }

    /**
     * 静默改变收藏按钮的状态
     */
    private static final int SILENT_D_COLLECT = 4;
    /**
     * 收藏Id
     */
    private static final int ID_COLLECT = 17;
    /**
     * The request ids for favourite add and delete must differ from 1, the review request, because
     * onConnComplete branches on them.
     */
    private static final int SILENT_C_COLLECT = 3;

    @SuppressWarnings("unchecked")
    @Override
    public void onConnComplete(String response, int requestId, Object[] requestParams) {
        // Branches on the id given to openUrl: 3 and 4 are the favourite add and delete replies, 1
        // is the review page, and anything else is the shop detail.
        switch (requestId) {
            case SILENT_C_COLLECT: {
                // 更改收藏状态
                tvCollect.setText(R.string.text_have_collect);
                // The favourite replies are not parsed; reaching this callback is treated as
                // success, and the label, the selected state and isCollect change together.
                tvCollect.setSelected(true);
                isCollect = true;
                break;
            }
            case SILENT_D_COLLECT: {
                tvCollect.setText(R.string.text_collect);
                tvCollect.setSelected(false);
                isCollect = false;
                break;
            }
            case 1: {
                // The review reply holds a "ret" list and a "page" object, whose "total" feeds the
                // header count.
                Map<String, Object> temp = JsonUtils.parseMapWithKeys(response, "ret", "page");
                Map<String, Object> pageInfo = JsonUtils.parseMapWithKeys(temp.get("page"), "total", "curPage");
                List<Map<String, Object>> list = JsonUtils.parseListWithKeys(temp.get("ret"), "id", "shop_id", "user_name", "user_id", "user_photo", "order_id", "goods_id", "content", "images", "is_reply", "reply", "score", "reply_time", "add_time", "status");

                // With more than three reviews only the first three are shown and a footer opens
                // the full list; for example, 5 reviews show 3 rows plus the footer, while exactly
                // 3 show all 3 and no footer.
                if (list.size() > 3) {
                    // 显示查看更多
                    TextView textView = new CompatTextView(getActivity());
                    textView.setText("查看更多评论");
                    textView.setPadding(0, (int) ScreenInfo.dpToPx(10), 0, (int) ScreenInfo.dpToPx(10));
                    textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textView.setBackgroundColor(Color.WHITE);
                    textView.setTextSize(50);
                    textView.setTextColor(getResources().getColor(R.color.c_676767));
                    textView.setOnClickListener(this);
                    // This id routes the footer's click to the tv_temp case of onClick.
                    textView.setId(R.id.tv_temp);
                    textView.setGravity(Gravity.CENTER);
                    addFooterView(textView);


                    insertAllData(list.subList(0, 3), true);
                } else {
                    insertAllData(list, true);
                }
                // The count comes from the server total, not from the list size, so it can be
                // larger than the number of rows shown.
                setText(getHeaderViewList().get(0).findViewById(R.id.tv_comments), String.format("宝贝评价(%s)", pageInfo.get("total")));
                break;
            }
            default: {
                Map<String, Object> map = JsonUtils.parseMapWithKeys(response, "id", "shop_name", "shop_logo", "address", "mobile", "open_time", "close_time", "longitude", "latitude", "exchange_rate", "shop_money", "total_money", "score", "is_delivery", "delivery_price", "send_price", "delivery_info", "goods_total", "shop_info", "is_collect", "shop_discount");
                // A missing coordinate becomes "0" and a missing mobile becomes "", so after this
                // reply the click handlers never read null from these fields.
                longitude = ValueUtils.isAnyEmpty(map.get("longitude")) ? "0" : map.get("longitude").toString();
                latitude = ValueUtils.isAnyEmpty(map.get("latitude")) ? "0" : map.get("latitude").toString();
                mobile = ValueUtils.isAnyEmpty(map.get("mobile")) ? "" : map.get("mobile").toString();
                View headerView = getHeaderViewList().get(0);

                setText(headerView.findViewById(R.id.tv_shop_name), map.get("shop_name"));
                setText(headerView.findViewById(R.id.tv_operation_time), map.get("open_time") + "~" + map.get("close_time"));
                setText(tvShopDescribe, map.get("shop_info"));
                setText(tvAddress, map.get("address"));
                setText(headerView.findViewById(R.id.tv_service_phone), getString(R.string.text_f_shop_service, mobile));

                // equals(1) matches only an Integer 1 from the parser; a string "1" or any other
                // value counts as not collected.
                isCollect = map.get("is_collect").equals(1);
                setText(tvCollect, isCollect ? getString(R.string.text_have_collect) : getString(R.string.text_collect));
                tvCollect.setSelected(isCollect);

                // Minimum order and fee are shown only when is_delivery is the string "on";
                // otherwise the row becomes INVISIBLE and keeps its space in the layout.
                if (map.get("is_delivery").equals("on")) {
                    setText(headerView.findViewById(R.id.tv_up_to_send), getString(R.string.text_f_money_send, map.get("send_price")));
                    setText(headerView.findViewById(R.id.tv_distribution_money), getString(R.string.text_f_shipping_fee, map.get("delivery_price")));
                } else {
                    setViewVisible(headerView.findViewById(R.id.lin_delivery_info), View.INVISIBLE);
                }
                ImageLoader.displayNoListener(map.get("shop_logo").toString(), (ImageView) headerView.findViewById(R.id.iv_img), ImageSource.HTTP);
                // 显示商店活动信息
                List<Map<String, Object>> shopActivities = JsonUtils.parseListWithKeys(map.get("shop_discount"), "content", "type");
                // jm collects type 1 (full reduction) tiers, mj type 2 (free delivery) and mm type
                // 3 (gift with purchase); types other than "1", "2" and "3" are skipped.
                StringBuilder jm = new StringBuilder();
                StringBuilder mj = new StringBuilder();
                StringBuilder mm = new StringBuilder();
                List<Map<String, Object>> list;
                for (Map<String, Object> shopActivity : shopActivities) {
                    switch (shopActivity.get("type").toString()) {
                        case "1":
                            list = JsonUtils.parseListWithKeys(shopActivity.get("content"), "full", "cut");
                            for (Map<String, Object> m : list) {
                                // The first tier is prefixed with the text_ic_full_reduction_1
                                // string and a space, and later tiers are joined with ";"; for
                                // example, tiers 50/5 and 100/15 give prefix, space,
                                // "满50减5;满100减15".
                                if (jm.length() <= 0) {
                                    jm.append(getString(R.string.text_ic_full_reduction_1));
                                    jm.append(" ");
                                } else {
                                    jm.append(";");
                                }
                                jm.append(String.format("满%s减%s", m.get("full"), m.get("cut")));
                            }
                            break;
                        case "2":
                            list = JsonUtils.parseListWithKeys(shopActivity.get("content"), "full", "free");
                            // Only the first free-delivery tier is used; an empty list leaves mj
                            // empty.
                            if (!ValueUtils.isListEmpty(list)) {
                                mj.append(getString(R.string.text_ic_full_free_1));
                                mj.append(" ");
                                mj.append(String.format("满%s免配送费", list.get(0).get("full")));
                            }
                            break;
                        case "3":
                            list = JsonUtils.parseListWithKeys(shopActivity.get("content"), "full", "goods_name");
                            for (Map<String, Object> m : list) {
                                if (mm.length() <= 0) {
                                    mm.append(getString(R.string.text_ic_full_send_1));
                                    mm.append(" ");
                                } else {
                                    mm.append(";");
                                }
                                mm.append(String.format("满%s赠送%s", m.get("full"), m.get("goods_name")));
                            }
                            break;

                    }
                }
                // The whole section is GONE when all three builders are empty; otherwise each line
                // is shown only if its own builder has text.
                if (ValueUtils.isAllEmpty(jm, mm, mj)) {
                    setViewVisible(headerView.findViewById(R.id.lin_shop_activities), View.GONE);
                } else {
                    setViewVisible(headerView.findViewById(R.id.lin_shop_activities), View.VISIBLE);
                    // 呈现不同的活动
                    if (jm.length() > 0) {
                        setViewVisible(headerView.findViewById(R.id.tv_reduction), View.VISIBLE);
                        // The spans treat character [0,1) as the prefix and [1,length) as the
                        // rest; for example, with length 20, index 0 gets the red-tone colour and
                        // size 50, and indexes 1 to 19 get grey and size 40.
                        TextViewUtils.applySpans(findViewById(R.id.tv_reduction), jm,
                                new SpanConfig(SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, jm.length()}, new int[]{getResources().getColor(R.color.c_ff635b), getResources().getColor(R.color.c_999999)}, new int[]{Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE}), new SpanConfig(SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, jm.length()}, new int[]{50, 40}, new int[]{Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE})
                        );
                    } else {
                        setViewVisible(headerView.findViewById(R.id.tv_reduction), View.GONE);
                    }
                    if (mm.length() > 0) {
                        setViewVisible(headerView.findViewById(R.id.tv_send), View.VISIBLE);
                        // Same span layout as the reduction line, with a different accent colour
                        // for the one-character prefix.
                        TextViewUtils.applySpans(headerView.findViewById(R.id.tv_send), mm,
                                new SpanConfig(SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, mm.length()}, new int[]{getResources().getColor(R.color.c_18b4ed), getResources().getColor(R.color.c_999999)}, new int[]{Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE}), new SpanConfig(SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, mm.length()}, new int[]{50, 40}, new int[]{Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE})
                        );
                    } else {
                        setViewVisible(headerView.findViewById(R.id.tv_send), View.GONE);
                    }
                    if (mj.length() > 0) {
                        setViewVisible(headerView.findViewById(R.id.tv_free), View.VISIBLE);
                        // Same span layout again, with a third accent colour for the free-delivery
                        // prefix.
                        TextViewUtils.applySpans(headerView.findViewById(R.id.tv_free), mj,
                                new SpanConfig(SpanType.ForegroundColorSpan, new int[]{0, 1}, new int[]{1, mj.length()}, new int[]{getResources().getColor(R.color.c_2aae84), getResources().getColor(R.color.c_999999)}, new int[]{Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE}), new SpanConfig(SpanType.AbsoluteSizeSpan, new int[]{0, 1}, new int[]{1, mj.length()}, new int[]{50, 40}, new int[]{Spannable.SPAN_EXCLUSIVE_EXCLUSIVE, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE})
                        );
                    } else {
                        setViewVisible(headerView.findViewById(R.id.tv_free), View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Binds one review row: name, the comment (hidden when empty), add_time formatted as a date,
     * the rating from score, and a grid of the review's images.
     */
    @Override
    protected void convertItem(Object item, ItemViewHolder helper, int position) {
        Map<String, Object> map = (Map<String, Object>) item;
        helper.setTextById(R.id.tv_nickname, map.get("user_name"));
        if (ValueUtils.isAnyEmpty(map.get("content"))) {
            helper.setVisibilityById(R.id.tv_comment, View.GONE);
        } else {
            helper.setVisibilityById(R.id.tv_comment, View.VISIBLE);
            helper.setTextById(R.id.tv_comment, map.get("content"));
        }
        // add_time is read in seconds through its string form; a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        helper.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("add_time"))), "yyyy-MM-dd HH:mm"));
        // The reply line is always hidden, even though the review data carries is_reply and reply.
        helper.setVisibilityById(R.id.tv_reply, View.GONE);

        ((RatingBar) helper.findView(R.id.rating)).setRating(Float.valueOf(map.get("score").toString()));
        ((GridView) helper.findView(R.id.gv)).setAdapter(new ImageGridAdapter(getActivity(), JsonUtils.parseStringList(map.get("images")), R.layout.lay_simple_imageview));
        ((GridView) helper.findView(R.id.gv)).setOnItemClickListener(new ImagePreviewClickListener());
    }

    /**
     * When opened for a result, returns the current favourite label under "s_collect" with code
     * ID_COLLECT so the caller can update; otherwise it just pops the back stack.
     */
    @Override
    public void onLeftClickListener() {
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra("s_collect", tvCollect.getText());
            setResult(ID_COLLECT, Activity.RESULT_OK, intent);
        } else {
            popBackStack();
        }
    }

    /**
     * Sends the hardware back through onLeftClickListener so the result is delivered; returning
     * true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onLeftClickListener();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_temp:
                // This footer exists only when there are more than three reviews; it opens the
                // full review list for this shop.
                replaceFragment(new GoodsReviewFrag().setArgument(new String[]{"s_shop_id"}, new Object[]{shopId}), true);
                break;
            case R.id.lin_address_group:
                // The coordinates are set by the detail reply; before it arrives they are null and
                // the tap does nothing.
                if (latitude == null || longitude == null) {
                    return;
                }
                // Opens the picker in navigation mode with the coordinate strings and the address
                // as currently shown.
                replaceFragment(new LocationPickerFragment().setArgument(
                                new String[]{"s_baidu_map_type", "d_latitude", "d_longitude", "s_address"},
                                new Object[]{"s_map_type_navi", latitude, longitude, tvAddress.getText().toString()}),
                        true);
                return;
            case R.id.tv_collect:
                // 设置收藏
                if (!isCollect) {
                    // The request id chosen here selects the onConnComplete branch that later sets
                    // the label and isCollect.
                    openUrl(Globals.Session.sessionId + "/shop/Collect/add", new ParamMap(new String[]{"sess_id", "shop_id"}, new String[]{getSessId(), shopId}), SILENT_C_COLLECT);
                } else {
                    openUrl(Globals.Session.sessionId + "/shop/Collect/delete", new ParamMap(new String[]{"sess_id", "shop_id"}, new String[]{getSessId(), shopId}), SILENT_D_COLLECT);
                }
                break;
            case R.id.tv_more:
                TextView tvMore = (TextView) v;
                // The toggle depends on the current label: text_more expands the description to
                // all its lines, and any other label collapses it to one ellipsized line.
                if (tvMore.getText().equals(getString(R.string.text_more))) {
                    tvShopDescribe.setSingleLine(false);
                    tvShopDescribe.setEllipsize(null);
                    tvMore.setText(getString(R.string.text_shrink));
                } else {
                    tvShopDescribe.setEllipsize(TextUtils.TruncateAt.END);
                    tvShopDescribe.setSingleLine(true);
                    tvMore.setText(getString(R.string.text_more));
                }
                break;
            case R.id.rl_service_phone:
                // Dials the mobile from the detail reply, which is "" when none was sent.
                CameraUtils.callPhone(getActivity(), mobile);
                break;
        }
    }

    /**
     * Called after the description text changes; when it takes more than one line, tvMore is shown
     * and the text is collapsed to one ellipsized line.
     */
    @Override
    public void onTextChanged(Editable s, boolean clearEdit) {
        if (tvShopDescribe.getLineCount() > 1) {
            tvMore.setVisibility(View.VISIBLE);
            tvShopDescribe.setEllipsize(TextUtils.TruncateAt.END);
            tvShopDescribe.setSingleLine(true);
        }
    }

    /**
     * Grid adapter over a review's image URLs; each cell is sized through ViewHelper and loaded
     * over HTTP as a T_300 thumbnail.
     */
    private class ImageGridAdapter extends ArrayListAdapter {
        public ImageGridAdapter(Context context, List list, int layoutId) {
            super(context, list, layoutId);
        }

        @Override
        public void bindView(Object item, ViewHolder holder, int position) {
            ViewHelper.setSize(holder.getRootView(), 172);
            holder.loadImage(item, (ImageView) holder.getRootView(), ImageSource.HTTP, ThumbnailSize.T_300);
        }
    }

    /**
     * Opens DisplayImageActivity with the grid's whole URL list and the tapped position, so the
     * viewer starts on that image.
     */
    private class ImagePreviewClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"}, new Object[]{((ArrayListAdapter) parent.getAdapter()).getItems(), "data_list", ImageSource.HTTP.ordinal(), position}, false);
        }
    }
}
