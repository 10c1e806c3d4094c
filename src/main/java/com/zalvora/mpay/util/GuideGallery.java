/*
 * A Gallery for home-page banners that moves one image per fling and pauses the owning
 * CarteActivity's auto-scroll on any touch. setImageActivity links the activity and installs a
 * selection listener that maps positions onto the banner count for the dot indicator. Until it is
 * called, touches and selections leave the activity alone.
 */
package com.zalvora.mpay.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.zalvora.mpay.activity.CarteActivity;
import com.zalvora.mpay.activity.CarteSpinnerTask;
import com.zalvora.mpay.gallery.GalleryAdapter;

/**
 * 首页广告图片的 Gallery: 一次滑动只翻一张; 手指触摸时暂停自动轮播
 * (CarteRefreshThread 约1.5秒后恢复); 选中的图片同步到 CarteActivity 的圆点指示.
 */
public class GuideGallery extends Gallery {

	private CarteActivity imageActivity;

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageActivity(CarteActivity activity) {
		this.imageActivity = activity;
		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (imageActivity != null) {
					// Positions are reduced modulo the banner count; for example, position 7 with
					// 3 banners selects dot 1.
					imageActivity.selectPoint(position % GalleryAdapter.bannerImages.length);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 不管滑多快都只翻一张
		boolean toLeft = e1 != null && e2 != null && e2.getX() > e1.getX();
		int keyCode = toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// A synthetic arrow-key press moves exactly one item whatever the velocity. Returning true
		// skips Gallery's own fling.
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pausing happens on every touch event, before Gallery handles it.
		pauseAutoScroll();
		return super.onTouchEvent(event);
	}

	/**
	 * 暂停自动轮播: running=false 让 CarteRefreshThread 下一轮重新唤醒轮播任务
	 */
	private void pauseAutoScroll() {
		if (imageActivity == null) {
			return;
		}
		CarteSpinnerTask task = imageActivity.scrollTask;
		// The task may not exist yet; running is cleared either way.
		if (task != null) {
			task.ready = false;
		}
		imageActivity.running = false;
	}
}
