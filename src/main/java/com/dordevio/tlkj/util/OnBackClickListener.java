/*
 * Callback invoked when a back click happens.
 */
package com.dordevio.tlkj.util;

public interface OnBackClickListener {
	public void onBackClick();
}
