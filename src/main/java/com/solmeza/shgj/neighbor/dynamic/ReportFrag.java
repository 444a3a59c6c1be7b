/*
 * Lets the user pick one of six report reasons and sends it as feedback about the item named by
 * the s_id and s_flag arguments. Tapping a reason row shows and tags its check mark and clears the
 * others. The finish button finds the tagged mark and posts the matching label text. Any completed
 * request shows a success message and leaves the screen.
 */
package com.solmeza.shgj.neighbor.dynamic;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class ReportFrag extends BaseNetFragment implements View.OnClickListener {

    /**
     * Rows, check marks and labels are kept in three arrays in the same order. Index i in each
     * refers to the same reason, and setReport and onRightClickListener depend on that order.
     */
    int[] groupIds = {R.id.rl_porn, R.id.rl_advertising, R.id.rl_reactionary, R.id.rl_violence, R.id.rl_infringement_copyright, R.id.rl_other};

    TextView[] tvIcs;
    TextView[] tvs;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_report);
        setFlexRightText(getString(R.string.text_finish));

        int[] ids_ic = {R.id.tv_ic_porn, R.id.tv_ic_advertising, R.id.tv_ic_reactionary, R.id.tv_ic_violence, R.id.tv_ic_infringement_copyright, R.id.tv_ic_other};
        int[] ids = {R.id.tv_porn, R.id.tv_advertising, R.id.tv_reactionary, R.id.tv_violence, R.id.tv_infringement_copyright, R.id.tv_other};

        tvs = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {

            tvs[i] = (TextView) findViewById(ids[i]);
        }

        tvIcs = new TextView[ids_ic.length];

        for (int i = 0; i < ids_ic.length; i++) {
            tvIcs[i] = (TextView) findViewById(ids_ic[i]);
        }

        // Row clicks go to onClick, which passes the row id on to setReport.
        setOnClick(this, groupIds);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_report;
    }

    @Override
    public void onConnComplete(String json, int param, Object[] args) {
        // The response body is not read; every completion reports success and pops this screen.
        sendMessage(null, getString(R.string.text_report_success), null, 94208);
        popBackStack();
    }

    @Override
    public void initView() {


    }

    @Override
    public void onRightClickListener() {
        // Stays null if no reason is selected, and nothing is then sent.
        String content = null;

        // The selected reason is the one whose check mark carries a tag
        for (int j = 0; j < tvs.length; j++) {
            if (tvIcs[j].getTag() != null) {
                content = tvs[j].getText().toString();
                break;
            }
        }

        if (content == null) {
            return;
        }

        // Both s_id and s_flag must be present in the arguments.
        Map<String, Object> data = getArgument(new String[]{"s_id", "s_flag"});

        // Sends feedback type "1" with the chosen label text as content.
        openUrl(Globals.Session.sessionId + "/user/aboutus/feedback", new ParamMap(new String[]{"sess_id", "type", "id", "content", "flag"}, new String[]{getSessId(), "1", data.get("s_id").toString(), content, data.get("s_flag").toString()}));
    }

    @Override
    public void onLeftClickListener() {
        popBackStack();
    }

    @Override
    public void onClick(View v) {
        setReport(v.getId());
    }

    private void setReport(int id) {
        for (int i = 0; i < groupIds.length; i++) {
            if (groupIds[i] == id) {
                tvIcs[i].setVisibility(View.VISIBLE);
                // The index tag marks the selection; onRightClickListener picks the first mark
                // with a non-null tag.
                tvIcs[i].setTag(i);
            } else {
                tvIcs[i].setVisibility(View.INVISIBLE);
                tvIcs[i].setTag(null);
            }
        }
    }
}
