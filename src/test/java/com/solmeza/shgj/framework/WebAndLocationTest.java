/*
 * Drives the web page and the location picker inside a SingleActivity host under Robolectric.
 * Before each test, setUp writes a fixed latitude, longitude and address into the application
 * meta-data and only then builds the host, so every location request in these tests sees that one
 * fix. The web test checks the title, the close label and the URL given to the WebView. The picker
 * is opened two ways: for a result through the Opener page, or with a given place and the
 * navigation type. The last test calls LocationHelper directly. Idling the main looper between
 * steps lets posted work and fragment transactions finish before anything is asserted.
 */
package com.solmeza.shgj.framework;

import static com.solmeza.shgj.AppTestBase.find;
import static com.solmeza.shgj.AppTestBase.idleUntil;
import static com.solmeza.shgj.AppTestBase.shownFragment;
import static com.solmeza.shgj.AppTestBase.tapBar;
import static com.solmeza.shgj.AppTestBase.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.ui.LocationPickerFragment;
import com.bellebex.ultimatefram.ui.SingleActivity;
import com.bellebex.ultimatefram.ui.WebPageFragment;
import com.bellebex.ultimatefram.util.LocationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The web page and the location picker. */
@RunWith(RobolectricTestRunner.class)
public class WebAndLocationTest {

    /** A page that opens the picker for a result, as the chat does. */
    public static class Opener extends BaseFragment {
        /**
         * Holds each intent returned with request code 110 and RESULT_OK; the picker test expects
         * exactly one after pressing send.
         */
        final List<Intent> results = new ArrayList<>();

        @Override
        protected int setContentView() {
            return 0;
        }

        @Override
        protected View setCustomContentView() {
            // A bare View is enough, since this page only hosts the picker launch and receives its
            // result.
            return new View(getContext());
        }

        @Override
        protected void initView() {
        }

        @Override
        protected void initEvent(Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 110 matches the code passed to startFragmentForResult in the picker test; any other
            // code or a cancelled result is dropped, so results stays empty.
            if (requestCode == 110 && resultCode == Activity.RESULT_OK) results.add(data);
        }
    }

    private SingleActivity host;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data must be filled before the activity is built, or the host and helpers would
        // start without the configured fix.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("location_lat", "31.2304");
        meta.putString("location_lng", "121.4737");
        meta.putString("location_addr", "上海市黄浦区人民大道");
        // setup() carries the activity through create, start and resume, so fragments can be added
        // to a visible host at once.
        host = Robolectric.buildActivity(SingleActivity.class).setup().get();
    }

    @Test
    public void webPageOpensTheUrlUnderTheTitle() throws Exception {
        // Argument names and values are paired by position: the URL key gets the page address and
        // the title key gets the bar title.
        host.addFragment(new WebPageFragment().setArgument(new String[]{"s_web_load_url", "s_flex_title"},
                new Object[]{"http://127.0.0.1/survey.html", "问卷调查"}));
        shadowOf(Looper.getMainLooper()).idle();
        View root = host.getWindow().getDecorView();
        assertTrue(texts(root).contains("问卷调查"));
        assertTrue(texts(root).contains(host.getString(R.string.text_close)));
        // The WebView shadow records the last URL loaded, which shows the argument reached the
        // WebView unchanged.
        assertEquals("http://127.0.0.1/survey.html", shadowOf(find(root, WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void pickerReturnsTheLocationFromTheSetting() throws Exception {
        Opener opener = new Opener();
        host.addFragment(opener);
        shadowOf(Looper.getMainLooper()).idle();
        // No place argument is given, so the picker has to wait for a fix; 110 is the request code
        // Opener filters on.
        opener.startFragmentForResult(new LocationPickerFragment(), 110);
        // Runs the pending transaction now, so shownFragment returns the picker and its waiting
        // dialog already exists.
        host.getSupportFragmentManager().executePendingTransactions();
        LocationPickerFragment picker = (LocationPickerFragment) shownFragment(host);
        // no place given: it waits for the first fix
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertTrue(texts(waiting.getWindow().getDecorView()).contains(host.getString(R.string.text_making_sure_your_location)));
        View root = host.getWindow().getDecorView();
        assertTrue(texts(root).contains(host.getString(R.string.text_location_message)));
        assertTrue(texts(root).contains(host.getString(R.string.text_send)));
        MapView map = find(root, MapView.class);
        // The test takes a map centre north of 31 as the sign that the fix from the meta-data has
        // arrived and been applied.
        idleUntil(() -> map.getMap().getMapStatus().target.latitude > 31);
        // the fix is shown in the map's coordinates (BD-09), a little north-east of the GCJ-02 one
        assertFalse(waiting.isShowing());
        LatLng shown = map.getMap().getMapStatus().target;
        // The tolerance of 0.002 covers the conversion to map coordinates: 31.2304 shows as about
        // 31.2364 and 121.4737 as about 121.4802, shifts of roughly 0.006 and 0.0065.
        assertEquals(31.2364, shown.latitude, 0.002);
        assertEquals(121.4802, shown.longitude, 0.002);

        // tapBar with true presses the bar's right-hand action, which is send on this screen.
        tapBar(picker, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, opener.results.size());
        Intent r = opener.results.get(0);
        // The result carries the fix exactly as it was configured, to 1e-9, and not the shifted
        // map centre.
        assertEquals(31.2304, r.getDoubleExtra("d_latitude", 0), 1e-9);
        assertEquals(121.4737, r.getDoubleExtra("d_longitude", 0), 1e-9);
        assertEquals("上海市黄浦区人民大道", r.getStringExtra("s_address"));
        // Sending pops the picker; the wait ends once the opener is the shown fragment again.
        idleUntil(() -> shownFragment(host) == opener);
    }

    @Test
    public void navigationToAGivenPlaceShowsItAndExplainsThatNavigationIsMissing() throws Exception {
        // The navigation map type with explicit coordinates makes the picker show the given place
        // instead of waiting for a fix.
        host.addFragment(new LocationPickerFragment().setArgument(
                new String[]{"s_baidu_map_type", "d_latitude", "d_longitude", "s_address"},
                new Object[]{"s_map_type_navi", 22.5431, 114.0579, "深圳市福田区"}));
        host.getSupportFragmentManager().executePendingTransactions();
        LocationPickerFragment picker = (LocationPickerFragment) shownFragment(host);
        View root = host.getWindow().getDecorView();
        LatLng place = find(root, MapView.class).getMap().getMapStatus().target;
        // The centre matches the given coordinates to 1e-9, so a given place is not shifted the
        // way a fix is.
        assertEquals(22.5431, place.latitude, 1e-9);
        assertEquals(114.0579, place.longitude, 1e-9);
        assertTrue(texts(root).contains(host.getString(R.string.text_navigation)));
        shadowOf(Looper.getMainLooper()).idle();
        tapBar(picker, true);
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the newest dialog created, so this passes only if the tap opened
        // a dialog and left it showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void locationHelperReportsTheSettingOnceUntilItChanges() throws Exception {
        final List<BDLocation> fixes = new ArrayList<>();
        LocationHelper helper = new LocationHelper(RuntimeEnvironment.getApplication());
        // fixes::add records each location the helper reports, so its size counts the callbacks.
        helper.startLocating(fixes::add);
        shadowOf(Looper.getMainLooper()).idle();
        // One idle is enough for the configured fix to arrive and be reported once, with the
        // getters holding the same values.
        assertEquals(1, fixes.size());
        assertEquals(31.2304, helper.getLatitude(), 1e-9);
        assertEquals(121.4737, helper.getLongitude(), 1e-9);
        assertEquals("上海市黄浦区人民大道", helper.getAddress());

        // the same place again is not reported; after stop and start it is asked for anew
        helper.stopClient();
        helper.startClient();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
    }
}
