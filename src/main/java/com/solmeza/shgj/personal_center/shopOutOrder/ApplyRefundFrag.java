/*
 * Collects refund reasons for an order and submits them. Five preset reason rows toggle a check
 * mark through checkReason, and a non-null tag on the mark view records that a reason is selected.
 * The apply button joins the selected reasons and the typed text into one comma-separated string.
 * It posts that string to the "s_url" argument when one is given, or otherwise to the default
 * refund path. A completed request returns RESULT_OK with the caller's list position under request
 * code 20.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 *  说明: 申请退款
 */
public class ApplyRefundFrag extends BaseNetFragment implements View.OnClickListener {

    private TextView tvIcBoughtWrong;
    private TextView tvIcDontBuy;
    private TextView tvIcEvaluationBad;
    private TextView tvIcPlansChange;
    private TextView tvIcReservationNot;
    private EditText etReason;
    /**
     * Kept as an Object because the argument may be absent; when it is empty, the default refund
     * path is used.
     */
    private Object url;
    private String id;
    /**
     * The caller's list position, sent back unchanged so the caller can update that row.
     */
    private int position;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_apply_for_refund);
        // Uses etReason, so initView must already have assigned it.
        compatTextSize(etReason);
        // s_id and i_position are required: toString on a missing id and unboxing a missing
        // position both throw.
        Map<String, Object> obj = getArgument(new String[]{"s_id", "i_position", "s_url"});
        id = obj.get("s_id").toString();
        position = (int) obj.get("i_position");
        url = obj.get("s_url");
        compatTextSize(R.id.et_reason);
        setOnClick(this,new int[]{R.id.tv_apply_refund, R.id.rl_reservation_is_not, R.id.rl_bought_wrong, R.id.rl_plans_change, R.id.rl_dont_want_buy, R.id.rl_evaluation_is_bad});
    }

    @Override
    public int setContentView() {
        return R.layout.lay_apply_refund;
    }

    @Override
    public void initView() {
        //控件初始化
        tvIcReservationNot = (TextView) findViewById(R.id.tv_ic_reservation_is_not);
        tvIcBoughtWrong = (TextView) findViewById(R.id.tv_ic_bought_wrong);
        tvIcPlansChange = (TextView) findViewById(R.id.tv_ic_plans_change);
        tvIcDontBuy = (TextView) findViewById(R.id.tv_ic_dont_want_buy);
        tvIcEvaluationBad = (TextView) findViewById(R.id.tv_ic_evaluation_is_bad);
         etReason = (EditText) findViewById(R.id.et_reason);
    }

    @Override
    public void onConnComplete(String jsonStr, int flag, Object[] paramArgs) {
        sendMessage(null, getString(R.string.text_refund_success), null, 94208);
        Intent intent = new Intent();
        // The extra is named "position", and request code 20 identifies this screen's result to
        // the caller.
        intent.putExtra("position", position);
        setResult(20, Activity.RESULT_OK, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_reservation_is_not:
                checkReason(tvIcReservationNot);
                break;
            case R.id.rl_bought_wrong:
                checkReason(tvIcBoughtWrong);
                break;
            case R.id.rl_plans_change:
                checkReason(tvIcPlansChange);
                break;
            case R.id.rl_dont_want_buy:
                checkReason(tvIcDontBuy);
                break;
            case R.id.rl_evaluation_is_bad:
                checkReason(tvIcEvaluationBad);
                break;
            case R.id.tv_apply_refund:
                //申请退款
                StringBuffer reason = new StringBuffer();
                if (tvIcReservationNot.getTag() != null) {
                    reason.append(",");
                    reason.append(getString(R.string.text_on_the_reservation_is_not));
                }
                if (tvIcBoughtWrong.getTag() != null) {
                    reason.append(",");
                    reason.append(getString(R.string.text_bought_wrong));
                }
                if (tvIcPlansChange.getTag() != null) {
                    reason.append(",");
                    reason.append(getString(R.string.text_plans_change));
                }
                if (tvIcDontBuy.getTag() != null) {
                    reason.append(",");
                    reason.append(getString(R.string.text_dont_want_buy));
                }
                if (tvIcEvaluationBad.getTag() != null) {
                    reason.append(",");
                    reason.append(getString(R.string.text_evaluation_is_bad));
                }
                // Typed text is added only when it is non-empty, so a typed reason alone is enough
                // to submit.
                if (!TextUtils.isEmpty(etReason.getText())) {
                    reason.append(",");
                    reason.append(etReason.getText().toString());
                }
                // With nothing ticked and nothing typed, the user is prompted and no request is
                // sent.
                if (TextUtils.isEmpty(reason)) {
                    sendMessage(null, getString(R.string.text_please_select_a_refund_reason), null, 94208);
                } else {
                    // Both branches send the same parameters, and refund_type is always "order";
                    // only the URL differs.
                    if (!isEmpty(url)) {
                        openUrl(url.toString(), 0, new ParamMap(new String[]{"sess_id", "order_id", "refund_apply", "refund_type"}, new String[]{getSessId(), id, reason.substring(1), "order"}), new Object[0]);
                    } else {
                        openUrl(Globals.Session.sessionId + "/user/Myorder/refund", 0, new ParamMap(new String[]{"sess_id", "order_id", "refund_apply", "refund_type"}, new String[]{getSessId(), id, reason.substring(1), "order"}), new Object[0]);
                    }
                }
                break;
        }
    }

    /**
     * Toggles a reason between ticked (blue tick, tag set) and unticked (grey hollow circle, tag
     * cleared). The tag is the only selection state, and the apply branch reads it through getTag.
     */
    private void checkReason(TextView textView) {
        if (textView.getTag() == null) {
            textView.setText(R.string.text_ic_big_tick);
            textView.setTextColor(getResources().getColor(R.color.c_18b4ed));
            textView.setTag("tag");
        } else {
            textView.setText(R.string.text_ic_hollow_circle);
            textView.setTextColor(getResources().getColor(R.color.c_999999));
            textView.setTag(null);
        }
    }
}
