/*
 * Shows a web page inside a fragment. It builds a RefreshWebView in code, loads the URL passed in
 * the arguments, and turns the bar's left button into a close button. The web view's pause, resume
 * and teardown follow the fragment lifecycle. Back presses walk the page history first and only
 * leave the screen when there is no history left.
 */
package com.bellebex.ultimatefram.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.view.RefreshWebView;

public class WebPageFragment extends BaseNetFragment implements View.OnKeyListener {


    @Override
    public void onConnComplete(String tag, int errorCode, Object... result) {

    }

    @Override
    protected int setContentView() {
        return 0;
    }

    @Override
    protected View setCustomContentView() {
        webView = new RefreshWebView(getContext());
        return webView;
    }

    @Override
    protected void initView() {
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        setOnFlexibleClickListener();
        // FlexibleBar gives the left view an icon font; clearing the typeface lets the close text
        // draw as ordinary characters.
        getFlexibleBar().getLeftView().setTypeface(null);
        setFlexLeftText(R.string.text_close);
        webView.loadUrl(getArgument(new String[]{"s_web_load_url"}).get("s_web_load_url"));
        webView.setWebKeyListener(this);
    }

    private RefreshWebView webView;
    private boolean viewReady;

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Both branches consume the key, so a back press stops here; once the history is used up
        // it takes the same path as tapping the left button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.getWebView().canGoBack()) {
                webView.getWebView().goBack();
            } else
                onLeftClickListener();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.pauseWeb();
    }

    @Override
    public void onResume() {
        webView.resumeWeb();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        viewReady = false;
        // onDestroyView and onDestroy both tear down the web view; the null check and reset make
        // destroyWeb run once, whichever of them comes first.
        if (webView != null) {
            webView.destroyWeb();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroyWeb();
            webView = null;
        }
        super.onDestroy();
    }
}
