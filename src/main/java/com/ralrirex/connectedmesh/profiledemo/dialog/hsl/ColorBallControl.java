/*
 * Maps a touch point on a round color image to hue and saturation. Hue comes from the angle around
 * the center and saturation from the distance to the center relative to the radius. Both are
 * scaled to 0..65535 and handed to the listener, followed by the raw point for pointer syncing.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog.hsl;

import android.widget.ImageView;

import java.math.BigDecimal;

public class ColorBallControl extends ColorControl {
    public static final String TAG = ColorBallControl.class.getSimpleName();

    private IFMoveAction listener;

    public ColorBallControl(ImageView ivPointer, ImageView ivColor, IFMoveAction listener) {
        super(ivPointer, ivColor);
        this.listener = listener;
    }

    /**
     * Treats the image as the circle inscribed in its width. The distance is truncated to an int
     * before it is compared with the radius.
     */
    protected boolean isInside(int x, int y) {
        int r = mColorRect.width() / 2;             //圆环的半径
        int centerX = mColorRect.centerX();         //圆心x坐标
        int centerY = mColorRect.centerY();         //圆心Y坐标
        int a = Math.abs(centerX - x);              //点击位置x坐标与圆心的x坐标的距离
        int b = Math.abs(centerY - y);              //点击位置y坐标与圆心的y坐标的距离
        int c = (int) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));   //点击位置到圆心的距离 勾股定理
        return c <= r;
    }

    protected void onActionMove(float rawX, float rawY) {
        int centerX = mColorRect.centerX();         //圆心x坐标
        int centerY = mColorRect.centerY();         //圆心Y坐标

        //atan2 结果为 -180~180，此处转换成0~360
        double degree = Math.toDegrees(Math.atan2(centerY - rawY, rawX - centerX));
        double hue = (360 + degree) % 360;
        BigDecimal b = new BigDecimal(hue);//四舍五入
        hue = b.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();

        int x_d = Math.abs(centerX - (int) rawX);             //点击位置x坐标与圆心的x坐标的距离
        int y_d = Math.abs(centerY - (int) rawY);             //点击位置y坐标与圆心的y坐标的距离
        double distance = Math.sqrt(Math.pow(x_d, 2) + Math.pow(y_d, 2));   //点击位置到圆心的距离 勾股定理
        // Divides by the radius, which comes from integer division of the width, so a point on the
        // rim gives about 1.0.
        double saturation = distance / (mColorRect.width() / 2);

        // For example, hue 90 degrees gives 90/360*65535 = 16383.75, which is truncated to 16383.
        listener.onAction((int) (hue / 360 * 65535), (int) (saturation * 65535));
        listener.syncPointer(rawX, rawY, mColorRect);
    }
}
