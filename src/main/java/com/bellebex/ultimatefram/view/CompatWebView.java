/*
 * A WebView set up for HTML pages that cooperates with scrolling parents and fans out its
 * callbacks. Its touch dispatch mirrors CompatScrollView: it keeps the parent from intercepting
 * while the page can scroll, and hands a drag to the parent once it starts at the top or bottom of
 * the page. Key events pass through a list of extra key listeners before the built-in back
 * navigation. A private WebViewClient relays most page callbacks to a list of further clients.
 * Every constructor runs initSettings, which installs both dispatchers and the web settings.
 */
package com.bellebex.ultimatefram.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 修复嵌套滑动问题
 */
public class CompatWebView extends WebView implements View.OnKeyListener {
    private final String mimeType = "text/html";

    public CompatWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings();
    }

    public CompatWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompatWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSettings();
    }

    public CompatWebView(Context context) {
        super(context);
        initSettings();
    }

    private void initSettings() {

        // Registering ClientDispatcher and this view as key listener is what makes the list-based
        // dispatch work; a later call to either plain setter would replace them.
        this.setWebViewClient(new ClientDispatcher());
        this.setOnKeyListener(this);

        final WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);//支持js交互
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//优先使用单列显示
        webSetting.setUseWideViewPort(true);//确保匹配web视口渲染   LoadWithOverviewMode一起使用
        webSetting.setLoadWithOverviewMode(true);//加载页面适合比例
        webSetting.setDomStorageEnabled(true);//H5的dom存储
        webSetting.setDisplayZoomControls(false);//不显示默认缩放按钮
    }

    private float lastTouchY;

    /**
     * Set on ACTION_DOWN: true at the top of the page or within 2px of its bottom, the only state
     * in which a drag may be handed to the parent.
     */
    private boolean atEdge = true;
    private boolean parentInterceptAllowed = true;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                parentInterceptAllowed = true;
                // The bottom test compares the scaled page height with the visible bottom edge;
                // e.g. content 1000 at scale 1.5 gives 1500, and height 600 plus scrollY 899 gives
                // 1499, which is within 2px and counts as the bottom.
                atEdge = getScrollY() == 0 || Math.abs(getWebHeight() - getCurrentWebHeight()) <= 2;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once handed off, the parent may intercept and super is skipped, so the page
                // itself stops scrolling until the next ACTION_DOWN.
                if (!parentInterceptAllowed) {
                    setParentDisallowIntercept(false);
                    return false;
                }
                // No gesture detector is consulted here: any move of more than 2px from the
                // touch-down point releases the gesture, pulling down at the top or pushing up at
                // the bottom.
                if (atEdge) {
                    if (y - lastTouchY > 2 && getScrollY() == 0) {
                        parentInterceptAllowed = false;
                        setParentDisallowIntercept(false);
                        return false;
                    }
                    if (lastTouchY - y > 2 && Math.abs(getWebHeight() - getCurrentWebHeight()) <= 2) {
                        parentInterceptAllowed = false;
                        setParentDisallowIntercept(false);
                        return false;
                    }
                }
                break;
        }
        setParentDisallowIntercept(parentInterceptAllowed);
        return super.dispatchTouchEvent(ev);
    }

    private void setParentDisallowIntercept(boolean disable) {
        ViewParent parent = this.getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(disable);
    }

    /**
     * Page height in view pixels: the WebView's content height times the scale from
     * getScaleIfNeed, truncated to int.
     */
    public int getWebHeight() {
        return (int) (getContentHeight() * getScaleIfNeed());
    }

    /**
     * 缓存第一次取到的缩放比例
     */
    private float cachedScale = -1F;

    /**
     * Reads getScale once and reuses it, so later zoom changes leave getWebHeight unchanged; -1
     * marks the cache as empty.
     */
    private float getScaleIfNeed() {
        float scale;
        if (cachedScale == -1F) {
            scale = getScale();
            cachedScale = scale;
        } else
            scale = cachedScale;
        return scale;
    }

    /**
     * Bottom edge of the visible area, in the same space as getWebHeight, so the two match when
     * the page is scrolled to its end.
     */
    public int getCurrentWebHeight() {
        return this.getHeight() + getScrollY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs inside super.dispatchTouchEvent, after the parent flag was set. It blocks the
        // parent again on every event except UP and CANCEL, which release it for the next gesture.
        // After a hand-off super is skipped, so this does not block the parent again.
        boolean handled = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
        }
        return handled;
    }

    private List<OnKeyListener> keyListeners;

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Extra listeners run in the order they were added, and the first one returning true
        // consumes the key; only unconsumed keys reach the back navigation below.
        if (keyListeners != null) {
            for (OnKeyListener onKeyListener : keyListeners) {
                if (onKeyListener.onKey(v, keyCode, event))
                    return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back on key-down steps through the page history; with no history the method returns
            // false, so the host can handle the key.
            if (this.canGoBack()) {
                this.goBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Replacing the listener here would bypass onKey, so the added listeners and the back handling
     * would stop running.
     */
    @Deprecated
    @Override
    public void setOnKeyListener(OnKeyListener l) {
        //webView 使用 addOnKeyListener
        super.setOnKeyListener(l);
    }

    public void addOnKeyListener(OnKeyListener l) {
        // The list is created on first use; null listeners are ignored, and a listener added twice
        // runs twice.
        if (keyListeners == null) {
            keyListeners = new ArrayList<>();
        }
        if (l != null)
            keyListeners.add(l);
    }

    /**
     * Relays WebViewClient callbacks to each client in webViewClients, in list order. Boolean and
     * response callbacks stop at the first client that claims the event, while notification
     * callbacks reach every client. Callbacks that only call super here (form resubmission, SSL
     * errors, client certificates, HTTP auth, unhandled input) are never relayed.
     */
    private class ClientDispatcher extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    if (client.shouldOverrideUrlLoading(view, url))
                        return true;
                }
                // When no client claims the URL, it is loaded in this view and true is returned,
                // so unclaimed links stay inside this WebView instead of going to the system.
                view.loadUrl(url);
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.onPageStarted(view, url, favicon);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.onPageFinished(view, url);
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.onLoadResource(view, url);
                }
            }
        }


        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.onPageCommitVisible(view, url);
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The first client returning a non-null response serves the request; otherwise the
            // default loading path applies.
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    WebResourceResponse res = client.shouldInterceptRequest(view, request);
                    if (res != null)
                        return res;
                }
                return super.shouldInterceptRequest(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                //main page
            }
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.onReceivedError(view, request, error);
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.onReceivedHttpError(view, request, errorResponse);
                }
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.doUpdateVisitedHistory(view, url, isReload);
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Any client returning true takes the key away from the page; otherwise the default
            // decides.
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    if (client.shouldOverrideKeyEvent(view, event))
                        return true;
                }
                return super.shouldOverrideKeyEvent(view, event);
            }
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledInputEvent(WebView view, InputEvent event) {
            super.onUnhandledInputEvent(view, event);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.onScaleChanged(view, oldScale, newScale);
                }
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account,
                                           String args) {
            if (webViewClients != null) {
                for (WebViewClient client : webViewClients) {
                    client.onReceivedLoginRequest(view, realm, account, args);
                }
            }
        }
    }

    /**
     * Calling this replaces ClientDispatcher, after which the clients list no longer receives
     * callbacks.
     */
    @Deprecated
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    /**
     * Clients that ClientDispatcher relays to; while it is null, every relay falls back to default
     * behaviour or to loading the URL in place.
     */
    private List<WebViewClient> webViewClients;
}
