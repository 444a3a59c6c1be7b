/*
 * Tests MyDataFrag and the screens it opens: nickname, sex, birthday, signature, QR card, avatar
 * upload from the album or the camera, password change and logging out. openData reaches the data
 * page through the "me" tab and returns the host activity through a one-slot array, because it
 * already returns the fragment. Each edit is checked both on screen and in the first users row, so
 * the UI and the stored values must agree. Results from the album and the camera are handed back
 * to the host through its shadow.
 */
package com.solmeza.shgj.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bellebex.ultimatefram.view.wheel.WheelView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.personal_center.ModifyNickname;
import com.solmeza.shgj.personal_center.ModifyPasswordFrag;
import com.solmeza.shgj.personal_center.MyDataFrag;
import com.solmeza.shgj.personal_center.MyQRCodeFrag;
import com.solmeza.shgj.personal_center.SignatureFrag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/** Editing my profile (MyDataFrag and the screens it opens). */
public class ProfileTest extends PersonalBase {

    Map<String, Object> me() {
        // The logged-in user is taken to be the first users row.
        return server.table("users").get(0);
    }

    /**
     * host works as an out parameter: host[0] receives the activity that hosts the data page.
     */
    MyDataFrag openData(Activity[] host) throws Exception {
        openMe();
        host[0] = openFromMe(R.id.lin_my_data);
        MyDataFrag data = shown(host[0], MyDataFrag.class);
        // Waiting for the seeded signature shows that the profile has loaded.
        showsText(data, "热爱生活，热心邻里");
        return data;
    }

    @Test
    public void nicknameSexBirthdayAndSignature() throws Exception {
        Activity[] host = new Activity[1];
        MyDataFrag data = openData(host);
        assertEquals("男", text(data, R.id.tv_sex));

        click(data, R.id.lin_nickname);
        ModifyNickname nick = shown(host[0], ModifyNickname.class);
        // The nickname screen's first EditText takes the new name, and tapBar with true submits
        // it, which brings the data page back.
        find(nick.getView(), EditText.class).setText("老张");
        tapBar(nick, true);
        MyDataFrag back = shown(host[0], MyDataFrag.class);
        showsText(back, "老张");
        assertEquals("老张", me().get("nickname"));

        click(back, R.id.lin_sex);
        clickInDialog(dialogShowing("女"), "女");
        // Choosing the second option stores sex as "2" and shows the matching label.
        idleUntil(() -> "2".equals(me().get("sex")) && text(back, R.id.tv_sex).equals("女"));

        click(back, R.id.lin_birthday);
        // The birthday picker is a popup window, found as the latest one the application recorded.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WheelView year = find(picker.getContentView(), WheelView.class);
        // Moving the first wheel 20 items back sets the year to 20 years before the current one,
        // which is what expected holds.
        year.setCurrentItem(year.getCurrentItem() - 20);
        picker.getContentView().findViewById(R.id.tv_submit).performClick();
        int expected = Calendar.getInstance().get(Calendar.YEAR) - 20;
        idleUntil(() -> text(back, R.id.tv_birthday).startsWith(expected + "-"));
        Calendar sent = Calendar.getInstance();
        // Waits until the stored birthday differs from the seeded seconds value, then turns the
        // seconds into milliseconds to check the year.
        idleUntil(() -> !"505238400".equals(String.valueOf(me().get("birthday"))));
        sent.setTimeInMillis(Long.parseLong(String.valueOf(me().get("birthday"))) * 1000);
        assertEquals(expected, sent.get(Calendar.YEAR));

        click(back, R.id.lin_personalized_signature);
        SignatureFrag sign = shown(host[0], SignatureFrag.class);
        assertEquals("热爱生活，热心邻里", find(sign.getView(), EditText.class).getText().toString());
        find(sign.getView(), EditText.class).setText("早睡早起");
        tapBar(sign, true);
        MyDataFrag again = shown(host[0], MyDataFrag.class);
        showsText(again, "早睡早起");
        assertEquals("早睡早起", me().get("signature"));

        click(again, R.id.lin_qr_code);
        MyQRCodeFrag qr = shown(host[0], MyQRCodeFrag.class);
        // The QR card shows the new nickname and an age of 20, taken from the birthday set above.
        showsText(qr, "老张");
        assertEquals("20", text(qr, R.id.tv_age));
    }

    /**
     * Writes a 4x4 PNG to a temp file and returns its path, giving the album result a real image
     * to upload.
     */
    static String png() throws Exception {
        File f = File.createTempFile("avatar", ".png");
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void avatarFromAlbumOrCameraIsUploaded() throws Exception {
        Activity[] host = new Activity[1];
        MyDataFrag data = openData(host);
        // The seeded photo value is kept so the wait below can see the upload replace it.
        Object before = me().get("photo");

        click(data, R.id.iv_choose_image);
        clickInDialog(dialogShowing("从相册选择"), "从相册选择");
        Intent album = shadowOf(host[0]).getNextStartedActivity();
        // The album is a library activity; its result carries the picked paths in the pickImage
        // extra.
        assertEquals("com.bellebex.ultimatefram.ui.PhotoAlbumActivity", album.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(png());
        shadowOf(host[0]).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pickImage", picked));
        idleUntil(() -> !before.equals(me().get("photo")));
        // The uploaded photo is stored as a URL under the server's /files/ path.
        assertTrue(me().get("photo").toString().startsWith(server.baseUrl() + "/files/"));

        // the camera writes its photo to the content:// URI it is given (on mounted storage)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Object fromAlbum = me().get("photo");
        click(data, R.id.iv_choose_image);
        clickInDialog(dialogShowing("拍照"), "拍照");
        Intent camera = shadowOf(host[0]).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is handed a content URI to write to. The test writes a 6x6 PNG there itself,
        // then returns RESULT_OK with no data.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        try (OutputStream o = host[0].getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(host[0]).receiveResult(camera, Activity.RESULT_OK, null);
        idleUntil(() -> !fromAlbum.equals(me().get("photo")));
        ImageView portrait = (ImageView) data.getView().findViewById(R.id.iv_portrait);
        // A bitmap width of 6 shows that the portrait now holds the camera image and not the 4x4
        // album one.
        idleUntil(() -> ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 6);
    }

    @Test
    public void passwordQrCodeAndLogOut() throws Exception {
        Activity[] host = new Activity[1];
        MyDataFrag data = openData(host);

        click(data, R.id.lin_login_password);
        ModifyPasswordFrag pwd = shown(host[0], ModifyPasswordFrag.class);
        View submit = pwd.getView().findViewById(R.id.btn_submit);
        // A wrong current password with matching new ones still enables submit. The server then
        // refuses it with a toast, and the stored password stays the seeded one.
        type(pwd, R.id.et_c_password, "000000");
        type(pwd, R.id.et_n_password, "654321");
        type(pwd, R.id.et_confirm_password, "654321");
        assertTrue(submit.isEnabled());
        submit.performClick();
        toastSays("原密码错误");
        assertEquals("123456", me().get("password"));
        // Only the current password is corrected; the new and confirm fields keep their text.
        type(pwd, R.id.et_c_password, "123456");
        submit.performClick();
        idleUntil(() -> "654321".equals(me().get("password")));
        MyDataFrag back = shown(host[0], MyDataFrag.class);

        click(back, R.id.lin_qr_code);
        MyQRCodeFrag qr = shown(host[0], MyQRCodeFrag.class);
        showsText(qr, "张伟");
        ImageView code = (ImageView) qr.getView().findViewById(R.id.iv_qr_code);
        assertTrue(code.getDrawable() instanceof BitmapDrawable);
        // Back pops the QR card and returns to the data page.
        qr.getActivity().onBackPressed();

        MyDataFrag last = shown(host[0], MyDataFrag.class);
        // Logging out starts the login activity and empties the app_info preferences.
        click(last, R.id.tv_exit);
        Intent login = shadowOf(host[0]).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(host[0].getSharedPreferences("app_info", 0).getAll().isEmpty());
    }
}
