/*
 * Receives the outcome of one IM call: success, or the SDK error code with its description.
 */
package com.tencent.live.msg;

/**
 * IM调用结果回调，调用方只需重写关心的那一个
 */
public abstract class LiveIMCallback {

    public void onIMSuccess() {
    }

    public void onIMError(int errorCode, String errorInfo) {
    }
}
