/*
 * Builds a property-service booking form where the user picks a service type and then a
 * sub-service from server category lists, an address, a visit time at least two hours ahead, a
 * note and up to five photos. Requests go out through openUrl with codes 1 to 4, and
 * onConnComplete routes each response by code into a list dialog, the address field or the jump to
 * the order list. The photo grid adapter keeps a null add tile as its last entry, which
 * onItemClick, the camera and album results and the submit step all rely on. Choosing a type
 * resets the sub-service, so the type must come first and the sub-service must be picked again
 * after any type change.
 */
package com.solmeza.shgj.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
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
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.OwnActivity;
import com.solmeza.shgj.personal_center.address.MyAddressFrag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PropertyServiceFrag extends BaseNetFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TimePickerPopup.OnTimeSelectListener {
    protected EditText etIndividual;
    protected TextView tvChooseTime;
    protected TextView tvAddress;
    protected TextView tvServiceType;
    protected TextView tvServiceContent;
    /**
     * cateid of the chosen top category, set by ServiceTypeClickListener and sent as cateid when
     * fetching the second-level list.
     */
    private String serviceTypeId;
    /**
     * cateid of the chosen sub-service, cleared whenever the type changes; this is the cateid
     * posted with the appointment.
     */
    private String serviceContentId;
    /**
     * Picked visit time in milliseconds from onTimeSelect, compared against now plus two hours on
     * submit.
     */
    protected long time;
    private TimePickerPopup pwTime;
    protected UploadImageAdapter mUploadImageAdapter;
    /**
     * File path of the latest camera capture, set just before CameraUtils.takePhoto and read back
     * when REQUEST_TAKE_PHOTO returns.
     */
    private String imagePath;
    protected String phone;
    protected String consigneename;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setFlexTitle(getString(R.string.text_property_service));
        setOnFlexibleClickListener();
        setOnClick(this, new int[]{R.id.lin_add_address_group, R.id.tv_submit_order, R.id.lin_service_type_group, R.id.lin_service_content_group, R.id.tv_choose_time});

        // Request 4 loads the user's default address so the address row starts filled;
        // onConnComplete writes its address field into tvAddress.
        openUrl(Globals.Session.sessionId + "/main/addrecenter/getDefaultAddress",
                new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}),
                4, false);

        compatTextSize(new TextView[]{etIndividual});
        mCompatible.setHeights(new int[]{R.id.v_temp, R.id.lin_temp, R.id.lin_temp1, R.id.tv_submit_order, R.id.lin_temp2}, new int[]{50, 281, 120, 140, 140});
        mCompatible.setHeights(new int[]{R.id.lin_add_address_group, R.id.lin_service_type_group, R.id.lin_service_content_group}, 146);
        mCompatible.setHeights(new int[]{R.id.v_temp1, R.id.v_temp2, R.id.v_temp3}, 30);

        ViewHelper.setHeight(etIndividual, 295);

        GridView gvList = (GridView) findViewById(R.id.gv);
        // The single null entry is the add-photo tile. New photos are inserted at index 0, so the
        // tile stays last and getItems().size() - 1 is the photo count.
        List items = new ArrayList<String>();
        items.add(null);
        gvList.setAdapter(mUploadImageAdapter = new UploadImageAdapter(getActivity(), items, R.layout.lay_simple_del_imageview));
        gvList.setOnItemClickListener(this);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_property_service;
    }

    @Override
    public void initView() {
        tvAddress = (TextView) findViewById(R.id.tv_address);
        tvServiceType = (TextView) findViewById(R.id.tv_service_type);
        tvServiceContent = (TextView) findViewById(R.id.tv_service_content);
        tvChooseTime = (TextView) findViewById(R.id.tv_choose_time);
        etIndividual = (EditText) findViewById(R.id.et_your_need);
    }

    @Override
    public void onConnComplete(String url, int requestCode, Object... extras) {
        // The url argument carries the response text here, since cases 1, 2 and 4 parse it as
        // JSON. Codes 1 and 2 hand it on as dialog data, 3 is the submitted appointment and 4 the
        // default address.
        switch (requestCode) {
            case 1:
                showDialog(1, null, url);
                break;
            case 2:
                showDialog(2, null, url);
                break;
            case 3:
                sendMessage(null, getString(R.string.text_appointment_success), null, 94208);
                // After a successful booking, opens OrderFrag inside OwnActivity with the
                // service-order title and s_position 1.
                startActivity(OwnActivity.class,
                        new String[]{"what_ultimate_key",
                                "ultimate_jump_class",
                                "s_name",
                                "s_position"},
                        new Object[]{"key_ultimate_frag_jump",
                                OrderFrag.class,
                                getString(R.string.text_service_order),
                                1},
                        false);
                break;
            case 4:
                Map map = JsonUtils.parseMapWithKeys(url, new String[]{"address"});
                setText(tvAddress, map.get("address"));
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogCode, Bundle bundle, Object dialogData) {
        Dialog dialog = null;
        // Dialog 1 lists top categories and dialog 2 their sub-services; each keeps the parsed
        // maps as dialog data so its click listener can read cateid at the clicked position. Other
        // codes, such as 3 for the ready-made photo source list, go to the superclass.
        switch (dialogCode) {
            case 1:
                List<Map<String, Object>> list = JsonUtils.parseListWithKeys(dialogData, new String[]{"cateid", "parentid", "cate_name", "communityid", "zone_id"});
                List<IosListDialog.Item> items = new ArrayList<>();

                for (int i = 0; i < list.size(); i++) {
                    // The label is cate_name; a row without that key would throw on toString.
                    items.add(new IosListDialog.Item(list.get(i).get("cate_name").toString(), 0));
                }
                dialog = new IosListDialog(getActivity())
                        .setOnItemClickListener(new ServiceTypeClickListener())
                        .addItems(items)
                        .setData(list);
                break;
            case 2:
                List<Map<String, Object>> categories = JsonUtils.parseListWithKeys(dialogData, new String[]{"cateid", "parentid", "cate_name", "communityid", "zone_id"});
                List<IosListDialog.Item> categoryItems = new ArrayList<>();

                for (int i = 0; i < categories.size(); i++) {
                    categoryItems.add(new IosListDialog.Item(categories.get(i).get("cate_name").toString(), 0));
                }
                dialog = new IosListDialog(getActivity())
                        .setOnItemClickListener(new ServiceContentClickListener())
                        .addItems(categoryItems)
                        .setData(categories);
                break;
            default:
                dialog = super.onCreateDialog(dialogCode, bundle, dialogData);
                break;
        }

        return dialog;
    }

    /**
     * Only dialog 2 is refilled, because dialog 1 is reused from cache without a new request while
     * its top categories stay the same.
     */
    @Override
    protected void onPrepareDialog(int dialogCode, Dialog dialog, Bundle bundle, Object dialogData) {
        // 二级分类随所选类型变化：缓存的对话框按本次返回的数据重新填充
        if (dialogCode == 2 && dialogData != null) {
            List<Map<String, Object>> categories = JsonUtils.parseListWithKeys(dialogData, new String[]{"cateid", "parentid", "cate_name", "communityid", "zone_id"});
            List<IosListDialog.Item> categoryItems = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                categoryItems.add(new IosListDialog.Item(categories.get(i).get("cate_name").toString(), 0));
            }
            ((IosListDialog) dialog).clearItems().addItems(categoryItems).setData(categories);
        }
    }

    @Override
    public boolean isShowProgress(int requestCode) {
        // Progress shows for the two category lookups and the submit; request 4, the
        // default-address load, falls through to the superclass.
        return requestCode == 1 ||
               requestCode == 2 ||
               requestCode == 3 ||
               super.isShowProgress(requestCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_choose_time:
                hideInput();
                // The popup is built once and reused; onDestroy dismisses it.
                if (pwTime == null) {
                    pwTime = new TimePickerPopup(getActivity(), TimePickerPopup.TimeType.MONTH_DAY_HOUR_MIN);
                    pwTime.setOnTimeSelectListener(this);
                }
                // Each opening starts the picker at the current moment.
                pwTime.showAtTime(v, Gravity.BOTTOM, 0, 0, new Date());
                break;
            case R.id.tv_submit_order:
                // Checks run in order and stop at the first failure: time, address, sub-service,
                // then the two-hour lead.
                if (TextUtils.isEmpty(tvChooseTime.getText().toString())) {
                    sendMessage(null, getString(R.string.text_please_select_time), null, 94208);
                } else if (TextUtils.isEmpty(tvAddress.getText().toString())) {
                    sendMessage(null, getString(R.string.text_not_have_address_please_add), null, 94208);
                } else if (TextUtils.isEmpty(tvServiceContent.getText())) {
                    sendMessage(null, getString(R.string.text_please_select_required_service), null, 94208);
                } else if (time < System.currentTimeMillis() + 60 * 60 * 2 * 1000L) {
                    sendMessage(null, "预约时间应至少大于当前两小时", null, 94208);
                } else {
                    // The array lengths exclude the trailing add tile. For example, with 3 images
                    // plus the tile, getItems() holds 4 and 3 entries are sent.
                    String[] keys = new String[mUploadImageAdapter.getItems().size() - 1];
                    BitmapMap.BitmapEntry[] bitmapEntries = new BitmapMap.BitmapEntry[mUploadImageAdapter.getItems().size() - 1];
                    for (int i = 0; i < keys.length; i++) {
                        // Indexes stay below the photo count, so getItem(i) never reaches the null
                        // tile.
                        bitmapEntries[i] = new BitmapMap.BitmapEntry(mUploadImageAdapter.getItem(i).toString(), 200);
                    }

                    // Every image is posted under the same repeated key file[].
                    for (int i = 0; i < keys.length; i++)
                        keys[i] = "file[]";

                    // visit_time is sent in seconds, parsed back from the shown text with the same
                    // pattern onTimeSelect wrote, so any seconds of the picked Date are dropped.
                    openUrl(Globals.Session.sessionId + "/service/property/addAppoint",
                            new ParamMap(new String[]{"sess_id", "cateid", "visit_time", "message", "address"},
                                    new String[]{getSessId(),
                                            serviceContentId,
                                            String.valueOf(DateUtils2.parseDateToSeconds(tvChooseTime.getText().toString(), "yyyy-MM-dd HH:mm")),
                                            etIndividual.getText().toString(),
                                            tvAddress.getText().toString()}),
                            new BitmapMap(keys, bitmapEntries),
                            3);
                }
                break;
            case R.id.lin_add_address_group:
                // Opens the address list in choose mode; the picked address comes back under
                // request code 2651256 in onActivityResult.
                startFragmentForResult(new MyAddressFrag().setArgument(
                        new String[]{"b_isChoose"},
                        new Object[]{true}), 2651256);
                break;
            case R.id.lin_service_type_group:
                // The first click fetches top categories as request 1 and the response opens
                // dialog 1; later clicks show the cached dialog without a new request.
                if (findDialog(1) == null)
                    openUrl(Globals.Session.sessionId + "/service/property/topCategory",
                            new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}),
                            1);
                else
                    showDialog(1, null, null);
                break;
            case R.id.lin_service_content_group:
                // Sub-services are fetched on every click for the current serviceTypeId, which is
                // why dialog 2 is refilled in onPrepareDialog instead of reused as is.
                if (!TextUtils.isEmpty(tvServiceType.getText()) && !TextUtils.isEmpty(serviceTypeId))
                    openUrl(Globals.Session.sessionId + "/service/property/secondCategory",
                            new ParamMap(new String[]{"sess_id", "cateid"}, new String[]{getSessId(), serviceTypeId}),
                            2);
                else
                    sendMessage(null, getString(R.string.text_please_select_service_type_first), null, 94208);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled camera or album leaves the grid
        // unchanged.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 563:
                    // Album paths go to the front, ahead of earlier photos, keeping the add tile
                    // last.
                    mUploadImageAdapter.insertItems(0, data.getStringArrayListExtra("pickImage"));
                    break;
                case CameraUtils.REQUEST_TAKE_PHOTO:
                    // Uses the path stored when the capture started, since the result intent is
                    // not read for this code.
                    mUploadImageAdapter.insertItem(0, imagePath);
                    break;
                case 2651256:
                    if (data != null) {
                        // The chosen address arrives as a JSON string in the data extra.
                        Map dataMap = JsonUtils.parseMapWithKeys(data.getStringExtra("data"), new String[]{"phone", "consigneename", "address"});
                        setText(tvAddress, dataMap.get("address"));
                        this.phone = dataMap.get("phone").toString();
                        consigneename = dataMap.get("consigneename").toString();
                    }
                    break;
            }
    }

    @Override
    public void onTimeSelect(final Date date, Object userData, int whichBtn) {
        // Keeps milliseconds for the two-hour check and shows minute-level text that submit parses
        // back.
        time = date.getTime();
        tvChooseTime.setText(DateUtils2.formatDate(date.getTime(), "yyyy-MM-dd HH:mm"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last visible tile is the add tile only while fewer than six entries exist; at six
        // the adapter shows five photos and the last position is a photo. With 2 photos plus the
        // tile there are 3 entries, so position 2 opens the source dialog and positions 0 and 1
        // open the viewer.
        if (position == mUploadImageAdapter.getCount() - 1 && mUploadImageAdapter.getItems().size() < 6)
            showDialog(3,
                    new IosListDialog(getActivity())
                            .addItem(getString(R.string.text_take_photo), 0)
                            .addItem(getString(R.string.text_choose_photo), 0)
                            .setOnItemClickListener(new ImageSourceClickListener()));
        else {
            List data = new ArrayList<String>();
            // The photos shown in the grid, without the trailing add tile, are copied so position
            // refers to the same list inside the viewer.
            data.addAll(((UploadImageAdapter) parent.getAdapter()).getItems().subList(0, ((UploadImageAdapter) parent.getAdapter()).getItems().size() - 1));
            // The viewer loads the copied paths from storage and starts at the tapped position.
            startActivity(DisplayImageActivity.class,
                    new String[]{"c_data",
                            "s_data_type",
                            "i_load_type",
                            "i_position"},
                    new Object[]{data,
                            "data_list",
                            ImageLoader.ImageSource.STORAGE.ordinal(),
                            position}, false);
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the time popup, if one was created, before the fragment is torn down.
        if (pwTime != null)
            pwTime.dismiss();
        super.onDestroy();
    }

    /**
     * Grid adapter whose entries are image paths followed by the null add tile.
     */
    protected class UploadImageAdapter extends ArrayListAdapter {

        public UploadImageAdapter(Context context, List data, int resId) {
            super(context, data, resId);
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // Six entries means five images plus the add tile. The tile is then hidden, so at
            // most five tiles are shown.
            return count == 6 ? 5 : count;
        }

        @Override
        public void bindView(Object item, final ViewHolder holder, final int position) {
            final DelImageView imageView = (DelImageView) holder.getRootView();
            ViewHelper.setSize(imageView, 172);

            // Same test as onItemClick, so the tile is drawn exactly where a tap opens the source
            // dialog; its delete badge is hidden so the tile cannot be removed.
            if (position == getCount() - 1 && getItems().size() < 6) {
                imageView.setDelViewVisibility(View.GONE);
                holder.loadImage(R.drawable.icon_add_img, imageView.getImageView(), ImageLoader.ImageSource.DRAWABLE, null);
            } else {
                imageView.setDelViewVisibility(View.VISIBLE);
                holder.loadImage(item, imageView.getImageView(), ImageLoader.ImageSource.STORAGE, null);
            }
            imageView.setOnDeleteListener(new DelImageView.OnDeleteListener() {
                @Override
                public void onDelete(ImageView dl) {
                    // Removes by bound position; with five photos, removing one leaves five
                    // entries, so getCount no longer caps and the add tile reappears.
                    removeItem(position);
                }
            });
        }
    }

    private class ImageSourceClickListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(final IosListDialog.Item item, final TextView v, final int position, final Object dialogData) {
            switch (position) {
                case 0:
                    //拍照
                    CameraUtils.takePhoto(PropertyServiceFrag.this, imagePath = FileUtils.getFilePath(System.currentTimeMillis() + ".png", true));
                    break;
                case 1:
                    //从相册
                    Intent albumIntent = new Intent(getActivity(), PhotoAlbumActivity.class);
                    // Allows only the remaining slots: getCount() - 1 photos are present, so with
                    // 3 photos plus the tile the album may pick 5 - 3 = 2.
                    albumIntent.putExtra("i_max_select", (5 - (mUploadImageAdapter.getCount() - 1)));
                    startActivityForResult(albumIntent, 563);
                    break;
            }
        }
    }

    private class ServiceTypeClickListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(final IosListDialog.Item item, final TextView v, final int position, final Object dialogData) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) dialogData;
            // cateid comes from the parsed list kept as dialog data, at the clicked position.
            serviceTypeId = (String) list.get(position).get("cateid");
            tvServiceType.setText(v.getText());
            // Clearing the sub-service forces a new pick under the new type, since submit rejects
            // an empty sub-service.
            serviceContentId = null;
            tvServiceContent.setText(null);
        }
    }

    private class ServiceContentClickListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(final IosListDialog.Item item, final TextView v, final int position, final Object dialogData) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) dialogData;
            serviceContentId = (String) list.get(position).get("cateid");
            tvServiceContent.setText(v.getText());
        }
    }
}
