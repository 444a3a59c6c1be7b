/*
 * Shows a profile form where the user enters a nickname and picks a portrait, either by taking a
 * photo or by choosing one from the album, and uploads both. Tapping the image opens a two-item
 * dialog. The camera path is stored in address before capture, while the album result fills
 * address in onActivityResult. A successful result also tags ivPortrait, and that tag is what
 * improvedInfo checks. After the upload completes, the returned nickname and photo are saved to
 * preferences and MainActivity is opened.
 */
package com.solmeza.shgj.loginRegister;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.UiHandler;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.main.MainActivity;

import java.util.Map;

public class RegisterThirdFrag extends BaseNetFragment implements View.OnClickListener
        , IosListDialog.OnItemClickListener {
    /**
     * Its tag is set only in onActivityResult after a RESULT_OK result, so a null tag means no
     * portrait has been chosen yet.
     */
    private ImageView ivPortrait;// 头像
    private EditText etNickName;
    /**
     * Local file path of the portrait, shared by the dialog, the activity result and uploadData,
     * which sends whatever it holds.
     */
    private String address;

    @Override
    public void initView() {
        ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
        etNickName = (EditText) findViewById(R.id.et_nickname);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle(R.string.text_fillInfo);
        setOnFlexibleClickListener();
        setOnClick(this, R.id.iv_choose_image, R.id.btn_homePager);
        mCompatible.setHeights(new int[]{R.id.btn_homePager, R.id.et_nickname}, 120);
        compatTextSize(etNickName);
        mCompatible.setHeight(R.id.rl_portrait_group, 316);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_register_third;
    }

    @Override
    public void onConnComplete(String result, int reqCode, Object[] attch) {
        // Only nickname and user_photo are read from the response; they are written as s_nickname
        // and s_photo under user_info before MainActivity starts.
        Map<String, Object> resultMap = JsonUtils.parseMapWithKeys(result, "nickname", "user_photo");
        editPreference("user_info", new String[]{"s_nickname", "s_photo"}, new Object[]{resultMap.get
                ("nickname"), resultMap.get("user_photo")});
        startActivity(MainActivity.class, null, null, true);//进入 主页
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_choose_image:
                showDialog(1, null, null);
                break;
            case R.id.btn_homePager:   //上传 保存数据 进入首页
                uploadData();
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle options, Object attchment) {
        // Item order matters: onIOSItemClick treats whichButton 0 as taking a photo and 1 as
        // choosing from the album.
        return new IosListDialog(getActivity())
                .addItem(getString(R.string.text_take_photo), 0)
                .addItem(getString(R.string.text_choose_photo), 0)
                .setOnItemClickListener(this);
    }

    private void uploadData() {
        if (improvedInfo()) {
            // The session id and the typed nickname go as text fields, and the portrait goes as a
            // separate bitmap part named file.
            ParamMap params = new ParamMap(new String[]{"sess_id", "nickname"},
                    new String[]{getSessId(), etNickName.getText().toString()});
            BitmapMap.BitmapEntry bitmapEntry = new BitmapMap.BitmapEntry(address, 200);
            BitmapMap bitmaps = new BitmapMap(new String[]{"file"},
                    new BitmapMap.BitmapEntry[]{bitmapEntry});
            openUrl(Globals.Session.sessionId + "/user/Userinfo/enterInfor", params, bitmaps);
        }
    }

    @Override
    public void onShowProgress(IosProgressDialog dialog, int reqCode) {
        dialog.setMessage(getString(R.string.text_uploading));
    }

    @Override
    public boolean isShowProgress(int reqCode) {
        return true;
    }

    /**
     * Checks run in order and stop at the first failure, so an empty nickname is reported even
     * when the portrait is also missing; only one message is shown per tap.
     */
    private boolean improvedInfo() {
        if (isEmpty(etNickName.getText())) {
            UiHandler.sendMessage(UiHandler.UiMessage.create(null, getString(R.string
                            .text_please_enter_nickname), null),
                    94208);
            return false;
        } else if (ivPortrait.getTag() == null) {
            UiHandler.sendMessage(UiHandler.UiMessage.create(null, getString(R.string
                            .text_please_add_a_portrait), null),
                    94208);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // For request 563 the path is the first entry of the pickImage list; any other
                // request, such as the camera, keeps the path assigned in onIOSItemClick before
                // capture.
                switch (requestCode) {
                    case 563:// 相册选图
                        address = data.getStringArrayListExtra("pickImage").get(0);
                        break;
                    default:
                        break;
                }
                // The tag is set for every RESULT_OK result, whatever the request code, before the
                // image at address is displayed.
                ivPortrait.setTag(1);//用来记录是否 已添加 头像
                ImageLoader.displayNoListener(address, ivPortrait, ImageLoader
                        .ImageSource.STORAGE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView tv, int whichButton,
                               Object attch) {
        switch (whichButton) {
            case 0:
                // The camera writes to this new timestamped file, so address already points at the
                // photo by the time the result arrives.
                address = FileUtils.getFilePath(System.currentTimeMillis() + ".png", true);
                CameraUtils.takePhoto(this, address);
                break;
            case 1:
                Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
                intent.putExtra("b_isSingle", true);
                startActivityForResult(intent, 563);
                break;
            default:
                break;
        }
    }
}
