/*
 * An anchor-side screen that joins a live room with local audio and camera preview. onCreate calls
 * initView before enterRoom because enterRoom needs the preview view and the SDK listener already
 * in place. enterRoom reads a JSON string from the intent, copies the server settings into
 * LiveNetUtil's static fields, builds the room parameters, starts audio and preview, enters the
 * room in live mode, applies beauty and encoder settings, then starts the timer, theme and IM
 * join. The inner listener reacts to SDK errors and network-quality updates.
 */
package com.tencent.live;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.live.msg.LiveMsgEntity;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class LivePushActivity extends LiveBaseActivity implements View.OnClickListener{

    protected Button mExitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        enterRoom();
    }

    @Override
    protected void initView() {
        trtcCloud.setListener(new TRTCCloudImplListener(this));
        uiAnchorVideoView = findViewById(R.id.live_cloud_view_anchor);
        mExitButton = findViewById(R.id.bt_exit);
        mExitButton.setOnClickListener(this);
    }

    @Override
    protected void enterRoom() {

        String data = getIntent().getStringExtra(LiveConstant.key_needData);

        Gson gson = new Gson();

        // Gson reads a JSON object into a map whose numbers are Doubles; a null extra gives a null
        // map and the whole setup is skipped.
        Map map = gson.fromJson(data, Map.class);

        if(map!=null) {

            this.value_roleType = TRTCCloudDef.TRTCRoleAnchor;

            // Each key read below must be present, or toString() on the missing value throws.
            LiveNetUtil.appKey = map.get(LiveConstant.key_appKey).toString();

            LiveNetUtil.liveRootUrl = map.get(LiveConstant.key_liveRootUrl).toString();

            LiveNetUtil.liveRoomUuid = map.get(LiveConstant.key_liveRoomUuid).toString();

            // sdkAppId must arrive as a string of digits such as "1400": a JSON number would be
            // read as the Double 1400.0, whose text Integer.valueOf rejects.
            this.value_sdkAppId = Integer.valueOf(map.get(LiveConstant.key_sdkAppId).toString());

            this.value_userSig = map.get(LiveConstant.key_userSig).toString();

            this.value_liveTheme = map.get(LiveConstant.key_liveTheme).toString();

            // This value must be a JSON number: e.g. 3600 is read as 3600.0 and becomes 3600L.
            this.value_liveTimeTotal = ((Double) map.get(LiveConstant.key_liveTimeTotal)).longValue();

            this.value_entity = LiveMsgEntity.fromJson(data);

            TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();

            trtcParams.sdkAppId = this.value_sdkAppId;

            trtcParams.userId = value_entity.getUserId();

            // The entity's room id must be decimal text within int range, since parseInt throws
            // otherwise.
            trtcParams.roomId = Integer.parseInt(value_entity.getRoomId());

            trtcParams.userSig = value_userSig;

            trtcCloud.startLocalAudio();

            trtcCloud.startLocalPreview(true, uiAnchorVideoView);

            trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_LIVE);

            this.findViewById(R.id.tv_messageInput).setVisibility(View.GONE);

            TXBeautyManager beautyManager = trtcCloud.getBeautyManager();

            beautyManager.setBeautyStyle(TXBeautyManager.BEAUTY_STYLE_SMOOTH);

            beautyManager.setBeautyLevel(5);

            beautyManager.setWhitenessLevel(1);

            this.setVideoConfig(110, LiveConstant.LIVE_540_960_VIDEO_BITRATE);

            LiveUtil.startTimer(LivePushActivity.this, this.uiAddTimer);

            LiveUtil.updateLiveTheme(this);

            imEnterRoom();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);
    }

    public void setVideoConfig(int videoResolution, int videoBitrate) {

        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();

        encParam.videoResolution = videoResolution;

        encParam.videoFps = LiveConstant.VIDEO_FPS;

        encParam.videoBitrate = videoBitrate;

        encParam.videoResolutionMode = 1;

        trtcCloud.setVideoEncoderParam(encParam);
    }

    private class TRTCCloudImplListener extends TRTCCloudListener {

        /**
         * Held weakly so the SDK's reference to this listener does not keep a finished activity
         * from being collected.
         */
        private WeakReference<LiveBaseActivity> mContext;

        public TRTCCloudImplListener(LiveBaseActivity activity) {

            mContext = new WeakReference<>(activity);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {

            LiveBaseActivity activity = mContext.get();

            if (activity != null) {
                // Only this one error code leads to exitRoom(false); every other error is ignored.
                if (errCode == -3301) {
                    activity.exitRoom(false);
                }
            }
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {

            ImageView wifiView = mContext.get().findViewById(R.id.live_wifi_view);

            // The first argument's quality value is looked up in signalResMap to pick the signal
            // icon resource.
            wifiView.setImageResource(LiveUtil.signalResMap.get(trtcQuality.quality));
        }
    }

}
