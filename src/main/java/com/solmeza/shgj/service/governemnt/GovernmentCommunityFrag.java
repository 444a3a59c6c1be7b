/*
 * Menu screen with three entries. The report entry opens GovernmentReportFrag. The branch-intro
 * entry opens UserAgreementFrag with a title, the branch page URL and a bundle carrying sess_id.
 * The activities entry opens GovernmentActivityFrag.
 */
package com.solmeza.shgj.service.governemnt;

import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.UserAgreementFrag;

public class GovernmentCommunityFrag extends BaseFragment implements View.OnClickListener {


    @Override
    public int setContentView() {
        return R.layout.lay_government_community;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle saveInstanceState) {
        setOnFlexibleClickListener();
        // These three entries are the only views routed to onClick.
        setOnClick(this, R.id.lin_temp, R.id.lin_temp1,R.id.lin_temp2);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lin_temp1: //社区报事
                replaceFragment(new GovernmentReportFrag(), true);
                break;
            case R.id.lin_temp: //党支部介绍
                // The "keys" and "values" arrays pair sess_id with the current session id. They
                // are appended to the arguments next to the title and URL.
                Bundle bundle = new Bundle();
                bundle.putStringArray("keys", new String[]{"sess_id"});
                bundle.putStringArray("values", new String[]{getSessId()});
                replaceFragment(new UserAgreementFrag().setArgument(new String[]{"s_title", "s_url"},
                        new Object[]{"党支部介绍", Globals.Session.sessionId + "/government/branch/index"}).appendArguments(bundle), true);
                break;
            case R.id.lin_temp2: //党员活动
                replaceFragment(new GovernmentActivityFrag(), true);
                break;
        }
    }
}
