/*
 * Runs view operations on the thread that created the singleton, so other threads can send them.
 * Each operation travels as a UiMessage in a Handler Message: Message.what selects the operation,
 * the UiMessage's view, text and data are its operands, and its optional Callback is called after
 * the operation. getInstance must be called once before any static send or remove method, which
 * check the instance through ValueUtils.checkApplication.
 */
package com.bellebex.ultimatefram.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.ultimatefram.log.Logger;

import java.lang.ref.WeakReference;

public class UiHandler extends Handler{

    private static UiHandler instance;
    private Toast toast;
    private final Context context;

    /**
     * Handler's no-argument constructor binds to the current thread's Looper, so creating the
     * instance on the main thread lets handleMessage touch views.
     */
    private UiHandler(Context context) {
        this.context = new WeakReference<>(context).get();
    }

    /**
     * Only the first context is used; later calls return the existing instance unchanged.
     */
    public static UiHandler getInstance(Context context) {
        if (instance == null) {
            instance = new UiHandler(context);
        }
        return instance;
    }

    public static void sendMessage(UiMessage msg,int what){
        checkInstance();
        Message message = instance.obtainMessage();
        message.what = what;
        message.obj = msg;
        instance.sendMessage(message);
    }

    public static void sendMessageDelayed(UiMessage msg,int what,long delayMillis){
        checkInstance();
        Message message = instance.obtainMessage();
        message.what = what;
        message.obj = msg;
        instance.sendMessageDelayed(message, delayMillis);
    }

    public static void removeMessages(UiMessage msg, int what){
        checkInstance();
        // Removes only pending messages that have both this what and this same UiMessage object.
        instance.removeMessages(what, msg);
    }

    public static void postDelayed(Runnable runnable,int delay){
        checkInstance();
        instance.postDelayed(runnable, (long) delay);
    }
    public static void removeRunnable(Runnable runnable){
        checkInstance();
        instance.removeCallbacks(runnable);
    }
    private static void checkInstance(){
        ValueUtils.checkApplication(instance);
    }

    @CallSuper
    @Override
    public void handleMessage(Message msg) {
        // Messages whose obj is not a UiMessage are ignored entirely, and their listener is never
        // called.
        if (msg.obj instanceof UiMessage) {
            final UiMessage message = (UiMessage) msg.obj;
            switch (msg.what) {
                case 94209:
                    // data must be an Integer holding one of the three View visibility constants;
                    // any other value leaves the view unchanged, though the listener still runs.
                    switch ((int) getData(message)) {
                        case View.VISIBLE:
                            getView(message).setVisibility(View.VISIBLE);
                            break;
                        case View.GONE:
                            getView(message).setVisibility(View.GONE);
                            break;
                        case View.INVISIBLE:
                            getView(message).setVisibility(View.INVISIBLE);
                            break;
                    }
                    break;
                case 94210:
                    ((TextView) getView(message)).setText(getText(message));
                    break;
                case 94211:
                    ((ImageView) getView(message)).setImageBitmap((Bitmap) getData(message));
                    break;
                case 94212:
                    ((ImageView) getView(message)).setImageResource((Integer) getData(message));
                    break;
                case 94213:
                    final View addView = getView(message);
                    ((ViewGroup) getData(message)).addView(addView);
                    break;
                case 94215:
                    final ViewGroup viewGroup = getData(message);
                    // Removes the last child of the ViewGroup given as data.
                    viewGroup.removeViewAt(viewGroup.getChildCount() - 1);
                    break;
                case 94208:
                    final String text = getText(message);
                    // One Toast is reused, so a new toast replaces the showing text instead of
                    // queueing behind it.
                    if (toast == null) {
                        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                    } else {
                        toast.setText(text);
                    }
                    toast.show();
                    break;
                case 94214:
                    getView(message).setEnabled((boolean) getData(message));
                    break;
                // Does no view work, so only the listener dispatch below happens.
                case 1118481:
                    break;
                default:
                    Logger.warn("Temporary does not support the operation:" + msg.what);
                    break;
            }
            // The listener runs for every UiMessage handled, including what values that fall to
            // the default branch.
            dispatchListener(msg, message);
        }
    }

    private void dispatchListener(Message msg, UiMessage message) {
        final UiMessage.Callback listener = getListener(message);
        if (listener != null) {
            // The callback receives the UiMessage's own what value and, as action, the
            // Message.what that chose the operation.
            listener.onResult(message, getWhat(message), msg.what);
        }
    }

    private <T extends View> T getView(UiMessage msg) {
        return (T) msg.getView();
    }

    private String getText(UiMessage msg) {
        return ValueUtils.isAnyEmpty(msg.getText()) ? "" : msg.getText().toString();
    }

    private <T> T getData(UiMessage msg) {
        return (T) msg.getData();
    }

    private int getWhat(UiMessage msg) {
        return msg.getWhat();
    }

    private UiMessage.Callback getListener(UiMessage msg) {
        return msg.getListener();
    }

    /**
     * Fixed set of operands for one UI operation, with an optional callback and caller-defined
     * what and args.
     */
    public static class UiMessage {
        private final View view;
        private final Object text;
        private final Object data;
        private final Callback listener;
        private final int what;
        private final Object[] args;

        private UiMessage(View view, Object text, Object data, Callback listener, int what, Object... args) {
            this.view = view;
            this.text = text;
            this.data = data;
            this.listener = listener;
            this.what = what;
            this.args = args;
        }

        public View getView() {
            return view;
        }

        public Object getText() {
            return text;
        }

        public Object getData() {
            return data;
        }

        public int getWhat() {
            return what;
        }

        public Object[] getArgs() {
            return args;
        }

        public Callback getListener() {
            return listener;
        }

        public static UiMessage create(View view, Object text, Object data) {
            return create(view, text, data, null);
        }

        public static UiMessage create(View view, Object text, Object data, Callback listener) {
            // The shorter create overloads set what to 0 and leave args empty.
            return create(view, text, data, listener, 0);
        }

        public static UiMessage create(View view, Object text, Object data, Callback listener, int what, Object... args) {
            return new UiMessage(view, text, data, listener, what, args);
        }

        public interface Callback {
            public abstract void onResult(UiMessage message, int what, int action);
        }
    }
}
