/*
 * Exercises the audience page against a running push page, the local web API server and the IM
 * group: chat input, the barrage toggle, sign-in with and without a photo, raising a hand,
 * speaking over link-mic and stopping, a lost stream, the end view, a failed start, and exit. Each
 * test creates a new Live room with a room id no other test uses. Most tests capture what the
 * teacher page receives through Live.listen, and they wait on visible results with Live.waitFor.
 */
package com.tencent.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.live.msg.LiveMsgEntity;
import com.tencent.live.msg.LiveSentMsgType;
import com.tencent.live.server.LiveWebApiServer;
import com.tencent.trtc.TRTCCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LivePlayActionsTest {

    private static void click(Activity page, int id) {
        // After the click, 100 ms of looper time let any handlers the page posted run.
        page.findViewById(id).performClick();
        Live.run(100);
    }

    private static void clickInDialog(int id) {
        // Acts on the dialog shown most recently.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Live.run(100);
    }

    @Test
    public void sendsATrimmedChatMessageAndNothingForBlankText() throws Exception {
        Live live = new Live(3201, true, 600);
        List<LiveMsgEntity> teacherGets = Live.listen(live.push());
        LivePlayActivity page = live.play("key");
        // Waits for the first group message from the audience page, so the chat message below is
        // number two.
        Live.waitFor(() -> teacherGets.size() == 1);
        click(page, R.id.tv_messageInput);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.et_input_message)).setText("  大家好  ");
        clickInDialog(R.id.confrim_btn);
        Live.waitFor(() -> teacherGets.size() == 2);
        assertEquals("大家好", teacherGets.get(1).getContent());
        // Only the page's own chat line is in its list; the earlier group message is not.
        assertEquals(1, page.liveMsgList.size());
        assertEquals("大家好", page.liveMsgList.get(0).getContent());

        click(page, R.id.tv_messageInput);
        ((TextView) dialog.findViewById(R.id.et_input_message)).setText("   ");
        clickInDialog(R.id.confrim_btn);
        // Whitespace-only input must send nothing: after 300 ms the teacher still has two messages
        // and the list still has one.
        Live.run(300);
        assertEquals(2, teacherGets.size());
        assertEquals(1, page.liveMsgList.size());
    }

    @Test
    public void barrageButtonShowsAndHidesTheMessagesAndTheInput() throws Exception {
        Live live = new Live(3202, true, 600);
        live.push();
        LivePlayActivity page = live.play("key");
        // The first tap shows both views and the second hides them again.
        click(page, R.id.bt_barrage);
        assertEquals(View.VISIBLE, page.findViewById(R.id.live_im_listView).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_messageInput).getVisibility());
        click(page, R.id.bt_barrage);
        assertEquals(View.GONE, page.findViewById(R.id.live_im_listView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_messageInput).getVisibility());
    }

    @Test
    public void signsInWithAPhotoWhereTheRoomNeedsOne() throws Exception {
        Live live = new Live(3203, true, 600);
        List<LiveMsgEntity> teacherGets = Live.listen(live.push());
        LivePlayActivity page = live.play("key");
        click(page, R.id.bt_signIn);
        assertEquals(View.VISIBLE, page.findViewById(R.id.lsiv_signin).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_uploadImage_root).getVisibility());
        // The room requires a photo, so a sign-in without one only shows a toast, and the server
        // records nothing.
        click(page, R.id.rl_signIn);
        assertEquals("需要上传照片", ShadowToast.getTextOfLatestToast());
        assertTrue(live.server.signs.isEmpty());

        click(page, R.id.rl_uploadImage_bt);
        assertEquals("android.media.action.IMAGE_CAPTURE", shadowOf(page).getNextStartedActivity().getAction());
        // A 320x400 bitmap in the "data" extra, the form a camera thumbnail result takes.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
        page.onActivityResult(1, Activity.RESULT_OK, photo);
        click(page, R.id.rl_signIn);
        // The button turns selected once the server accepts the sign-in.
        Live.waitFor(() -> page.findViewById(R.id.bt_signIn).isSelected());
        // The server keeps the photo under person id 2001 as a PNG data URL.
        assertTrue(live.server.signs.get("2001").startsWith("data:image/png;base64,"));
        assertEquals(View.GONE, page.findViewById(R.id.lsiv_signin).getVisibility());
        // The teacher's latest message becomes the click-sign notice.
        Live.waitFor(() -> teacherGets.get(teacherGets.size() - 1).getType() == LiveSentMsgType.TYPE_CLICK_SIGN);
    }

    @Test
    public void aSignInThatTheApiRefusesShowsItsMessage() throws Exception {
        Live live = new Live(3204, true, 600);
        live.push();
        LivePlayActivity page = live.play("key");
        // The launch message turns the photo off on the page, which hides the upload area, but the
        // room file still needs a photo, so the server refuses and its reason is shown.
        page.onReceiveIMMsg("{\"type\":" + LiveSentMsgType.TYPE_LUNCH_SIGN + ",\"senderId\":\"1\",\"isUploadImage\":false}");
        click(page, R.id.bt_signIn);
        assertEquals(View.GONE, page.findViewById(R.id.rl_uploadImage_root).getVisibility());
        click(page, R.id.rl_signIn);
        Live.waitFor(() -> "签到需要上传照片".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.findViewById(R.id.bt_signIn).isSelected());
    }

    @Test
    public void raisesAHand() throws Exception {
        Live live = new Live(3205, true, 600);
        List<LiveMsgEntity> teacherGets = Live.listen(live.push());
        LivePlayActivity page = live.play("key");
        // The hand-raise is launched by the teacher's message before the button is used.
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_LUNCH_HAND, 1001, "", 0));
        String rootUrl = LiveNetUtil.liveRootUrl;
        // The static root URL is pointed where the request fails, as the expected toast shows, and
        // restored afterwards.
        LiveNetUtil.liveRootUrl = "http://127.0.0.1:1/";
        click(page, R.id.bt_hand);
        Live.waitFor(() -> "举手失败，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
        Live.run(300);
        // A failed hand-raise leaves the page open, so the user can retry.
        assertFalse(page.isFinishing());
        LiveNetUtil.liveRootUrl = rootUrl;
        click(page, R.id.bt_hand);
        Live.waitFor(() -> page.findViewById(R.id.bt_hand).isSelected());
        // The retry goes to the real server, which records person 2001.
        assertTrue(live.server.hands.contains("2001"));
        Live.waitFor(() -> teacherGets.get(teacherGets.size() - 1).getType() == LiveSentMsgType.TYPE_CLICK_HAND);
    }

    /**
     * Asks to speak, accepts the anchor's agreement and speaks: the RTC room has the student's video beside
     * the anchor's, mixing is on, and the anchor's video and network quality reach the page.
     */
    private static LivePlayActivity speak(Live live, List<LiveMsgEntity> teacherGets) {
        LivePlayActivity page = live.play("key");
        // The teacher's student count arrives before linking starts.
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_STUDENT_NUM, 1001, "", 1));
        click(page, R.id.bt_linkMic);
        // The first dialog's button sends the request, which the teacher sees as a person-call
        // message.
        clickInDialog(R.id.bt_other);
        Live.waitFor(() -> teacherGets.get(teacherGets.size() - 1).getType() == LiveSentMsgType.TYPE_PERSON_CALL);
        // The agreement names person 2001, the audience user, and the second dialog's button
        // accepts it.
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_LEADER_AGREE, 2001, "", 0));
        clickInDialog(R.id.bt_other);
        // The server records mixing as on for user "student".
        Live.waitFor(() -> Boolean.TRUE.equals(live.server.mixStreams.get("student")));
        assertTrue(page.findViewById(R.id.bt_linkMic).isSelected());
        assertEquals(View.VISIBLE, page.findViewById(R.id.live_cloud_view_audience).getVisibility());
        return page;
    }

    @Test
    public void speaksInTheRtcRoomAndGoesBackToTheStream() throws Exception {
        Live live = new Live(3206, true, 600);
        List<LiveMsgEntity> teacherGets = Live.listen(live.push());
        LivePlayActivity page = speak(live, teacherGets);
        final List<String> published = new ArrayList<>();
        TRTCCloud watcher = Live.watch(3206, published);
        // The watcher sees video from both the anchor, whose user id is the room id, and the
        // student.
        assertTrue(published.contains("3206:true"));
        assertTrue(published.contains("student:true"));

        ImageView wifi = page.findViewById(R.id.live_wifi_view);
        // Set to signal1 first, so finding signal6 later shows that a network quality update
        // replaced it within 2.1 seconds.
        wifi.setImageResource(R.mipmap.signal1);
        Live.run(2100);
        assertEquals(R.mipmap.signal6, shadowOf(wifi.getDrawable()).getCreatedFromResId());

        // The close message for person 2001 turns mixing off and unpublishes the student's video;
        // the page goes back to the stream with a new player.
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_LEADER_CLOSE, 2001, "", 0));
        Live.waitFor(() -> Boolean.FALSE.equals(live.server.mixStreams.get("student")));
        Live.waitFor(() -> published.contains("student:false"));
        assertFalse(page.findViewById(R.id.bt_linkMic).isSelected());
        assertEquals(View.GONE, page.findViewById(R.id.live_cloud_view_audience).getVisibility());
        Live.waitFor(() -> page.uiLivePlayer != null);
        // Leaves the watcher's RTC room.
        watcher.exitRoom();
    }

    @Test
    public void theAnchorLeavingWhileSpeakingEndsTheLiveWithTheErrorTip() throws Exception {
        Live live = new Live(3207, true, 600);
        LivePushActivity teacher = live.push();
        LivePlayActivity page = speak(live, Live.listen(teacher));
        // About two seconds let the anchor's video appear, which hides the default preview.
        Live.run(2100);
        assertEquals(View.GONE, page.findViewById(R.id.ll_big_preview_default).getVisibility());
        // The process's IM login becomes the anchor's user id before the anchor exits.
        Live.phone("3207");
        click(teacher, R.id.bt_exit);
        Live.waitFor(() -> page.findViewById(R.id.ll_big_preview_default).getVisibility() == View.VISIBLE);
        Live.waitFor(() -> page.findViewById(R.id.lev_end).getVisibility() == View.VISIBLE);
        // Losing the anchor while speaking brings back the default preview, the end view and its
        // error tip, and clears link-mic.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_endErrorTip).getVisibility());
        assertFalse(page.findViewById(R.id.bt_linkMic).isSelected());
    }

    @Test
    public void aLostStreamShowsTheNetworkOverlayUntilItPlaysAgain() throws Exception {
        Live live = new Live(3208, true, 600);
        live.push();
        LivePlayActivity page = live.play("key");
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_STUDENT_NUM, 1001, "", 1));
        // With the server stopped, the stream fails and the network overlay comes up.
        live.server.stop();
        Live.waitFor(() -> page.findViewById(R.id.lnv_net).getVisibility() == View.VISIBLE);
        long start = System.nanoTime();
        page.uiLiveNetView.show();
        // show() on the already visible overlay must return within half a second, so it does not
        // block the main thread.
        assertTrue(System.nanoTime() - start < 500_000_000L);
        Live.waitFor(() -> "主播离开一下,马上回来".equals(((TextView) page.findViewById(R.id.iv_netTextTip)).getText().toString()));
        // Restarts on the same port from the same room file, so the URLs the page already holds
        // work again.
        LiveWebApiServer again = LiveWebApiServer.start(live.roomFile, live.server.port());
        Live.waitFor(() -> page.findViewById(R.id.lnv_net).getVisibility() == View.GONE);
        assertFalse(page.isFinishing());
        again.stop();
    }

    @Test
    public void theEndViewShowsTheApiDetailsAfterTheGroupIsDismissedAndTheStreamStops() throws Exception {
        // A live time of 6 seconds in the room file shows as "00:00:06" on the end view.
        Live live = new Live(3209, true, 6);
        LivePushActivity teacher = live.push();
        LivePlayActivity page = live.play("key");
        // A student count of 1 is what the end view shows as the number of viewers.
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_STUDENT_NUM, 1001, "", 1));
        Live.phone("3209");
        click(teacher, R.id.bt_exit);
        Live.waitFor(() -> page.findViewById(R.id.lev_end).getVisibility() == View.VISIBLE);
        assertEquals("直播主持：王老师", ((TextView) page.findViewById(R.id.tv_personName)).getText().toString());
        assertEquals("直播时长：00:00:06", ((TextView) page.findViewById(R.id.tv_liveTimeTotal)).getText().toString());
        assertEquals("观看人数：1", ((TextView) page.findViewById(R.id.tv_joinTotal)).getText().toString());
        // A normal end, with no speaking under way, shows no error tip.
        assertEquals(View.GONE, page.findViewById(R.id.tv_endErrorTip).getVisibility());
        // The back button on the end view closes the page.
        click(page, R.id.iv_back);
        Live.waitFor(page::isFinishing);
    }

    @Test
    public void aStreamStoppingBeforeAnyWatchCountMeansTheAnchorDidNotStart() throws Exception {
        Live live = new Live(3210, true, 5);
        live.push();
        LivePlayActivity page = live.play("key");
        // No student-count message arrives here, and the room's live time is only 5 seconds; the
        // page finishes with the not-started toast.
        Live.waitFor(page::isFinishing);
        assertEquals("主播未正常开播", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitQuitsTheGroupSaysSoStopsTheClockAndIgnoresASecondTap() throws Exception {
        Live live = new Live(3211, true, 600);
        List<LiveMsgEntity> teacherGets = Live.listen(live.push());
        LivePlayActivity page = live.play("key");
        click(page, R.id.bt_exit);
        Live.waitFor(page::isFinishing);
        // Exit sends the member-exit message and clears both the timer and the player.
        assertEquals(LiveSentMsgType.IM_MEMBER_EXIT, teacherGets.get(teacherGets.size() - 1).getType());
        assertNull(page.uiAddTimer);
        assertNull(page.uiLivePlayer);
        int received = teacherGets.size();
        // A second tap after finishing sends nothing more to the group.
        click(page, R.id.bt_exit);
        Live.run(300);
        assertEquals(received, teacherGets.size());
    }

    @Test
    public void messageRowsFadeOutAfterEightSecondsAndTheListKeepsAtMostFifty() throws Exception {
        Live live = new Live(3212, true, 600);
        live.push();
        LivePlayActivity page = live.play("key");
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.IM_TEXT_TYPE, 1001, "第1条", 0));
        ListView list = page.findViewById(R.id.live_im_listView);
        View row = list.getAdapter().getView(0, null, list);
        // After 8.5 seconds the first row has faded fully to zero alpha.
        Live.run(8500);
        assertEquals(0f, row.getAlpha(), 0f);
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.IM_TEXT_TYPE, 1001, "第2条", 0));
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_DELETE_SPEAK, 3000, "", 0));
        // A new view for position 0 also comes back faded, so the fade is kept per message and not
        // only on the old row view.
        assertEquals(0f, list.getAdapter().getView(0, null, list).getAlpha(), 0f);

        // Messages up to 55 in all arrive; the list stays at 50 by dropping the oldest, which
        // leaves 第6条 at the head.
        for (int i = 3; i <= 55; i++) {
            page.onReceiveIMMsg(Live.message(LiveSentMsgType.IM_TEXT_TYPE, 1001, "第" + i + "条", 0));
        }
        assertEquals(50, page.liveMsgList.size());
        assertEquals("第6条", page.liveMsgList.get(0).getContent());
    }
}
