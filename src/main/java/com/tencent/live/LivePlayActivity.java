/*
 * Runs the audience side of a live class: it plays the anchor's FLV stream and, once the anchor
 * lets the viewer speak, switches to a TRTC room where the viewer publishes camera and microphone.
 * Start-up is ordered: onCreate checks runtime permissions, then onInitCreate binds views,
 * installs listeners and calls enterRoom, whose worker thread reads the launch JSON and asks the
 * server for the room state before the main-thread handler starts playback. Group IM messages
 * arrive in onReceiveIMMsg and drive sign-in, hand-raising, muting, kicking and the link-mic
 * hand-off. The selected state of the buttons is the shared state that these handlers read, and
 * value_isEnd and value_isStartLive decide how onPlayEvent reacts to playback events.
 */
package com.tencent.live;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.live.msg.LiveIMMessage;
import com.tencent.live.msg.LiveMsgEntity;
import com.tencent.live.msg.LiveMsgListAdapter;
import com.tencent.live.msg.LiveSentMsgType;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles view clicks, text from the input dialog, group IM messages and FLV player events, and
 * relies on fields and helpers of LiveBaseActivity such as trtcCloud, uiLivePlayer, value_entity
 * and value_flv.
 */
public class LivePlayActivity extends LiveBaseActivity implements View.OnClickListener, LiveInputTextMsgDialog.OnTextSendListener, LiveIMMessage.IMMessageListener, ITXLivePlayListener {
    /**
     * Created once in initView and reused by showInputMsgDialog; the text it sends comes back
     * through sendMsg.
     */
    private LiveInputTextMsgDialog uiInputTextMsgDialog;
    /**
     * Selection doubles as state: uiLinkMicButton selected means the viewer is currently linked on
     * the mic, uiSignInButton selected means already signed in, and uiHandButton selected means
     * the hand is raised.
     */
    private Button uiLinkMicButton, uiSignInButton, uiHandButton, uiBarrageButton;
    private LiveSignInView uiLiveSignInView;
    /**
     * Playback retry timer; it is null while no retry is pending, and cancelPlayerCountDownTimer
     * resets it to null.
     */
    private CountDownTimer uiPlayerCountDownTimer = null;

    /**
     * value_isUploadImage says whether sign-in needs a photo, value_isAllMute keeps the last
     * comment-mute state so it can be restored when the barrage is shown again, and
     * value_isStartLive becomes true on the first student-count message.
     */
    private boolean value_isUploadImage = false, value_isAllMute = false, value_isStartLive = false;
    /**
     * Request code for the camera capture, matched in onActivityResult.
     */
    private static final int RC_CHOOSE_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialisation runs here only when every permission is already held; otherwise
        // onRequestPermissionsResult runs it after the user answers.
        if (checkPermission()) {
            onInitCreate();
        }
    }

    /**
     * The order matters: a stale retry timer is cancelled, views are bound, listeners that use
     * those views are installed, and only then does enterRoom start the network work.
     */
    private void onInitCreate() {
        cancelPlayerCountDownTimer();
        this.initView();
        setUIListener();
        this.enterRoom();
    }

    /**
     * Below API 23 permissions are granted at install time. Otherwise the four missing permissions
     * are collected and requested together in one dialog, and false tells onCreate to wait for the
     * result.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissions.size() != 0) {
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(
                            new String[0]),
                    REQ_PERMISSION_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSION_CODE) {
            // Counts the granted entries; for example, if three permissions were requested and two
            // were granted, 2 differs from 3 and the activity finishes with a toast.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    value_grantedCount++;
                }
            }
            if (value_grantedCount == permissions.length) {
                onInitCreate();
            } else {
                Toast.makeText(LivePlayActivity.this, "没有允许需要的权限，加入直播失败", Toast.LENGTH_SHORT).show();
                this.finish();
            }
            // The counter is reset so that a later permission result counts from zero.
            value_grantedCount = 0;
        }
    }

    /**
     * Binds the shared video views and the message list, and routes the exit, mic, sign-in, hand
     * and barrage buttons to onClick.
     */
    @Override
    protected void initView() {
        uiAnchorVideoView = findViewById(R.id.live_cloud_view_anchor);
        uiCloseCameraView = findViewById(R.id.ll_big_preview_default);
        uiAudienceVideoView = findViewById(R.id.live_cloud_view_audience);
        uiShareVideoView = findViewById(R.id.live_cloud_view_share);
        // The share view starts with its anchor label hidden, and audienceScreenSharingUI hides it
        // again whenever sharing stops.
        uiShareVideoView.setAnchorVisibilityGone();
        uiWatchCountTextView = findViewById(R.id.live_watch_count);
        uiMsgListView = findViewById(R.id.live_im_listView);

        uiExitButton = findViewById(R.id.bt_exit);
        uiExitButton.setOnClickListener(this);
        uiLinkMicButton = findViewById(R.id.bt_linkMic);
        uiLinkMicButton.setOnClickListener(this);
        uiLiveSignInView = findViewById(R.id.lsiv_signin);
        uiSignInButton = findViewById(R.id.bt_signIn);
        uiSignInButton.setOnClickListener(this);
        uiHandButton = findViewById(R.id.bt_hand);
        uiHandButton.setOnClickListener(this);

        uiLiveNetView = findViewById(R.id.lnv_net);
        uiLiveEndView = findViewById(R.id.lev_end);

        uiBarrageButton = findViewById(R.id.bt_barrage);
        uiBarrageButton.setOnClickListener(this);

        uiInputTextMsgDialog = new LiveInputTextMsgDialog(this, R.style.InputDialog);
        uiInputTextMsgDialog.setOnTextSendListener(this);

    }

    /**
     * Must run after initView, because it attaches the adapter to uiMsgListView and listeners to
     * the sub-views bound there.
     */
    private void setUIListener() {
        trtcCloud.setListener(new TRTCCloudImplListener());
        liveIMMessage.setIMMessageListener(this);
        liveMsgListAdapter = new LiveMsgListAdapter(this, uiMsgListView, liveMsgList);
        uiMsgListView.setAdapter(liveMsgListAdapter);
        // The audience sub-view shows the viewer's own camera while linked, and its buttons start
        // and stop local capture.
        uiAudienceVideoView.setLiveSubViewListener(new LiveSubVideoView.LiveSubViewListener() {
            @Override
            public void onMuteRemoteAudioClicked(View view) {
                // A selected button means the stream is muted: clicking an unselected button stops
                // it, clicking a selected one restarts it, and the selection then flips.
                boolean mute = view.isSelected();
                if (!mute) {
                    trtcCloud.stopLocalAudio();
                    view.setBackground(getResources().getDrawable(R.mipmap.subview_sound_mute));
                } else {
                    trtcCloud.startLocalAudio();
                    view.setBackground(getResources().getDrawable(R.mipmap.subview_sound_unmute));
                }
                view.setSelected(!mute);
            }

            @Override
            public void onMuteRemoteVideoClicked(View view) {
                boolean mute = view.isSelected();
                // When the camera stops, the camera-off overlay shows the viewer's photo from the
                // person id in value_entity.
                if (!mute) {
                    trtcCloud.stopLocalPreview();
                    uiAudienceVideoView.getCloseCameraView().setVisibility(View.VISIBLE);
                    uiAudienceVideoView.setMuteImage(LiveNetUtil.getPersonPhotoUrl(value_entity.getPersonId()), value_entity.getExistPhoto());
                    view.setBackground(getResources().getDrawable(R.mipmap.subview_video_mute));
                } else {
                    trtcCloud.startLocalPreview(true, uiAudienceVideoView.getVideoView());
                    uiAudienceVideoView.getCloseCameraView().setVisibility(View.GONE);
                    view.setBackground(getResources().getDrawable(R.mipmap.subview_video_unmute));
                }
                view.setSelected(!mute);
            }

            @Override
            public void onCloseSubView(View view) {
                closeLinkMic();
            }
        });
        uiLiveSignInView.setSignInViewListener(new LiveSignInView.LiveSignInViewListener() {
            @Override
            public void onSignIn(View view) {
                // A photo is required only when the sign-in asks for an upload, the viewer is not
                // linked on the mic and no image has been captured yet.
                if (uiLiveSignInView.isUploadImage() && !uiLinkMicButton.isSelected() && null == uiLiveSignInView.getImageBase64()) {
                    Toast.makeText(LivePlayActivity.this, "需要上传照片", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This handler is created on the UI thread, so handleMessage updates views there
                // once the worker thread reports success.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // After a successful sign-in the group is told, the panel is hidden and
                        // cleared, and the button turns selected so onClick no longer reopens the
                        // panel.
                        LivePlayActivity.this.sendGroupTextMessage(LiveSentMsgType.TYPE_CLICK_SIGN, "", null);
                        uiLiveSignInView.setVisibility(View.GONE);
                        uiLiveSignInView.cleanImage();
                        uiSignInButton.setBackground(getResources().getDrawable(R.mipmap.signin_on));
                        uiSignInButton.setSelected(!uiSignInButton.isSelected());
                    }
                };
                // The server call runs off the main thread. A success posts an empty Message to
                // the handler; a failure or a null response only shows a toast.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResponseData data = LiveNetUtil.handleLtLiveClassSign(value_entity.getPersonId(), uiLinkMicButton.isSelected(), uiLiveSignInView.getImageBase64());
                        if (null != data) {
                            if (data.getStatus() == ResponseData.STATUS_SUCCESS) {
                                handler.sendMessage(new Message());
                            } else {
                                LiveUtil.makeTextSubThread(LivePlayActivity.this, data.getMessage(), Toast.LENGTH_SHORT);
                            }
                        } else {
                            LiveUtil.makeTextSubThread(LivePlayActivity.this, "签到失败，请稍后再试。", Toast.LENGTH_SHORT);
                        }
                    }
                }).start();

            }

            @Override
            public void onUploadImage(View view) {
                takePictures();
            }
        });
        uiLiveEndView.setLiveEndViewListener(new LiveEndView.LiveEndViewListener() {
            @Override
            public void onBack(View v) {
                finish();
            }
        });
    }

    /**
     * The result comes back to onActivityResult under RC_CHOOSE_PHOTO.
     */
    private void takePictures() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        startActivityForResult(cameraIntent, RC_CHOOSE_PHOTO);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled captures are ignored.
        if (requestCode != RC_CHOOSE_PHOTO || resultCode != RESULT_OK)
            return;
        // Without an output URI, ACTION_IMAGE_CAPTURE returns a small thumbnail Bitmap in the
        // "data" extra, and that thumbnail is what the sign-in view receives.
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        uiLiveSignInView.setImage(bitmap, null, null);
    }

    /**
     * Calling this more than once does no harm, and setting the field to null lets onPlayEvent
     * create a fresh timer on the next -2301 event.
     */
    private void cancelPlayerCountDownTimer() {
        if (null != uiPlayerCountDownTimer) {
            uiPlayerCountDownTimer.cancel();
            uiPlayerCountDownTimer = null;
        }
    }

    @Override
    public void onPlayEvent(int event, Bundle bundle) {
        // Once value_isEnd is set (the group was destroyed or the mic link lost the network),
        // event 2103 shows the end view, stops retries and stops the player.
        if (value_isEnd) {
            if (event == 2103) {
                uiLiveEndView.start(this);
                cancelPlayerCountDownTimer();
                stopLivePlayer();
                return;
            }
        } else {
            // Before the end, a 2103 event that arrives before any student-count message makes the
            // activity finish with a toast.
            if (!value_isStartLive && event == 2103) {
                Toast.makeText(this, "主播未正常开播", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        // Event 2009 clears any pending retry and the network notice, then joins the IM room
        // through imEnterRoom.
        if (event == 2009) {
            cancelPlayerCountDownTimer();
            uiLiveNetView.close();
            imEnterRoom();

        } else if (event == -2301) {
            // network disconnected: keep retrying playback every 5 seconds
            uiLiveNetView.show();
            if (null == uiPlayerCountDownTimer) {
                // The countdown runs for 5 seconds with an unused 1-second tick. onFinish pauses
                // the player, restarts value_flv and restarts this same timer, so retries repeat
                // every 5 seconds until event 2009 or finish cancels it.
                uiPlayerCountDownTimer = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        uiLiveNetView.show();
                        uiLivePlayer.pause();
                        uiLivePlayer.startPlay(value_flv, TXLivePlayer.PLAY_TYPE_LIVE_FLV);
                        uiPlayerCountDownTimer.cancel();
                        uiPlayerCountDownTimer.start();
                    }
                };
                uiPlayerCountDownTimer.start();

            }
        }
    }

    /**
     * NET_SPEED is read through toString so any numeric Bundle type works. A speed of 0 selects
     * the signalResMap entry for key 6, and any other speed selects key 1.
     */
    @Override
    public void onNetStatus(Bundle bundle) {
        ImageView uiWifiImageView = findViewById(R.id.live_wifi_view);
        if (Integer.valueOf(bundle.get("NET_SPEED").toString()) == 0) {
            uiWifiImageView.setImageResource(LiveUtil.signalResMap.get(6));
        } else {
            uiWifiImageView.setImageResource(LiveUtil.signalResMap.get(1));
        }
    }

    /**
     * Stops the retry timer on every exit path, including finish calls made from listeners and
     * worker threads.
     */
    @Override
    public void finish() {
        cancelPlayerCountDownTimer();
        super.finish();
    }

    /**
     * true leaves the TRTC room and plays value_flv through one player that is created on first
     * use and bound to the anchor view, and a non-zero startPlay result exits the room. false
     * pauses that player and enters the TRTC room, so it expects an earlier startPlaying(true) to
     * have created the player.
     */
    private void startPlaying(boolean isPlay) {
        if (isPlay) {
            stopTRTCCloud();
            if (null == uiLivePlayer) {
                uiLivePlayer = new TXLivePlayer(this);
                uiLivePlayer.setPlayListener(this);
                uiLivePlayer.setPlayerView(uiAnchorVideoView);
                uiLivePlayer.setRenderMode(1);
            }
            if (uiLivePlayer.startPlay(value_flv, TXLivePlayer.PLAY_TYPE_LIVE_FLV) != 0) {
                exitRoom(false);
            }
        } else {
            uiLivePlayer.pause();
            TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
            trtcParams.sdkAppId = value_sdkAppId;
            trtcParams.userId = value_entity.getUserId();
            // The room id is parsed as a decimal int, so a non-numeric id throws
            // NumberFormatException.
            trtcParams.roomId = Integer.parseInt(value_entity.getRoomId());
            trtcParams.userSig = value_userSig;
            // enterRoom sets value_roleType to audience, and openCloseLinkMicBtn later switches
            // the role to anchor.
            trtcParams.role = value_roleType;
            trtcCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
        }
    }

    /**
     * A worker thread reads the launch JSON into LiveNetUtil statics and fields, then asks the
     * server for the room's sign-in and mute state. Only a successful reply reaches the handler,
     * which starts playback. A failed reply shows its message without finishing, and a null reply
     * finishes the activity.
     */
    @Override
    protected void enterRoom() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LiveUtil.startTimer(LivePlayActivity.this, uiAddTimer);
                LiveUtil.updateLiveTheme(LivePlayActivity.this);

                boolean isNeedPicture = msg.getData().getBoolean("isNeedPicture");
                boolean isSign = msg.getData().getBoolean("isSign");
                boolean isAllMute = msg.getData().getBoolean("isAllMute");
                boolean isAllSpeak = msg.getData().getBoolean("isAllSpeak");
                value_isAllMute = isAllMute;
                // Comment input and the link-mic button follow the room-wide flags before playback
                // starts.
                isNoMute(value_isAllMute);
                isNoSpeak(isAllSpeak);
                // The photo requirement is only taken from the server reply when a sign-in is
                // already running.
                if (isSign) {
                    value_isUploadImage = isNeedPicture;
                    uiSignInButton.setVisibility(View.VISIBLE);
                }

                LivePlayActivity.this.startPlaying(true);

            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                String needData = LivePlayActivity.this.getIntent().getStringExtra(LiveConstant.key_needData);
                Gson gson = new Gson();
                // Gson parses a raw Map, so JSON numbers come back as Double. Every key read below
                // must be present, or its toString call throws.
                Map resultMap = gson.fromJson(needData, Map.class);
                if (null != resultMap) {
                    value_roleType = TRTCCloudDef.TRTCRoleAudience;
                    LiveNetUtil.appKey = resultMap.get(LiveConstant.key_appKey).toString();
                    LiveNetUtil.liveRootUrl = resultMap.get(LiveConstant.key_liveRootUrl).toString();
                    LiveNetUtil.liveRoomUuid = resultMap.get(LiveConstant.key_liveRoomUuid).toString();
                    LiveNetUtil.photoUrl = resultMap.get(LiveConstant.key_photoUrl).toString();

                    value_lianMai = Boolean.valueOf(resultMap.get(LiveConstant.key_lianMai).toString());
                    value_sdkAppId = Integer.valueOf(resultMap.get(LiveConstant.key_sdkAppId).toString());
                    value_liveTheme = resultMap.get(LiveConstant.key_liveTheme).toString();
                    value_userSig = resultMap.get(LiveConstant.key_userSig).toString();
                    // key_liveTimeTotal must be a JSON number; for example, 3600 arrives as 3600.0
                    // and becomes 3600L.
                    value_liveTimeTotal = ((Double) resultMap.get(LiveConstant.key_liveTimeTotal)).longValue();
                    value_flv = resultMap.get(LiveConstant.key_flv).toString();

                    // The same JSON also holds the viewer's person id, user id and room id, which
                    // later handlers compare against.
                    value_entity = LiveMsgEntity.fromJson(needData);
                }
                ResponseData<Map> resultData = LiveNetUtil.queryOneLtLiveRoomIsSigning(value_entity.getPersonId());
                if (null != resultData) {
                    if (resultData.getStatus() == ResponseData.STATUS_SUCCESS) {
                        Map map = resultData.getData();
                        // Values are read through toString and then Boolean.valueOf, so true and
                        // "true" (in any letter case) mean true and anything else means false.
                        boolean isSign = Boolean.valueOf(map.get("isSign").toString());
                        boolean isNeedPicture = Boolean.valueOf(map.get("isNeedPicture").toString());
                        boolean isAllMute = Boolean.valueOf(map.get("isAllMute").toString());
                        boolean isAllSpeak = Boolean.valueOf(map.get("isAllSpeak").toString());
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putBoolean("isSign", isSign);
                        b.putBoolean("isNeedPicture", isNeedPicture);
                        b.putBoolean("isAllMute", isAllMute);
                        b.putBoolean("isAllSpeak", isAllSpeak);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } else {
                        LiveUtil.makeTextSubThread(LivePlayActivity.this, resultData.getMessage(), Toast.LENGTH_SHORT);
                    }
                } else {
                    LiveUtil.makeTextSubThread(LivePlayActivity.this, "观看直播失败，请稍后再看。", Toast.LENGTH_SHORT);
                    finish();
                }

            }
        }).start();
    }

    /**
     * Surrounding blanks are trimmed and blank text is dropped; for example, "  hi " is sent as
     * "hi", while "   " or null sends nothing.
     */
    @Override
    public void sendMsg(String text) {
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
        }
        if (!TextUtils.isEmpty(text)) {
            LivePlayActivity.this.sendGroupTextMessage(LiveSentMsgType.IM_TEXT_TYPE, text, null);
        }

    }

    /**
     * The dialog spans the full display width and opens with the soft keyboard visible.
     */
    private void showInputMsgDialog() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = uiInputTextMsgDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        uiInputTextMsgDialog.getWindow().setAttributes(lp);
        uiInputTextMsgDialog.setCancelable(true);
        uiInputTextMsgDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        uiInputTextMsgDialog.show();
    }

    private void onClickHand() {
        // Acts only while the hand is not raised. The button stays selected until handBtnUi resets
        // it on a TYPE_LUNCH_HAND or TYPE_CLOSE_HAND message.
        if (!uiHandButton.isSelected()) {
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LivePlayActivity.this.sendGroupTextMessage(LiveSentMsgType.TYPE_CLICK_HAND, "", null);
                    uiHandButton.setBackground(getResources().getDrawable(R.mipmap.hand_on));
                    uiHandButton.setSelected(!uiHandButton.isSelected());
                }
            };
            // The server records the raised hand first; the group message and the button change
            // follow only after success.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ResponseData data = LiveNetUtil.handleLtLiveClassHandUp(LivePlayActivity.this.value_entity.getPersonId());
                    if (null != data) {
                        if (data.getStatus() == ResponseData.STATUS_SUCCESS) {
                            handler.sendMessage(new Message());
                        } else {
                            LiveUtil.makeTextSubThread(LivePlayActivity.this, data.getMessage(), Toast.LENGTH_SHORT);
                        }
                    } else {
                        LiveUtil.makeTextSubThread(LivePlayActivity.this, "举手失败，请稍后再试。", Toast.LENGTH_SHORT);
                    }
                }
            }).start();

        }
    }

    private void onClickBarrage() {
        // Hiding the list also hides the input through isNoMute(true). Showing it restores the
        // input from value_isAllMute, so a mute that arrived while the list was hidden still
        // applies.
        if (uiBarrageButton.isSelected()) {
            uiBarrageButton.setBackground(getResources().getDrawable(R.mipmap.barrage_off));
            uiMsgListView.setVisibility(View.GONE);
            isNoMute(true);
        } else {
            uiBarrageButton.setBackground(getResources().getDrawable(R.mipmap.barrage_on));
            uiMsgListView.setVisibility(View.VISIBLE);
            isNoMute(value_isAllMute);
        }
        uiBarrageButton.setSelected(!uiBarrageButton.isSelected());
    }

    /**
     * Tells the group that speaking ended, then drops back to FLV playback.
     */
    private void closeLinkMic() {
        LivePlayActivity.this.sendGroupTextMessage(LiveSentMsgType.TYPE_STUDENT_CLOSE, "结束发言", null);
        openCloseLinkMicBtn(true);
    }

    /**
     * The parameter goes straight to startPlaying, so true returns to FLV and false joins TRTC,
     * while the link state always flips. Callers pair them: true while linked, false while not.
     * For example, when linked, true plays FLV, requests mixStream(false), stops local capture and
     * leaves the button unselected.
     */
    private void openCloseLinkMicBtn(boolean isAnchor) {
        // The old selection is read before anything changes, because it decides which branch runs
        // and the mix state that is requested.
        boolean isLinkMic = uiLinkMicButton.isSelected();
        startPlaying(isAnchor);
        mixStream(!isLinkMic);
        if (isLinkMic) {
            uiAudienceVideoView.setVisibility(View.GONE);
            trtcCloud.switchRole(TRTCCloudDef.TRTCRoleAudience);
            trtcCloud.stopLocalAudio();
            trtcCloud.stopLocalPreview();
            uiLinkMicButton.setBackgroundResource(R.mipmap.linkmic_off);
            // The remote share view is stopped only while it is on screen.
            if (uiShareVideoView.getVisibility() == View.VISIBLE) {
                trtcCloud.stopRemoteView(shareUserId());
            }
            uiShareVideoView.getCloseCameraView().setVisibility(View.GONE);
            uiShareVideoView.setVisibility(View.GONE);
            uiShareVideoView.setAnchorVisibilityGone();
            uiCloseCameraView.setVisibility(View.GONE);
        } else {
            // Beauty settings are applied before local preview starts, so the first frames already
            // use them.
            if (null != this.trtcCloud) {
                TXBeautyManager manager = this.trtcCloud.getBeautyManager();
                if (null != manager) {
                    manager.setBeautyStyle(TXBeautyManager.BEAUTY_STYLE_SMOOTH);
                    manager.setBeautyLevel(5.0f);
                    manager.setWhitenessLevel(1.0f);
                }
            }
            uiAudienceVideoView.setVisibility(View.VISIBLE);
            trtcCloud.switchRole(TRTCCloudDef.TRTCRoleAnchor);
            trtcCloud.startLocalAudio();
            trtcCloud.setLocalViewMirror(2);
            // Reports volumes every 100 ms to onUserVoiceVolume, which drives the speaking
            // indicator.
            trtcCloud.enableAudioVolumeEvaluation(100);
            // Encoder settings must be in place before startLocalPreview begins capture.
            setVideoConfig();
            trtcCloud.startLocalPreview(true, uiAudienceVideoView.getVideoView());
            uiLinkMicButton.setBackgroundResource(R.mipmap.linkmic_on);
        }
        uiLinkMicButton.setSelected(!isLinkMic);
    }

    /**
     * When already linked, the mic button ends the link at once. Otherwise a confirmed dialog only
     * sends a request, and the link starts when the anchor answers with TYPE_LEADER_AGREE and the
     * viewer accepts in audienceApplyMic.
     */
    private void onClickLinkMic() {
        if (uiLinkMicButton.isSelected()) {
            closeLinkMic();
        } else {
            LiveUtil.alertDialogFun(LivePlayActivity.this, "申请发言", "将向主播发送发言申请，对方同意后你可以进行发言", null, "申请发言", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LivePlayActivity.this.sendGroupTextMessage(LiveSentMsgType.TYPE_PERSON_CALL, "申请发言", null);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its clicks first; the ids below are this screen's own.
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.bt_linkMic) {
            onClickLinkMic();
        } else if (viewId == R.id.tv_messageInput) {
            showInputMsgDialog();
        } else if (viewId == R.id.bt_signIn) {
            // The panel opens only before signing in, and its photo section shows only when a
            // photo is required and the viewer is not linked.
            if (!uiSignInButton.isSelected()) {
                uiLiveSignInView.setVisibility(View.VISIBLE);
                uiLiveSignInView.setUploadImageVisibility(value_isUploadImage && !uiLinkMicButton.isSelected());
            }
        } else if (viewId == R.id.bt_barrage) {
            onClickBarrage();
        } else if (viewId == R.id.bt_hand) {
            onClickHand();
        }
    }

    /**
     * The anchor's camera is addressed by the room id. When sharing starts, the share stream fills
     * the large anchor view in FIT mode and the anchor camera moves to the small share view in
     * FILL mode, with the camera-off overlay moving along. When sharing stops, the layout is
     * reversed.
     */
    private void audienceScreenSharingUI(String id, boolean isVisible) {
        if (isVisible) {
            trtcCloud.setRemoteViewFillMode(id, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
            trtcCloud.setRemoteViewFillMode(value_entity.getRoomId(), TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
            uiShareVideoView.getCloseCameraView().setVisibility(uiCloseCameraView.getVisibility());
            uiCloseCameraView.setVisibility(View.GONE);
            trtcCloud.startRemoteView(id, uiAnchorVideoView);
            trtcCloud.startRemoteView(value_entity.getRoomId(), uiShareVideoView.getVideoView());
            uiShareVideoView.setVisibility(View.VISIBLE);
        } else {
            trtcCloud.setRemoteViewFillMode(id, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
            trtcCloud.setRemoteViewFillMode(value_entity.getRoomId(), TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
            trtcCloud.stopRemoteView(id);
            uiCloseCameraView.setVisibility(uiShareVideoView.getCloseCameraView().getVisibility());
            uiShareVideoView.getCloseCameraView().setVisibility(View.GONE);
            trtcCloud.startRemoteView(value_entity.getRoomId(), uiAnchorVideoView);
            uiShareVideoView.setVisibility(View.GONE);
            uiShareVideoView.setAnchorVisibilityGone();
        }
    }

    /**
     * Shows the anchor camera in whichever view currently holds it: the share view during screen
     * sharing, otherwise the main anchor view. When the camera goes away, the matching camera-off
     * overlay is shown instead.
     */
    private void audienceLinkMicUI(String id, boolean isVisible) {
        if (isVisible) {
            if (uiShareVideoView.getVisibility() == View.VISIBLE) {
                trtcCloud.startRemoteView(id, uiShareVideoView.getVideoView());
                uiShareVideoView.getCloseCameraView().setVisibility(View.GONE);
            } else {
                trtcCloud.setRemoteViewFillMode(id, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
                trtcCloud.startRemoteView(id, uiAnchorVideoView);
                uiCloseCameraView.setVisibility(View.GONE);
            }
        } else {
            if (uiShareVideoView.getVisibility() == View.VISIBLE) {
                uiShareVideoView.getCloseCameraView().setVisibility(View.VISIBLE);
            } else {
                uiCloseCameraView.setVisibility(View.VISIBLE);
            }
            trtcCloud.stopRemoteView(id);
        }
    }

    /**
     * isSelf picks the title: true answers the viewer's own request, false is the anchor's
     * invitation. Refusing only notifies the group, while accepting notifies it and switches to
     * TRTC as anchor.
     */
    private void audienceApplyMic(boolean isSelf) {
        LiveUtil.alertDialogFun(LivePlayActivity.this, isSelf ? "主播通过了你的发言申请" : "主播邀请你发言",
                "发言时开启我的视频",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LivePlayActivity.this.sendGroupTextMessage(LiveSentMsgType.TYPE_PERSON_REFUSE, "拒绝发言", null);
                    }
                }, "开始发言",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LivePlayActivity.this.sendGroupTextMessage(LiveSentMsgType.TYPE_PERSON_AGREE, "连麦成功", null);
                        openCloseLinkMicBtn(false);
                    }
                });
    }

    /**
     * Both states reset the button to not signed in, so each new round needs a fresh sign-in.
     * Closing also hides the panel and its photo section.
     */
    private void signInBtnUi(boolean isLunch) {
        if (isLunch) {
            uiSignInButton.setVisibility(View.VISIBLE);
        } else {
            uiSignInButton.setVisibility(View.GONE);
            uiLiveSignInView.setVisibility(View.GONE);
            uiLiveSignInView.setUploadImageVisibility(false);
        }
        uiSignInButton.setBackground(getResources().getDrawable(R.mipmap.signin_off));
        uiSignInButton.setSelected(false);
    }

    /**
     * Each launch or close of hand-raising resets the button, so a new round allows raising the
     * hand again.
     */
    private void handBtnUi(boolean isLunch) {
        if (isLunch) {
            uiHandButton.setVisibility(View.VISIBLE);
        } else {
            uiHandButton.setVisibility(View.GONE);
        }
        uiHandButton.setBackground(getResources().getDrawable(R.mipmap.hand_off));
        uiHandButton.setSelected(false);
    }

    private void deletePersonMsg(LiveMsgEntity entity) {
        // Matches are collected first and removed afterwards, because removing from liveMsgList
        // while iterating over it would throw ConcurrentModificationException.
        List<LiveMsgEntity> delList = new ArrayList<LiveMsgEntity>();
        for (LiveMsgEntity item : liveMsgList) {
            if (entity.getPersonId() == item.getPersonId()) {
                delList.add(item);
            }
        }
        liveMsgList.removeAll(delList);
        liveMsgListAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the server asynchronously to turn mixing on or off for this user. A failure only shows
     * a toast; the UI has already changed state and nothing is retried.
     */
    private void mixStream(boolean isLinkMic) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseData data = LiveNetUtil.ltLiveMixStream(LivePlayActivity.this.value_entity.getRoomId(), isLinkMic, value_entity.getUserId());
                if (null == data || data.getStatus() != ResponseData.STATUS_SUCCESS) {
                    LiveUtil.makeTextSubThread(LivePlayActivity.this, (isLinkMic ? "开启" : "关闭") + "混流失败", Toast.LENGTH_SHORT);
                }
            }
        }).start();
    }

    /**
     * Landscape encoding, with frame rate and bitrate taken from LiveConstant, applied before the
     * linked viewer's preview starts.
     */
    private void setVideoConfig() {
        TRTCCloudDef.TRTCVideoEncParam videoEncParam = new TRTCCloudDef.TRTCVideoEncParam();
        videoEncParam.videoResolution = 108;
        videoEncParam.videoFps = LiveConstant.VIDEO_FPS;
        videoEncParam.videoBitrate = LiveConstant.RTC_VIDEO_BITRATE_AUDIENCE;
        videoEncParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
        trtcCloud.setVideoEncoderParam(videoEncParam);
    }

    private void isNoSpeak(boolean isAllSpeak) {
        if (null != uiLinkMicButton) {
            // The link-mic button shows only when the room allows linking (value_lianMai) and
            // speaking has not been disabled.
            if (value_lianMai && !isAllSpeak) {
                uiLinkMicButton.setVisibility(View.VISIBLE);
            } else {
                uiLinkMicButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only toggles the message input; callers keep value_isAllMute in step themselves.
     */
    private void isNoMute(boolean isAllMute) {
        if (isAllMute) {
            findViewById(R.id.tv_messageInput).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_messageInput).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceiveIMMsg(String data) {
        // Messages that do not parse are ignored. Messages that target one person act only when
        // the person id equals the viewer's own.
        LiveMsgEntity entity = LiveMsgEntity.fromJson(data);
        if (null != entity) {
            if (entity.getType() == LiveSentMsgType.TYPE_STUDENT_NUM) {
                uiWatchCountTextView.setText(entity.getStudentNum() + "人观看");
                // The first student-count message marks the live as started, which onPlayEvent
                // checks on event 2103.
                if (!value_isStartLive) {
                    value_isStartLive = true;
                }

            } else if (entity.getType() == LiveSentMsgType.TYPE_LEADER_AGREE) {//主播通过了你的发言申请
                if (entity.getPersonId() == value_entity.getPersonId()) {
                    audienceApplyMic(true);
                }
            } else if (entity.getType() == LiveSentMsgType.TYPE_LEADER_CLOSE) {//主播指定结束了你的发言
                if (entity.getPersonId() == value_entity.getPersonId()) {
                    openCloseLinkMicBtn(true);
                }
            } else if (entity.getType() == LiveSentMsgType.TYPE_LEADER_CALL) {//主播通知该人发言
                if (entity.getPersonId() == value_entity.getPersonId()) {
                    audienceApplyMic(false);
                }
            } else if (entity.getType() == LiveSentMsgType.TYPE_LUNCH_HAND) {//主播开启举手
                handBtnUi(true);
            } else if (entity.getType() == LiveSentMsgType.TYPE_CLOSE_HAND) {//主播关闭举手
                handBtnUi(false);
            } else if (entity.getType() == LiveSentMsgType.TYPE_LUNCH_SIGN) {//主播开启签到
                signInBtnUi(true);
                // The photo requirement is fixed when the sign-in is announced, and it is false
                // while the viewer is linked.
                value_isUploadImage = entity.getIsUploadImage() && !uiLinkMicButton.isSelected();
            } else if (entity.getType() == LiveSentMsgType.TYPE_CLOSE_SIGN) {//主播关闭签到
                signInBtnUi(false);
            } else if (entity.getType() == LiveSentMsgType.TYPE_CLOSE_COMMENT) {//全员全员全部禁言
                value_isAllMute = true;
                isNoMute(true);
            } else if (entity.getType() == LiveSentMsgType.TYPE_OPEN_COMMENT) {//全员全员全部取消禁言
                value_isAllMute = false;
                isNoMute(false);
            } else if (entity.getType() == LiveSentMsgType.TYPE_CLOSE_SPEAK) {//全员全员全部禁言
                // The speak flags change only the link-mic button; they leave value_isAllMute
                // untouched.
                isNoSpeak(true);
            } else if (entity.getType() == LiveSentMsgType.TYPE_OPEN_SPEAK) {//全员全员全部取消禁言
                isNoSpeak(false);
            } else if (entity.getType() == LiveSentMsgType.TYPE_DELETE_SPEAK) {//主播删除该学生记录
                deletePersonMsg(entity);
            } else if (entity.getType() == LiveSentMsgType.TYPE_KICK_OUT) {//主播将该学生踢出直播
                if (entity.getPersonId() == value_entity.getPersonId()) {
                    Toast.makeText(LivePlayActivity.this, "你被踢出直播", Toast.LENGTH_LONG).show();
                    // Shows the kick notice before leaving through exitRoom(true).
                    LivePlayActivity.this.exitRoom(true);
                }
            } else if (entity.getType() == LiveSentMsgType.TYPE_CLOSE_SPECIFY_COMMENT) {//主播指定禁言
                if (entity.getPersonId() == value_entity.getPersonId()) {
                    value_isAllMute = true;
                    isNoMute(true);
                }
            } else if (entity.getType() == LiveSentMsgType.TYPE_CLOSE_SPECIFY_SPEAK) {//主播指定禁言发言
                if (entity.getPersonId() == value_entity.getPersonId()) {
                    isNoSpeak(true);
                }
            } else if (entity.getType() == LiveSentMsgType.TYPE_OPEN_SPECIFY_COMMENT) {//主播指定取消禁言
                if (entity.getPersonId() == value_entity.getPersonId()) {
                    value_isAllMute = false;
                    isNoMute(false);
                }
            } else if (entity.getType() == LiveSentMsgType.TYPE_OPEN_SPECIFY_SPEAK) {//主播指定取消禁言发言

                if (entity.getPersonId() == value_entity.getPersonId()) {
                    isNoSpeak(false);
                }
            }

            // Every parsed message, control messages included, is then passed to
            // handleTextMessage.
            handleTextMessage(entity, false);
        }
    }

    @Override
    public void onGroupDestroyed() {
        // Only sets the flag; onPlayEvent ends the screen on the next 2103 event.
        value_isEnd = true;

    }

    /**
     * TRTC callbacks run on this activity's state while the viewer is in the TRTC room.
     */
    private class TRTCCloudImplListener extends TRTCCloudListener {

        @Override
        public void onUserVideoAvailable(String id, boolean isVisible) {
            // The room-id user is the anchor's camera and shareUserId() is the screen share; video
            // from any other user is ignored.
            if (id.equals(value_entity.getRoomId())) {
                audienceLinkMicUI(id, isVisible);
            } else if (id.equals(shareUserId())) {
                audienceScreenSharingUI(id, isVisible);
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            // Only error code -3301 is handled, by leaving the room through exitRoom(false); all
            // other errors are ignored.
            if (errCode == -3301) {
                LivePlayActivity.this.exitRoom(false);
            }
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            ImageView uiWifiImageView = findViewById(R.id.live_wifi_view);
            // The signal icon follows the anchor's remote quality entry, using item.quality as the
            // signalResMap key.
            if (null != remoteQuality && remoteQuality.size() > 0) {
                for (TRTCCloudDef.TRTCQuality item : remoteQuality) {
                    if (item.userId.equals(value_entity.getRoomId())) {
                        uiWifiImageView.setImageResource(LiveUtil.signalResMap.get(item.quality));
                        break;
                    }
                }
            } else {
                // If no remote quality is reported while the viewer is linked, the live counts as
                // ended: value_isEnd is set, the error end view is shown and playback drops back
                // to FLV.
                if (uiLinkMicButton.getVisibility() == View.VISIBLE && uiLinkMicButton.isSelected()) {
                    value_isEnd = true;
                    uiLiveEndView.startError(LivePlayActivity.this);
                    openCloseLinkMicBtn(true);
                }
            }

        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            // Volumes are drawn only while linked, and only the viewer's own entry is used, scaled
            // from the 0–100 range to 0–1; for example, 65 becomes 0.65.
            if (uiLinkMicButton.isSelected()) {
                if (null != userVolumes) {
                    for (TRTCCloudDef.TRTCVolumeInfo item : userVolumes) {
                        if (item.userId.equals(value_entity.getUserId())) {
                            uiAudienceVideoView.setSpeakVolume(item.volume / 100f);
                            break;
                        }
                    }
                }
            }

        }
    }

}
