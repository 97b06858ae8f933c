/*
 * Runs the main screen after login: a navigation drawer with the user's profile header and menu,
 * plus a footer bar that swaps four tab fragments built by createFragment. onCreate starts and
 * binds NoticeService, then either redirects to login when no user is stored or builds the views,
 * shows tab 0 and posts a standby request whose returned message may pop up a dialog. mUser is
 * loaded in setupUserData during initViews, and createFragment and standbyInterface read it
 * afterwards. The bound service's polling listener writes notice counts into the home fragment.
 * Back presses go first to the current web fragment's listener, otherwise to a double-press exit
 * check.
 */
package com.dordevio.tlkj.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.common.android.util.AndroidUtils;
import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.polling.NoticeService;
import com.dordevio.tlkj.polling.NoticeUtils;
import com.dordevio.tlkj.ui.adapter.BaseListAdapter;
import com.dordevio.tlkj.ui.fragment.AtFuwuFragment;
import com.dordevio.tlkj.ui.fragment.AtHomeFragment;
import com.dordevio.tlkj.ui.fragment.DefaultWebViewFragment;
import com.dordevio.tlkj.ui.fragment.GDMapWebViewFragment;
import com.dordevio.tlkj.ui.fragment.SocicalFragment;
import com.dordevio.tlkj.ui.view.FooterBarView;
import com.dordevio.tlkj.util.ActivityUtils;
import com.dordevio.tlkj.util.ListViewUtils;
import com.dordevio.tlkj.util.OnBackClickListener;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

import wang.jack.update.library.HandyUpdate;
import wang.jack.update.library.UpdateParam;

public class HomeActivity extends FragmentTabActivity {

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private FooterBarView mFooterBarView;

	private View mExitBut;
	private ListView mListView;
	private CircleImageView mAvatarView;
	private TextView mNameTev;
	private TextView mAddressTev;

	/**
	 * backCount and preTime together drive the press-twice-within-2000-ms exit rule in
	 * onBackPressed; mCurrentTab holds the last selected footer position.
	 */
	private int backCount = 0;
	private long preTime = 0;
	private int mCurrentTab = 0;
	private User mUser;
	private DrawerListMenuAdapter menuAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The drawer's update item repeats this check, passing an UpdateParam built with
		// setUpdatePrompt(true).
		HandyUpdate.update(mContext, ActivityUtils.SERVER_UPDATE);

		// The service is both started for polling and bound, so mConnection can attach a listener
		// that receives each polling result.
		NoticeUtils.startPollingService(this, 10, NoticeService.class, NoticeService.ACTION);

		//绑定服务
		Intent intent = new Intent(this, NoticeService.class);
		// Binding happens before the user check, so onDestroy unbinds on the login-redirect path
		// as well.
		bindService(intent, mConnection, BIND_AUTO_CREATE);

		// With no stored user, nothing is inflated or wired here; the activity hands over to
		// LoginActivity and finishes.
		if (User.getUserFromDb() == null) {
			startActivity(new Intent(mContext, LoginActivity.class));
			finish();
		} else {
			// Order matters: initViews ends in setupUserData, which sets mUser, and both
			// addFragment(0) (through createFragment) and standbyInterface read mUser.
			findViews();
			initViews();
             addFragment(0);
			standbyInterface();
		}

	}

	/**
	 * Stays null until onServiceConnected runs, which is why onDestroy checks it before clearing
	 * the listener.
	 */
	private NoticeService mService;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			NoticeService.PollingBinder pollingBinder = (NoticeService.PollingBinder) binder;
			mService = pollingBinder.getService();
			mService.setPollingListener(new NoticeService.PollingListener() {

				/**
				 * 更新通知数据
				 */
				@Override
				public void onPollingFinish(String noticeNums) {
					// Builds the tag with the same position + 1 scheme the footer listener uses,
					// so "Fragment_1" is the fragment for position 0, the home tab.
					String preTag = String.format("Fragment_%s", 1);
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(preTag);
					// The fragment may not exist yet or may be detached, so its TextView is only
					// touched when it is an added AtHomeFragment.
					if (fragment instanceof AtHomeFragment && fragment.isAdded()) {
						AtHomeFragment homeFragment = (AtHomeFragment)fragment;
						TextView textView = homeFragment.getMessgeNumTev();
						String oldNums = textView.getText().toString();
						if (!TextUtils.isEmpty(noticeNums) && !noticeNums.equals(oldNums)) {
							textView.setText("通知公告:" + noticeNums + "+");
						}
					}
				}
			});
		}
	};

	private void standbyInterface() {
		// No request is sent without a user id, because the id is the only parameter.
		if (!TextUtils.isEmpty(mUser.uid)) {
			RequestParams params = new RequestParams();
			params.put("ukey", mUser.uid);
			// Failures are ignored; on success only a response with code "1" and a non-empty
			// message has any effect, a one-button alert showing that message.
			AsyncHttpHelper.post("api/post_standbyInterface.ashx", params, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
				}

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					if (!TextUtils.isEmpty(responseString)) {
						try {
							Log.d("HomeActivity", "standbyInterface--onSuccess" + responseString);
							JSONObject result = new JSONObject(responseString);
							String code = result.optString("code");
							if (!TextUtils.isEmpty(code) && code.equals("1")) {
								String message = result.optString("message");
								if (!TextUtils.isEmpty(message)) {
									new AlertDialog.Builder(mContext).setTitle("提示：")
											.setMessage(message)
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

												}
											}).create().show();
								}
							}
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}

	@Override
	public int getContentResId() {
		return R.layout.activity_home;
	}

	@Override
	public void setupToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setNavigationIcon(R.drawable.ic_navigation);
	}

	public void findViews() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mFooterBarView = (FooterBarView) findViewById(R.id.footer_bar);
		mListView = (ListView) findViewById(R.id.list_view);
		mExitBut = findViewById(R.id.bottom_layout);
	}

	public void initViews() {
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
				R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Both drawer callbacks rebuild the options menu, so the toolbar menu can change
				// with drawer state.
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mFooterBarView.setOnTabSelectedListener(new FooterBarView.OnTabSelectedListener() {

			@Override
			public void onTabSelected(int tabId) {
				// Footer tabs map to createFragment positions: home 0, neighbour 1, life 2, repair
				// 3. An unknown id falls back to 0.
				int position = 0;
				switch (tabId) {
				case R.id.home_tab:
					position = 0;
					break;
				case R.id.neighbour_tab:
					position = 1;
					break;
				case R.id.repair_tab:
					position = 3;
					break;
				case R.id.life_tab:
					position = 2;
					break;
				default:
					break;
				}
				mCurrentTab = position;
				// Before switching, the back handler becomes the existing fragment for the new tab
				// if it handles back clicks, and is otherwise cleared. A newly created fragment
				// can still set it through onAttachFragment.
				Fragment shown = getSupportFragmentManager().findFragmentByTag(String.format("Fragment_%s", position + 1));
				mOnBackClickListener = shown instanceof OnBackClickListener ? (OnBackClickListener) shown : null;
				addFragment(position);
			}
		});

		// ListView header
		View headerView = getLayoutInflater().inflate(R.layout.view_drawer_header, null);
		mAvatarView = (CircleImageView) headerView.findViewById(R.id.avatar);
		mNameTev = (TextView) headerView.findViewById(R.id.name);
		mAddressTev = (TextView) headerView.findViewById(R.id.address);
		mListView.addHeaderView(headerView);
		menuAdapter = new DrawerListMenuAdapter(HomeActivity.this, getDrawerMenuList());
		// ListView data.
		mListView.setAdapter(menuAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the header view added above, so menu items sit one place later
				// than their adapter index, hence position - 1.
				if (position != 0) {
					int icon = menuAdapter.getIconResId(position - 1);

					// Dispatch uses the item's icon resource, not its position, so reordering
					// getDrawerMenuList does not change which action an item runs.
					switch (icon) {
					case R.drawable.ic_update:
						// 更新
						HandyUpdate.update(mContext, ActivityUtils.SERVER_UPDATE
								,new UpdateParam
			                    .Builder(mContext)
			                    .setUpdatePrompt(true).build());
						break;
					case R.drawable.ic_user_info:
						// 个人信息
						Intent intent2 = new Intent(HomeActivity.this, UserActivity.class);
						intent2.putExtra("title", "个人信息");
						// Request code 10 makes onActivityResult reload the header from the stored
						// user whenever UserActivity returns.
						startActivityForResult(intent2, 10);
						break;
					case R.drawable.ic_about:
						// 关于我们
						ActivityUtils.intentTo(mContext, AboutUsActivity.class,"关于万巷坊");
						break;
					case R.drawable.ic_share:
						// 邀请家人
						ActivityUtils.intentTo(mContext, InviteFamilyActivity.class,"邀请家人");
						break;
					case R.drawable.ic_sign_in:
						// 积分换礼
						String url = ActivityUtils.SERVER_URL + "giftcash?ukey="+User.getUserFromDb().uid;
						ActivityUtils.intentTo(mContext, DefaultWebViewActivity.class,"积分换礼",url);
						break;

					case R.drawable.icon_credit:
						String username = User.getUserFromDb().uid;
						ActivityUtils.intentTo(mContext, MapWebViewActivity.class,"我的汇收藏", ActivityUtils.SERVER_URL2 + "AllInclusive/Collect.aspx?ukey=" + username);
						break;
					default:
						break;
					}
				} else {
					// 个人信息
					Intent intent2 = new Intent(HomeActivity.this, UserActivity.class);
					intent2.putExtra("title", "个人信息");
					startActivityForResult(intent2, 10);
				}
			}
		});

		// Drawer Exit.
		mExitBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清除登录信息
				User.deleteUser();
				startActivity(new Intent(mContext, LoginActivity.class));
				finish();
			}
		});

		setupUserData();
	}

	/**
	 * Reads the user from the database on every call, so the header reflects any changes
	 * UserActivity saved. The photo is loaded only when a path is present, with the launcher icon
	 * as placeholder and on error.
	 */
	private void setupUserData() {
		mUser = User.getUserFromDb();
		mNameTev.setText(mUser.name);
		// The address concatenates project, building, unit and room; for example unitid "2" and
		// roomid "301" yield "...2单元301".
		mAddressTev.setText(mUser.xmmc + mUser.ldmc + mUser.unitid + "单元" + mUser.roomid);
		if (!TextUtils.isEmpty(mUser.photo)) {
			Picasso.with(this).load(ActivityUtils.SERVER_URL+mUser.photo)
			                  .error(R.drawable.ic_launcher)
							  .placeholder(R.drawable.ic_launcher).into(mAvatarView);
		}
	}

	/**
	 * Returns null for any position outside 0 to 3. The social and life tabs get a URL carrying
	 * the user's uid as ukey in their arguments.
	 */
	@Override
	public Fragment createFragment(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			//home
			fragment = new AtHomeFragment();
			break;
		case 1:
			//socical
			fragment = new SocicalFragment();
			Bundle socialBundle = new Bundle();
			String url =ActivityUtils.SERVER_URL + "Linqbbs?ukey="+mUser.uid;
			socialBundle.putString("url", url);
			fragment.setArguments(socialBundle);
			break;
		case 2:
			//life
			GDMapWebViewFragment lifeFragment = new GDMapWebViewFragment();
			Bundle lifeBundle = new Bundle();
			String lifeUrl ="http://shop.example/index.jsp?ukey="+mUser.uid;
			lifeBundle.putString("url", lifeUrl);
			lifeFragment.setArguments(lifeBundle);
			fragment = lifeFragment;
			break;
		case 3:
			//repair
			fragment = new AtFuwuFragment();
			break;
		default:
			break;
		}
		return fragment;
	}

	/**
	 * Each attached DefaultWebViewFragment or GDMapWebViewFragment becomes the back handler, so
	 * back presses can go to it before the exit logic runs.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		if (fragment instanceof DefaultWebViewFragment) {
			mOnBackClickListener = (OnBackClickListener)fragment;
		}
		if (fragment instanceof GDMapWebViewFragment) {
			mOnBackClickListener = (OnBackClickListener)fragment;
		}
		super.onAttachFragment(fragment);
	}

	public OnBackClickListener mOnBackClickListener;
	@Override
	public void onBackPressed() {
		// When a handler is set, the activity never counts toward exit, and the handler alone
		// decides what back does.
		if (mOnBackClickListener != null) {
			mOnBackClickListener.onBackClick();
		} else {
			// Example: a first press at t=0 sets backCount to 1 and shows the toast; a second at
			// t=1500 reaches 2 with 1500 < 2000 and finishes. If the second comes at t=3000,
			// backCount drops back to 1 and t=3000 starts a new window.
			backCount++;
			if (backCount == 2) {
				long cur = System.currentTimeMillis();
				if (cur - preTime < 2000) {
					backCount = 0;
					preTime = 0;
					finish();
				} else {
					backCount = 1;
					preTime = cur;
					Toast.makeText(this, "再按一次退出...", Toast.LENGTH_SHORT).show();
				}
			} else {
				preTime = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出...", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("HomeActivity", "requestCode=" + requestCode + ",resultCode=" + resultCode);
		if (requestCode == 10) {
			setupUserData();
		}
	}

	private static final class DrawerMenu {
		public String menuText;
		public int iconRes;

		public DrawerMenu(String menuText, int iconRes) {
			this.menuText = menuText;
			this.iconRes = iconRes;
		}
	}

	/**
	 * Shows DrawerMenu items as one TextView each, with the icon drawn to the left of the text,
	 * and reuses rows through a Holder kept in the view tag.
	 */
	private class DrawerListMenuAdapter extends BaseListAdapter {

		public DrawerListMenuAdapter(Context context, List datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_drawer_menu, null);
				holder = new Holder();
				holder.textView = (TextView) convertView.findViewById(R.id.menu);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			DrawerMenu menu = (DrawerMenu) getItem(position);
			holder.textView.setText(menu.menuText);
			holder.textView.setCompoundDrawablesWithIntrinsicBounds(menu.iconRes, 0, 0, 0);
			return convertView;
		}

		/**
		 * Takes an adapter index that excludes the ListView header, so callers must subtract the
		 * header offset first.
		 */
		public int getIconResId(int position) {
			DrawerMenu item = (DrawerMenu) getItem(position);
			return item.iconRes;
		}
	}

	private class Holder {
		public TextView textView;
	}

	/**
	 * The score and version labels are read once when the list is built. updateScore changes the
	 * score row later without rebuilding the list.
	 */
	public List<DrawerMenu> getDrawerMenuList() {
		List<DrawerMenu> data = new ArrayList<DrawerMenu>();
		String version = AndroidUtils.getVersion(this);
		String score = User.getUserFromDb().Score;
		data.add(new DrawerMenu("我的积分    " + score,
				R.drawable.ic_sign_in));
		data.add(new DrawerMenu("个人设置", R.drawable.ic_user_info));
		data.add(new DrawerMenu("邀请家人", R.drawable.ic_share));
		data.add(new DrawerMenu("关于万巷坊", R.drawable.ic_about));
		data.add(new DrawerMenu("版本更新    " + version, R.drawable.ic_update));
		return data;
	}

	public void updateScore(String score) {
		// Index 1 in the ListView is the first menu item, the score row, because the header
		// occupies index 0.
		int scoreItemPosition = 1;
		View view = ListViewUtils.getViewByPosition(scoreItemPosition, mListView);
		TextView menuText = (TextView) view.findViewById(R.id.menu);
		menuText.setText("我的积分    " + score);
	}

	@Override
	protected void onDestroy() {
		// Clearing the listener first stops the service from calling back into a destroyed
		// activity before the unbind takes effect.
		if (mService != null)
			mService.setPollingListener(null);
		unbindService(mConnection);
		super.onDestroy();
	}

}
