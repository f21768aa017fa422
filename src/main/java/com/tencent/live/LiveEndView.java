/*
 * Overlay that fetches the summary of a finished live session and shows it. start calls
 * ltClassEndLiveRoom on a new thread and, on success, hands the values in a Bundle to a Handler,
 * which makes the view visible and fills the text views; a failed call only shows a toast and the
 * view stays as it was. startError does the same but also reveals an error tip at once. The owner
 * hears about taps on the back icon through LiveEndViewListener.
 */
package com.tencent.live;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * 直播结束查询页面
 */

public class LiveEndView extends FrameLayout {
    private ImageView back;
    private TextView startEndTime;
    private TextView personName;
    private TextView liveTimeTotal;
    private TextView joinTotal;
    private TextView msgTotal;
    private TextView endErrorTip;
    private LiveEndViewListener mListener;


    public LiveEndView(Context context) {
        // Passes a null AttributeSet to the two-argument constructor, so this path also inflates
        // the layout.
        this(context, null);
    }

    public LiveEndView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This constructor, also reached through the one-argument one, inflates the layout and binds
     * the child views. The three-argument one leaves every field null, so start() needs an
     * instance built one of the other ways.
     */
    public LiveEndView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.activity_live_end, this);
        back = findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps on the back icon do nothing.
                if (mListener != null) mListener.onBack(view);
            }
        });
        startEndTime = findViewById(R.id.tv_startEndTime);
        personName = findViewById(R.id.tv_personName);
        liveTimeTotal = findViewById(R.id.tv_liveTimeTotal);
        joinTotal = findViewById(R.id.tv_joinTotal);
        msgTotal = findViewById(R.id.tv_msgTotal);
        endErrorTip = findViewById(R.id.tv_endErrorTip);
    }

    public void setLiveEndViewListener(LiveEndViewListener listener) {
        mListener = listener;
    }

    protected void startError(Context context) {
        start(context);
        // The tip shows immediately, while the view as a whole becomes visible only once the
        // summary arrives.
        endErrorTip.setVisibility(VISIBLE);
    }

    protected void start(final Context context) {

        // The no-argument Handler binds to the looper of the thread calling start, so start must
        // run on a looper thread, normally the UI thread; the worker below posts its results here,
        // and the views are touched only on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LiveEndView.this.setVisibility(VISIBLE);
                startEndTime.setText(msg.getData().getString("startEndTime"));
                personName.setText("直播主持：" + msg.getData().getString("personName"));
                // Numbers arrive as strings and pass through Float before truncating to long, so
                // "3600.0" becomes 3600; a non-numeric string throws inside the handler.
                liveTimeTotal.setText("直播时长：" + LiveUtil.getTimeString(Float.valueOf(msg.getData().getString("liveTimeTotal")).longValue()));
                joinTotal.setText("观看人数：" + String.valueOf(Float.valueOf(msg.getData().getString("joinTotal")).longValue()));
                msgTotal.setText("消  息  数：" + String.valueOf(Float.valueOf(msg.getData().getString("msgTotal")).longValue()));
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request runs on this worker thread; a null result and a non-success status
                // each end in a toast instead of a message to the handler.
                ResponseData<Map> data = LiveNetUtil.ltClassEndLiveRoom();
                if (data != null) {
                    if (data.getStatus() == ResponseData.STATUS_SUCCESS) {
                        Map map = data.getData();
                        // startTime must be present or this throws; endTime may be missing and
                        // then shows as empty.
                        String startTimeDate = map.get("startTime").toString();
                        String endTimeDate = map.get("endTime") != null ? map.get("endTime").toString() : "";

                        // The first ten characters of startTime are taken as the day and removed
                        // from both times, so a session within one day reads as the day, a space,
                        // the start time, a tilde and the end time, while an end on another day
                        // keeps its full value.
                        String date = startTimeDate.substring(0, 10);

                        startTimeDate = startTimeDate.replaceAll(date, "").trim();
                        endTimeDate = endTimeDate.replaceAll(date, "").trim();

                        String startEndTime = date + " " + startTimeDate + "~" + endTimeDate;

                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("startEndTime", startEndTime);
                        // personName, liveTimeTotal, joinTotal and msgTotal must all be present,
                        // since toString on a missing value throws on this worker thread.
                        bundle.putString("personName", map.get("personName").toString());
                        bundle.putString("liveTimeTotal", map.get("liveTimeTotal").toString());
                        bundle.putString("joinTotal", map.get("joinTotal").toString());
                        bundle.putString("msgTotal", map.get("msgTotal").toString());
                        message.setData(bundle);
                        handler.sendMessage(message);
                    } else {
                        // Toasts go through makeTextSubThread because this code runs off the UI
                        // thread.
                        LiveUtil.makeTextSubThread(context, data.getMessage(), Toast.LENGTH_SHORT);
                    }
                } else {
                    LiveUtil.makeTextSubThread(context, "访问结束详情失败", Toast.LENGTH_SHORT);
                }
            }
        }).start();


    }

    public interface LiveEndViewListener {
        void onBack(View view);
    }
}
