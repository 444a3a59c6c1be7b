/*
 * First step of creating a group: the user picks a portrait by camera or album and enters a name
 * and an introduction. imagePath is set either when the camera is launched, before the photo
 * exists, or when the album returns, which is why the next button checks that the file exists. The
 * makeGroup request uploads the name, the description and the photo. The groupid from its reply is
 * passed with the local photo path and the name to CreateGroupSecondFrag.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Activity;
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
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.io.File;
import java.util.Map;

public class CreateGroupFirstFrag extends BaseNetFragment implements View.OnClickListener, IosListDialog.OnItemClickListener {
    private ImageView ivPortrait;
    private EditText etName, etIntroduce;
    /**
     * Local file path of the chosen portrait; stays null until a photo source is picked.
     */
    private String imagePath;

    @Override
    public int setContentView() {
        return R.layout.lay_create_group_first;
    }

    @Override
    public void initView() {
        etName = (EditText) findViewById(R.id.et_name);
        etIntroduce = (EditText) findViewById(R.id.et_introduce);
        ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_enter_group_name);
        compatTextSize(new TextView[]{etIntroduce, etName});
        ViewHelper.setHeights(new View[]{etName, etIntroduce}, new int[]{146,350});
        mCompatible.setSizes(new int[]{R.id.iv_portrait, R.id.iv_add}, new int[]{250, 250});
        mCompatible.setHeights(new int[]{R.id.tv_next}, new int[]{130});
        setOnClick(this, new int[]{R.id.tv_next, R.id.iv_add});
        // The enabled state of tv_next is tied to the name and introduction fields, with the
        // values 2 and 1 given per field.
        ButtonEnabler.bindEnabledAll(new TextView[]{(TextView) findViewById(R.id.et_name), (TextView) findViewById(R.id.et_introduce)}, new int[]{2, 1},
                findViewById(R.id.tv_next));
    }

    @Override
    public void onConnComplete(String result, int requestType, Object[] obj) {
        // Only makeGroup is sent from this screen, so every reply is read as its result.
        Map map = JsonUtils.parseMapWithKeys(result, new String[]{"groupid"});
        // The local image path, not a server URL, is passed on for the next screen to display.
        replaceFragment(new CreateGroupSecondFrag().setArgument(new String[]{"s_photo", "s_group_name", "s_group_id"}, new Object[]{imagePath,
                etName.getText().toString(), map.get("groupid")}), true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add:
                showDialog(1, new IosListDialog(getActivity()).addItem(getString(R.string.text_take_photo), 0).addItem(getString(R.string.text_choose_photo), 0)
                        .setOnItemClickListener(this));
                break;
            case R.id.tv_next:
                // A portrait is required, and imagePath must point at an image file that
                // actually exists.
                if (imagePath == null || !new File(imagePath).exists()) {
                    sendMessage(null, getString(R.string.text_please_add_a_portrait), null, 0x17000);
                } else {
                    // Posts the name and introduction as fields and the portrait as the file part,
                    // with 200 given to its BitmapEntry.
                    openUrl(Globals.Session.sessionId + "/sns/hxgroupTwo/makeGroup", new ParamMap(new String[]{"sess_id", "group_name", "describe"},
                            new String[]{getSessId(), etName.getText().toString(), etIntroduce.getText().toString()}), new BitmapMap(new String[]{"file"},
                            new BitmapMap.BitmapEntry[]{new BitmapMap.BitmapEntry(imagePath, 200)}));
                }
                break;
        }
    }

    @Override
    public boolean isShowProgress(int requestType) {
        // A progress indicator is shown for every request.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only album results set imagePath; a camera result falls to default and keeps the
            // path chosen when the camera was launched.
            switch (requestCode) {
                case 0x233:// 相册选图
                    // The album was opened in single-pick mode, so only the first path is used.
                    imagePath = data.getStringArrayListExtra("pickImage").get(0);
                    break;
                default:
                    break;
            }
            // Runs for any OK result, so a camera shot is shown from the path set before launch.
            setViewVisible(new int[]{R.id.iv_portrait}, new int[]{View.VISIBLE});
            ImageLoader.displayNoListener(imagePath, ivPortrait, ImageLoader.ImageSource.STORAGE);
        }
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView view, int position, Object data) {
        switch (position) {
            case 0:
                // The photo path is built from the current time and stored before the camera
                // opens.
                CameraUtils.takePhoto(this, imagePath = FileUtils.getFilePath(System.currentTimeMillis() + ".png", true));
                break;
            case 1:
                Intent i = new Intent(getActivity(), PhotoAlbumActivity.class);
                // Single-pick mode; the result comes back under code 0x233.
                i.putExtra("b_isSingle", true);
                startActivityForResult(i, 0x233);
                break;
        }
    }
}
