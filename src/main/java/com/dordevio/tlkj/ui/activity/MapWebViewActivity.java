/*
 * The web page activity with GDMapWebViewFragment as its fragment; the intent extras still become
 * the fragment's arguments.
 */
package com.dordevio.tlkj.ui.activity;

import android.support.v4.app.Fragment;

import com.dordevio.tlkj.ui.fragment.GDMapWebViewFragment;

public class MapWebViewActivity extends DefaultWebViewActivity {

	@Override
	public Fragment createFragment(int position) {
		Fragment fragment = new GDMapWebViewFragment();
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}
}
