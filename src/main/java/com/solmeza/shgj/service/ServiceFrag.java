/*
 * Builds the service tab: a header with an ad image carousel and a flipping notice ticker sits
 * above a three-column grid of service entries, and tapping an entry opens that entry's fragment
 * class inside ServiceActivity. initEvent sets up the header and grid, fills the grid from
 * initData, and fires two requests whose responses reach onConnComplete by serial number. Serial 1
 * fills the ticker and carousel; serial 3 compares the server version with the installed one and
 * may offer an update dialog. Accepting the update downloads an APK while progress dialog 2 is
 * updated through the onAsy callbacks; dismissing that dialog cancels the HttpHelper work.
 * Carousel auto-scroll is started in onResume and stopped in onPause.
 */
package com.solmeza.shgj.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.bellebex.ultimatefram.view.viewpager.ImageLoopAdapter;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.personal_center.AboutUsFrag;
import com.solmeza.shgj.service.governemnt.GovernmentGuidelinesFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements every callback interface itself, and each registration in this class passes `this`,
 * so click, network, dialog and grid-item events all come back to the methods below.
 */
public class ServiceFrag extends BaseRecyclerFragment implements DialogInterface.OnDismissListener, View.OnClickListener, HttpHelper.Callback, IosAlertDialog.OnIOSClickListener, HeaderFooterListAdapter.OnItemClickListener {

    /**
     * Binds one grid cell from a map built in initData, showing its "name" as text and loading its
     * "res" drawable id as the icon; the cell and icon sizes are reapplied on every bind.
     */
    @Override
    protected void convertItem(Object data, ItemViewHolder holder, int position) {
        ViewHelper.setHeight(holder.getRootView(), 305);
        ViewHelper.setSize(holder.findView(R.id.iv_service_img), 120);

        Map<String, Object> item = (Map<String, Object>) data;

        holder.setTextById(R.id.tv_service_name, item.get("name"));
        holder.loadImageById(item.get("res"), R.id.iv_service_img, ImageLoader.ImageSource.DRAWABLE, null);
    }

    @Override
    public void initFlexibleBar() {
        setFlexLeftText(null);

        setFlexTitle(R.string.text_service);
    }

    @Override
    public void onRightClickListener() {
        // Every navigation here uses this pattern: ServiceActivity receives
        // "key_ultimate_frag_jump" plus the fragment class to host, here ProductsCooperatingFrag.
        startActivity(ServiceActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class"}, new Object[]{"key_ultimate_frag_jump", ProductsCooperatingFrag.class}, false);
    }

    /**
     * Both views live in the header and are assigned only in initEvent; onResume, onPause, onClick
     * and onConnComplete dereference them, so they rely on initEvent having run first.
     */
    private ViewPagerIndicator pagerIndicator;
    private ViewFlipper viewFlipper;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.lay_service_header, null);
        pagerIndicator = (ViewPagerIndicator) headerView.findViewById(R.id.vp);
        viewFlipper = (ViewFlipper) headerView.findViewById(R.id.vf);

        ViewHelper.setHeights(new View[]{pagerIndicator, headerView.findViewById(R.id.lin_temp)}, new int[]{540, 90});

        addHeaderView(headerView);

        setLayoutManager(new GridLayoutManager(getActivity(), 3));
        setRefreshEnable(false);
        getRecyclerView().setVerticalScrollBarEnabled(false);

        removeCurrentItemDecoration();

        initData();

        // The flipper has no children yet at this point; notice views are added only when the
        // serial 1 response arrives.
        viewFlipper.startFlipping();
        viewFlipper.setOnClickListener(this);
        pagerIndicator.start();

        setOnItemClickListener(this);

        // request 1: ads and notices, request 3: version check
        openUrl(Globals.Session.sessionId + "/service/index/index", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), 1);
        // The last int argument of each call is the serial that onConnComplete switches on.
        openUrl(Globals.Session.sessionId + "/main/index/index", 0, new ParamMap(new String[]{"sess_id", "agent"}, new String[]{getSessId(), "android"}), 3, false);
    }

    /**
     * The order of the adds is the grid order. Ten entries are always added and three depend on
     * stored settings, so the grid holds 10 to 13 cells. With all three left out, three columns
     * give four rows, the last holding only "more".
     */
    private void initData() {
        List<Map<String, Object>> source = new ArrayList<>();

        // `item` is reassigned to a new HashMap before each add, so every grid entry is its own
        // map.
        Map<String, Object> item = new HashMap<>();
        item.put("res", R.drawable.icon_community_notify);
        item.put("name", getString(R.string.text_community_notify));
        item.put("class", CommunityNotifyFrag.class);
        source.add(item);

        // 创业就业
        if (CameraUtils.getBoolean(getActivity(), "taiyuanModify")) {
            item = new HashMap<>();
            item.put("res", R.drawable.icon_employment_business);
            item.put("name", "创业就业");
            item.put("class", EmploymentBusinessFrag.class);
            source.add(item);
        }

        // The payment entry is shown unless the configured "module" string equals "fx_module".
        if (!CameraUtils.getConfigString(getActivity(), "module").equals("fx_module")) {
            // 缴费管理
            item = new HashMap<>();
            item.put("res", R.drawable.icon_property_fee);
            item.put("name", "缴费管理");
            item.put("class", PaymentManagersFrag.class);
            source.add(item);
        }

        item = new HashMap<>();
        item.put("res", R.drawable.icon_housekeeping);
        item.put("name", getString(R.string.text_housekeeping));
        item.put("class", HousekeepingServiceFrag.class);
        source.add(item);

        item = new HashMap<>();
        item.put("res", R.drawable.icon_property_service);
        item.put("name", getString(R.string.text_property_service));
        item.put("class", PropertyServiceFrag.class);
        source.add(item);

        item = new HashMap<>();
        item.put("res", R.drawable.icon_expressage);
        item.put("name", getString(R.string.text_expressage));
        item.put("class", ExpressUnderTakesFrag.class);
        source.add(item);

        item = new HashMap<>();
        item.put("res", R.drawable.icon_houserent);
        item.put("name", getString(R.string.text_house_rent));
        item.put("class", HouseRentFrag.class);
        source.add(item);

        // 政务指南
        if (CameraUtils.getBoolean(getActivity(), "governmentModify")) {
            item = new HashMap<>();
            item.put("res", R.drawable.icon_government);
            item.put("name", "政务指南");
            item.put("class", GovernmentGuidelinesFrag.class);
            source.add(item);
        }

        item = new HashMap<>();
        item.put("res", R.drawable.icon_dry_cleaner);
        item.put("name", getString(R.string.text_dry_cleaner));
        // This entry maps to TakeoutShopFrag; the item click handler checks for this class by
        // identity and sends a shop type of 12 instead of "s_arg".
        item.put("class", TakeoutShopFrag.class);
        source.add(item);

        item = new HashMap<>();
        item.put("res", R.drawable.icon_convenience_phone);
        item.put("name", getString(R.string.text_convenience_phone));
        item.put("class", ConveniencePhoneFrag.class);
        source.add(item);

        item = new HashMap<>();
        item.put("res", R.drawable.icon_second_hand);
        item.put("name", "二手市场");
        item.put("class", SecondHandFrag.class);
        source.add(item);

        item = new HashMap<>();
        item.put("res", R.drawable.icon_shop_apply_for);
        item.put("name", "店铺申请");
        item.put("class", ApplyForFrag.class);
        source.add(item);

        item = new HashMap<>();
        item.put("res", R.drawable.icon_more);
        item.put("name", getString(R.string.text_more_service));
        item.put("class", ServiceMore.class);
        source.add(item);

        // The grid data is inserted once, here, and later requests do not change it.
        insertAllData(source);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vf:
                // Guards a tap that comes before any notice view exists. The current child's tag
                // is the notice's "noticeid", set in onConnComplete and forwarded as "s_noticeid".
                if (viewFlipper.getCurrentView() != null) {
                    startActivity(ServiceActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_noticeid"}, new Object[]{"key_ultimate_frag_jump", CommunityNotifyDetailFrag.class, viewFlipper.getCurrentView().getTag()},
                            false);
                }
                break;
        }
    }

    @Override
    public void onConnComplete(String response, int serial, Object[] args) {
        switch (serial) {
            case 1:
                Map<String, Object> result = JsonUtils.parseMapWithKeys(response, "ad", "three_notify");
                List<Map<String, Object>> vpData = null;
                List<Map<String, Object>> vfData = null;

                // If "three_notify" is missing or empty, vfData stays null and no ticker views are
                // built.
                if (!isEmpty(result.get("three_notify")))
                    vfData = JsonUtils.parseListWithKeys(result.get("three_notify"), "title", "noticeid");
                if (!ValueUtils.isListEmpty(vfData)) {
                    for (int k = 0; k < vfData.size(); k++) {
                        TextView textView = new CompatTextView(getActivity());
                        textView.setText(vfData.get(k).get("title").toString());
                        textView.setTag(vfData.get(k).get("noticeid"));
                        textView.setTextSize(42);
                        textView.setSingleLine();
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setTextColor(getResources().getColor(R.color.c_343434));
                        // addView appends, so each handled serial 1 response adds its notices
                        // after any already in the flipper.
                        viewFlipper.addView(textView);
                    }
                }

                // Each "ad_image" value becomes one HTTP-loaded carousel item, in response order,
                // and replaces the indicator's entities.
                vpData = JsonUtils.parseListWithKeys(result.get("ad"), "ad_image");
                List<ImageLoopAdapter.ImageItem> items = new ArrayList<>();
                for (int j = 0; j < vpData.size(); j++) {
                    items.add(new ImageLoopAdapter.ImageItem(vpData.get(j).get("ad_image"), ImageLoader.ImageSource.HTTP));
                }
                pagerIndicator.setEntities(items);
                break;

            case 3:
                Map<String, Object> version = JsonUtils.parseMapWithKeys(response, "os", "version", "pkg");
                // Only a response whose "os" is "android" is checked. The "pkg" value is attached
                // to the dialog and comes back as `o` in onIOSClick.
                if (!ValueUtils.isMapEmpty(version) && version.get("os").equals("android")) { // os:操作系统平台(IOS/Android)
                    String newVersionName = version.get("version").toString();
                    String curVersionName = CameraUtils.getVersionName(getActivity());
                    // Shows the update dialog under id 1 only when AboutUsFrag.isNewer reports the
                    // server version as newer than the installed version name.
                    if (AboutUsFrag.isNewer(newVersionName, curVersionName)) {
                        showDialog(1, new IosAlertDialog(getActivity()).setTitle(getString(R.string.text_found_the_new_version)).setMessage(getString(R.string.text_whether_update_now)).setDataAndReturn(version.get("pkg"))
                                .setOnIOSClickListener(this));
                    }
                }
                break;
        }
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_service_item;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to request code 50 with RESULT_OK. The cast requires the host activity to be
        // MainActivity.
        if (requestCode == 50 && resultCode == Activity.RESULT_OK) {
            ((MainActivity) getActivity()).selectTab(3);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with stopAutoScroll in onPause, so the carousel scrolls only while the fragment is
        // resumed.
        pagerIndicator.refreshAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();

        pagerIndicator.stopAutoScroll();
    }

    @Override
    public void onIOSClick(View v, Object o, int tag) {
        // Only the positive button acts. It shows progress dialog 2, then downloads the "pkg"
        // value to a local file path, and progress, completion and failure arrive through the
        // onAsy methods.
        if (v.getId() == R.id.tv_positive) {
            showDialog(2);
            HttpHelper.createWithCallback(this, this, this, FileUtils.getFilePath("mfqq.apk", true, FileUtils.FileType.FILE), new Object[]{}).download(o.toString(), this);
        }
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int adapterPosition, long itemId, int viewType) {
        Map<String, Object> entry = (Map<String, Object>) item;

        // Every entry built in initData sets "class", so the fallback message applies only to
        // items without one. None of them set "arg", so "s_arg" is sent as null.
        Object clazz = entry.get("class");
        if (clazz != null) {
            if(clazz == TakeoutShopFrag.class){
                // Both branches start ServiceActivity with request code 1.
                startActivityForResult(ServiceActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "i_shop_type"}, new Object[]{"key_ultimate_frag_jump", clazz, 12}, 1);
            }else{
                startActivityForResult(ServiceActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_arg"}, new Object[]{"key_ultimate_frag_jump", clazz, entry.get("arg")}, 1);
            }
        } else {
            sendMessage(null, getString(R.string.text_do_please_look_forward_to), null, 94208);
        }
    }

    @Override
    protected Dialog onCreateDialog(int what, Bundle args, Object obj) {
        // Every dialog built here is a download progress dialog with this fragment as its dismiss
        // listener, so closing it cancels the download through onDismiss.
        switch (what) {
            default:
                IosProgressDialog progress = new IosProgressDialog(getActivity());
                progress.addOnDismissListener(this);
                progress.setType(IosProgressDialog.ProgressType.DOWNLOAD);
                return progress;
        }
    }

    @Override
    protected void onPrepareDialog(int what, Dialog dialog, Bundle args, Object obj) {
        switch (what) {
            // Resets the text each time dialog 2 is shown, so a second download does not start
            // from the last percentage.
            case 2:
                ((IosProgressDialog) dialog).setProgressText("0%");
                break;
        }
    }

    @Override
    public void onAsyStart() {
    }

    @Override
    public void onAsyLoading(Object[] os) {
        // Treats os[2] over os[3] as the progress fraction. Multiplying before dividing keeps the
        // integer result usable: 512000 and 2048000 give 51200000 / 2048000 = 25, shown as "25%".
        if (findDialog(2) != null) {
            ((IosProgressDialog) findDialog(2)).setProgressText(((long) os[2]) * 100 / ((long) os[3]) + "%");
        }
    }

    @Override
    public void onAsyEnd(String totalPath, Object args) {
        // Installation starts before the dismissal, and dismissing then triggers onDismiss, which
        // calls HttpHelper.cancel after the download has finished.
        CameraUtils.installApk(getActivity(), new File(totalPath));
        dismissDialog(2);
    }

    @Override
    public void onAsyFail() {
        // A failed download only closes the progress dialog, and no retry is offered.
        dismissDialog(2);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on any dismissal of the progress dialog, whether the user closed it or onAsyEnd or
        // onAsyFail closed it.
        HttpHelper.cancel(this);
    }
}
