/*
 * Exercises the neighbourhood events sub-tab against the fake server seeded by NeighborBase. It
 * covers signing up and cancelling from list rows, the details screen as a member and as the
 * organiser, and the two-step publishing flow. openEvents opens the neighbours tab, switches to
 * sub-tab 2 and waits for a known row, so each test starts from a loaded list. Each action is
 * checked both on screen and in the server's event_members or events table. Details and publishing
 * run in a separate activity reached through next(main), and returnResult hands its result back so
 * the list reloads.
 */
package com.solmeza.shgj.neighbor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solmeza.shgj.R;
import com.solmeza.shgj.neighbor.activity.ActivityDetailsFrag;
import com.solmeza.shgj.neighbor.activity.ActivityFrag;
import com.solmeza.shgj.neighbor.activity.ActivityReleaseFrag;
import com.solmeza.shgj.neighbor.activity.ActivityReleaseNextFrag;

import org.junit.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** Neighbourhood events: signing up and cancelling, the details with participants, publishing. */
public class EventTest extends NeighborBase {

    /**
     * One day in milliseconds (86,400,000), used to place the start, end and deadline times
     * relative to now.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    ActivityFrag openEvents() throws Exception {
        openNeighbours();
        ActivityFrag events = subTab(2, ActivityFrag.class);
        // Waiting for a seeded row makes sure the first page has loaded before callers read or tap
        // rows.
        row(events.getView(), "周末亲子徒步");
        return events;
    }

    static View action(View list, String title) throws Exception {
        // The sign-up or cancel label sits in tv_status_action inside the row, and callers both
        // read and click it.
        return row(list, title).findViewById(R.id.tv_status_action);
    }

    @Test
    public void signUpAndCancelFromTheListAndAFullEventIsRefused() throws Exception {
        View v = openEvents().getView();
        rowShows(v, "周末亲子徒步", "1人", "北门集合");
        assertEquals("报名", ((android.widget.TextView) action(v, "周末亲子徒步")).getText().toString());
        action(v, "周末亲子徒步").performClick();
        toastSays("报名成功");
        rowShows(v, "周末亲子徒步", "取消报名", "2人");
        // Signing up adds user 1's membership, so event 1 goes from its one seeded member to two
        // rows on the server.
        assertEquals(2, server.table("event_members").stream().filter(m -> "1".equals(m.get("eventid"))).count());

        action(v, "周末亲子徒步").performClick();
        toastSays("取消成功");
        rowShows(v, "周末亲子徒步", "报名", "1人");

        // The third event is seeded as full: the tap is refused with a toast, and its member count
        // on the server stays at 1.
        action(v, "书法小组").performClick();
        toastSays("报名人数已满");
        assertEquals(1, server.table("event_members").stream().filter(m -> "3".equals(m.get("eventid"))).count());
    }

    @Test
    public void detailsShowParticipantsAndSigningUpThereRefreshesTheList() throws Exception {
        View list = openEvents().getView();
        clickRow(list, "周末亲子徒步");
        Activity a = next(main);
        ActivityDetailsFrag details = shown(a, ActivityDetailsFrag.class);
        View v = details.getView();
        showsText(v, "森林公园徒步5公里");
        showsAll(v, "周末亲子徒步", "李娜", "北门集合", "1人", "报名");
        android.support.v7.widget.RecyclerView people = v.findViewById(R.id.rv_view);
        // One participant row, matching the "1人" count shown before signing up.
        assertEquals(1, people.getAdapter().getItemCount());

        v.findViewById(R.id.tv_status).performClick();
        // Signing up on the details screen updates that screen in place and adds user 1's
        // membership row.
        idleUntil(() -> texts(v).containsAll(asList("取消报名", "2人")));
        assertNotNull(row("event_members", "userid", "1"));
        // Going back finishes the details activity; returnResult passes its result to main so the
        // list reloads and shows the sign-up.
        tapBar(details, false);
        idleUntil(a::isFinishing);
        returnResult(main, a);
        rowShows(list, "周末亲子徒步", "取消报名", "2人");
    }

    @Test
    public void theOrganiserSeesWhoJoinedAndCanCallThem() throws Exception {
        View list = openEvents().getView();
        clickRow(list, "社区跳蚤市场");
        Activity a = next(main);
        View v = shown(a, ActivityDetailsFrag.class).getView();
        showsText(v, "13800000001");
        // For the organiser the sign-up status button is hidden, and each participant row shows a
        // phone number and a call icon.
        assertEquals(View.GONE, v.findViewById(R.id.tv_status).getVisibility());
        View person = row(v, "13800000001");
        showsAll(person, "李娜", "28");
        assertEquals(a.getString(R.string.text_ic_woman), text(person, R.id.tv_sex));
        person.findViewById(R.id.tv_ic_call).performClick();
        // The call icon starts a dial intent with a tel: URI built from the participant's number,
        // so nothing is called directly.
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:13800000001", call.getData().toString());
    }

    @Test
    public void publishAnEventInTwoSteps() throws Exception {
        ActivityFrag events = openEvents();
        events.getUltimateRecycler().getCustomFloatingActionView().performClick();
        Activity a = next(main);
        ActivityReleaseFrag first = shown(a, ActivityReleaseFrag.class);
        View v = first.getView();
        // Pressing next with every field empty is refused with the incomplete-information toast.
        tapBar(first, true);
        toastSays("请完善信息");

        type(v, R.id.et_title, "楼道大扫除");
        type(v, R.id.et_limit_num, "10");
        type(v, R.id.et_address, "3号楼");
        long now = System.currentTimeMillis();
        // A start one day in the past is refused even though deadline and end are later; moving
        // the start to now plus 2 days gives deadline (now+1) < start (now+2) < end (now+3).
        pickTime(v.findViewById(R.id.tv_start_time), new Date(now - DAY));
        pickTime(v.findViewById(R.id.tv_end_time), new Date(now + 3 * DAY));
        pickTime(v.findViewById(R.id.tv_end_of_registration_time), new Date(now + DAY));
        tapBar(first, true);
        toastSays("开始时间应大于当前时间");
        pickTime(v.findViewById(R.id.tv_start_time), new Date(now + 2 * DAY));
        tapBar(first, true);

        ActivityReleaseNextFrag second = shown(a, ActivityReleaseNextFrag.class);
        type(second.getView(), R.id.et_dynamic, "大家一起打扫楼道");
        PostAndUserFeedTest.pickPictures(a, second, 1);
        // The format argument of 1 in the expected toast shows the limit is one image, so a second
        // pick is refused.
        PostAndUserFeedTest.pickPictures(a, second, 0);
        toastSays(a.getString(R.string.text_f_max_images, 1));
        PostAndUserFeedTest.tapRight(second);
        idleUntil(a::isFinishing);
        Map<String, Object> sent = last("events");
        assertEquals("楼道大扫除", sent.get("title"));
        assertEquals("10", sent.get("person_limit"));
        assertEquals("3号楼", sent.get("address"));
        // The server stores times in seconds: the start is compared with (now + 2 days) / 1000,
        // allowing 120 seconds of difference.
        long start = Long.parseLong(sent.get("start_time").toString());
        assertTrue(Long.parseLong(sent.get("deadline").toString()) < start);
        assertTrue(start < Long.parseLong(sent.get("end_time").toString()));
        assertTrue(Math.abs(start - (now + 2 * DAY) / 1000) < 120);
        assertEquals("大家一起打扫楼道", ((Map<?, ?>) sent.get("content")).get("text"));
        assertEquals(1, ((List<?>) ((Map<?, ?>) sent.get("content")).get("images")).size());
        // The description is sent only inside the content map, alongside the images, with no
        // top-level text field.
        assertNull(sent.get("text"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
