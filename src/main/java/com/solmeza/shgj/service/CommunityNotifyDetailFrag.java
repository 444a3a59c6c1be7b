/*
 * Shows one community notice as HTML in a RefreshWebView. The web view is created in
 * setCustomContentView instead of coming from a layout. initEvent requests the notice named by the
 * "s_noticeid" argument, and onConnComplete loads the returned content and title. Back walks the
 * web view's history first, and the web view is torn down before the fragment's view.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.RefreshWebView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

public class CommunityNotifyDetailFrag extends BaseNetFragment {

    protected RefreshWebView webView;

    @Override
    public int setContentView() {
        // No layout resource is given, because setCustomContentView supplies the content view.
        return 0;
    }

    @Override
    public void initView() {
    }

    @Override
    public View setCustomContentView() {
        webView = new RefreshWebView(getActivity());
        return webView;
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle(getString(R.string.text_community_notify));
        setOnFlexibleClickListener();
        // The argument is cast to String, so the caller must pass the notice id as a string.
        openUrl(Globals.Session.sessionId + "/service/notify/notifydetail",
                new ParamMap(
                        new String[]{"noticeid", "sess_id"},
                        new String[]{(String) getArgument(new String[]{"s_noticeid"}).get("s_noticeid"), getSessId()}));

    }

    @Override
    public void onConnComplete(String response, int type, Object[] args) {
        final Map<String, Object> map = JsonUtils.parseMapWithKeys(response, new String[]{"content", "title", "notice_time", "is_emergency", "effective_time"});
        webView.loadHtml(map.get("content"));
        // The bar keeps the generic notice title when the response has no title.
        if (!isEmpty(map.get("title"))) setFlexTitle(map.get("title").toString());
    }

    @Override
    public void onLeftClickListener() {
        // Pages opened from links inside the notice are unwound before the fragment itself is
        // left.
        if (webView.getWebView().canGoBack()) webView.getWebView().goBack();
        else super.onLeftClickListener();
    }

    @Override
    public void onDestroyView() {
        // Releases the web view while the view hierarchy still exists.
        webView.destroyWeb();
        super.onDestroyView();
    }
}
