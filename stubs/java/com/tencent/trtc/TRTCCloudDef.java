package com.tencent.trtc;

/**
 * Stand-in for the RTC SDK's TRTCCloudDef (a native SDK driving a camera, a renderer and a cloud
 * service): only the constants and parameter classes that com.tencent.live calls, with the SDK's values.
 */
public class TRTCCloudDef {
    public static final int TRTCRoleAnchor = 20;
    public static final int TRTCRoleAudience = 21;
    public static final int TRTC_APP_SCENE_LIVE = 1;
    public static final int TRTC_VIDEO_RENDER_MODE_FILL = 0;
    public static final int TRTC_VIDEO_RENDER_MODE_FIT = 1;
    public static final int TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE = 0;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public int role = TRTCRoleAnchor;
    }

    public static class TRTCVideoEncParam {
        public int videoResolution;
        public int videoResolutionMode;
        public int videoFps;
        public int videoBitrate;
    }

    /**
     * quality: 1 is the best, 6 is down.
     */
    public static class TRTCQuality {
        public String userId;
        public int quality;
    }

    /**
     * volume: 0 to 100.
     */
    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }
}
