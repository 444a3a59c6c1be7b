/*
 * Wraps a web view in a pull-to-refresh layout, so the spinner follows page loading and a swipe
 * reloads the current content. initView builds the inner view and ties its progress callback to
 * setRefreshing, and onRefresh reloads through loadUrl or loadHtml. The other public methods
 * forward to the inner view, including its pause, resume and destroy calls, which callers must
 * drive from their own lifecycle.
 */
package com.bellebex.ultimatefram.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.util.ValueUtils;

/**
 * 带刷新功能的网页视图
 * 
 */
public class RefreshWebView extends SwipeRefreshLayout implements
		SwipeRefreshLayout.OnRefreshListener {

	private CompatWebView webView;

	public RefreshWebView(Context context) {
		this(context, null);
	}

	public RefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOnRefreshListener(this);
		setColorSchemeColors(getResources().getIntArray(R.array.c_array_light));

		webView = new CompatWebView(getContext());
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 ends the spinner and any lower value turns it on. The isRefreshing
				// check means setRefreshing(true) is called once per load rather than on every
				// progress step.
				if (newProgress == 100) {
					setRefreshing(false);
				} else {
					if (!isRefreshing()) {
						setRefreshing(true);
					}
				}
			}
		});
		addView(webView);
	}

	public void loadUrl(Object url) {
		// URLs that HttpHelper.isValidUrl rejects are dropped without loading anything.
		if (HttpHelper.isValidUrl(url)) {
			webView.loadUrl(String.valueOf(url));
		}
	}

	public void loadHtml(Object html) {
		webView.loadData(
				ValueUtils.isAnyEmpty(html) ? null : html.toString(),
				"text/html;charset=UTF-8", null);
	}

	@Override
	public void onRefresh() {
		String refreshUrl = webView.getUrl();
		// With no page loaded yet there is nothing to reload, so the spinner started by the swipe
		// is stopped at once.
		if (ValueUtils.isAnyEmpty(refreshUrl)) {
			setRefreshing(false);
		} else {
			// Inline HTML appears as a data URL, so only the markup after the first comma is fed
			// back to loadHtml. For "data:text/html;charset=UTF-8,<p>Hi</p>" that is "<p>Hi</p>".
			if (refreshUrl.startsWith("data:text/html", 0)) {
				loadHtml(refreshUrl.substring(refreshUrl.indexOf(",") + 1));
			} else {
				loadUrl(refreshUrl);
			}
		}
	}

	public WebView getWebView() {
		return webView;
	}

	@SuppressLint("JavascriptInterface")
	public void addJavascriptInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	public void setWebViewClient(WebViewClient webViewClient) {
		webView.setWebViewClient(webViewClient);
	}

	public void setWebKeyListener(View.OnKeyListener listener) {
		webView.addOnKeyListener(listener);
	}

	public void pauseWeb() {
		webView.onPause();
	}

	public void resumeWeb() {
		webView.onResume();
	}

	public void destroyWeb() {
		webView.destroy();
	}
}
