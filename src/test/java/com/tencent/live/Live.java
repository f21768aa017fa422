/*
 * Sets up one room for a test. It writes a temporary room JSON with the uuid, app key, anchor
 * name, sign-in and photo flags and live duration, and starts a LiveWebApiServer on it. It then
 * opens the push and play pages with needData JSON that points at that server. Static helpers act
 * as other phones (an IM login as another user, an RTC audience watcher), capture the group
 * messages a page receives, build message JSON, and let time pass through LiveStart.run. Tests
 * call push before play, and push destroys the shared RTC instance so that play builds its own.
 */
package com.tencent.live;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.live.msg.LiveIMMessage;
import com.tencent.live.msg.LiveMsgEntity;
import com.tencent.live.server.LiveWebApiServer;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a room on the web API stand-in, the pages opened as the host does, and time passing.
 */
class Live {
    final String roomId;
    final String roomFile;
    final LiveWebApiServer server;

    /**
     * For example, new Live(3209, true, 6) writes roomId "3209", uuid "uuid-3209", isNeedPicture
     * true and liveSeconds 6.
     */
    Live(int roomId, boolean needPicture, long liveSeconds) throws Exception {
        this.roomId = String.valueOf(roomId);
        File room = File.createTempFile("room", ".json");
        Files.write(room.toPath(), ("{\"uuid\":\"uuid-" + roomId + "\",\"appKey\":\"key\",\"roomId\":\"" + roomId
                + "\",\"anchorName\":\"王老师\",\"isSign\":true,\"isNeedPicture\":" + needPicture
                + ",\"isAllMute\":false,\"isAllSpeak\":false,\"liveSeconds\":" + liveSeconds + "}").getBytes("UTF-8"));
        // The path is kept so a test can start a new server from the same room after stopping this
        // one.
        roomFile = room.getPath();
        server = LiveWebApiServer.start(roomFile, 0);
    }

    /**
     * Built by string concatenation with no escaping, so userId and appKey must not contain quotes
     * or backslashes.
     */
    String needData(String userId, long personId, String appKey) {
        return "{\"userId\":\"" + userId + "\",\"roomId\":\"" + roomId + "\",\"personId\":" + personId
                + ",\"userName\":\"李明\",\"existPhoto\":false,\"appKey\":\"" + appKey + "\",\"liveRootUrl\":\""
                + server.rootUrl() + "\",\"uuid\":\"uuid-" + roomId + "\",\"photoUrl\":\"\",\"lianMai\":true,"
                + "\"sdkAppId\":\"1400000001\",\"liveTheme\":\"安全生产第一课\",\"userSig\":\"sig\",\"liveTimeTotal\":0,"
                + "\"flv\":\"" + server.flvUrl() + "\"}";
    }

    /**
     * The teacher's phone: its page enters the room, and the next page gets an RTC instance of its own.
     */
    LivePushActivity push() {
        // The teacher uses the room id as both its user id and person id; room 3206 gives user
        // "3206", which is the name the watcher later sees publishing.
        LivePushActivity page = open(LivePushActivity.class, needData(roomId, Long.parseLong(roomId), "key"));
        // The push page gets 500 ms to enter the room before its shared RTC instance is destroyed.
        run(500);
        TRTCCloud.destroySharedInstance();
        return page;
    }

    /**
     * The audience page with the permissions granted, once it plays the stream and has joined the group.
     */
    LivePlayActivity play(String appKey) {
        // Granted before the page is created, so its camera and microphone checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every audience page is user "student" with person id 2001, the keys the server records
        // for sign-ins and hands.
        LivePlayActivity page = open(LivePlayActivity.class, needData("student", 2001, appKey));
        run(1500);
        return page;
    }

    static <T extends Activity> T open(Class<T> page, String needData) {
        // Uses the same single needData string extra as the start.
        return LiveStart.open(page, new Intent().putExtra("needData", needData));
    }

    /**
     * Logs this process's IM in as another user, as that user's phone would.
     */
    static void phone(String userId) {
        // V2TIMManager is a process-wide singleton, so this login changes the IM identity used by
        // every page in the process from now on.
        V2TIMManager.getInstance().initSDK(RuntimeEnvironment.getApplication(), 1, new V2TIMSDKConfig());
        V2TIMManager.getInstance().login(userId, "sig", null);
        // Ten milliseconds let the login callback run on the main looper.
        run(10);
    }

    /**
     * Another phone in the RTC room, as audience: the video it hears of goes to published as "userId:available".
     */
    static TRTCCloud watch(int roomId, final List<String> published) {
        // Destroyed first so the watcher gets a new RTC instance instead of the page's.
        TRTCCloud.destroySharedInstance();
        TRTCCloud cloud = TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication());
        cloud.setListener(new TRTCCloudListener() {
            @Override
            public void onUserVideoAvailable(String userId, boolean available) {
                // Entries look like "student:true" or "student:false", in arrival order, with
                // duplicates kept.
                published.add(userId + ":" + available);
            }
        });
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = 1;
        params.roomId = roomId;
        params.userId = "watcher";
        params.userSig = "sig";
        // Entered as audience, so the watcher receives streams without publishing any video of its
        // own.
        params.role = TRTCCloudDef.TRTCRoleAudience;
        cloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
        run(50);
        return cloud;
    }

    /**
     * What a page's group members receive.
     */
    static List<LiveMsgEntity> listen(LiveBaseActivity page) {
        final List<LiveMsgEntity> received = new ArrayList<>();
        // Replaces any listener the page had set, so from here on the page no longer handles group
        // text itself, and dismissals are ignored.
        page.liveIMMessage.setIMMessageListener(new LiveIMMessage.IMMessageListener() {
            @Override
            public void onReceiveIMMsg(String data) {
                // Text that is not valid JSON is added as a null entry.
                received.add(LiveMsgEntity.fromJson(data));
            }

            @Override
            public void onGroupDestroyed() {
            }
        });
        return received;
    }

    /**
     * The sender is always id "1001" and isUploadImage is true; content goes in unescaped. For
     * example, message(TYPE_STUDENT_NUM, 1001, "", 1) reports a student count of 1.
     */
    static String message(int type, long personId, String content, int studentNum) {
        return "{\"type\":" + type + ",\"senderId\":\"1001\",\"senderName\":\"王老师\",\"personId\":" + personId
                + ",\"content\":\"" + content + "\",\"studentNum\":" + studentNum + ",\"isUploadImage\":true}";
    }

    static void run(long millis) {
        LiveStart.run(millis);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls up to 200 times at 50 ms, about ten seconds of both real and looper time, and
        // stops early once the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        // Checked once more, so a timeout fails as an assertion rather than returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
