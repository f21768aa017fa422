/*
 * A SimpleAdapter that reports every row as disabled, so rows show their mapped values but cannot
 * be selected or clicked; binding is left to SimpleAdapter's from/to mapping.
 */
package com.tencent.live;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 直播观众列表适配器
 */

public class LiveAudienceAdapter extends SimpleAdapter {
    public LiveAudienceAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
