package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the live SDK's stream player (it decodes and renders; nothing renders here). It really
 * reads the stream URL on a worker thread: 2009 when data arrives, onNetStatus with NET_SPEED (kbps)
 * from the bytes read each second, 2103 when the stream drops and a retry starts, -2301 when three
 * retries in a row get nothing. Events reach the listener on the main thread.
 */
public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_FLV = 1;
    private static final int PLAY_EVT_PLAY_BEGIN = 2009;
    private static final int PLAY_WARNING_RECONNECT = 2103;
    private static final int PLAY_ERR_NET_DISCONNECT = -2301;
    private static final int MAX_RETRIES = 3;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener mListener;
    private TXCloudVideoView mPlayerView;
    private int mRenderMode;
    private volatile Thread mWorker;

    public TXLivePlayer(Context context) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        mListener = listener;
    }

    /**
     * The view is stored but nothing is ever drawn into it, unlike the real player, which renders
     * video there. The render mode likewise has no effect.
     */
    public void setPlayerView(TXCloudVideoView view) {
        mPlayerView = view;
    }

    public void setRenderMode(int mode) {
        mRenderMode = mode;
    }

    /**
     * 0 when playing starts, -1 for a URL or type that it cannot play.
     */
    public int startPlay(final String url, int type) {
        // Only FLV over http(s) is accepted. The real player also plays RTMP under its own play
        // type, which gives -1 here.
        if (type != PLAY_TYPE_LIVE_FLV || url == null || !url.startsWith("http")) {
            return -1;
        }
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                read(url, Thread.currentThread());
            }
        });
        mWorker.start();
        return 0;
    }

    /**
     * This ends reading just as stopPlay does, and there is no resume, whereas the real player can
     * resume a paused stream.
     */
    public void pause() {
        mWorker = null;
    }

    public int stopPlay(boolean clearLastFrame) {
        mWorker = null;
        return 0;
    }

    private void read(String url, Thread self) {
        boolean playing = false;
        int retries = 0;
        while (mWorker == self) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                long bytes = 0;
                long mark = System.currentTimeMillis();
                int n;
                while (mWorker == self && (n = in.read(buffer)) > 0) {
                    if (!playing) {
                        playing = true;
                        retries = 0;
                        event(self, PLAY_EVT_PLAY_BEGIN);
                    }
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - mark >= 1000) {
                        netStatus(self, (int) (bytes * 8 / (now - mark)));
                        bytes = 0;
                        mark = now;
                    }
                }
                in.close();
            } catch (Exception e) {
            }
            if (mWorker != self) {
                return;
            }
            if (playing) {
                playing = false;
                event(self, PLAY_WARNING_RECONNECT);
            } else if (++retries >= MAX_RETRIES) {
                event(self, PLAY_ERR_NET_DISCONNECT);
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void event(final Thread self, final int event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWorker == self && mListener != null) {
                    mListener.onPlayEvent(event, new Bundle());
                }
            }
        });
    }

    private void netStatus(final Thread self, final int kbps) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWorker == self && mListener != null) {
                    Bundle status = new Bundle();
                    status.putInt("NET_SPEED", kbps);
                    mListener.onNetStatus(status);
                }
            }
        });
    }
}
