/*
 * Lets the user choose a province and then a city, asks the server which utility payments that
 * city offers, and turns on the matching tiles, each of which opens LifePayFrag. Province and city
 * lists arrive through requests 1 and 2 and are shown in dialogs 1 and 2, whose item listeners
 * store the chosen ids in mProvinceId and mCityId. Picking a city sends request 3, whose answer
 * enables, recolors and tags the tiles. The order is therefore province, then city, then tile, and
 * each earlier choice resets what depends on it.
 */
package com.solmeza.shgj.service;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.bitmap.BitmapUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * description: 生活缴费
 */

public class LifePayManagerFrag extends BaseNetFragment implements View.OnClickListener {

    /**
     * Null until a province is picked; the city tap refuses to send request 2 while it is null,
     * and it is passed on unchanged as s_provinceId.
     */
    private String mProvinceId;//省份ID
    /**
     * Set by CityItemClickListener and reset to null by a new province; passed on unchanged as
     * s_cityId.
     */
    private String mCityId;//城市ID

    /**
     * Filled once by request 1 and kept, so later province taps reuse it without a new request.
     */
    private List<Map<String, Object>> listProvince;//省份列表
    /**
     * Created on the first city response and then refilled in place; dialog 2 and
     * CityItemClickListener both read from it by position.
     */
    private List<Map<String, Object>> listCity;//城市列表

    /**
     * Request numbers: 1 province list, 2 city list for mProvinceId, 3 pay projects available for
     * the chosen city.
     */
    @Override
    public void onConnComplete(String result, int reqNo, Object... attachedData) {
        switch (reqNo) {
            case 1://省份列表
                // Each map keeps only ProvinceId and ProvinceName, the two keys the dialog and
                // listener read.
                listProvince = JsonUtils.parseListWithKeys(result, "ProvinceId", "ProvinceName");
                // Here the request number equals the dialog id, so request 1 opens the province
                // dialog.
                showDialog(reqNo);
                break;
            case 2://城市列表
                // The same list instance is cleared and refilled because onPrepareDialog rebuilds
                // dialog 2 from listCity every time it is shown.
                if (listCity == null) listCity = new ArrayList<>();
                listCity.clear();
                listCity.addAll(JsonUtils.parseListWithKeys(result, "CityId", "CityName"));

                // Shown only after listCity is refilled, so onPrepareDialog builds the dialog from
                // this response.
                showDialog(reqNo);
                break;
            case 3://检查是否有缴费项目可用
                // All tiles are first disabled and grayed, and then only the projects in this
                // response are enabled, so a tile from a previously chosen city does not stay
                // active.
                setEnables(new int[]{R.id.lin_power, R.id.lin_water, R.id.lin_coal_gas},
                        new boolean[]{false, false, false},
                        true);
                //先显示不可用状态的图标
                ((ImageView) findViewById(R.id.iv_power))
                        .setImageBitmap(BitmapUtils.toGrayBitmap(BitmapUtils.drawableToBitmap(getDrawable(R.drawable.icon_power))));
                ((ImageView) findViewById(R.id.iv_water))
                        .setImageBitmap(BitmapUtils.toGrayBitmap(BitmapUtils.drawableToBitmap(getDrawable(R.drawable.icon_water))));
                ((ImageView) findViewById(R.id.iv_coal_gas))
                        .setImageBitmap(BitmapUtils.toGrayBitmap(BitmapUtils.drawableToBitmap(getDrawable(R.drawable.icon_coal_gas))));

                // Project names other than these three are skipped.
                for (Map<String, Object> $i : JsonUtils.parseListWithKeys(result, "PayProjectId", "PayProjectName")) {
                    // Names must match exactly; any other name leaves its tile disabled, gray and
                    // without a new tag.
                    switch ($i.get("PayProjectName").toString()) {//目前只有水电煤气
                        case "电费":
                            setEnable(R.id.lin_power, true, true);
                            // Tag format is "<PayProjectId>,<type code>", e.g. "17,002". onClick
                            // splits it into s_projectId and s_type. Codes used: 002 electricity,
                            // 001 water, 003 gas.
                            setViewTag(R.id.lin_power, $i.get("PayProjectId") + ",002");
                            ((ImageView) findViewById(R.id.iv_power)).setImageResource(R.drawable.icon_power);
                            break;
                        case "水费":
                            setEnable(R.id.lin_water, true, true);
                            setViewTag(R.id.lin_water, $i.get("PayProjectId") + ",001");
                            ((ImageView) findViewById(R.id.iv_water)).setImageResource(R.drawable.icon_water);
                            break;
                        case "煤气费":
                            setEnable(R.id.lin_coal_gas, true, true);
                            setViewTag(R.id.lin_coal_gas, $i.get("PayProjectId") + ",003");
                            ((ImageView) findViewById(R.id.iv_coal_gas)).setImageResource(R.drawable.icon_coal_gas);
                            break;
                    }

                }
                break;
        }

    }

    @Override
    public boolean isShowProgress(int reqNo) {
        return true;
    }

    @Override
    public void onConnError(String errorMsg, int reqNo, Object... attachedData) {
        if (reqNo == 3) {//检查是否有缴费项目可用的请求错误，那么禁用所有按钮
            setEnables(new int[]{R.id.lin_power, R.id.lin_water, R.id.lin_coal_gas},
                    new boolean[]{false, false, false},
                    true);
        }
    }

    @Override
    public int setContentView() {
        return R.layout.lay_life_pay_manager;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        setFlexTitle("生活缴费");
        setFlexRightText("缴费记录");
        setOnFlexibleClickListener();

        ((ImageView) findViewById(R.id.iv_power))
                .setImageBitmap(BitmapUtils.toGrayBitmap(BitmapUtils.drawableToBitmap(getDrawable(R.drawable.icon_power))));
        ((ImageView) findViewById(R.id.iv_water))
                .setImageBitmap(BitmapUtils.toGrayBitmap(BitmapUtils.drawableToBitmap(getDrawable(R.drawable.icon_water))));
        ((ImageView) findViewById(R.id.iv_coal_gas))
                .setImageBitmap(BitmapUtils.toGrayBitmap(BitmapUtils.drawableToBitmap(getDrawable(R.drawable.icon_coal_gas))));

        // One listener serves all five rows, and onClick tells them apart by view id.
        setOnClick(this, R.id.lin_power, R.id.lin_water, R.id.lin_coal_gas, R.id.lin_province, R.id.lin_city);
        // Tiles stay disabled and grayed until a city is chosen and recharge_type answers.
        setEnables(new int[]{R.id.lin_power, R.id.lin_water, R.id.lin_coal_gas},
                new boolean[]{false, false, false},
                true);

        // Sets the heights of the containers around the province row and the tile row, not of the
        // rows themselves.
        ViewHelper.setHeight((View) findViewById(R.id.lin_province).getParent(), 148);
        ViewHelper.setHeight((View) findViewById(R.id.lin_power).getParent(), 228);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lin_province://省份
                // Only the first tap sends request 1; case 1 in onConnComplete then opens the
                // dialog.
                if (listProvince == null) {
                    openUrl(Globals.Session.sessionId + "/service/Wec/query_province",
                            new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), 1);
                } else showDialog(1);
                break;
            case R.id.lin_city://城市
                // Cities depend on the province, so they are fetched on every tap and not cached.
                if (mProvinceId == null) {
                    sendMessage(null, "请先选择所在省份", null, 94208);
                    return;
                }
                // Sent on every tap with the current province, so the city list always matches it.
                openUrl(Globals.Session.sessionId + "/service/Wec/query_city",
                        new ParamMap(new String[]{"sess_id", "provid"},
                                new String[]{getSessId(), mProvinceId}), 2);
                break;
            case R.id.lin_power://电费
            case R.id.lin_water://水费
            case R.id.lin_coal_gas://煤气费

                // Only tiles enabled by request 3 carry a tag. An untagged tile would split into
                // one element, and $str[1] would throw.
                String[] $str = ValueUtils.toSafeString(v.getTag()).split(",");
                // For a tag such as "17,002", s_projectId becomes "17" and s_type "002";
                // mProvinceId and mCityId go along as they are, and LifePayFrag calls toString on
                // them.
                replaceFragment(new LifePayFrag()
                                .setArgument(new String[]{"s_provinceId", "s_cityId", "s_projectId", "s_type"},
                                        new Object[]{mProvinceId, mCityId, $str[0], $str[1]}),
                        true);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args, Object bindData) {
        List<IosListDialog.Item> list = new ArrayList<>();
        // Every call builds a new dialog; only its items and listener depend on the id.
        IosListDialog $dialog = new IosListDialog(getActivity());
        switch (id) {
            case 1:
                // Items follow listProvince order, so the clicked position indexes straight back
                // into that list.
                for (Map<String, Object> $i : listProvince) {
                    list.add(new IosListDialog.Item($i.get("ProvinceName").toString(), 0));
                }
                $dialog.setOnItemClickListener(new ProvinceItemClickListener());
                break;
            // Created empty; onPrepareDialog fills it from listCity on each show.
            case 2:
                $dialog.setOnItemClickListener(new CityItemClickListener());
                break;
        }
        // For dialog 2 this list is still empty here.
        $dialog.addItems(list);
        return $dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object bindData) {

        switch (id) {
            case 2:
                IosListDialog $dialog = (IosListDialog) dialog;
                // Clearing first keeps names from an earlier province out of the list.
                $dialog.clearItems();
                List<IosListDialog.Item> $list = new ArrayList<>();
                // Built in listCity order, so CityItemClickListener can index listCity by
                // position.
                for (Map<String, Object> $i : listCity) {
                    $list.add(new IosListDialog.Item($i.get("CityName").toString(), 0));
                }
                $dialog.addItems($list);
                break;
        }
    }

    private class ProvinceItemClickListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(IosListDialog.Item item, TextView textView, int position, Object bindData) {
            // A new province clears the city and disables the tiles until a city is picked.
            mProvinceId = ValueUtils.toSafeString(listProvince.get(position).get("ProvinceId"));
            // The label takes the clicked row's text, which is the ProvinceName at the same
            // position.
            setText(R.id.tv_province, textView.getText());
            // 城市属于省份：换省份后需重新选择城市
            mCityId = null;
            setText(R.id.tv_city, "");
            // The tiles keep their old tags, but disabled tiles are not clickable until request 3
            // enables them again.
            setEnables(new int[]{R.id.lin_power, R.id.lin_water, R.id.lin_coal_gas},
                    new boolean[]{false, false, false},
                    true);
        }
    }

    private class CityItemClickListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(IosListDialog.Item item, TextView textView, int position, Object bindData) {
            // Choosing a city sends request 3, which refreshes the three tiles.
            mCityId = ValueUtils.toSafeString(listCity.get(position).get("CityId"));
            setText(R.id.tv_city, textView.getText());

            // Both ids are sent as they stand; success goes to case 3 of onConnComplete, and
            // failure to onConnError, which disables all three tiles.
            openUrl(Globals.Session.sessionId + "/service/Wec/recharge_type",
                    new ParamMap(new String[]{"sess_id", "provid", "cityid"},
                            new String[]{getSessId(), mProvinceId, mCityId}),
                    3);
        }
    }
}
