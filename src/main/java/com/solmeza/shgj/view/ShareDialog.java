/*
 * Bottom-anchored dialog that previews a share's title, content and image. Its Share button hands
 * the title, content and link to the system share chooser; both buttons close the dialog. title,
 * content and url are kept for share(), and the image address is only used for the preview.
 */
package com.solmeza.shgj.view;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.view.dialog.BaseDialog;
import com.solmeza.shgj.R;

/**
 * 分享对话框。应用没有接入分享 SDK，点击分享后把标题、内容和链接交给系统的分享选择器 (ACTION_SEND)。
 */
public class ShareDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Java runs field initializers after the super constructor returns, so even "= null" here
     * would erase the views that initView set during super().
     */
    private TextView titleView, contentView;

    private ImageView imageView;

    /**
     * Set in the constructor after super() and read only when Share is clicked.
     */
    private String title, content, url;

    /**
     * 初始化一个新创建的 ShareDialog 对象。
     *
     * @param context 宿主 Activity
     * @param title   分享标题
     * @param content 分享内容
     * @param url     分享链接
     * @param image   分享图片地址，只用于预览
     */
    public ShareDialog(Context context, String title, String content, String url, String image) {
        super(context, R.style.DialogTransBottomStyle);
        // initView has already run inside the super constructor, so the views exist here.
        this.title = title;
        this.content = content;
        this.url = url;
        titleView.setText(title);
        contentView.setText(content);
        ImageLoader.display(image, imageView);
    }

    @Override
    protected void initView() {
        // Runs from the BaseDialog constructor: the fields set here must have no initializers.
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.lay_dialog_share, null));
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        imageView = (ImageView) findViewById(R.id.iv_img);
        setClickListeners(this, findViewById(R.id.tv_share), findViewById(R.id.tv_cancel));
        // Back and a touch outside the dialog both close it.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // 90% of the screen width, e.g. 1080 px gives 972 px.
        lp.width = ScreenInfo.getScreenWidth() * 9 / 10;
        win.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        win.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_share) {
            share();
        }
        // Dismisses on both buttons, after share() has started the chooser.
        dismiss();
    }

    /**
     * 通过系统分享选择器发送文本：标题作为主题，内容后接链接作为正文。
     */
    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Example: content "A" and url "u" give the body "A\nu".
        intent.putExtra(Intent.EXTRA_TEXT, content + "\n" + url);
        Context context = getContext();
        // createChooser shows the picker each time instead of reusing a default app.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.text_share_chooser)));
    }
}
