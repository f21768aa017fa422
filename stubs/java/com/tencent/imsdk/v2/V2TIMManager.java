/*
 * Everything lives in one in-process object, and no service is contacted. Login and group state
 * exist only for this process.
 */
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the IM SDK's V2TIMManager (native code and a cloud service that cannot run here), with
 * only the members that com.tencent.live.msg.LiveIMMessage calls. It keeps login, groups, owners and
 * members process-wide and answers with the service's codes (10010: no such or dismissed group, 10025:
 * the group is already the caller's). A member's text goes to the group's other members. The caller is
 * the user logged in last, so several pages of one process act as several phones; each listener belongs
 * to the user logged in when it was added.
 * Callbacks come on the main thread.
 */
public class V2TIMManager {
    private static final int ERR_SDK_NOT_INITIALIZED = 6013;
    private static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    private static final int ERR_INVALID_PARAMETERS = 6017;
    private static final int ERR_NO_PERMISSION = 10007;
    private static final int ERR_GROUP_NOT_FOUND = 10010;
    private static final int ERR_GROUP_ID_IN_USE = 10021;
    private static final int ERR_GROUP_ID_ALREADY_YOURS = 10025;
    private static final V2TIMManager instance = new V2TIMManager();

    private boolean initialized = false;
    private String loginUser;
    private int messageCount = 0;
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, Set<String>> members = new HashMap<>();
    private final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();
    private final Map<V2TIMSimpleMsgListener, String> msgListeners = new LinkedHashMap<>();
    private final Map<V2TIMGroupListener, String> groupListeners = new LinkedHashMap<>();

    public static V2TIMManager getInstance() {
        return instance;
    }

    /**
     * Only the app ID is checked here: the context and config are ignored, and any positive ID
     * succeeds.
     */
    public synchronized boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        initialized = sdkAppID > 0;
        return initialized;
    }

    public synchronized void unInitSDK() {
        initialized = false;
    }

    /**
     * Any non-empty userSig is accepted without verification, whereas the real service rejects a
     * signature that does not match the user.
     */
    public synchronized void login(String userID, String userSig, V2TIMCallback callback) {
        if (!initialized) {
            error(callback, ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
        } else if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(userSig)) {
            error(callback, ERR_INVALID_PARAMETERS, "userID or userSig is empty");
        } else {
            loginUser = userID;
            success(callback);
        }
    }

    public synchronized void logout(V2TIMCallback callback) {
        loginUser = null;
        success(callback);
    }

    public synchronized void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        if (checkLogin(callback)) {
            profiles.put(loginUser, info);
            success(callback);
        }
    }

    public synchronized void createGroup(String groupType, String groupID, String groupName, V2TIMValueCallback<String> callback) {
        if (!checkLogin(callback)) {
            return;
        }
        String owner = owners.get(groupID);
        if (loginUser.equals(owner)) {
            error(callback, ERR_GROUP_ID_ALREADY_YOURS, "group id has been used by you");
        } else if (owner != null) {
            error(callback, ERR_GROUP_ID_IN_USE, "group id has been used");
        } else {
            owners.put(groupID, loginUser);
            members.put(groupID, new HashSet<String>());
            members.get(groupID).add(loginUser);
            success(callback, groupID);
        }
    }

    public synchronized void joinGroup(String groupID, String message, V2TIMCallback callback) {
        if (checkGroup(groupID, callback)) {
            members.get(groupID).add(loginUser);
            success(callback);
        }
    }

    public synchronized void quitGroup(String groupID, V2TIMCallback callback) {
        if (checkMember(groupID, callback)) {
            members.get(groupID).remove(loginUser);
            success(callback);
        }
    }

    public synchronized void dismissGroup(final String groupID, V2TIMCallback callback) {
        if (!checkGroup(groupID, callback)) {
            return;
        }
        if (!loginUser.equals(owners.get(groupID))) {
            error(callback, ERR_NO_PERMISSION, "only the owner can dismiss the group");
            return;
        }
        Set<String> groupMembers = members.remove(groupID);
        owners.remove(groupID);
        for (Map.Entry<V2TIMGroupListener, String> entry : groupListeners.entrySet()) {
            if (groupMembers.contains(entry.getValue()) && !loginUser.equals(entry.getValue())) {
                final V2TIMGroupListener listener = entry.getKey();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // opUser is always null in this stub, whereas the real SDK reports who
                        // dismissed the group.
                        listener.onGroupDismissed(groupID, null);
                    }
                });
            }
        }
        success(callback);
    }

    /**
     * priority is ignored, and the message handed to the callback is empty.
     */
    public synchronized String sendGroupTextMessage(final String text, final String groupID, int priority, V2TIMValueCallback<V2TIMMessage> callback) {
        if (!checkMember(groupID, callback)) {
            return null;
        }
        final String msgID = "msg-" + (++messageCount);
        for (Map.Entry<V2TIMSimpleMsgListener, String> entry : msgListeners.entrySet()) {
            if (members.get(groupID).contains(entry.getValue()) && !loginUser.equals(entry.getValue())) {
                final V2TIMSimpleMsgListener listener = entry.getKey();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The sender is always null here, whereas the real SDK passes the sender's
                        // member info.
                        listener.onRecvGroupTextMessage(msgID, groupID, null, text);
                    }
                });
            }
        }
        success(callback, new V2TIMMessage());
        return msgID;
    }

    public synchronized void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.put(listener, loginUser);
    }

    public synchronized void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.remove(listener);
    }

    public synchronized void addGroupListener(V2TIMGroupListener listener) {
        groupListeners.put(listener, loginUser);
    }

    public synchronized void removeGroupListener(V2TIMGroupListener listener) {
        groupListeners.remove(listener);
    }

    private boolean checkLogin(Object callback) {
        if (!initialized) {
            error(callback, ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
            return false;
        } else if (loginUser == null) {
            error(callback, ERR_SDK_NOT_LOGGED_IN, "not logged in");
            return false;
        }
        return true;
    }

    private boolean checkGroup(String groupID, Object callback) {
        if (!checkLogin(callback)) {
            return false;
        } else if (!members.containsKey(groupID)) {
            error(callback, ERR_GROUP_NOT_FOUND, "group not found or dismissed");
            return false;
        }
        return true;
    }

    private boolean checkMember(String groupID, Object callback) {
        if (!checkGroup(groupID, callback)) {
            return false;
        } else if (!members.get(groupID).contains(loginUser)) {
            error(callback, ERR_NO_PERMISSION, "not a member of the group");
            return false;
        }
        return true;
    }

    private static void success(final V2TIMCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    private static <T> void success(final V2TIMValueCallback<T> callback, final T value) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(value);
                }
            }
        });
    }

    private static void error(final Object callback, final int code, final String desc) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callback instanceof V2TIMCallback) {
                    ((V2TIMCallback) callback).onError(code, desc);
                } else if (callback instanceof V2TIMValueCallback) {
                    ((V2TIMValueCallback<?>) callback).onError(code, desc);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
