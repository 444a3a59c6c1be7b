package com.solmeza.shgj.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.bellebex.ultimatefram.util.PrefsHelper;
import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.R;
import com.solmeza.shgj.loginRegister.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

/** The login screen and the screens it leads to, against the account seed. */
public abstract class AccountTestBase extends AppTestBase {

    @Override
    protected String seedName() {
        return "account";
    }

    protected LoginActivity openLogin() throws Exception {
        PrefsHelper.putValues("ui_display", new String[]{"i_guidance"}, new Object[]{1});
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idleUntil(() -> shownFragment(a) != null);
        return a;
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) page(a).findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        page(a).findViewById(id).performClick();
    }

    /** Waits for a toast with this text; the next wait needs a new toast. */
    protected static void waitToast(final String text) throws Exception {
        idleUntil(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    /** Logs in on a fresh login screen and waits for the next screen (or the toast). */
    protected LoginActivity logIn(String mobile, String password) throws Exception {
        LoginActivity a = openLogin();
        type(a, R.id.et_account, mobile);
        type(a, R.id.et_password, password);
        click(a, R.id.btn_login);
        return a;
    }

    protected static Map<String, Object> prefs(String name, String... keys) {
        return PrefsHelper.getValues(name, keys);
    }

    protected Map<String, Object> user(String mobile) {
        for (Map<String, Object> u : server.table("users"))
            if (mobile.equals(u.get("mobile"))) return u;
        return null;
    }

    /**
     * Picks a portrait on the profile page the way a user does: the photo dialog, "choose from
     * album", and the album's answer with an image file.
     */
    protected static void pickPortrait(Activity a) throws Exception {
        click(a, R.id.iv_choose_image);
        final String album = a.getString(R.string.text_choose_photo);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), album) != null);
        findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), album).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        assertEquals("com.bellebex.ultimatefram.ui.PhotoAlbumActivity", pick.getComponent().getClassName());
        File f = File.createTempFile("portrait", ".png");
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(f.getAbsolutePath());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pickImage", picked));
    }
}
