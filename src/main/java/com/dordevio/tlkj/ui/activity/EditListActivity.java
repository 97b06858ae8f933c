/*
 * Lets the user pick a new building (ldbh) or unit (dybh) from a server list and saves the choice.
 * onCreate loads the building list from api/get_ldbh.ashx. If the toolbar title is 单元号, it turns
 * the chosen building's unitcount into a list of unit numbers; otherwise it lists the buildings
 * themselves. Tapping a row asks for confirmation, then updateUserData posts the field and, on
 * success, deletes the stored user and returns to login. The adapter type placed on the ListView
 * decides which field is sent.
 */
package com.dordevio.tlkj.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.BaseModel;
import com.dordevio.tlkj.data.model.Ldbh;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.adapter.BaseListAdapter;
import com.dordevio.tlkj.util.GsonUtils;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class EditListActivity extends DefaultToolbarActivity {
	private static final String TAG = "EditListActivity";
	private ListView mListView;

	@Override
	public int getContentResId() {
		return R.layout.activity_edit_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.list);
		// The click listener is set right after the asynchronous load starts; until the response
		// arrives the list has no adapter and no rows to tap.
		fillDataFromNet();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The confirm action sits on the negative button, and the cancel action, which
				// does nothing, sits on the positive one.
				AlertDialog alertDialog = new AlertDialog.Builder(mContext)
						.setTitle("提示:").setMessage("修改成功后，将会重新进行登录并审核，确定是否修改？")
						.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The adapter class tells which mode is active: EditListAdapter holds Ldbh
						// items and sends ldbh, while EditList2Adapter holds unit strings such as
						// "2" and sends dybh.
						if (mListView.getAdapter() instanceof EditListAdapter) {
							Ldbh ldbh = (Ldbh) mListView.getAdapter().getItem(
									position);
							updateUserData("ldbh", String.valueOf(ldbh.ldbh));
						} else {
							String unit = (String) mListView.getAdapter()
									.getItem(position);
							updateUserData("dybh", unit);
						}
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				alertDialog.show();
			}
		});
	}

	private void fillDataFromNet() {
		// The uid is appended to the query string directly, so no RequestParams are passed.
		AsyncHttpHelper.get("api/get_ldbh.ashx?ukey="
				+ User.getUserFromDb().uid, null,
				new ProgressResponseHandler(mContext, "正在获取") {

					@Override
					public void onResponseString(String responseString) {
						Ldbh.LdbhResult ldbhResult = GsonUtils.fromJson(
								responseString, Ldbh.LdbhResult.class);
						if (ldbhResult != null) {
							if (!ldbhResult.isValid()) {
								Toast.makeText(mContext, ldbhResult.message,
										Toast.LENGTH_LONG).show();
							} else {
								// In unit mode the intent's ldbh extra names the building. Each
								// entry's ldbh is compared as a string and the last match's
								// unitcount is kept; e.g. ldbh "5" matching an entry with
								// unitcount 3 gives rows 1, 2, 3.
								if (mToolbar.getTitle().equals("单元号")) {
									String ldbh = getIntent().getStringExtra(
											"ldbh");
									Log.d(TAG, "ldbh=" + ldbh);
									int count = 0;
									for (int i = 0; i < ldbhResult.list.size(); i++) {
										if (ldbh.equals(String
												.valueOf(ldbhResult.list.get(i).ldbh))) {
											count = ldbhResult.list.get(i).unitcount;
										}
									}
									List<String> unitcountList = new ArrayList<String>();
									// Units are numbered from 1 up to count; with no matching
									// building count stays 0 and the list is empty.
									for (int i = 0; i < count; i++) {
										String unit = String.valueOf(i + 1);
										unitcountList.add(unit);
									}
									EditList2Adapter adapter = new EditList2Adapter(
											mContext, unitcountList);
									mListView.setAdapter(adapter);
								} else {
									EditListAdapter adapter = new EditListAdapter(
											mContext, ldbhResult.list);
									mListView.setAdapter(adapter);
								}
							}
						}
					}
				});
	}

	/**
	 * Posts a single field under the given key, e.g. dybh=2. Any successful change, building or
	 * unit, deletes the stored user and reopens login after one second, as the dialog warns.
	 */
	private void updateUserData(String key,final String data) {
		RequestParams params = new RequestParams();
		params.put("ukey", User.getUserFromDb().uid);
		params.put(key, data);
		AsyncHttpHelper.post("Account/UserUpdate.ashx", params,
				new ProgressResponseHandler(mContext) {

					@Override
					public void onResponseString(String responseString) {
						BaseModel baseModel = GsonUtils.fromJson(
								responseString, BaseModel.class);
						// A response that does not parse is dropped without feedback; an invalid
						// one shows the server's message.
						if (baseModel != null) {
							if (baseModel.isValid()) {
								Toast.makeText(mContext, "修改成功",
										Toast.LENGTH_LONG).show();
								// 重新登录
								User.deleteUser();
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(mContext,
												LoginActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
									}
								}, 1000);
							} else {
								Toast.makeText(mContext,
										"" + baseModel.message,
										Toast.LENGTH_LONG).show();
							}
						}
					}

				});
	}

	/**
	 * Row view holder cached in each row's tag so recycled rows skip findViewById; shared by both
	 * adapters, since both inflate item_edit_text.
	 */
	private class Holder {
		public TextView text;
	}

	/**
	 * Unit-mode adapter: items are Strings shown with the 单元 suffix, e.g. "2" becomes 2单元.
	 */
	private class EditList2Adapter extends BaseListAdapter {

		public EditList2Adapter(Context context, List list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Inflates and tags a row only when no recycled view is given; otherwise it reuses the
			// holder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_edit_text,
						parent, false);
				holder = new Holder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			String item = (String) getItem(position);
			holder.text.setText(item + "单元");

			return convertView;
		}

	}

	/**
	 * Building-mode adapter: items are Ldbh shown by their ldmc field, while clicks send their
	 * ldbh value.
	 */
	private class EditListAdapter extends BaseListAdapter {

		public EditListAdapter(Context context, List list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_edit_text,
						parent, false);
				holder = new Holder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			Ldbh item = (Ldbh) getItem(position);
			holder.text.setText(item.ldmc);

			return convertView;
		}

	}
}
