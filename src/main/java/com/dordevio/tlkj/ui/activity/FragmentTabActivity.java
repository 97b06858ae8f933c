/*
 * Switches fragments in R.id.fragment_container by position. Every fragment already in the manager
 * is hidden, and the one tagged "Fragment_" + (position + 1) is then shown, or it is created
 * through createFragment and added if it does not exist yet. Fragments are hidden, never removed,
 * so each one keeps its state across switches.
 */
package com.dordevio.tlkj.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dordevio.tlkj.R;

/**
 * 在fragment_container中切换显示各位置的Fragment, tag为"Fragment_" + (position + 1).
 */
public abstract class FragmentTabActivity extends DefaultToolbarActivity {

	public abstract Fragment createFragment(int position);

	public void addFragment(int position) {
		String tag = String.format("Fragment_%s", position + 1);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		for (Fragment f : fragmentManager.getFragments()) {
			ft.hide(f);
		}
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			ft.add(R.id.fragment_container, createFragment(position), tag);
		} else {
			ft.show(fragment);
		}
		ft.commit();
	}
}
