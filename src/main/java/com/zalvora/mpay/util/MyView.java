/*
 * A signature pad. Finger moves build a smoothed Path that is drawn live over an off-screen
 * bitmap, and on finger-up the stroke is drawn into that bitmap. Each finished stroke also
 * captures the whole view into the list given to setBitmapList, and asks a SuccessActivity host to
 * refresh. onSizeChanged creates the backing bitmap and canvas, so strokes are only kept after the
 * view has a size.
 */
package com.zalvora.mpay.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalvora.mpay.activity.SuccessActivity;

import java.util.List;

/**
 * 小票弹窗里的手写签名控件 (布局 popupwind_sign_in).
 * 手指画的笔画先画到路径上, 抬起时画进自己的图片; 每写完一笔,
 * 把控件当前的样子存成一张图片放进 setBitmapList 传入的列表末尾,
 * 并通知 SuccessActivity 刷新显示 (sendRefreshMessage).
 */
public class MyView extends View {

	private Paint paint;
	/**
	 * Strokes only append to this list; it is never cleared or replaced here.
	 */
	private List<Bitmap> bitmapList;
	private Bitmap bitmap;
	private Canvas canvas;
	private final Path path = new Path();
	private float lastX;
	private float lastY;

	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 默认画笔, setPaint 可替换
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5);
	}

	public void setPaint(Paint paint) {
		if (paint != null) {
			this.paint = paint;
			invalidate();
		}
	}

	/**
	 * 每写完一笔, 签名图片加到这个列表的末尾
	 */
	public void setBitmapList(List<Bitmap> bitmapList) {
		this.bitmapList = bitmapList;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		// 变大时换一张更大的图片, 保留已经写的笔画
		int oldWidth = bitmap != null ? bitmap.getWidth() : 0;
		int oldHeight = bitmap != null ? bitmap.getHeight() : 0;
		// The bitmap only grows. For example, a change from 400x200 to 300x250 creates a 400x250
		// bitmap, and the old strokes are copied in at the top-left corner.
		if (oldWidth < w || oldHeight < h) {
			Bitmap newBitmap = Bitmap.createBitmap(Math.max(oldWidth, w),
					Math.max(oldHeight, h), Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas(newBitmap);
			if (bitmap != null) {
				newCanvas.drawBitmap(bitmap, 0, 0, null);
			}
			bitmap = newBitmap;
			canvas = newCanvas;
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if (bitmap != null) {
			c.drawBitmap(bitmap, 0, 0, null);
		}
		// The stroke still in progress is drawn on top of the committed ones.
		c.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each touch-down starts a new, separate stroke.
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move adds a quadratic curve with the previous point as control and the midpoint
			// as end, which smooths the line. For example, going from (0,0) to (10,4) ends the
			// segment at (5,2).
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			// Extends the curve to the actual release point before it is drawn into the bitmap.
			path.lineTo(x, y);
			if (canvas != null) {
				canvas.drawPath(path, paint);
			}
			// The path is cleared before the capture, so the stroke appears only once, from the
			// bitmap.
			path.reset();
			saveSignature();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled stroke is dropped without being drawn or saved.
			path.reset();
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * 把控件当前的样子存成图片放进列表, 并让 SuccessActivity 显示最新的一张
	 */
	private void saveSignature() {
		if (bitmapList == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		Bitmap shot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// draw renders the committed bitmap and the now-empty path, so each image holds the whole
		// signature so far.
		draw(new Canvas(shot));
		bitmapList.add(shot);
		Context context = getContext();
		if (context instanceof SuccessActivity) {
			((SuccessActivity) context).sendRefreshMessage();
		}
	}
}
