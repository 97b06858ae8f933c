/*
 * Shows a single web page fragment at position 0, whose arguments are the activity's intent
 * extras, such as "url" and "title". The Back key is passed to whichever attached fragment
 * implements OnBackClickListener.
 */
package com.dordevio.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.ui.fragment.DefaultWebViewFragment;
import com.dordevio.tlkj.util.OnBackClickListener;

/**
 * 显示"url"网页, 标题为"title".
 */
public class DefaultWebViewActivity extends FragmentTabActivity {
	private OnBackClickListener mOnBackClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFragment(0);
	}

	@Override
	public int getContentResId() {
		return R.layout.activity_default_webview;
	}

	@Override
	public Fragment createFragment(int position) {
		Fragment fragment = new DefaultWebViewFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		if (fragment instanceof OnBackClickListener)
			mOnBackClickListener = (OnBackClickListener) fragment;
		super.onAttachFragment(fragment);
	}

	@Override
	public void onBackPressed() {
		// super is never called, so the fragment decides: it steps back in the page history, or it
		// finishes the activity when there is none.
		mOnBackClickListener.onBackClick();
	}
}
