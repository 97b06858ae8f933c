/*
 * Switches between two tabs, a complaint form (ComplainFragment) and a web view of a server page
 * for the current user. The two TextView buttons restyle themselves and call addFragment with
 * position 0 or 1, which createFragment turns into a fragment. mOnBackClickListener is shared
 * state: it is null on the form tab and points at the web view fragment on the list tab. Both the
 * toolbar back arrow and the hardware back key hand off to it before falling back to finish().
 */
package com.dordevio.tlkj.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.fragment.ComplainFragment;
import com.dordevio.tlkj.ui.fragment.DefaultWebViewFragment;
import com.dordevio.tlkj.util.ActivityUtils;
import com.dordevio.tlkj.util.OnBackClickListener;

public class ComplainActivity extends FragmentTabActivity {
	/**
	 * Receives back presses while the web view tab is showing; null means back simply finishes the
	 * activity.
	 */
	private OnBackClickListener mOnBackClickListener;
	private TextView mComplainBut, mComplainListBut;

	/**
	 * Index of the visible tab, 0 for the form and 1 for the web view; starts at 0 to match the
	 * fragment added in onCreate.
	 */
	private int mCurrentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		addFragment(0);
	}

	@Override
	public void setupToolbar() {
		// The toolbar is configured only when the launching intent carries a non-empty title
		// extra; otherwise no title, back arrow or click listener is set here.
		String title=getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			mToolbar.setTitle(title);
			mToolbar.setTitleTextColor(getResources().getColor(
					R.color.footer_text_select));
			mToolbar.setNavigationIcon(R.drawable.icon_back);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same routing as onBackPressed, so the arrow and the back key behave alike.
					if (mOnBackClickListener != null)
						mOnBackClickListener.onBackClick();
					else
						finish();
				}
			});
		}
	}

	@Override
	public int getContentResId() {
		return R.layout.activity_complain;
	}

	private void initViews() {
		mComplainBut = (TextView) findViewById(R.id.complain);
		mComplainListBut = (TextView) findViewById(R.id.complain_list);

		mComplainBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already active does nothing, so the same fragment is
				// not added again.
				if (mCurrentPosition != 0) {
					mCurrentPosition = 0;
					mComplainBut
							.setBackgroundResource(R.drawable.btn_common_tab_blue);
					mComplainBut.setTextColor(mContext.getResources().getColor(
							android.R.color.white));
					mComplainListBut.setBackgroundColor(mContext.getResources()
							.getColor(android.R.color.transparent));
					mComplainListBut.setTextColor(mContext.getResources()
							.getColor(R.color.footer_text_normal));

					// The form tab has no back handler, so back closes the activity.
					mOnBackClickListener = null;
					addFragment(0);
				}
			}
		});
		mComplainListBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurrentPosition != 1) {
					mCurrentPosition = 1;
					mComplainListBut
							.setBackgroundResource(R.drawable.btn_common_tab_blue2);
					mComplainListBut.setTextColor(mContext.getResources()
							.getColor(android.R.color.white));
					mComplainBut.setBackgroundColor(mContext.getResources()
							.getColor(android.R.color.transparent));
					mComplainBut.setTextColor(mContext.getResources().getColor(
							R.color.footer_text_normal));

					// Looks up a fragment already tagged Fragment_2; if none is found, the
					// listener stays null until onAttachFragment sees the new web view fragment
					// attach.
					mOnBackClickListener = (OnBackClickListener) getSupportFragmentManager().findFragmentByTag("Fragment_2");
					addFragment(1);
				}
			}
		});
	}

	@Override
	public Fragment createFragment(int position) {
		// Any position other than 0 yields the web view; its URL is built on each call from the
		// stored user, e.g. SERVER_URL + suggestion/?ukey=<uid>.
		if (position == 0) {
			return new ComplainFragment();
		} else {
			DefaultWebViewFragment webViewFragment = new DefaultWebViewFragment();
			Bundle bundle = new Bundle();
			bundle.putString("url", ActivityUtils.SERVER_URL
					+ "suggestion/?ukey=" + User.getUserFromDb().uid);
			webViewFragment.setArguments(bundle);
			return webViewFragment;
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Registers the web view fragment as back handler as soon as it attaches, covering the
		// case where the tag lookup on tab click found nothing.
		if (fragment instanceof DefaultWebViewFragment)
			mOnBackClickListener = (OnBackClickListener) fragment;

		super.onAttachFragment(fragment);
	}

	@Override
	public void onBackPressed() {
		// Delegates to the registered web view fragment first, so it decides what back does; the
		// activity finishes only when no handler is set.
		if (mOnBackClickListener != null)
			mOnBackClickListener.onBackClick();
		else
			finish();
	};
}
