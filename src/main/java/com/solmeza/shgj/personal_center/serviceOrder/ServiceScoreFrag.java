/*
 * Rates a service order on three RatingBars and posts the scores to an evaluate path chosen by the
 * "s_type" argument. initView reads the type and wires the confirm button. onClick checks the
 * ratings and sends the request. onConnComplete shows a success message and then runs
 * onLeftClickListener, the handler of the title bar's left button.
 */
package com.solmeza.shgj.personal_center.serviceOrder;

import android.view.View;
import android.widget.RatingBar;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

/**
 * Description:服务评分
 */
public class ServiceScoreFrag extends BaseNetFragment implements View.OnClickListener {
    /**
     * Chooses the endpoint and the order-id parameter name; it is set from the "s_type" argument
     * in initView.
     */
    private String mScoreType;

    @Override
    public void onConnComplete(String json, int flag, Object... param) {
        // Runs on any completed reply without reading the JSON, so the success message does not
        // depend on the response body.
        sendMessage(null, "评分成功", null, 94208);
        onLeftClickListener();
    }

    @Override
    protected int setContentView() {
        return R.layout.lay_service_score;
    }

    @Override
    protected void initView() {
        // If s_type is absent this is null, and the switch in onClick then throws
        // NullPointerException.
        mScoreType = (String) getArgument(new String[]{"s_type"}).get("s_type");
        setOnClick(this,new int[]{R.id.tv_confirm});
        setOnFlexibleClickListener();
        setFlexTitle("服务评分");
    }

    @Override
    public void onClick(View v) {
        RatingBar ra_attitude = (RatingBar) findViewById(R.id.ra_attitude);
        RatingBar ra_speed = (RatingBar) findViewById(R.id.ra_speed);
        RatingBar ra_quality = (RatingBar) findViewById(R.id.ra_quality);
        // All three bars must be above zero; a single unrated bar gives the prompt and sends
        // nothing.
        if (ra_attitude.getRating() > 0 && ra_speed.getRating() > 0 && ra_quality.getRating() > 0) {
            // "house_keep" sends the id as appointid and "property" sends it as appoint. Any other
            // type falls through to the express path with hairid. Ratings are floats, so a
            // four-star score is sent as "4.0".
            switch (mScoreType) {
                case "house_keep":
                    openUrl(Globals.Session.sessionId + "/service/housekeep/evaluate", new ParamMap(new String[]{"sess_id", "appointid", "attitude_score", "quality_score", "speed_score"}, new String[]{getSessId(), getArguments().getString("s_order_id"), String.valueOf(ra_attitude.getRating()), String.valueOf(ra_quality.getRating()), String.valueOf(ra_speed.getRating())}));
                    break;
                case "property":
                    openUrl(Globals.Session.sessionId + "/service/property/evaluate", new ParamMap(new String[]{"sess_id", "appoint", "attitude_score", "quality_score", "speed_score"}, new String[]{getSessId(), getArguments().getString("s_order_id"), String.valueOf(ra_attitude.getRating()), String.valueOf(ra_quality.getRating()), String.valueOf(ra_speed.getRating())}));
                    break;
                default:
                    openUrl(Globals.Session.sessionId + "/service/express/evaluate", new ParamMap(new String[]{"sess_id", "hairid", "attitude_score", "quality_score", "speed_score"}, new String[]{getSessId(), getArguments().getString("s_order_id"), String.valueOf(ra_attitude.getRating()), String.valueOf(ra_quality.getRating()), String.valueOf(ra_speed.getRating())}));
                    break;
            }
        } else {
            sendMessage(null, "请打个分吧!", null, 94208);
        }
    }
}
