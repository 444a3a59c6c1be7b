/*
 * Lets the user post or edit a listing, either an item for sale with photos (s_type "1") or a
 * wanted request without photos, and sends it to the server. initEvent picks the mode from the
 * arguments, fills the form when s_data holds an existing item, and sets up the photo grid, whose
 * backing list mDatum ends in a null "add" tile. Photos come from the camera or the album through
 * onIOSItemClick and onActivityResult. For a new post they stay as local paths and are uploaded
 * with the form in onClick. In edit mode each batch is uploaded at once and the returned URLs go
 * into the grid. onConnComplete tells the replies apart by request code: 3 is a photo upload, any
 * other code is the post itself.
 */
package com.solmeza.shgj.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;
import com.bellebex.ultimatefram.view.imageview.DelImageView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostMessageFrag extends BaseNetFragment implements View.OnClickListener, AdapterView.OnItemClickListener, IosListDialog.OnItemClickListener {
    private EditText etArea, etTitle, etDescribe, etNickname, etPhoneNum;

    /**
     * address holds the file path the camera writes to; it is set in onIOSItemClick and read back
     * in onActivityResult. id is the server's i_id of the item being edited and is only set when
     * s_data is given.
     */
    private String address, id;

    /**
     * Backs the grid: photo paths or URLs followed by one null entry that bindView draws as the
     * add tile, so the photo count is size minus one.
     */
    protected List<String> mDatum;
    private ImageGridAdapter mHouseAdapter;

    @Override
    public void onConnComplete(String s, int i, Object... objects) {
        // Request code 3 is the upload from uploadGoodsImg. The returned file list is inserted
        // just before the add tile; e.g. with two photos and the tile at index 2, the new URLs go
        // in from index 2 and the tile moves to the end.
        if (i == 3) {
            Map<String, Object> map = JsonUtils.parseMapWithKeys(s, new String[]{"file"});
            mDatum.addAll(mDatum.size() - 1, JsonUtils.parseStringList(map.get("file")));
            mHouseAdapter.notifyDataSetChanged();
        } else {
            // Any other code is the add or update request from onClick; the OK result tells the
            // caller the listing changed.
            sendMessage(null, "发布成功", null, 94208);
            this.setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public boolean isShowProgress(int i) {
        // Every request shows the progress dialog; onShowProgress changes its text for uploads.
        return true;
    }

    @Override
    public void initView() {
    }

    @Override
    public int setContentView() {
        return R.layout.lay_post_message;
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        GridView gv = (GridView) findViewById(R.id.gv);
        mDatum = new ArrayList<String>();
        // the trailing null entry is the "add picture" tile
        mDatum.add(null);
        gv.setOnItemClickListener(this);
        gv.setAdapter(mHouseAdapter = new ImageGridAdapter(getActivity(), mDatum, R.layout.lay_simple_del_imageview));

        // Type "1" is a sale listing with the photo grid and a single price. Other types are
        // purchase requests that hide the grid and show the low_price field, so the user can enter
        // a price range.
        if (getArguments().getString("s_type").equals("1")) {
            setFlexTitle("二手物品");
            setViewVisible(R.id.gv, View.VISIBLE);
            setViewVisible(R.id.et_money, View.GONE);
            setViewVisible(R.id.tv_1, View.GONE);
            setText(R.id.tv_mo_ney, "想卖多少");
            setTextHint(R.id.et_title, "一句话描述下宝贝吧");
            setTextHint(R.id.et_describe, "补充下宝贝的来历,成色,两点吧!  (500字以内)");
            // With s_data the screen edits an existing item: the fields are filled from its JSON,
            // and i_id is kept for the update call.
            if (getArguments().getString("s_data") != null) {
                Map<String, Object> map = JsonUtils.parseMapWithKeys(getArguments().getString("s_data"), new String[]{"id", "type", "title", "imageurl", "photo", "info", "low_price", "price", "head", "name", "sex", "location", "i_id", "update_time", "zone_id", "uid", "see_count", "mobile"});
                id = map.get("i_id").toString();
                setText(R.id.et_title, map.get("title"));
                setText(R.id.et_describe, map.get("info"));
                setText(R.id.et_price, map.get("price"));
                setText(R.id.et_nickname, map.get("name"));
                setText(R.id.et_phone_num, map.get("mobile"));
                setText(R.id.et_area, map.get("location"));
                ((RadioGroup) findViewById(R.id.rg_sex)).check(map.get("sex").equals("1") ? R.id.rb_sir : R.id.rb_lady);
                // The existing photos are server URLs. They go in before the add tile, which is
                // why bindView and the image viewer load from HTTP in edit mode.
                List<String> list = JsonUtils.parseStringList(map.get("photo"));
                mDatum.addAll(mDatum.size() - 1, list);
                mHouseAdapter.notifyDataSetChanged();
            }
        } else {
            setFlexTitle("物品求购");
            setViewVisible(R.id.gv, View.GONE);
            setViewVisible(R.id.et_money, View.VISIBLE);
            setViewVisible(R.id.tv_1, View.VISIBLE);
            setText(R.id.tv_mo_ney, "价格范围");
            setTextHint(R.id.et_title, "描述下你想购买的宝贝吧");
            setTextHint(R.id.et_describe, "补充下你想购买宝贝的详情信息吧!  (500字以内)");
            // Same prefill as the sale branch, plus low_price as the lower bound of the range; no
            // photos are loaded because the grid is hidden.
            if (getArguments().getString("s_data") != null) {
                Map<String, Object> map = JsonUtils.parseMapWithKeys(getArguments().getString("s_data"), new String[]{"id", "type", "title", "imageurl", "photo", "info", "low_price", "price", "head", "name", "sex", "location", "i_id", "update_time", "zone_id", "uid", "see_count", "mobile"});
                id = map.get("i_id").toString();
                setText(R.id.et_title, map.get("title"));
                setText(R.id.et_describe, map.get("info"));
                setText(R.id.et_money, map.get("low_price"));
                setText(R.id.et_price, map.get("price"));
                setText(R.id.et_nickname, map.get("name"));
                setText(R.id.et_phone_num, map.get("mobile"));
                setText(R.id.et_area, map.get("location"));
                ((RadioGroup) findViewById(R.id.rg_sex)).check(map.get("sex").equals("1") ? R.id.rb_sir : R.id.rb_lady);
            }
        }

        setOnFlexibleClickListener();
        compatTextSize(new int[]{R.id.et_title, R.id.et_describe, R.id.et_money, R.id.et_nickname, R.id.et_phone_num, R.id.rb_sir, R.id.rb_lady});
        // Only the release button uses this listener, so onClick does not check which view was
        // clicked.
        setOnClick(this, new int[]{R.id.tv_release});
        mCompatible.setHeights(new int[]{R.id.lin_title, R.id.lin_money, R.id.lin_name, R.id.lin_phone_num, R.id.lin_area}, 150);

        etTitle = (EditText) findViewById(R.id.et_title);
        etDescribe = (EditText) findViewById(R.id.et_describe);
        etNickname = (EditText) findViewById(R.id.et_nickname);
        etPhoneNum = (EditText) findViewById(R.id.et_phone_num);
        etArea = (EditText) findViewById(R.id.et_area);
    }


    @Override
    public void onClick(View v) {
        // The adapter count includes the add tile, so a count under 3 means fewer than two photos;
        // e.g. one photo gives a count of 2 and is rejected. Purchase requests skip this check.
        if (getArguments().getString("s_type").equals("1") && mHouseAdapter.getCount() < 3) {
            sendMessage(null, "请选择至少两张图片!", null, 94208);
        } else if (isEmpty(etTitle.getText()) || isEmpty(etDescribe.getText()) || isEmpty(etNickname.getText()) || isEmpty(etPhoneNum.getText()) || isEmpty(etArea.getText())) {
            sendMessage(null, "请完善信息!", null, 94208);
        } else {
            // New post: every grid entry except the trailing tile is a local path and is sent as a
            // "file[]" part of one multipart request with request code 1.
            if (getArguments().getString("s_data") == null) {
                List<String> list = mHouseAdapter.getItems();

                BitmapMap.BitmapEntry[] bitmaps = new BitmapMap.BitmapEntry[list.size() - 1];
                String[] names = new String[list.size() - 1];
                for (int i = 0; i < list.size() - 1; i++) {
                    bitmaps[i] = new BitmapMap.BitmapEntry(list.get(i), 200);
                    names[i] = "file[]";
                }
                // Sale listings send an empty low_price because that field is hidden. Sex is read
                // from the tag of the checked radio button.
                openUrl(Globals.Session.sessionId + "/service/Secondhands/add", new ParamMap(new String[]{"sess_id", "location", "type", "title", "info", "low_price", "price", "name", "sex", "mobile"},
                        new String[]{getSessId(), getTextViewText(R.id.et_area), getArguments().getString("s_type").equals("1") ? "1" : "2", getTextViewText(R.id.et_title), getTextViewText(R.id.et_describe),
                                getArguments().getString("s_type").equals("1") ? "" : getTextViewText(R.id.et_money), getTextViewText(R.id.et_price),
                                getTextViewText(R.id.et_nickname), (String) getViewTag(((RadioGroup) findViewById(R.id.rg_sex)).getCheckedRadioButtonId()),
                                getTextViewText(R.id.et_phone_num)}), new BitmapMap(names, bitmaps), 1, new Object[0]);
            } else {
                // Editing: photos were uploaded as they were picked, so the photo field is a JSON
                // array of the URLs in mDatum, without the tile.
                openUrl(Globals.Session.sessionId + "/user/issue/update", new ParamMap(new String[]{"sess_id", "i_id", "issue_type", "location", "type", "title", "info", "low_price", "price", "name", "sex", "mobile", "photo"},
                        new String[]{getSessId(), id, "2", getTextViewText(R.id.et_area), getArguments().getString("s_type").equals("1") ? "1" : "2", getTextViewText(R.id.et_title), getTextViewText(R.id.et_describe),
                                getArguments().getString("s_type").equals("1") ? "" : getTextViewText(R.id.et_money), getTextViewText(R.id.et_price),
                                getTextViewText(R.id.et_nickname), (String) getViewTag(((RadioGroup) findViewById(R.id.rg_sex)).getCheckedRadioButtonId()),
                                getTextViewText(R.id.et_phone_num), String.valueOf(JsonUtils.toJsonArray(mDatum.subList(0, mDatum.size() - 1).toArray()))}), 1, new Object[0]);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // The photo was saved to "address", which onIOSItemClick
                // set before launching the camera.
                case CameraUtils.REQUEST_TAKE_PHOTO:
                    // In edit mode the new photo is uploaded right away and the grid changes when
                    // the reply arrives. Otherwise the local path is put at the front, which keeps
                    // the tile last.
                    if (getArguments().getString("s_data") != null) {
                        List<String> lo = new ArrayList<String>();
                        lo.add(address);
                        uploadGoodsImg(lo);
                    } else {
                        mHouseAdapter.insertItem(0, address);
                    }
                    break;
                // 563 is the request code that onIOSItemClick uses to open PhotoAlbumActivity; the
                // chosen paths come back under "pickImage".
                case 563:
                    if (getArguments().getString("s_data") != null) {
                        List<String> s = data.getStringArrayListExtra("pickImage");
                        uploadGoodsImg(s);
                    } else {
                        for (String img : data.getStringArrayListExtra("pickImage")) {
                            mHouseAdapter.insertItem(0, img);
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Builds one "file[]" part per path and posts them with request code 3, so onConnComplete adds
     * the returned URLs to the grid.
     */
    private void uploadGoodsImg(List<String> fileList) {
        String[] s = new String[fileList.size()];
        BitmapMap.BitmapEntry[] bitmapEntries = new BitmapMap.BitmapEntry[fileList.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = "file[]";
        }
        for (int i = 0; i < s.length; i++) {
            bitmapEntries[i] = new BitmapMap.BitmapEntry(fileList.get(i), 200);
        }
        openUrl(Globals.Session.sessionId + "/user/issue/upload_image", new ParamMap(new String[]{"sess_id"},
                new String[]{getSessId()}), new BitmapMap(s, bitmapEntries), 3, new Object[0]);
        sendMessage(null, "正在上传图片,请稍后!", null, 94208);
    }

    @Override
    public void onShowProgress(IosProgressDialog p, int id) {
        // Only the photo upload gets its own message; other requests keep the dialog's default
        // text.
        switch (id) {
            case 3:
                p.setMessage("正在上传,请稍后!");
                break;
        }
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView tvView, int positon, Object o) {
        // Both choices are ignored when no SD card is mounted.
        if (FileUtils.isSdCardMounted())
            switch (positon) {
                case 0: {
                    // The target file is named from the current time in milliseconds, and its path
                    // is kept in address for onActivityResult.
                    CameraUtils.takePhoto(this, address = FileUtils.getFilePath(System.currentTimeMillis() + ".png", true));
                    break;
                }
                case 1: {
                    Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
                    // Caps the album pick at the room left under six photos; e.g. two photos give
                    // a count of 3 and a maximum of 4.
                    intent.putExtra("i_max_select", 6 - (mHouseAdapter.getCount() - 1));
                    startActivityForResult(intent, 563);
                    break;
                }
            }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last cell is the add tile: it offers camera or album unless six photos are already
        // there. The two dialog items arrive in onIOSItemClick as positions 0 and 1.
        if (position == parent.getCount() - 1) {
            if (mHouseAdapter.getCount() - 1 >= 6)
                sendMessage(null, getString(R.string.text_f_max_images, 6), null, 94208);
            else
                showDialog(1, new IosListDialog(getActivity())
                        .addItem(getString(R.string.text_take_photo), 0)
                        .addItem(getString(R.string.text_choose_photo), 0)
                        .setOnItemClickListener(this));
        } else {
            // Any other cell opens the viewer at that position with the photo list minus the tile.
            // Images load from HTTP in edit mode and from storage otherwise.
            List list = ((ArrayListAdapter) parent.getAdapter()).getItems();
            List list1 = new ArrayList<String>();
            for (int i = 0; i < list.size() - 1; i++) {
                list1.add(list.get(i));
            }
            startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"},
                    new Object[]{list1, "data_list"
                            , (getArguments().getString("s_data") != null ? ImageLoader.ImageSource.HTTP : ImageLoader.ImageSource.STORAGE).ordinal(), position}, false);
        }
    }

    private class ImageGridAdapter extends ArrayListAdapter {

        public ImageGridAdapter(Context context, List<String> dataSource, int layoutId) {
            super(context, dataSource, layoutId);
        }

        @Override
        public void bindView(Object data, ViewHolder holder, final int position) {
            ViewHelper.setSize(holder.getRootView(), 250);
            final DelImageView mViewGroup = (DelImageView) holder.getRootView();
            // The last position is the add tile: it has no delete button and shows the add icon
            // instead of a photo.
            if (mDatum.size() - 1 == position) {
                mViewGroup.setDelViewVisibility(View.GONE);
                ImageLoader.display(R.drawable.icon_add_pic, mViewGroup.getImageView(), ImageLoader.ImageSource.DRAWABLE);
            } else {
                mViewGroup.setDelViewVisibility(View.VISIBLE);
                // In edit mode the entries are URLs returned by the server; in a new post they are
                // local file paths.
                if (getArguments().getString("s_type") != null && getArguments().getString("s_data") != null) {
                    ImageLoader.display(data, mViewGroup.getImageView(), ImageLoader.ImageSource.HTTP);
                } else {
                    ImageLoader.display(data, mViewGroup.getImageView(), ImageLoader.ImageSource.STORAGE);
                }
            }

            mViewGroup.setOnDeleteListener(new DelImageView.OnDeleteListener() {
                @Override
                public void onDelete(ImageView imageView) {
                    // Removes the entry at this cell's position from mDatum, the list the adapter
                    // was built on, and redraws the grid.
                    mDatum.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
    }
}
