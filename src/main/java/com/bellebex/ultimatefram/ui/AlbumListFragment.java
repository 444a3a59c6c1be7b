/*
 * Builds the album list for the image picker. onBackground queries the MediaStore for JPEG and PNG
 * images, newest first, and groups the files that still exist by parent directory. It then posts
 * one summary map per directory to the adapter on the UI thread. A recent-photos entry built from
 * the L_data argument is put at position 0, and convertItem treats that position specially.
 * Tapping an album opens ImagePickFragment with that album's directory key, image list and name.
 */
package com.bellebex.ultimatefram.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlbumListFragment extends BaseRecyclerFragment implements HeaderFooterListAdapter.OnItemClickListener {
    /**
     * Storage root, read once when the class loads. Directory keys under it are kept relative to
     * it, and both this class and ImagePickFragment prepend it again when b_is_from_root is true.
     */
    static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Override
    protected void convertItem(Object convertItem, ItemViewHolder holder, int position) {
        Map<String, Object> asMap = (Map) convertItem;
        Object path;
        // Position 0 is the recent entry, whose firstPath is already a full path. Other covers are
        // relative to the root when flagged, so the root is prefixed back.
        if (position == 0) path = asMap.get("firstPath");
        else
            path = (boolean) asMap.get("b_is_from_root") ? String.format("%s/%s", externalStoragePath, asMap.get("firstPath")) : asMap.get("firstPath");
        holder.loadImageAt(path, R.id.iv_img, ImageLoader.ImageSource.STORAGE, null, ImagePickFragment.imageOptions);
        holder.setTextById(R.id.tv_dir, String.format("%s(%s)", asMap.get("dirName"), asMap.get("dirSize")));
    }

    @Override
    public void initFlexibleBar() {
        setFlexTitle(R.string.text_choose_album);
        setOnFlexibleClickListener();
        setFlexLeftText(null);
        setFlexRightText(android.R.string.cancel);
    }

    @Override
    public void onLeftClickListener() {
    }

    @Override
    public void onRightClickListener() {
        // Cancel uses the base class's left-click handling, not the empty override above. The back
        // key routes here too.
        super.onLeftClickListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onRightClickListener();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        setIsFinish(true);
        setOnItemClickListener(this);
        run(0);
    }


    @Override
    public int getItemViewRes() {
        return R.layout.lay_photo_album_list_item;
    }


    @Override
    public void onRecycleItemClickListener(Object adapter, View view, int position, long id, int viewType) {
        // The first argument is the clicked summary map. For the recent entry, dirPath is absent
        // and dir holds imagePath maps, which ImagePickFragment tells apart by the album name.
        final Map<String, Object> map = (Map) adapter;
        replaceFragment(new ImagePickFragment().setArgument(new String[]{"s_dir_path", "L_data", "s_dir_name"}, new Object[]{map.get("dirPath"), map.get("dir"), map.get("dirName")}), true);
    }

    @Override
    public void onBackground(int what, Object... o) {
        if (Build.VERSION.SDK_INT >= 23 && getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            sendMessage(null, "请先开启内存卡权限!", null, 94208);
            return;
        }
        FileUtils.scanExternalStorage();
        Cursor query = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED}, "mime_type = ? or mime_type = ? ", new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (query == null) {
            return;
        }
        final Map<String, List<Map<String, Object>>> dirMap = new HashMap<>();
        query.moveToFirst();
        while (!query.isAfterLast()) {
            final String path = query.getString(0);
            final File file = new File(path);
            // Missing files are skipped, and the cursor has to advance before continue or the loop
            // never ends.
            if (!file.exists()) {
                query.moveToNext();
                continue;
            }
            final String parent = file.getParent();
            boolean isFromRoot = false;
            // If the parent contains the root, the key drops its first
            // externalStoragePath.length() characters and isFromRoot becomes true, because the
            // assignment inside the condition always yields true. Otherwise the key is the whole
            // parent. With root /sdcard, the parent /sdcard/DCIM/Camera gives /DCIM/Camera.
            final String parentName = parent.contains(externalStoragePath) ? parent.substring(externalStoragePath.length(), (isFromRoot = true) ? parent.length() : 0) : parent;
            final String name = file.getName();
            // A list is created only when an image is about to be added, so value.get(0) below
            // always finds one.
            if (!dirMap.containsKey(parentName)) {
                dirMap.put(parentName, new ArrayList<Map<String, Object>>());
            }
            final List<Map<String, Object>> maps = dirMap.get(parentName);
            Map<String, Object> sonMap = new HashMap<>();
            // Only the file name is kept. ImagePickFragment rebuilds the full path from the key,
            // the name and the flag.
            sonMap.put(MediaStore.Images.Media.DATA, name);
            sonMap.put(MediaStore.Images.Media.DATE_MODIFIED, query.getLong(1));
            sonMap.put("b_is_from_root", isFromRoot);
            maps.add(sonMap);
            query.moveToNext();
        }
        final List<Map<String, Object>> lastList = new ArrayList<>();
        // HashMap order is unspecified, so the directories follow the recent entry in no set
        // order.
        final Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = dirMap.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, List<Map<String, Object>>> next = iterator.next();
            Map<String, Object> sonMap = new HashMap<>();
            final String key = next.getKey();
            final List<Map<String, Object>> value = next.getValue();
            //去除头部路径
            String lastName = key.substring(key.lastIndexOf("/") + 1, key.length());
            // The key /DCIM/Camera gives Camera. A key without a slash stays whole because
            // lastIndexOf returns -1.
            sonMap.put("dirName", lastName);
            sonMap.put("dirSize", value.size());
            sonMap.put("dir", value);
            // Rows arrived newest first, so the cover is the directory's newest image.
            sonMap.put("firstPath", String.format("%s/%s", key, value.get(0).get(MediaStore.Images.Media.DATA)));
            sonMap.put("dirPath", key);
            sonMap.put("b_is_from_root", value.get(0).get("b_is_from_root"));
            lastList.add(sonMap);
        }
        query.close();
        addRecentAlbum(lastList);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                insertAllData(lastList, true);
            }
        });
    }

    /**
     * Builds the recent entry from L_data. A non-empty list gives the cover from its first
     * imagePath and a copy as dir. Any other value leaves a count of 0 with no cover or list.
     */
    private void addRecentAlbum(List<Map<String, Object>> lastList) {
        Object o = getArgument("L_data").get("L_data");
        Map<String, Object> sonMap = new HashMap<>();
        int maxCount = 0;
        if (o instanceof List) {
            final List list = (List) o;
            maxCount = list.size();
            if (maxCount > 0) {
                sonMap.put("firstPath", ((Map) list.get(0)).get("imagePath"));
                sonMap.put("dir", new ArrayList<>(list));
            }
        }
        sonMap.put("dirName", getString(R.string.text_recent_photos));
        sonMap.put("dirSize", maxCount);
        lastList.add(0, sonMap);
    }

}
