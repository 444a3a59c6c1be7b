/*
 * Lays out a row of tabs and, when a tab is checked, opens a drop-down popup under the bar with up
 * to three linked list columns. Tabs are ToggleTextViews whose ids double as tab indexes. onToggle
 * keeps at most one tab checked, stores selectedIndex, and shows or dismisses the popup for that
 * index; each popup is built once and cached in popups. A popup reads its column layouts from
 * expandIds and its items from expandData, so both must be set before a tab is first checked.
 * Items are Maps whose "relevance" entry lists the next column's items, and picking an item
 * without children closes the popup and reports the picked path through OnSelectListener.
 */
package com.bellebex.ultimatefram.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.listview.adapter.SelectableListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.BasePopup;
import com.bellebex.ultimatefram.view.textview.ToggleTextView;
import com.bellebex.ultimatefram.view.textview.TypefaceTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TabBar <br>
 * Tab的选择栏 <br>
 * <br>
 * 支持浮动窗口效果<br>
 */
public class TabBar extends LinearLayout implements ToggleTextView.OnToggleListener {

	/**
	 * Tabs in the order they were added. setTabText indexes this list, while onToggle and the
	 * popups use each tab's id.
	 */
	private List<ToggleTextView> tabs;

	private OnTabInterceptListener interceptListener;

	private float tabTextSize = 50f;

	private int tabTextColor = Color.GRAY;
	
	private ColorStateList tabTextColors;

	/**
	 * Id of the tab toggled last, or -1 before any toggle. It is passed as parentId to the
	 * listeners.
	 */
	private int selectedIndex = -1;

	private boolean expandDividerVisible = true;

	private boolean navigationParryVisible = true;

	/**
	 * One array per tab, holding a row layout resource for each popup column. Its length sets the
	 * column count, which may be at most 3.
	 */
	private int[][] expandIds;

	private List[] expandData;

	private OnExpandChangeListener changeListener;

	private OnSelectListener selectListener;

	/**
	 * Popups keyed by tab id. Each is created on first show and reused afterwards, so column
	 * selections survive closing and reopening.
	 */
	private Map<Integer, ExpandPopup> popups;

	public interface OnExpandChangeListener {
		public void onChange(Object item, ViewHolder holder, int position,
				int column, int parentId);
	}

	public interface OnTabInterceptListener {
		public boolean onIntercept(int position);
	}

	public interface OnSelectListener {
		/**
		 * Receives the item picked in each column, first column first, and the id of the tab they
		 * belong to.
		 */
		public void onSelect(List<Object> item, int parentId);
	}

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TabBar(Context context) {
		this(context, null);
	}

	private void init() {
		popups = new HashMap<Integer, ExpandPopup>();
		setOrientation(LinearLayout.HORIZONTAL);
		tabs = new ArrayList<ToggleTextView>();
	}

	public void setTabTextSize(float tabTextSize) {
		this.tabTextSize = tabTextSize;
	}

	public void setTabTextColor(int tabTextColor) {
		this.tabTextColor = tabTextColor;
	}
	
	/**
	 * 使用颜色状态列表指定颜色
	 * @param color
	 */
	public void setTabTextColors(ColorStateList color) {
		this.tabTextColors = color;
	}

	public void addTab(String text) {
		// Appending at getChildCount() counts divider views too, so with dividers on the index is
		// twice the number of tabs already added.
		addTab(text, getChildCount());
	}

	public void addTab(String text, int index) {
		Context context = getContext();
		ToggleTextView tab = new ToggleTextView(context);
		tab.setTypefaceAsset("ultimateIconfont/iconfont.ttf");
		// Width 0 with weight 1 shares the bar equally among tabs.
		tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		// Text size and colors are read only here, so setTabTextSize, setTabTextColor and
		// setTabTextColors affect only tabs added after the call. A ColorStateList, when set,
		// takes precedence over the single color.
		tab.setTextSize(tabTextSize);
		tab.setGravity(Gravity.CENTER);
		tab.setText(text);
		tab.refresh();
		if (tabTextColors != null) {
			tab.setTextColor(tabTextColors);
		} else {
			tab.setTextColor(tabTextColor);
		}
		addView(tab, index);
		// The id computed below depends on this flag, so setNavigationParryVisible must be called
		// before the first addTab to keep ids and child positions in step.
		if (navigationParryVisible) {
			View v = new View(context);
			LayoutParams lp = new LayoutParams((int) ScreenInfo.dpToPx(1f), -1);
			lp.setMargins(0, (int) ScreenInfo.dpToPx(8f), 0,
					(int) ScreenInfo.dpToPx(8f));
			v.setLayoutParams(lp);
			v.setBackgroundColor(getResources().getColor(R.color.c_e5e5e5));
			addView(v);
		}
		// with dividers every tab occupies two child slots
		int tabId;
		// For example, appending a third tab with dividers on gives index 4 and id 2; with
		// dividers off, index 2 gives id 2.
		if (index == 0) {
			tabId = 0;
		} else {
			if (navigationParryVisible) {
				tabId = index / 2;
			} else {
				tabId = index;
			}
		}
		tab.setId(tabId);
		tab.setOnToggleListener(this);
		tabs.add(tab);

	}

	public void setTabText(String text, int index) {
		// Indexes at or past tabs.size() are ignored. The on and off texts get the same string, so
		// the label does not change with the checked state.
		if (index < tabs.size()) {
			ToggleTextView tab = tabs.get(index);
			tab.setTextOff(text);
			tab.setTextOn(text);
			tab.refresh();
		}
	}

	private void uncheckOthers(ToggleTextView target) {
		for (ToggleTextView tab : tabs) {
			if (target.getId() != tab.getId()) {
				tab.setChecked(false);
			}
		}

	}

	private void uncheckAll() {
		for (ToggleTextView tab : tabs) {
			tab.setChecked(false);
		}
	}

	@Override
	public void onToggle(ToggleTextView view, boolean isChecked) {
		// The tab's id, set in addTab, is its index into expandIds, expandData and popups.
		int index = view.getId();
		uncheckOthers(view);
		// selectedIndex is stored on uncheck as well, so it always names the tab toggled last.
		selectedIndex = index;
		if (view.isChecked()) {
			boolean isIntercept = false;
			if (interceptListener != null) {
				isIntercept = interceptListener.onIntercept(index);
			}

			if (!isIntercept) {
				showPopup(selectedIndex);
			}
		} else {
			dismissPopup(index);
		}
	}

	public void setChangeListener(OnExpandChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	public void setSelectListener(OnSelectListener selectListener) {
		this.selectListener = selectListener;
	}

	public void setNavigationParryVisible(boolean visible) {
		this.navigationParryVisible = visible;
	}

	public void setExpandIds(int[]... ids) {
		this.expandIds = ids;
	}

	public void setExpandData(List... data) {
		this.expandData = data;
	}

	public List[] getExpandData() {
		return expandData;
	}

	public void showPopup(int index) {
		// A tab's popup is built only on its first show. Later calls reuse it with the list it was
		// given then, so replacing that tab's list in expandData afterwards does not reach it.
		if (popups.get(index) == null) {
			ExpandPopup popup = new ExpandPopup(getContext(),
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			popup.setAnimationStyle(R.style.TransTopAnim);
			popup.setBackgroundColor("#000000", 76);
			popup.setExpandItems(expandData[index]);
			popups.put(index, popup);
		}
		popups.get(index).showAsDropDown(TabBar.this);
	}

	public void dismissPopup(int index) {
		if (popups.get(index) != null) {
			popups.get(index).dismiss();
		}
	}

	private class ExpandPopup extends BasePopup implements View.OnClickListener {

		private int[] layoutResIds;
		
		private List<ListView> columnViews;

		private List expandItems;

		private List<Object> selectedItems;

		/**
		 * Last clicked position per column. showAsDropDown follows these positions to refill the
		 * columns when the popup reopens.
		 */
		private Map<Integer, Integer> selectedPositions;

		public ExpandPopup(Context context, int w, int h, boolean focusable) {
			super(context, w, h, focusable);
		}

		@Override
		protected void onConfigure() {
		}

		@Override
		protected void onInit() {
			// The layouts come from expandIds[selectedIndex], not from the index passed to
			// showPopup.
			layoutResIds = expandIds[selectedIndex];
			if (expandData == null || layoutResIds == null) {
				throw new NullPointerException(
						"The expand data or expand item is null");
			}
			
			// More than 3 columns is rejected with an exception, and an empty layout array leaves
			// the popup without content.
			if(layoutResIds.length > 3){
				throw new IllegalArgumentException("The biggest support 3 groups linked data");
			}else if(layoutResIds.length<= 0 || layoutResIds.length > 3){
				return;
			}
			
			columnViews = new ArrayList<ListView>();
			selectedItems = new ArrayList<Object>();
			selectedPositions = new HashMap<Integer, Integer>();

			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL);

			LinearLayout expandLayout = new LinearLayout(getContext());
			expandLayout.setOrientation(LinearLayout.HORIZONTAL);

			for (int i = 0; i < layoutResIds.length; i++) {
				ListView columnView = new ListView(getContext());
				columnView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
				columnView.setVerticalScrollBarEnabled(false);
				expandLayout.addView(columnView);
				// The first column is white and the second light grey; a third keeps the
				// ListView's default background.
				switch (i) {
				case 0:
					columnView.setBackgroundColor(Color.WHITE);
					break;
				case 1:
					columnView.setBackgroundColor(TabBar.this.getResources().getColor(
							R.color.c_f5f5f5));
					break;
				}

				// A 1dp vertical divider goes between neighbouring columns, with none after the
				// last one.
				if (i != layoutResIds.length - 1 && expandDividerVisible) {
					View v = new View(getContext());
					v.setLayoutParams(new ViewGroup.LayoutParams((int) ScreenInfo.dpToPx(1f),-1));
					v.setBackgroundColor(TabBar.this.getResources().getColor(R.color.c_e5e5e5));
					expandLayout.addView(v);
				}
				columnViews.add(columnView);
			}

			View headDivider = new View(getContext());
			headDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)ScreenInfo.dpToPx(1f)));
			headDivider.setBackgroundColor(TabBar.this.getResources().getColor(R.color.c_e5e5e5));
			container.addView(headDivider);
			container.addView(expandLayout);
			View footDivider = new View(getContext());
			footDivider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)ScreenInfo.dpToPx(1f)));
			footDivider.setBackgroundColor(TabBar.this.getResources().getColor(R.color.c_e5e5e5));
			container.addView(footDivider);
			
			TypefaceTextView closeView = new TypefaceTextView(getContext());
			closeView.setTypefaceAsset("ultimateIconfont/iconfont.ttf");
			closeView.setText(R.string.xe641);
			closeView.setTextColor(TabBar.this.getResources().getColor(R.color.c_676767));
			closeView.setPadding(0, (int) ScreenInfo.dpToPx(3f), 0,
					(int) ScreenInfo.dpToPx(3f));
			closeView.setGravity(Gravity.CENTER);
			closeView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			closeView.setOnClickListener(this);
			closeView.setBackgroundColor(Color.WHITE);
			container.addView(closeView);
			container.setOnKeyListener(this);
			container.setFocusable(true);
			container.setFocusableInTouchMode(true);
			setContentView(container);
		}

		@Override
		public void onClick(View v) {
			dismiss();
		}

		@Override
		public void onDismiss() {
			super.onDismiss();
			// Closing the popup by any route unchecks every tab.
			uncheckAll();
		}

		@Override
		public void showAsDropDown(View anchor) {
			super.showAsDropDown(anchor);
			if(columnViews != null && columnViews.size() > 0){
				ListView columnView = columnViews.get(0);
				// A top-level list of more than 10 items caps the column row at 200dp; otherwise
				// the row wraps its content.
				if (expandItems.size() > 10) {
					((ViewGroup) columnView.getParent())
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, (int)ScreenInfo.dpToPx(200f)));
				} else {
					((ViewGroup) columnView.getParent())
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				
				for(int i=0;i<columnViews.size();i++){
					if(i==0){
						bindColumn(i, expandItems);
					}else{
						
						// When column i-1 has a selection, the stored positions are walked from
						// the top, with 0 for any column that lacks one. For positions {0:2, 1:4},
						// column 2 gets expandItems[2].relevance[4].relevance.
						if(selectedPositions.containsKey(i - 1)){
							List path = expandItems;
							for (int j = 0; j < i; j++) {
								Integer pos = selectedPositions.get(j);
								path = (List) ((Map) path.get(pos == null ? 0 : pos)).get("relevance");
							}
							bindColumn(i, path);
						}else{
							// nothing selected yet: follow the first item of each level
							Map map = (Map) expandItems.get(0);
							// For i=2 the loop runs once, giving
							// expandItems[0].relevance[0].relevance; for i=1 it does not run,
							// giving expandItems[0].relevance.
							int nextIndex = 1;
							List list = (List) map.get("relevance");
							int needIndex = i - 1;
							while (nextIndex <= needIndex) {
								nextIndex++;
								list = (List) ((Map) list.get(0)).get("relevance");
							}
							bindColumn(i, list);
						}
					}
				}
			}
			
		}

		public void setExpandItems(List expandItems) {
			this.expandItems = expandItems;
		}

		protected void bindColumn(int row, List data) {
			ListView columnView = columnViews.get(row);
			columnView.setOnItemClickListener(new ItemClickListener(row));
			// An existing adapter keeps its layout and only swaps its items. A new adapter takes
			// this column's row layout and starts from an empty list before the data is appended.
			if (columnView.getAdapter() != null) {
				((ExpandAdapter) columnView.getAdapter()).replaceItems(data);
			} else {
				ExpandAdapter adapter = new ExpandAdapter(getContext(),
						new ArrayList<Object>(), layoutResIds[row], row);
				adapter.appendItems(data);
				columnView.setAdapter(adapter);
			}
		}

		private class ItemClickListener implements AdapterView.OnItemClickListener {

			private final int column;

			public ItemClickListener(int column) {
				this.column = column;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map currentItem = (Map) parent.getItemAtPosition(position);

				((ExpandAdapter) parent.getAdapter())
						.setSelectedPosition(position);

				// A click in a column drops the items picked in that column and beyond.
				// selectedItems holds one selected item per column along the path.
				selectedItems.subList(Math.min(column, selectedItems.size()), selectedItems.size()).clear();
				selectedPositions.put(column, position);
				selectedItems.add(currentItem);
				// An item with a non-empty relevance list fills the next column; any other item is
				// a leaf that ends the pick.
				if (currentItem.containsKey("relevance")
						&& !ValueUtils.isListEmpty((List) currentItem
								.get("relevance"))) {
					int nextColumn = column + 1;
					List childs = (List) currentItem.get("relevance");
					bindColumn(nextColumn, childs);
				} else {
					dismiss();
					if (selectListener != null) {
						// The listener receives the popup's own selectedItems list, which later
						// clicks modify in place.
						selectListener.onSelect(selectedItems, selectedIndex);
					}
				}
			}

		}

		private class ExpandAdapter extends SelectableListAdapter {

			private final int column;

			public ExpandAdapter(Context context, List<Object> items,
					int resId, int column) {
				super(context, items, resId);
				this.column = column;
			}

			@Override
			public void bindSelectableItem(Object item, ViewHolder holder,
					int position, boolean isAll) {
				// When the base adapter passes isAll as true, the row gets the light grey
				// background; otherwise 0 sets a transparent background color.
				if (isAll) {
					holder.setBackgroundColor(holder.getRootView(),
							ExpandPopup.this.getResources().getColor(R.color.c_f5f5f5));
				} else {
					holder.setBackgroundColor(holder.getRootView(), 0);
				}
				// changeListener gets each bound row with its column and the toggled tab's id,
				// which lets the caller fill in the row's views from item.
				if (changeListener != null) {
					changeListener.onChange(item, holder, position, column,
							selectedIndex);
				}
			}

		}
	}
}
