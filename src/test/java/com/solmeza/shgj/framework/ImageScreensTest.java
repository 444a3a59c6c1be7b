/*
 * Exercises the image viewer and the image picker activities. MediaProvider, registered under the
 * "media" authority, answers the picker's MediaStore queries from an in-memory SQLite images
 * table. addImage creates an empty file on external storage and inserts a row for it, dated the
 * given number of days back. Each picker test registers the provider and inserts its rows before
 * building PhotoAlbumActivity, then checks the recent list, the album counts, the selection limit,
 * single pick, the preview round trip and the path taken when storage permission is denied.
 */
package com.solmeza.shgj.framework;

import static com.solmeza.shgj.AppTestBase.find;
import static com.solmeza.shgj.AppTestBase.findByText;
import static com.solmeza.shgj.AppTestBase.findPager;
import static com.solmeza.shgj.AppTestBase.idleUntil;
import static com.solmeza.shgj.AppTestBase.shownFragment;
import static com.solmeza.shgj.AppTestBase.tapBar;
import static com.solmeza.shgj.AppTestBase.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.ui.SingleActivity;
import com.solmeza.shgj.AppTestBase;
import com.bellebex.ultimatefram.util.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The image viewer and the image picker. */
@RunWith(RobolectricTestRunner.class)
public class ImageScreensTest {

    /** The device's media store: an images table the picker's queries run against. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database; its columns are the ones
            // addImage writes and the picker's queries read.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, mime_type text, date_modified integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored: every query, whatever media URI it names, runs against the
            // single images table, with the caller's projection, selection and order passed
            // straight through.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row id from insert is dropped and the request URI is returned unchanged.
            db.insert("images", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static String addImage(String dir, String name, String mime, long ageDays) throws Exception {
        File d = new File(Environment.getExternalStorageDirectory(), dir);
        // mkdirs comes first because createNewFile throws IOException when the parent folder is
        // missing; the file stays empty, since only its path is checked.
        d.mkdirs();
        File f = new File(d, name);
        f.createNewFile();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        v.put("mime_type", mime);
        // DATE_MODIFIED is in seconds, hence the division by 1000; for example an age of 60 days
        // subtracts 60 × 86400 = 5,184,000 seconds from now.
        v.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000 - ageDays * 86400);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f.getAbsolutePath();
    }

    private static List<Object> paths(BaseRecyclerFragment f) {
        List<Object> out = new ArrayList<>();
        // Each adapter item is a map, and the image's path is read from its "imagePath" key,
        // keeping the adapter's order.
        for (Object item : f.getAdapter().getItems()) out.add(((Map) item).get("imagePath"));
        return out;
    }

    @Test
    public void viewerShowsTheImageAtThePositionAndMovesOnASwipe() throws Exception {
        SingleActivity host = Robolectric.buildActivity(SingleActivity.class).setup().get();
        WebAndLocationTest.Opener opener = new WebAndLocationTest.Opener();
        host.addFragment(opener);
        shadowOf(Looper.getMainLooper()).idle();
        // Three image URLs are passed with position 1 and the HTTP load type, so the viewer should
        // open on the second image.
        opener.startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"},
                new Object[]{new ArrayList<>(Arrays.asList("http://127.0.0.1:9/a.jpg", "http://127.0.0.1:9/b.jpg", "http://127.0.0.1:9/c.jpg")),
                        "data_list", ImageLoader.ImageSource.HTTP.ordinal(), 1}, false);
        Activity a = AppTestBase.startNext(host);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = findPager(a.getWindow().getDecorView());
        TextView indicator = (TextView) a.findViewById(R.id.tv_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The indicator is one-based: position 1 of 3 shows "2/3".
        assertEquals("2/3", indicator.getText().toString());

        pager.beginFakeDrag();
        // Ten drags of −8% of the width add up to a leftward pull of 80% of a page, enough for
        // endFakeDrag to settle on the next page.
        for (int i = 0; i < 10; i++) pager.fakeDragBy(-pager.getWidth() * 0.08f);
        pager.endFakeDrag();
        // The page change settles asynchronously, so the loop idles until the indicator reads
        // "3/3" before checking the pager index.
        idleUntil(() -> "3/3".equals(indicator.getText().toString()));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void pickerListsRecentImagesByAlbumAndReturnsUpToTheLimit() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Ages in days: old.jpg 60, a0 40, a1 3, a2 2, a3 1 and anim.gif 1; only a3, a2 and a1 are
        // expected in the recent list, newest first, with both the 40-day-old and 60-day-old
        // images and the gif left out.
        addImage("Pictures", "old.jpg", "image/jpeg", 60);
        String a0 = addImage("DCIM/Camera", "a0.jpg", "image/jpeg", 40);
        String a1 = addImage("DCIM/Camera", "a1.jpg", "image/jpeg", 3);
        String a2 = addImage("DCIM/Camera", "a2.png", "image/png", 2);
        String a3 = addImage("DCIM/Camera", "a3.jpg", "image/jpeg", 1);
        addImage("DCIM/Camera", "anim.gif", "image/gif", 1);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class);
        intent.putExtra("i_max_select", 2);
        final PhotoAlbumActivity a = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
        // The list fills after an asynchronous load, so the loop waits for the shown fragment to
        // have at least one item.
        idleUntil(() -> shownFragment(a) != null && ((BaseRecyclerFragment) shownFragment(a)).getAdapter().getItemCount() > 0);
        final BaseRecyclerFragment recent = (BaseRecyclerFragment) shownFragment(a);
        assertEquals(Arrays.asList(a3, a2, a1), paths(recent));
        View root = a.getWindow().getDecorView();
        assertTrue(texts(root).contains(a.getString(R.string.text_recent_photos)));

        // the album list: recent photos first, then each folder with its count
        tapBar(recent, false);
        // Camera(4) counts a0 to a3 and leaves out the gif; the recent entry shows (3) and
        // Pictures shows (1) for old.jpg.
        idleUntil(() -> texts(root).contains("Camera(4)"));
        assertTrue(texts(root).contains(a.getString(R.string.text_recent_photos) + "(3)"));
        assertTrue(texts(root).contains("Pictures(1)"));
        ((View) findByText(root, "Camera(4)").getParent()).performClick();
        idleUntil(() -> shownFragment(a) == recent && recent.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList(a3, a2, a1, a0), paths(recent));
        assertTrue(texts(root).contains("Camera"));

        RecyclerView grid = find(recent.getView(), RecyclerView.class);
        // Grid children exist only after layout, so the loop waits for all four before tapping
        // them.
        idleUntil(() -> grid.getChildCount() == 4);
        // Taps newest (a3), oldest (a0), then a2; with i_max_select 2 the third tap is refused
        // with the limit toast, and the result keeps the first two in tap order.
        grid.getChildAt(0).performClick();
        grid.getChildAt(3).performClick();
        grid.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.text_f_max_images, 2), ShadowToast.getTextOfLatestToast());
        findByText(root, a.getString(R.string.text_finish)).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(Arrays.asList(a3, a0), shadowOf(a).getResultIntent().getStringArrayListExtra("pickImage"));
    }

    private static PhotoAlbumActivity openPicker(Intent extras, int items) throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Image i is items − i days old, so later names are newer; with 2 items p0 is 2 days old
        // and p1 is 1, and the newest-first grid puts p1 at child 0 and p0 at child 1.
        for (int i = 0; i < items; i++) addImage("DCIM/Camera", "p" + i + ".jpg", "image/jpeg", items - i);
        final PhotoAlbumActivity a = Robolectric.buildActivity(PhotoAlbumActivity.class, extras).setup().get();
        // Waits until the grid has laid out a child for every inserted image.
        idleUntil(() -> shownFragment(a) != null && find(shownFragment(a).getView(), RecyclerView.class).getChildCount() == items);
        return a;
    }

    @Test
    public void singlePickReturnsTheTappedImageAtOnce() throws Exception {
        PhotoAlbumActivity a = openPicker(new Intent().putExtra("b_isSingle", true), 2);
        View root = a.getWindow().getDecorView();
        // In single mode there is no finish button; a tap returns the image at once.
        assertEquals(null, findByText(root, a.getString(R.string.text_finish)));
        find(shownFragment(a).getView(), RecyclerView.class).getChildAt(1).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getStringArrayListExtra("pickImage").size());
        // Child 1 is p0, the older of the two images, as traced in openPicker.
        assertTrue(shadowOf(a).getResultIntent().getStringArrayListExtra("pickImage").get(0).endsWith("/p0.jpg"));
    }

    @Test
    public void previewShowsTheChoiceAndItsDoneReturnsIt() throws Exception {
        PhotoAlbumActivity a = openPicker(new Intent().putExtra("i_max_select", 9), 2);
        View root = a.getWindow().getDecorView();
        find(shownFragment(a).getView(), RecyclerView.class).getChildAt(0).performClick();
        findByText(root, a.getString(R.string.text_preview)).performClick();
        // peek leaves the intent queued for startNext, and keeping it lets receiveResult match the
        // request the picker made.
        Intent sent = shadowOf(a).peekNextStartedActivityForResult().intent;
        Activity review = AppTestBase.startNext(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, review.findViewById(R.id.rl_review).getVisibility());
        review.findViewById(R.id.tv_done).performClick();
        assertTrue(review.isFinishing());
        Intent back = shadowOf(review).getResultIntent();
        assertEquals(1, back.getStringArrayListExtra("pickImage").size());

        // Hands the review screen's result code and intent back to the picker as if the review
        // screen had returned, and the picker then finishes with the same list.
        shadowOf(a).receiveResult(sent, shadowOf(review).getResultCode(), back);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(back.getStringArrayListExtra("pickImage"), shadowOf(a).getResultIntent().getStringArrayListExtra("pickImage"));
    }

    @Test
    public void pickerWithoutStoragePermissionAsksForItAndListsNothing() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        addImage("DCIM/Camera", "a1.jpg", "image/jpeg", 1);
        // The row is in the store, but with the read permission denied the picker must show a
        // toast and an empty list rather than read it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final PhotoAlbumActivity a = Robolectric.buildActivity(PhotoAlbumActivity.class,
                new Intent().putExtra("b_isSingle", true)).setup().get();
        String ask = a.getString(R.string.text_please_open_the_memory_permission);
        idleUntil(() -> ask.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((BaseRecyclerFragment) shownFragment(a)).getAdapter().getItemCount());
        // The picker stays open after refusing.
        assertFalse(a.isFinishing());
    }
}
