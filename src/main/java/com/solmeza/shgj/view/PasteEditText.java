/*
 * Chat input with emoji support (extends BQMMEditView) that intercepts paste. If the clipboard
 * text starts with the image prefix, it finds the innermost added Fragment whose view contains
 * this field and calls that fragment's onActivityResult with request code 11, consuming the paste;
 * otherwise the normal paste runs. Finding the host means unwrapping the view's Context to a
 * FragmentActivity and then searching its fragment tree depth-first, entering only fragments whose
 * view holds this field.
 */
package com.solmeza.shgj.view;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.melink.bqmmsdk.widget.BQMMEditView;

import java.util.List;

/**
 * 聊天输入框：剪贴板里是图片（"EASEMOBIMG" + 图片路径）时，粘贴不插入文字，
 * 而是交给所在页面的 onActivityResult(11, RESULT_OK, null)，由页面把图片发出去
 */
public class PasteEditText extends BQMMEditView {
    /**
     * 剪贴板中图片的前缀
     */
    private static final String IMAGE_PREFIX = "EASEMOBIMG";
    /**
     * 页面处理粘贴图片的请求码
     */
    private static final int REQUEST_PASTE_IMAGE = 11;

    public PasteEditText(Context context) {
        super(context);
    }

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // With no ClipboardManager or no text, the condition below fails and the default paste
            // handles the item.
            CharSequence text = clipboard == null ? null : clipboard.getText();
            if (!TextUtils.isEmpty(text) && text.toString().startsWith(IMAGE_PREFIX)) {
                Fragment host = findHostFragment();
                if (host != null) {
                    host.onActivityResult(REQUEST_PASTE_IMAGE, Activity.RESULT_OK, null);
                }
                // Returns true even when no host fragment is found, so prefixed text is never
                // inserted into the field.
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * 包含本输入框的最内层 Fragment
     */
    private Fragment findHostFragment() {
        Context context = getContext();
        // A view's Context can be a wrapper such as a ContextThemeWrapper; unwrapping stops at the
        // FragmentActivity or at the first non-wrapper.
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // In a plain Activity there is no support fragment manager, so no host is found and the
        // image paste is dropped.
        if (!(context instanceof FragmentActivity)) {
            return null;
        }
        return findHostFragment(((FragmentActivity) context).getSupportFragmentManager().getFragments());
    }

    private Fragment findHostFragment(List<Fragment> fragments) {
        if (fragments == null) {
            return null;
        }
        for (Fragment fragment : fragments) {
            // At each level the first added fragment whose view contains this field wins, and the
            // search then descends into its child fragments.
            if (fragment != null && fragment.isAdded() && contains(fragment.getView())) {
                Fragment child = findHostFragment(fragment.getChildFragmentManager().getFragments());
                // The innermost match gets the result: a nested child if one contains the field,
                // otherwise this fragment.
                return child != null ? child : fragment;
            }
        }
        return null;
    }

    private boolean contains(View root) {
        if (root == null) {
            return false;
        }
        if (root == this) {
            return true;
        }
        // Climbs the ancestors of this view; reaching root means the field lies inside root's view
        // tree.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent == root) {
                return true;
            }
        }
        return false;
    }
}
