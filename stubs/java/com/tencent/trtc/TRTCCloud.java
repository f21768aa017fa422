/*
 * Rooms are modeled by a static map from room id to the instances in it, and each listener event
 * is posted to the main looper, so it arrives after the call that caused it has returned.
 */
package com.tencent.trtc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RTC SDK's TRTCCloud (native code driving a camera, a microphone, a renderer and a
 * cloud service): only the members that com.tencent.live calls. It keeps its state (room, role, local
 * audio and preview, remote views and settings); rooms are process-wide, so an instance that entered a
 * room hears of the others in it through the listener it registered: video available when an anchor
 * with a local preview is there, and every 2 s the network quality (1, the best, on this machine) and,
 * with volume evaluation on, the volumes (0: no microphone here). An enter with unusable params reports
 * error -3301. destroySharedInstance only stops sharing the instance, which whoever holds it keeps.
 */
public class TRTCCloud {
    private static final int ERR_ROOM_ENTER_FAIL = -3301;
    private static final int QUALITY_EXCELLENT = 1;
    private static final int TICK_MS = 2000;
    private static TRTCCloud sInstance;
    private static final Map<Integer, List<TRTCCloud>> sRooms = new HashMap<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final TXBeautyManager mBeautyManager = new TXBeautyManager();
    private final Map<String, TXCloudVideoView> mRemoteViews = new HashMap<>();
    private final Map<String, Integer> mRemoteFillModes = new HashMap<>();
    private TRTCCloudListener mListener;
    private TRTCCloudDef.TRTCParams mParams;
    private int mRole;
    private boolean mLocalAudio;
    private TXCloudVideoView mLocalView;
    private boolean mFrontCamera;
    private int mMirrorType;
    private int mVolumeInterval;
    private TRTCCloudDef.TRTCVideoEncParam mEncParam;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mParams == null) {
                return;
            }
            ArrayList<TRTCCloudDef.TRTCQuality> remote = new ArrayList<>();
            ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes = new ArrayList<>();
            for (TRTCCloud cloud : sRooms.get(mParams.roomId)) {
                if (cloud != TRTCCloud.this) {
                    remote.add(cloud.quality());
                }
                if (cloud.mLocalAudio && cloud.mRole == TRTCCloudDef.TRTCRoleAnchor) {
                    TRTCCloudDef.TRTCVolumeInfo volume = new TRTCCloudDef.TRTCVolumeInfo();
                    volume.userId = cloud.mParams.userId;
                    volumes.add(volume);
                }
            }
            if (mListener != null) {
                mListener.onNetworkQuality(quality(), remote);
                if (mVolumeInterval > 0) {
                    mListener.onUserVoiceVolume(volumes, 0);
                }
            }
            mMainHandler.postDelayed(this, TICK_MS);
        }
    };

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        sInstance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        mListener = listener;
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        exitRoom();
        if (params == null || params.sdkAppId <= 0 || params.roomId <= 0 || TextUtils.isEmpty(params.userId) || TextUtils.isEmpty(params.userSig)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onError(ERR_ROOM_ENTER_FAIL, "enter room failed: unusable params", new Bundle());
                    }
                }
            });
            return;
        }
        mParams = params;
        mRole = params.role;
        if (!sRooms.containsKey(params.roomId)) {
            sRooms.put(params.roomId, new ArrayList<TRTCCloud>());
        }
        for (TRTCCloud cloud : sRooms.get(params.roomId)) {
            if (cloud.publishing()) {
                notifyVideo(this, cloud.mParams.userId, true);
            }
        }
        sRooms.get(params.roomId).add(this);
        announceVideo(false);
        mMainHandler.postDelayed(mTick, TICK_MS);
    }

    public void exitRoom() {
        if (mParams == null) {
            return;
        }
        boolean wasPublishing = publishing();
        sRooms.get(mParams.roomId).remove(this);
        if (wasPublishing) {
            for (TRTCCloud cloud : sRooms.get(mParams.roomId)) {
                notifyVideo(cloud, mParams.userId, false);
            }
        }
        mMainHandler.removeCallbacks(mTick);
        mParams = null;
    }

    public void switchRole(int role) {
        boolean wasPublishing = publishing();
        mRole = role;
        announceVideo(wasPublishing);
    }

    public void startLocalAudio() {
        // Only sets a flag read by the volume tick; unlike the SDK, no microphone is opened or
        // captured.
        mLocalAudio = true;
    }

    public void stopLocalAudio() {
        mLocalAudio = false;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        boolean wasPublishing = publishing();
        mFrontCamera = frontCamera;
        // The view is only kept as a reference; unlike the SDK, which opens the camera and renders
        // its preview into the view, nothing is drawn here and frontCamera is just stored.
        mLocalView = view;
        announceVideo(wasPublishing);
    }

    public void stopLocalPreview() {
        boolean wasPublishing = publishing();
        mLocalView = null;
        announceVideo(wasPublishing);
    }

    public void startRemoteView(String userId, TXCloudVideoView view) {
        // Only records the view; the SDK would render this user's remote video into it, which
        // never happens here.
        mRemoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId) {
        mRemoteViews.remove(userId);
    }

    public void stopAllRemoteView() {
        mRemoteViews.clear();
    }

    public void setRemoteViewFillMode(String userId, int mode) {
        mRemoteFillModes.put(userId, mode);
    }

    public void setLocalViewMirror(int mirrorType) {
        mMirrorType = mirrorType;
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
        mVolumeInterval = intervalMs;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        // Stored and never read, unlike the SDK, where these settings configure the video encoder.
        mEncParam = param;
    }

    public TXBeautyManager getBeautyManager() {
        return mBeautyManager;
    }

    private boolean publishing() {
        return mParams != null && mRole == TRTCCloudDef.TRTCRoleAnchor && mLocalView != null;
    }

    /**
     * Tells the others in the room when this instance's video comes or goes.
     */
    private void announceVideo(boolean wasPublishing) {
        if (mParams != null && publishing() != wasPublishing) {
            for (TRTCCloud cloud : sRooms.get(mParams.roomId)) {
                if (cloud != this) {
                    notifyVideo(cloud, mParams.userId, !wasPublishing);
                }
            }
        }
    }

    private TRTCCloudDef.TRTCQuality quality() {
        TRTCCloudDef.TRTCQuality quality = new TRTCCloudDef.TRTCQuality();
        quality.userId = mParams.userId;
        quality.quality = QUALITY_EXCELLENT;
        return quality;
    }

    private static void notifyVideo(final TRTCCloud to, final String userId, final boolean available) {
        to.mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (to.mListener != null) {
                    to.mListener.onUserVideoAvailable(userId, available);
                }
            }
        });
    }
}
