/*
 * Builds a tabbed order screen whose tabs depend on the "s_name" argument passed by the launcher.
 * setCustomContentView creates the ViewPagerSwitcher that fills the page, and initEvent then fills
 * it. It matches s_name against the group-purchase, integral and service order strings, and falls
 * back to shopping tabs for any other name. For each tab it adds one child fragment with a title
 * at the same index, then hands the list to the switcher along with the child fragment manager. An
 * optional "s_position" argument selects the opening tab, and initEvent relies on
 * setCustomContentView having already created the switcher.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerSwitcher;
import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.groupOrder.GroupCompletedFrag;
import com.solmeza.shgj.personal_center.groupOrder.GroupNotPaymentFrag;
import com.solmeza.shgj.personal_center.groupOrder.GroupRefundSingleFrag;
import com.solmeza.shgj.personal_center.groupOrder.GroupSpendingFrag;
import com.solmeza.shgj.personal_center.integralOrder.IntegralCompletedFrag;
import com.solmeza.shgj.personal_center.integralOrder.IntegralSpendingFrag;
import com.solmeza.shgj.personal_center.serviceOrder.ApplyOrderFrag;
import com.solmeza.shgj.personal_center.serviceOrder.ExpressUnderTakesOrderFrag;
import com.solmeza.shgj.personal_center.serviceOrder.GovernmentOrderFrag;
import com.solmeza.shgj.personal_center.serviceOrder.HousekeepingOrderFrag;
import com.solmeza.shgj.personal_center.serviceOrder.PropertyOrderFrag;
import com.solmeza.shgj.personal_center.shopOutOrder.ShoppingCompletedFrag;
import com.solmeza.shgj.personal_center.shopOutOrder.ShoppingNotPaymentFrag;
import com.solmeza.shgj.personal_center.shopOutOrder.ShoppingRefundSingleFrag;
import com.solmeza.shgj.personal_center.shopOutOrder.ShoppingSpendingFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderFrag extends BaseFragment {

    /**
     * Created in setCustomContentView and null before that call.
     */
    private ViewPagerSwitcher vpSwitcher;

    @Override
    public int setContentView() {
        // Returns 0 rather than a layout id; the page content is the switcher built in
        // setCustomContentView.
        return 0;
    }

    @Override
    public void initView() {
    }

    @Override
    public View setCustomContentView() {
        vpSwitcher = new ViewPagerSwitcher(getActivity());
        // Full width and height so the tab strip and pages take the whole content area.
        vpSwitcher.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return vpSwitcher;
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        List<Fragment> fragments = new ArrayList<>();
        Map<String, Object> argument = getArgument("s_name", "s_url", "i_isTakeOut");
        // s_name must be present, since toString on a missing value throws; every launch from
        // OwnFrag supplies it.
        String name = argument.get("s_name").toString();

        setFlexTitle(name);

        // Names are compared with localized resource strings, so the launcher must pass the same
        // text (OwnFrag passes getString of these ids). Any other name, such as the ordinary order
        // text, falls through to the shopping tabs in the else branch.
        if (name.equals(getString(R.string.text_group_purchase_order))) {
            // Each group tab gets the same s_url under the key "s_url"; the four tabs differ only
            // in their class.
            fragments.add(new GroupNotPaymentFrag().setArgument(new String[]{"s_url"}, argument.get("s_url")));
            fragments.add(new GroupSpendingFrag().setArgument(new String[]{"s_url"}, argument.get("s_url")));
            fragments.add(new GroupCompletedFrag().setArgument(new String[]{"s_url"}, argument.get("s_url")));
            fragments.add(new GroupRefundSingleFrag().setArgument(new String[]{"s_url"}, argument.get("s_url")));

            // Title order must match the fragment order above, since tab i shows fragments.get(i).
            vpSwitcher.setTitles(new String[]{
                    getString(R.string.text_not_payment),
                    getString(R.string.text_spending),
                    getString(R.string.text_has_been_completed),
                    getString(R.string.text_refund_single)
            });
        } else if (name.equals(getString(R.string.text_integral_order))) {
            // Integral orders have only two tabs, both given the same s_url.
            fragments.add(new IntegralSpendingFrag().setArgument(new String[]{"s_url"}, argument.get("s_url")));
            fragments.add(new IntegralCompletedFrag().setArgument(new String[]{"s_url"}, argument.get("s_url")));

            vpSwitcher.setTitles(new String[]{
                    getString(R.string.text_spending),
                    getString(R.string.text_has_been_completed)
            });
        } else if (name.equals(getString(R.string.text_service_order))) {
            fragments.add(new HousekeepingOrderFrag());
            fragments.add(new PropertyOrderFrag());
            fragments.add(new ExpressUnderTakesOrderFrag());
            fragments.add(new ApplyOrderFrag());

            // The fourth title is a hard-coded literal, not a string resource.
            vpSwitcher.setTitles(new String[]{
                    getString(R.string.text_housekeeping_order),
                    getString(R.string.text_property_order),
                    getString(R.string.text_express_order),
                    "申请开店"
            });
            // Optional fifth tab controlled by the stored boolean "governmentModify". The fragment
            // and title are appended together so their indices stay aligned, giving 4 tabs when
            // false and 5 when true.
            if (CameraUtils.getBoolean(getActivity(), "governmentModify")) {
                fragments.add(new GovernmentOrderFrag());
                vpSwitcher.addTitle("政务订单");
            }
        } else {
            // Shopping tabs are created without any arguments.
            fragments.add(new ShoppingNotPaymentFrag());
            fragments.add(new ShoppingSpendingFrag());
            fragments.add(new ShoppingCompletedFrag());
            fragments.add(new ShoppingRefundSingleFrag());

            vpSwitcher.setTitles(new String[]{
                    getString(R.string.text_not_payment),
                    getString(R.string.text_spending),
                    getString(R.string.text_has_been_completed),
                    getString(R.string.text_refund_single)
            });
        }

        // Fragments are registered after the titles are set; the child fragment manager ties the
        // pages to this fragment's lifecycle.
        vpSwitcher.setFragments(fragments, getChildFragmentManager());

        // Position is optional; when it is absent or empty the switcher keeps its default tab.
        Object position = getArgument("s_position").get("s_position");

        // The value is parsed as an int, so "2" opens the third tab; non-numeric text throws
        // NumberFormatException, and the index must be below the tab count built above.
        if (!isEmpty(position))
            vpSwitcher.setCurrentItem(Integer.valueOf(getArgument("s_position").get("s_position").toString()));
    }

    @Override
    public void onLeftClickListener() {
        // The left bar button closes the host.
        finish();
    }


}
