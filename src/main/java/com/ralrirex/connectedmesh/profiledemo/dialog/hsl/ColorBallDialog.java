/*
 * Full-width dialog with a color wheel and a lightness SeekBar that sends HSL set commands over
 * the mesh. Touches on the wheel go to a ColorBallControl, which reports hue and saturation
 * through moveAction. Releasing the SeekBar updates lightness. Both paths call sendHSL. That
 * method computes RGB twice, once in fixed-point integers and once in doubles, shows the results,
 * then sends the HSL values to one node, all nodes or a group. The current values live in static
 * fields shared by every instance.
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class ColorBallDialog extends DialogFragment implements View.OnTouchListener {
    public static final String TAG = ColorBallDialog.class.getSimpleName();

    private ColorControl colorControl;

    private boolean isMeasured = false;
    private float syncX, syncY;
    private Rect syncRect;
    private boolean needSync = false;

    /**
     * Each value holds 0..65535 in a short. Anything above 32767 is stored as a negative number,
     * so the code reads it back with &0xffff.
     */
    public static short hue, saturation, lightness;
    public static short r_compare, g_compare, b_compare;
    public static short r, g, b;

    private ColorControl.IFMoveAction listener;

    private SeekBar sb_lightness;
    private TextView tv_lightness;

    public static ColorBallDialog newInstance() {
        return new ColorBallDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogFullScreen);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_color_ball, null);

        ImageView ivPointer = (ImageView) dialogView.findViewById(R.id.ivPointerBall);
        ImageView ivColor = (ImageView) dialogView.findViewById(R.id.ivColorBall);

        sb_lightness = (SeekBar) dialogView.findViewById(R.id.sb_lightness);
        sb_lightness.setOnSeekBarChangeListener(pwm_listener);
        tv_lightness = (TextView) dialogView.findViewById(R.id.tv_lightness);
        tv_lightness.setText("lightness: 32768");
        // 32768 wraps to -32768 as a short, yet (lightness&0xffff) still prints and sends 32768.
        lightness = (short) 32768;

        // The constructor measures the views before layout, so its rectangles may be empty. The
        // layout listener below measures them again.
        colorControl = new ColorBallControl(ivPointer, ivColor, moveAction);
        ivColor.setOnTouchListener(this);
        ((Button)dialogView.findViewById(R.id.btn_hsl_dismiss)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        final ViewTreeObserver ob = dialogView.getViewTreeObserver();
        ob.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // On the first layout pass the views have real sizes and screen positions, so the
                // rectangles are recomputed. Any later pass removes this listener.
                if (!isMeasured) {
                    isMeasured = true;
                    if (colorControl != null) {
                        colorControl.initRect();
                        if (needSync && syncRect != null) {
                            colorControl.syncPointerImpl(syncX, syncY, syncRect);
                        }
                        needSync = false;
                    }
                } else {
                    ViewTreeObserver obs = dialogView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dlg = getDialog();
        dlg.setCancelable(true);
        Window window = getDialog().getWindow();
        DisplayMetrics dm = getScreenDM();
        // Pins the window to the top-left corner, 150 pixels down, and makes it as wide as the
        // screen.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 150;
        layoutParams.width = dm.widthPixels;
        window.setAttributes(layoutParams);
        // The dialog ends up non-cancelable, which leaves the dismiss button to close it.
        dlg.setCancelable(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (colorControl != null) {
            colorControl.onTouch(event);
        }
        // Returning true keeps the rest of the gesture coming to this view, including ACTION_UP,
        // which is where hue and saturation get reported.
        return true;
    }

    private ColorControl.IFMoveAction moveAction = new ColorControl.IFMoveAction() {
        @Override
        public void onAction(int cur_hue, int cur_saturation) {
            // The cast keeps the low 16 bits, so for example 40000 is stored as -25536 and read
            // back unchanged with &0xffff.
            hue = (short)cur_hue;
            saturation  = (short)cur_saturation;
            sendHSL();
            if (colorControl != null){
                colorControl.setViewHSL(cur_hue, cur_saturation);
            }
            else{
                Log.w(TAG, "colorControl null");
            }
        }

        @Override
        public void syncPointer(float x, float y, Rect rect) {
            // Does nothing when no listener has been set.
            if (listener == null)
                return;
            listener.syncPointer(x, y, rect);
        }
    };

    private DisplayMetrics getScreenDM() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Updates the RGB fields first so the text shows values that match what is sent. Routing
     * follows the same rules as the UART dialog: single target, groupId 0 for all nodes, otherwise
     * group index groupId-1.
     */
    private void sendHSL() {
        get_rgb(hue, saturation, lightness);
        double_get_rgb(hue, saturation, lightness);
        tv_lightness.setText("L:" + (lightness&0xffff) + ", H: " + (hue&0xffff) + ", S:" + (saturation&0xffff) + "\n" +
        "R: " + (r&0xffff) + ", G:" + (g&0xffff) + ",  B:" + (b&0xffff) + "\n"
        +"R_t: " + (r_compare&0xffff) + ", G_t:" + (g_compare&0xffff) + ",  B_t:" + (b_compare&0xffff) + "\n");
        if (MainActivity.singleControl){
            MeshService.getInstance().hslSet(MainActivity.target_vaddr, 0, lightness, hue, saturation, MeshFunc.ACK_TYPE_ALL);
        }
        else{
            if (MainActivity.groupId == 0)
                MeshService.getInstance().hslSetAll(lightness, hue, saturation, MeshFunc.ACK_TYPE_ALL);
            else
                MeshService.getInstance().hslSetGroup((byte)(MainActivity.groupId-1), lightness, hue, saturation, MeshFunc.ACK_TYPE_ALL);
        }
    }

    private SeekBar.OnSeekBarChangeListener pwm_listener = new SeekBar.OnSeekBarChangeListener(){
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
        }
        public void onStopTrackingTouch(SeekBar seekBar){
            //SeekBar monitor end
            lightness = (short) seekBar.getProgress();
            sendHSL();
        }
        public void onStartTrackingTouch(SeekBar seekBar){
            //SeekBar monitor begin
        }
    };

    /**
     * Floating-point HSL to RGB conversion with every channel normalized to 0..1. For example,
     * h=0, s=1, l=0.5 gives var_2=1 and var_1=0. Red gets vH=1/3 and returns v2=1. Green gets vH=0
     * and returns 0. Blue wraps -1/3 to 2/3 and returns v1=0. The result is pure red.
     */
    private void double_get_rgb(short hue, short saturation, short lightness){
        double var_r, var_g, var_b;
        double h = (hue&0xffff) / 65535.0;
        double s = (saturation&0xffff) / 65535.0;
        double l = (lightness&0xffff) / 65535.0;
        if (s == 0){
            var_r = l;
            var_g = l;
            var_b = l;
        }
        else{
            double var_1, var_2;
            if ( l < 0.5 ) var_2 = l * ( 1 + s );
            else           var_2 = ( l + s ) - ( s * l );
            var_1 = 2 * l - var_2;

            var_r = double_Hue_2_RGB(var_1, var_2, h + (1.0 / 3));
            var_g = double_Hue_2_RGB(var_1, var_2, h);
            var_b = double_Hue_2_RGB(var_1, var_2, h - (1.0 / 3));
        }

        // 1.0*65535 becomes (short)65535 = -1, which displays as 65535 after &0xffff.
        r_compare = (short) (var_r *65535);
        g_compare = (short) (var_g *65535);
        b_compare = (short) (var_b *65535);
    }

    /**
     * The same conversion in fixed point, where base stands for 1.0. Intermediate products stay
     * under 2^31: the largest is 65535*10000 = 655,350,000.
     */
    private void get_rgb(short hue, short saturation, short lightness){
        int var_r, var_g, var_b;
        int h = (hue&0xffff) * base / 65535;
        int s = (saturation&0xffff) * base / 65535;
        int l = (lightness&0xffff) * base / 65535;
        if (s == 0){
            var_r = l;
            var_g = l;
            var_b = l;
        }
        else{
            int var_1, var_2;
            // l is compared against 5000.0, which is half of base.
            if ( l < base * 0.5 ) var_2 = l * ( base * 1 + s ) / base;
            else           var_2 = ( l + s ) - ( s * l / base );
            var_1 = l * 2 - var_2;

            var_r = Hue_2_RGB(var_1, var_2, base * 1 / 3 + h);
            var_g = Hue_2_RGB(var_1, var_2, h);
            var_b = Hue_2_RGB(var_1, var_2, h - base * 1 / 3);
        }

        // Scales back from base to 0..65535. For example, var_r = 10000 gives 65535.
        r = (short) (var_r *65535/base);
        g = (short) (var_g *65535/base);
        b = (short) (var_b *65535/base);
    }

    // fixed-point scale used by the integer HSL to RGB conversion
    int base = 10000;
    /**
     * vH falls between -3333 and 13333 because h is in 0..base and at most base/3 is added or
     * subtracted, so a single wrap brings it into 0..base. The segment bounds mirror the double
     * version. base*2/3 uses integer division and gives 6666.
     */
    private int Hue_2_RGB(int v1, int v2, int _vH){
        int vH = _vH;
        if (vH<0)
            vH += base * 1;
        if (vH>base * 1)
            vH -= base * 1;
        if ((6*vH)<base * 1)
            return (v1+(v2-v1)*6*vH/ base);
        if ((2*vH)<base * 1)
            return (v2);
        if ((3*vH)< base * 2)
            return (v1+(v2-v1)*(base * 2/3 -vH)*6/ base);
        return (v1);
    }

    /**
     * Reference version of Hue_2_RGB in doubles. Its results fill the _compare fields, shown next
     * to the fixed-point ones.
     */
    private double double_Hue_2_RGB(double v1, double v2, double vH){
        if (vH<0)
            vH += 1;
        if (vH>1)
            vH -= 1;
        if ((6*vH)<1)
            return (v1+(v2-v1)*6*vH);
        if ((2*vH)<1)
            return (v2);
        if ((3*vH)<2)
            return (v1+(v2-v1)*(2.0/3-vH)*6);
        return (v1);
    }

}
