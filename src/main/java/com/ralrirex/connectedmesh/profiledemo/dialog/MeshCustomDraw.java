/*
 * Draws the mesh network as a tree on a grid that can be panned and pinch-zoomed. Nodes live in
 * the static pointList, which addNewPoint fills. onDraw lays out the plot area, turns the pinch
 * scale into an integer grid spacing and draws the grid. It then places each node from its vaddr
 * (calculateXY), draws it, and links it to its parent (getParent). Spacing, centre and point size
 * are kept in fields during onDraw because drawPoint and drawLine read them. A daemon timer and
 * the touch handlers request repaints through a Handler, and pinch and drag change _scaleFactor
 * and the offsets that the next onDraw reads.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ralrirex.connectedmesh.profiledemo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Mesh draw.
 * <br>
 * 1. Draw the relation of nodes in Mesh Network.<br>
 * 2. Make it scalable by pinch operation.<br>
 */
public class MeshCustomDraw extends View
{

    /**
     * Horizontal model units between tree layers; calculateXY multiplies it by depth minus one, so
     * a depth-3 node sits at x 70 before scaling.
     */
    int ONE_LAYER_X = 35;
    /**
     * One node of the tree; x and y are model coordinates that stay 0,0 until calculateXY fills
     * them, and mac is the label drawn beside the dot.
     */
    public static class PointInfo
    {
        int vaddr;
        int x, y;
        String mac;
        String info;
    }

    private static final String TAG = MeshCustomDraw.class.getSimpleName();
    /**
     * Static, so every instance draws the same list and MeshView.draw can rebuild it without a
     * view reference; addNewPoint keeps vaddr values unique.
     */
    public static List<PointInfo> pointList = new ArrayList<MeshCustomDraw.PointInfo>();

    /**
     * Delay in milliseconds before the first repaint tick; TIMER_INTERVAL is the period between
     * later ticks.
     */
    private int TIMER_STARTVAL  = 100;

    private int TIMER_INTERVAL  = 300;

    private ScaleGestureDetector _gestureDetector;
    private Timer mTimer;

    /**
     * Pinch zoom, which the listener keeps in [0.1, 2.5]; starting at the lower clip means the
     * view opens fully zoomed out.
     */
    private float _scaleFactor = (float)0.1;
    private float _scaleFactor_temp = 1;

    //-----------------------------------------------------
    //  1. For SCALE_FACTOR calculation
    //  2. For scale to reset into internal boundary
    //-----------------------------------------------------
    private float FLOAT_SCALE_FACTOR_MAX_CLIP = (float)2.5;
    /**
     * Their sum, 2.6, is used in onDraw to invert the pinch scale, so a larger zoom gives a
     * smaller SCALE_FACTOR.
     */
    private float FLOAT_SCALE_FACTOR_MIN_CLIP = (float)0.1;


    private int STABLE_MODE = 0, SWING_MODE = 2;

    /**
     * pinch_flag stays true from the first scale callback until ACTION_UP, which keeps a pinch
     * from also panning.
     */
    boolean touch_flag = false, pinch_flag = false;
    /**
     * Pan in pixels, added to the plot centre and to each node's screen x.
     */
    public int offset_x = 0, offset_y = 0;
    public long pdr_lib_version = 0;

    /**
     * Position of the previous touch event, so each move adds only the change since then.
     */
    private int touch_base_x = 0, touch_base_y=0;

    /**
     * Integer scale bounds used in onDraw: SCALE_FACTOR is clamped to [345, 500], and MAX minus
     * MIN, 400, divides SCALE_FACTOR_UNIT.
     */
    int SCALE_FACTOR_MIN = (int)(0.1*1000);
    int SCALE_FACTOR_MAX = (int)(0.5*1000);
    int SCALE_FACTOR_MIN_CLIP = (int)(0.345*1000);
    int SCALE_FACTOR_MAX_CLIP = (int)(0.5*1000);

    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fields, not locals, because drawPoint and drawLine place nodes relative to PDR_BASE_X1.
     */
    int PDR_BASE_X1, PDR_BASE_X2;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, which is the
     * UI thread when MeshView creates it, so timer ticks posted here end in invalidate on that
     * thread; the message content is ignored.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    /**
     * pinch gesture recognizer
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // onScale has applied every step of the pinch already, the last one included.
            _scaleFactor_temp = detector.getScaleFactor();

            if(_scaleFactor < FLOAT_SCALE_FACTOR_MIN_CLIP){
                _scaleFactor = FLOAT_SCALE_FACTOR_MIN_CLIP;
            }else if(_scaleFactor > FLOAT_SCALE_FACTOR_MAX_CLIP){
                _scaleFactor = FLOAT_SCALE_FACTOR_MAX_CLIP;
            }

            Log.e(TAG, "onScaleEnd " + _scaleFactor_temp + ", real:" + _scaleFactor);
            redraw("test");
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            pinch_flag = true;
            _scaleFactor_temp = detector.getScaleFactor();
            // Scale steps compound: two steps of 1.2 from 1.0 give 1.44, and the clamp then holds
            // the result in [0.1, 2.5].
            _scaleFactor *= _scaleFactor_temp;

            if(_scaleFactor < FLOAT_SCALE_FACTOR_MIN_CLIP){
                _scaleFactor = FLOAT_SCALE_FACTOR_MIN_CLIP;
            }else if(_scaleFactor > FLOAT_SCALE_FACTOR_MAX_CLIP){
                _scaleFactor = FLOAT_SCALE_FACTOR_MAX_CLIP;
            }

            Log.e(TAG, "onScale " + _scaleFactor_temp + ", real:" + _scaleFactor);
            redraw("test");

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Set as soon as a pinch begins, so ACTION_MOVE stops panning for the rest of the
            // gesture.
            pinch_flag = true;
            redraw("test");
            return super.onScaleBegin(detector);
        }
    };

    Context main_context;

    public void resetOffset() {
        // Zoom 1 and no pan; the next onDraw maps zoom 1 to a SCALE_FACTOR of about 405.
        _scaleFactor    = 1;
        offset_x        = 0;
        offset_y        = 0;
        redraw("test");
    }

    /**
     * Repaint in interval by timer
     */
    public void timer_Tick() {
        // Runs on the timer thread, so it only posts to mHandler instead of invalidating directly.
        redraw("test");
    }

    public void PDRlibver(int ver) {
        pdr_lib_version = ver;
    }


    //--------------------------------------------------
    // Constructor
    //--------------------------------------------------
    public MeshCustomDraw(Context context) {
        super(context);

        main_context          = context;
        _gestureDetector = new ScaleGestureDetector(main_context, _simpleListener);

        //----------------------------------------------------------
        // Set timer for periodic repaint.
        //----------------------------------------------------------
        mTimer = new Timer(true);
        // Timer(true) runs ticks on a daemon thread; each tick posts one repaint, first after 100
        // ms and then every 300 ms, until onDetachedFromWindow cancels it.
        mTimer.schedule(new TimerTask(){
            public void run() {
                timer_Tick();
            }
        }, TIMER_STARTVAL, TIMER_INTERVAL);
    }

    /**
     * The repaint timer ends with the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        mTimer.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * send signal to handler
     * @param content
     */
    private void redraw(String content) {
        // Posting through mHandler lets any thread ask for a repaint, while invalidate itself runs
        // on the handler's thread.
        Message message = new Message();
        message.obj = content;
        mHandler.sendMessage(message);
    }

    //----------------------------------------------------
    // Repaint
    //----------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        // Each frame recomputes the layout from the canvas size; the order below matters because
        // later steps read fields that earlier steps set.
        Resources res = getResources();

        int PDR_WIDTH, PDR_HEIGHT;

        //---------------------------------------------------
        // screen layout
        //---------------------------------------------------
        int BITMAP_X, BITMAP_Y, BITMAP_WIDTH, BITMAP_HEIGHT;
        PDR_WIDTH     = canvas.getWidth();
        int PDR_HEIGHT_DISPLAY = canvas.getHeight();
        // Margins are 2% top and bottom and 3% left and right: a 1000×2000 canvas gives BITMAP_X
        // 30 and BITMAP_Y 40, and a 940×1920 plot spanning x 30 to 970 and y 40 to 1960.
        BITMAP_Y      = PDR_HEIGHT_DISPLAY * 2 / 100;
        BITMAP_X      = PDR_WIDTH * 3 / 100;

        BITMAP_WIDTH  = canvas.getWidth();
        BITMAP_HEIGHT = PDR_HEIGHT_DISPLAY * 100 / 100;
        PDR_WIDTH  =  BITMAP_WIDTH - BITMAP_X*2;
        PDR_HEIGHT = BITMAP_HEIGHT - BITMAP_Y*2;
        PDR_BASE_X1= BITMAP_X;
        PDR_BASE_X2= BITMAP_X + PDR_WIDTH;

        // The background is decoded and scaled to the plot size on every frame, then drawn at the
        // plot's top-left corner.
        canvas.drawBitmap (Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeResource(res, R.drawable.pdr_background),
                                    PDR_WIDTH,
                                    PDR_HEIGHT, false), BITMAP_X, BITMAP_Y, null);

        int PDR_BASE_Y1   = BITMAP_Y;
        int PDR_BASE_Y2   = BITMAP_Y + PDR_HEIGHT;

        int x_pos, y_pos, p_int;

        paint.setColor(Color.argb(255, 255, 255, 255));

        //----------------------------------------------------
        // scale factor
        //----------------------------------------------------
        int SCALE_FACTOR  = (int)((FLOAT_SCALE_FACTOR_MAX_CLIP+FLOAT_SCALE_FACTOR_MIN_CLIP - _scaleFactor)*100)
                + (SCALE_FACTOR_MIN_CLIP - SCALE_FACTOR_MIN) ;

        // Pixels per step of reversed_scale: for a 1920 px plot, (480 − 320)/400 is 0 in integer
        // division and is raised to 1; it reaches 2 only when the plot is about 9600 px tall.
        SCALE_FACTOR_UNIT = ((PDR_HEIGHT/4 - PDR_HEIGHT/6)*1)/(SCALE_FACTOR_MAX - SCALE_FACTOR_MIN ) ;
        if(SCALE_FACTOR_UNIT <= 1) SCALE_FACTOR_UNIT=1;



        // SCALE_FACTOR above is (2.6 − _scaleFactor)·100 + 245, so zooming in lowers it: the
        // starting 0.1 gives about 495, zoom 1 about 405, and zoom beyond 1.6 falls under 345 and
        // is clamped.
        if(SCALE_FACTOR < SCALE_FACTOR_MIN_CLIP){
            Log.w(TAG, "scale = SCALE_FACTOR_MIN_CLIP " + SCALE_FACTOR);
            SCALE_FACTOR = SCALE_FACTOR_MIN_CLIP;
        }else if(SCALE_FACTOR > SCALE_FACTOR_MAX_CLIP){
            Log.w(TAG, "scale = SCALE_FACTOR_MAX_CLIP " + SCALE_FACTOR);
            SCALE_FACTOR = SCALE_FACTOR_MAX_CLIP;
        }

        // (2) axis lines
        //---------
        paint.setColor(Color.argb(255, 220, 220, 220));
        paint.setStrokeWidth(3);

        // Plot centre shifted by the pan; grid lines and node y positions are measured from it.
        center_x = PDR_BASE_X1 + (PDR_BASE_X2-PDR_BASE_X1)/2 + offset_x;
        center_y = PDR_BASE_Y1 + (PDR_BASE_Y2-PDR_BASE_Y1)/2 + offset_y;

        // The vertical axis lands at center_x minus half the width, which is PDR_BASE_X1 +
        // offset_x, and like the horizontal axis it is drawn only while the centre lies inside the
        // plot.
        if(center_x > PDR_BASE_X1 && center_x < PDR_BASE_X2) {
            canvas.drawLine(center_x  - (PDR_BASE_X2-PDR_BASE_X1)/2,
                            (float) PDR_BASE_Y1,
                            center_x  - (PDR_BASE_X2-PDR_BASE_X1)/2,
                            (float) PDR_BASE_Y2,
                            paint);   // draw vertical line
        }
        if(center_y > PDR_BASE_Y1 && center_y < PDR_BASE_Y2) {
            canvas.drawLine((float) PDR_BASE_X1,
                            center_y,
                            (float) PDR_BASE_X2,
                            center_y,
                            paint);   // draw horizontal line
        }
        //----------------------------------------------------------------
        // reverse mapping, keep up the line in small
        //----------------------------------------------------------------
        paint.setColor(Color.argb(255, 220, 220, 220));
        paint.setStrokeWidth(1);
        // Grid spacing in unit steps is 500 − SCALE_FACTOR: 495 gives 5, 405 gives 95 and 345
        // gives 155; 500 would give 0, and the floor of 1 keeps the loops below from stalling.
        reversed_scale = (SCALE_FACTOR_MAX  - SCALE_FACTOR_MIN) - (SCALE_FACTOR - SCALE_FACTOR_MIN);
        if(reversed_scale <=0) reversed_scale = 1;

        // (3) vertical grid lines - right
        //-------------------
        p_int = 0;
        // Spacing is at least 1 pixel, so each loop ends; p_int starts at 0 here to draw the
        // centre line, and the X1 check skips lines when the centre is panned left of the plot.
        while( (center_x + p_int*reversed_scale*SCALE_FACTOR_UNIT) < PDR_BASE_X2) {
            x_pos = center_x + p_int*reversed_scale*SCALE_FACTOR_UNIT;

            if(x_pos > PDR_BASE_X1) canvas.drawLine( (float) x_pos,(float) PDR_BASE_Y1    ,
                    (float) x_pos,(float) PDR_BASE_Y2    ,    paint);   // draw vertical line
            p_int = p_int + 1;
        }
        //
        // (3) vertical grid lines - left
        //-------------------
        p_int = 1;
        // Starts at 1 because the right-hand loop already drew the centre line.
        while( (center_x - p_int*reversed_scale*SCALE_FACTOR_UNIT) > PDR_BASE_X1) {
            x_pos = center_x - p_int*reversed_scale*SCALE_FACTOR_UNIT;
            if(x_pos < PDR_BASE_X2) canvas.drawLine( (float) x_pos,(float) PDR_BASE_Y1    ,
                    (float) x_pos,(float) PDR_BASE_Y2    ,    paint);   // draw vertical line
            p_int = p_int + 1;
        }
        //
        // (4) horizontal grid lines - below center
        //-------------------
        p_int = 1;
        while( (center_y + p_int*reversed_scale*SCALE_FACTOR_UNIT) < PDR_BASE_Y2) {
            y_pos = center_y + p_int*reversed_scale*SCALE_FACTOR_UNIT;
            if(y_pos > PDR_BASE_Y1) canvas.drawLine( (float) PDR_BASE_X1     ,    (float) y_pos     ,
                    (float) PDR_BASE_X2     ,    (float) y_pos      ,    paint);   // draw horizontal line
            p_int = p_int + 1;
        }
        //
        // (5) horizontal grid lines - above center
        //---------------------
        p_int = 1;
        while( (center_y - p_int*reversed_scale*SCALE_FACTOR_UNIT) > PDR_BASE_Y1) {
            y_pos = center_y - p_int*reversed_scale*SCALE_FACTOR_UNIT;
            if(y_pos < PDR_BASE_Y2) canvas.drawLine( (float) PDR_BASE_X1      ,  (float) y_pos        ,
                    (float) PDR_BASE_X2      ,  (float) y_pos        ,    paint);   // draw horizontal line
            p_int = p_int + 1;
        }

        // Clipping after the grid confines the nodes, labels and links drawn next to the plot, and
        // with no save or restore it holds for the rest of this frame.
        canvas.clipRect(PDR_BASE_X1, PDR_BASE_Y1, PDR_BASE_X2, PDR_BASE_Y2);

        // The default is overwritten below: SCALE_FACTOR above 480 gives 4 px dots, above 450
        // gives 6, and otherwise 8, so the start value 495 gives 4 and dots grow as the user zooms
        // in.
        pointsize = 4;

        //---------------------------------------------------
        // Point size by scale
        //---------------------------------------------------
        if(SCALE_FACTOR>480)
            pointsize = 4;
        else if(SCALE_FACTOR>450)
            pointsize = 6;
        else
            pointsize = 8;

        // Positions are filled in before any link is drawn, so drawFatherChild can read every
        // node's coordinates.
        checkVaddrPoint(canvas);

        drawFatherChild(canvas);
    }

    /**
     * Set by onDraw and read by drawPoint and drawLine within the same frame.
     */
    int center_x;
    int center_y;
    int SCALE_FACTOR_UNIT ;
    int reversed_scale;
    int pointsize = 4;

    /**
     * A vaddr already in the list is ignored and keeps its first mac; new nodes start at 0,0 so
     * checkVaddrPoint knows to place them.
     */
    public static void addNewPoint(int vaddr, String mac) {
        int i = 0;
        for(i=0; i<pointList.size(); i++) {
            if(vaddr == pointList.get(i).vaddr)
                return;
        }
        PointInfo pointInfo = new PointInfo();

        pointInfo.vaddr = vaddr;
        pointInfo.x = 0;
        pointInfo.y = 0;
        pointInfo.mac = mac;
        pointList.add(pointInfo);
    }

    public static void clearPoint() {
        pointList.clear();
    }

    /**
     * Links each node to the node whose vaddr equals getParent of its own; the inner scan is
     * linear, so a frame costs n² comparisons.
     */
    private void drawFatherChild(Canvas canvas) {
        int child = 0, parent = 0;
        for(child=0; child < pointList.size();child++) {
            // vaddr 1 is treated as the root and gets no link; getParent maps every depth-1 node
            // to it.
            if(pointList.get(child).vaddr != 1) {
                int parentVaddr = getParent(pointList.get(child).vaddr);
                for(parent=0; parent < pointList.size(); parent++) {
                    if(pointList.get(parent).vaddr == parentVaddr) {

                        drawLine(canvas, pointList.get(child).x, pointList.get(child).y, pointList.get(parent).x, pointList.get(parent).y);
                    }
                }
            }
        }
    }

    private void checkVaddrPoint (Canvas canvas) {
        int i;
        for(i=0; i < pointList.size();i++) {
            // 0,0 marks an unplaced node; a node whose computed place is itself 0,0, such as vaddr
            // 1, is recomputed each frame to the same value.
            if(0 == pointList.get(i).x && 0 == pointList.get(i).y) {
                calculateXY(i);
            }
            drawPoint(canvas, pointList.get(i).x, pointList.get(i).y, pointList.get(i).mac);
        }
    }

    /**
     * Reads the vaddr as 2-bit groups from the low bits up, one layer per group with values 1 to
     * 3: depth sets x, and the groups read as base-3 digits set y.
     */
    private void calculateXY(int index) {
        int layer = 0;
        int vaddr = 0;
        int group = 0;
        int x,y;
        int depth=0, channel=0, power=1;
        if(index >= pointList.size()) return;
        vaddr = pointList.get(index).vaddr;
        // each 2-bit group of the vaddr is one layer; count the layers
        for(layer=0; layer<8; layer++) {
            group = (vaddr>>(layer*2))&0x03;
            if(group == 0) {
                // power ends as 3 to the power depth − 1, for example 3 for a depth-2 node.
                power = power/3;
                break;
            }
            depth++;
            power *= 3;
        }

        // Group values 1, 2 and 3 become digits 0, 1 and 2, with layer 0 most significant: vaddr
        // 0x0E has groups 2 then 3, so channel is 1·3 + 2 = 5.
        for(layer=0; layer<depth; layer++) {
            group = (vaddr>>(layer*2))&0x03;
            if(group == 2) {
                channel += Math.pow(3,depth-1-layer);
            }else if(group == 3) {
                channel += Math.pow(3,depth-1-layer) * 2;
            }
        }

        x = (depth-1) * ONE_LAYER_X;
        // Depth-1 nodes sit at y 0, 1 or 2; for 0x0E with power 3, y is 6·81 + (5/3 = 1)·81 − 162
        // = 405 and x is 35.
        if(1 == depth) y = channel;
        else {
            y=(int)((channel+1)*243.0/power + channel/3*243.0/power)-162;
        }

        pointList.get(index).x = x;
        pointList.get(index).y = y;
    }

    private void drawPoint(Canvas canvas, int one_point_x, int one_point_y, String point_info) {
        // Model coordinates are multiplied by the grid spacing and truncated: x 35 at spacing 5
        // becomes 175, drawn at PDR_BASE_X1 + 20 + offset_x + 175, and y is subtracted from
        // center_y so larger y is drawn higher.
        one_point_x   =(int)(one_point_x*100.0f*reversed_scale*SCALE_FACTOR_UNIT)/100;
        one_point_y   =(int)(one_point_y*100.0f*reversed_scale*SCALE_FACTOR_UNIT)/100;

        one_point_x   =PDR_BASE_X1 + 20+ offset_x+ one_point_x ;
        one_point_y   =center_y    - one_point_y;
        paint.setColor (Color.argb (255, 255, 0, 0));
        canvas.drawCircle (one_point_x, one_point_y, pointsize, paint);

        // Labels grow with zoom: spacing 5 gives 50·5/145 + 10 = 11, and spacing 155 gives 63.
        int textSize = (50*reversed_scale)/145+10;

        paint.setTextSize(textSize);
        // Rotating about the dot makes the mac run upward from it, and the opposite rotation right
        // after restores the canvas for the next node.
        canvas.rotate(-90, one_point_x, one_point_y);
        canvas.drawText(point_info, one_point_x, one_point_y, paint);
        canvas.rotate(90, one_point_x, one_point_y);
    }

    private void drawLine (Canvas canvas, int one_point_x, int one_point_y,
            int parent_point_x, int parent_point_y) {
        // Applies drawPoint's mapping to both ends, so each link meets the dots exactly.
        one_point_x   =(int)(one_point_x*100.0f*reversed_scale*SCALE_FACTOR_UNIT)/100;
        one_point_y   =(int)(one_point_y*100.0f*reversed_scale*SCALE_FACTOR_UNIT)/100;

        parent_point_x = (int)(parent_point_x*100.0f*reversed_scale*SCALE_FACTOR_UNIT)/100;
        parent_point_y = (int)(parent_point_y*100.0f*reversed_scale*SCALE_FACTOR_UNIT)/100;

        one_point_x   =PDR_BASE_X1 + 20+ offset_x+ one_point_x;
        one_point_y   =center_y - one_point_y;

        parent_point_x   =PDR_BASE_X1 + 20+ offset_x+ parent_point_x;
        parent_point_y   =center_y - parent_point_y;

        paint.setColor (Color.argb (255, 0, 255, 0));
        paint.setStrokeWidth(1);
        canvas.drawLine (one_point_x, one_point_y, parent_point_x, parent_point_y, paint);
    }

    /**
     * Builds the three children of a vaddr by filling its first empty group with 1, 2 or 3, logs
     * them and recurses on each.
     */
    public void addChild(int vaddr){
        int depth = 0; // devices' max vaddr channel is 5
        int childA = 0, childB = 0, childC = 0;
        String test_first = "", test_second = "", test_third = "";
        for(int i = 0; i < 8; i++) {
            if(((vaddr>>i*2) & 0x03) != 0 )
                depth ++;
            else
                break;
        }
        // The depth check ends the recursion: each call adds one layer, so from depth d the calls
        // stop at depth 6 after 3 + 9 + … + 3^(6−d) of them.
        if(depth > 5) return;

        // For vaddr 0x2 (depth 1) the children are 0x6, 0xA and 0xE.
        childA = vaddr | (1<<(depth*2));
        test_first = Integer.toHexString (childA);
        childB = vaddr | (2<<(depth*2));
        test_second = Integer.toHexString (childB);
        childC = vaddr | (3<<(depth*2));
        test_third = Integer.toHexString (childC);

        Log.w(TAG, "draw child: " + test_first + " "+ test_second + " " + test_third);

        addChild(childA);
        addChild(childB);
        addChild(childC);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // The detector sees every event first, so pinch_flag is already set when the ACTION_MOVE
        // case checks it.
        _gestureDetector.onTouchEvent (event);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touch_flag = true;

            touch_base_x = (int) event.getX();
            touch_base_y = (int) event.getY();

            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            if (touch_flag && !pinch_flag) {
                int touch_x, touch_y;
                touch_x = (int) event.getX();
                touch_y = (int) event.getY();

                // Adds only the movement since the last event and then moves the base, so a 40 px
                // drag spread over several events pans exactly 40 px.
                offset_x = offset_x + touch_x - touch_base_x;
                offset_y = offset_y + touch_y - touch_base_y;

                touch_base_x = touch_x;
                touch_base_y = touch_y;
            }

            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            // This is the only place pinch_flag is cleared, so panning resumes only after all
            // fingers lift.
            pinch_flag = false;
            touch_flag = false;
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:

            break;

        }
        // Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    /**
     * Builds a mask over the non-empty groups, then at the first empty group clears the group
     * before it, which strips the deepest layer: 0x0E gives mask 0x3 and parent 0x2.
     */
    private int getParent(int vaddr) {
        int parent = 0;
        // mask all layers except the last one
        for(int i = 0; i < 8; i++) {
            if(((vaddr>>i*2) & 0x03) != 0 ) {
                parent |= (3<<(i*2));
            }
            else {
                parent &= (~(3<<((i-1)*2)));
                break;
            }
        }
        // A depth-1 vaddr strips to 0, which is reported as the root vaddr 1.
        if((vaddr&parent) ==0)
            return 1;
        else
            return vaddr&parent;
    }
}
