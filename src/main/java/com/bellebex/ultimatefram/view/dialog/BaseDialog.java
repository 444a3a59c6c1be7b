/*
 * Abstract base for the library's dialogs. The constructor applies the theme and then calls
 * initView, so each subclass builds its content while it is being constructed. The base adds a
 * chainable data payload and integer tag, which subclasses hand back to their click callbacks. It
 * also lazily caches the decor view and resources. Dismiss and key listeners are collected in
 * lists and fed through one dispatcher per kind, which is registered with the platform the first
 * time a listener of that kind is added.
 */
package com.bellebex.ultimatefram.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AppCompatDialog;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDialog extends AppCompatDialog {

    /**
     * initView runs inside this super call, before the subclass's own field initializers, so
     * initView must not depend on values those initializers set.
     */
    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected abstract void initView();

    /**
     * Returns this so calls can be chained; the value is not read here, only kept for getData.
     */
    public BaseDialog setData(Object data) {
        this.data = data; return this;
    }

    public Object getData() {
        return data;
    }

    public BaseDialog setTag(int tag) {
        this.tag = tag; return this;
    }

    public int getTag() {
        return tag;
    }

    /**
     * Fetches the window's decor view on first use and reuses the cached reference after that.
     */
    public View getDecorView() {
        return decorView == null ? decorView = getWindow().getDecorView() : decorView;
    }

    /**
     * Gives every view in the array the same listener, so the listener must tell the views apart
     * by identity or id.
     */
    public void setClickListeners(View.OnClickListener listener, View... views) {
        for(View view : views) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Looked up from the context once and then cached.
     */
    public Resources getResources() {
        return resources == null ? (resources = getContext().getResources()) : resources;
    }

    private Object data;
    private int tag;
    private View decorView;
    private Resources resources;

    @Override @Deprecated
    public final void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    @Override @Deprecated
    public final void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    /**
     * On the first call this creates the list and installs the dispatcher, even when the listener
     * is null; a null listener is then skipped. The cast to DIALOG is unchecked, so the caller
     * chooses the return type.
     */
    public <DIALOG extends Dialog> DIALOG addOnDismissListener(DialogInterface.OnDismissListener listener) {
        if(dismissListeners == null) {
            dismissListeners = new ArrayList<>();
            setOnDismissListener(new DismissDispatcher());
        }
        if(listener != null)
            dismissListeners.add(listener);
        return (DIALOG)this;
    }

    @Override @Deprecated
    public final void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        super.setOnKeyListener(listener);
    }

    /**
     * Works like addOnDismissListener, but for key events.
     */
    public <DIALOG extends Dialog> DIALOG addOnKeyListener(DialogInterface.OnKeyListener listener) {
        if(keyListeners == null) {
            keyListeners = new ArrayList<>();
            setOnKeyListener(new KeyDispatcher());
        }
        if(listener != null)
            keyListeners.add(listener);
        return (DIALOG)this;
    }

    //OnDismissListener proxy
    private List<DialogInterface.OnDismissListener> dismissListeners;
    private class DismissDispatcher implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Calls the listeners in the order they were added.
            for(DialogInterface.OnDismissListener listener : dismissListeners)
                listener.onDismiss(dialog);
        }
    }

    //OnKeyListener proxy
    private List<DialogInterface.OnKeyListener> keyListeners;
    private class KeyDispatcher implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Stops at the first listener that returns true and reports the event as consumed.
            // Returns false if none consume it, including when the list is empty.
            for(DialogInterface.OnKeyListener listener : keyListeners) {
                if(listener.onKey(dialog, keyCode, event))
                    return true;
            }
            return false;
        }
    }

}
