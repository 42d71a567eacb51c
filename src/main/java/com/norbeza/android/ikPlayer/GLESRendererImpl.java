/*
 * Renders frames through a DrawHelper that is created when the GL surface is created and dropped
 * on destroy, and calls that need the helper are skipped while it is absent. View settings go to
 * the helper at once when it exists and are also cached in fields. The cached values are pushed
 * again in one batch on the next update(dataWidth, dataHeight, dataSize) while initOK is true.
 * Frame data, move, zoom and scale queries are forwarded to the helper without caching.
 */
package com.norbeza.android.ikPlayer;

import android.opengl.GLES20;

import com.norbeza.android.VCS_EVENT_TYPE;

public class GLESRendererImpl implements IGLESRenderer {
    private static final String TAG = "GLESRendererImpl";
    private DrawHelper mDrawHelper = null;
    /**
     * True means the cached settings are still to be sent on the next data-size update; it starts
     * true so the first update(dataWidth, dataHeight, dataSize) applies the defaults, and update
     * clears it after one batch.
     */
    private boolean initOK = true;
    private int showType=2;
    private int mirroType = 0;
    private int cameraId=0;
    private boolean landscape=true;
    private int displayRotation=90;
    private boolean setmirror=false;
    private boolean setrotate=false;
    private boolean flipx=false;
    private boolean flipy=false;
    private int scaleType=VCS_EVENT_TYPE.CENTERINSIDE;
    private int rotateAngle=0;
    private boolean custom=false;
    private boolean ctrl=false;

    public GLESRendererImpl(){
    }

    @Override
    public void onSurfaceCreated() {
        LogHelper.d(TAG, LogHelper.getThreadName());
        mDrawHelper = new DrawHelper();
        // Runs on the GL thread once its context is current, so the helper exists from here on.
        GLES20.glClearColor(1, 0, 1, 1);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        LogHelper.d(TAG, LogHelper.getThreadName());
        GLES20.glViewport(0, 0, width, height);
        // The new size reaches the helper as both surface size and view size. If no helper exists
        // yet, one is created. In both cases initOK is set, so the next data-size update re-sends
        // all cached settings.
        if (mDrawHelper != null) {
            mDrawHelper.onSurfaceChanged(width, height);
            mDrawHelper.setViewSize(width, height);
        } else {
            mDrawHelper = new DrawHelper();
        }
        initOK=true;
    }

    @Override
    public void onDrawFrame() {
        if (mDrawHelper != null) {
            mDrawHelper.onDrawSelf();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * After this, forwarding calls are skipped, setters only update the cached fields, and
     * getCurrentScale returns 1 until onSurfaceCreated makes a new helper.
     */
    @Override
    public void onDestroy() {
        if (mDrawHelper != null) {
            mDrawHelper = null;
        }
    }

    public void update(int dataWidth,int dataHeight,int dataSize){
        if ( mDrawHelper != null ) {
            mDrawHelper.setDataSize(dataWidth, dataHeight, dataSize);
            // Settings are applied only once per initOK cycle. The setters below set initOK again,
            // except setLANDSCAPE, useCustomViewCtrl and openctrl, whose values wait for the next
            // trigger.
            if(initOK) {
                mDrawHelper.setScaleType(scaleType);
                mDrawHelper.setCameraId(cameraId);
                mDrawHelper.setDisplayRotation(displayRotation);
                mDrawHelper.setflip(flipx,flipy);
                mDrawHelper.setLANDSCAPE(landscape);
                // Both setDisplayRotation and setrotate receive the same cached displayRotation.
                mDrawHelper.setrotate(displayRotation);
                mDrawHelper.useCustomeView(custom);
                mDrawHelper.openctrl(ctrl);
                initOK=false;
            }
        }
    }
    public void update(byte[] yData, byte[] uData, byte[] vData, int stride,int height){
        if ( mDrawHelper != null ) {
            mDrawHelper.feedData(yData, uData, vData, stride,height);
        }
    }
    public void update(byte[] data,int length){
        if ( mDrawHelper != null ) {
            mDrawHelper.feedData(data, length);
        }
    }
    public void  setViewSize(int width, int height){
        if ( mDrawHelper != null ) {
            mDrawHelper.setViewSize(width, height);
        }
    }
    public  void setLANDSCAPE(boolean landscape){
        if ( mDrawHelper != null ) {
            mDrawHelper.setLANDSCAPE(landscape);

        }
        this.landscape = landscape;
    }

    public  void setCameraId(int id){
        if ( mDrawHelper != null ) {
            mDrawHelper.setCameraId(id);

        }
        this.cameraId=id;
    }
    public void setYuvDataSize(int dataWidth ,int dataHeight,int dataSize){
        update( dataWidth,dataHeight,dataSize);
    }
    /**
     * The frame is dropped when no helper exists yet; nothing is kept for later.
     */
    public void feedData(byte[] yData, byte[] uData, byte[] vData, int stride,int height){
        update(yData,uData,vData,stride,height);
    }
    public void feedData(byte[] data,int length){
        update(data,length);
    }
    public void mfeedData(){
        if ( mDrawHelper != null ) {
            mDrawHelper.mfeedData();
        }
    }
    /**
     * Changes no value; it only makes the next data-size update re-send every cached setting.
     */
    public void updateview(){
        initOK=true;
    }
    /**
     * Applies the scale type now if a helper exists and caches it, so it is sent again with the
     * next data-size update, including to a helper created after this call.
     */
    public void setViewScaleType(int scaleType) {
        if(mDrawHelper != null) {
            mDrawHelper.setScaleType(scaleType);
        }
        this.scaleType=scaleType;
        this.initOK=true;
    }
    public void setViewflip(boolean xflip,boolean yflip){
        if(mDrawHelper != null) {
            mDrawHelper.setflip(xflip,yflip);
        }
        this.flipx=xflip;
        this.flipy=yflip;
        this.initOK=true;
    }
    public void setViewRotate(int angle){
        if(mDrawHelper != null) {
            this.mDrawHelper.setDisplayRotation(angle);
        }
        this.displayRotation=angle;
        this.initOK=true;
    }
    public void useCustomViewCtrl(boolean isuserdef){
        if(mDrawHelper != null) {
            this.mDrawHelper.useCustomeView(isuserdef);
        }
        this.custom=isuserdef;
    }
    public void  move(float x,float y) {
        if(mDrawHelper != null) {
            this.mDrawHelper.move(x,y);
        }
    }
    public void  zoom(float factor) {
       if(mDrawHelper != null) {
            this.mDrawHelper.zoom(factor);
        }
    }
    public void  openctrl(boolean open) {
        if(mDrawHelper != null) {
            this.mDrawHelper.openctrl(open);
        }
        this.ctrl=open;
    }
    public void directZoom(float factor) {
        if(mDrawHelper != null) {
            this.mDrawHelper.mdirectZoom(factor);
        }
    }
    /**
     * Returns 1 while no helper exists.
     */
    public float getCurrentScale(){
        if(mDrawHelper != null) {
            return this.mDrawHelper.mgetCurrentScale();
        }else {
            return 1;
        }
    }
}
