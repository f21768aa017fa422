package com.tencent.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Overlay for a dropped stream. Its message depends on whether the device can reach the host in
 * ping().
 */
public class LiveNetView extends FrameLayout {

    private TextView netTextTip;

    private ImageView netImageTip;

    public LiveNetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LiveNetView(Context context) {
        this(context, null);
    }

    public LiveNetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.live_net, this);
        this.netImageTip = findViewById(R.id.iv_netImageTip);
        this.netTextTip = findViewById(R.id.iv_netTextTip);

    }


    protected void show() {
        // ping() runs a blocking external process that can last up to the -w 100 second deadline,
        // so it runs on a worker thread and the views are updated back on the UI thread. A reachable
        // host means the anchor left; an unreachable one means the local network is at fault.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean reachable = ping();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (reachable) {
                            netTextTip.setText("主播离开一下,马上回来");
                            netImageTip.setBackground(getResources().getDrawable(R.mipmap.livecutoff));
                        } else {
                            netImageTip.setBackground(getResources().getDrawable(R.mipmap.audiencecutoff));
                            netTextTip.setText("您本地网络不给力，请检查网络设置后重试");
                        }
                    }
                });
            }
        }).start();
        this.setVisibility(View.VISIBLE);
    }

    private boolean ping() {
        // A setting can point the check at another host, e.g. this machine in tests.
        String host = System.getProperty("live.ping.host", "cloud.tim.qq.com");
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + host);
            // 读取ping的内容，可不加。
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            // Output is drained so the process cannot stall on a full pipe before waitFor.
            while ((content = in.readLine()) != null) {
                stringBuffer.append(content);
            }
            // ping的状态
            int status = p.waitFor();
            // Exit status 0 means at least one reply came back.
            if (status == 0) {
                return true;
            }
        } catch (Exception e) {
        } finally {
            // Ends the process and closes its streams.
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }


    protected void close() {
        this.setVisibility(View.GONE);
    }
}
