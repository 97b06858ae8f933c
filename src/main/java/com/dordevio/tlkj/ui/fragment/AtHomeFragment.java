/*
 * Builds the home tab: an ad slider filled from the server, and a set of menu entries that open
 * native screens, server web pages or another installed app. onViewCreated keeps the slider and
 * registers this fragment as click listener. onActivityCreated then starts the ad request, whose
 * callback adds one slide per ad. Clicks read the current user from the local database, and its
 * uid goes into page URLs. Entries routed through gotoAddData first require a room id, and
 * otherwise offer the profile-completion screen. checkIn posts a sign-in and hands any returned
 * score to the hosting HomeActivity.
 */
package com.dordevio.tlkj.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.HandyResponseHandler;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.AddDataActivity;
import com.dordevio.tlkj.ui.activity.ComplainActivity;
import com.dordevio.tlkj.ui.activity.DefaultWebViewActivity;
import com.dordevio.tlkj.ui.activity.HomeActivity;
import com.dordevio.tlkj.ui.activity.Payment2Activity;
import com.dordevio.tlkj.ui.activity.ServiceStarActivity;
import com.dordevio.tlkj.util.ActivityUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both slide taps and the menu views, so each handler dispatches on its
 * input (slide bundle or view id).
 */
public class AtHomeFragment extends BaseFragment implements BaseSliderView.OnSliderClickListener, View.OnClickListener {

    private static final String TAG = "AtHomeFragment";
    /**
     * Kept so the asynchronous ad callback can add slides after the view exists.
     */
    private SliderLayout mSliderLayout;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSliderLayout = (SliderLayout) view.findViewById(R.id.slider);
        view.findViewById(R.id.menu_complain).setOnClickListener(this);
        view.findViewById(R.id.menu_notice).setOnClickListener(this);
        view.findViewById(R.id.menu_news).setOnClickListener(this);
        view.findViewById(R.id.menu_call).setOnClickListener(this);
        view.findViewById(R.id.menu_service_star).setOnClickListener(this);
        view.findViewById(R.id.menu_menjin).setOnClickListener(this);
        // Only the views registered here can ever reach onClick.
        view.findViewById(R.id.push_notice).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here rather than in onViewCreated, so that getActivity() is attached when slides
        // are created with it as context.
        initAdsInfo();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Reads the url and title that initAdsInfo stores in each slide's bundle.
        String url = slider.getBundle().getString("url");
        // Slides from initAdsInfo always get a non-empty url, because the query suffix is appended
        // even when the ad's own url is blank.
        if (!TextUtils.isEmpty(url)) {
            String title = slider.getBundle().getString("title");
            Intent intent = new Intent(getActivity(), DefaultWebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }

    private void initAdsInfo() {
        AsyncHttpHelper.get("Ads/Ads.ashx", null, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                // The screen may be gone before the slides come.
                if (getActivity() == null)
                    return;
                try {
                    JSONObject response = new JSONObject(responseString);
                    // Only code "1" builds slides; any other code just shows the server's message.
                    if (response.optString("code").equals("1")) {
                        JSONArray jsonArray = response.optJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            TextSliderView textSliderView = new TextSliderView(getActivity());
                            textSliderView
                                    .image(object.optString("picurl"))
                                    .description(object.optString("title"))
                                    .setScaleType(BaseSliderView.ScaleType.Fit)
                                    .setOnSliderClickListener(AtHomeFragment.this);
                            // A bundle has to be attached before getBundle() can take the url and
                            // title.
                            textSliderView.bundle(new Bundle());
                            textSliderView.getBundle()
                                    .putString("url", object.optString("url") + "?telephoneNo=" + User.getUserFromDb().uid);
                            textSliderView.getBundle()
                                    .putString("title", object.optString("title"));
                            mSliderLayout.addSlider(textSliderView);
                        }
                        // Indicator and animation are set once per successful response, after
                        // every slide is added.
                        mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                        mSliderLayout.setCustomAnimation(new DescriptionAnimation());
                    } else {
                        Toast.makeText(getActivity(), "" + response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Variant without a url; the target screen then gets only a title extra.
     */
    private void intentTo(Class<?> cls, String title) {
        intentTo(cls, title, null);
    }

    private void intentTo(Class<?> cls, String title, String url) {
        Intent intent = new Intent(getActivity(), cls);
        intent.putExtra("title", title);
        // An empty or null url is left out entirely, so the target sees a missing extra rather
        // than an empty string.
        if (!TextUtils.isEmpty(url))
            intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Loaded once per click and read by the cases that put the uid into a URL.
        User user = User.getUserFromDb();
        switch (v.getId()) {
            case R.id.push_notice:
                // The push banner and the notice menu entry open the same notice page for this
                // user.
                intentTo(DefaultWebViewActivity.class, "通知公告", ActivityUtils.SERVER_URL + "Notice/?ukey=" + user.uid);
                break;
            case R.id.menu_payment:
                // Routed through gotoAddData, so a user with no room id sees the completion dialog
                // instead.
                gotoAddData(Payment2Activity.class, "账单查询");
                break;
            case R.id.menu_complain:
                gotoAddData(ComplainActivity.class, "投诉建议");
                break;
            case R.id.menu_service_star:
                // Opens the survey screen directly, with no room-id check.
                intentTo(ServiceStarActivity.class, "服务调查");
                break;
            case R.id.menu_notice:
                intentTo(DefaultWebViewActivity.class, "通知公告", ActivityUtils.SERVER_URL + "Notice/?ukey=" + user.uid);
                break;
            case R.id.menu_news:
                // The news page is the only web entry here without the user key.
                intentTo(DefaultWebViewActivity.class, "公共信息", ActivityUtils.SERVER_URL + "News");
                break;
            case R.id.menu_call:
                intentTo(DefaultWebViewActivity.class, "一键拨号", ActivityUtils.SERVER_URL + "Other/TelList.aspx?ukey=" + user.uid);
                break;
            case R.id.menu_menjin:
                // Launch the door-access app if installed, otherwise offer its download page
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.youhe.yoyo");
                if (intent != null)
                    startActivity(intent);
                else {
                    // Shown only when the package manager finds no launch intent for that package.
                    new AlertDialog.Builder(getActivity()).setMessage("您的手机并未安装智能门禁app，是否跳转下载页？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the download page with ACTION_VIEW, leaving it to
                                    // whatever app handles the URL.
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://down.yoheyo.com/app_down/downLoad.php"));
                                    startActivity(viewIntent);
                                }
                            })
                            .show();
                }
                break;
        }
    }

    @Override
    public int getContentResId() {
        // Layout that contains the slider and the menu views looked up in onViewCreated.
        return R.layout.fragment_at_home;
    }

    /**
     * Posts the user's uid to the sign-in endpoint; a success toast appears, and the score shown
     * by HomeActivity may update.
     */
    private void checkIn() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        AsyncHttpHelper.post("Account/sign.ashx", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The fragment may be detached by the time the request fails, so the toast needs a
                // live activity.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    Log.d(TAG, "onSuccess=" + responseString);
                    JSONObject response = new JSONObject(responseString);
                    String code = response.optString("code");
                    // A reply without a code is ignored silently, as is any parse error caught
                    // below.
                    if (!TextUtils.isEmpty(code)) {
                        if (code.equals("1")) {
                            Toast.makeText(getActivity(), "签到成功...", Toast.LENGTH_SHORT).show();
                            JSONArray result = response.optJSONArray("result");
                            String score = "";
                            // Only the last entry's score is kept, e.g.
                            // [{score:"10"},{score:"15"}] leaves "15".
                            for (int i = 0; i < result.length(); i++) {
                                score = result.optJSONObject(i).optString("score");
                            }
                            if (!TextUtils.isEmpty(score)) {
                                // Assumes the fragment is hosted by HomeActivity; the score is
                                // pushed there for display.
                                HomeActivity activity = (HomeActivity) getActivity();
                                activity.updateScore(score);
                            }
                        } else {
                            String message = response.optString("message");
                            if (!TextUtils.isEmpty(message))
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public TextView getMessgeNumTev() {
        // Only valid while the view exists, since getView() is null before onViewCreated and after
        // the view is destroyed.
        return (TextView) getView().findViewById(R.id.push_notice_text);
    }

    private void gotoAddData(final Class<?> cls, final String title) {
        // A null or empty room id counts as incomplete profile data.
        if (User.getUserFromDb().roomid != null && !User.getUserFromDb().roomid.equals("")) {
            intentTo(cls, title);
        } else {
            new AlertDialog.Builder(getActivity()).setTitle("完善信息")
                    .setMessage("您需要完善您的信息才能使用以下内容")
                    .setPositiveButton("完善信息", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The completion screen opens instead of the requested one, so the
                            // user must pick the menu entry again afterwards.
                            intentTo(AddDataActivity.class, "完善信息");
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
}
