/*
 * Robolectric tests of LivePushActivity, the anchor page, which watch its effects from outside. A
 * second TRTCCloud, made by Live.watch, records the anchor's publish state as "room:flag" entries.
 * join() acts as another user and records whether joining the anchor's group succeeds, or else its
 * error code.
 */
package com.tencent.live;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.trtc.TRTCCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LivePushActivityTest {

    /**
     * Static and never cleared, so the second join's result is checked as the list's second entry.
     */
    private static final List<String> answers = new ArrayList<>();

    private static void join(String roomId) {
        Live.phone("student");
        V2TIMManager.getInstance().joinGroup(roomId, "", new V2TIMCallback() {
            @Override
            public void onSuccess() {
                answers.add("joined");
            }

            @Override
            public void onError(int code, String desc) {
                answers.add(String.valueOf(code));
            }
        });
        // The V2TIMManager callbacks are posted to the main looper, so the looper has to run
        // before answers can be read.
        Live.run(50);
    }

    @Test
    public void broadcastsTheCameraAndCreatesTheGroupThenExitDismissesIt() throws Exception {
        Live live = new Live(3301, true, 600);
        LivePushActivity page = live.push();
        assertEquals("安全生产第一课", ((TextView) page.findViewById(R.id.tv_liveTheme)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.tv_messageInput).getVisibility());
        Live.run(2000);
        assertEquals(R.mipmap.signal6, shadowOf(((ImageView) page.findViewById(R.id.live_wifi_view)).getDrawable()).getCreatedFromResId());

        final List<String> published = new ArrayList<>();
        TRTCCloud student = Live.watch(3301, published);
        assertEquals("[3301:true]", published.toString());
        join("3301");
        assertEquals("[joined]", answers.toString());

        // The test switches back to user 3301 so that the exit click runs as the group owner.
        // dismissGroup refuses everyone else, and the last join made the student the current user.
        Live.phone("3301");
        page.findViewById(R.id.bt_exit).performClick();
        Live.waitFor(page::isFinishing);
        assertEquals("[3301:true, 3301:false]", published.toString());
        join("3301");
        // 10010 is the group-not-found code, so this shows that the exit dismissed the group.
        assertEquals("[joined, 10010]", answers.toString());
        student.exitRoom();
    }

    @Test
    public void anRtcRoomThatCannotBeEnteredClosesThePage() throws Exception {
        Live live = new Live(3302, true, 600);
        // The roomId in the needData JSON is replaced with 0, a room the RTC side cannot enter, so
        // the page has to close.
        LivePushActivity page = Live.open(LivePushActivity.class, live.needData("3302", 3302, "key").replace("\"roomId\":\"3302\"", "\"roomId\":\"0\""));
        Live.waitFor(page::isFinishing);
    }
}
