/*
 * Drives the chat screen as user 1: it opens a friend or group chat from the hub, sends text,
 * emoji text, a picture, a location and a voice clip, and pages back through history. It then logs
 * in as a receiver and checks unread counts and the stored messages. openChat sets chat and frag,
 * and more, sendTyped, sendPictureAndLocation and conversationLast all read them, so openChat must
 * run first. The last test checks that an empty text is never stored and that a picture whose file
 * is missing ends marked as failed, both in the chat and in the conversation list.
 */
package com.solmeza.shgj.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.baidu.mapapi.map.MapView;
import com.bellebex.ultimatefram.ui.LocationPickerFragment;
import com.bellebex.ultimatefram.view.listview.CompatPtrFrame;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.SpinnerAnimationEnd;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.activity.ChatActivity;
import com.solmeza.shgj.neighbor.friends.ChatFrag;
import com.solmeza.shgj.neighbor.friends.ChatFriendsListFrag;
import com.solmeza.shgj.neighbor.friends.ChatGroupListFrag;
import com.solmeza.shgj.neighbor.friends.FriendFrag;
import com.solmeza.shgj.neighbor.friends.PriLetterFrag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Chatting with a friend and in a group. */
public class ChatTest extends ChatBase {

    /**
     * The chat activity and its fragment from the most recent openChat; the second test sets them
     * again by hand after switching accounts.
     */
    ChatActivity chat;
    ChatFrag frag;

    void openChat(FriendFrag hub, int tab, Class<?> page, String name) throws Exception {
        // The tab id picks the hub page, which is then looked up by class so the named row is
        // clicked inside that page's own view.
        hub.getView().findViewById(tab).performClick();
        clickRow(((Fragment) page(hub, page)).getView(), name);
        chat = (ChatActivity) next(main);
        frag = shown(chat, ChatFrag.class);
    }

    void sendTyped(String s) throws Exception {
        // Checks three things in order: the typed text appears in the chat, and the input box is
        // emptied afterwards.
        type(frag.getView(), R.id.et_msg, s);
        frag.getView().findViewById(R.id.bqmm_send).performClick();
        showsText(frag.getView(), s);
        assertEquals("", text(frag.getView(), R.id.et_msg));
    }

    void more(String type) throws Exception {
        // The more button is pressed only while the panel is hidden, so calling more twice in a
        // row does not press it again.
        if (frag.getView().findViewById(R.id.vp).getVisibility() != View.VISIBLE)
            frag.getView().findViewById(R.id.tv_ic_more).performClick();
        idleUntil(() -> frag.getView().findViewById(R.id.gv) != null);
        GridView grid = frag.getView().findViewById(R.id.gv);
        // Grid position 0 for "picture"; any other type string, "location" included, selects
        // position 2.
        int i = type.equals("picture") ? 0 : 2;
        grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
    }

    static File file(String name, int bytes) throws Exception {
        // The file holds the given number of zero bytes in the app's cache directory, and an
        // existing file of the same name is overwritten.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    static List<EMMessage> messagesOf(String peer, EMConversation.EMConversationType type) {
        return EMChatManager.getInstance().getConversationByType(peer, type).getAllMessages();
    }

    void sendPictureAndLocation() throws Exception {
        more("picture");
        // The picture item starts an album activity for a result; the test answers it itself with
        // the path list under "pickImage", as the album would.
        Intent album = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals("com.bellebex.ultimatefram.ui.PhotoAlbumActivity", album.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file("pic.png", 64).getAbsolutePath());
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pickImage", picked));
        // Both type and status are checked, so the wait ends only once the image message has been
        // sent.
        idleUntil(() -> conversationLast().getType() == EMMessage.Type.IMAGE
                && conversationLast().status == EMMessage.Status.SUCCESS);

        more("location");
        LocationPickerFragment picker = shown(chat, LocationPickerFragment.class);
        MapView map = find(picker.getView(), MapView.class);
        // The map is taken as located once its centre latitude is above 1, away from its zero
        // default.
        idleUntil(() -> map.getMap().getMapStatus().target.latitude > 1);
        // The bar's right button confirms the picked place and returns to the chat.
        tapBar(picker, true);
        shown(chat, ChatFrag.class);
        idleUntil(() -> conversationLast().getType() == EMMessage.Type.LOCATION);
        // The location message's own address must appear as text in the chat view.
        showsText(frag.getView(), ((LocationMessageBody) conversationLast().getBody()).getAddress());
    }

    EMMessage conversationLast() {
        // Chat type 2 selects the group conversation, and any other value selects the single chat
        // with s_receiver.
        List<EMMessage> all = frag.getView() == null ? null : messagesOf(frag.getArguments().getString("s_receiver"),
                frag.getArguments().getInt("i_chatType") == 2 ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
        // The last stored message is the most recently sent one, which is what the waits above
        // poll.
        return all.get(all.size() - 1);
    }

    @Test
    @Config(shadows = SpinnerAnimationEnd.class)
    public void chatWithFriendSendsEveryKindPagesHistoryAndReachesThem() throws Exception {
        // Twenty-five texts, "第1条" to "第25条", are sent from 李娜 to 张伟 before 张伟 logs in.
        as(LINA, () -> {
            for (int i = 1; i <= 25; i++) sendText(ME, false, "第" + i + "条", "李娜", "张伟");
        });
        FriendFrag hub = openFriends();
        openChat(hub, R.id.tv_friends, ChatFriendsListFrag.class, "李娜");
        assertEquals(LINA, frag.getArguments().getString("s_receiver"));
        showsText(frag.getView(), "第25条");
        // Only the newest messages are on the first screen, so an early one like 第5条 is not there
        // yet.
        assertTrue(findByText(frag.getView(), "第5条") == null);
        // The first pull loads older messages up to 第5条; with only 25 in the conversation, the
        // second pull finds none and shows the no-more toast.
        pullDown(find(frag.getView(), SwipeRefreshLayout.class));
        showsText(frag.getView(), "第5条");
        pullDown(find(frag.getView(), SwipeRefreshLayout.class));
        toastSays(chat.getString(R.string.text_no_more_messages));

        sendTyped("你好");
        sendTyped("好的[微笑]");
        sendPictureAndLocation();


        // Recording needs both the microphone permission and mounted external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Switches from the text box to the hold-to-talk button, which must then be visible.
        frag.getView().findViewById(R.id.tv_ic_input_mode).performClick();
        View voice = frag.getView().findViewById(R.id.tv_voice_control);
        assertEquals(View.VISIBLE, voice.getVisibility());
        long t = SystemClock.uptimeMillis();
        // Pressing down starts recording, and the button must consume the event for the matching
        // release to reach it.
        assertTrue(voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        // The recorder is private, so reflection reaches it to write 300 bytes into its output
        // file in place of real sound.
        Field recorder = ChatFrag.class.getDeclaredField("voiceRecorder");
        recorder.setAccessible(true);
        // the microphone's sound
        try (FileOutputStream out = new FileOutputStream(((VoiceRecorder) recorder.get(frag)).getVoiceFilePath())) {
            out.write(new byte[300]);
        }
        // Three seconds of looper time pass between press and release, which gives the stored
        // length of 3 and the label 3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        voice.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idleUntil(() -> conversationLast().getType() == EMMessage.Type.VOICE);
        assertEquals(3, ((VoiceMessageBody) conversationLast().getBody()).getLength());
        showsText(frag.getView(), "3\"");

        // 李娜 then logs in as user 2 on the same device to see what arrived.
        chat.finish();
        HxManager.getInstance().logout(null);
        idle();
        FriendFrag hers = openFriends("2", LINA);
        View lina = row(hers.getView(), "张伟");
        // Five unread: the two typed texts, the picture, the location and the voice clip.
        assertEquals("5", text(lina, R.id.tv_unread_count));
        // 30 messages in all: the 25 she sent earlier plus the 5 received.
        assertEquals(30, EMChatManager.getInstance().getConversationByType(ME, EMConversation.EMConversationType.Chat).getAllMsgCount());
        List<EMMessage> got = messagesOf(ME, EMConversation.EMConversationType.Chat);
        // The last five are taken in send order, so indexes 0 to 4 are text, text, picture,
        // location, voice.
        got = got.subList(got.size() - 5, got.size());
        assertEquals("你好", ((TextMessageBody) got.get(0).getBody()).getMessage());
        assertEquals("好的[微笑]", ((TextMessageBody) got.get(1).getBody()).getMessage());
        assertTrue(new File(((ImageMessageBody) got.get(2).getBody()).getLocalUrl()).isFile());
        assertEquals(EMMessage.Type.LOCATION, got.get(3).getType());
        assertEquals(EMMessage.Type.VOICE, got.get(4).getType());
        // The voice clip still carries the sender nickname saved by openNeighbours.
        assertEquals("张伟", got.get(4).getStringAttribute("nickname", ""));
    }

    @Test
    public void groupChatReachesTheOtherMembers() throws Exception {
        FriendFrag hub = openFriends();
        openChat(hub, R.id.tv_groups, ChatGroupListFrag.class, "阳光花园业主群");
        // Opening a group row passes chat type 2, which conversationLast maps to a group
        // conversation.
        assertEquals(2, frag.getArguments().getInt("i_chatType"));
        sendTyped("明天停水");
        sendPictureAndLocation();

        chat.finish();
        HxManager.getInstance().logout(null);
        idle();
        FriendFrag hers = openFriends("2", LINA);
        View group = row(hers.getView(), "阳光花园业主群");
        // Three unread for 李娜: the text, the picture and the location sent to the group.
        assertEquals("3", text(group, R.id.tv_unread_count));
        // Waits for the conversation page, where the group row is clicked.
        page(hers, PriLetterFrag.class);
        clickRow(hers.getView(), "阳光花园业主群");
        chat = (ChatActivity) next(main);
        frag = shown(chat, ChatFrag.class);
        showsText(frag.getView(), "明天停水");
        showsText(frag.getView(), "张伟");
        // 1000001 is the conversation id of this group, and opening the chat resets its unread
        // count to 0.
        assertEquals(0, EMChatManager.getInstance().getConversationByType("1000001", EMConversation.EMConversationType.GroupChat).getUnreadMsgCount());
    }

    @Test
    public void emptyTextIsNotSentAndAFailedPictureIsMarked() throws Exception {
        FriendFrag hub = openFriends();
        openChat(hub, R.id.tv_friends, ChatFriendsListFrag.class, "王芳");
        // Send is pressed with the input still empty, and no message may be stored for 王芳.
        frag.getView().findViewById(R.id.bqmm_send).performClick();
        idle();
        assertEquals(0, messagesOf(WANG, EMConversation.EMConversationType.Chat).size());

        more("picture");
        Intent album = shadowOf(chat).peekNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        // The picked path names a file that is never written, so the picture cannot be sent.
        picked.add(new File(chat.getCacheDir(), "gone.png").getAbsolutePath());
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pickImage", picked));
        // The message first reaches FAIL status, and then the chat shows its failure icon.
        idleUntil(() -> conversationLast().status == EMMessage.Status.FAIL);
        idleUntil(() -> frag.getView().findViewById(R.id.iv_msg_status) != null
                && frag.getView().findViewById(R.id.iv_msg_status).getVisibility() == View.VISIBLE);

        chat.finish();
        hub.getView().findViewById(R.id.tv_pri_letter).performClick();
        PriLetterFrag letters = page(hub, PriLetterFrag.class);
        // After a pull to refresh, 王芳's conversation row shows the same failure mark.
        pullDown(find(letters.getView(), CompatPtrFrame.class));
        View row = row(letters.getView(), "王芳");
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_msg_status).getVisibility());
    }
}
