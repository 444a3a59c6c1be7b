/*
 * Opens a fragment chosen by a clicked push notification. On each resume it asks the push library
 * for the click result and reads the notification's custom JSON. That JSON's "android" object
 * names a fragment class in "class" and its parameters in "arguments". The class is created by
 * reflection and given the parameters as key and value arrays. For UserAgreementFrag, parameters
 * other than s_url and s_title are passed separately together with the stored session id. The
 * fragment is then shown over android.R.id.content through showFragment.
 */
package com.solmeza.shgj.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.solmeza.shgj.personal_center.UserAgreementFrag;
import com.solmeza.shgj.shopping.ShopPromotionDetailFrag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotifyActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        // No layout is inflated; fragments are placed straight into android.R.id.content.
        return 0;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns null when the activity was not opened by a notification click, so nothing is
        // shown.
        XGPushClickedResult click = XGPushManager.onActivityStarted(this);
        if (click != null) {
            Logger.debug("Content:"+click.getContent()+
                    "\nActivityName:"+click.getActivityName()+
                    "\nCustomContent:"+click.getCustomContent()+
                    "\nTitle:"+click.getTitle()+
                    "\nActionType:"+click.getActionType()+
                    "\nNotificationActionType:"+click.getNotificationActionType());
            @SuppressWarnings("unchecked")
            Map<String, Object> param = null;
            // The custom content is parsed in two steps: first the "android" member, then its
            // "class" and "arguments" members.
            Map<String, Object> customContent = JsonUtils.parseMapWithKeys(click.getCustomContent(), new String[]{"android"});
            customContent = JsonUtils.parseMapWithKeys(customContent.get("android"), new String[] { "arguments", "class" });
            try {
                // An unknown class or one without a public no-argument constructor throws, and the
                // catch below only prints the error. Objects that are not a BaseFragment are
                // dropped.
                Class<?> clz = Class.forName(ValueUtils.toSafeString(customContent.get("class")));
                Object obj = clz.newInstance();
                if (obj instanceof BaseFragment) {
                    BaseFragment base = (BaseFragment)obj;
                    param = JsonUtils.parseMap(customContent.get("arguments"));
                    // The arrays are sized to all parameters, and index i advances once per entry
                    // whatever branch it takes.
                    String[] keys = new String[param.size()];
                    Object[] values = new Object[param.size()];
                    List<String> params = null;
                    List<String> paramsV = null;
                    int i = 0;
                    for (Map.Entry<String, Object> iterable : param.entrySet()) {
                        // ShopPromotionDetailFrag and any other fragment receive every parameter
                        // in keys and values unchanged.
                        if (base instanceof ShopPromotionDetailFrag) {
                            keys[i] = iterable.getKey();
                            values[i] = iterable.getValue();
                        } else if (base instanceof UserAgreementFrag){
                            // The extra lists are created lazily, so they stay null for every
                            // other fragment type, and the block after the loop is skipped.
                            if (params == null) {
                                params = new ArrayList<String>();
                                paramsV = new ArrayList<String>();
                            }
                            if (iterable.getKey().equals("s_url")) {
                                keys[i] = iterable.getKey();
                                values[i] = iterable.getValue();
                            } else if (iterable.getKey().equals("s_title")) {
                                keys[i] = iterable.getKey();
                                values[i] = iterable.getValue();
                            } else {
                                params.add(iterable.getKey());
                                paramsV.add(ValueUtils.toSafeString(iterable.getValue()));
                            }
                        } else {
                            keys[i] = iterable.getKey();
                            values[i] = iterable.getValue();
                        }
                        i++;
                    }
                    base.setArgument(keys, values);
                    if (params != null) {
                        // The session id is read from the app_info preferences under s_sess_id and
                        // added as sess_id. The lists therefore always end with it.
                        params.add("sess_id");
                        paramsV.add(ValueUtils.toSafeString(readPreferences("app_info", new String[]{"s_sess_id"}).get("s_sess_id")));
                        Bundle data = new Bundle();
                        String[] paramKeys = new String[params.size()];
                        params.toArray(paramKeys);
                        data.putStringArray("keys", paramKeys);
                        String[] paramValues = new String[paramsV.size()];
                        paramsV.toArray(paramValues);
                        data.putStringArray("values", paramValues);
                        base.appendArguments(data);
                    }
                    addFragment(base);
                }
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onActivityStarted in onResume for the push library's click tracking.
        XGPushManager.onActivityStoped(this);
    }

    @Override
    public void showFragment(Fragment targetFragment, Bundle data, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = targetFragment.getClass().getSimpleName();
        FragmentTransaction ft = fm.beginTransaction();
        // The transaction is put on the back stack only when fragments already exist, so the first
        // fragment is not popped off to leave an empty screen.
        if (!ValueUtils.isListEmpty(fm.getFragments())) {
            ft.addToBackStack(tag);
        }
        // The fragment now in the content container is hidden, not removed, so going back shows it
        // again with its state.
        Fragment currentFragment = fm.findFragmentById(android.R.id.content);
        if (data != null) targetFragment.setArguments(data);
        if (!targetFragment.isAdded()) ft.add(android.R.id.content, targetFragment, tag);
        if (currentFragment != null) ft.hide(currentFragment);
        ft.show(targetFragment);
        // This variant does not throw if the activity's state has already been saved; the
        // transaction may then be lost on restore.
        ft.commitAllowingStateLoss();
    }
}
