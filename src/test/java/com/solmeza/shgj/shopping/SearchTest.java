/*
 * Checks the search screen opened from the home page's bar. A keyword lists the matching shops and
 * goods, and each search is kept in the user_info preferences. Clearing the history empties that
 * record, and a tapped shop or goods row opens the shop front.
 */
package com.solmeza.shgj.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bellebex.ultimatefram.util.PrefsHelper;
import com.bellebex.ultimatefram.view.SearchBar;
import com.solmeza.shgj.R;

import org.junit.Test;

import java.util.Arrays;

public class SearchTest extends ShoppingTestBase {

    /**
     * String.valueOf turns a missing record into "null", so only a stored value can match the
     * expected strings.
     */
    private static String history() {
        return String.valueOf(PrefsHelper.getValues("user_info", new String[]{"s_record"}).get("s_record"));
    }

    @Test
    public void searchFindsShopsAndGoodsKeepsHistoryAndClearsIt() throws Exception {
        home();
        tapBar(homeFrag(), true);
        Activity shop = startNext(main);
        shown(shop, SearchFrag.class);
        View root = rootOf(shop);
        View clear = root.findViewById(R.id.tv_empty);
        // The clear button's parent is the history header, which stays hidden while no history is
        // stored.
        View historyHeader = (View) clear.getParent();
        assertEquals(View.GONE, historyHeader.getVisibility());

        find(root, SearchBar.class).setText("果");
        findByText(root, "搜索").performClick();
        showsText(root, "鲜果时光");
        showsText(root, "缤纷果切");
        assertTrue(!texts(root).contains("宫保鸡丁"));
        assertEquals("果", history());
        find(root, SearchBar.class).setText("鸡丁");
        findByText(root, "搜索").performClick();
        showsText(root, "宫保鸡丁");

        find(root, SearchBar.class).setText("");
        // Emptying the search text brings back the header with both keywords listed.
        idleUntil(() -> historyHeader.getVisibility() == View.VISIBLE && texts(root).containsAll(Arrays.asList("果", "鸡丁")));
        clear.performClick();
        assertEquals("", history());
        assertEquals(View.GONE, historyHeader.getVisibility());
    }

    @Test
    public void tappedShopOrGoodsOpensTheShopFront() throws Exception {
        home();
        tapBar(homeFrag(), true);
        Activity shop = startNext(main);
        shown(shop, SearchFrag.class);
        View root = rootOf(shop);
        find(root, SearchBar.class).setText("果");
        findByText(root, "搜索").performClick();
        showsText(root, "缤纷果切");
        clickRow(root, "缤纷果切");
        shown(shop, ShopCenterFrag.class);
        showsText(root, "赣南脐橙");
        // Back returns to the kept result list, whose shop row is then tapped.
        shop.onBackPressed();
        showsText(root, "鲜果时光");
        clickRow(root, "鲜果时光");
        shown(shop, ShopCenterFrag.class);
        showsText(root, "赣南脐橙");
    }
}
