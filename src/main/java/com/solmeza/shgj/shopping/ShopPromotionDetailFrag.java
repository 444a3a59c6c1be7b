package com.solmeza.shgj.shopping;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solmeza.shgj.personal_center.UserAgreementFrag;

import java.util.Map;

/**
 * 商家活动详情
 */

public class ShopPromotionDetailFrag extends UserAgreementFrag {
    @Override
    public void initEvent(Bundle savedInstanceState) {
        Map<String, Object> param = getArgument("s_id", "s_title", "s_url");
        setOnFlexibleClickListener();
        setFlexTitle(param.get("s_title").toString());
        // String.valueOf turns a missing argument into the text "null" instead of throwing.
        String url = String.valueOf(param.get("s_url"));
        String id = String.valueOf(param.get("s_id"));
        String sessId = getSessId();
        webView.loadUrl(url + "?id=" + id + "&sess_id=" + sessId);
        webView.addJavascriptInterface(new JsBridge(), "ultimateBill");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("goods://")) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    public class JsBridge {

    }
}
