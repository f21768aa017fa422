/*
 * Shared base for the live pages: it sets up a full-screen window, the RTC engine and the IM
 * helper, creates or joins the IM group, sends group messages, and tears all of it down on exit.
 * Subclasses supply initView and enterRoom and must fill the value_ fields, value_entity above
 * all, before imEnterRoom or any message send runs. Exits go through exitRoom, whose success and
 * error callbacks both lead to exitRoomOther, which releases IM, player and RTC and only then
 * calls super.finish. finish is overridden so that, once uiLiveEndView exists, closing the page
 * runs this teardown instead of finishing at once.
 */
package com.tencent.live;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.live.msg.LiveIMCallback;
import com.tencent.live.msg.LiveIMMessage;
import com.tencent.live.msg.LiveMsgEntity;
import com.tencent.live.msg.LiveMsgListAdapter;
import com.tencent.live.msg.LiveSentMsgType;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播Base类，封装直播页面公用部分
 */
public abstract class LiveBaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected static final boolean mIsFrontCamera = true;//mIsFrontCamera=true表示正在采用前置摄像头，否则表示正在采用后置摄像头
    protected static final int REQ_PERMISSION_CODE = 0x1000;//权限代码
    protected int value_roleType;//角色类型
    protected int value_sdkAppId;//IM的appId
    protected String value_flv;//播放直播流的地址
    protected String value_liveTheme;//直播主题
    protected TXCloudVideoView uiAnchorVideoView;//显示主播或学生视频
    protected LiveSubVideoView uiAudienceVideoView;//显示观众或老师视频
    protected LiveSubVideoView uiShareVideoView;//共享屏幕视频
    protected LinearLayout uiCloseCameraView;//关闭摄像头或者共享屏幕布局
    protected CountDownTimer uiAddTimer = null;
    protected LiveNetView uiLiveNetView;//摄像头观众网络质量显示布局
    protected TextView uiWatchCountTextView;//观看人数View
    protected LiveEndView uiLiveEndView;//显示直播结束信息View
    protected ListView uiMsgListView;//消息列表，观众用
    protected TXLivePlayer uiLivePlayer;//观众端视频采用直播播放组件进行播放
    protected Button uiExitButton;//退出键

    protected String value_userSig;//用户的userSig
    protected LiveMsgEntity value_entity;//进入直播的用户实体

    protected LiveIMMessage liveIMMessage;//腾讯云IM工具类
    protected TRTCCloud trtcCloud;//腾讯云直播组件

    //消息列表 begin
    protected List<LiveMsgEntity> liveMsgList = new ArrayList<>();//群组消息
    protected LiveMsgListAdapter liveMsgListAdapter;
    //消息列表 end
    protected long value_liveTimeTotal;//直播时长
    protected int value_grantedCount = 0;//获取点赞数
    protected boolean value_lianMai = false;//是否连麦 默认否

    protected boolean value_isEnd = false;//是否退出

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this and the full-screen
        // flags come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏模式
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        LiveUtil.initSignalResMap();
        // exitRoomOther destroys this shared instance, so every new page gets a fresh engine here.
        trtcCloud = TRTCCloud.sharedInstance(getApplicationContext());
        if (liveIMMessage == null) {
            liveIMMessage = new LiveIMMessage(this);
        }
    }

    protected abstract void initView();

    protected abstract void enterRoom();

    /**
     * 获得分享频道的id
     */
    protected String shareUserId() {
        // Builds the screen-share stream id from the room id; for example room 42 gives share_42.
        return "share_" + value_entity.getRoomId();
    }

    /**
     * 退出群组
     */
    protected void exitRoom(final boolean isSendQuitGroupMsg) {
        // The anchor role is the one that creates the group in imEnterRoom, so on exit it destroys
        // the group instead of quitting. Success and error both end in exitRoomOther, so the page
        // always closes whatever the IM result.
        if (value_roleType == TRTCCloudDef.TRTCRoleAnchor) {
            liveIMMessage.destroyGroup(value_entity.getRoomId(), new LiveIMCallback() {
                @Override
                public void onIMSuccess() {
                    exitRoomOther();
                }

                @Override
                public void onIMError(int errorCode, String errorInfo) {
                    exitRoomOther();
                }
            });
        } else if (isSendQuitGroupMsg) {
            // The exit notice is sent while still a member, so the group gets it. Its own result
            // is ignored, and both branches go on to quit.
            //发送退出聊天室消息
            sendGroupTextMessage(LiveSentMsgType.IM_MEMBER_EXIT, "", new LiveIMCallback() {
                @Override
                public void onIMSuccess() {
                    exitRoom(false);
                }

                @Override
                public void onIMError(int errorCode, String errorInfo) {
                    exitRoom(false);
                }
            });
        } else {
            // Non-anchor path with no notice to send, also reached again from the exit-notice
            // callbacks above.
            liveIMMessage.quitGroup(value_entity.getRoomId(), new LiveIMCallback() {
                @Override
                public void onIMSuccess() {
                    exitRoomOther();
                }

                @Override
                public void onIMError(int errorCode, String errorInfo) {
                    // A failed quit unselects the exit button, the flag onClick uses to ignore
                    // repeat taps, and exitRoomOther still closes the page.
                    uiExitButton.setSelected(false);
                    exitRoomOther();
                }
            });
        }
    }

    /**
     * 进入群组
     */
    protected void imEnterRoom() {
        // Runs only while the helper is not logged in; once logged in this whole method, group
        // join included, does nothing.
        if (null != liveIMMessage && !liveIMMessage.getLoginSuccess()) {
            liveIMMessage.initialize(value_entity.getUserId(), value_userSig, value_sdkAppId, new LiveIMCallback() {
                @Override
                public void onIMSuccess() {
                    //设置自身的用户信息
                    liveIMMessage.setSelfProfile(value_entity.getUserId(), null);
                    //老师创建群组，学生加入群组
                    if (value_roleType == TRTCCloudDef.TRTCRoleAnchor) {
                        //老师创建直播组
                        liveIMMessage.createGroup(value_entity.getRoomId(), "AVChatRoom", value_liveTheme, new LiveIMCallback() {
                            // Only onIMError is overridden, so on success the anchor simply stays
                            // in the new group.
                            @Override
                            public void onIMError(int errorCode, String errorInfo) {
                                // Error 10025 is not treated as fatal and the anchor stays; any
                                // other create error leaves the room.
                                if (errorCode != 10025) {
                                    exitRoom(false);
                                }
                            }
                        });
                    } else {
                        //进入直播组
                        liveIMMessage.joinGroup(value_entity.getRoomId(), new LiveIMCallback() {
                            @Override
                            public void onIMSuccess() {
                                //发送加入聊天室消息
                                sendGroupTextMessage(LiveSentMsgType.IM_MEMBER_ENTER, "", new LiveIMCallback() {
                                    // If the enter notice cannot be sent, the member leaves the
                                    // room.
                                    @Override
                                    public void onIMError(int errorCode, String errorInfo) {
                                        exitRoom(false);
                                    }
                                });
                            }

                            @Override
                            public void onIMError(int errorCode, String errorInfo) {
                                // Only error 10010 shows the toast saying the live has ended;
                                // every join error then leaves the room.
                                if (errorCode == 10010) {
                                    Toast.makeText(getApplicationContext(), "直播已经结束。", Toast.LENGTH_SHORT).show();
                                }
                                exitRoom(false);
                            }
                        });
                    }
                }

                @Override
                public void onIMError(int errorCode, String errorInfo) {
                    // exitRoom(false) skips the exit notice and goes straight to destroying or
                    // quitting the group.
                    exitRoom(false);
                }
            });
        }
    }

    /**
     * 停止观看
     */
    protected void stopLivePlayer() {
        if (uiLivePlayer != null) {
            //停止播放
            uiLivePlayer.stopPlay(true);
            // Nulling the player makes a second call a no-op.
            uiLivePlayer = null;
        }
    }

    /**
     * 停止音视频
     */
    protected void stopTRTCCloud() {
        if (trtcCloud != null) {
            // Local capture and remote views are stopped before exitRoom leaves the RTC room.
            trtcCloud.stopLocalAudio();
            trtcCloud.stopLocalPreview();
            trtcCloud.stopAllRemoteView();
            trtcCloud.exitRoom();
        }
    }

    /**
     * 退出直播间
     */
    private void exitRoomOther() {
        if (liveIMMessage != null) {
            // The message listener is cleared before uninitializing so incoming messages no longer
            // reach this closing page; nulling the helper also makes a repeat call skip this
            // block.
            liveIMMessage.setIMMessageListener(null);
            liveIMMessage.unInitialize();//注销腾讯云
            liveIMMessage = null;
        }
        //退出直播播放器
        stopLivePlayer();
        //退出RTC
        stopTRTCCloud();
        // The listener is cleared so RTC events after exit no longer call into this activity; the
        // field is then dropped and the shared instance destroyed.
        if (trtcCloud != null) {
            trtcCloud.setListener(null);
        }
        trtcCloud = null;
        TRTCCloud.destroySharedInstance();
        //清除倒计时
        LiveUtil.cancelTimer(this);
        // super.finish is called directly because this class's own finish would start the exit
        // flow again.
        super.finish();
    }

    /**
     * 关闭
     */
    @Override
    public void finish() {
        // Before a subclass sets uiLiveEndView, finish behaves as usual. With the end view
        // showing, no exit notice is sent; otherwise the member exit notice goes out first.
        if (uiLiveEndView != null) {
            if (uiLiveEndView.getVisibility() == View.VISIBLE) {
                exitRoom(false);
            } else {
                exitRoom(true);
            }
        } else {
            super.finish();
        }
    }

    /**
     * 发送群消息
     *
     * @param type           消息类型
     * @param content        直播间消息
     * @param liveIMCallback SDK调用结果回调接口，文本消息时不使用
     */
    protected void sendGroupTextMessage(int type, String content, final LiveIMCallback liveIMCallback) {
        // Own messages are built with studentNum 0.
        final LiveMsgEntity entity = getMyselfTCChatEntity(type, content, 0);
        // isSkipCreate is true so nothing is listed before sending. A text message gets its own
        // callback that lists the entity only after a successful send, and the caller's callback
        // is then unused; any other type passes the caller's callback straight through.
        liveIMMessage.sendGroupTextMessage(handleTextMessage(entity, true), entity.getType() == LiveSentMsgType.IM_TEXT_TYPE ? new LiveIMCallback() {
            @Override
            public void onIMSuccess() {
                liveMsgList.add(entity);
                liveMsgListAdapter.notifyDataSetChanged();
            }
        } : liveIMCallback);
    }


    /**
     * 构造并显示消息
     *
     * @param entity       消息实体
     * @param isSkipCreate 是否跳过添加到消息列表
     * @return 字符串消息Json
     */
    protected String handleTextMessage(LiveMsgEntity entity, boolean isSkipCreate) {
        //标记是否为本人发送的消息
        entity.setIsMyself(entity.getSenderId().equals(value_entity.getPersonId() + ""));
        if ((!TextUtils.isEmpty(entity.getContent())) && (!isSkipCreate)) {//内容不为空且不跳过时添加到消息列表
            // Both this path and the sent-text callback above add to the same list and refresh the
            // adapter, which must already be set by the subclass.
            liveMsgList.add(entity);
            liveMsgListAdapter.notifyDataSetChanged();
        }
        return entity.toMsg();
    }

    /**
     * 构造自己发送的消息实体
     *
     * @param messageType    消息类型
     * @param messageContent 消息内容
     * @param studentNum     学生数
     */
    private LiveMsgEntity getMyselfTCChatEntity(int messageType, String messageContent, int studentNum) {
        final LiveMsgEntity entity = new LiveMsgEntity();
        entity.setType(messageType);
        entity.setRoleType(value_roleType);
        // senderId is personId as a decimal string, for example 7 becomes "7", the same form
        // handleTextMessage compares against to mark own messages.
        entity.setSenderId(value_entity.getPersonId() + "");
        entity.setSenderName(value_entity.getUserName());
        entity.setOrganName(value_entity.getOrganName());
        entity.setPostName(value_entity.getPostName());
        entity.setPersonId(value_entity.getPersonId());
        entity.setExistPhoto(value_entity.getExistPhoto());
        entity.setRoomId(value_entity.getRoomId());
        entity.setJoinTime(value_entity.getJoinTime());
        entity.setStudentNum(studentNum);

        // This replaces the postName set above with the position name, so the sent entity carries
        // positionName in both fields.
        entity.setPostName(value_entity.getPositionName());
        entity.setPositionName(value_entity.getPositionName());
        entity.setUserName(value_entity.getUserName());
        entity.setUserId(value_entity.getUserId());

        entity.setContent(messageContent);
        return entity;
    }


    /**
     * 获取禁言列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LiveAudienceActivity.key_RequestCode) {
            if (data != null) {
                String forbiddenWordsString = data.getStringExtra(LiveAudienceActivity.key_forbiddenWords);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The selected state acts as an exit-in-progress flag: the first tap selects the button
        // and starts exitRoom(true), and later taps are ignored until a failed quit clears it.
        if (v.getId() == R.id.bt_exit && !v.isSelected()) {
            v.setSelected(!v.isSelected());
            exitRoom(true);
        }
    }
}
