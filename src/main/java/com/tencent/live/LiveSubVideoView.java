/*
 * A tile for one remote participant in a live session, combining a cloud video surface, a
 * camera-off placeholder, a speaking-level bar and mute and close buttons. The constructor
 * inflates the layout, binds the children, starts a background task that crops the speak icon to a
 * circle, and routes each button click to an optional listener. The caller gets the video surface
 * and the placeholder through the getters, sets the listener, and drives the tile through
 * setMuteImage, setSpeakVolume and setAnchorVisibilityGone.
 */
package com.tencent.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class LiveSubVideoView extends FrameLayout {

    private TXCloudVideoView mSubVideoView;

    private LinearLayout mVideoCloseView;
    private Button mMuteVideo;
    private Button mMuteAudio;
    private Button mClose;
    private View speakView;
    
    private ImageView ivSpeak;
    private ImageView ivMuteVideo;

    private LiveSubViewListener mListener;

    public LiveSubVideoView(Context context) {
        this(context, null);
    }

    public LiveSubVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This constructor, also reached through the one-argument one, inflates the layout and binds
     * the child views. Built through the three-argument one, every field stays null and the
     * methods below would throw.
     */
    public LiveSubVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.live_sub_view_layout, this);
        mSubVideoView = findViewById(R.id.live_cloud_view);
        mVideoCloseView = findViewById(R.id.ll_mute_video_default);
        mMuteVideo = findViewById(R.id.btn_mute_video);
        mMuteAudio = findViewById(R.id.btn_mute_audio);
        mClose = findViewById(R.id.bt_close);
        speakView = findViewById(R.id.v_speak);
        ivSpeak= findViewById(R.id.iv_speak);
        ivMuteVideo= findViewById(R.id.iv_mute_video_default_1);
        // The circular speak icon is built off the UI thread and set on ivSpeak once it is done.
        new SpeakImageAsyncTask().execute();

        // Each click handler checks mListener when it runs, so the listener may be set or replaced
        // after construction, and clicks made while it is null are ignored.
        mMuteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(mListener!=null){
                   mListener.onMuteRemoteAudioClicked(v);
               }
            }
        });

        mMuteVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    mListener.onMuteRemoteVideoClicked(v);
                }
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    mListener.onCloseSubView(v);
                }
            }
        });
    }
    /**
     * An inner class, so it reads getResources() and ivSpeak from the enclosing view.
     */
    class SpeakImageAsyncTask extends AsyncTask<Void,Void,Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... voids) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);    //抗锯齿
            paint.setFilterBitmap(true);
            Bitmap speakBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.speak);
            Bitmap output = Bitmap.createBitmap(speakBitmap.getWidth(),speakBitmap.getHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // The radius is half the shorter side, and the halving is integer division done before
            // the float conversion: a 120x100 icon gives 100/2 = 50, and a 99x99 icon gives 49.
            float bitmap_radius = (output.getWidth()>output.getHeight()?output.getHeight():output.getWidth()<output.getHeight()?output.getWidth():output.getWidth())/2;
            canvas.drawCircle(bitmap_radius,bitmap_radius,bitmap_radius,paint);   //进行画图操作，得到一个圆形的绘图区域
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));    //将再次画图的区域在上边圆形区域的内部依次进行绘制
            // Drawn at the origin, so when the icon is not square only its top-left square is kept
            // inside the circle.
            canvas.drawBitmap(speakBitmap,0,0,paint);    //在圆形区域内绘制原图
            return output;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread, where it is safe to touch ivSpeak.
            ivSpeak.setImageBitmap(bitmap);
        }
    }

    /* 设置主播者不可见 */
    protected void setAnchorVisibilityGone() {
        // Hides every control and the first placeholder, then shows the second placeholder image
        // and its text, so the tile shows only that fallback.
        mMuteAudio.setVisibility(View.GONE);
        mMuteVideo.setVisibility(View.GONE);
        mClose.setVisibility(View.GONE);
        ivSpeak.setVisibility(View.GONE);
        ivMuteVideo.setVisibility(View.GONE);
        findViewById(R.id.iv_mute_video_default_2).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_mute_video_default_2).setVisibility(View.VISIBLE);
    }


    protected void setMuteImage(String imageUrl, boolean isVideoMuted) {
        // Does nothing unless the camera-off placeholder is visible.
        if(getCloseCameraView().getVisibility()==View.VISIBLE){
            if(isVideoMuted){
                // When muted, Glide loads the image at imageUrl into the view's image. Otherwise
                // the portrait is set as the background, leaving any earlier image in place.
                Glide.with(this).load(imageUrl).into(ivMuteVideo);
            }else{
                ivMuteVideo.setBackground(getResources().getDrawable(R.mipmap.user_portrait));
            }
        }
    }

    protected void setSpeakVolume(float progress) {
        ViewGroup.LayoutParams layoutParams = speakView.getLayoutParams();
        // The bar is 20 pixels at a progress of 1 and shrinks in proportion, with intValue
        // truncating the result: a progress of 0.5 gives 10 pixels and 0.04 gives 0.
        layoutParams.height = Float.valueOf(20*progress).intValue();
        speakView.setLayoutParams(layoutParams);
    }


    public TXCloudVideoView getVideoView(){
        return mSubVideoView;
    }

    public LinearLayout getCloseCameraView(){
        return mVideoCloseView;
    }

    public void setLiveSubViewListener(LiveSubViewListener listener){
        mListener = listener;
    }

    /**
     * The implementer receives the clicked button as v.
     */
    public interface LiveSubViewListener {
        void onMuteRemoteAudioClicked(View v);

        void onMuteRemoteVideoClicked(View v);

        void onCloseSubView(View v);
    }
}
