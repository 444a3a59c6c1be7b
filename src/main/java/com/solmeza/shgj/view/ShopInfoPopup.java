package com.solmeza.shgj.view;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.popup.BasePopup;
import com.solmeza.shgj.R;

/**
 * 外卖店铺信息弹窗：店名、优惠活动 (满减、满赠、满免配送费) 和公告。点击任意处关闭。
 */
public class ShopInfoPopup extends BasePopup implements View.OnClickListener {

    private TextView nameText, notifyText, reductionText, sendText, freeText;

    /**
     * 初始化一个新创建的 ShopInfoPopup 对象。
     *
     * @param context the context
     * @param width   弹窗宽度
     * @param height  弹窗高度
     */
    public ShopInfoPopup(Context context, int width, int height) {
        super(context, R.layout.lay_popup_shop_info, width, height, true);
    }

    @Override
    public void onInit() {
        nameText = (TextView) findViewById(R.id.tv_name);
        notifyText = (TextView) findViewById(R.id.tv_notify);
        reductionText = (TextView) findViewById(R.id.tv_reduction);
        sendText = (TextView) findViewById(R.id.tv_send);
        freeText = (TextView) findViewById(R.id.tv_free);
    }

    @Override
    public void onConfigure() {
        // The whole overlay closes the popup, the close label included.
        getContentView().setOnClickListener(this);
        setOnClickListeners(this, R.id.tv_close);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Added to BasePopup's dismiss listeners, so BasePopup's own onDismiss keeps running.
     */
    public void setDismissListener(PopupWindow.OnDismissListener listener) {
        addOnDismissListener(listener);
    }

    /**
     * 绑定店铺信息。优惠内容为空 (null 或长度 0) 的行隐藏，三行都为空时整块优惠活动隐藏。
     *
     * @param title     店名
     * @param notify    公告
     * @param reduction 满减，图标字符开头
     * @param send      满赠，图标字符开头
     * @param free      满免配送费，图标字符开头
     */
    public void bindShopInfo(String title, String notify, StringBuilder reduction, StringBuilder send, StringBuilder free) {
        nameText.setText(title);
        notifyText.setText(ValueUtils.toSafeString(notify));
        boolean hasReduction = bindDiscount(reductionText, reduction);
        boolean hasSend = bindDiscount(sendText, send);
        boolean hasFree = bindDiscount(freeText, free);
        findViewById(R.id.lin_activities).setVisibility(hasReduction || hasSend || hasFree ? View.VISIBLE : View.GONE);
    }

    private boolean bindDiscount(TextView view, StringBuilder content) {
        boolean show = content != null && content.length() > 0;
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        view.setText(show ? content.toString() : "");
        return show;
    }
}
