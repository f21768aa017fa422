/*
 * A sign-in panel with an optional image-upload area. Clicks on the upload button and the sign-in
 * button are forwarded to the listener set through setSignInViewListener and ignored while none is
 * set. setImage scales a picture, keeps it as a base64 PNG data URI for getImageBase64 and shows
 * it in place of the prompt text, and cleanImage reverses that. setUploadImageVisibility shows or
 * hides the upload area, and isUploadImage reports that state.
 */
package com.tencent.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class LiveSignInView extends FrameLayout {
    private ImageView imageView;

    private TextView textView;

    private LinearLayout uploadImageRoot;

    private RelativeLayout uploadImage;

    private RelativeLayout signIn;

    /**
     * Data URI of the last image given to setImage, or null before any image and after cleanImage.
     */
    private String base64Image = null;

    private LiveSignInViewListener mListener;

    public interface LiveSignInViewListener {

        void onUploadImage(View view);

        void onSignIn(View view);
    }

    public LiveSignInView(Context context) {
        this(context, null);
    }

    /**
     * This constructor, also reached through the one-argument one, inflates the layout; with the
     * three-argument one every view field stays null.
     */
    public LiveSignInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.live_signdialog, this);
        this.uploadImageRoot = findViewById(R.id.rl_uploadImage_root);
        this.uploadImage = findViewById(R.id.rl_uploadImage_bt);
        this.signIn = findViewById(R.id.rl_signIn);
        this.imageView = findViewById(R.id.iv_uploadImage);
        this.textView = findViewById(R.id.tv_upload);

        this.uploadImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onUploadImage(v);
                }
            }
        });

        this.signIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSignIn(v);
                }
            }
        });
    }

    public LiveSignInView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    }

    protected void setUploadImageVisibility(boolean show) {
        if (show) {
            this.uploadImageRoot.setVisibility(View.VISIBLE);
        } else {
            this.uploadImageRoot.setVisibility(View.GONE);
        }
    }

    protected void setImage(Bitmap bitmap, Integer width, Integer height) {
        // 创建字节输出流对象
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Missing sizes default to 80 by 100, e.g. width null and height 200 give an 80 by 200
        // image.
        bitmap = Bitmap.createScaledBitmap(bitmap, width == null ? 80 : width, height == null ? 100 : height, true);

        // PNG is lossless, so the quality of 0 is ignored and no detail is lost.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);

        try {

            byteArrayOutputStream.flush();

            byteArrayOutputStream.close();

            byte[] data = byteArrayOutputStream.toByteArray();

            // Base64.DEFAULT inserts line breaks into long output, so the string can contain
            // newlines after the prefix.
            base64Image = "data:image/png;base64," + Base64.encodeToString(data, Base64.DEFAULT);

            this.imageView.setImageBitmap(bitmap);

            Bitmap newBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // The image shown is the decoded PNG bytes, which replace the scaled bitmap set just
            // before.
            this.imageView.setImageBitmap(newBitmap);

            this.imageView.setVisibility(View.VISIBLE);

            this.textView.setVisibility(View.GONE);

        } catch (Exception e) {

        }
    }

    protected String getImageBase64() {
        return base64Image;
    }

    protected void cleanImage() {

        base64Image = null;

        this.imageView.setImageBitmap(null);

        this.imageView.setVisibility(View.GONE);

        this.textView.setVisibility(View.VISIBLE);

    }

    protected boolean isUploadImage() {
        // True while the upload area is visible, which setUploadImageVisibility controls.
        return this.uploadImageRoot.getVisibility() == View.VISIBLE;
    }

    public void setSignInViewListener(LiveSignInViewListener listener) {
        this.mListener = listener;
    }
}
