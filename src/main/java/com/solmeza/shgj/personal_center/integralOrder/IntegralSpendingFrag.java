/*
 * Shows the same point-order list as IntegralCompletedFrag, but the request filters by
 * order_status "1"; parsing, item layout and click handling are inherited unchanged.
 */
package com.solmeza.shgj.personal_center.integralOrder;

import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.common.Globals;

public class IntegralSpendingFrag extends IntegralCompletedFrag {

	@Override
	public void openUrl() {
		if(url == null)
			url = getArgument("s_url").get("s_url").toString();
		openUrl(Globals.Session.sessionId + "/user" + url, new ParamMap(new String[]{"sess_id", "order_status"}, new String[]{getSessId(), "1"}), false);
	}
	
}
