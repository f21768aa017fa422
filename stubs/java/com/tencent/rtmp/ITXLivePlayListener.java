package com.tencent.rtmp;

import android.os.Bundle;

/**
 * Stand-in for the live SDK's player listener: play events (2009 playing, 2103 reconnecting, -2301
 * stream lost) and the network status with NET_SPEED.
 */
public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
