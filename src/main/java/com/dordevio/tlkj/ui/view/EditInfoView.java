/*
 * Wraps a settings row whose two child TextViews, name and content, are looked up after inflation;
 * the accessors read and write their text, so they only work once onFinishInflate has run.
 */
package com.dordevio.tlkj.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.tlkj.R;

/**
 * 用来显示设置中的项.
 */
public class EditInfoView extends LinearLayout {
	TextView mNameTev;
	TextView mContentTev;

	public EditInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		mNameTev = (TextView) findViewById(R.id.name);
		mContentTev = (TextView) findViewById(R.id.content);
	}

	public void setName(String name) {
		mNameTev.setText(name);
	}

	public void setContent(String content) {
		mContentTev.setText(content);
	}
	public String getName(){
		return mNameTev.getText().toString();
	}
	public String getContent(){
		// Content is trimmed on read, while getName returns its text unchanged.
		return mContentTev.getText().toString().trim();
	}
}
