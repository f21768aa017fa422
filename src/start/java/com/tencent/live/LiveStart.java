/*
 * Drives one live page under Robolectric in native graphics mode, choosing the page from the
 * live.page property and the room file from live.room. For play and push it builds the page's
 * needData extra from a stub file plus the local server's root and stream URLs. Play first opens
 * the push page, gives it two seconds, then destroys the shared TRTCCloud so the play page starts
 * with a new instance. The open and run helpers are reused by the test helper Live, so the start
 * and the tests create activities and advance the main looper in the same way.
 */
package com.tencent.live;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.live.server.LiveWebApiServer;
import com.tencent.trtc.TRTCCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host app's part under Robolectric. It serves the web API stand-in on 127.0.0.1,
 * opens the page named by -Dlive.page (play, push or audience) with its extras, grants the permissions
 * a user would, lets it run a few seconds, prints the visible texts and saves target/start-PAGE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStart {

    @Test
    public void start() throws Exception {
        // Any value other than audience or play opens only the push page; for example, "push"
        // stops after the anchor.
        String page = System.getProperty("live.page", "play");
        LiveWebApiServer server = LiveWebApiServer.start(System.getProperty("live.room", "stubs/room.json"), 0);
        // Granted before any page is created, so permission checks made during setup succeed
        // without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity;
        if (page.equals("audience")) {
            // Each row becomes a map with senderName and otherInfo keys; ArrayList and HashMap are
            // Serializable, which lets putExtra carry them.
            ArrayList<HashMap<String, String>> users = new ArrayList<>();
            for (String[] row : new String[][]{{"李明", "一车间 操作工"}, {"张华", "二车间 班组长"}}) {
                HashMap<String, String> user = new HashMap<>();
                user.put("senderName", row[0]);
                user.put("otherInfo", row[1]);
                users.add(user);
            }
            activity = open(LiveAudienceActivity.class, new Intent().putExtra(LiveAudienceActivity.key_userMap, users));
        } else {
            // the teacher's phone opens the room first, so that its group exists
            Activity anchor = open(LivePushActivity.class, needData("stubs/needData-push.json", server));
            activity = anchor;
            if (page.equals("play")) {
                // The anchor page gets two seconds to enter the room and set up its group before
                // its RTC instance is destroyed.
                run(2000);
                TRTCCloud.destroySharedInstance();
                activity = open(LivePlayActivity.class, needData("stubs/needData-play.json", server));
            }
        }
        // Five seconds pass both in real time and on the looper clock, so network work on other
        // threads and posted UI work both advance.
        run(5000);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Needs a laid-out window, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws before anything is
        // written.
        try (FileOutputStream out = new FileOutputStream("target/start-" + page + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-" + page + ".png");
        server.stop();
    }

    private static Intent needData(String file, LiveWebApiServer server) throws Exception {
        // The file is read as UTF-8 and must hold a JSON object, or getAsJsonObject throws.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        // Replaces any liveRootUrl and flv in the file, so the page calls and streams from this
        // process's server.
        data.addProperty("liveRootUrl", server.rootUrl());
        data.addProperty("flv", server.flvUrl());
        // The page reads needData as one JSON string extra, not as separate extras.
        return new Intent().putExtra("needData", data.toString());
    }

    static <T extends Activity> T open(Class<T> page, Intent intent) {
        // Makes the intent explicit for the page class, as the activity controller expects.
        intent.setClass(RuntimeEnvironment.getApplication(), page);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // first layout has run.
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /**
     * Lets the page run: the main looper's clock keeps pace with the real one.
     */
    static void run(long millis) {
        // Steps are 50 ms, and the total rounds up to a multiple of 50: run(120) takes three
        // steps, or 150 ms, and zero or a negative value takes none.
        for (long i = 0; i < millis; i += 50) {
            try {
                // The real sleep gives background threads time to run; the looper clock is then
                // advanced by the same amount.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // idleFor moves the main looper clock forward and runs every task that has come due,
            // including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so they are printed as well; empty texts are
        // not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
