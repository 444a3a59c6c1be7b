/*
 * Search form for business guides. On open, the theme and department lists are fetched from
 * guide/index. The user picks one of each from an iOS-style list dialog, and the pick is stored as
 * mThemeId or mDepartmentId and shown in the matching text view. Search opens
 * GovernmentLawGuideSearchFrag with both ids, and the button is enabled only while both text views
 * have text. If a list is still empty when its row is tapped, it is fetched again with request
 * code 1 or 2. These codes match the dialog ids, so the reply opens the right dialog.
 */
package com.solmeza.shgj.service.governemnt;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

/**
 * 办事指南
 */
public class GovernmentLawGuideFrag extends BaseNetFragment implements View.OnClickListener {

	/**
	 * Each reply from guide/index replaces both lists, whatever request code was used.
	 */
	private List<Map<String,Object>> mThemeList;
	private List<Map<String,Object>> mDepartmentList;
	
	/**
	 * These stay null until an item is picked. They are set in the dialog listeners together with
	 * the text views that enable search.
	 */
	private String mThemeId;
	private String mDepartmentId;
	
	@Override
	public int setContentView() {
		return R.layout.lay_government_law_guide;
	}

	@Override
	public void initView() {}

	@Override
	public void initEvent(Bundle bundle) {
		setOnFlexibleClickListener();
		setFlexTitle("办事指南");
		setOnClick(this, new int[]{R.id.tv_search,R.id.lin_theme,R.id.lin_department});
        ButtonEnabler.bindEnabledAll(new TextView[]{(TextView) findViewById(R.id.tv_theme), (TextView) findViewById(R.id.tv_department) }, findViewById(R.id.tv_search));
		// No request code is given; onConnComplete opens a dialog only for a non-zero code.
		openUrl(Globals.Session.sessionId + "/government/guide/index", new ParamMap(new String[] { "sess_id", }, new String[] { getSessId() }));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.lin_theme:
			if(ValueUtils.isListEmpty(mThemeList)) {
				// Request code 1 is also the theme dialog id, so the reply opens that dialog
				// directly.
				openUrl(Globals.Session.sessionId + "/government/guide/index", new ParamMap(new String[] { "sess_id", }, new String[] { getSessId() }),1);
			} else {
				showDialog(1);
			}
			break;
		case R.id.lin_department:
			if(ValueUtils.isListEmpty(mDepartmentList)) {
				openUrl(Globals.Session.sessionId + "/government/guide/index", new ParamMap(new String[] { "sess_id", }, new String[] { getSessId() }),2);
			} else {
				showDialog(2);
			}
			break;
		case R.id.tv_search:
            // Both ids go to the search screen, which calls toString on them.
            replaceFragment(new GovernmentLawGuideSearchFrag().setArgument(new String[] { "s_theme_id", "s_department_id" }, new Object[] { mThemeId,mDepartmentId }), true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConnComplete(String s, int requestCode, Object... extraData) {
		Map<String,Object> temp = JsonUtils.parseMapWithKeys(s, new String[]{"theme","department"});
		mThemeList = JsonUtils.parseListWithKeys(temp.get("theme"), new String[]{"theme_id","title"});
		mDepartmentList = JsonUtils.parseListWithKeys(temp.get("department"),new String[]{"department_id","title"});
		// Either list being non-empty is enough. A reply for code 1 with no themes but two
		// departments still opens dialog 1.
		if(requestCode != 0 && (mThemeList.size()>0 || mDepartmentList.size()>0)) {
			showDialog(requestCode);
		}
	}

	/**
	 * Builds a list dialog from the current list, with one item per entry in list order. The list
	 * itself is passed as data, so a click position maps back to its map. Ids 1 and 2 match the
	 * request codes used in onClick.
	 */
	@Override
    protected Dialog onCreateDialog(int id, Bundle args, Object data) {
        Dialog dialog;
        switch (id) {
            case 1:
                IosListDialog lDialog = new IosListDialog(getActivity());
                int size = mThemeList.size();
                for (int i = 0; i < size; i++) {
                    lDialog.addItem(mThemeList.get(i).get("title").toString(), 0);
                }
                lDialog.setData(mThemeList);
                lDialog.setOnItemClickListener(new ThemeSelectListener());
                dialog = lDialog;
                break;
            case 2:
            	IosListDialog jDialog = new IosListDialog(getActivity());
                int size2 = mDepartmentList.size();
                for (int i = 0; i < size2; i++) {
                    jDialog.addItem(mDepartmentList.get(i).get("title").toString(), 0);
                }
                jDialog.setData(mDepartmentList);
                jDialog.setOnItemClickListener(new DepartmentSelectListener());
                dialog = jDialog;
            	break;
            default:
                dialog = super.onCreateDialog(id, args, data);
                break;
        }
        return dialog;
    }
	
    /** 主题选择 */
    private class ThemeSelectListener implements IosListDialog.OnItemClickListener {

        @Override
        public void onIOSItemClick(IosListDialog.Item item, TextView itemView, int position, Object data) {
            setText(R.id.tv_theme, itemView.getText());
            // The position indexes the list given to setData, which works because items were added
            // in the same order.
            mThemeId = ((Map<String,Object>)((List<Map<String,Object>>)data).get(position)).get("theme_id").toString();
        }
    }
    
    /** 部门选择 */
    private class DepartmentSelectListener implements IosListDialog.OnItemClickListener {
        @Override
        public void onIOSItemClick(IosListDialog.Item item, TextView itemView, int position, Object data) {
            setText(R.id.tv_department, itemView.getText());
            // Same mapping as the theme listener, reading "department_id".
            mDepartmentId = ((Map<String,Object>)((List<Map<String,Object>>)data).get(position)).get("department_id").toString();
        }
    }
}
