/*
 * Two-button confirmation dialog. Setters fill the title, message and button texts, and show()
 * then decides which views are visible and what colors they use. Either button calls the single
 * OnIOSClickListener with the clicked view plus the dialog's data and tag, and then closes the
 * dialog. A caller can put its own view into the content container in place of the default
 * content.
 */
package com.bellebex.ultimatefram.view.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;

public class IosAlertDialog extends BaseDialog implements View.OnClickListener {

    public IosAlertDialog(Context context) {
        this(context, R.style.DialogScalePopupStyle);
    }

    public IosAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void initView() {
        // Inflated with no parent; the view lookups below depend on these ids existing in
        // lay_ios_alert_dialog.
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.lay_ios_alert_dialog, null));
        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_message);
        positiveButton = (TextView) findViewById(R.id.tv_positive);
        negativeButton = (TextView) findViewById(R.id.tv_negative);
        divider = findViewById(R.id.v_divide);
        contentContainer = (ViewGroup) findViewById(R.id.lin_content);
        // Sets the height of the row that holds the buttons, not of the positive button alone.
        ViewHelper.setHeight((ViewGroup) positiveButton.getParent(), 135);
        // Back closes the dialog, but a touch outside it does not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setClickListeners(this, positiveButton, negativeButton);
    }

    public IosAlertDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public IosAlertDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    /**
     * An empty text is ignored, so the button keeps the text it already has from the layout.
     */
    public IosAlertDialog setNegativeText(String text) {
        if(!ValueUtils.isAnyEmpty(text)) {
            negativeButton.setText(text);
        }
        return this;
    }

    public IosAlertDialog setPositiveText(String text) {
        if(!ValueUtils.isAnyEmpty(text)) {
            positiveButton.setText(text);
        }
        return this;
    }

    public IosAlertDialog setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
        return this;
    }

    /**
     * Overridden so that chaining keeps the IosAlertDialog type; the value is still stored in
     * BaseDialog.
     */
    @Override
    public IosAlertDialog setData(Object data) {
        return setDataAndReturn(data);
    }

    public IosAlertDialog setContentLayout(int layoutId) {
        // Inflated with a null parent, so the layout_ attributes on the root of the inflated
        // layout are not applied.
        setCustomView(LayoutInflater.from(getContext()).inflate(layoutId, null));
        return this;
    }

    public IosAlertDialog setCustomView(View view) {
        // Any view added earlier is removed first, so the container holds only one custom view at
        // a time.
        contentContainer.removeAllViews();
        contentContainer.addView(view);
        return this;
    }

    /**
     * The container that holds the view given to setContentLayout/setCustomView, for looking up
     * its children.
     */
    public ViewGroup getContentView() {
        return contentContainer;
    }

    @Override
    public void show() {
        // Message visibility is worked out here, at show time, so a message set or cleared before
        // show() is reflected.
        if(TextUtils.isEmpty(messageView.getText())) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
        }
        // Single-button mode hides the message even when it has text, along with the divider and
        // the negative button. The positive button gets a background with its bottom corners
        // rounded.
        if(singleButton) {
            positiveButton.setBackgroundResource(R.drawable.bg_selector_bottom_corner);
            messageView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
        // A color of 0 keeps the layout's own color. A title color, when set, is also used for the
        // message.
        if(titleColor != 0) {
            titleView.setTextColor(titleColor);
            messageView.setTextColor(titleColor);
        }
        if(positiveColor != 0) {
            positiveButton.setTextColor(positiveColor);
        }
        if(negativeColor != 0) {
            negativeButton.setTextColor(negativeColor);
        }
        super.show();
    }

    @Override
    public void onClick(View view) {
        // The listener receives the clicked view, so it tells the two buttons apart by their id.
        // The dialog is dismissed after the callback whether or not a listener is set.
        if(clickListener != null) {
            clickListener.onIOSClick(view, getData(), getTag());
        }
        super.dismiss();
    }

    private TextView titleView;
    private TextView messageView;
    private TextView negativeButton;
    private TextView positiveButton;
    private View divider;
    private ViewGroup contentContainer;
    private boolean singleButton;
    private int titleColor;
    private int positiveColor;
    private int negativeColor;

    public IosAlertDialog setDataAndReturn(Object data) {
        super.setData(data);
        return this;
    }

    public IosAlertDialog setOnIOSClickListener(OnIOSClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    private OnIOSClickListener clickListener;

    /**
     * Callback for a button click, receiving the data and tag set on the dialog.
     */
    public interface OnIOSClickListener {

        void onIOSClick(View view, Object data, int tag);

    }

}
