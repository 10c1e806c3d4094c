/*
 * Wraps an array for WheelView: the array length is the item count, and each element supplies its
 * text. A null array behaves as empty.
 */
package com.zalvora.mpay.kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * 数组数据的滚轮适配器, 每一项显示元素的 toString().
 */
public class ArrayWheelAdapter<T> {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/**
	 * 第 index 项的文字; 越界时返回 null
	 */
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		// CharSequence items are returned as they are, so styled text is kept.
		if (item instanceof CharSequence) {
			return (CharSequence) item;
		}
		// Null elements show as empty text, so only out-of-range indices return null.
		return item == null ? "" : item.toString();
	}
}
