/*
 * Shows the service home screen: a slide show of ads loaded from the server and a menu whose
 * entries open other screens. Views are bound in onViewCreated and the ads are fetched in
 * onActivityCreated; the response handler turns each ad into a slide whose click opens a web view
 * at the ad's link. Menu clicks go through onClick, where the repair and payment entries first
 * pass through gotoAddData. gotoAddData requires the stored user to have a room id and otherwise
 * offers the AddDataActivity form. A check-in request that passes the returned score to
 * HomeActivity is also defined here.
 */
package com.dordevio.tlkj.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.dordevio.tlkj.ui.activity.BaoXiuActivity;
import com.dordevio.tlkj.ui.activity.DefaultWebViewActivity;
import com.dordevio.tlkj.ui.activity.HomeActivity;
import com.dordevio.tlkj.ui.activity.IndustryActivity;
import com.dordevio.tlkj.ui.activity.Payment2Activity;
import com.dordevio.tlkj.ui.activity.VideoActivity;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtFuwuFragment extends BaseFragment
        implements BaseSliderView.OnSliderClickListener, View.OnClickListener {
    private static final String TAG = "AtHomeFragment";
    private SliderLayout mSliderLayout;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept in a field because the ads response adds slides to it later.
        mSliderLayout = (SliderLayout) view.findViewById(R.id.slider);
        view.findViewById(R.id.menu_payment).setOnClickListener(this);
        view.findViewById(R.id.baoxiu).setOnClickListener(this);
        view.findViewById(R.id.menu_industry).setOnClickListener(this);
        view.findViewById(R.id.menu_video).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.video)).setText("@视界");
        view.findViewById(R.id.push_notice).setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Ads are requested here because each slide is built with getActivity() as its context.
        initAdsInfo();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // The url and title come from the bundle each slide is given in initAdsInfo; a slide with
        // an empty url does nothing when clicked.
        String url = slider.getBundle().getString("url");

        if (!TextUtils.isEmpty(url)) {
            String title = slider.getBundle().getString("title");
            Intent intent = new Intent(getActivity(), DefaultWebViewActivity.class);                    //开启webview访问支持html语言浏览器页面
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
                    // A code of "1" means success; any other value, including a missing code,
                    // shows the server's message instead.
                    if (response.optString("code").equals("1")) {
                        JSONArray jsonArray = response.optJSONArray("result");
                        // One slide per result entry, in array order; picurl gives the image and
                        // title gives the caption.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            TextSliderView textSliderView = new TextSliderView(getActivity());
                            textSliderView
                                    .image(object.optString("picurl"))
                                    .description(object.optString("title"))
                                    .setScaleType(BaseSliderView.ScaleType.Fit).setOnSliderClickListener(AtFuwuFragment.this);
                            textSliderView.bundle(new Bundle());
                            // The stored uid is appended as a telephoneNo parameter, e.g. url
                            // "a.html" with uid "u1" becomes "a.html?telephoneNo=u1"; the same
                            // title is also saved for the web view.
                            textSliderView.getBundle()
                                    .putString("url", object
                                            .optString("url") + "?telephoneNo=" + User
                                            .getUserFromDb().uid);
                            textSliderView.getBundle().putString("title", object.optString
                                    ("title"));
                            mSliderLayout.addSlider(textSliderView);
                        }


                        // The indicator and animation are set only on success, after all slides
                        // have been added.
                        mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
                        mSliderLayout.setCustomAnimation(new DescriptionAnimation());

                    } else {
                        Toast.makeText(getActivity(), "" + response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Unparsable JSON is only printed, so the slider stays empty.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Convenience form with no url, so the target screen gets only a title extra.
     */
    private void intentTo(Class<?> cls, String title) {
        intentTo(cls, title, null);
    }

    /**
     * The title is always put in the intent; the url extra is added only when it is non-empty.
     */
    private void intentTo(Class<?> cls, String title, String url) {
        Intent intent = new Intent(getActivity(), cls);
        intent.putExtra("title", title);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        // Repair and payment go through the room-id check; video and the home-services entry open
        // directly.
        switch (v.getId()) {
            case R.id.baoxiu:
                gotoAddData(BaoXiuActivity.class, "报修服务");
                break;

            case R.id.menu_payment:
                gotoAddData(Payment2Activity.class, "费用缴纳");
                break;

            case R.id.menu_video:
                intentTo(VideoActivity.class, "@视界");
                break;

            case R.id.menu_industry:
                intentTo(IndustryActivity.class, "居家服务");
                break;
            default:
                break;
        }
    }

    @Override
    public int getContentResId() {
        return R.layout.fragment_at_fuwu;
    }

    /**
     * Posts the stored uid to the sign-in endpoint with a plain text handler, so a failure and
     * each response case get their own toast.
     */
    private void checkIn() {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        AsyncHttpHelper.post("Account/sign.ashx", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String
                            responseString, Throwable throwable) {
                        // The fragment may already be detached when the request fails, so the
                        // toast is shown only while an activity exists.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "网络连接失败", Toast
                                    .LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String
                            responseString) {
                        // Any exception from parsing or from the UI updates is swallowed, so a bad
                        // response shows nothing.
                        try {
                            Log.d(TAG, "onSuccess=" + responseString);
                            JSONObject response = new JSONObject(responseString);
                            String code = response.optString("code");
                            // A response with no code is ignored without any message.
                            if (!TextUtils.isEmpty(code)) {
                                if (code.equals("1")) {
                                    Toast.makeText(getActivity(), "签到成功...", Toast
                                            .LENGTH_SHORT).show();
                                    JSONArray result = response.optJSONArray("result");

                                    // When result has several entries the last score wins, e.g.
                                    // scores 5 then 7 leave 7; an empty score skips the update.
                                    String score = "";
                                    for (int i = 0; i < result.length(); i++) {
                                        score = result.optJSONObject(i).optString("score");
                                    }

                                    if (!TextUtils.isEmpty(score)) {
                                        // The cast requires this fragment to be hosted by
                                        // HomeActivity, which receives the new score.
                                        HomeActivity activity = (HomeActivity) getActivity();
                                        activity.updateScore(score);
                                    }

                                } else {
                                    String message = response.optString("message");
                                    if (!TextUtils.isEmpty(message)) {
                                        Toast.makeText(getActivity(), message, Toast
                                                .LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                    }
                });
    }

    /**
     * Looks the view up again on each call, so it works only while the fragment's view exists.
     */
    public TextView getMessgeNumTev() {
        return (TextView) getView().findViewById(R.id.push_notice_text);
    }

    /*去录入身份信息页面*/
    private void gotoAddData(Class<?> cls, String title) {
        // A stored user with a null or empty roomid gets a prompt instead of the target screen;
        // the prompt's first button opens the form, and cancelling only closes the dialog.
        if (User.getUserFromDb().roomid == null || User.getUserFromDb().roomid.equals("")) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("完善信息")
                    .setMessage("您需要完善您的信息才能使用以下内容")
                    .setPositiveButton("完善信息",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    intentTo(AddDataActivity.class, "完善信息");
                                }
                            })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            intentTo(cls, title);
        }
    }
}
