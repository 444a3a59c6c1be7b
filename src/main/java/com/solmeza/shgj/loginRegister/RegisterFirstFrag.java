/*
 * First registration step: fetches the zone list from the server and shows each zone's name in a
 * recycler list, with an agreement checkbox in a footer. Tapping a zone opens RegisterSecondFrag
 * with the zone id as "s_zoneId", but only when the checkbox is ticked; otherwise a prompt is
 * shown. An empty list shows a placeholder text instead.
 */
package com.solmeza.shgj.loginRegister;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.UiHandler;
import com.bellebex.ultimatefram.util.UiHandler.UiMessage;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.recycleview.UltimateMaterialRecyclerView;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 * 注册第一步：选择片区
 */
public class RegisterFirstFrag extends BaseRecyclerFragment implements
        IosListDialog.OnItemClickListener, HeaderFooterListAdapter.OnItemClickListener {

    private TextView tvZoneName;
    private View footer;
    private CheckBox cbAgreement;

    @Override
    public void initView() {
        super.initView();
        tvZoneName = (TextView) findViewById(R.id.text1);
        // Keeps a direct handle to the base fragment's recycler view.
        lv = getUltimateRecycler();
    }

    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        showEmptyView();
        TextView emptView = (TextView) getEmptyView().findViewById(
                android.R.id.text1);
        emptView.setText("暂无片区");
    }

    protected UltimateMaterialRecyclerView lv;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // The footer is inflated once here but attached only when the zone list arrives in
        // onConnComplete.
        footer = LayoutInflater.from(getActivity()).inflate(
                R.layout.lay_register_first, null);
        cbAgreement = (CheckBox) footer.findViewById(R.id.cb_agreement);
        setOnItemClickListener(this);
        setOnFlexibleClickListener();
        setFlexTitle("选择片区");
        setTextColor(footer.findViewById(R.id.tv_agreement),
                getResources().getColor(R.color.c_18b4ed));
        // The agreement text is formatted with the application name.
        setText(footer.findViewById(R.id.tv_agreement),
                getString(R.string.text_f_agreement, getApplicationName()));
        removeCurrentItemDecoration();
    }

    @Override
    public void openUrl() {
        openUrl(
                Globals.Session.sessionId + "/user/auth/getZoneList",
                new ParamMap(new String[] { "client_id" }, new String[] { "1" }));
    }

    @Override
    public void onConnComplete(String json, int method, Object[] param) {
        // The footer goes in with the data, so the agreement checkbox appears alongside the zones;
        // the parsed items each carry "id" and "name".
        addFooterView(footer);
        insertAllData(
                JsonUtils.parseListWithKeys(json, new String[] { "id", "name" }),
                true);
    }

    @Override
    protected void convertItem(Object item, ItemViewHolder itemViewHolder,
            int position) {
        // Each row gets a fixed height of 152 before its zone name is bound.
        ViewHelper.setHeight(itemViewHolder.findView(R.id.rl_temp), 152);
        itemViewHolder.setTextById(R.id.text1,
                ((Map<String, Object>) item).get("name"));
    }

    @Override
    public boolean isShowProgress(int flag) {
        // Flag 0 always shows progress; other flags defer to the base class.
        return flag == 0 || super.isShowProgress(flag);
    }

    @Override
    public void onIOSItemClick(IosListDialog.Item item, TextView tv, int pos, Object param) {
        // Copies the chosen dialog row's text into the zone name view.
        tvZoneName.setText(tv.getText());
    }

    @Override
    public void initFlexibleBar() {
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_register_first_item;
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position,
            long extra, int type) {
        Map<String, Object> itemTemp = (Map<String, Object>) item;
        // The agreement checkbox gates every zone tap.
        if (!cbAgreement.isChecked()) {
            UiHandler.sendMessage(
                    UiMessage.create(null,
                            getString(R.string.text_checkAgreement), null),
                    94208);
        } else {
            // The id is passed as an Object; RegisterSecondFrag reads it back with toString.
            replaceFragment(
                    new RegisterSecondFrag().setArgument(
                            new String[] { "s_zoneId" },
                            new Object[] { itemTemp.get("id") }), true);
        }
    }

}
