/*
 * Static helpers shared by the live screens: a toast that may be posted from any thread, a session
 * clock written into the activity, the theme label, a seconds-to-clock formatter, a two-button
 * dialog and a map from signal level to icon. The timer helpers keep their state in the
 * LiveBaseActivity passed in. startTimer stores the timer it creates in uiAddTimer and increments
 * value_liveTimeTotal on each tick, and getTimeString turns that count into text. cancelTimer
 * stops that timer and clears the field. signalResMap must be filled by initSignalResMap before
 * any lookup.
 */
package com.tencent.live;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class LiveUtil {

    /**
     * 开启Toast
     *
     * @param context
     * @param text      内容
     * @param showTime  显示时间
     */
    public static void makeTextSubThread(final Context context, final CharSequence text, final int showTime) {
        // Shown through the main looper, so a worker thread may call this and it returns at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, showTime).show();
            }
        });
    }

    /**
     * 开始计时器
     *
     * @param context
     * @param uiAddTimer
     */
    protected static void startTimer(final LiveBaseActivity context, CountDownTimer uiAddTimer) {
        // A timer is built, started and stored only when the argument is null. A non-null argument
        // is neither started nor stored.
        if (uiAddTimer == null) {
            // Runs for 60*8*6000 = 2,880,000 ms, which is 48 minutes, ticking once a second.
            uiAddTimer = new CountDownTimer(60 * 8 * 6000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    TextView live_time = context.findViewById(R.id.live_time);
                    // Adds one second per tick instead of reading millisUntilFinished, so the
                    // total keeps counting from any earlier value.
                    context.value_liveTimeTotal += 1;
                    live_time.setText(LiveUtil.getTimeString(context.value_liveTimeTotal));
                }

                @Override
                public void onFinish() {
                    TextView live_time = context.findViewById(R.id.live_time);
                    // Only the label is reset, and value_liveTimeTotal keeps its count.
                    live_time.setText("00:00:00");
                }
            };
            uiAddTimer.start();
            context.uiAddTimer = uiAddTimer;
        }
    }

    protected static void cancelTimer(final LiveBaseActivity context) {
        if (context.uiAddTimer != null) {
            context.uiAddTimer.cancel();
            // Setting the field to null lets a later startTimer store a new timer.
            context.uiAddTimer = null;
        }
    }

    protected static void updateLiveTheme(final LiveBaseActivity context) {
        TextView liveTheme = context.findViewById(R.id.tv_liveTheme);
        liveTheme.setText(context.value_liveTheme);
    }

    /**
     * The input is a count of seconds. 125 gives "00:02:05" and 3725 gives s=5, m=62, then h=1 and
     * m=2, so "01:02:05". Hours are padded to two digits but not capped, so 360000 seconds gives
     * "100:00:00".
     */
    public static String getTimeString(long time) {
        if (time <= 0)
            return "00:00:00";
        String str = "";
        String hs = "";
        String ms = "";
        String ss = "";

        long s = time % 60;
        long m = time / 60;
        long h = 0;
        // Below an hour, m is already the full minute count and h stays 0.
        if (time / 60 >= 60) {
            h = time / 3600;
            m = m % 60;
        }
        if (s < 10)
            ss = "0" + s;
        else
            ss = "" + s;

        if (m < 10)
            ms = "0" + m;
        else
            ms = "" + m;

        if (h < 10)
            hs = "0" + h;
        else
            hs = "" + h;

        if (h == 0)
            str = "00" + ":" + ms + ":" + ss;
        else
            str = "" + hs + ":" + ms + ":" + ss;

        return str;
    }

    /**
     * 自定义对话框
     *
     * @param context               上下文
     * @param title                 标题
     * @param message               内容
     * @param cancelListener        左边按钮监听
     * @param rightTitle            右边按钮显示文字
     * @param otherListener         右边按钮监听
     */
    protected static void alertDialogFun(Context context, String title, String message
            , DialogInterface.OnClickListener cancelListener, String rightTitle, DialogInterface.OnClickListener otherListener) {
        // Passes a null checkbox listener, so the checkbox keeps the visibility set in the layout.
        alertDialogFun(context,title,message,cancelListener,rightTitle,otherListener,null);
    }

    /**
     * 自定义对话框
     *
     * @param context               上下文
     * @param title                 标题
     * @param message               内容
     * @param cancelListener        左边按钮监听
     * @param rightTitle            右边按钮显示文字
     * @param otherListener         右边按钮监听
     * @param checkedChangedListener    复选框状态监听
     */
    private static void alertDialogFun(Context context, String title, String message
            , final DialogInterface.OnClickListener cancelListener, String rightTitle, final DialogInterface.OnClickListener otherListener
            , CompoundButton.OnCheckedChangeListener checkedChangedListener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // With a cancel listener the back key and outside taps cannot dismiss the dialog, so the
        // dialog closes only through a button that calls a listener.
        if (cancelListener != null)
            alertDialog.setCancelable(false);
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.live_alertdialog, null);
        TextView tv_title = contentView.findViewById(R.id.tv_title);
        tv_title.setText(title);
        TextView tv_message = contentView.findViewById(R.id.tv_message);
        tv_message.setText(message);

        alertDialog.setView(contentView);
        Button bt_cancel = contentView.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null)
                    cancelListener.onClick(alertDialog, 0);
                // The dialog is dismissed even when no listener is given.
                alertDialog.dismiss();
            }
        });

        Button bt_other = contentView.findViewById(R.id.bt_other);
        bt_other.setText(rightTitle);

        bt_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (otherListener != null)
                    otherListener.onClick(alertDialog, 0);
                alertDialog.dismiss();
            }
        });

        CheckBox cb_cb = contentView.findViewById(R.id.cb_cb);
       if(checkedChangedListener!=null){
           // The checkbox is shown only when there is a listener to report its changes.
           cb_cb.setVisibility(View.VISIBLE);
           cb_cb.setOnCheckedChangeListener(checkedChangedListener);
       }


        alertDialog.show();
    }

    /**
     * Null until initSignalResMap runs. Keys map in reverse: 6 gives signal1 and 1 gives signal6.
     * Any key outside 1 to 6 returns null.
     */
    protected static HashMap<Integer, Integer> signalResMap;

    protected static void initSignalResMap() {
        // Each call replaces the map with a new instance holding the same six entries.
        signalResMap = new HashMap<>();
        signalResMap.put(6, R.mipmap.signal1);
        signalResMap.put(5, R.mipmap.signal2);
        signalResMap.put(4, R.mipmap.signal3);
        signalResMap.put(3, R.mipmap.signal4);
        signalResMap.put(2, R.mipmap.signal5);
        signalResMap.put(1, R.mipmap.signal6);
    }
}
