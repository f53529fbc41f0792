/*
 * Abstract base for a color picker built on two ImageViews, a pointer and a color image, whose
 * screen rectangles it keeps. onTouch drops points that the subclass's isInside rejects, moves the
 * pointer to every accepted point, and calls onActionMove only on ACTION_UP. initRect must run
 * after layout, otherwise the widths and heights are zero.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog.hsl;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public abstract class ColorControl {
    public static final String TAG = ColorControl.class.getSimpleName();

    protected ImageView ivPointer;
    protected ImageView ivColor;

    /**
     * Both rectangles are in screen coordinates from getLocationOnScreen, which matches the raw
     * MotionEvent coordinates they are tested against.
     */
    protected Rect mPointerRect = new Rect();
    protected Rect mColorRect = new Rect();

    public ColorControl(ImageView ivPointer, ImageView ivColor) {
        this.ivPointer = ivPointer;
        this.ivColor = ivColor;
        initRect();
    }

    public void initRect() {
        int w = ivColor.getWidth();
        int h = ivColor.getHeight();
        int[] loc = new int[2];
        ivColor.getLocationOnScreen(loc);
        mColorRect.left = loc[0];
        mColorRect.top = loc[1];
        mColorRect.right = mColorRect.left + w;
        mColorRect.bottom = mColorRect.top + h;

        ivPointer.getLocationOnScreen(loc);
        mPointerRect.left = loc[0];
        mPointerRect.top = loc[1];
        mPointerRect.right = mPointerRect.left + ivPointer.getWidth();
        mPointerRect.bottom = mPointerRect.top + ivPointer.getHeight();
    }

    public void movePointer(float rawX, float rawY) {
        // Converts the raw point to an offset inside the color image, centers the pointer on it,
        // and clamps it to the image. For example, with an image 600 wide and a pointer 40 wide,
        // raw x at left+590 gives 570, which is clamped to 560.
        int left = (int) (rawX - mColorRect.left);
        int top = (int) (rawY - mColorRect.top);

        left = left - mPointerRect.width() / 2;
        top = top - mPointerRect.height() / 2;

        if (left < 0) {
            left = 0;
        } else {
            if (left + mPointerRect.width() > mColorRect.width()) {
                left = mColorRect.width() - mPointerRect.width();
            }
        }

        if (top < 0) {
            top = 0;
        } else {
            if (top + mPointerRect.height() > mColorRect.height()) {
                top = mColorRect.height() - mPointerRect.height();
            }
        }
        ivPointer.setX(left);
        ivPointer.setY(top);
    }

    public void setViewHSL(int hue, int saturation){
        // Reverses the angle and distance mapping of ColorBallControl, with sine subtracted
        // because screen y grows downward. The radius times saturation is computed in int before
        // the division by 65535.0.
        double r_saturation = mColorRect.width() / 2 * saturation / 65535.0;
        double r_hue = hue * 360 / 65535.0;
        double pointX = mColorRect.centerX() + Math.cos(r_hue / 180 * Math.PI) * (r_saturation);
        double pointY = mColorRect.centerY() - Math.sin(r_hue / 180 * Math.PI) * (r_saturation);
        Log.w(TAG, "setViewHSL " + hue + ", " + saturation + ", " + r_hue + ", " + r_saturation + ", " + pointX + ", " + pointY);
    }

    public boolean onTouch(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();
        boolean isInside = isInside((int) x, (int) y);
        if (!isInside) {
            return false;
        }
        movePointer(x, y);

        int action = event.getAction();
        // DOWN and MOVE only move the pointer.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                onActionMove(x, y);
                break;
        }
        return true;
    }

    protected abstract boolean isInside(int x, int y);

    protected abstract void onActionMove(float x, float y);


    public interface IFMoveAction {
        void onAction(int hue, int saturation);

        void syncPointer(float x, float y, Rect toRect);
    }

    /**
     * Maps a point from another rectangle into this one by scaling its offset by the ratio of the
     * sizes, then centers the pointer there. For example, an offset of 150 in a 300-wide rectangle
     * becomes 300 in a 600-wide one.
     */
    public void syncPointerImpl(float x, float y, Rect fromRect) {
        float toWidth = mColorRect.width();
        float toHeight = mColorRect.height();
        float syncX = x - fromRect.left;
        float syncY = y - fromRect.top;
        float realX = syncX * (toWidth / fromRect.width());
        float realY = syncY * (toHeight / fromRect.height());
        ivPointer.setX(realX - mPointerRect.width() / 2);
        ivPointer.setY(realY - mPointerRect.height() / 2);
    }
}
