/*
 * Builds the service tab. The screen has a flipping strip of notice titles at the top and, below
 * it, a four-column grid of service tiles grouped under two sticky headers. initData fills the
 * grid from fixed maps whose "class" entry names the fragment that onItemClick opens inside
 * ServiceActivity. initEvent sends two requests, and onConnComplete routes the replies by tag: tag
 * 1 fills the flipper with notice titles whose tags onClick later reads, and tag 3 checks the
 * server version and offers an update. Accepting the update downloads a package while progress
 * dialog 2 shows the percent, and the file is installed only when its signing certificates match
 * this app's.
 */
package com.solmeza.shgj.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseStickyGridFragment;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;
import com.bellebex.ultimatefram.view.gridview.StickyHeaderGridView;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals.Session;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.personal_center.AboutUsFrag;
import com.solmeza.shgj.service.governemnt.GovernmentCommunityFrag;
import com.solmeza.shgj.service.governemnt.GovernmentHouseHoldFrag;
import com.solmeza.shgj.service.governemnt.GovernmentLawGuideFrag;
import com.solmeza.shgj.service.governemnt.GovernmentNotifyFrag;
import com.solmeza.shgj.service.governemnt.GovernmentPropagateFrag;
import com.solmeza.shgj.service.governemnt.GovernmentServiceMore;
import com.solmeza.shgj.service.governemnt.GovernmentStartupFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for grid taps, flipper taps, HTTP replies, download progress, alert
 * buttons and progress dialog dismissal, so callbacks are told apart by tag, dialog id or view id
 * rather than by listener object.
 */
public class ServiceFrag1 extends BaseStickyGridFragment implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener, HttpHelper.Callback, IosAlertDialog.OnIOSClickListener {
    /**
     * Holds one text view per notice; it stays empty until the tag 1 reply arrives, and onClick
     * reads the tag of the view currently shown.
     */
    private ViewFlipper vf;
    @Override
    public void initFlexibleBar() {
        setFlexLeftText(null);
        setFlexTitle(R.string.text_service);
        // The right bar text is set only when the "module" config value is "cs_module" or
        // "xs_module"; in other builds the bar keeps just the title.
        if (CameraUtils.getConfigString(getContext(),"module").equals("cs_module")||CameraUtils.getConfigString(getContext(),"module").equals("xs_module")){
            setFlexRightText("产品合作");
            setOnFlexibleClickListener();
        }

    }

    @Override
    public View setCustomContentView() {
        FragmentActivity context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        vf = new ViewFlipper(context);
        vf.setInAnimation(context, R.anim.anim_push_up_in);
        vf.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewHelper.dipToPx(118)));
        vf.setOutAnimation(context, R.anim.anim_push_up_out);
        vf.setPadding((int) ScreenInfo.dpToPx(10), 0, 0, 0);
        // Flipping starts before the flipper has any child; onConnComplete adds the notice views
        // later, so the strip stays blank until then.
        vf.startFlipping();
        vf.setOnClickListener(this);
        root.addView(vf);
        View sticky = LayoutInflater.from(context).inflate(R.layout.lay_simple_reload_stickyheadergridview, null);
        // Height 0 with weight 1 lets the grid take all vertical space left under the fixed-height
        // flipper.
        sticky.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(sticky);
        return root;
    }

    @Override
    public void onRightClickListener() {
        // Opens ProductsCooperatingFrag through ServiceActivity, passing the fragment class under
        // ultimate_jump_class, the same way tile taps do.
        startActivity(ServiceActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class"}, new Object[]{"key_ultimate_frag_jump", ProductsCooperatingFrag.class}, false);
    }

    @Override
    public void onLeftClickListener() {

    }
    @Override
    public void initEvent(Bundle savedInstanceState) {
        // Spacing and the scrollbar are removed and four columns are set before initData inserts
        // the tiles; with 4 columns the 7 header 0 tiles fill one full row plus a row of 3, and
        // the 11 header 1 tiles fill two full rows plus a row of 3.
        super.initEvent(savedInstanceState);
        StickyHeaderGridView stickyGridView = getStickyHeaderGridView();
        stickyGridView.setHorizontalSpacing(0);
        stickyGridView.setVerticalSpacing(0);
        stickyGridView.setVerticalScrollBarEnabled(false);
        setNumColumns(4);
        initData();
        setOnItemClickListener(this);
        // Tag 1 asks the service index for the notice strip, and tag 3 asks the main index, with
        // agent "android", for version info; both replies return to onConnComplete.
        openUrl(Session.sessionId + "/service/index/index", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), 1);
        openUrl(Session.sessionId + "/main/index/index", 0, new ParamMap(new String[]{"sess_id", "agent"}, new String[]{getSessId(), "android"}), 3, false);
    }

    /**
     * Each tile is a map with keys res (drawable id), name (label), class (fragment opened on
     * tap), headerName and headerId; genHeaderId, convertItem, convertHeaderItem and onItemClick
     * all read these keys, so a new tile must set every one. No tile here sets "arg", so
     * onItemClick passes null as s_arg.
     */
    private void initData() {
        List<Map<String, Object>> data = new ArrayList<>();
        Map<String, Object> governmentNotifyTile = new HashMap<>();
        governmentNotifyTile.put("res", R.drawable.icon_government_notify);
        governmentNotifyTile.put("name", "政府公告");
        governmentNotifyTile.put("class", GovernmentNotifyFrag.class);
        governmentNotifyTile.put("headerName", "政务服务");
        governmentNotifyTile.put("headerId", 0);
        data.add(governmentNotifyTile);

        Map<String, Object> policyPropagateTile = new HashMap<>();
        policyPropagateTile.put("res", R.drawable.icon_government_propagate);
        policyPropagateTile.put("name", "政策宣传");
        policyPropagateTile.put("class", GovernmentPropagateFrag.class);
        policyPropagateTile.put("headerName", "政务服务");
        policyPropagateTile.put("headerId", 0);
        data.add(policyPropagateTile);

        Map<String, Object> residentOpinionTile = new HashMap<>();
        residentOpinionTile.put("res", R.drawable.icon_household_suggest);
        residentOpinionTile.put("name", "居民意见");
        residentOpinionTile.put("class", GovernmentHouseHoldFrag.class);
        residentOpinionTile.put("headerName", "政务服务");
        residentOpinionTile.put("headerId", 0);
        data.add(residentOpinionTile);

        Map<String, Object> lawGuideTile = new HashMap<>();
        lawGuideTile.put("res", R.drawable.icon_law_guide);
        lawGuideTile.put("name", "办事指南");
        lawGuideTile.put("class", GovernmentLawGuideFrag.class);
        lawGuideTile.put("headerName", "政务服务");
        lawGuideTile.put("headerId", 0);
        data.add(lawGuideTile);

        Map<String, Object> communityPartyTile = new HashMap<>();
        communityPartyTile.put("res", R.drawable.icon_community_party);
        communityPartyTile.put("name", "社区党建");
        communityPartyTile.put("class", GovernmentCommunityFrag.class);
        communityPartyTile.put("headerName", "政务服务");
        communityPartyTile.put("headerId", 0);
        data.add(communityPartyTile);
        // The "taiyuanModify" flag only changes which fragment the employment tile opens,
        // EmploymentBusinessFrag or GovernmentStartupFrag; its icon, label and header stay the
        // same.
        if (CameraUtils.getBoolean(getActivity(),"taiyuanModify")){
            Map<String, Object> employmentTile = new HashMap<>();
            employmentTile.put("res", R.drawable.icon_employment_business);
            employmentTile.put("name", "就业创业");
            employmentTile.put("class", EmploymentBusinessFrag.class);
            employmentTile.put("headerName", "政务服务");
            employmentTile.put("headerId", 0);
            data.add(employmentTile);
        }else {
            Map<String, Object> employmentTile = new HashMap<>();
            employmentTile.put("res", R.drawable.icon_employment_business);
            employmentTile.put("name", "就业创业");
            employmentTile.put("class", GovernmentStartupFrag.class);
            employmentTile.put("headerName", "政务服务");
            employmentTile.put("headerId", 0);
            data.add(employmentTile);
        }
        Map<String, Object> governmentMoreTile = new HashMap<>();
        governmentMoreTile.put("res", R.drawable.icon_more);
        governmentMoreTile.put("name", "更多服务");
        governmentMoreTile.put("class", GovernmentServiceMore.class);
        governmentMoreTile.put("headerName", "政务服务");
        governmentMoreTile.put("headerId", 0);
        data.add(governmentMoreTile);
        // Tiles from here on use headerId 1, which places them in the second sticky group.
        Map<String, Object> communityNotifyTile = new HashMap<>();
        communityNotifyTile.put("res", R.drawable.icon_community_notify);
        communityNotifyTile.put("name", getString(R.string.text_community_notify));
        communityNotifyTile.put("class", CommunityNotifyFrag.class);
        communityNotifyTile.put("headerName", "生活服务");
        communityNotifyTile.put("headerId", 1);
        data.add(communityNotifyTile);
        Map<String, Object> paymentTile = new HashMap<>();
        paymentTile.put("res", R.drawable.icon_property_fee);
        paymentTile.put("name", "缴费管理");
        paymentTile.put("class", PaymentManagersFrag.class);
        paymentTile.put("headerName", "生活服务");
        paymentTile.put("headerId", 1);
        data.add(paymentTile);
        Map<String, Object> housekeepingTile = new HashMap<>();
        housekeepingTile.put("res", R.drawable.icon_housekeeping);
        housekeepingTile.put("name", getString(R.string.text_housekeeping));
        housekeepingTile.put("class", HousekeepingServiceFrag.class);
        housekeepingTile.put("headerName", "生活服务");
        housekeepingTile.put("headerId", 1);
        data.add(housekeepingTile);

        Map<String, Object> propertyServiceTile = new HashMap<>();
        propertyServiceTile.put("res", R.drawable.icon_property_service);
        propertyServiceTile.put("name", getString(R.string.text_property_service));
        propertyServiceTile.put("class", PropertyServiceFrag.class);
        propertyServiceTile.put("headerName", "生活服务");
        propertyServiceTile.put("headerId", 1);
        data.add(propertyServiceTile);

        Map<String, Object> expressTile = new HashMap<>();
        expressTile.put("res", R.drawable.icon_expressage);
        expressTile.put("name", getString(R.string.text_expressage));
        expressTile.put("class", ExpressUnderTakesFrag.class);
        expressTile.put("headerName", "生活服务");
        expressTile.put("headerId", 1);
        data.add(expressTile);

        Map<String, Object> houseRentTile = new HashMap<>();
        houseRentTile.put("res", R.drawable.icon_houserent);
        houseRentTile.put("name", getString(R.string.text_house_rent));
        houseRentTile.put("class", HouseRentFrag.class);
        houseRentTile.put("headerName", "生活服务");
        houseRentTile.put("headerId", 1);
        data.add(houseRentTile);

        // This tile opens TakeoutShopFrag, which onItemClick handles apart from the others by
        // passing shop type 12 instead of a title.
        Map<String, Object> dryCleanerTile = new HashMap<>();
        dryCleanerTile.put("res", R.drawable.icon_dry_cleaner);
        dryCleanerTile.put("name", getString(R.string.text_dry_cleaner));
        dryCleanerTile.put("class", TakeoutShopFrag.class);
        dryCleanerTile.put("headerName", "生活服务");
        dryCleanerTile.put("headerId", 1);
        data.add(dryCleanerTile);

        Map<String, Object> conveniencePhoneTile = new HashMap<>();
        conveniencePhoneTile.put("res", R.drawable.icon_convenience_phone);
        conveniencePhoneTile.put("name", getString(R.string.text_convenience_phone));
        conveniencePhoneTile.put("class", ConveniencePhoneFrag.class);
        conveniencePhoneTile.put("headerName", "生活服务");
        conveniencePhoneTile.put("headerId", 1);
        data.add(conveniencePhoneTile);

        Map<String, Object> secondHandTile = new HashMap<>();
        secondHandTile.put("res", R.drawable.icon_second_hand);
        secondHandTile.put("name", "二手物品");
        secondHandTile.put("class", SecondHandFrag.class);
        secondHandTile.put("headerName", "生活服务");
        secondHandTile.put("headerId", 1);
        data.add(secondHandTile);

        Map<String, Object> shopApplyTile = new HashMap<>();
        shopApplyTile.put("res", R.drawable.icon_shop_apply_for);
        shopApplyTile.put("name", "店铺申请");
        shopApplyTile.put("class", ApplyForFrag.class);
        shopApplyTile.put("headerName", "生活服务");
        shopApplyTile.put("headerId", 1);
        data.add(shopApplyTile);

        // ServiceMore loads its entries from the server, so this last tile leads to a list that is
        // not fixed here.
        Map<String, Object> serviceMoreTile = new HashMap<>();
        serviceMoreTile.put("res", R.drawable.icon_more);
        serviceMoreTile.put("name", getString(R.string.text_more_service));
        serviceMoreTile.put("class", ServiceMore.class);
        serviceMoreTile.put("headerName", "生活服务");
        serviceMoreTile.put("headerId", 1);
        data.add(serviceMoreTile);
        insertAllData(data);
    }

    @Override
    protected int getHeaderItemViewRes() {
        return R.layout.lay_post_bar_header;
    }

    @Override
    protected long genHeaderId(Object item, int groupId) {
        // The returned value is the group key, 0 or 1 for the tiles from initData; a tile without
        // a headerId would fail the cast to int.
        Map<String, Object> map = (Map<String, Object>) item;
        return (int) map.get("headerId");
    }

    @Override
    protected void convertItem(Object item, ViewHolder holder, int groupId) {
        // A fixed cell height and icon size are applied before binding, so every cell keeps the
        // same size whatever the label length.
        ViewHelper.setHeight(holder.getRootView(), 270);
        ViewHelper.setSize(holder.findView(R.id.iv_service_img), 80);
        Map<String, Object> map = (Map<String, Object>) item;
        holder.setTextById(R.id.tv_service_name, map.get("name"));
        // res holds a drawable resource id, so the image is loaded with the DRAWABLE source rather
        // than as an address.
        holder.loadImageById(map.get("res"), R.id.iv_service_img, ImageLoader.ImageSource.DRAWABLE, null);
    }

    @Override
    protected void convertHeaderItem(Object item, ViewHolder holder, int groupId) {
        // The header label comes from the tile's headerName, which is the same for all tiles
        // sharing a headerId.
        holder.setText(holder.getRootView(),((Map)item).get("headerName"));
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_service_item;
    }

    @Override
    public void onClick(View v) {
        // Before the tag 1 reply fills the flipper there is no current view, so a tap does
        // nothing; otherwise the shown view's tag, its noticeid, is sent as s_noticeid to
        // CommunityNotifyDetailFrag.
        if (vf.getCurrentView() != null) {
            startActivity(ServiceActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_noticeid"}, new Object[]{"key_ultimate_frag_jump", CommunityNotifyDetailFrag.class, vf.getCurrentView().getTag()}, false);
        }
    }

    @Override
    public void onConnComplete(String result, int tag, Object[] params) {
        // Tags match those given to openUrl in initEvent: 1 for notices, 3 for the version check.
        switch (tag) {
            case 1:
                Map<String, Object> map = JsonUtils.parseMapWithKeys(result, new String[]{"ad", "three_notify"});
                // An empty three_notify leaves the flipper with no children, and onClick then has
                // no current view.
                if (!isEmpty(map.get("three_notify"))) {
                    List<Map<String, Object>> data = JsonUtils.parseListWithKeys(map.get("three_notify"), new String[]{"title", "noticeid"});
                    if (!ValueUtils.isListEmpty(data)) {
                        for (int i = 0; i < data.size(); i++) {
                            // Each notice becomes one single-line, end-ellipsized text view, with
                            // its noticeid stored as the view tag so onClick can open that notice.
                            TextView textView = new CompatTextView(getActivity());
                            textView.setText(data.get(i).get("title").toString());
                            textView.setTag(data.get(i).get("noticeid"));
                            textView.setTextSize(48);
                            textView.setSingleLine();
                            textView.setGravity(Gravity.CENTER_VERTICAL);
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setTextColor(getResources().getColor(R.color.c_676767));
                            vf.addView(textView);
                        }
                    }
                }
                break;
            case 3:
                // pkg is stored as the alert's data and comes back as extra in onIOSClick, where
                // it is used as the download address.
                Map<String, Object> versionInfo = JsonUtils.parseMapWithKeys(result, new String[]{"os", "version", "pkg"});
                if (!ValueUtils.isMapEmpty(versionInfo)) {
                    // The versions are compared part by part as numbers ("1.10" is newer than
                    // "1.9"). The dialog shows only when os is "android" and the server version is
                    // newer.
                    if (versionInfo.get("os").equals("android") && AboutUsFrag.isNewer(versionInfo.get("version").toString(), CameraUtils.getVersionName(getActivity()))) {
                        // Dialog id 1 is the update prompt, and id 2 is the download progress
                        // dialog.
                        showDialog(1, new IosAlertDialog(getActivity()).setTitle(getString(R.string.text_found_the_new_version)).setMessage(getString(R.string.text_whether_update_now)).setDataAndReturn(versionInfo.get("pkg")).setOnIOSClickListener(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 with RESULT_OK switches the host to tab index 3; the cast assumes the
        // host activity is MainActivity.
        if (requestCode == 50 && resultCode == Activity.RESULT_OK) {
            ((MainActivity) getActivity()).selectTab(3);
        }
    }

    @Override
    public void onIOSClick(View view, Object extra, int which_dialog_key) {
        // Only the positive button starts the update; any other button does nothing here.
        if (view.getId() == R.id.tv_positive) {
            // The progress dialog is shown before the download starts, so onAsyLoading finds
            // dialog 2 from the first progress callback; the file goes to the path
            // FileUtils.getFilePath gives for mfqq.apk.
            showDialog(2);
            // downloads the new package and installs it once finished
            HttpHelper.createWithCallback(this, this, this, FileUtils.getFilePath("mfqq.apk", true, FileUtils.FileType.FILE)).download(extra.toString(), this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tile's class entry picks the fragment; ServiceActivity is the host for every tile,
        // and the request code is 1.
        Map<String, Object> map = (Map) adapterView.getItemAtPosition(position);
        Object clazz = map.get("class");
        if (clazz == TakeoutShopFrag.class) {
            // The TakeoutShopFrag tile passes shop type 12 and no title; every other tile passes
            // its name as the bar title and its arg value as s_arg.
            startActivityForResult(ServiceActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "i_shop_type"}, new Object[]{"key_ultimate_frag_jump", clazz, 12}, 1);
        } else {
            startActivityForResult(ServiceActivity.class, new String[]{"what_ultimate_key", "ultimate_jump_class", "s_flex_title", "s_arg"}, new Object[]{"key_ultimate_frag_jump", clazz, map.get("name"), map.get("arg")}, 1);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle args, Object extra) {
        // Every dialog id gets a DOWNLOAD progress dialog with this fragment as its dismiss
        // listener, so any dismissal reaches onDismiss.
        IosProgressDialog dialog = new IosProgressDialog(getActivity());
        dialog.addOnDismissListener(this);
        dialog.setType(IosProgressDialog.ProgressType.DOWNLOAD);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object extra) {
        // Resets the text to 0% each time dialog 2 is shown, so a second download does not start
        // from the last percent.
        if (id == 2) {
            ((IosProgressDialog) dialog).setProgressText("0%");
        }
    }

    @Override
    public void onAsyStart() {

    }

    @Override
    public void onAsyLoading(Object[] params) {
        // Progress is skipped when dialog 2 is not showing. The percent is params[2] * 100 /
        // params[3] in long arithmetic; for example, 512 and 2048 give 51200 / 2048 = 25%.
        // Multiplying first matters, because 512 / 2048 would already be 0 in integer division.
        if (findDialog(2) != null) {
            ((IosProgressDialog) findDialog(2)).setProgressText((long) params[2] * 100 / (long) params[3] + "%");
        }
    }

    @Override
    public void onAsyEnd(String result, Object extra) {
        // result is the path of the downloaded file; it is installed only when hasSameSigner
        // accepts it, otherwise it is deleted. The progress dialog is dismissed in both cases,
        // which also runs onDismiss.
        File apk = new File(result);
        if (hasSameSigner(result)) {
            CameraUtils.installApk(getActivity(), apk);
        } else {
            apk.delete();
        }
        dismissDialog(2);
    }

    /**
     * Returns true only when the archive at archivePath parses, carries at least one signature,
     * and its signature array equals this app's installed one element by element and in the same
     * order. A detached fragment, a null path, an unreadable archive or a failed lookup of this
     * app's own package gives false.
     */
    private boolean hasSameSigner(String archivePath) {
        Activity activity = getActivity();
        if (activity == null || archivePath == null) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onAsyFail() {
        // A failed download only closes the progress dialog; nothing is installed or deleted here.
        dismissDialog(2);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal of the progress dialog, including those from onAsyEnd and
        // onAsyFail, and passes this fragment to HttpHelper.cancel.
        HttpHelper.cancel(this);
    }
}
