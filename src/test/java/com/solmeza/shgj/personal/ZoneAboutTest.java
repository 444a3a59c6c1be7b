/*
 * Tests the remaining entries of the "me" page: switching zone, questionnaires, complaints, and
 * the about-us screens with feedback, agreement, app QR code, guide and update check. Each test
 * starts from openMe and opens its screen through openFromMe, then checks the views and the rows
 * or requests the server recorded. A zone switch ends like a logout: the login activity is started
 * and the app_info preferences are emptied. The update test edits the app_version row between
 * checks to choose which branch the app takes.
 */
package com.solmeza.shgj.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.main.GuidanceFrag;
import com.solmeza.shgj.personal_center.AboutUsFrag;
import com.solmeza.shgj.personal_center.ComplaintsProposalsFrag;
import com.solmeza.shgj.personal_center.FeedBackFrag;
import com.solmeza.shgj.personal_center.MyComplaintFrag;
import com.solmeza.shgj.personal_center.MyZoneFrag;
import com.solmeza.shgj.personal_center.QrCodeFrag;
import com.solmeza.shgj.personal_center.QuestionnaireSurveyFrag;
import com.solmeza.shgj.personal_center.UserAgreementFrag;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** My zone, questionnaires, complaints and about us. */
public class ZoneAboutTest extends PersonalBase {

    @Test
    public void switchingZoneLeadsToNewLogin() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_zone_mgr);
        MyZoneFrag zones = shown(host, MyZoneFrag.class);
        showsText(zones, "翠湖小区");
        showsText(zones, "金桂苑");
        // The current zone's name must appear exactly once on the page.
        assertEquals(1, Collections.frequency(texts(zones.getView()), "阳光花园"));
        // Climbs from the zone's name to the row that holds its switch button.
        View row = findByText(zones.getView(), "翠湖小区");
        while (row.findViewById(R.id.tv_switch) == null) row = (View) row.getParent();
        row.findViewById(R.id.tv_switch).performClick();
        Dialog ask = dialogShowing("翠湖小区");
        // Confirming performs the switch: a second dialog reports success and the user's zone_id
        // becomes 2.
        ask.getWindow().getDecorView().findViewById(R.id.tv_positive).performClick();
        Dialog done = dialogShowing("小区切换成功");
        assertEquals("2", server.table("users").get(0).get("zone_id"));
        // Dismissing the success dialog signs the user out, so login is started and the
        // preferences are cleared.
        done.getWindow().getDecorView().findViewById(R.id.tv_positive).performClick();
        Intent login = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(host.getSharedPreferences("app_info", 0).getAll().isEmpty());
    }

    @Test
    public void questionnaireOpensItsPage() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_questionnaire_survey);
        QuestionnaireSurveyFrag list = shown(host, QuestionnaireSurveyFrag.class);
        clickRow(list.getView(), "垃圾分类意见征集的问卷调查");
        // The questionnaire opens a new fragment with a WebView; waiting on both rules out the
        // list that is still showing.
        idleUntil(() -> shownFragment(host) != list && find(shownFragment(host).getView(), WebView.class) != null);
        WebView web = find(shownFragment(host).getView(), WebView.class);
        assertEquals(server.baseUrl() + "/static/survey2.html", shadowOf(web).getLastLoadedUrl());
        // The page at the loaded URL must also serve content on the expected topic.
        assertTrue(served(shadowOf(web).getLastLoadedUrl()).contains("垃圾分类投放点"));
    }

    @Test
    public void complaintIsSentAndShownWithReplies() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_complaints_proposals);
        ComplaintsProposalsFrag send = shown(host, ComplaintsProposalsFrag.class);
        type(send, R.id.et_title, "路灯不亮");
        click(send, R.id.tv_affirm);
        // A title with no content is refused with a toast.
        toastSays("请输入标题或意见!");
        type(send, R.id.et_suggest, "3号楼门口路灯坏了");
        click(send, R.id.tv_affirm);
        toastSays("建议或投诉成功!");
        assertTrue(host.isFinishing());
        // The new complaint is the second suggestions row, after the seeded one, and carries user
        // id 1.
        Map<String, Object> sent = server.table("suggestions").get(1);
        assertEquals("路灯不亮", sent.get("title"));
        assertEquals("1", sent.get("userid"));

        Activity again = openFromMe(R.id.lin_complaints_proposals);
        // The bar action on the complaint form asks for the complaint list, which startNext brings
        // up in its own activity.
        tapBar(shown(again, ComplaintsProposalsFrag.class), true);
        Activity mine = startNext(again);
        MyComplaintFrag list = shown(mine, MyComplaintFrag.class);
        showsText(list, "路灯不亮");
        showsText(list, "已联系维保单位检修，感谢反馈。");
        // Climbs from the new complaint's title to its row; with no reply yet, its reply area is
        // GONE.
        View fresh = findByText(list.getView(), "路灯不亮");
        while (fresh.findViewById(R.id.lin_reply_content) == null) fresh = (View) fresh.getParent();
        assertEquals(View.GONE, fresh.findViewById(R.id.lin_reply_content).getVisibility());
    }

    @Test
    public void aboutUsFeedbackAgreementQrAndGuide() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_about_us);
        AboutUsFrag about = shown(host, AboutUsFrag.class);

        click(about, R.id.lin_help_and_feedback);
        FeedBackFrag feedback = shown(host, FeedBackFrag.class);
        find(feedback.getView(), EditText.class).setText("希望增加夜间模式");
        tapBar(feedback, true);
        toastSays("反馈提交成功");
        List<Map<String, Object>> rows = server.table("feedbacks");
        // The wait allows for the row arriving after the toast; feedback is stored with type "0".
        idleUntil(() -> rows.size() == 1);
        assertEquals("希望增加夜间模式", rows.get(0).get("content"));
        assertEquals("0", rows.get(0).get("type"));

        AboutUsFrag back = shown(host, AboutUsFrag.class);
        click(back, R.id.lin_user_agreement);
        UserAgreementFrag agreement = shown(host, UserAgreementFrag.class);
        // The agreement text comes from its endpoint and is loaded into the WebView as data, not
        // as a URL, so the last loaded data is what gets checked.
        idleUntil(() -> server.requested.contains("/user/aboutus/agreement") && find(agreement.getView(), WebView.class) != null
                && shadowOf(find(agreement.getView(), WebView.class)).getLastLoadData() != null
                && shadowOf(find(agreement.getView(), WebView.class)).getLastLoadData().data.contains("欢迎使用生活管家"));
        host.onBackPressed();

        click(shown(host, AboutUsFrag.class), R.id.lin_qr_code);
        QrCodeFrag qr = shown(host, QrCodeFrag.class);
        // QrCodeFrag's content view is itself the ImageView, and a bitmap there means the code was
        // drawn.
        idleUntil(() -> ((ImageView) qr.getContentView()).getDrawable() instanceof BitmapDrawable);
        host.onBackPressed();

        click(shown(host, AboutUsFrag.class), R.id.lin_function_introduced);
        GuidanceFrag guide = shown(host, GuidanceFrag.class);
        assertEquals(4, findPager(guide.getView()).getAdapter().getCount());
    }

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_about_us);
        AboutUsFrag about = shown(host, AboutUsFrag.class);
        Map<String, Object> version = server.table("app_version").get(0);

        version.put("version", "1.0.0");
        // With the row at 1.0.0 the check reports that there is no update.
        click(about, R.id.lin_version_update);
        toastSays("已是最新版本");

        version.put("version", "1.10");
        // With 1.10 an update is offered, but its package URL first points to a file the server
        // does not serve.
        version.put("pkg", server.baseUrl() + "/files/missing.apk");
        click(about, R.id.lin_version_update);
        Dialog offered = dialogShowing("发现新版本");
        offered.getWindow().getDecorView().findViewById(R.id.tv_positive).performClick();
        // The failed download leaves a progress dialog that stopped at 0% and has closed, and no
        // installer is started.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof IosProgressDialog
                && texts(d.getWindow().getDecorView()).contains("0%") && !d.isShowing()));
        assertEquals(null, shadowOf(host).peekNextStartedActivity());

        version.put("pkg", server.baseUrl() + "/static/shgj.apk");
        // The check is run again from a freshly opened about page, now pointing at a package that
        // exists.
        Activity again = openFromMe(R.id.lin_about_us);
        click(shown(again, AboutUsFrag.class), R.id.lin_version_update);
        Dialog offer = dialogShowing("发现新版本");
        offer.getWindow().getDecorView().findViewById(R.id.tv_positive).performClick();
        // Waits for the install intent: ACTION_VIEW with the package-archive type on a content
        // URI.
        idleUntil(() -> {
            Intent i = shadowOf(again).peekNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction());
        });
        Intent install = shadowOf(again).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // Reads the whole downloaded file through that URI; with \A as the delimiter, next returns
        // everything, which must equal the served package's text.
        try (Scanner in = new Scanner(again.getContentResolver().openInputStream(install.getData()), "UTF-8")) {
            assertEquals("shgj 1.10 package", in.useDelimiter("\\A").next());
        }
    }
}
