/*
 * Shows the audience list passed in by the launching page and returns to that page on any touch or
 * click. onCreate reads a serialized list of string maps from the intent, shows its size as the
 * watch count, and binds each map's senderName and otherInfo values into a row. Every exit goes
 * through returnActivity, which attaches a string under key_forbiddenWords before finishing;
 * LiveBaseActivity.onActivityResult matches it on key_RequestCode.
 */
package com.tencent.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 直播观众列表的Activity
 */
public class LiveAudienceActivity extends Activity implements View.OnClickListener {
    public static int key_RequestCode = 1;
    public static String key_userMap = "userMap";//观众列表参数
    public static String key_forbiddenWords = "forbiddenWords";//禁言数据返回key

    private List<Map<String, String>> list;
    private ListView listView;
    private LiveAudienceAdapter audienceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audience_list);
        // The userMap extra must be present: without it list is null and the size call below
        // throws.
        list = (List<Map<String, String>>) getIntent().getSerializableExtra(key_userMap);
        //获取控件
        listView = findViewById(R.id.listView);
        ((TextView) findViewById(R.id.tv_watch_count)).setText("正在观看  ·  " + list.size() + "人");
        audienceAdapter = new LiveAudienceAdapter(
                this,
                list,
                R.layout.activity_audience_list_item,
                new String[]{"senderName", "otherInfo"},
                new int[]{R.id.senderName, R.id.otherInfo});
        listView.setAdapter(audienceAdapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumes reach here; any such touch closes the page, and
        // returning true marks it handled.
        returnActivity();
        return true;
    }

    @Override
    public void onClick(View v) {
        returnActivity();
    }

    /**
     * 返回上一页面并带回禁言数据
     */
    public void returnActivity() {
        Intent intent = new Intent();
        intent.putExtra(key_forbiddenWords, "北极熊爱企鹅");
        // key_RequestCode is passed as the result code here, so the caller receives 1 as
        // resultCode.
        setResult(LiveAudienceActivity.key_RequestCode, intent);
        finish();
    }

}
