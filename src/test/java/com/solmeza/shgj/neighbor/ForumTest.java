/*
 * Covers the forums sub-tab (index 1): the joined and recommended lists, following and unfollowing
 * from the list and from a forum page, a forum's post list with praise, delete and paging, a
 * post's replies, and a new topic. openForum opens the sub-tab, stores the list fragment in bars,
 * taps a forum row and returns the activity started for it. Each step is checked on screen and in
 * the fake server tables forum_members, forum_posts, forum_praises and forum_replies. Nested pages
 * open in further activities, and their results go back through returnResult so the lists
 * underneath reload.
 */
package com.solmeza.shgj.neighbor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.solmeza.shgj.R;
import com.solmeza.shgj.neighbor.postbar.ApplyPostBarFrag;
import com.solmeza.shgj.neighbor.postbar.PostBarDetailsFrag;
import com.solmeza.shgj.neighbor.postbar.PostBarFrag;
import com.solmeza.shgj.neighbor.postbar.PostBarInfoFrag;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The forums: mine and recommended, following, a forum's posts, a post's replies, a new topic. */
public class ForumTest extends NeighborBase {

    /**
     * User 1's post 12 in forum 1, as a list row shows it: the forum hashtag, two spaces, then the
     * text.
     */
    private static final String MY_POST = "#邻里互助  谁家有电钻可以借用一下？";

    PostBarFrag bars;

    Activity openForum(String name) throws Exception {
        openNeighbours();
        bars = subTab(1, PostBarFrag.class);
        clickRow(bars.getView(), name);
        return next(main);
    }

    static String rightText(PostBarInfoFrag f) {
        // The bar's right view shows the follow state: "取消关注" while joined and "关注" otherwise.
        return f.getFlexibleBar().getRightView().getText().toString();
    }

    @Test
    public void myAndRecommendedForumsFollowAndUnfollow() throws Exception {
        openNeighbours();
        bars = subTab(1, PostBarFrag.class);
        View v = bars.getView();
        showsText(v, "美食分享");
        showsAll(v, "我加入的(1)", "邻里互助", "推荐贴吧");
        // The follow button is hidden on forums already joined.
        assertEquals(View.INVISIBLE, row(v, "邻里互助").findViewById(R.id.tv_attention).getVisibility());
        // Following the recommended forum adds its member row, raises the joined count to 2 and
        // removes the recommended header once nothing is left under it.
        row(v, "美食分享").findViewById(R.id.tv_attention).performClick();
        showsText(v, "我加入的(2)");
        assertFalse(texts(v).contains("推荐贴吧"));
        assertNotNull(row("forum_members", "forumid", "2"));

        clickRow(v, "邻里互助");
        Activity a = next(main);
        PostBarInfoFrag forum = shown(a, PostBarInfoFrag.class);
        assertEquals("取消关注", rightText(forum));
        // Unfollowing asks for confirmation and following does not; after the first unfollow,
        // forum 1 keeps one member row from another user.
        forum.getFlexibleBar().getRightView().performClick();
        confirm();
        idleUntil(() -> "关注".equals(rightText(forum)));
        assertEquals(1, server.table("forum_members").stream().filter(m -> "1".equals(m.get("forumid"))).count());
        forum.getFlexibleBar().getRightView().performClick();
        idleUntil(() -> "取消关注".equals(rightText(forum)));
        forum.getFlexibleBar().getRightView().performClick();
        confirm();
        idleUntil(() -> "关注".equals(rightText(forum)));

        tapBar(forum, false);
        idleUntil(a::isFinishing);
        // returnResult makes the list reload: forum 1 is back under recommended, and only forum 2
        // remains joined.
        returnResult(main, a);
        idleUntil(() -> texts(v).contains("推荐贴吧") && texts(v).contains("我加入的(1)"));
    }

    @Test
    public void forumPageShowsPinnedAndPagedPostsPraisesAndDeletes() throws Exception {
        Activity a = openForum("邻里互助");
        PostBarInfoFrag forum = shown(a, PostBarInfoFrag.class);
        View v = forum.getView();
        showsText(v, MY_POST);
        showsAll(v, "邻里互助", "【置顶】发帖须知：请文明发言", "1评论", "0人赞过");
        // The delete icon is visible only on user 1's own post.
        assertEquals(View.VISIBLE, row(v, MY_POST).findViewById(R.id.tv_ic_delete).getVisibility());
        assertEquals(View.INVISIBLE, row(v, "#邻里互助  帖子11").findViewById(R.id.tv_ic_delete).getVisibility());

        row(v, MY_POST).findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        // The praise count text "N人赞过" is updated in place, and a forum_praises row is added and
        // later removed.
        idleUntil(() -> text(row(v, MY_POST), R.id.tv_praise).equals("1人赞过"));
        assertNotNull(row("forum_praises", "postid", "12"));
        row(v, MY_POST).findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        idleUntil(() -> text(row(v, MY_POST), R.id.tv_praise).equals("0人赞过"));
        assertNull(row("forum_praises", "postid", "12"));

        row(v, MY_POST).findViewById(R.id.tv_ic_delete).performClick();
        confirm();
        idleUntil(() -> !texts(v).contains(MY_POST));
        assertNull(row("forum_posts", "postid", "12"));
        // Deleting post 12 leaves 11 rows in forum_posts, and the next post moves up into view.
        assertEquals(11, server.table("forum_posts").size());
        assertTrue(texts(v).contains("#邻里互助  帖子11"));

        // Scrolling to the end requests /sns/forum/more, whose page holds the oldest post.
        scrollToEnd(v);
        showsText(v, "#邻里互助  最早的帖子");
        assertTrue(server.requested.contains("/sns/forum/more"));
    }

    @Test
    public void postPageShowsRepliesTakesNewOnesPraisesAndDeletes() throws Exception {
        Activity a = openForum("邻里互助");
        PostBarInfoFrag forum = shown(a, PostBarInfoFrag.class);
        clickRow(forum.getView(), MY_POST);
        Activity b = next(a);
        PostBarDetailsFrag post = shown(b, PostBarDetailsFrag.class);
        View v = post.getView();
        showsText(v, "我家有，晚上来拿");
        showsAll(v, "张伟", "谁家有电钻可以借用一下？", "李娜", "0人赞过");

        // Submit stays disabled until the reply box has text.
        assertFalse(v.findViewById(R.id.tv_submit).isEnabled());
        type(v, R.id.et_review, "谢谢邻居");
        v.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> row("forum_replies", "content", "谢谢邻居") != null);
        showsText(v.findViewById(R.id.lv), "谢谢邻居");
        // A reply to the post itself stores touserid "0"; tapping an existing reply first sets
        // touserid to that reply's author, "2", and prefixes the line with the reply label and
        // name.
        assertEquals("0", row("forum_replies", "content", "谢谢邻居").get("touserid"));

        clickRow(v, "我家有，晚上来拿");
        type(v, R.id.et_review, "几点方便？");
        v.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> row("forum_replies", "content", "几点方便？") != null);
        showsText(v.findViewById(R.id.lv), "回复李娜: 几点方便？");
        assertEquals("2", row("forum_replies", "content", "几点方便？").get("touserid"));

        v.findViewById(R.id.tv_ic_review).performClick();
        popupItem(0);
        idleUntil(() -> text(v, R.id.tv_praise).equals("1人赞过"));
        assertNotNull(row("forum_praises", "postid", "12"));

        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_ic_delete).getVisibility());
        // Confirming the delete finishes the post activity; returnResult to the forum activity
        // reloads its list without the post.
        v.findViewById(R.id.tv_ic_delete).performClick();
        confirm();
        idleUntil(b::isFinishing);
        assertNull(row("forum_posts", "postid", "12"));
        returnResult(a, b);
        idleUntil(() -> !texts(forum.getView()).contains(MY_POST) && texts(forum.getView()).contains("#邻里互助  帖子11"));
    }

    @Test
    public void publishATopicInTheForum() throws Exception {
        Activity a = openForum("邻里互助");
        PostBarInfoFrag forum = shown(a, PostBarInfoFrag.class);
        showsText(forum.getView(), MY_POST);
        findByText(forum.getView(), "发表话题").performClick();
        ApplyPostBarFrag topic = shown(a, ApplyPostBarFrag.class);
        // The topic screen is prefilled with the forum's hashtag, and publishing stays disabled
        // until text is typed.
        assertEquals("#邻里互助", text(topic.getView(), R.id.tv_topic));
        assertFalse(topic.getFlexibleBar().getRightView().isEnabled());
        type(topic.getView(), R.id.et_dynamic, "周末有人一起打羽毛球吗");
        PostAndUserFeedTest.tapRight(topic);
        // The new post gets id 13, with forumid 1, the forum name as title, and a content map
        // holding the text and an empty image list.
        idleUntil(() -> row("forum_posts", "postid", "13") != null);
        Map<String, Object> sent = row("forum_posts", "postid", "13");
        assertEquals("1", sent.get("forumid"));
        assertEquals("邻里互助", sent.get("title"));
        assertEquals("周末有人一起打羽毛球吗", ((Map<?, ?>) sent.get("content")).get("text"));
        assertTrue(((List<?>) ((Map<?, ?>) sent.get("content")).get("images")).isEmpty());
        // After publishing, the same activity shows the forum page again, with the new post
        // listed.
        PostBarInfoFrag back = shown(a, PostBarInfoFrag.class);
        showsText(back.getView(), "#邻里互助  周末有人一起打羽毛球吗");
    }
}
