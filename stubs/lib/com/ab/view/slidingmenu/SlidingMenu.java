/*
 * A small working replacement of an outside library (the sliding menu of the "ab" Android
 * framework) that no package registry serves. Written from its callers in this app
 * (Tab_MenuActivity, ConsumeActivity, CarteActivity); only the members they use.
 */
package com.ab.view.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单: 菜单视图放在内容视图的后面, b() 把内容移到一边露出菜单, 再调用一次收回.
 * 菜单打开时点一下露出的内容区域也会收回菜单.
 */
public class SlidingMenu extends FrameLayout {

	/** setMode: 菜单在左边 */
	private static final int MODE_LEFT = 0;
	/** a(): 只把 activity 的内容视图(android.R.id.content 下面)放进来 */
	private static final int SLIDING_CONTENT = 1;
	/** setTouchModeAbove: 不响应内容区域的触摸 */
	private static final int TOUCHMODE_NONE = 2;

	private final FrameLayout behindView; // 放菜单
	private final FrameLayout aboveView; // 放 activity 原来的内容
	private final GradientDrawable shadowDrawable;

	private int mode = MODE_LEFT;
	private int touchModeAbove = 0;
	private int shadowWidth = 0;
	private int behindOffset = 0;
	private float fadeDegree = 0f;
	private boolean menuShowing = false;
	private boolean closingByTouch = false;

	public SlidingMenu(Context context) {
		super(context);
		behindView = new FrameLayout(context);
		aboveView = new FrameLayout(context);
		addView(behindView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aboveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behindView.setVisibility(View.GONE);
		shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { 0x00000000, 0x66000000 });
		updateBehindLayout();
	}

	/**
	 * 菜单位置: 0 左边, 1 右边
	 */
	public void setMode(int mode) {
		this.mode = mode;
		shadowDrawable.setOrientation(mode == MODE_LEFT ? GradientDrawable.Orientation.LEFT_RIGHT
				: GradientDrawable.Orientation.RIGHT_LEFT);
		updateBehindLayout();
		if (menuShowing) {
			aboveView.setTranslationX(openTranslation());
		}
	}

	/**
	 * 内容区域的触摸方式; 2 (不响应) 时菜单打开后点内容区域不会收回菜单
	 */
	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	/**
	 * 内容边缘阴影的宽度 (尺寸资源)
	 */
	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	/**
	 * 菜单打开时内容仍露出的宽度 (尺寸资源)
	 */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		updateBehindLayout();
		if (menuShowing) {
			aboveView.setTranslationX(openTranslation());
		}
	}

	/**
	 * 菜单打开时菜单的淡入程度 0..1: 菜单从 (1 - fadeDegree) 的透明度开始显示
	 */
	public void setFadeDegree(float degree) {
		fadeDegree = Math.max(0f, Math.min(1f, degree));
	}

	/**
	 * 附加到 activity: 取出 activity 的内容视图放到菜单前面, 自己放到原来的位置.
	 * slideStyle 1 只移动内容视图(标题栏不动), 其它值移动整个窗口的视图.
	 */
	public void a(Activity activity, int slideStyle) {
		if (getParent() != null) {
			throw new IllegalStateException("SlidingMenu is already attached");
		}
		ViewGroup container;
		if (slideStyle == SLIDING_CONTENT) {
			container = (ViewGroup) activity.findViewById(android.R.id.content);
		} else {
			container = (ViewGroup) activity.getWindow().getDecorView();
		}
		View content = container.getChildAt(0);
		if (content != null) {
			container.removeView(content);
			aboveView.addView(content);
			if (content.getBackground() == null) {
				// 内容没有背景时用窗口背景, 免得后面的菜单透出来
				TypedArray a = activity.getTheme().obtainStyledAttributes(
						new int[] { android.R.attr.windowBackground });
				int background = a.getResourceId(0, 0);
				a.recycle();
				if (background != 0) {
					aboveView.setBackgroundResource(background);
				} else {
					aboveView.setBackgroundColor(Color.WHITE);
				}
			}
		}
		container.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 设置菜单视图
	 */
	public void setMenu(View menu) {
		behindView.removeAllViews();
		behindView.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 打开/收回菜单
	 */
	public void b() {
		if (menuShowing) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		menuShowing = true;
		behindView.setVisibility(View.VISIBLE);
		behindView.setAlpha(1f - fadeDegree);
		behindView.animate().alpha(1f).setDuration(200).start();
		aboveView.setTranslationX(openTranslation());
		invalidate();
	}

	private void hideMenu() {
		menuShowing = false;
		behindView.animate().cancel();
		behindView.setAlpha(1f);
		behindView.setVisibility(View.GONE);
		aboveView.setTranslationX(0);
		invalidate();
	}

	/**
	 * 菜单打开时内容移动的距离
	 */
	private float openTranslation() {
		int width = getWidth();
		if (width <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		int distance = Math.max(0, width - behindOffset);
		return mode == MODE_LEFT ? distance : -distance;
	}

	private void updateBehindLayout() {
		LayoutParams lp = (LayoutParams) behindView.getLayoutParams();
		if (mode == MODE_LEFT) {
			lp.gravity = Gravity.LEFT;
			lp.leftMargin = 0;
			lp.rightMargin = behindOffset;
		} else {
			lp.gravity = Gravity.RIGHT;
			lp.leftMargin = behindOffset;
			lp.rightMargin = 0;
		}
		behindView.setLayoutParams(lp);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			aboveView.setTranslationX(openTranslation());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (menuShowing && touchModeAbove != TOUCHMODE_NONE
				&& ev.getAction() == MotionEvent.ACTION_DOWN && isOnContent(ev.getX())) {
			closingByTouch = true;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (closingByTouch) {
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_UP) {
				closingByTouch = false;
				hideMenu();
			} else if (action == MotionEvent.ACTION_CANCEL) {
				closingByTouch = false;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isOnContent(float x) {
		float left = aboveView.getLeft() + aboveView.getTranslationX();
		return x >= left && x < left + aboveView.getWidth();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// 菜单打开时在内容边缘画一条阴影
		if (menuShowing && shadowWidth > 0) {
			int edge = (int) (aboveView.getLeft() + aboveView.getTranslationX());
			if (mode == MODE_LEFT) {
				shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
			} else {
				int right = edge + aboveView.getWidth();
				shadowDrawable.setBounds(right, 0, right + shadowWidth, getHeight());
			}
			shadowDrawable.draw(canvas);
		}
	}
}
