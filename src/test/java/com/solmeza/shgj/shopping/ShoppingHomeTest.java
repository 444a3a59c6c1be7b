/*
 * Checks the shopping home tab: what it loads from the server, and how it behaves when a refresh
 * fails. home() waits for a known goods title, so every assertion here runs on data that has
 * already loaded.
 */
package com.solmeza.shgj.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.solmeza.shgj.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class ShoppingHomeTest extends ShoppingTestBase {

    @Test
    public void homeShowsServerAdsMenuAndGoodsAndAnAdOpensItsShop() throws Exception {
        View root = home();
        // The requested list records the paths the app has hit, so this proves the home data came
        // from the server's index endpoint.
        assertTrue(server.requested.contains("/shop/Index/index"));
        List<?> goods = homeFrag().<ArrayListAdapter>getAdapter().getItems();
        assertEquals(3, goods.size());
        assertEquals("宫保鸡丁", ((Map<?, ?>) goods.get(1)).get("title"));
        GridView menu = (GridView) root.findViewById(R.id.gv);
        // The menu grid's adapter items are maps whose text key holds the entry label. There are
        // eight entries, and the first is 周边.
        assertEquals(8, menu.getAdapter().getCount());
        assertEquals("周边", ((Map<?, ?>) menu.getAdapter().getItem(0)).get("text"));
        assertEquals("shop/2/2", root.findViewById(R.id.iv_advertising1).getTag());
        assertEquals(View.VISIBLE, root.findViewById(R.id.lin_ad).getVisibility());

        findPager(root.findViewById(R.id.vp)).getChildAt(0).performClick();
        Activity shop = startNext(main);
        shown(shop, ShopCenterFrag.class);
        showsText(rootOf(shop), "鲜果时光");
    }

    @Test
    public void aFailedRefreshKeepsTheGoodsShown() throws Exception {
        home();
        ShoppingFrag home = homeFrag();
        // Stopping the server makes the pull-down reload fail. The test waits for the refresh flag
        // to clear and then checks that the three goods loaded earlier are still in the adapter.
        server.stop();
        pullDown(home.getReloadAbsListView());
        idleUntil(() -> !home.isRefresh());
        assertEquals(3, home.<ArrayListAdapter>getAdapter().getItems().size());
    }
}
