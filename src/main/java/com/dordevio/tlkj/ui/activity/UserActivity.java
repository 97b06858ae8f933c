/*
 * Shows a UserFragment in a toolbar page. It reuses the web view activity's layout for its toolbar
 * and fragment container and adds its single fragment at position 0 on create.
 */
package com.dordevio.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.ui.fragment.UserFragment;

public class UserActivity extends FragmentTabActivity {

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
		return new UserFragment();
	}
}
