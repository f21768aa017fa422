/*
 * Wraps the V2TIM IM SDK for a single live group. initialize sets up the SDK and logs in, and the
 * message and group listeners are registered only once login succeeds. Group, profile and send
 * calls go straight to the SDK, and each result comes back through Answer to a LiveIMCallback. The
 * group last created or joined is kept in mGroupId: it filters incoming group text and dismissal
 * events and is the target of every sent message. Those events reach a single IMMessageListener,
 * which can be swapped at any time; unInitialize undoes registration, login and SDK setup.
 */
package com.tencent.live.msg;

import android.content.Context;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

/**
 * IM工具类：登录、群组和群文本消息
 */
public class LiveIMMessage {
    private final Context mContext;
    /**
     * Becomes true only inside the login success callback and goes back to false in unInitialize.
     */
    private boolean mLoginSuccess = false;
    /**
     * Set before the SDK call completes, so it holds the id even when create or join fails;
     * quitGroup and destroyGroup leave it unchanged.
     */
    private String mGroupId;//创建或加入的群组
    /**
     * Only one listener is held; events that arrive while it is null are dropped.
     */
    private IMMessageListener mListener;

    public interface IMMessageListener {
        void onReceiveIMMsg(String data);

        void onGroupDestroyed();
    }

    private final V2TIMSimpleMsgListener mMsgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
            // Text from any group other than mGroupId is ignored, and before any create or join
            // nothing passes because mGroupId is null.
            if (mListener != null && groupID.equals(mGroupId)) {
                mListener.onReceiveIMMsg(text);
            }
        }
    };

    private final V2TIMGroupListener mGroupListener = new V2TIMGroupListener() {
        @Override
        public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
            // Dismissal is reported only for the remembered group, using the same filter as
            // incoming text.
            if (mListener != null && groupID.equals(mGroupId)) {
                mListener.onGroupDestroyed();
            }
        }
    };

    public LiveIMMessage(Context context) {
        mContext = context;
    }

    public void initialize(String userId, String userSig, int sdkAppId, final LiveIMCallback callback) {
        // The SDK is set up with a default config before login; initSDK must come first for the
        // login call to have an SDK instance to use.
        V2TIMManager.getInstance().initSDK(mContext, sdkAppId, new V2TIMSDKConfig());
        V2TIMManager.getInstance().login(userId, userSig, new Answer<Object>(callback) {
            @Override
            public void onSuccess() {
                // The flag and both listeners are set before super.onSuccess, so the caller's
                // onIMSuccess already sees getLoginSuccess() return true; if login fails, no
                // listener is added.
                mLoginSuccess = true;
                V2TIMManager.getInstance().addSimpleMsgListener(mMsgListener);
                V2TIMManager.getInstance().addGroupListener(mGroupListener);
                super.onSuccess();
            }
        });
    }

    public boolean getLoginSuccess() {
        return mLoginSuccess;
    }

    public void setSelfProfile(String nickName, LiveIMCallback callback) {
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        info.setNickname(nickName);
        V2TIMManager.getInstance().setSelfInfo(info, new Answer<Object>(callback));
    }

    public void createGroup(String groupId, String groupType, String groupName, LiveIMCallback callback) {
        mGroupId = groupId;
        // The SDK takes the group type first and then the id and name; the created id delivered to
        // onSuccess(T) is dropped by Answer.
        V2TIMManager.getInstance().createGroup(groupType, groupId, groupName, new Answer<String>(callback));
    }

    public void joinGroup(String groupId, LiveIMCallback callback) {
        mGroupId = groupId;
        // Joins with an empty request message.
        V2TIMManager.getInstance().joinGroup(groupId, "", new Answer<Object>(callback));
    }

    public void quitGroup(String groupId, LiveIMCallback callback) {
        V2TIMManager.getInstance().quitGroup(groupId, new Answer<Object>(callback));
    }

    public void destroyGroup(String groupId, LiveIMCallback callback) {
        V2TIMManager.getInstance().dismissGroup(groupId, new Answer<Object>(callback));
    }

    public void sendGroupTextMessage(String text, LiveIMCallback callback) {
        // Always targets mGroupId, the group last created or joined, with default priority.
        V2TIMManager.getInstance().sendGroupTextMessage(text, mGroupId, V2TIMMessage.V2TIM_PRIORITY_DEFAULT, new Answer<V2TIMMessage>(callback));
    }

    public void setIMMessageListener(IMMessageListener listener) {
        mListener = listener;
    }

    public void unInitialize() {
        V2TIMManager.getInstance().removeSimpleMsgListener(mMsgListener);
        V2TIMManager.getInstance().removeGroupListener(mGroupListener);
        // Logout passes a null callback, so its outcome is never reported.
        V2TIMManager.getInstance().logout(null);
        V2TIMManager.getInstance().unInitSDK();
        mLoginSuccess = false;
    }

    /**
     * 把SDK的回调转给LiveIMCallback，回调为null时不应答，错误码原样传递
     */
    private static class Answer<T> implements V2TIMCallback, V2TIMValueCallback<T> {
        /**
         * May be null, in which case both success and error are silently dropped.
         */
        private final LiveIMCallback mCallback;

        Answer(LiveIMCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess() {
            if (mCallback != null) {
                mCallback.onIMSuccess();
            }
        }

        @Override
        public void onSuccess(T t) {
            // Calls that return a value (a group id or a sent message) report plain success, so
            // callers never see the value.
            onSuccess();
        }

        @Override
        public void onError(int code, String desc) {
            if (mCallback != null) {
                mCallback.onIMError(code, desc);
            }
        }
    }
}
