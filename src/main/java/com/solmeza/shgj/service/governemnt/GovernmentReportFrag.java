/*
 * Builds a party-member report form and submits it to the member add endpoint. Text fields, a sex
 * choice from an iOS-style list dialog and a birth date from a time picker popup are read at
 * submit time. The birth date is kept in mTime as epoch seconds. Photos come from the camera or
 * the album and are uploaded first with request id 1. The URLs that come back are inserted into
 * ImageGridAdapter. That adapter's last item is a null placeholder that acts as the add tile, so
 * every reader of the photo list drops the final element.
 */
package com.solmeza.shgj.service.governemnt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.imageview.DelImageView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.TimePickerPopup;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GovernmentReportFrag extends BaseNetFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, IosListDialog.OnItemClickListener, TimePickerPopup.OnTimeSelectListener {

    /**
     * Birth date in epoch seconds, sent as "time". It stays 0 until a date is accepted.
     */
    private long mTime;

    /**
     * It is set just before the camera starts, because onActivityResult gets no path back for
     * REQUEST_TAKE_PHOTO and must read it from here.
     */
    private String mImagePath;//记录 拍照的图片的地址
    /**
     * Holds the uploaded photo URLs, followed by one trailing null placeholder.
     */
    private ImageGridAdapter mImageAdapter;

    /**
     * Created on the first birthday request, then reused and re-shown on later requests.
     */
    private TimePickerPopup timePopupWindow;

    @Override
    public int setContentView() {
        return R.layout.lay_government_report;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle("党员报备");
        setOnClick(this, new int[]{R.id.tv_sex, R.id.tv_date, R.id.tv_release});
        compatTextSize(new int[]{R.id.et_name, R.id.et_nationality, R.id.et_card, R.id.et_address, R.id.et_phone_num});
        // ButtonEnabler ties the enabled state of the release button to the listed text views.
        ButtonEnabler.bindEnabledAll(new TextView[]{
                (TextView) findViewById(R.id.et_name), (TextView) findViewById(R.id.tv_sex),
                (TextView) findViewById(R.id.et_nationality), (TextView) findViewById(R.id.et_name),
                (TextView) findViewById(R.id.tv_date), (TextView) findViewById(R.id.et_card),
                (TextView) findViewById(R.id.et_address), (TextView) findViewById(R.id.et_phone_num)}
                , findViewById(R.id.tv_release));

        GridView gv = (GridView) findViewById(R.id.gv);
        List<String> items = new ArrayList<String>();
        // Every later read of the list, on submit, on viewing and on add/remove checks, assumes
        // this placeholder stays the final item.
        items.add(null);//当前图片久在最后一项，点击的时候弹出图片选择
        gv.setAdapter(mImageAdapter=new ImageGridAdapter(getActivity(), items, R.layout.lay_simple_del_imageview));
        gv.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_sex://性别
                showDialog(1);
                break;
            case R.id.tv_date://生日
                showPopupWindow(1);
                break;
            case R.id.tv_release://发布
                // The list still ends with the null placeholder; the subList below drops it.
                List<String> photos = mImageAdapter.getItems();
                // The sex label maps to "1" for 男 and to "2" for any other text. The photo list
                // becomes a JSON array without the placeholder, so [a, b, null] is sent as
                // ["a","b"].
                openUrl(Globals.Session.sessionId + "/government/member/add"
                        , new ParamMap(new String[]{"sess_id", "name", "sex", "nation",
                                "time", "identity", "mobile", "address", "photo"}
                        , new String[]{getSessId(), getTextViewText(R.id.et_name)
                                , (getTextViewText(R.id.tv_sex).equals("男"))? "1" : "2"
                                , getTextViewText(R.id.et_nationality)
                                , String.valueOf(mTime), getTextViewText(R.id.et_card)
                                , getTextViewText(R.id.et_phone_num), getTextViewText(R.id.et_address)
                                , String.valueOf(JsonUtils.toJsonArray(photos.subList(0, photos.size() - 1).toArray()))}
                        ));
                break;
        }
    }

    @Override
    public boolean isShowProgress(int reqId) {
        // A progress indicator is shown for every request, uploads and submission alike.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object data) {
        // This builds the sex picker for showDialog(1). The image-source dialog is built inline
        // and passed straight to showDialog(3, ...).
        IosListDialog dialog = new IosListDialog(getActivity());
        dialog.setOnItemClickListener(this);
        dialog.addItem("男", 0);
        dialog.addItem("女", 0);
        return dialog;
    }

    @Override
    protected PopupWindow onCreatePopup(int id, Bundle args, Object data) {
        if(id==1){//生日
            if(timePopupWindow == null) {
                // On first use, CameraUtils.showTimePicker creates and shows the picker with
                // BirthDateSelectListener. Later calls re-show the same popup, opened at the
                // current date.
                timePopupWindow = CameraUtils.showTimePicker(getRootView(), TimePickerPopup.TimeType.YEAR_MONTH_DAY, new BirthDateSelectListener());
            }else {
                timePopupWindow.showAtTime(getRootView(), Gravity.BOTTOM, 0, 0, new Date());
            }
            return timePopupWindow;
        }
        return super.onCreatePopup(id, args, data);
    }

    @Override
    protected void onPreparePopup(int id, PopupWindow popup, Bundle args, Object data) {
        if(id == 1) {//生日
            // The birthday popup is anchored to the bottom of the root view; other ids go to the
            // base class.
            popup.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
        }else
            super.onPreparePopup(id, popup, args, data);
    }

    @Override
    public void onDestroy() {
        if(timePopupWindow!=null) {
            // The popup may still be on screen, so it is dismissed before the fragment is torn
            // down.
            timePopupWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onTimeSelect(Date date, Object data, int id) {
        // Stores seconds, not milliseconds, matching what BirthDateSelectListener stores.
        mTime = date.getTime()/1000;
        setText(R.id.tv_date, DateUtils2.formatDate(date, "yyyy年MM月dd日"));
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView tv, int position, Object data) {
        // Only the label text is kept; the submit step maps it back to "1" or "2".
        setText(R.id.tv_sex, tv.getText());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {//选择图片弹出框
        // A tap opens the add dialog only on the last tile, and only while the list holds fewer
        // than 6 entries. With [a, b, null], count is 3, so position 2 opens it. With five photos
        // plus null, getCount is 5, the placeholder is hidden, and every tap opens the viewer.
        if(position == mImageAdapter.getCount() -1 && mImageAdapter.getItems().size()<6) {//选择图片
            showDialog(3,
                    new IosListDialog(getActivity())
                            .addItem(getString(R.string.text_take_photo), 0)
                            .addItem(getString(R.string.text_choose_photo), 0)
                            .setOnItemClickListener(new ImageSourceListener()));
        }else {
            //查看图片
            ArrayList<String> items = new ArrayList<>();
            // The viewer gets the photo URLs without the placeholder, plus the tapped position as
            // the start index.
            items.addAll(((ImageGridAdapter)parent.getAdapter()).getItems().subList(0, ((ImageGridAdapter)parent.getAdapter()).getItems().size() - 1));
            startActivity(DisplayImageActivity.class
                    , new String[]{"c_data", "s_data_type", "i_load_type", "i_position"}
                    , new Object[]{items, "data_list", ImageLoader.ImageSource.HTTP.ordinal(), position}
                    , false);
        }
    }

    private class ImageSourceListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(IosListDialog.Item item, TextView tv, int position, Object data) {
            switch (position) {
                case 0: {//拍照
                    // The photo file is named after the current millisecond time. Its path is kept
                    // in mImagePath for onActivityResult.
                    CameraUtils.takePhoto(GovernmentReportFrag.this, mImagePath=FileUtils.getFilePath(System.currentTimeMillis()+".png", true));
                    break;
                }
                case 1: {//选择照片
                    Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
                    // The album may select at most 5 minus the photos already present. For
                    // example, 2 photos plus the placeholder gives a count of 3, so up to 3 more.
                    intent.putExtra("i_max_select", 5 - (mImageAdapter.getCount() -1));
                    startActivityForResult(intent, 563);
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so nothing is uploaded.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<String> paths = new ArrayList<>();
            switch (requestCode) {
                // 563 matches the album request started in ImageSourceListener.
                case CameraUtils.REQUEST_TAKE_PHOTO:
                    paths.add(mImagePath);
                    break;
                case 563://图片选择
                    // The album returns its chosen paths in the "pickImage" extra.
                    paths = data.getStringArrayListExtra("pickImage");
                    break;
            }
            {//发送数据
                int imagCnt = paths.size();
                String[] imgKeys = new String[imagCnt];
                BitmapMap.BitmapEntry[] bitmapEntries = new BitmapMap.BitmapEntry[imagCnt];
                for (int i = 0; i < imagCnt; i++) {
                    // Every image is sent under the same "photo[]" key, so the server receives
                    // them as one array.
                    imgKeys[i] = "photo[]";
                    bitmapEntries[i] = new BitmapMap.BitmapEntry(paths.get(i), 200);
                }
                // Request id 1 routes the response to the photo branch of onConnComplete.
                openUrl(Globals.Session.sessionId + "/government/member/upload_image"
                        , new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()})
                        , new BitmapMap(imgKeys, bitmapEntries)
                        , 1);
                sendMessage(null, "正在上传，请稍后", null, 94208);
            }
        }
    }

    @Override
    public void onConnComplete(String result, int reqId, Object... appendData) {
        switch (reqId) {
            case 1: {//图片返回
                // The "photo" field holds the stored URLs. They are inserted at index 0, so new
                // photos come first and the null placeholder stays last.
                Map<String, Object> map = JsonUtils.parseMapWithKeys(result, new String[]{"photo"});
                List<String> photoList = JsonUtils.parseStringList(map.get("photo"));
                mImageAdapter.insertItems(0, photoList);
                break;
            }
            // Any request id other than 1 is treated as the form submission's response.
            default: {//报备成功
                // On success the screen is left the same way as the left bar button, then a
                // confirmation is shown.
                onLeftClickListener();
                sendMessage(null, "报备成功", null, 94208);
            }
        }
    }

    private class ImageGridAdapter extends ArrayListAdapter {

        public ImageGridAdapter(Context context, List items, int itemLayoutId) {
            super(context, items, itemLayoutId);
        }

        @Override
        public int getCount() {
            int cnt = super.getCount();
            // With 6 items (five photos plus the placeholder), the grid shows only the first 5, so
            // the add tile disappears once the limit is reached.
            return cnt==6? 5:cnt;
        }

        @Override
        public void bindView(Object item, ViewHolder holder, final int position) {
            DelImageView view = ((DelImageView) holder.getRootView());
            ViewHelper.setSize(view, 172);
            // This is the same add-tile test as onItemClick, so the tile drawn as the add icon is
            // the one that opens the add dialog.
            if(position==getCount()-1 && getItems().size()<6) {
                view.setDelViewVisibility(View.GONE);
                holder.loadImage(R.drawable.icon_add_img, view.getImageView(), ImageLoader.ImageSource.DRAWABLE, null);
            }else {
                view.setDelViewVisibility(View.VISIBLE);
                holder.loadImage(item, view.getImageView(), ImageLoader.ImageSource.HTTP, null);
            }
            view.setOnDeleteListener(new DelImageView.OnDeleteListener() {
                @Override
                public void onDelete(ImageView item) {
                    // Removes the item at the position captured when this tile was bound.
                    removeItem(position);
                }
            });
        }
    }

    private class BirthDateSelectListener implements TimePickerPopup.OnTimeSelectListener {

        @Override
        public void onTimeSelect(Date date, Object data, int id) {
            // Dates at or after the current time are refused with a message; mTime and the shown
            // date are left unchanged.
            if(date.getTime() >= System.currentTimeMillis()) {
                sendMessage(null, "好像还没出生!", null, 94208);
            }else {
                // Divided by 1000 to store seconds, the same unit the submit step sends as "time".
                mTime = date.getTime() / 1000L;
                String birth = DateUtils2.formatMillis(date.getTime(), "yyyy-MM-dd");
                setText(R.id.tv_date, birth);
            }
        }
    }
}
