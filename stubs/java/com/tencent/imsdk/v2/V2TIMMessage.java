package com.tencent.imsdk.v2;

/**
 * Stand-in for the IM SDK class of this name (native code and a cloud service that cannot run here):
 * only the members that com.tencent.live.msg.LiveIMMessage calls. V2TIMManager does the work.
 */
public class V2TIMMessage {
    public static final int V2TIM_PRIORITY_DEFAULT = 0;
}
