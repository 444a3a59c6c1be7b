/*
 * Adds shared behaviour on top of PopupWindow for the popups in this package. Every constructor
 * ends in the one that takes a View, and that constructor calls initView. initView records the
 * context and the host Activity window, hooks up key, touch and dismiss handling, then runs the
 * subclass hooks onInit and onConfigure in that order. Each popup also carries a data object and
 * an int type that subclasses pass to their listeners, plus a list of extra dismiss listeners that
 * onDismiss notifies after restoring the host window's alpha.
 */
package com.bellebex.ultimatefram.view.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BasePopup extends PopupWindow implements View.OnKeyListener, View.OnTouchListener, PopupWindow.OnDismissListener {
    private Context context;
    private Window window;
    /**
     * The popup registers itself as PopupWindow's single dismiss listener and passes the event on
     * to these.
     */
    private List<OnDismissListener> dismissListeners;

    private Object data; //popup携带的数据
    private int type;
    private OnPopupKeyListener keyListener;

    public BasePopup(Context context, int width, int height, boolean outsideTouchable) {
        this(context, 0, width, height, outsideTouchable);
    }

    public BasePopup(Context context, int layoutId, int width, int height) {
        this(context, layoutId, width, height, true);
    }

    public BasePopup(Context context, int layoutId, int width, int height, boolean outsideTouchable) {
        this(context, layoutId != 0 ? LayoutInflater.from(context).inflate(layoutId, null) : null, width, height, outsideTouchable);
    }

    public BasePopup(Context context, View contentView, int width, int height, boolean outsideTouchable) {
        super(contentView, width, height, outsideTouchable);
        initView(context, contentView);
    }

    protected void initView(Context context, View contentView) {
        // With a null context, no listeners are set and onInit/onConfigure never run.
        // getResources would then throw NullPointerException.
        if (context == null) return;

        this.context = context;

        if (this.context instanceof Activity) {
            // Only an Activity context yields a window; otherwise window stays null and
            // setWindowAlpha does nothing.
            window = ((Activity) this.context).getWindow();
        }

        if (contentView != null) {
            contentView.setOnKeyListener(this);
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
        }
        setBackgroundEnabled(true);
        setTouchable(true);
        setTouchInterceptor(this);
        setOnDismissListener(this);
        // Both hooks run inside the superclass constructor, before the subclass's field
        // initializers and constructor body, so they must not rely on subclass fields.
        onInit();//子类初始化
        onConfigure();//子类配置其他项
    }

    protected abstract void onInit();

    protected abstract void onConfigure();

    public <V extends View> V findViewById(int viewId) {
        return getContentView().findViewById(viewId);
    }

    /**
     * Every id must resolve in the content view, because the result of findViewById is used
     * without a null check.
     */
    public void setOnClickListeners(View.OnClickListener listener, int... resId) {
        for (int id : resId) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    /**
     * Changes the alpha of the host Activity window, for example to dim it behind the popup;
     * onDismiss sets it back to 1.0.
     */
    public void setWindowAlpha(double alpha) {
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.alpha = (float) alpha;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {//拦截非popup之内的点击，若不是这情况则不拦截
            if (isOutsideTouchable()) {
                dismiss();
            }
            // ACTION_OUTSIDE is consumed even when outside touch is off; every other event returns
            // false, so the popup handles it normally.
            return true;
        }
        return false;
    }

    public void setBackgroundColor(String colorString, int alpha) {
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(colorString));
        colorDrawable.setAlpha(alpha);
        setBackgroundDrawable(colorDrawable);
    }

    /**
     * Has effect only below API 23, where an empty BitmapDrawable gives the popup a background
     * that draws nothing; from API 23 on, the background is left as it is.
     */
    public void setBackgroundEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (enabled) {
                setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            } else {
                setBackgroundDrawable(null);
            }
        }
    }

    /**
     * Null listeners are ignored, and listeners run in the order they were added.
     */
    public BasePopup addOnDismissListener(OnDismissListener listener) {
        if (dismissListeners == null) {
            dismissListeners = new ArrayList<>();
        }
        if (listener != null) {
            dismissListeners.add(listener);
        }
        return this;
    }

    /**
     * Overrides must call super, otherwise the window alpha is not restored and the added
     * listeners are not notified.
     */
    @CallSuper
    @Override
    public void onDismiss() {
        setWindowAlpha(1.0);
        if (dismissListeners != null) {
            for (OnDismissListener listener : dismissListeners) {
                listener.onDismiss();
            }
        }
    }

    /**
     * Looks up a public method named setLayoutInScreenEnabled on the runtime class and calls it;
     * if the lookup or the call fails, the stack trace is printed and nothing else happens.
     */
    public void setLayoutInScreen(boolean enabled) {
        try {
            Method method = getClass().getMethod("setLayoutInScreenEnabled", boolean.class);
            method.setAccessible(true);
            try {
                method.invoke(this, enabled);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        if (keyListener != null) {
            isConsumed = keyListener.onPopupKey(v, keyCode, event);
        }
        if (!isConsumed && KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismiss();
        }
        return isConsumed;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public Window getWindow() {
        return window;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setAdjustResize(boolean adjustResize) {
        if (adjustResize) {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Puts the popup's top at the anchor's top minus getHeight(): an anchor at y 800 with a height
     * of 300 gives y 500.
     */
    public void showAboveAnchor(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - getHeight());
    }

    public interface OnPopupKeyListener {
        boolean onPopupKey(View v, int keyCode, KeyEvent event);
    }
}
