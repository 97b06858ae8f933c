/*
 * Inflates the layout a subclass returns from getContentResId, then sets up its toolbar with the
 * "title" intent extra as title and a back icon that finishes the activity. Every such layout must
 * contain R.id.toolbar, because setupToolbar uses the view with no null check.
 */
package com.dordevio.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dordevio.tlkj.R;

/**
 * 带Toolbar的页面, 标题取自"title".
 */
public abstract class DefaultToolbarActivity extends BaseActivity {
	protected Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentResId());
		setupToolbar();
	}

	public abstract int getContentResId();

	public void setupToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(getIntent().getStringExtra("title"));
		mToolbar.setTitleTextColor(getResources().getColor(R.color.footer_text_select));
		mToolbar.setNavigationIcon(R.drawable.icon_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
