package com.tencent.liteav.beauty;

/**
 * Stand-in for the RTC SDK's beauty filter (it works on camera frames, and there is no camera here):
 * it keeps the settings that com.tencent.live makes.
 */
public class TXBeautyManager {
    public static final int BEAUTY_STYLE_SMOOTH = 0;

    private int beautyStyle;
    private float beautyLevel;
    private float whitenessLevel;

    public void setBeautyStyle(int beautyStyle) {
        this.beautyStyle = beautyStyle;
    }

    public void setBeautyLevel(float beautyLevel) {
        this.beautyLevel = beautyLevel;
    }

    public void setWhitenessLevel(float whitenessLevel) {
        this.whitenessLevel = whitenessLevel;
    }
}
