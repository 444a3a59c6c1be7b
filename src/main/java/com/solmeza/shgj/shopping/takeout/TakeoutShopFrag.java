/*
 * Hosts a shop page with three tabs: goods (or dry cleaning for shop type 12), reviews, and shop
 * details, all built from this fragment's arguments. The details tab also gets i_shop_type 2
 * appended, which TakeoutShopDetailsFrag maps to its TakeOut endpoint. Tapping the shop info
 * header hides the goods tab's window view and shows a full-screen popup. The popup is filled from
 * the title and the texts stored by setShopInfo. Dismissing the popup restores that view only when
 * the goods tab is current.
 */
package com.solmeza.shgj.shopping.takeout;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerSwitcher;
import com.solmeza.shgj.R;
import com.solmeza.shgj.service.DryCleaningFrag;
import com.solmeza.shgj.view.ParallaxView;
import com.solmeza.shgj.view.ShopInfoPopup;

import java.util.ArrayList;
import java.util.List;

public class TakeoutShopFrag extends BaseFragment implements View.OnClickListener {

	private ViewPagerSwitcher viewPager;
	/**
	 * These hold the values last passed to setShopInfo and stay null until it is called; the popup
	 * receives them as they are.
	 */
	private String mNotify;
	private StringBuilder mReduction;
	private StringBuilder mSend;
	private StringBuilder mFree;

	@Override
	public int setContentView() {
		return R.layout.lay_takeout_shop;
	}

	@Override
	public void initView() {
		viewPager = (ViewPagerSwitcher) findViewById(R.id.vp);
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setFlexTitle("正在加载店铺...");
		setOnFlexibleClickListener();
		viewPager.setTitles(new String[]{"商品", "评论", "商家"});
		viewPager.setLineHeight(2);
		viewPager.setShowSeparators(false);
		// Tab order must match the three titles: index 0 is the goods tab, which the parallax
		// listener and the popup handlers rely on.
		List fragments = new ArrayList<>();
		switch (getArguments().getInt("i_shop_type")){
			case 12://干洗
				fragments.add(new DryCleaningFrag().setArgument(getArguments()));
				break;
			default:
				fragments.add(new ShopGoodsFrag().setArgument(getArguments()));
				break;
		}
		fragments.add(new TakeoutGoodsReviewFrag().setArgument(getArguments()));
		Bundle details = new Bundle();
		details.putInt("i_shop_type", 2);
		fragments.add(new TakeoutShopDetailsFrag().setArgument(getArguments()).appendArguments(details));
		viewPager.setFragments(fragments, getChildFragmentManager());
		setOnClick(this, R.id.rl_shop_info);
		mCompatible.setHeight(R.id.rl_shop_info, 300);
		mCompatible.setSize(R.id.iv_img, 200);
		((ParallaxView) getContentView()).addParallaxListener((ParallaxView.OnParallaxChangeListener) fragments.get(0));
	}


	@Override
	public void onClick(View v) {
		((ShopGoodsFrag) viewPager.getFragmentFromAdapter(0)).setWindowViewVisibility(false);
		// Flag 1 goes through the base popup mechanism, which calls onCreatePopup and
		// onPreparePopup below.
		showPopupWindow(1);
	}

	@Override
	protected PopupWindow onCreatePopup(int flag, Bundle bundle, Object params) {
		ShopInfoPopup shopInfoPopup = new ShopInfoPopup(getActivity(), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		shopInfoPopup.setDismissListener(new ShopDismissListener());
		return shopInfoPopup;
	}

	@Override
	protected void onPreparePopup(int flag, PopupWindow popup, Bundle bundle, Object params) {
		ShopInfoPopup shopInfoPopup = (ShopInfoPopup) popup;
		// The flexible title set in initEvent is shown until something replaces it.
		shopInfoPopup.bindShopInfo(getFlexTitle(), mNotify, mReduction, mSend, mFree);
		shopInfoPopup.showAtLocation(getRootView(), Gravity.NO_GRAVITY, 0, 0);
	}

	private class ShopDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			// The goods tab's view is restored only if it is visible; on other tabs it stays
			// hidden.
			if (viewPager.getCurrentItem() == 0) {
				((ShopGoodsFrag) viewPager.getFragmentFromAdapter(0)).setWindowViewVisibility(true);
			}
		}
	}

	/**
	 * Stores the builders by reference, so later changes to them appear the next time the popup is
	 * bound.
	 */
	public void setShopInfo(String notify, StringBuilder reduction, StringBuilder send, StringBuilder free) {
		mNotify = notify;
		mReduction = reduction;
		mSend = send;
		mFree = free;
	}
}
