package com.dordevio.tlkj.polling;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.data.PreferenceManager;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.util.NotificationUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the notice endpoint once per start command, and posts a notification when the unread count
 * rises.
 */
public class NoticeService extends Service {

    public static final String ACCOUNT = "default_account";

    //设置3600秒的间隔
    public static final long SYNC_INTERVAL = 60 * 60;
    public static final long SECONDS_PER_MINUTE = 60L;
    /**
     * 3600 seconds / 60 = 60 minutes.
     */
    public static final long SYNC_INTERVAL_IN_MINUTES = SYNC_INTERVAL / SECONDS_PER_MINUTE;

    public static final String ACTION = "application.my.android.com.myapplication.polling.PollingService";

    public PollingListener mPollingListener;

    public void setPollingListener(PollingListener listener) {
        mPollingListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder hands back this same service instance.
        return new PollingBinder();
    }

    @Override
    public void onCreate() {
        Log.d("PollingService", "onCreate...");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PollingService", "onStartCommand...");
        fetchPublicMesTask();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PollingService", "Service:onDestroy");
    }

    private void fetchPublicMesTask() {
        RequestParams params = new RequestParams();
        // Without a stored user there is no ukey, so no request is sent.
        if (User.getUserFromDb() != null) {
            params.put("ukey", User.getUserFromDb().uid);
            AsyncHttpHelper.post("Account/NewNotice.ashx", params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d("PollingService", "onFailure" + responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d("PollingService", "onSuccess" + responseString);
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        String code = jsonObject.optString("code");
                        if (code.equals("1")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("result");
                            String count = "";
                            String title = "";
                            // Only the last element's count and title survive the loop. With an
                            // empty array both stay "", so parseInt throws and the notification
                            // and stored update are skipped.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                count = obj.optString("count");
                                title = obj.optString("title");
                            }
                            // The listener gets the raw count string, even when it is empty or not
                            // a number.
                            if (mPollingListener != null) {
                                mPollingListener.onPollingFinish(count);
                            }
                            // A count that is not an integer falls into the empty catch and leaves
                            // the stored count unchanged.
                            try {
                                int oldCount = PreferenceManager.getUnReadCount(NoticeService.this);
                                int newCount = Integer.parseInt(count);
                                // Notifies only on a rise. With 3 stored, a server count of 5
                                // notifies. A count of 2 does not, but 2 is still stored, so a
                                // later 3 notifies again.
                                if (newCount > oldCount) {
                                    NotificationUtils.sendNotification(NoticeService.this, "" + title,newCount);
                                }
                                PreferenceManager.setUnReadCount(NoticeService.this, newCount);
                            }catch (Exception e){
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Receives the unread count after each successful poll with code "1".
     */
    public interface PollingListener {
        void onPollingFinish(String unReadCount);
    }

    /**
     * A bound client calls getService, then setPollingListener, to receive poll results.
     */
    public class PollingBinder extends Binder {
        public NoticeService getService() {
            return NoticeService.this;
        }
    }
}
