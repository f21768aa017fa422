/*
 * A view that shows a repeating seconds countdown while something loads. load() restarts the count
 * at 5 and posts a delayed message to a Handler that decrements and redraws it once per second,
 * and close() removes pending messages and hides the view. The message code and the start value
 * share the constant defaultSecond.
 */
package com.tencent.live;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LiveLoadingView extends FrameLayout {

    private TextView timeLoadingView;

    private static final int defaultSecond = 5;

    public LiveLoadingView(Context context) {
        this(context, null);
    }

    private Handler handler;


    /**
     * Value currently shown; only the handler's ticks and load() change it.
     */
    private int second = defaultSecond;

    public LiveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.live_loading, this);
        this.timeLoadingView = findViewById(R.id.tv_timeLoading);
    }

    public LiveLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Requires the one- or two-argument constructor, because only they inflate the layout and set
     * timeLoadingView. A countdown already running is stopped first, so only one ticks.
     */
    protected void load() {
        this.close();
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == defaultSecond) {

                    second--;

                    // After 1 the count wraps to 5 instead of reaching 0, so the text cycles 5, 4,
                    // 3, 2, 1, 5 for as long as the view is loading.
                    if (second <= 0) {

                        second = defaultSecond;

                    }

                    timeLoadingView.setText(String.valueOf(second));
                    // Each tick schedules the next, so the loop runs until close() removes the
                    // pending message and drops the handler.
                    handler.sendEmptyMessageDelayed(defaultSecond, 1000);
                }
            }
        };
        this.second = defaultSecond;
        this.timeLoadingView.setText(String.valueOf(this.second));
        this.handler.sendEmptyMessageDelayed(defaultSecond, 1000);
        this.setVisibility(View.VISIBLE);
    }

    protected void close() {
        if (this.handler != null) {
            this.handler.removeMessages(defaultSecond);
            this.handler = null;
        }
        this.setVisibility(View.GONE);
    }
}
