/*
 * Drives the feed, the sub-tab shown first when the neighbours tab opens, and a post's own page,
 * which opens in a separate activity. Each step is checked on screen and in the fake server tables
 * tweets, tweet_tops, tweet_replies and feedbacks. A post's review icon opens a popup: item 0
 * toggles praise and item 1 opens the comment box. Tapping an existing reply line before
 * submitting makes the new text a reply to it. openPost opens a post from the feed and returns the
 * activity started for it; clickReply waits for a reply line before tapping it.
 */
package com.solmeza.shgj.neighbor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.solmeza.shgj.R;
import com.solmeza.shgj.neighbor.dynamic.DynamicDetailsFrag;
import com.solmeza.shgj.neighbor.dynamic.DynamicFrag;
import com.solmeza.shgj.neighbor.dynamic.ReportFrag;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The neighbours' feed: the list with paging, praise, comments, replies and deleting a post. */
public class FeedTest extends NeighborBase {

    @Test
    public void feedPagesPraisesCommentsRepliesAndDeletes() throws Exception {
        openNeighbours();
        DynamicFrag feed = child(DynamicFrag.class);
        View v = feed.getView();
        showsText(v, "今天小区的桂花开了，好香！");
        // The first page is loaded from /sns/tweetTwo/index, which the fake server records in
        // requested.
        assertTrue(server.requested.contains("/sns/tweetTwo/index"));

        View top = row(v, "今天小区的桂花开了，好香！");
        top.findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        // The first praise adds user 1's tweet_tops row and lifts the count to 2; the second tap
        // removes the row again.
        idleUntil(() -> row("tweet_tops", "userid", "1") != null);
        // Rows are rebound when the list reloads, so the row is looked up again inside the wait
        // instead of reusing top.
        idleUntil(() -> text(row(v, "今天小区的桂花开了，好香！"), R.id.tv_praise_count).contains("2"));
        row(v, "今天小区的桂花开了，好香！").findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        idleUntil(() -> row("tweet_tops", "userid", "1") == null);

        row(v, "今天小区的桂花开了，好香！").findViewById(R.id.tv_ic_review).performClick();
        popupItem(1);
        EditText input = v.findViewById(R.id.et_review);
        // Popup item 1 makes the shared comment bar, the input's parent, visible.
        assertEquals(View.VISIBLE, ((View) input.getParent()).getVisibility());
        input.setText("真的很香");
        v.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> row("tweet_replies", "content", "真的很香") != null);
        Map<String, Object> comment = row("tweet_replies", "content", "真的很香");
        // The comment is stored against post 11 under user 1's nickname, and the feed shows it as
        // "nickname: text".
        assertEquals("11", comment.get("tweetid"));
        assertEquals("张伟", comment.get("reply_nickname"));
        showsText(v, "张伟: 真的很香");

        // Tapping a reply line targets that reply: the hint switches to the reply format, and the
        // saved row carries referid 1 and the replied-to nickname.
        clickReply(v, "王芳: 确实很香");
        assertEquals(main.getString(R.string.text_f_reply, "王芳"), input.getHint().toString());
        input.setText("谢谢");
        v.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> row("tweet_replies", "content", "谢谢") != null);
        Map<String, Object> reply = row("tweet_replies", "content", "谢谢");
        assertEquals("1", reply.get("referid"));
        assertEquals("王芳", reply.get("to_nickname"));
        showsText(v, "张伟 " + main.getString(R.string.text_reply) + "王芳: 谢谢");

        // Delete is invisible on other users' posts and visible only on user 1's own post 10.
        assertEquals(View.INVISIBLE, row(v, "今天小区的桂花开了，好香！").findViewById(R.id.tv_delete).getVisibility());
        View mine = row(v, "有没有邻居周末一起带孩子去公园？");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_delete).getVisibility());
        mine.findViewById(R.id.tv_delete).performClick();
        confirm();
        // Deleting removes tweet 10 both on the server and from the list, while the other posts
        // stay shown.
        idleUntil(() -> row("tweets", "tweetid", "10") == null);
        idleUntil(() -> !texts(v).contains("有没有邻居周末一起带孩子去公园？"));
        showsAll(v, "今天小区的桂花开了，好香！", "动态9");

        // Scrolling to the end loads the next page, which holds the oldest post.
        scrollToEnd(v);
        row(v, "最早的一条动态");
    }

    /** Opens a post's page from the feed: the row tapped starts it in SocialActivity. */
    Activity openPost(String text) throws Exception {
        openNeighbours();
        DynamicFrag feed = child(DynamicFrag.class);
        clickRow(feed.getView(), text);
        return next(main);
    }

    @Test
    public void postPagePraisesCommentsRepliesAndReports() throws Exception {
        Activity a = openPost("今天小区的桂花开了，好香！");
        DynamicDetailsFrag post = shown(a, DynamicDetailsFrag.class);
        View v = post.getView();
        showsText(v, "确实很香");
        showsAll(v, "李娜", "今天小区的桂花开了，好香！", "王芳");
        // On the post page, delete for someone else's post is GONE, whereas the feed row uses
        // INVISIBLE.
        assertEquals(View.GONE, v.findViewById(R.id.tv_delete).getVisibility());

        v.findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        // A praise appends ", name" to the list of names; undoing it removes that entry.
        showsText(v, " , 张伟");
        assertEquals("11", row("tweet_tops", "userid", "1").get("tweetid"));
        v.findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        idleUntil(() -> !texts(v).contains(" , 张伟"));
        assertNull(row("tweet_tops", "userid", "1"));

        v.findViewById(R.id.tv_ic_review).performClick();
        popupItem(1);
        // Submit stays disabled until text is typed.
        assertFalse(v.findViewById(R.id.tv_submit).isEnabled());
        type(v, R.id.et_review, "真的很香");
        v.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> row("tweet_replies", "content", "真的很香") != null);
        showsText(v.findViewById(R.id.lv), "真的很香");
        // A plain comment has an empty referid; the reply below, made after tapping reply 1,
        // stores "1".
        assertEquals("", row("tweet_replies", "content", "真的很香").get("referid"));

        clickRow(v, "确实很香");
        type(v, R.id.et_review, "谢谢");
        v.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> row("tweet_replies", "content", "谢谢") != null);
        assertEquals("1", row("tweet_replies", "content", "谢谢").get("referid"));
        showsText(v, main.getString(R.string.text_reply) + "王芳: 谢谢");

        // Removing post 11 from the server makes the next praise fail, showing the server's
        // record-missing message as a toast.
        server.table("tweets").remove(row("tweets", "tweetid", "11"));
        v.findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        toastSays("记录不存在");

        // The right bar action opens ReportFrag in the same activity.
        tapBar(post, true);
        ReportFrag report = shown(a, ReportFrag.class);
        report.getView().findViewById(R.id.rl_advertising).performClick();
        String reason = text(report.getView(), R.id.tv_advertising);
        tapBar(report, true);
        // The report sends post id 11, flag "1" and the chosen reason's label as content, then
        // returns to the post page.
        idleUntil(() -> server.table("feedbacks").size() == 1);
        Map<String, Object> sent = server.table("feedbacks").get(0);
        assertEquals("11", sent.get("id"));
        assertEquals("1", sent.get("flag"));
        assertEquals(reason, sent.get("content"));
        toastSays(main.getString(R.string.text_report_success));
        shown(a, DynamicDetailsFrag.class);
    }

    @Test
    public void undoingMyPraiseOnThePostPageKeepsTheOtherNames() throws Exception {
        // Seeds user 1's praise as the first tweet_tops row, so the page opens with user 1's name
        // first and the other names prefixed with " , ".
        Map<String, Object> mine = new HashMap<>();
        mine.put("id", "2");
        mine.put("tweetid", "11");
        mine.put("userid", "1");
        mine.put("create_time", 1765838100);
        server.table("tweet_tops").add(0, mine);
        Activity a = openPost("今天小区的桂花开了，好香！");
        View v = shown(a, DynamicDetailsFrag.class).getView();
        View names = v.findViewById(R.id.fl_praise_group);
        idleUntil(() -> texts(names).containsAll(asList("张伟", " , 王芳")));
        v.findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        idleUntil(() -> row("tweet_tops", "userid", "1") == null);
        idleUntil(() -> !texts(names).contains("张伟"));
        // Undoing the first praise must remove only that name, keeping the other one shown.
        assertTrue(texts(names).contains("王芳"));
    }

    @Test
    public void deletingMyPostClosesItsPageAndLeavesTheFeed() throws Exception {
        Activity a = openPost("有没有邻居周末一起带孩子去公园？");
        DynamicDetailsFrag post = shown(a, DynamicDetailsFrag.class);
        View v = post.getView();
        // Delete appears only after the page has loaded the post and found it belongs to user 1.
        idleUntil(() -> v.findViewById(R.id.tv_delete).getVisibility() == View.VISIBLE);
        v.findViewById(R.id.tv_delete).performClick();
        confirm();
        idleUntil(a::isFinishing);
        assertNull(row("tweets", "tweetid", "10"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The finished page returned RESULT_OK; passing it back makes the feed reload without the
        // deleted post.
        returnResult(main, a);
        View feed = child(DynamicFrag.class).getView();
        idleUntil(() -> !texts(feed).contains("有没有邻居周末一起带孩子去公园？") && texts(feed).contains("动态9"));
    }

    /** Taps a reply line under a post. */
    static void clickReply(View root, String line) throws Exception {
        // Reply lines appear only after the list loads, so the text is waited for before the tap.
        idleUntil(() -> findByText(root, line) != null);
        findByText(root, line).performClick();
    }
}
