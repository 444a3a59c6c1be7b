/*
 * Shows an agreement page in the webView inherited from CommunityNotifyDetailFrag. When
 * "b_designated" is true, "s_url" is loaded directly. Otherwise "s_url" is requested with the
 * "keys"/"values" string arrays as parameters, and the returned "content" is rendered as HTML. The
 * returned "title" replaces the argument title only when it is non-empty.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.solmeza.shgj.service.CommunityNotifyDetailFrag;

import java.util.Map;

/**
 * 用户协议
 */
public class UserAgreementFrag extends CommunityNotifyDetailFrag {
    @Override
    public void initEvent(Bundle saveInstanceState) {
        setOnFlexibleClickListener();
        Map<String, Object> map = getArgument(new String[]{"s_title", "s_url",
                "b_designated"});
        setFlexTitle(ValueUtils.toSafeString(map.get("s_title")));
        // "b_designated" must be present, because unboxing a null Boolean throws
        // NullPointerException.
        if ((Boolean) map.get("b_designated"))
            webView.loadUrl(map.get("s_url"));
        else
            openUrl(ValueUtils.toSafeString(map.get("s_url")), new ParamMap(getArguments().getStringArray("keys"),
                    getArguments().getStringArray("values")));
    }

    @Override
    public void onConnComplete(String method, int requestCode, Object[] obj) {
        Map<String, Object> map = JsonUtils.parseMapWithKeys(method, new String[]{"content", "title"});
        if (!isEmpty(map.get("title")))
            setFlexTitle(map.get("title").toString());
        webView.loadHtml(map.get("content"));
    }
}
