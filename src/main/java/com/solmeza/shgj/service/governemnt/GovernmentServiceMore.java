/*
 * Points the inherited ServiceMore screen at the government function index, sending the current
 * session id as sess_id.
 */
package com.solmeza.shgj.service.governemnt;

import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.ServiceMore;

public class GovernmentServiceMore extends ServiceMore {


    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId+"/government/function/index", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}));
    }

}
