/*
 * Checks PayHelper's Alipay and WeChat paths, the QR bitmap from QrCodeHelper and the date picker
 * from CameraUtils, each against a fresh SingleActivity built in setUp. Alipay results arrive
 * through a callback, which the tests collect and poll with idleUntil; the Paid.Alipay shadow
 * supplies the answer for the paid case. The date tests set the wheels by index: the year wheel
 * starts at 1950, so the index is year − 1950, and the month and day wheels are zero-based. The QR
 * test reads the bitmap back with ZXing to prove it encodes the original text.
 */
package com.solmeza.shgj.framework;

import static com.solmeza.shgj.AppTestBase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.ui.SingleActivity;
import com.bellebex.ultimatefram.util.PayHelper;
import com.bellebex.ultimatefram.util.QrCodeHelper;
import com.bellebex.ultimatefram.view.popup.TimePickerPopup;
import com.bellebex.ultimatefram.view.wheel.WheelView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solmeza.shgj.Paid;
import com.solmeza.shgj.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Payment through the billing stand-ins, the QR code and the date picker. */
@RunWith(RobolectricTestRunner.class)
public class PayQrTimeTest {
    private SingleActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(SingleActivity.class).setup().get();
    }

    @Test
    public void alipayReportsUnpaidWithTheReason() throws Exception {
        // Synchronized so that the callback and the polling loop can share the list whichever
        // thread delivers the result.
        final List<Boolean> results = Collections.synchronizedList(new ArrayList<>());
        PayHelper.payByAlipay(host, "partner=\"2088\"&out_trade_no=\"T100\"&total_fee=\"0.01\"", true, results::add);
        idleUntil(() -> results.size() == 1 && ShadowToast.getTextOfLatestToast() != null);
        assertFalse(results.get(0));
        // The toast carries the reason text for an unpaid result, here the message for a payment
        // the user cancelled partway.
        assertEquals("用户中途取消支付操作", ShadowToast.getTextOfLatestToast());

        // no order text: the SDK refuses it
        PayHelper.payByAlipay(host, "", true, results::add);
        // An empty order string still calls back with false, with the data-format error message as
        // the toast.
        idleUntil(() -> results.size() == 2 && "数据格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(results.get(1));
    }

    @Test
    @Config(shadows = Paid.Alipay.class)
    public void alipayReportsPaidWhenTheSdkAnswersSo() throws Exception {
        final List<Boolean> results = Collections.synchronizedList(new ArrayList<>());
        PayHelper.payByAlipay(host, "out_trade_no=\"T101\"", true, results::add);
        idleUntil(() -> results.size() == 1);
        assertTrue(results.get(0));
    }

    @Test
    public void wechatPayAnswersUnpaidToTheEntryActivity() throws Exception {
        Map<String, Object> service = new HashMap<>();
        service.put("prepayId", "wx20261216prepay01");
        PayHelper.payByWechat(host, service);
        // payByWechat starts WXPayEntryActivity directly, with the prepay id among its extras.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getExtras().toString().contains("wx20261216prepay01"));

        // Built from that intent, the entry activity shows the WeChat cancel text and finishes
        // itself.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(entry.getString(com.solmeza.shgj.R.string.text_wx_pay_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void qrBitmapDecodesBackToTheText() throws Exception {
        String text = "http://127.0.0.1/user/qrcode?id=12&name=张三";
        ImageView iv = new ImageView(host);
        Bitmap bitmap = QrCodeHelper.createQrBitmap(text, iv);
        // createQrBitmap returns the bitmap and also puts it in the ImageView.
        assertSame(bitmap, ((BitmapDrawable) iv.getDrawable()).getBitmap());
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // as shown on a white screen: transparent is white
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (pixels[i] >>> 24) > 0x80 ? pixels[i] | 0xff000000 : 0xffffffff;
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals(text, decoded);

        // Empty text yields no bitmap from the one-argument form.
        assertNull(QrCodeHelper.createQrBitmap(""));
    }

    private static WheelView wheel(TimePickerPopup p, int id) {
        return p.getContentView().findViewById(id);
    }

    private static void drag(WheelView wheel, float dy) {
        // Sends a down at y 300, five moves each 100 ms apart reaching 300 + dy, then an up at 600
        // ms; with dy −60 the moves go 288, 276, 264, 252, 240.
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        for (int i = 1; i <= 5; i++)
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 50, 300 + dy * i / 5, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 50, 300 + dy, 0));
    }

    @Test
    public void datePickerReturnsTheDateChosenOnItsWheels() throws Exception {
        final List<Date> chosen = new ArrayList<>();
        ViewGroup anchor = (ViewGroup) host.getWindow().getDecorView();
        TimePickerPopup popup = CameraUtils.showTimePicker(anchor, TimePickerPopup.TimeType.YEAR_MONTH_DAY,
                (date, data, type) -> chosen.add(date));
        assertTrue(popup.isShowing());
        WheelView year = wheel(popup, R.id.year), month = wheel(popup, R.id.month), day = wheel(popup, R.id.day);
        // Index 50 is the year 2000 on a wheel starting at 1950.
        year.setCurrentItem(2000 - 1950);
        month.setCurrentItem(0);
        int before = month.getCurrentItem();
        // An upward drag must move the month wheel forward; the exact step is not fixed, so the
        // month is set again afterwards.
        drag(month, -60);
        assertTrue(month.getCurrentItem() > before);
        month.setCurrentItem(1);
        // Month index 1 is February and day index 28 is the 29th, which exists because 2000 is a
        // leap year.
        day.setCurrentItem(28);
        popup.getContentView().findViewById(R.id.tv_submit).performClick();

        assertFalse(popup.isShowing());
        Calendar c = Calendar.getInstance();
        c.setTime(chosen.get(0));
        assertEquals(2000, c.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(29, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void datePickerKeepsDaysToTheMonthAndCancelChoosesNothing() throws Exception {
        final List<Date> chosen = new ArrayList<>();
        ViewGroup anchor = (ViewGroup) host.getWindow().getDecorView();
        TimePickerPopup popup = CameraUtils.showTimePicker(anchor, TimePickerPopup.TimeType.YEAR_MONTH_DAY,
                (date, data, type) -> chosen.add(date));
        WheelView year = wheel(popup, R.id.year), month = wheel(popup, R.id.month), day = wheel(popup, R.id.day);
        // Index 51 is 2001; month 3 with day index 29 is 30 April.
        year.setCurrentItem(2001 - 1950);
        month.setCurrentItem(3);
        day.setCurrentItem(29);
        month.setCurrentItem(1);
        // moving the month starts the days over; February 2001 has no 29th
        assertEquals(0, day.getCurrentItem());
        day.setCurrentItem(28);
        // Index 28 is past the last day of February 2001, so the day wheel stays at 0.
        assertEquals(0, day.getCurrentItem());
        day.setCurrentItem(27);
        // Cancel closes the popup without calling back, so no date is recorded.
        popup.getContentView().findViewById(R.id.tv_cancel).performClick();
        assertFalse(popup.isShowing());
        assertTrue(chosen.isEmpty());

        // The Date constructor counts years from 1900 and months from 0, giving 31 March 2024,
        // which should set the year to index 74, the month to 2 and the day to 30.
        popup.showAtTime(anchor, 0, 0, 0, new Date(2024 - 1900, Calendar.MARCH, 31));
        assertEquals(2024 - 1950, year.getCurrentItem());
        assertEquals(2, month.getCurrentItem());
        assertEquals(30, day.getCurrentItem());
        popup.getContentView().findViewById(R.id.tv_submit).performClick();
        Calendar c = Calendar.getInstance();
        c.setTime(chosen.get(0));
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
    }
}
