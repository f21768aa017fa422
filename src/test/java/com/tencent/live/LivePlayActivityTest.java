/*
 * Robolectric tests of LivePlayActivity, the viewer page, driven through the Live helper. Most
 * tests call live.push() before live.play() so that an anchor page has created the group. The one
 * that skips it shows what happens when no group exists. Results that come back asynchronously,
 * such as web API answers and IM callbacks posted to the main looper, are awaited with
 * Live.waitFor. Group messages are passed straight to onReceiveIMMsg, so their effects are checked
 * at once.
 */
package com.tencent.live;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.tencent.live.msg.LiveMsgEntity;
import com.tencent.live.msg.LiveSentMsgType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LivePlayActivityTest {

    /**
     * Reads a TextView's current text by id. It throws ClassCastException if the id belongs to
     * another kind of view.
     */
    private static String text(LivePlayActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void entersTheRoomPlaysTheStreamAndJoinsTheGroup() throws Exception {
        Live live = new Live(3101, true, 600);
        // The listener list on the anchor page is taken before play() so that it catches the
        // member-enter message the viewer sends on joining. The test later waits for exactly one
        // entry.
        List<LiveMsgEntity> teacherGets = Live.listen(live.push());
        LivePlayActivity page = live.play("key");
        assertEquals("安全生产第一课", text(page, R.id.tv_liveTheme));
        // The live timer must already have moved off its zero value by the time setup returns.
        assertNotEquals("00:00:00", text(page, R.id.live_time));
        assertEquals(View.VISIBLE, page.findViewById(R.id.bt_signIn).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_messageInput).getVisibility());
        // The room query made for person 2001 must reach the API, which records each caller's
        // personId in the server's joined set.
        assertTrue(live.server.joined.contains("2001"));
        Live.waitFor(() -> teacherGets.size() == 1);
        assertEquals(LiveSentMsgType.IM_MEMBER_ENTER, teacherGets.get(0).getType());
        assertEquals(2001, teacherGets.get(0).getPersonId());
    }

    @Test
    public void anUnknownRoomShowsTheApiMessage() throws Exception {
        Live live = new Live(3102, true, 600);
        live.play("wrong-key");
        // For a key it does not know, the API answers with failureMessage, and the page shows that
        // text as a toast. The string here must match the server's string exactly.
        Live.waitFor(() -> "直播间不存在或appKey错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noAnswerFromTheApiToastsAndClosesThePage() throws Exception {
        Live live = new Live(3106, true, 600);
        // With the server stopped, the request gets no answer at all. This differs from an API
        // failure: the page shows a generic toast and finishes.
        live.server.stop();
        LivePlayActivity page = live.play("key");
        Live.waitFor(() -> page.isFinishing() && "观看直播失败，请稍后再看。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedPermissionsCloseThePage() throws Exception {
        Live live = new Live(3103, true, 600);
        // Opening with needData bypasses play(), so the page stops at the permission request with
        // no room data loaded yet.
        LivePlayActivity page = Live.open(LivePlayActivity.class, live.needData("student", 2001, "key"));
        assertNull(page.value_entity);
        // The first argument is the request code handed back to the page. One denied permission is
        // enough to make the page toast and finish at once, with no wait.
        page.onRequestPermissionsResult(0x1000, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有允许需要的权限，加入直播失败", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void joiningARoomWithNoGroupSaysTheLiveHasEndedAndLeaves() throws Exception {
        Live live = new Live(3104, true, 600);
        LivePlayActivity page = live.play("key");
        // Without live.push() no group exists, so the join fails and the page reports the live as
        // ended.
        Live.waitFor(page::isFinishing);
        assertEquals("直播已经结束。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupMessagesUpdateTheCountTheListAndTheControls() throws Exception {
        Live live = new Live(3105, true, 600);
        live.push();
        LivePlayActivity page = live.play("key");
        // The count message carries 12 in its number field, which the page renders as "12人观看".
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_STUDENT_NUM, 1001, "", 12));
        assertEquals("12人观看", text(page, R.id.live_watch_count));
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.IM_TEXT_TYPE, 1001, "大家好", 0));
        assertEquals(1, page.liveMsgList.size());
        // Sender 1001 is shown as 王老师 followed by a full-width colon, and the content follows it.
        assertEquals("王老师：大家好", page.liveMsgList.get(0).imSenderName() + page.liveMsgList.get(0).getContent());

        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_LUNCH_HAND, 1001, "", 0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.bt_hand).getVisibility());
        // A close-comment message for another person (3000) leaves the input visible. Only the one
        // for 2001, this viewer's id, hides it.
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_CLOSE_SPECIFY_COMMENT, 3000, "", 0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_messageInput).getVisibility());
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_CLOSE_SPECIFY_COMMENT, 2001, "", 0));
        assertEquals(View.GONE, page.findViewById(R.id.tv_messageInput).getVisibility());
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_CLOSE_SPEAK, 1001, "", 0));
        assertEquals(View.GONE, page.findViewById(R.id.bt_linkMic).getVisibility());
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_DELETE_SPEAK, 1001, "", 0));
        assertEquals(0, page.liveMsgList.size());
        // A string that is not a message must be ignored without throwing, so the kick-out after
        // it still takes effect.
        page.onReceiveIMMsg("not a message");
        // The kick-out toast shows up at once, but finishing comes later, so it is awaited.
        page.onReceiveIMMsg(Live.message(LiveSentMsgType.TYPE_KICK_OUT, 2001, "", 0));
        assertEquals("你被踢出直播", ShadowToast.getTextOfLatestToast());
        Live.waitFor(page::isFinishing);
    }
}
