/*
 * Robolectric tests of two small views. LiveAudienceActivity lists the viewers passed in its
 * intent and closes with a result on any touch. LiveLoadingView counts down in a text view while
 * it is shown, and the count stops when it is closed.
 */
package com.tencent.live;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveViewsTest {

    @Test
    public void viewerListShowsCountAndRowsAndATouchClosesItWithTheResult() {
        // The viewers travel as an ArrayList of HashMaps under key_userMap. Each map holds
        // senderName and otherInfo.
        ArrayList<HashMap<String, String>> users = new ArrayList<>();
        for (String name : new String[]{"李明", "张华"}) {
            HashMap<String, String> user = new HashMap<>();
            user.put("senderName", name);
            user.put("otherInfo", "一车间");
            users.add(user);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveAudienceActivity.class)
                .putExtra(LiveAudienceActivity.key_userMap, users);
        LiveAudienceActivity page = Robolectric.buildActivity(LiveAudienceActivity.class, intent).setup().get();
        // The heading's count comes from the list size, here 2.
        assertEquals("正在观看  ·  2人", ((TextView) page.findViewById(R.id.tv_watch_count)).getText().toString());
        ListView list = page.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("张华", ((TextView) row.findViewById(R.id.senderName)).getText().toString());

        // A single ACTION_DOWN at (1,1) is enough to finish the page. No view needs to be hit.
        page.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(page.isFinishing());
        // The result code returned is key_RequestCode itself, and the extra under
        // key_forbiddenWords must carry the expected string.
        assertEquals(LiveAudienceActivity.key_RequestCode, shadowOf(page).getResultCode());
        assertEquals("北极熊爱企鹅", shadowOf(page).getResultIntent().getStringExtra(LiveAudienceActivity.key_forbiddenWords));
    }

    @Test
    public void loadingViewCountsDownWhileShownAndStopsOnClose() {
        LiveLoadingView view = new LiveLoadingView(RuntimeEnvironment.getApplication(), null);
        TextView time = view.findViewById(R.id.tv_timeLoading);
        view.load();
        assertEquals(View.VISIBLE, view.getVisibility());
        // load() shows the view with the text at 5. Each second of looper time takes one off: 4
        // after 1 s, and 1 after 4 s.
        assertEquals("5", time.getText().toString());
        Live.run(1000);
        assertEquals("4", time.getText().toString());
        Live.run(3000);
        assertEquals("1", time.getText().toString());
        Live.run(1000);
        // The fifth second wraps the text back to 5 instead of showing 0.
        assertEquals("5", time.getText().toString());
        Live.run(500);
        view.load();
        Live.run(1000);
        assertEquals("4", time.getText().toString());
        // close() hides the view and stops the timer: two more seconds leave the text at 4.
        view.close();
        Live.run(2000);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("4", time.getText().toString());
    }
}
