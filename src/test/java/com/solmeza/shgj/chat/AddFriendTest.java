/*
 * Covers the three ways of adding a friend that the neighbours tab's "+" opens: search by phone,
 * scanning a code, and browsing nearby users. openAdd taps the bar and waits for the add fragment
 * in the activity it started. The scan path skips the camera: it reads the scan fragment's private
 * callback field by reflection and feeds it a decoded QR result. At the end the test logs out of
 * chat, opens the other account's friend list and checks that the request arrived.
 */
package com.solmeza.shgj.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.activity.ChatActivity;
import com.solmeza.shgj.neighbor.friends.AddFrag;
import com.solmeza.shgj.neighbor.friends.ChatAddNewFriendFrag;
import com.solmeza.shgj.neighbor.friends.FriendVerifyFrag;
import com.solmeza.shgj.neighbor.friends.FriendsSearchFrag;
import com.solmeza.shgj.neighbor.friends.NearbyFriendFrag;
import com.solmeza.shgj.neighbor.friends.ScanFrag;

import org.junit.Test;

import java.lang.reflect.Field;

/** Adding a friend from the neighbours tab's "+". */
public class AddFriendTest extends ChatBase {

    Activity openAdd() throws Exception {
        tapBar(social, true);
        Activity add = next(main);
        shown(add, AddFrag.class);
        return add;
    }

    @Test
    public void addByPhoneScanOrNearbyReachesTheOtherAccount() throws Exception {
        openNeighbours("1", ME);
        Activity add = openAdd();
        add.findViewById(R.id.lin_search).performClick();
        FriendsSearchFrag search = shown(add, FriendsSearchFrag.class);
        EditText et = find(search.getView(), EditText.class);
        et.setText("13900000003");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        clickRow(search.getView(), "孙强");
        ChatAddNewFriendFrag profile = shown(add, ChatAddNewFriendFrag.class);
        showsText(profile.getView(), "加为好友");
        profile.getView().findViewById(R.id.tv_control).performClick();
        FriendVerifyFrag verify = shown(add, FriendVerifyFrag.class);
        // The message box starts with a prefilled greeting, which the test then replaces before
        // sending.
        assertEquals("我是张伟", text(verify.getView(), R.id.et));
        type(verify.getView(), R.id.et, "我是3栋的张伟");
        tapBar(verify, true);
        toastSays(add.getString(R.string.text_send_successful));
        shown(add, ChatAddNewFriendFrag.class);

        add = openAdd();
        add.findViewById(R.id.lin_scan).performClick();
        ScanFrag scan = shown(add, ScanFrag.class);
        // callback is a private field, so it is reached by reflection; renaming it in the scan
        // fragment breaks this test.
        Field decoded = ScanFrag.class.getDeclaredField("callback");
        decoded.setAccessible(true);
        ((BarcodeCallback) decoded.get(scan)).barcodeResult(
                new BarcodeResult(new Result(WANG, null, null, BarcodeFormat.QR_CODE), null));
        profile = shown(add, ChatAddNewFriendFrag.class);
        showsText(profile.getView(), "王芳");
        // This profile offers a send-message action, so the same control starts the chat activity
        // with the scanned number as receiver.
        showsText(profile.getView(), add.getString(R.string.text_send_message));
        profile.getView().findViewById(R.id.tv_control).performClick();
        Intent chat = shadowOf(add).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(WANG, chat.getStringExtra("s_receiver"));

        add = openAdd();
        add.findViewById(R.id.lin_nearby_friend).performClick();
        NearbyFriendFrag nearby = shown(add, NearbyFriendFrag.class);
        View root = nearby.getView();
        showsText(root, "李娜");
        RecyclerView list = find(root, RecyclerView.class);
        // Scrolling far past the end loads more rows; the test waits for at least 12 and scrolls
        // again to reach a later one.
        list.scrollBy(0, 20000);
        idleUntil(() -> list.getAdapter().getItemCount() >= 12);
        list.scrollBy(0, 20000);
        showsText(root, "邻居13");
        list.scrollBy(0, -20000);
        View sun = row(root, "孙强");
        // The logged-in user is not listed among the nearby people.
        assertNull(findByText(root, "张伟"));
        sun.findViewById(R.id.tv_add).performClick();
        profile = shown(add, ChatAddNewFriendFrag.class);
        assertEquals(SUN, profile.getArguments().getString("s_mobile"));

        // Logging out first lets openFriends sign the same chat client in as the other account.
        HxManager.getInstance().logout(null);
        idle();
        openFriends("4", SUN);
        showsText(social.getView(), "张伟请求加你为好友");
    }
}
