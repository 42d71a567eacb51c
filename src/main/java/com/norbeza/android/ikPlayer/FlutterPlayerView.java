/*
 * Shows video frames on a Flutter SurfaceTexture by handing a GLESRendererImpl to the base class's
 * GL thread. The constructor creates the renderer and gives it to the base, which starts the
 * thread. After that, each setter or update forwards to the renderer while it is non-null, and
 * onDestroy clears it. Frame feeds call requestRender so a redraw is queued once new data is in.
 * Two touch listeners, gated by useMyControl, turn drags and pinches into move and zoom calls:
 * ViewOnTouchListener works in OpenGL coordinates and myTouch in pixels. A third,
 * kViewOnTouchListener, tracks the same gesture state without calling them.
 */
package com.norbeza.android.ikPlayer;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.View;

public class FlutterPlayerView extends FlutterTextureRenderer {
    protected static final String TAG = "DemoGlesTextureView";
    /**
     * Created in init. The null checks around it cover the time after onDestroy.
     */
    GLESRendererImpl renerer = null;
    private VcsPlayerGlTextureView.MviewClick mviewClick =null;

    private int viewId=0;

    public FlutterPlayerView(SurfaceTexture surfaceTexture, int width, int height){
        super(surfaceTexture,width,height);
        // Field initializers have already run at this point, so these replace the 1280x720
        // defaults. They must come before init, which passes viewW and viewH to the renderer.
        this.viewW = width;
        this.viewH = height;
        init();
    }

    // 初始化
    private void init(){
        renerer = new GLESRendererImpl();
        renerer.setViewSize(viewW,viewH);
        // Hands the renderer to the base, whose init starts the GL thread with it. Because the
        // thread starts here, it is given the base's default continuous mode, and the when-dirty
        // mode set next only changes the field that requestRender checks.
        setmRenderer(renerer);
        // 按需渲染
        setmRendererMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Passes the frame geometry to the renderer without requesting a redraw; only the feed
     * variants below queue one.
     */
    public void update(int width, int height, int length) {
        if(renerer != null) {
            renerer.setYuvDataSize(width,height,length);
        }
    }

    public void setCameraId(int id){
        if(renerer != null) {
            renerer.setCameraId(id);
        }
    }

    /**
     * Same effect as setViewRotate: the angle goes to the renderer's rotation.
     */
    public void setLANDSCAPE(int angle) {
        if(renerer != null) {
            renerer.setViewRotate(angle);
        }
    }

    // 对外接口
    public void update(byte[] yData, byte[] uData, byte[] vData, int width, int height) {
        if(renerer != null) {
            renerer.feedData(yData, uData, vData, width, height);
            // The mode is when-dirty, so requestRender reaches the GL thread and the fed frame
            // gets drawn.
            requestRender();
        }
    }

    public void update(byte[] data,int len) {
        if(renerer != null) {
            renerer.feedData(data,len);
            requestRender();
        }
    }
    public void cleanpixels() {
        if(renerer != null) {
            // Same pattern as the feed calls: update the renderer, then queue a redraw so the
            // change shows.
            renerer.mfeedData();
            requestRender();
        }
    }

    public void setOnClick(VcsPlayerGlTextureView.MviewClick mviewClick){
        this.mviewClick =mviewClick;
    }

    public void setViewId(int Id){
        this.viewId=Id;
    }

    /**
     * 回调
     */
    public interface MviewClick
    {
        void mOnClick(MotionEvent event,int viewId);

    }

    @Override
    public void onResume(){
        // The base goes first, so the GL thread resumes before the renderer is told.
        super.onResume();
        if (renerer != null){
            renerer.onResume();
        }
    }

    @Override
    public void onPause(){
        // The thread is paused before the renderer.
        super.onPause();
        if (renerer != null){
            renerer.onPause();
        }
    }

    /**
     * The base stops the GL thread first, so the renderer is not destroyed while a frame is drawn;
     * then the renderer is cleared and the guarded setters become no-ops.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (renerer != null){
            renerer.onDestroy();
            renerer = null;
        }
    }

    /**
     * Updates the renderer's size and calls its onSurfaceChanged directly. The base's width and
     * height fields keep the constructor values.
     */
    public void onSurfaceTextureSizeChanged(int width, int height) {
        if(renerer != null) {
            renerer.setViewSize(width,height);
            renerer.onSurfaceChanged(width,height);
        }

    }

    public void setViewRotate(int angle){
        if(renerer != null) {
            renerer.setViewRotate(angle);
        }
    }

    public void setViewflip(boolean flip_x,boolean flip_y) {
        if(renerer != null) {
            renerer.setViewflip(flip_x,flip_y);
        }
    }

    public void setViewScaleType(int scaleType) {
        if(renerer != null) {
            renerer.setViewScaleType(scaleType);
        }
    }

    public void customDisplayCtrl(boolean custom){
        if(renerer != null) {
            renerer.useCustomViewCtrl(custom);
        }
    }

    /**
     * True from a second finger going down until a pointer lifts. It picks zoom over pan on
     * ACTION_MOVE in both OpenGL-coordinate listeners.
     */
    private boolean isZooming = false;

    /**
     * Last pointer-0 position in OpenGL coordinates, the origin for the next pan delta.
     */
    private float X = 0, Y = 0;

    /**
     * Two-finger distance from the previous event, in OpenGL units; each zoom ratio is measured
     * against it.
     */
    private double dis_start = 1.0;

    /**
     * Off by default. While it is false, ViewOnTouchListener and myTouch return false without
     * changing any state.
     */
    private boolean myControl = false;

    /**
     * Maps a pixel position to -1..1, with the left edge at -1 and the right at +1. The vertical
     * axis is flipped so the top is +1. With width 1000, x 250 gives -0.5; with height 800, y 200
     * gives 0.5.
     */
    private static float toOpenGLCoord(View view, float x, boolean horizontal) {
        return horizontal
                ? x / view.getWidth() * 2.0f - 1.0f
                : -(x / view.getHeight() * 2.0f - 1.0f);
    }

    /**
     * Euclidean distance. The argument order is both x values first, then both y values.
     */
    private static double computeDis(float x0, float x1, float y0, float y1) {
        return Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1
                - y0, 2));
    }

    /**
     * Updates the same shared X, Y, isZooming and dis_start as ViewOnTouchListener, but without
     * the myControl check and without calling move or zoom. It returns true for any non-null
     * event.
     */
    private View.OnTouchListener kViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean result = false;
            if (event != null) {

                float x0 = toOpenGLCoord(view, event.getX(), true);
                float y0 = toOpenGLCoord(view, event.getY(), false);

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        X = x0;
                        Y = y0;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        isZooming = true;

                        float x1 = toOpenGLCoord(view, event.getX(1), true);
                        float y1 = toOpenGLCoord(view, event.getY(1), false);

                        // Baseline for the pinch: the distance between pointers 0 and 1 when the
                        // second finger lands.
                        dis_start = computeDis(x0, x1, y0, y1);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        isZooming = false;
                        // Resets the pan origin to this event's pointer-0 position, so the next
                        // drag delta is measured from here.
                        X = x0;
                        Y = y0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isZooming) {
                            float x = toOpenGLCoord(view, event.getX(1), true);
                            float y = toOpenGLCoord(view, event.getY(1), false);

                            double distance = computeDis(x0, x, y0, y);

                            double scale = distance / dis_start;

                            dis_start = distance;
                        } else {
                            float dx = x0 - X;
                            float dy = y0 - Y;
                            X = x0;
                            Y = y0;
                        }

                        break;
                }

                result = true;
            }
            return result;
        }
    };

    private View.OnTouchListener ViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean result = false;
            try {
                // With the gate off, the event is left unconsumed and no state changes.
                if (!myControl) {

                    return result;
                }
                if (event != null) {

                    float x0 = toOpenGLCoord(view, event.getX(), true);
                    float y0 = toOpenGLCoord(view, event.getY(), false);

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            X = x0;
                            Y = y0;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            isZooming = true;

                            float x1 = toOpenGLCoord(view, event.getX(1), true);
                            float y1 = toOpenGLCoord(view, event.getY(1), false);

                            dis_start = computeDis(x0, x1, y0, y1);
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            isZooming = false;
                            X = x0;
                            Y = y0;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isZooming) {


                                float x = toOpenGLCoord(view, event.getX(1), true);
                                float y = toOpenGLCoord(view, event.getY(1), false);

                                double distance = computeDis(x0, x, y0, y);
                                // The ratio is incremental: dis_start moves to the new distance
                                // after each zoom, so the calls multiply to the total. Going from
                                // 0.4 to 0.5 gives zoom(1.25), then 0.6 gives zoom(1.2), and 1.25
                                // x 1.2 = 1.5 = 0.6/0.4. A baseline of 0 makes the ratio infinite
                                // or NaN.
                                double scale = distance / dis_start;
                                zoom((float) scale);
                                dis_start = distance;
                            } else {
                                // Delta in OpenGL units, where the full width spans 2. Dragging a
                                // quarter of the width to the right gives dx 0.5, and dragging
                                // down gives a negative dy.
                                float dx = x0 - X;
                                float dy = y0 - Y;

                                move(dx, dy);
                                X = x0;
                                Y = y0;
                            }

                            break;
                    }

                    result = true;
                }
            } catch (IllegalArgumentException r) {
                r.printStackTrace();
            }
            return result;
        }
    };

    public void move(float dx,float dy) {
        if(renerer != null) {
            renerer.move(dx,dy);
        }
    }

    public void zoom(float factor) {
        if(renerer != null) {
            renerer.zoom(factor);
        }
    }

    public void openViewZoomAndMove(boolean enable) {
        if(renerer != null) {
            renerer.openctrl(enable);
        }
    }

    public void useMyControl(boolean myControl){
        this.myControl = myControl;
    }

    /**
     * Modes for myTouch: DRAG from ACTION_DOWN, ZOOM from a wide enough second touch, and NONE
     * after ACTION_UP, when moves do nothing.
     */
    private final int MODE_DRAG = 1;
    private final int MODE_ZOOM = 2;
    private final int MODE_NONE = 0;
    private int currentMode = MODE_NONE;
    private float x1;
    private float y1;
    /**
     * tempX1 and tempY1 are not reset on ACTION_DOWN, so the step threshold is measured from the
     * last step, even one from an earlier gesture.
     */
    private float tempX0 = 0;
    private float tempY0 =0;
    private float tempX1 =0;
    private float tempY1 =0;

    private int stepX=0;
    private int stepY=0;

    private double myspacing;
    private int viewW = 1280;
    private int viewH = 720;

    /**
     * Pixel-based listener: drags become unit steps of -1, 0 or 1, and pinches pass the ratio to
     * the spacing at the second touch.
     */
    private View.OnTouchListener myTouch= new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean result = false;
            try {
                if (!myControl) {

                    return result;
                }
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        currentMode = MODE_DRAG;
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (currentMode == MODE_DRAG) {

                            float x = event.getX();
                            float y = event.getY();
                            // Steps reset on every move, so move is called on each drag move, with
                            // 0 on any axis that has not crossed the threshold.
                            stepX =0;stepY = 0;
                            // tempX0 ends up as the total x offset from the down point; the guard
                            // does not change the result.
                            if (tempX0 != x - x1) {
                                tempX0 = x - x1;
                            }

                            if (tempY0 != y - y1) {
                                tempY0 = y - y1;
                            }

                            // A step fires once the offset has changed by at least 4 px since the
                            // last step, and its sign is the sign of the total offset, not of the
                            // latest motion. With the finger down at x 100: at 106 stepX is 1
                            // (tempX1 becomes 6); at 108 it is 0; at 101 the offset has moved 5,
                            // so stepX is 1 again although the finger went left.
                            if (Math.abs(tempX0 - tempX1) >= 4) {
                                tempX1 = tempX0;
                                if (tempX0 < 0) {

                                    stepX = -1;
                                } else {

                                    stepX = 1;
                                }
                            }

                            if (Math.abs(tempY0 - tempY1) >= 4) {
                                tempY1 = tempY0;

                                if (tempY0 < 0) {

                                    stepY = -1;
                                } else {

                                    stepY = 1;
                                }
                            }
                            move(stepX,stepY);

                        } else if (currentMode == MODE_ZOOM) {

                            double newSpacing = spacing(event);
                            // The ratio is to the spacing fixed at ACTION_POINTER_DOWN, so each
                            // call carries the total scale since then. A spacing of 200 px that
                            // grows to 300 px gives zoom(1.5) on every move at that spacing.
                            float scale = (float) (newSpacing / myspacing);


                            zoom(scale);

                        }


                        break;
                    case MotionEvent.ACTION_UP:
                        //手指离开触摸板，
                        currentMode = MODE_NONE;
                        break;
                    // The mode is left as it is, so zoom continues until ACTION_UP. A move with
                    // one pointer left makes spacing throw, which the catch absorbs.
                    case MotionEvent.ACTION_POINTER_UP:
                        //当屏幕上有多个点被按住，松开其中一个
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        //当屏幕上已经有一个点被按住，此时再按下其他点
                        myspacing = spacing(event);
                        // Fingers 20 px apart or less leave the mode unchanged, which also keeps
                        // the zoom divisor above 20.
                        if (myspacing > 20) {
                            currentMode = MODE_ZOOM;
                        }

                        break;
                }

                result = true;
            } catch (IllegalArgumentException r) {
                r.printStackTrace();
            }
            return result;
        }
    };


    //两点的距离
    public double spacing(MotionEvent event) {
        // Needs at least two pointers; returns the pixel distance between indices 0 and 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);

    }

    //两点的中点
    public PointF XY(MotionEvent event) {
        // Midpoint of pointers 0 and 1: (100, 200) and (300, 400) give (200, 300).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }
}
