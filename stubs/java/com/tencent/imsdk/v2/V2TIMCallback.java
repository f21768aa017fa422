package com.tencent.imsdk.v2;

/**
 * Stand-in for the IM SDK class of this name (native code and a cloud service that cannot run here):
 * only the members that com.tencent.live.msg.LiveIMMessage calls. V2TIMManager does the work.
 */
public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
