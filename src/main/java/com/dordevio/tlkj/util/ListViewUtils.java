/*
 * Finds the View shown for a list position, or builds one when that position is off screen.
 */
package com.dordevio.tlkj.util;

import android.view.View;
import android.widget.ListView;

/**
 * 关于ListView的一些特定的操作
 * 
 */
public class ListViewUtils {

	/**
	 * 拿到指定position上对应的View
	 * 
	 * @param pos
	 * @param listView
	 * @return
	 */
	public static View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		// Example: with first visible position 10 and 5 children, the last visible is 14; position
		// 12 maps to child 2, while position 20 is built by the adapter with no recycled view.
		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
}
