/*
 * A dialog for typing one chat message and handing it to an OnTextSendListener. The constructor
 * inflates the layout and wires the ways to leave it: the confirm button and the confirm area send
 * a non-empty trimmed message, the editor action sends, and taps outside or on the input row close
 * it. A layout-change listener watches the soft keyboard through the window's visible frame and
 * dismisses the dialog once the keyboard goes away, using mLastDiff as the previous reading, which
 * dismiss() resets. setOnTextSendListener must be called before a message can be sent, since the
 * send paths call the listener without a null check.
 */
package com.tencent.live;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LiveInputTextMsgDialog extends Dialog {
    public interface OnTextSendListener {
        void sendMsg(String msg);
    }
    /**
     * Keyboard height seen at the last layout change, in pixels; 0 means no keyboard was seen, so
     * a first layout without a keyboard does not dismiss the dialog.
     */
    private int mLastDiff = 0;
    private OnTextSendListener mOnTextSendListener;
    private AutoCompleteTextView messageTextView;
    private Context mContext;
    private TextView confirmBtn;
    private InputMethodManager imm;
    private RelativeLayout rlDlg;
    private LinearLayout mConfirmArea;

    public LiveInputTextMsgDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        setContentView(R.layout.dialog_input_text);
        messageTextView = findViewById(R.id.et_input_message);
        // Clears the pixels of the edit field's own background so the dialog layout shows through.
        messageTextView.getBackground().setColorFilter(mContext.getResources().getColor(R.color.transparent),
                PorterDuff.Mode.CLEAR);
        confirmBtn = findViewById(R.id.confrim_btn);
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimming turns input of only spaces, such as "   ", into an empty string:
                // nothing is sent, the dialog stays open and the field is only cleared.
                String message = messageTextView.getText().toString().trim();
                if (!TextUtils.isEmpty(message)) {
                    mOnTextSendListener.sendMsg(message);
                    imm.showSoftInput(messageTextView, InputMethodManager.SHOW_FORCED);
                    imm.hideSoftInputFromWindow(messageTextView.getWindowToken(), 0);
                    messageTextView.setText("");
                    dismiss();
                }
                messageTextView.setText(null);
            }
        });

        messageTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean lResult = false;
                switch (actionId) {
                    case KeyEvent.KEYCODE_ENDCALL:
                    case KeyEvent.KEYCODE_ENTER:
                        // Unlike the two click paths, this one has no emptiness check, so an empty
                        // trimmed message is still passed to the listener.
                        String message = messageTextView.getText().toString().trim();
                        mOnTextSendListener.sendMsg(message);
                        imm.hideSoftInputFromWindow(messageTextView.getWindowToken(), 0);
                        messageTextView.setText(null);
                        dismiss();
                        lResult = true;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        lResult = false;
                        break;
                    default:
                        break;
                }
                return lResult;
            }
        });

        mConfirmArea = findViewById(R.id.confirm_area);
        mConfirmArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageTextView.getText().toString().trim();
                if (!TextUtils.isEmpty(message)) {
                    mOnTextSendListener.sendMsg(message);
                    imm.showSoftInput(messageTextView, InputMethodManager.SHOW_FORCED);
                    imm.hideSoftInputFromWindow(messageTextView.getWindowToken(), 0);
                    messageTextView.setText("");
                    dismiss();
                }
                messageTextView.setText(null);
            }
        });

        messageTextView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return false;
            }
        });

        rlDlg = findViewById(R.id.rl_outside_view);
        rlDlg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener sits on the outside layout, so the clicked view is that layout and
                // never the input row, and any tap there dismisses.
                if(v.getId()!= R.id.rl_inputdlg_view){
                    dismiss();
                }

            }
        });

        LinearLayout rlinputDlgView = findViewById(R.id.rl_inputdlg_view);//监听软键盘是否收起
        rlinputDlgView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                Rect r = new Rect();
                // diff is the height hidden below the visible frame, which is the keyboard height:
                // e.g. a root of 1920 and a visible bottom of 1100 give 820 while it is up, and 0
                // once it closes.
                LiveInputTextMsgDialog.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int diff = LiveInputTextMsgDialog.this.getWindow().getDecorView().getRootView().getHeight() - r.bottom;
                // Dismisses only on a change from positive to non-positive, meaning the keyboard
                // has just closed; repeated layouts at 0 do nothing.
                if (diff <= 0 && mLastDiff > 0) {
                    dismiss();
                }
                mLastDiff = diff;
            }
        });

        rlinputDlgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(messageTextView.getWindowToken(), 0);
                dismiss();

            }
        });
    }

    public void setOnTextSendListener(OnTextSendListener listener){
        this.mOnTextSendListener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Resetting here keeps a stale positive reading from dismissing the dialog at the first
        // keyboard-less layout after the next show().
        mLastDiff = 0;
    }

    @Override
    public void show() {
        super.show();
    }
}
