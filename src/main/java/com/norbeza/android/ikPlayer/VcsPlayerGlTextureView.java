/*
 * Displays video frames through a GLESRendererImpl and adds pan and zoom controls on top. Callers
 * first set the frame size and format, then pass each frame either as separate Y, U and V planes
 * or as one packed buffer; the renderer stores it and the view requests a single draw. Lifecycle
 * and surface callbacks are passed on to the renderer. The indexcount field is shared state: each
 * frame resets it and each move or zoom call increments it, so a draw is requested for a gesture
 * step only once more than four steps have arrived since the last frame.
 */
package com.norbeza.android.ikPlayer;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.norbeza.android.Mylog;

public class VcsPlayerGlTextureView extends IKESTextureView {
    protected static final String TAG = "DemoGlesTextureView";
    /**
     * Created once in init and never replaced, so calls without a null check still reach a
     * renderer.
     */
    GLESRendererImpl renerer=null;
    private boolean myControl =false;

    private GestureDetector mTapDetector;
    private ScaleGestureDetector mScaleDetector;
    private float mLastSpan = 0;

    private long mLastNonTapTouchEventTimeNS = 0;

    /**
     * Flag that turns the renderer's pan and zoom control on or off; it is passed to the renderer
     * at creation and again before every frame.
     */
    private boolean usectrl =false;

    public VcsPlayerGlTextureView(Context context) {
        super(context);
        init(context);
    }
    public VcsPlayerGlTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public interface MviewClick{
        public void mOnClick(MotionEvent e,int viewid);
    }
    private void init(Context context) {
        renerer = new GLESRendererImpl();
        if(renerer!= null) {
            // usectrl is still false here, so pan and zoom control starts disabled.
            renerer.openctrl(usectrl);
        }
        setRenderer(renerer);
        // render only when requested
        setRenderMode(0);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(isHardwareAccelerated()){}
    }

    /**
     * No frame data is passed here; this only tells the renderer the width, height and format of
     * the frames that follow.
     */
    public void update(int w, int h,int format){
        renerer.setYuvDataSize(w,h,format);
    }

    public void setCameraId(int cameraid){
        if(renerer !=null){
            renerer.setCameraId(cameraid);
        }
    }
    public void setLANDSCAPE(int rotation){
        if(renerer !=null){
            renerer.setViewRotate(rotation);
        }
    }
    /**
     * The control flag is reapplied and indexcount is cleared before the planes go to the
     * renderer, so gesture counting starts over at every frame; requestRender then asks for one
     * on-demand draw.
     */
    public void update(byte[] y, byte[] u, byte[] v, int w, int h){

        if(renerer !=null) {
            renerer.openctrl(usectrl);
        }
        indexcount = 0;
        renerer.feedData(y,u,v,w,h);

        requestRender();
    }

    public void update(byte[] data,int len){;
        if(renerer !=null) {
            renerer.openctrl(usectrl);
        }
        indexcount = 0;
        renerer.feedData(data,len);
        requestRender();
    }
    /**
     * Calls the renderer's mfeedData and then requests a render so the result is drawn.
     */
    public void cleanpixels(){
        renerer.mfeedData();
        requestRender();
    }
    @Override
    public void onResume() {
        super.onResume();
        if(renerer !=null){
            renerer.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(renerer !=null){
            renerer.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(renerer !=null){
            renerer.onDestroy();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
        Mylog.sendlog("onSurfaceTextureSizeChanged  "+width+" x "+height);
        if(renerer!=null){
            // The view size is stored before onSurfaceChanged runs, so the renderer already has
            // the new size when it handles the change.
            renerer.setViewSize(width, height);
            renerer.onSurfaceChanged(width,height);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        if(renerer!=null){
            renerer.updateview();
        }
    }

    public void setViewRotate(int rotate){
        if(renerer!=null){
            renerer.setViewRotate(rotate);
        }
    }

    public void setViewflip(boolean hflip,boolean vflip){
        if(renerer!=null){
            renerer.setViewflip(hflip,vflip);
        }
    }
    public void setViewId(int Id){

    }
    public void setViewScaleType(int type){
        if(renerer!=null){
            renerer.setViewScaleType(type);
        }
    }
    public void customDisplayCtrl(boolean enable){
        if(renerer!=null){
            renerer.useCustomViewCtrl(enable);
        }
    }

    /**
     * Number of move or zoom calls since the last frame. For example, after a frame, calls 1 to 4
     * only change renderer state, and calls 5 and later also request a render.
     */
    private int indexcount =0;
    public void move(final float x, final float y){
        if(renerer!=null){
            Mylog.sendlogD("move "+x+" "+y+" "+indexcount);
            indexcount++;
            if (indexcount> 4){
                renerer.move(x,y);
                requestRender();
            }else{
                renerer.move(x,y);
            }
        }
    }
    public void zoom(final float factor){
        if(renerer!=null){
            Mylog.sendlogD("scale "+factor+" "+indexcount);
            indexcount++;
            if(indexcount >4){
                renerer.zoom(factor);
                requestRender();
            }else{
                renerer.zoom(factor);
            }
        }
    }
     public void openViewZoomAndMove(boolean enable){
         if (renerer !=null){
             renerer.openctrl(enable);
             requestRender();
         }
         // The flag is kept even when there is no renderer, so the next frame update passes it on.
         usectrl = enable;
     }
     public void useMyControl(boolean enable){
         myControl =enable;
     }
     public float getCurrentScale(){
         if(renerer !=null){
             return renerer.getCurrentScale();
         }
         // Falls back to an unscaled value of 1.0 when there is no renderer.
         return 1.0f;
     }

     public void directZoom(float factor){
         if(renerer !=null){
             renerer.directZoom(factor);
             requestRender();
         }
     }
     /**
      * Distance between the two fingers when the second one went down; the zoom ratio divides the
      * current distance by this value.
      */
     private double lastDis;
     private final int NONE = 0;
     private final int ZOOM = 1;
     private final int DRAG = 2;
     private int status = NONE;

     PointF midPoint = new PointF();
     PointF startPoint = new PointF();
     /**
      * Small touch state machine. A first finger records the start point and enters DRAG, a second
      * finger records the distance and midpoint and enters ZOOM, a move computes an offset or a
      * ratio depending on the state, and lifting a finger returns to NONE. Every event is
      * consumed.
      */
     private View.OnTouchListener myTouch = new OnTouchListener() {
         @Override
         public boolean onTouch(final View view, MotionEvent event) {
             switch (event.getAction() & MotionEvent.ACTION_MASK) {
                 case MotionEvent.ACTION_DOWN:
                     startPoint.set(event.getX(), event.getY());
                     status = DRAG;
                     break;
                 case MotionEvent.ACTION_POINTER_DOWN://多点触摸事件
                     lastDis = getFingerDis(event);
                     midPoint = getMidPoint(event);
                     status = ZOOM;
                     break;
                 case MotionEvent.ACTION_MOVE:
                     switch (status) {
                         case DRAG:
                             // The offset is measured from the touch-down point, not from the
                             // previous move, so it grows over the whole drag. For example, a
                             // touch-down at (10,20) and a move to (40,25) give dx=30 and dy=5.
                             final float dx = event.getX() - startPoint.x;
                             final float dy = event.getY() - startPoint.y;
                             new Runnable() {
                                 @Override
                                 public void run() {
                                     if (renerer != null) {
                                         renerer.move(dx, dy);
                                     }

                                 }
                             };
                             Mylog.sendlog("move::"+dx+" "+dy);
                             break;

                         case ZOOM:
                             // For example, a start distance of 100 px and a current distance of
                             // 150 px give a ratio of 1.5. A start distance of zero gives an
                             // infinite or NaN ratio instead of an exception.
                             final float mscale = (float) (getFingerDis(event) / lastDis);
                             new Runnable() {
                                 @Override
                                 public void run() {
                                     if (renerer != null) {
                                         renerer.zoom(mscale);
                                     }

                                 }
                             };
                             Mylog.sendlog("mscale::"+mscale);
                             break;
                     }
                     break;
                 case MotionEvent.ACTION_UP:
                 // Lifting either finger ends ZOOM, and the finger left on the screen does not
                 // drag until a new ACTION_DOWN starts DRAG again.
                 case MotionEvent.ACTION_POINTER_UP://多点松开    非最后一个手指放开时触发
                     status = NONE;
                     break;
             }
             return true;
         }
     };

    /**
     * Straight-line distance between pointers 0 and 1, so at least two pointers must be down. For
     * example, a gap of 3 px horizontally and 4 px vertically gives 5.
     */
    private double getFingerDis(MotionEvent event) {
        double delX = Math.abs(event.getX(0) - event.getX(1));
        double delY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(delX * delX + delY * delY);
    }
    /*************取得两个手指的中间点******************/
    private PointF getMidPoint(MotionEvent event) {
        // Average of the two pointer positions. For example, (0,0) and (10,20) give (5,10).
        float midX = (event.getX(1) + event.getX(0)) / 2;
        float midY = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(midX, midY);
    }
}
