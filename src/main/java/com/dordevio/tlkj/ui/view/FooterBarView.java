/*
 * Drives a four-tab footer bar: after inflation it binds each tab's container, icon and label,
 * registers itself as their click handler and marks the home tab as selected. A click on a
 * different tab records its index in mCurrentTab, sets every icon to its plain or selected
 * drawable and every label to its normal or select colour, then passes the clicked view's id to
 * the registered listener. Clicking the tab already selected changes nothing and notifies no one.
 * All four icons and labels are reset on each change, so what is shown depends only on the last
 * selected index.
 */
package com.dordevio.tlkj.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordevio.tlkj.R;

public class FooterBarView extends LinearLayout implements View.OnClickListener {

	private ImageView mHomeIcon;
	private ImageView mNeighbourIcon;
	private ImageView mLifeIcon;
	private ImageView mRepairIcon;
	private TextView mHomeText;
	private TextView mNeighbourText;
	private TextView mLifeText;
	private TextView mRepairText;
	private View mHomeTab;
	private View mNeighbourTab;
	private View mLifeTab;
	private View mRepairTab;

	/**
	 * Index of the selected tab: 0 home, 1 neighbour, 2 life, 3 repair; the click handler compares
	 * against it to ignore repeated taps.
	 */
	private int mCurrentTab = 0;

	private OnTabSelectedListener mOnTabSelectedListener;

	/**
	 * Receives the R.id of the clicked tab container, such as R.id.life_tab, not the 0 to 3 index
	 * kept in mCurrentTab.
	 */
	public static interface OnTabSelectedListener {
		public void onTabSelected(int id);
	}

	public FooterBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		mHomeTab = findViewById(R.id.home_tab);
		mNeighbourTab = findViewById(R.id.neighbour_tab);
		mLifeTab = findViewById(R.id.life_tab);
		mRepairTab = findViewById(R.id.repair_tab);
		mHomeIcon = (ImageView) findViewById(R.id.home_icon);
		mNeighbourIcon = (ImageView) findViewById(R.id.neighbour_icon);
		mLifeIcon = (ImageView) findViewById(R.id.life_icon);
		mRepairIcon = (ImageView) findViewById(R.id.repair_icon);
		mHomeText = (TextView) findViewById(R.id.home_text);
		mNeighbourText = (TextView) findViewById(R.id.neighbour_text);
		mLifeText = (TextView) findViewById(R.id.life_text);
		mRepairText = (TextView) findViewById(R.id.repair_text);

		mHomeTab.setOnClickListener(this);
		mNeighbourTab.setOnClickListener(this);
		mLifeTab.setOnClickListener(this);
		mRepairTab.setOnClickListener(this);

		// Start state is home selected with its _p icon and select colour and the other three
		// plain; the listener is not called for this initial selection.
		mCurrentTab = 0;
		mHomeIcon.setImageResource(R.drawable.tab_icon_home_p);
		mNeighbourIcon.setImageResource(R.drawable.tab_icon_neighbour);
		mLifeIcon.setImageResource(R.drawable.tab_icon_life);
		mRepairIcon.setImageResource(R.drawable.tab_icon_repair);
		mHomeText.setTextColor(getResources().getColor(R.color.footer_text_select));
		mNeighbourText.setTextColor(getResources().getColor(R.color.footer_text_normal));
		mLifeText.setTextColor(getResources().getColor(R.color.footer_text_normal));
		mRepairText.setTextColor(getResources().getColor(R.color.footer_text_normal));
	}

	/**
	 * Only one listener is held; a later call replaces the earlier one, and passing null stops
	 * notifications.
	 */
	public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
		mOnTabSelectedListener = onTabSelectedListener;
	}

	@Override
	public void onClick(View view) {
		// Each case first checks mCurrentTab so a repeat tap returns before reaching the listener;
		// for example, tapping life while on home sets index 2 and gives only the life icon its _p
		// drawable and only its label the select colour.
		switch (view.getId()) {
		case R.id.home_tab:
			if (mCurrentTab != 0) {
				mCurrentTab = 0;
				mHomeIcon.setImageResource(R.drawable.tab_icon_home_p);
				mNeighbourIcon.setImageResource(R.drawable.tab_icon_neighbour);
				mLifeIcon.setImageResource(R.drawable.tab_icon_life);
				mRepairIcon.setImageResource(R.drawable.tab_icon_repair);
				mHomeText.setTextColor(getResources().getColor(R.color.footer_text_select));
				mNeighbourText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mLifeText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mRepairText.setTextColor(getResources().getColor(R.color.footer_text_normal));
			} else {
				return;
			}
			break;
		case R.id.neighbour_tab:
			if (mCurrentTab != 1) {
				mCurrentTab = 1;
				mHomeIcon.setImageResource(R.drawable.tab_icon_home);
				mNeighbourIcon.setImageResource(R.drawable.tab_icon_neighbour_p);
				mLifeIcon.setImageResource(R.drawable.tab_icon_life);
				mRepairIcon.setImageResource(R.drawable.tab_icon_repair);
				mHomeText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mNeighbourText.setTextColor(getResources().getColor(R.color.footer_text_select));
				mLifeText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mRepairText.setTextColor(getResources().getColor(R.color.footer_text_normal));
			} else {
				return;
			}
			break;
		case R.id.life_tab:
			if (mCurrentTab != 2) {
				mCurrentTab = 2;
				mHomeIcon.setImageResource(R.drawable.tab_icon_home);
				mNeighbourIcon.setImageResource(R.drawable.tab_icon_neighbour);
				mLifeIcon.setImageResource(R.drawable.tab_icon_life_p);
				mRepairIcon.setImageResource(R.drawable.tab_icon_repair);
				mHomeText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mNeighbourText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mLifeText.setTextColor(getResources().getColor(R.color.footer_text_select));
				mRepairText.setTextColor(getResources().getColor(R.color.footer_text_normal));
			} else {
				return;
			}
			break;
		case R.id.repair_tab:
			if (mCurrentTab != 3) {
				mCurrentTab = 3;
				mHomeIcon.setImageResource(R.drawable.tab_icon_home);
				mNeighbourIcon.setImageResource(R.drawable.tab_icon_neighbour);
				mLifeIcon.setImageResource(R.drawable.tab_icon_life);
				mRepairIcon.setImageResource(R.drawable.tab_icon_repair_p);
				mHomeText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mNeighbourText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mLifeText.setTextColor(getResources().getColor(R.color.footer_text_normal));
				mRepairText.setTextColor(getResources().getColor(R.color.footer_text_select));
			} else {
				return;
			}
			break;
		}
		// Reached only after a tab actually changed; with no listener set, the bar still updates
		// its own icons and colours.
		if (mOnTabSelectedListener != null) {
			mOnTabSelectedListener.onTabSelected(view.getId());
		}
	}
}
