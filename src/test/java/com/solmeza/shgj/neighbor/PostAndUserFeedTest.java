/*
 * Drives the neighbour feed through its screens under Robolectric and checks both what the screens
 * show and the rows the test server stores. The feed's floating button opens the posting page,
 * pickPictures walks the add tile, the album dialog and a faked album result, and tapRight sends
 * once the send button is enabled. The first two tests check the stored tweet's text and image
 * count. The third opens a neighbour's profile from a post's portrait, then that neighbour's own
 * feed, and posts a reply that is checked in the tweet_replies table.
 */
package com.solmeza.shgj.neighbor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.neighbor.dynamic.ApplyDynamicFrag;
import com.solmeza.shgj.neighbor.dynamic.DynamicFrag;
import com.solmeza.shgj.neighbor.friends.ChatFriendInfoFrag;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Posting text and pictures to the feed, and one neighbour's own feed. */
public class PostAndUserFeedTest extends NeighborBase {

    /** Picks pictures on a posting page: the add tile, "choose from album", the album's answer. */
    static void pickPictures(Activity a, BaseFragment page, int n) throws Exception {
        // The grid's last item is the add tile, so clicking position last opens the picture-source
        // dialog; on an empty page last is 0.
        GridView grid = page.getView().findViewById(R.id.gv);
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(last), last, 0);
        String album = a.getString(R.string.text_choose_photo);
        // The dialog shows up after the click, so this waits until it is showing and already holds
        // the album entry before that entry is tapped.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), album) != null);
        findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), album).performClick();
        // With n == 0 only the album entry is tapped and no album result is checked; the caller
        // uses this once the page is full and a toast is expected instead.
        if (n == 0) return;
        // The album tap must have started an activity for result, and that activity must be the
        // photo album.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.bellebex.ultimatefram.ui.PhotoAlbumActivity", pick.intent.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        // Writes n real 8x8 PNG files to the cache dir; System.nanoTime keeps the names distinct
        // across repeated calls.
        for (int i = 0; i < n; i++) {
            File f = new File(a.getCacheDir(), "pic" + System.nanoTime() + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            picked.add(f.getPath());
        }
        // The paths go back under the "pickImage" extra as the album's RESULT_OK answer to the
        // same intent.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pickImage", picked));
        // Waits for more than last + n - 1 items; for a first call on an empty page, last = 0 and
        // n = 4, so it waits for more than 3.
        idleUntil(() -> grid.getAdapter().getCount() > last + n - 1);
    }

    /**
     * The right bar view is the send button; asserting it is enabled first makes a disabled button
     * fail the test rather than let the click be ignored.
     */
    static void tapRight(BaseFragment page) {
        View right = page.getFlexibleBar().getRightView();
        assertTrue(right.isEnabled());
        right.performClick();
    }

    @Test
    public void postTextAndNinePicturesThenSeeItInTheFeed() throws Exception {
        openNeighbours();
        DynamicFrag feed = child(DynamicFrag.class);
        feed.getUltimateRecycler().getCustomFloatingActionView().performClick();
        Activity a = next(main);
        ApplyDynamicFrag page = shown(a, ApplyDynamicFrag.class);
        // With no text and no pictures, sending starts disabled.
        assertFalse(page.getFlexibleBar().getRightView().isEnabled());
        type(page.getView(), R.id.et_dynamic, "小区新装了健身器材");

        pickPictures(a, page, 4);
        pickPictures(a, page, 5);
        // 4 + 5 = 9 pictures plus the add tile gives 10 grid items.
        assertEquals(10, ((GridView) page.getView().findViewById(R.id.gv)).getAdapter().getCount());
        // A further attempt at a full page must bring the max-images toast, formatted with 9.
        pickPictures(a, page, 0);
        toastSays(a.getString(R.string.text_f_max_images, 9));

        tapRight(page);
        // Sending finishes the posting activity; the stored post must hold the typed text and all
        // 9 images.
        idleUntil(a::isFinishing);
        Map<String, Object> post = last("tweets");
        assertEquals("小区新装了健身器材", ((Map<?, ?>) post.get("content")).get("text"));
        assertEquals(9, ((List<?>) ((Map<?, ?>) post.get("content")).get("images")).size());
        toastSays("发布成功");
        // The posting activity's result is RESULT_OK, which returnResult then hands to the main
        // activity so the feed shows the new post.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        returnResult(main, a);
        showsText(feed.getView(), "小区新装了健身器材");
    }

    @Test
    public void sendingNeedsTextOrAPicture() throws Exception {
        openNeighbours();
        child(DynamicFrag.class).getUltimateRecycler().getCustomFloatingActionView().performClick();
        Activity a = next(main);
        ApplyDynamicFrag page = shown(a, ApplyDynamicFrag.class);
        // Whitespace-only text does not enable sending.
        type(page.getView(), R.id.et_dynamic, "   ");
        assertFalse(page.getFlexibleBar().getRightView().isEnabled());
        // One picture alone is enough: the text is cleared afterwards and the post still goes out
        // with a single image.
        pickPictures(a, page, 1);
        type(page.getView(), R.id.et_dynamic, "");
        tapRight(page);
        idleUntil(a::isFinishing);
        Map<String, Object> post = last("tweets");
        assertEquals(1, ((List<?>) ((Map<?, ?>) post.get("content")).get("images")).size());
    }

    @Test
    public void aNeighboursFeedShowsOnlyTheirPostsAndTakesReplies() throws Exception {
        openNeighbours();
        View list = child(DynamicFrag.class).getView();
        // Tapping the portrait in a post's row opens that post's author's profile.
        row(list, "今天小区的桂花开了，好香！").findViewById(R.id.iv_portrait).performClick();
        Activity a = next(main);
        ChatFriendInfoFrag profile = shown(a, ChatFriendInfoFrag.class);
        // Waits until the profile has set a tag on its feed entry before its label is checked and
        // the entry tapped.
        idleUntil(() -> profile.getView().findViewById(R.id.lin_dynamic).getTag() != null);
        assertEquals("李娜的动态", text(profile.getView(), R.id.tv_dynamic));
        profile.getView().findViewById(R.id.lin_dynamic).performClick();

        DynamicFrag feed = shown(a, DynamicFrag.class);
        View v = feed.getView();
        // The author's feed reaches their oldest post, while posts seen in the main feed from
        // other neighbours are absent.
        showsText(v, "最早的一条动态");
        showsAll(v, "李娜的动态", "今天小区的桂花开了，好香！");
        assertFalse(texts(v).contains("动态9"));
        assertFalse(texts(v).contains("有没有邻居周末一起带孩子去公园？"));

        // Opens the reply box for an existing comment on this feed.
        FeedTest.clickReply(v, "王芳: 确实很香");
        type(v, R.id.et_review, "我也觉得");
        v.findViewById(R.id.tv_submit).performClick();
        // The reply is stored with referid "1", and the feed shows it as replier, the localized
        // reply word, then the replied-to name and the new text.
        idleUntil(() -> row("tweet_replies", "content", "我也觉得") != null);
        assertEquals("1", row("tweet_replies", "content", "我也觉得").get("referid"));
        showsText(v, "张伟 " + main.getString(R.string.text_reply) + "王芳: 我也觉得");
    }
}
