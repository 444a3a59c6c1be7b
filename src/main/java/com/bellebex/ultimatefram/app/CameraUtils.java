/*
 * Wraps Android intents and package queries in static helpers. Dialing, SMS and APK install each
 * build an Intent and launch it through start, which adds a new-task flag for non-activity
 * contexts and logs instead of throwing when nothing can handle the intent. takePhoto launches
 * from a Fragment so the result returns to that fragment under REQUEST_TAKE_PHOTO. The dialog and
 * time-picker helpers create, show and return the widget so callers can dismiss it. getConfigValue
 * reads application meta-data, and getConfigString and getBoolean convert its result.
 */
package com.bellebex.ultimatefram.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.ViewGroup;

import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.popup.TimePickerPopup;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 应用工具：拍照、拨号、短信、安装包、版本、权限，以及清单 meta-data 配置的读取
 */
public class CameraUtils {

    /**
     * 拍照的请求码，结果在 onActivityResult 中以此返回
     */
    public static final int REQUEST_TAKE_PHOTO = 18;

    private CameraUtils() {
    }

    /**
     * 拨打电话（打开拨号界面）
     */
    public static void callPhone(Context context, String number) {
        // The number is trimmed before it is joined to the tel: scheme, so surrounding spaces do
        // not end up in the dial URI.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ValueUtils.toSafeString(number).trim()));
        start(context, intent);
    }

    /**
     * 发送短信（打开短信界面）
     */
    public static void sendSms(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ValueUtils.toSafeString(number).trim()));
        start(context, intent);
    }

    /**
     * 安装 apk 文件
     */
    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(apk);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        start(context, intent);
    }

    /**
     * 拍照，照片保存到 outputPath，结果以请求码 18 返回给 fragment
     */
    public static void takePhoto(Fragment fragment, String outputPath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gets a content:// URI of the manifest's FileProvider; Android 7 and later
        // refuse a file:// one.
        Context context = fragment.getActivity();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(outputPath)));
        try {
            // Started from the fragment rather than its activity, so this fragment's
            // onActivityResult receives the photo result. A missing camera app is logged and no
            // result arrives.
            fragment.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Logger.warn("no camera app: " + e.getMessage());
        }
    }

    /**
     * 选择图片来源：0 拍照，1 从相册选择
     */
    public static IosListDialog showImageSourceDialog(Context context, IosListDialog.OnItemClickListener listener) {
        IosListDialog dialog = new IosListDialog(context)
                .addItem("拍照", 0)
                .addItem("从相册选择", 0)
                .setOnItemClickListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * 显示列表选择对话框
     */
    public static IosListDialog showListDialog(Context context, List<IosListDialog.Item> items, IosListDialog.OnItemClickListener listener) {
        IosListDialog dialog = new IosListDialog(context)
                .addItems(items)
                .setOnItemClickListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * 创建并在 anchor 底部显示时间选择器（当前时间）
     */
    public static TimePickerPopup showTimePicker(ViewGroup anchor, TimePickerPopup.TimeType type, TimePickerPopup.OnTimeSelectListener listener) {
        TimePickerPopup popup = new TimePickerPopup(anchor.getContext(), type);
        popup.setOnTimeSelectListener(listener);
        popup.showAtTime(anchor, Gravity.BOTTOM, 0, 0, new Date());
        return popup;
    }

    /**
     * 是否已获得权限
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 当前版本名，取不到时为 ""
     */
    public static String getVersionName(Context context) {
        try {
            // versionName is passed through toSafeString before returning, and a package that
            // cannot be found yields "".
            return ValueUtils.toSafeString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 读取清单 application 下的 meta-data，没有时为 null；数字值为 Integer，true/false 为 Boolean
     */
    public static Object getConfigValue(Context context, String key) {
        try {
            // GET_META_DATA is needed here; without it info.metaData is not filled in and every
            // key reads as null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * meta-data 的字符串值，没有时为 ""
     */
    public static String getConfigString(Context context, String key) {
        return ValueUtils.toSafeString(getConfigValue(context, key));
    }

    /**
     * meta-data 的布尔值，没有时为 false
     */
    public static boolean getBoolean(Context context, String key) {
        // A Boolean meta-data value is returned as is. Anything else, including a missing key,
        // counts as true only if its string form equals "true" ignoring case, as
        // Boolean.parseBoolean decides.
        Object value = getConfigValue(context, key);
        if (value instanceof Boolean)
            return (Boolean) value;
        return Boolean.parseBoolean(ValueUtils.toSafeString(value));
    }

    /**
     * Shared launcher for the dial, SMS and install intents. ActivityNotFoundException is logged
     * here, so it does not reach callers.
     */
    private static void start(Context context, Intent intent) {
        // Outside an activity a new task is required.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("no activity for " + intent + ": " + e.getMessage());
        }
    }
}
