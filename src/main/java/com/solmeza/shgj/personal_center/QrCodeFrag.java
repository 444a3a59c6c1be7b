/*
 * Shows a QR code image fetched from the server, centered in a 300 dp square. setCustomContentView
 * builds the image view, and openUrl sends a request carrying the session id. onConnComplete reads
 * "qrcode_img" from the JSON reply and displays that image in the view.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

public class QrCodeFrag extends BaseNetFragment {

    private ImageView ivImg;

    @Override
    public int setContentView() {
        return 0;
    }

    @Override
    public void initView() {
    }

    @Override
    public View setCustomContentView() {
        ivImg = new ImageView(getActivity());

        // 300 dp is converted to pixels for both sides, so the image keeps the same square box on
        // any screen density.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) ScreenInfo.dpToPx(300), (int) ScreenInfo.dpToPx(300));
        // Gravity in FrameLayout params centers the view when its parent is a FrameLayout.
        lp.gravity = Gravity.CENTER;

        ivImg.setLayoutParams(lp);
        return ivImg;
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        // Runs the base setup before setting the title and bar listener.
        super.initEvent(savedInstanceState);
        setFlexTitle(R.string.text_qr_code);
        setOnFlexibleClickListener();
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/user/aboutus/getQrcode", new ParamMap(
                        new String[]{
                                "sess_id"
                        }
                        , new String[]{
                                getSessId()
                        }
                )
        );
    }

    @Override
    public void onConnComplete(String result, int requestCode, Object[] objs) {
        // Every response is handled the same way, with no request-code check.
        ImageLoader.display(JsonUtils.parseMapWithKeys(result, "qrcode_img").get("qrcode_img"), ivImg);
    }
}
