/*
 * Holds the intent extra keys the live pages read their launch data from, plus fixed video
 * settings: frame rate, beauty style ids and bitrates.
 */
package com.tencent.live;

public class LiveConstant {
	public static final String key_liveRoomUuid = "uuid";//直播间主键
	public static final String key_flv = "flv";//播放直播流的地址
	public static final String key_liveTheme = "liveTheme";//直播主题
	public static final String key_needData = "needData";//老师端信息
	public static final String key_liveRootUrl = "liveRootUrl";//接口地址
	public static final String key_userSig = "userSig";//用户签名
	public static final String key_sdkAppId = "sdkAppId";//IM的appId
	public static final String key_photoUrl = "photoUrl";//图片地址
	public static final String key_appKey = "appKey";//appKey
	public static final String key_liveTimeTotal = "liveTimeTotal";//直播时长
	public static final String key_lianMai = "lianMai";//退出是否连麦
	/**
	 * Frame rate for video, applied as a plain number of frames per second.
	 */
	public static final int VIDEO_FPS = 15;//视频帧率
	public static final int BEAUTY_STYLE_SMOOTH = 0;		// 美颜风格：光滑
	public static final int BEAUTY_STYLE_NATURE = 1;		// 美颜风格：天然
	/**
	 * Each bitrate is tied to the resolution in its name, so LIVE_720_1280 gets 1500, dropping to
	 * 400 for 270 by 480.
	 */
	public static final int LIVE_720_1280_VIDEO_BITRATE = 1500;//视频码率
	public static final int LIVE_540_960_VIDEO_BITRATE = 1200;//视频码率
	public static final int LIVE_360_640_VIDEO_BITRATE = 900;//视频码率
	public static final int LIVE_270_480_VIDEO_BITRATE = 400;//视频码率
	/**
	 * Two real-time bitrates are kept, 550 and 800, the larger one named for the audience side.
	 */
	public static final int RTC_VIDEO_BITRATE = 550;//实时视频码率
	public static final int RTC_VIDEO_BITRATE_AUDIENCE = 800;//实时视频码率
}
