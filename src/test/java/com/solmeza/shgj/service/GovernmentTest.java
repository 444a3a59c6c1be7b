/*
 * Drives the government screens of the service tab in Robolectric against the test server. Each
 * test opens a tile, walks its pages and checks both the views and the server tables that the
 * actions write. Most tests reach their tile through govTile, which first switches the tab to the
 * cs_module variant. The guide test uses the default tab, and the employment test uses the
 * taiyuanModify setting. idleUntil waits for each asynchronous load before a check. List pages
 * lead to a detail page whose web view must receive the server's content, which detailShows
 * checks.
 */
package com.solmeza.shgj.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bellebex.ultimatefram.ui.WebPageFragment;
import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.UserAgreementFrag;
import com.solmeza.shgj.service.governemnt.GovernmentActivityDetailsFrag;
import com.solmeza.shgj.service.governemnt.GovernmentActivityFrag;
import com.solmeza.shgj.service.governemnt.GovernmentActivityReleaseFrag;
import com.solmeza.shgj.service.governemnt.GovernmentActivityReleaseNextFrag;
import com.solmeza.shgj.service.governemnt.GovernmentCommunityFrag;
import com.solmeza.shgj.service.governemnt.GovernmentGuidelinesFrag;
import com.solmeza.shgj.service.governemnt.GovernmentHouseHoldFrag;
import com.solmeza.shgj.service.governemnt.GovernmentLawGuideFrag;
import com.solmeza.shgj.service.governemnt.GovernmentLawGuideSearchFrag;
import com.solmeza.shgj.service.governemnt.GovernmentMyHouseHoldFrag;
import com.solmeza.shgj.service.governemnt.GovernmentNotifyFrag;
import com.solmeza.shgj.service.governemnt.GovernmentPropagateFrag;
import com.solmeza.shgj.service.governemnt.GovernmentReportFrag;
import com.solmeza.shgj.service.governemnt.GovernmentServiceMore;
import com.solmeza.shgj.service.governemnt.GovernmentStartupFrag;

import org.junit.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** Government services and the employment notices, from the service tab. */
public class GovernmentTest extends ServiceTabBase {

    /**
     * Milliseconds in one day, 24 × 3600 × 1000 = 86,400,000, used to place picked times a day
     * ahead of or behind a reference time.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** A government tile of ServiceFrag1 (module cs_module). */
    private Activity govTile(String name) throws Exception {
        // Setting module to cs_module before the tile is opened gives the ServiceFrag1 variant,
        // whose government section holds these tiles.
        setConfig("module", "cs_module");
        return openTile(name);
    }

    /** The detail page a list opens: its web view gets the server's content. */
    private static void detailShows(Activity a, String content) throws Exception {
        // The null check comes first because web(...) gives null until the page has content;
        // calling contains on that null would throw instead of letting idleUntil wait.
        UserAgreementFrag d = shown(a, UserAgreementFrag.class);
        idleUntil(() -> web(d.getView()) != null && web(d.getView()).contains(content));
    }

    @Test
    public void governmentGuideBooksAServiceThatShowsAmongMyServiceOrders() throws Exception {
        // The guide tile is opened without govTile, so it comes from the default service tab,
        // where ServiceHomeTest also finds it.
        Activity a = openTile("政务指南");
        GovernmentGuidelinesFrag guide = shown(a, GovernmentGuidelinesFrag.class);
        // The guide list loads from the server, so the test waits until all three titles are shown
        // before tapping one.
        idleUntil(() -> texts(guide.getView()).containsAll(asList("养老保险", "医疗保险", "居住证")));
        tapText(guide.getView(), "养老保险");

        // Tapping an item opens a booking form that carries the item's title and its guide
        // heading.
        GuidelinesEditFrag form = shown(a, GuidelinesEditFrag.class);
        View v = form.getView();
        assertTrue(texts(v).containsAll(asList("养老保险", "养老保险办理指南")));
        // tv_content opens the guide text as a detail page; the back press then returns to the
        // same booking form.
        v.findViewById(R.id.tv_content).performClick();
        detailShows(a, "携带身份证、户口本");
        a.onBackPressed();
        GuidelinesEditFrag back = shown(a, GuidelinesEditFrag.class);
        View b = back.getView();
        // Submitting before a time is picked is refused with a toast, so nothing is sent yet.
        b.findViewById(R.id.tv_submit_order).performClick();
        toastSays("请选择时间");
        // A time one day ahead, now + 86,400,000 ms, is accepted by the form.
        pickTime(b.findViewById(R.id.tv_choose_time), new Date(System.currentTimeMillis() + DAY));
        type(b, R.id.et_your_need, "咨询养老保险转移");
        b.findViewById(R.id.tv_submit_order).performClick();

        // The appointment table grows from one row to two; the new row, index 1, must carry cateid
        // 2 as sent by the form.
        idleUntil(() -> server.table("gov_appoints").size() == 2);
        assertEquals("2", server.table("gov_appoints").get(1).get("cateid"));
        // After booking, the form starts another activity; startNext launches it, and its order
        // list must show the typed need.
        idleUntil(() -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null);
        Activity orders = startNext(a);
        OrderFrag o = shown(orders, OrderFrag.class);
        idleUntil(() -> texts(o.getView()).contains("咨询养老保险转移"));
    }

    @Test
    public void governmentNoticesOpenTheNoticePage() throws Exception {
        Activity a = govTile("政府公告");
        GovernmentNotifyFrag list = shown(a, GovernmentNotifyFrag.class);
        // The list's own title and both notice titles must appear before a notice is tapped.
        idleUntil(() -> texts(list.getView()).containsAll(asList("政府公告", "关于开展冬季安全大检查的通知", "医保年度缴费开始")));
        tapText(list.getView(), "医保年度缴费开始");
        detailShows(a, "请于12月31日前完成缴费");
    }

    @Test
    public void policiesOpenThePolicyPage() throws Exception {
        Activity a = govTile("政策宣传");
        GovernmentPropagateFrag list = shown(a, GovernmentPropagateFrag.class);
        idleUntil(() -> texts(list.getView()).containsAll(asList("政策宣传", "垃圾分类管理条例宣传", "老年人优待政策")));
        tapText(list.getView(), "老年人优待政策");
        detailShows(a, "65岁以上老人免费乘坐公交");
    }

    @Test
    public void residentsOpinionNeedsTheRightCodeAndShowsAmongMyOpinionsWithReplies() throws Exception {
        // The opinion form checks the phone number before it will send a code.
        Activity a = govTile("居民意见");
        GovernmentHouseHoldFrag form = shown(a, GovernmentHouseHoldFrag.class);
        View v = form.getView();
        type(v, R.id.et_nickname, "张伟");
        type(v, R.id.et_content, "希望增加健身器材");
        // Ten digits keep the code button disabled; the eleven-digit number typed two lines below
        // enables it.
        type(v, R.id.et_phone_num, "1380000000");
        assertFalse(v.findViewById(R.id.tv_get_verificationCode).isEnabled());
        type(v, R.id.et_phone_num, "13800000000");
        v.findViewById(R.id.tv_get_verificationCode).performClick();
        toastSays("验证码已发送至您的手机");
        // The button goes disabled again once the code has been sent.
        assertFalse(v.findViewById(R.id.tv_get_verificationCode).isEnabled());
        // server.verifyCode gives the code the test server issued for this number.
        String code = server.verifyCode("13800000000");
        // Picks a code guaranteed to differ from the issued one: 222222 when the issued code is
        // 111111, otherwise 111111.
        type(v, R.id.et_verifiCode, code.equals("111111") ? "222222" : "111111");
        v.findViewById(R.id.tv_submit).performClick();
        toastSays("验证码错误");
        // The opinions table still holds its single earlier row, so the submit with the wrong code
        // stored nothing.
        assertEquals(1, server.table("opinions").size());
        type(v, R.id.et_verifiCode, code);
        v.findViewById(R.id.tv_submit).performClick();
        toastSays("提交成功");
        // With the issued code, the opinion is stored as row index 1 and the activity starts
        // finishing.
        assertEquals("希望增加健身器材", server.table("opinions").get(1).get("content"));
        assertTrue(a.isFinishing());

        // A fresh activity is opened because the first one is finishing.
        Activity again = openTile("居民意见");
        tapText(shown(again, GovernmentHouseHoldFrag.class).getView(), "我的意见");
        GovernmentMyHouseHoldFrag mine = shown(again, GovernmentMyHouseHoldFrag.class);
        View m = mine.getView();
        // My opinions lists the new opinion next to an earlier one and that earlier one's reply
        // text.
        idleUntil(() -> texts(m).containsAll(asList("希望增加健身器材", "建议在小区增设电动车充电桩。", "已纳入明年改造计划。")));
        // Climbs from the matched text view through its parents to the first view that holds
        // lin_temp, then checks that this part is hidden in the new opinion's row.
        View row = findByText(m, "希望增加健身器材");
        while (row.findViewById(R.id.lin_temp) == null) row = (View) row.getParent();
        assertEquals(View.GONE, row.findViewById(R.id.lin_temp).getVisibility());
    }

    @Test
    public void affairsGuideSearchesByThemeAndDepartment() throws Exception {
        Activity a = govTile("办事指南");
        GovernmentLawGuideFrag f = shown(a, GovernmentLawGuideFrag.class);
        View v = f.getView();
        // Search stays disabled until both a theme and a department are chosen.
        assertFalse(v.findViewById(R.id.tv_search).isEnabled());
        v.findViewById(R.id.lin_theme).performClick();
        pick(f, 1, "户籍办理");
        v.findViewById(R.id.lin_department).performClick();
        pick(f, 2, "派出所");
        assertTrue(v.findViewById(R.id.tv_search).isEnabled());
        v.findViewById(R.id.tv_search).performClick();
        GovernmentLawGuideSearchFrag found = shown(a, GovernmentLawGuideSearchFrag.class);
        idleUntil(() -> texts(found.getView()).contains("新生儿落户办理"));
        // Results follow the chosen theme and department, so a title from another theme must be
        // absent.
        assertFalse(texts(found.getView()).contains("失业保险金申领"));
        tapText(found.getView(), "新生儿落户办理");
        detailShows(a, "出生医学证明");
    }

    @Test
    public void partyBranchPageAndMemberRegistrationWithBirthDateAndPhoto() throws Exception {
        Activity a = govTile("社区党建");
        GovernmentCommunityFrag menu = shown(a, GovernmentCommunityFrag.class);
        assertTrue(texts(menu.getView()).contains("社区党建"));
        // lin_temp opens the branch page, lin_temp1 the member registration form, and lin_temp2,
        // used by the next test, the event list.
        menu.getView().findViewById(R.id.lin_temp).performClick();
        detailShows(a, "现有党员56名");
        a.onBackPressed();
        shown(a, GovernmentCommunityFrag.class).getView().findViewById(R.id.lin_temp1).performClick();

        GovernmentReportFrag report = shown(a, GovernmentReportFrag.class);
        View v = report.getView();
        type(v, R.id.et_name, "王芳");
        type(v, R.id.et_nationality, "汉族");
        type(v, R.id.et_card, "140100198001010000");
        type(v, R.id.et_phone_num, "13800000002");
        type(v, R.id.et_address, "阳光花园2号楼");
        v.findViewById(R.id.tv_sex).performClick();
        // The second sex option is picked; the saved row later holds sex 2.
        pick(report, 1, "女");
        // A birth date one day in the future is refused with a toast.
        pickTime(v.findViewById(R.id.tv_date), new Date(System.currentTimeMillis() + DAY));
        toastSays("好像还没出生!");
        // A fixed past instant in milliseconds; the field must show it as the formatted date
        // checked on the next line.
        pickTime(v.findViewById(R.id.tv_date), new Date(315576000000L));
        assertEquals("1980-01-01", text(v, R.id.tv_date));
        albumPicked(report, photo("member.png"));
        // The photo upload request and the grid reaching a count of 2 after one picked photo are
        // awaited together.
        idleUntil(() -> server.requested.contains("/government/member/upload_image") && report.getView() != null
                && ((android.widget.GridView) v.findViewById(R.id.gv)).getAdapter().getCount() == 2);
        v.findViewById(R.id.tv_release).performClick();

        // Release writes the first row of gov_members, holding the picked sex code, the typed
        // nationality and a one-entry photo list.
        idleUntil(() -> server.table("gov_members").size() == 1);
        Map<String, Object> row = server.table("gov_members").get(0);
        assertEquals("2", row.get("sex"));
        assertEquals("汉族", row.get("nation"));
        assertEquals(1, ((List<?>) row.get("photo")).size());
        toastSays("报备成功");
    }

    @Test
    public void partyEventsSignUpCancelAndPublish() throws Exception {
        Activity a = govTile("社区党建");
        shown(a, GovernmentCommunityFrag.class).getView().findViewById(R.id.lin_temp2).performClick();
        GovernmentActivityFrag events = shown(a, GovernmentActivityFrag.class);
        View v = events.getView();
        idleUntil(() -> texts(v).containsAll(asList("社区义诊活动", "报名")));
        // Signing up adds one row to gov_event_members and turns the button text into the cancel
        // label.
        tapText(v, "报名");
        toastSays("报名成功");
        assertEquals(1, server.table("gov_event_members").size());
        idleUntil(() -> texts(v).contains("取消报名"));
        // Tapping the title opens the event's detail page, which must show the same signed-up
        // state.
        tapText(v, "社区义诊活动");

        GovernmentActivityDetailsFrag detail = shown(a, GovernmentActivityDetailsFrag.class);
        View d = detail.getView();
        idleUntil(() -> "取消报名".equals(text(d, R.id.tv_status)));
        // Cancelling from the detail page empties gov_event_members and turns the status back to
        // the sign-up label.
        d.findViewById(R.id.tv_status).performClick();
        idleUntil(() -> server.table("gov_event_members").isEmpty() && "报名".equals(text(d, R.id.tv_status)));
        // After leaving the detail page, the list must also show sign-up and no cancel label, so
        // the cancellation reaches the list.
        tapBar(detail, false);
        View list = shown(a, GovernmentActivityFrag.class).getView();
        idleUntil(() -> texts(list).contains("报名") && !texts(list).contains("取消报名"));

        tapText(list, "发布");
        GovernmentActivityReleaseFrag release = shown(a, GovernmentActivityReleaseFrag.class);
        View r = release.getView();
        // Pressing next on an empty form is refused.
        tapText(r, "下一步");
        toastSays("请完善信息");
        type(r, R.id.et_title, "党员志愿服务日");
        type(r, R.id.et_limit_num, "30");
        type(r, R.id.et_address, "社区服务中心");
        // Start is three days ahead and end is one hour after start. A registration close one day
        // after start is refused; one day before start is then accepted.
        long start = System.currentTimeMillis() + 3 * DAY;
        pickTime(r.findViewById(R.id.tv_start_time), new Date(start));
        pickTime(r.findViewById(R.id.tv_end_time), new Date(start + 3600 * 1000L));
        pickTime(r.findViewById(R.id.tv_end_of_registration_time), new Date(start + DAY));
        tapText(r, "下一步");
        toastSays("截止时间应早于开始时间");
        pickTime(r.findViewById(R.id.tv_end_of_registration_time), new Date(start - DAY));
        tapText(r, "下一步");
        GovernmentActivityReleaseNextFrag next = shown(a, GovernmentActivityReleaseNextFrag.class);
        tapText(next.getView(), "发布");
        // settle waits for the second gov_events row and the success toast together, then for the
        // main looper to go idle, before the row is read.
        settle(() -> server.table("gov_events").size() == 2 && "发布成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        settle(() -> org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle());
        Map<String, Object> row = server.table("gov_events").get(1);
        assertEquals("党员志愿服务日", row.get("title"));
        // the picker holds whole minutes
        assertEquals(String.valueOf(start / 60000 * 60), String.valueOf(row.get("start_time")));
    }

    @Test
    public void startUpListOpensItsDetail() throws Exception {
        Activity a = govTile("就业创业");
        GovernmentStartupFrag list = shown(a, GovernmentStartupFrag.class);
        idleUntil(() -> texts(list.getView()).containsAll(asList("小微企业税收优惠政策解读", "政策", "创业孵化基地招募入驻企业")));
        // Every shown text is checked for a backspace character, and the offending text is passed
        // as the failure message.
        for (String t : texts(list.getView())) assertFalse(t, t.contains("\b"));
        tapText(list.getView(), "创业孵化基地招募入驻企业");
        detailShows(a, "免租金两年");
    }

    @Test
    public void employmentWhenTaiyuanModifyListsJobNoticesWithTheirDetail() throws Exception {
        // With taiyuanModify set, this tile opens EmploymentBusinessFrag; ServiceHomeTest finds no
        // such tile on the default tab.
        setConfig("taiyuanModify", true);
        Activity a = openTile("创业就业");
        EmploymentBusinessFrag list = shown(a, EmploymentBusinessFrag.class);
        idleUntil(() -> texts(list.getView()).containsAll(asList("就业创业", "社区招聘：保洁员2名", "大学生创业补贴申报")));
        tapText(list.getView(), "社区招聘：保洁员2名");
        detailShows(a, "月薪3000元");
    }

    @Test
    public void governmentMoreServicesOpenTheirWebPages() throws Exception {
        Activity a = govTile("更多服务");
        GovernmentServiceMore more = shown(a, GovernmentServiceMore.class);
        tapText(more.getView(), "民意征集");
        WebPageFragment page = shown(a, WebPageFragment.class);
        idleUntil(() -> web(page.getView()) != null);
        // The tapped entry opens as a WebPageFragment whose URL must end in the static page path;
        // served(...) of that URL must include the expected text.
        assertTrue(web(page.getView()).endsWith("/static/opinion.html"));
        assertTrue(served(web(page.getView())).contains("停车位规划"));
    }
}
