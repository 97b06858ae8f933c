/*
 * Adapter base that serves items straight from the list it was given and uses an item's position
 * as its id. Subclasses write getView and can inflate rows with mInflater. The list is kept by
 * reference, so changes made to it show up after notifyDataSetChanged.
 */
package com.dordevio.tlkj.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	private List mList;

	public BaseListAdapter(Context context, List list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
