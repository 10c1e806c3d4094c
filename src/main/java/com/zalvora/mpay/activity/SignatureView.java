/*
 * Custom view for drawing a signature with the finger. Finished strokes are drawn onto an
 * offscreen bitmap, while onDraw paints that bitmap plus the stroke still in progress. The static
 * signingActive flag on SiginBilActivity is set by touches and cleared by clear, and
 * SubmitSignatureClickListener checks it before taking the bitmap.
 */
package com.zalvora.mpay.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

class SignatureView extends View {
	private Paint paint;
	private Canvas canvas;
	private Path path;
	private Bitmap bitmap;
	private float lastX;
	private float lastY;
	
	final SiginBilActivity activity;
	
	public SignatureView(SiginBilActivity activity, Context context) {
		super(context);
		// The activity must be assigned before initCanvas runs, because the bitmap size comes from
		// the activity's windowParams; those params must already be set when the view is built.
		this.activity = activity;
		initCanvas();
	}

	private void initCanvas() {
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		path=new Path();
		int width = activity.windowParams.width;
		// The height is 80% of the window height, truncated; for example, 1920 becomes a
		// 1536-pixel-high bitmap.
		int height = (int) (activity.windowParams.height * 0.8);
		bitmap=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas=new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
	}
    public Bitmap getBitmap(){
    	return bitmap;
    }
	/**
	 * Both white fills cover the whole bitmap. The paint is switched back to black afterwards so
	 * that later strokes stay visible.
	 */
	public void clear() {
		if(canvas!=null){
			paint.setColor(Color.WHITE);
			canvas.drawPaint(paint);
			paint.setColor(Color.BLACK);
			canvas.drawColor(Color.WHITE);
			invalidate();
			SiginBilActivity.signingActive = false;
		  }
		}

    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.drawBitmap(bitmap, 0, 0, null);
    	canvas.drawPath(path, paint);
    }
	
	/**
	 * The bitmap only grows, and each side takes the larger of its old and new size. Old content
	 * is copied to the top-left corner. For example, an old 1080x1536 bitmap and a new 1080x1600
	 * view give 1080x1600; a smaller view changes nothing.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {	
		Bitmap oldBitmap = bitmap;
		int oldWidth = oldBitmap != null ? oldBitmap.getWidth() : 0;
		int oldHeight = oldBitmap != null ? oldBitmap.getHeight() : 0;
		if (oldWidth < w || oldHeight < h) {
			Bitmap newBitmap = Bitmap.createBitmap(
					oldWidth >= w ? oldWidth : w,
					oldHeight >= h ? oldHeight : h,
					Bitmap.Config.ARGB_8888);
			
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			
			if (oldBitmap != null) {
				newCanvas.drawBitmap(oldBitmap, 0, 0, null);
			}
			
			bitmap = newBitmap;
			canvas = newCanvas;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = eventX;
			lastY = eventY;
			path.moveTo(lastX, lastY);
			break;
		case MotionEvent.ACTION_MOVE:
			// The previous point is used as the control point and the current point as the end, so
			// each move adds a segment from the last touch to the new one.
			path.quadTo(lastX, lastY, eventX, eventY);
			lastX = eventX;
			lastY = eventY;
			break;
		case MotionEvent.ACTION_UP:
			// On lift, the stroke is committed to the bitmap and the path is emptied, so onDraw
			// then shows it only through the bitmap.
			canvas.drawPath(path, paint);
			path.reset();
			break;
		}
		invalidate();
		// Any touch, even a single tap, marks the view as signed.
		SiginBilActivity.signingActive = true;
		return true;
	}
}
