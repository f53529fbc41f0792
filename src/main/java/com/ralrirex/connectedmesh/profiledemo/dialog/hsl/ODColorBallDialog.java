/*
 * Shows a full-width dialog with a color wheel and a lightness seek bar, and sends the chosen
 * color to mesh nodes as 16-bit HSL. Each wheel color is split into 8-bit RGB, converted to hue
 * and saturation in sendRGB, and passed to sendHSL with the last stored lightness. sendHSL stores
 * hue and saturation, so a seek bar release can re-send them with the new lightness. Wheel drag
 * updates are throttled to one per 100 ms, while the selection listener sends without throttling.
 * MainActivity's static flags pick the target: one address, a group, or all nodes.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog.hsl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class ODColorBallDialog extends DialogFragment implements View.OnTouchListener {
    public final static String TAG = ODColorBallDialog.class.getSimpleName();

    // full scale of the 16-bit HSL components
    private static final double HSL_FULL_SCALE = 65535.0;

    /**
     * Makes the layout listener run its one-time setup on the first layout pass only.
     */
    private boolean isMeasured = false;

    private ColorControl colorControl;

    /**
     * Time in milliseconds of the last color change that was sent, used by the 100 ms throttle.
     */
    long lstTouchTime = 0;
    int g_test = 0;
    private ColorPicker picker;
    /**
     * Last values sent, which the seek bar listener re-sends; they come from shorts, so the upper
     * half of the range is held as negative ints.
     */
    int last_hue;
    int last_saturation;
    int last_lightness;
    private TextView tv_lightness;
    private SeekBar sb_lightness;
    /**
     * Pointer position waiting to be applied after the first layout; it is only read and cleared
     * in the layout listener.
     */
    private boolean needSync = false;
    private float syncX;
    private float syncY;
    private Rect syncRect;
    private ColorControl.IFMoveAction listener;
    /**
     * Static, so these values are shared by every instance and outlive the dialog.
     */
    public static short hue;
    public static short saturation;
    public static short lightness;
    public static short r;
    public static short b;
    public static short g;
    /**
     * Stores hue and saturation in the statics before updating colorControl; syncPointer forwards
     * only when listener is set.
     */
    private ColorControl.IFMoveAction moveAction = new ColorControl.IFMoveAction() {
        @Override
        public void onAction(int hueValue, int saturationValue) {
            hue = (short) hueValue;
            saturation = (short) saturationValue;
            if (colorControl != null) {
                colorControl.setViewHSL(hueValue, saturationValue);

            } else {
                Log.w(TAG, "colorControl null");
            }
        }

        @Override
        public void syncPointer(float x, float y, Rect rect) {
            if (listener == null) {
                return;
            }
            listener.syncPointer(x, y, rect);
        }
    };

    public static ODColorBallDialog newInstance() {
        return new ODColorBallDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity curActivity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(curActivity, R.style.CustomDialogFullScreen);
        LayoutInflater inflater = LayoutInflater.from(curActivity);
        final View layout = inflater.inflate(R.layout.oddialog_color_ball, null);
        // 0x08000 is 32768, the middle of the 16-bit range; last_lightness keeps this value until
        // the seek bar is first released.
        last_hue = 0x08000;
        last_saturation = 0x08000;
        last_lightness = 0x08000;
        picker = (ColorPicker) layout.findViewById(R.id.picker);
        picker.setShowOldCenterColor(false);
        picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                color = picker.getColor();
                // The color is packed ARGB; for 0xFF3366CC the shifts give red 51, green 102, blue
                // 204.
                int red = (color >> 16) & 0xFF;     //bitwise shifting
                int green = (color >> 8) & 0xFF;
                int blue = (color >> 0) & 0xFF;
                sendRGB(red, green, blue);
            }
        });

        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                picker.setOldCenterColor(picker.getColor());
                //sample limit touch
                if (System.currentTimeMillis() - lstTouchTime < 100){
                    return;
                }
                lstTouchTime = System.currentTimeMillis();

                color = picker.getColor();
                int red = (color >> 16) & 0xFF;     //bitwise shifting
                int green = (color >> 8) & 0xFF;
                int blue = (color >> 0) & 0xFF;
                sendRGB(red, green, blue);
            }
        });
        sb_lightness = (SeekBar) layout.findViewById(R.id.sb_lightness);
        sb_lightness.setOnSeekBarChangeListener(pwm_listener);
        tv_lightness = (TextView) layout.findViewById(R.id.tv_lightness);
        // Only the label and the static are set to 32768 here; the seek bar's own starting
        // position is not changed.
        int lightness_value = 0x08000;
        tv_lightness.setText("lightness: " + lightness_value);
        lightness = (short) lightness_value;
        Button btn_hsl_dismiss = (Button) layout.findViewById(R.id.btn_hsl_dismiss);
        btn_hsl_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs on every layout pass: the first pass sets up colorControl's rect and applies any
        // pending pointer sync, and the next pass removes the listener.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isMeasured) {
                    isMeasured = true;
                    //here to add sync pointer
                    if (colorControl != null) {
                        colorControl.initRect();
                        if (needSync && syncRect != null) {
                            colorControl.syncPointerImpl(syncX, syncY, syncRect);
                        }
                        needSync = false;
                    }
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        builder.setView(layout);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setCancelable(true);
        Window window = getDialog().getWindow();
        DisplayMetrics dm = getScreenDM();
        // Places the window at the top left, 150 px below the top edge, and as wide as the screen.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 150;
        params.width = dm.widthPixels;
        window.setAttributes(params);
        //not dismiss when touch outside
        getDialog().setCancelable(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (colorControl != null) {
            colorControl.onTouch(event);
        }
        // Returning true consumes every touch, even when colorControl is null.
        return true;
    }

    private DisplayMetrics getScreenDM() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Expects channels from 0 to 255. It returns without sending for black, where l is 0, and for
     * any gray, where max equals min, because neither has a defined hue.
     */
    public void sendRGB(float r, float g, float b) {
        r /= 255.0;
        g /= 255.0;
        b /= 255.0;
        float max = Math.max(Math.max(r, g), b);
        float min = Math.min(Math.min(r, g), b);
        double h, s, l = (max + min) / 2.0;
        if (l <= 0) return;
        float c = (max - min);
        if (c > 0) {
            // Saturation is chroma divided by (max+min) for the lower half of lightness, and by
            // (2-max-min) for the upper half.
            s = l <= 0.5 ? (double) c / (max + min) : c / (2.0 - max - min);
            float red = (max - r) / c,
                    green = (max - g) / c,
                    blue = (max - b) / c;

            // The hue sector is picked by the max and min channels. For 51,102,204, blue is max
            // and red is min, so h = 3 + (0.8-0.4)/0.6 ≈ 3.667, and dividing by 6 gives about
            // 0.611, or 220 degrees.
            if (r == max) h = (g == min ? 5.0 + blue : 1.0 - green);
            else if (g == max) h = (b == min ? 1.0 + red : 3.0 - blue);
            else h = (r == min ? 3.0 + green : 5.0 - red);
            h /= 6.0;
            Log.w(TAG, "rgb " + r + ", " + g + ", " + b + "->hsl " + (3.6 * h) + ", " + s + ", " + l);
        } else return;
        // The computed l is not sent; lightness stays whatever the seek bar set last. Pure red
        // gives h = 6/6 = 1.0, which becomes 65535 and is stored as -1.
        sendHSL((short)(h*HSL_FULL_SCALE),(short)(s*HSL_FULL_SCALE), (short)last_lightness);
    }

    /**
     * Mesh calls take lightness first, then hue, then saturation; last_lightness is not updated
     * here.
     */
    private void sendHSL(short h, short s, short l) {
        last_hue = h;
        last_saturation = s;
        Log.e(TAG, "sendHSL " + (h & 0xFFFF) + " " + (s &0xFFFF)+ " " + (l & 0xFFFF));
        if(MainActivity.singleControl){
            MeshService.getInstance().hslSet( MainActivity.target_vaddr, 0, l, h, s, MeshFunc.ACK_TYPE_NONE);
        }else{
            // A groupId of 0 means all nodes; any other value is passed minus one as a byte group
            // index.
            if(MainActivity.groupId==0){
                MeshService.getInstance().hslSetAll(l, h, s, MeshFunc.ACK_TYPE_NONE);
            }else{
                MeshService.getInstance().hslSetGroup((byte)(MainActivity.groupId - 1), l, h, s, MeshFunc.ACK_TYPE_NONE);
            }
        }
    }

    /**
     * Only the release of the bar sends a value, so dragging it sends one update.
     */
    private SeekBar.OnSeekBarChangeListener pwm_listener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            last_lightness = (short)seekBar.getProgress();
            sendHSL((short)last_hue, (short)last_saturation, (short)last_lightness);
        }
    };

}
