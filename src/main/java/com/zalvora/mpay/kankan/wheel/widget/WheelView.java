/*
 * A vertical picker that draws visibleItems rows of adapter text around a highlighted centre row
 * holding currentItem. Dragging builds up scrollOffset and steps currentItem each time the drag
 * passes half a row. A tap without movement instead jumps by the number of rows between the touch
 * point and the centre. Both paths go through setCurrentItem, which clamps the index and notifies
 * listeners. Row height is the content height divided by visibleItems, or is based on text size
 * before there is a height.
 */
package com.zalvora.mpay.kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.zalvora.mpay.kankan.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单的滚轮选择控件: 竖直排列显示几项文字, 中间一项为当前项(高亮).
 * 上下拖动切换当前项, 轻点上/下方的项直接选中它; 当前项改变时通知 OnWheelChangedListener.
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int TEXT_SIZE_SP = 16;
	/**
	 * Row height as a multiple of the text size. It is used for measuring, and as the fallback row
	 * height before layout.
	 */
	private static final float ITEM_HEIGHT_FACTOR = 2.2f;

	private ArrayWheelAdapter<?> viewAdapter;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private int currentItem = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Paint itemPaint;
	private Paint currentPaint;
	private Paint centerPaint;

	// 拖动状态
	private float lastTouchY;
	/**
	 * downY is only used to decide whether the gesture went past touchSlop. lastTouchY holds the
	 * previous event, for incremental offsets.
	 */
	private float downY;
	private float scrollOffset; // 正数表示内容被往下拖
	/**
	 * Stays false for a tap, and ACTION_UP then selects the touched row.
	 */
	private boolean moved;
	private int touchSlop;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				context.getResources().getDisplayMetrics());
		itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(textSize);
		itemPaint.setColor(0xFF888888);
		itemPaint.setTextAlign(Paint.Align.CENTER);

		currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		currentPaint.setTextSize(textSize);
		currentPaint.setColor(0xFF000000);
		currentPaint.setTypeface(Typeface.DEFAULT_BOLD);
		currentPaint.setTextAlign(Paint.Align.CENTER);

		centerPaint = new Paint();
		centerPaint.setColor(0x22000000);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.viewAdapter = adapter;
		// Only the drag offset is reset. currentItem is kept, and onDraw skips any index outside
		// the new adapter's range.
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * 设置显示的项数
	 */
	public void setVisibleItems(int count) {
		// Zero or negative counts fall back to 5, so getItemHeight never divides by zero.
		visibleItems = count > 0 ? count : DEFAULT_VISIBLE_ITEMS;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项 (超出范围时取最近的有效项); 值改变时通知监听者.
	 * 没有适配器或适配器为空时不做任何事.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Example: with 10 items, -3 becomes 0 and 12 becomes 9.
		if (index < 0) {
			index = 0;
		} else if (index >= count) {
			index = count - 1;
		}
		// Listeners fire only on a real change, so clamping onto the current item is silent.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		if (listener != null) {
			changingListeners.add(listener);
		}
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		// 复制一份, 回调里增删监听也没问题
		List<OnWheelChangedListener> copy = new ArrayList<OnWheelChangedListener>(changingListeners);
		for (OnWheelChangedListener listener : copy) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private float getItemHeight() {
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (contentHeight > 0) {
			// Example: 300 px of content and 5 visible items give 60 px rows.
			return (float) contentHeight / visibleItems;
		}
		return currentPaint.getTextSize() * ITEM_HEIGHT_FACTOR;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The desired height uses the text-based row height, not the current size, so measuring
		// does not depend on an earlier layout.
		float itemHeight = currentPaint.getTextSize() * ITEM_HEIGHT_FACTOR;
		int desiredHeight = (int) Math.ceil(itemHeight * visibleItems)
				+ getPaddingTop() + getPaddingBottom();
		float maxTextWidth = 0;
		int count = getItemsCount();
		for (int i = 0; i < count; i++) {
			CharSequence text = viewAdapter.getItemText(i);
			if (text != null) {
				maxTextWidth = Math.max(maxTextWidth, currentPaint.measureText(text.toString()));
			}
		}
		// The widest label is measured with the bold paint used for the centre row, plus one text
		// size of margin on each side.
		int desiredWidth = (int) Math.ceil(maxTextWidth + currentPaint.getTextSize() * 2)
				+ getPaddingLeft() + getPaddingRight();
		desiredWidth = Math.max(desiredWidth, getSuggestedMinimumWidth());
		desiredHeight = Math.max(desiredHeight, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		float itemHeight = getItemHeight();
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		float centerX = (left + right) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		// 中间选中行的背景
		canvas.drawRect(left, centerY - itemHeight / 2, right, centerY + itemHeight / 2, centerPaint);
		if (count == 0) {
			return;
		}

		canvas.save();
		canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
		// One extra row on each side keeps rows visible while they slide in during a drag. With 5
		// visible rows, half is 3 and i runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			CharSequence text = viewAdapter.getItemText(index);
			if (text == null) {
				continue;
			}
			Paint paint = i == 0 ? currentPaint : itemPaint;
			// Labels wider than the content area are cut with an ellipsis at the end.
			String label = TextUtils.ellipsize(text, new TextPaint(paint),
					Math.max(0, right - left), TextUtils.TruncateAt.END).toString();
			// Each row sits a whole number of rows from the centre, shifted by the live drag
			// offset.
			float itemCenterY = centerY + i * itemHeight + scrollOffset;
			// Moves from the row centre to the text baseline. ascent is negative, so subtracting
			// half of ascent plus descent centres the glyphs vertically.
			float baseline = itemCenterY - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(label, centerX, baseline, paint);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when disabled or empty lets the touch go to other views.
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		float y = event.getY();
		float itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = y;
			downY = y;
			moved = false;
			// Stops a scrolling parent from taking over the gesture once it starts on the wheel.
			setParentIntercept(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.abs(y - downY) > touchSlop) {
				moved = true;
			}
			// The offset grows by the movement since the last event, not since the finger went
			// down.
			scrollOffset += y - lastTouchY;
			lastTouchY = y;
			// 拖过半项就换到相邻的一项
			while (scrollOffset > itemHeight / 2 && currentItem > 0) {
				scrollOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (scrollOffset < -itemHeight / 2 && currentItem < getItemsCount() - 1) {
				scrollOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			// 到头了不能再拖
			if (currentItem == 0 && scrollOffset > 0) {
				// At the first or last item, the content can move at most half a row past the end.
				scrollOffset = Math.min(scrollOffset, itemHeight / 2);
			}
			if (currentItem == getItemsCount() - 1 && scrollOffset < 0) {
				scrollOffset = Math.max(scrollOffset, -itemHeight / 2);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				// 轻点: 选中点到的那一项
				float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
				// Example: with 60 px rows, a tap 130 px below the centre gives round(2.17) = 2,
				// so the item two places further is chosen. setCurrentItem clamps it to the range.
				int delta = Math.round((y - centerY) / itemHeight);
				if (delta != 0) {
					setCurrentItem(currentItem + delta);
				}
			}
			// On release the offset is reset at once, so the selected row snaps back to the centre
			// without animation.
			scrollOffset = 0;
			setParentIntercept(false);
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps whatever item the drag had already reached.
			scrollOffset = 0;
			setParentIntercept(false);
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Passing true claims the touch stream for the wheel; passing false hands interception back to
	 * the parent.
	 */
	private void setParentIntercept(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}
}
