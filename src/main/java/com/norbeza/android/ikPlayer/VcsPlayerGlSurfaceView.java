/*
 * Displays YUV frames through a GLESRendererImpl on a GL surface and lets touch gestures pan and
 * zoom the picture. Callers push the frame format and then frame planes or buffers with the update
 * overloads. Each frame update reapplies the zoom/move flag, resets a call counter and requests a
 * render, because render mode 0 draws only on request. Rotation and camera id are kept in fields
 * so onResume can restore them. The installed touch listener acts only after useMyControl(true):
 * it turns a one-finger drag into move and a two-finger pinch into zoom.
 */
package com.norbeza.android.ikPlayer;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norbeza.android.Mylog;

public class VcsPlayerGlSurfaceView extends
	IKESSurfaceView {
	protected static final String TAG = "DemoGlesTextureView";
	/**
	 * Owned by this view and set to null in onDestroy; every renderer-forwarding method checks it
	 * first, so those calls do nothing after destruction.
	 */
	GLESRendererImpl renerer = null;
	private MviewClick mviewClick = null;
	private int viewId = 0;
	/**
	 * Only setLANDSCAPE writes angle, and onResume replays it.
	 */
	private int angle = 0;
	private int cameraId = 0;
	public VcsPlayerGlSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public VcsPlayerGlSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(Context context) {
		renerer = new GLESRendererImpl();
		setRenderer(renerer);
		// 0: render only when requested
		setRenderMode(0);
		setZOrderOnTop(true);
		// Touches zoom and move the picture once useMyControl(true) is set.
		setOnTouchListener(ViewOnTouchListener);

		if (renerer != null) {
			// usectrl is still false here because field initializers run before the constructor
			// body, so zoom and move start switched off in the renderer.
			renerer.openctrl(usectrl);
		}
	}

	public void update(int w, int h, int fmt) {
		if (renerer != null) {
			renerer.setYuvDataSize(w, h, fmt);
		}
	}

	public void setLANDSCAPE(int angle) {
		if (renerer != null) {
			this.angle = angle;
			renerer.setViewRotate(angle);
		}
	}

	public void cleanpixels() {
		if (renerer != null) {
			renerer.mfeedData();
			requestRender();
		}
	}

	public void setCameraId(int cameraId) {
		if (renerer != null) {
			this.cameraId = cameraId;
			renerer.setCameraId(cameraId);
		}

	}

	public void update(final byte[] yArray, final byte[] uArray,
		final byte[] vArray, final int width, final int height) {
		if (renerer != null) {
			// Reapplies the flag stored by openViewZoomAndMove on every frame.
			renerer.openctrl(usectrl);
		}
		if (renerer != null) {
			// Resetting the counter means the next four move or zoom calls only update the
			// renderer without their own requestRender; this frame's requestRender draws the new
			// data.
			indexcount = 0;
			renerer.feedData(yArray, uArray, vArray, width, height);
			requestRender();
		}
	}

	public void update(final byte[] data, final int dsize) {
		if (renerer != null) {
			renerer.openctrl(usectrl);
		}
		if (renerer != null) {
			indexcount = 0;
			renerer.feedData(data, dsize);
			requestRender();
		}
	}

	public void setOnClick(MviewClick click) {
		mviewClick = click;
	}

	public interface MviewClick {
		void mOnClick(MotionEvent mEvent, int viewid);
	}

	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (renerer != null) {
			renerer.onResume();
			// The renderer gets back the stored rotation and camera id after its own onResume.
			renerer.setViewRotate(angle);
			renerer.setCameraId(cameraId);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (renerer != null) {
			renerer.onPause();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (renerer != null) {
			renerer.onDestroy();
			renerer = null;
		}
	}

	/***************************************************************************************************************************************************************************/
	public void setViewRotate(int rotate) {
		// Unlike setLANDSCAPE this does not store the angle, so the next onResume reverts to the
		// last setLANDSCAPE value.
		if (renerer != null) {

			renerer.setViewRotate(rotate);

		}

	}

	public void setViewflip(boolean verticalFlip, boolean horizontalFlip) {
		if (renerer != null) {
			renerer.setViewflip(verticalFlip, horizontalFlip);

		}
	}

	public void setViewScaleType(int scaleType) {
		if (renerer != null) {
			renerer.setViewScaleType(scaleType);

		}
	}

	public void customDisplayCtrl(boolean flag) {
		if (renerer != null) {
			renerer.useCustomViewCtrl(flag);
		}
	}

	/***************************************************************************************************************************************************************************/
	/** Zoom and move handling in OpenGL coordinates. */
	private float X = 0f, Y = 0f;
	private boolean isZooming = false;
	/**
	 * Distance between the two fingers at the previous pinch step, in OpenGL units; set when the
	 * second finger goes down.
	 */
	private double dis_start = 1f;

	/**
	 * Convert an event's coordinate from an Android integral to an OpenGL
	 * float.
	 */
	private static float toOpenGLCoord(View v, float androidCoord,
		boolean isX) {
		// Maps 0..width to -1..1, and 0..height to 1..-1, since Android y grows downward and
		// OpenGL y grows upward. Example: width 200, x 50 gives 0.25*2-1 = -0.5; height 400, y 100
		// gives -(0.5-1) = 0.5.
		if (isX) {
			return (androidCoord / v.getWidth()) * 2f - 1f;
		} else {
			return -((androidCoord / v.getHeight()) * 2f - 1f);
		}
	}

	private static double computeDis(float x0, float x1, float y0, float y1) {
		return Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
	}

	private int indexcount = 0;

	public void move(float offsetX, float offsetY) {
		if (renerer != null) {
			Mylog.sendlogD("move " + offsetX + " " + offsetY + " " +
				indexcount);
			// The counter keeps growing until the next frame update resets it; from the fifth call
			// on, each step also requests a render.
			if (++indexcount > 4) {
				renerer.move(offsetX, offsetY);
				requestRender();
			} else {
				renerer.move(offsetX, offsetY);
			}
		}
	}

	public void zoom(float scale) {
		if (renerer != null) {
			Mylog.sendlogD("scale " + scale + " " + indexcount);
			if (++indexcount > 4) {
				renerer.zoom(scale);
				requestRender();
			} else {
				renerer.zoom(scale);
			}
		}
	}

	public void openViewZoomAndMove(boolean isopen) {
		if (renerer != null) {
			renerer.openctrl(isopen);
			requestRender();
		}
		// Stored so later frame updates keep reapplying the same setting.
		usectrl = isopen;
	}

	public float getCurrentScale() {
		if (renerer != null) {
			return renerer.getCurrentScale();
		}
		// Default scale when the renderer is gone.
		return 1.0f;
	}

	/**
	 * 直接zoom,不用多次zoom.
	 *
	 * @param scale : 设置zoom的大小.
	 */
	public void directZoom(float scale) {
		if (renerer != null) {
			renerer.directZoom(scale);
			requestRender();
		}

	}

	private boolean usectrl = false;

	private View.OnTouchListener ViewOnTouchListener = new View
		.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent me) {
			// Returning false lets the event go to other handlers while custom control is off.
			if (!myControl) {
				return false;
			}
			try {

				if (null != me) {
					// x and y always belong to pointer 0.
					float x = toOpenGLCoord(v, me.getX(), true), y =
						toOpenGLCoord(v, me.getY(), false);
					switch (me.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							X = x;
							Y = y;
							break;

						case MotionEvent.ACTION_POINTER_DOWN:
							isZooming = true;
							float x1 = toOpenGLCoord(v, me.getX(1), true), y1 =
								toOpenGLCoord(v, me.getY(1), false);
							// Starting distance between pointer 0 and pointer 1.
							dis_start = computeDis(x, x1, y, y1);
							break;

						case MotionEvent.ACTION_MOVE:
							if (isZooming) {
								float x2 = toOpenGLCoord(v, me.getX(1), true),
									y2 = toOpenGLCoord(v, me.getY(1), false);
								double dis = computeDis(x, x2, y, y2);
								// Incremental ratio: if the distance grows from 0.4 to 0.5, zoom
								// gets 1.25, and dis_start becomes 0.5 so the next step is
								// measured from there.
								double scale = dis / dis_start;
								zoom((float) scale);
								dis_start = dis;
							} else {
								// Passes the drag delta since the last event, then stores the
								// current point as the new base.
								move((x - X), (y - Y));
								X = x;
								Y = y;
							}
							break;

						case MotionEvent.ACTION_POINTER_UP:
							isZooming = false;
							// Picks the finger that stays down: if pointer 0 lifted use 1,
							// otherwise 0, so the next drag starts from it and the picture does
							// not jump.
							int rest = me.getActionIndex() == 0 ? 1 : 0;
							X = toOpenGLCoord(v, me.getX(rest), true);
							Y = toOpenGLCoord(v, me.getY(rest), false);
							break;

						case MotionEvent.ACTION_UP:
							break;

						default:
					}
					return true;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			return false;
		}
	};

	private boolean myControl = false; //我自己去做控制

	public void useMyControl(boolean contorl) {
		myControl = contorl;
	}

	/**
	 * Pixel distance between pointers 0 and 1; used by myTouch to measure a pinch.
	 */
	public double spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	public PointF XY(MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		return new PointF(x / 2, y / 2);
	}

	private double myspacing;
	private float x1, y1;
	private final int MODE_DRAG = 1;
	private final int MODE_ZOOM = 2;
	private final int MODE_NONE = 0;
	private int currentMode = MODE_NONE;

	/**
	 * Works in raw pixels instead of OpenGL units: a drag becomes steps of -1, 0 or 1 per axis,
	 * and a pinch becomes a scale ratio.
	 */
	private View.OnTouchListener myTouch = new View.OnTouchListener() {

		private float tmpx0 = 0;
		private float tmpY0 = 0;
		private float tmpX1 = 0;
		private float tmpY1 = 0;
		private int xAction = 0;
		private int yAction = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!myControl) {
				return false;
			}
			try {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						currentMode = MODE_DRAG;
						x1 = event.getX();
						y1 = event.getY();
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						myspacing = spacing(event);
						// 让两点之间的距离大于某个数值才去触发捏的操作
						if ((myspacing) > 20) {
							currentMode = MODE_ZOOM;
						}
						break;
					case MotionEvent.ACTION_UP:
						currentMode = MODE_NONE;
						break;
					case MotionEvent.ACTION_MOVE:
						if (currentMode == MODE_DRAG) {
							float getx = event.getX();
							float gety = event.getY();
							xAction = yAction = 0;
							// tmpx0 and tmpY0 hold the total offset from the ACTION_DOWN point.
							if (tmpx0 != getx - x1) {
								tmpx0 = getx - x1;
							}
							if (tmpY0 != gety - y1) {
								tmpY0 = gety - y1;
							}
							// a step of -1/1 per axis once the offset changed by at least 4 pixels
							if ((Math.abs(tmpx0 - tmpX1)) >= 4) {
								tmpX1 = tmpx0;
								// The sign follows the total offset, not the last step: from x1 =
								// 100, moving to 105 gives tmpx0 = 5, a change of 5 from 0, so
								// xAction = 1; back at 101 the change is 4 with tmpx0 = 1, so
								// xAction is again 1.
								if (tmpx0 < 0) {
									xAction = -1;
								} else {
									xAction = 1;
								}
							}

							if ((Math.abs(tmpY0 - tmpY1)) >= 4) {
								tmpY1 = tmpY0;
								if (tmpY0 < 0) {
									yAction = -1;
								} else {
									yAction = 1;
								}
							}
							// Called on every drag event, with 0, 0 when neither axis reached the
							// threshold.
							move(xAction, yAction);
						} else if (currentMode == MODE_ZOOM) {
							double newSpacing = spacing(event);
							// Measured against the spacing at ACTION_POINTER_DOWN, which is never
							// updated, so the ratio is cumulative for the whole pinch.
							// ACTION_POINTER_UP is not handled, so the mode stays zoom until
							// ACTION_UP.
							float scale = (float) (newSpacing / myspacing);
							zoom(scale);
						}
						break;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	};

}
