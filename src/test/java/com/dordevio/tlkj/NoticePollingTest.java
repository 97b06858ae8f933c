/*
 * Robolectric tests of the notice poller, which drive NoticeService one tick at a time and check
 * what it does with the unread count the test server reports. The count stored through
 * PreferenceManager is the shared state, and each tick is judged against it. The first test
 * follows the alarm that HomeActivity schedules into the service, then checks the badge, the
 * notification and the stored value. The second test feeds a non-numeric count, an empty list and
 * a lower count, and checks that none of them is notified.
 */
package com.dordevio.tlkj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.dordevio.tlkj.data.PreferenceManager;
import com.dordevio.tlkj.polling.NoticeService;
import com.dordevio.tlkj.ui.activity.DefaultWebViewActivity;
import com.dordevio.tlkj.ui.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class NoticePollingTest extends JobTestBase {

    /**
     * Every notification posted so far, read from Robolectric's shadow of the notification
     * service.
     */
    private List<Notification> notes() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pollNotifiesRiseStoresItAndBadgesHomeTab() throws Exception {
        logInDemo();
        // A stored count of zero makes the server's count of 2 a rise, which is what the
        // notification below needs.
        PreferenceManager.setUnReadCount(app, 0);
        HomeActivity home = start(HomeActivity.class, new Intent());
        // Starting the home screen schedules the poll, so the next alarm must repeat every 10000
        // ms and fire an intent at NoticeService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(10000, alarm.interval);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NoticeService.class.getName(), tick.getComponent().getClassName());
        // One-element array so the anonymous connection can hand the bound instance out.
        NoticeService[] service = new NoticeService[1];
        app.bindService(new Intent(app, NoticeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((NoticeService.PollingBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The binding is delivered on the main looper, so service[0] stays null until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Feeds in the alarm's own saved intent by hand to run exactly one poll.
        service[0].onStartCommand(tick, 0, 1);
        waitFor("badge", () -> "通知公告:2+".equals(text(home.getWindow().getDecorView(), R.id.push_notice_text)));
        waitFor("notification", () -> notes().size() == 1);
        assertEquals("青枫苑二次供水水箱清洗停水通知", String.valueOf(shadowOf(notes().get(0)).getContentTitle()));
        // Tapping the notification opens the notice page in DefaultWebViewActivity, and its url
        // carries the demo user's ukey.
        Intent open = shadowOf(notes().get(0).contentIntent).getSavedIntent();
        assertEquals(DefaultWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("通知公告", open.getStringExtra("title"));
        assertEquals(server.url() + "/Notice/?ukey=" + DEMO, open.getStringExtra("url"));
        assertEquals(2, PreferenceManager.getUnReadCount(app));
    }

    @Test
    public void oddOrFallingCountIsNotNotified() throws Exception {
        logInDemo();
        NoticeService service = Robolectric.setupService(NoticeService.class);
        List<String> got = new ArrayList<String>();
        // Each poll passes the served count string to this listener, so got gains one entry per
        // tick.
        service.setPollingListener(got::add);
        // The stored value is 5, and the three ticks below serve 三, nothing, then 2, none of which
        // is a rise over it.
        PreferenceManager.setUnReadCount(app, 5);
        server.add("notices", "xmid", 1, "title", "水表读数", "count", "三");
        service.onStartCommand(new Intent(), 0, 1);
        waitFor("not a number", () -> got.size() == 1);
        // Clearing the notice list makes the listener get an empty string, and the stored 5
        // survives both odd answers.
        server.list("notices").clear();
        service.onStartCommand(new Intent(), 0, 2);
        waitFor("empty list", () -> got.size() == 2);
        assertEquals("[三, ]", got.toString());
        assertEquals(5, PreferenceManager.getUnReadCount(app));
        // Resetting the server restores the default notices, whose count is 2. A drop from 5 to 2
        // is stored, but no notification is posted.
        server.reset();
        service.onStartCommand(new Intent(), 0, 3);
        waitFor("falling", () -> got.size() == 3);
        assertEquals("2", got.get(2));
        assertEquals(2, PreferenceManager.getUnReadCount(app));
        assertEquals(0, notes().size());
    }
}
