/*
 * Lets the user compose a post from text plus up to mImageMaxNum local images and upload it. The
 * image paths live in mDatum, newest first, with a trailing null that the grid shows as an add
 * tile. Taps on that tile open a camera or album choice, and the results are inserted ahead of the
 * placeholder. Text edits and image changes both toggle the send action, which must have non-blank
 * text or at least one image. Sending posts the text and every real image path as "file[]" parts,
 * then shows the reply's "message" and returns RESULT_OK to the host activity.
 */
package com.solmeza.shgj.neighbor.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.imageview.DelImageView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;

public class ApplyDynamicFrag extends BaseNetFragment implements TextWatcher,AdapterView.OnItemClickListener,IosListDialog.OnItemClickListener {

    protected EditText etDynamic;
    private GridView gv;
    private DynamicImageAdapter adapter;
    /**
     * Always ends with a null placeholder, so the number of real images is size()-1 throughout
     * this class.
     */
    protected List<String> mDatum;
    /**
     * Set just before the camera is launched and read back in onActivityResult when the photo
     * arrives.
     */
    protected String address;
    protected int mImageMaxNum =9;
    @Override
    public void initEvent(Bundle savedInstanceState) {
        // Sending starts disabled because the composer begins with no text and no images.
        setFlexRightTextEnable(false);
        setFlexTitle(R.string.text_dynamic);
        setFlexRightText(getString(R.string.text_send));
        setOnFlexibleClickListener();
        mDatum = new ArrayList<String>();
        // The placeholder is added first, and every later insert goes to index 0, so it stays at
        // the last position.
        mDatum.add(null);
        adapter = new DynamicImageAdapter(getActivity(),mDatum,R.layout.lay_simple_del_imageview);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);

        etDynamic.addTextChangedListener(this);

        compatTextSize(new TextView[]{etDynamic});
    }

    @Override
    public int setContentView() {
        return R.layout.lay_apply_dynamic;
    }

    @Override
    public void initView() {
        etDynamic = (EditText)findViewById(R.id.et_dynamic);
        gv = (GridView)findViewById(R.id.gv);
    }

    @Override
    public void onConnComplete(String type, int resposeResult, Object[] backTag) {
        hideInput();
        // Runs after the request finishes and hands RESULT_OK back to the host activity with no
        // data.
        setActivityResult(Activity.RESULT_OK,null);
    }

    @Override
    public void onResponse(String url, int method, Object... params) {
        super.onResponse(url, method, params);
        // Takes the "message" value from the parsed response and passes it to sendMessage for
        // display.
        sendMessage(null,JsonUtils.parseMapWithKeys(url, new String[]{"message"}).get("message"),null,94208);
    }

    @Override
    public void onRightClickListener() {
        // Sizing to size()-1 leaves out the placeholder, e.g. [b, a, null] gives two entries, each
        // sent under the repeated key "file[]".
        String[] keys = new String[mDatum.size()-1];
        BitmapMap.BitmapEntry[] entrys = new BitmapMap.BitmapEntry[mDatum.size()-1];
        for (int i=0; i<keys.length; i++){
            entrys[i] = new BitmapMap.BitmapEntry(mDatum.get(i),200);
        }
        for (int i=0;i<keys.length;i++){
            keys[i] ="file[]";
        }
        // An empty editor is sent as "" rather than skipped.
        openUrl(Globals.Session.sessionId + "/sns/tweetTwo/sendTweet", new ParamMap(new String[]{"sess_id","text"},new String[]{getSessId(),TextUtils.isEmpty(etDynamic.getText())?"":etDynamic.getText().toString()}),new BitmapMap(keys,entrys));
    }

    @Override
    public boolean isShowProgress(int resposeResult) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the final cell, the placeholder, reacts; its dialog items map to positions 0
        // (camera) and 1 (album) below.
        if (position == parent.getCount()-1){//添加
            showDialog(1,new IosListDialog(getActivity()).addItem(getString(R.string.text_take_photo), 0)
                    .addItem(getString(R.string.text_choose_photo), 0).setOnItemClickListener(this));
        }
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView tv, int position, Object items) {
        // With 9 real images already chosen, both choices are refused and the limit is reported
        // instead.
        if (mDatum.size()-1 >=mImageMaxNum){
            sendMessage(null,getString(R.string.text_f_max_images,mImageMaxNum),null,94208);
        }else {
            switch (position) {
                case 0://拍照
                    // A timestamp-based name gives each capture its own file.
                    address = FileUtils.getFilePath(System.currentTimeMillis()+ ".png",true);
                    CameraUtils.takePhoto(this, address);
                    break;
                case 1://选择照片
                    Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
                    // The album may add only the remaining slots, e.g. 3 images already chosen
                    // leaves 9-3=6.
                    intent.putExtra("i_max_select",mImageMaxNum-(mDatum.size()-1));
                    startActivityForResult(intent,563);
                    break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // && binds tighter than ||, so this reads (non-blank text) or (at least one image).
        if (s.length()>0&&!TextUtils.isEmpty(s.toString().trim())||mDatum.size()>1) {
            setFlexRightTextEnable(true);
        } else setFlexRightTextEnable(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or album returns early and leaves the grid unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case CameraUtils.REQUEST_TAKE_PHOTO:
                mDatum.add(0,address);
                break;
            case 563:
                List<String> datum = data.getStringArrayListExtra("pickImage");
                for (String path : datum){
                    // Each picked path goes to the front, so the album's last entry ends up first.
                    mDatum.add(0,path);
                }
                break;

        }
        adapter.notifyDataSetChanged();
    }
    private class DynamicImageAdapter extends ArrayListAdapter{

        public DynamicImageAdapter(Context context, List items, int layoutId) {
            super(context, items, layoutId);
        }

        @Override
        public void bindView(final Object item, ViewHolder holder, final int position) {

            ViewHelper.setSize(holder.getRootView(),230);
            DelImageView view = (DelImageView)holder.getRootView();
            // The last row is the placeholder, so it gets the add icon and no delete control.
            if (mDatum.size()-1 == position) {
                view.setDelViewVisibility(View.GONE);
                ImageLoader.display(R.drawable.icon_add_img, view.getImageView(), ImageLoader.ImageSource.DRAWABLE);
            }else {
                view.setDelViewVisibility(View.VISIBLE);
                ImageLoader.display(item,view.getImageView(), ImageLoader.ImageSource.STORAGE);
            }
            view.setOnDeleteListener(new DelImageView.OnDeleteListener() {
                @Override
                public void onDelete(ImageView view) {
                    // Uses the position captured when this cell was bound; notifyDataSetChanged
                    // then rebinds every cell with its current index.
                    mDatum.remove(position);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // getCount() includes the placeholder, so >1 means at least one image; unlike
            // afterTextChanged, any text counts here, even whitespace.
            if (getCount()>1 || etDynamic.getText().length()>0){
                setFlexRightTextEnable(true);
            }  else {
                setFlexRightTextEnable(false);
            }
        }
    }
}
