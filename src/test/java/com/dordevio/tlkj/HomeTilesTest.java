/*
 * Robolectric tests of the tiles and slider on the home and service tabs. Each tile must start the
 * expected activity with the given "title" and "url" extras. The door tile offers a download link,
 * a user without room data is asked to complete the profile, and the video page's call button
 * dials. Helpers open a tab through its footer id and return that fragment's view, check the
 * intent started by a click, wait for slider pages, and find a dialog by its message.
 */
package com.dordevio.tlkj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dordevio.tlkj.ui.activity.AddDataActivity;
import com.dordevio.tlkj.ui.activity.DefaultWebViewActivity;
import com.dordevio.tlkj.ui.activity.HomeActivity;
import com.dordevio.tlkj.ui.activity.Payment2Activity;
import com.dordevio.tlkj.ui.activity.VideoActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeTilesTest extends JobTestBase {

    @Test
    public void tilesAndSlidesOpenTheirPages() throws Exception {
        logInDemo();
        // With the second slide removed before home starts, the first slider page is expected to
        // open 社区春季义诊.
        server.list("slides").remove(1);
        HomeActivity home = start(HomeActivity.class, new Intent());
        View v = tab(home, 0);
        String base = server.url() + "/";
        // The notice and phone-list pages carry the user's uid as ukey, the news page carries
        // none, and the slide link appends telephoneNo.
        clickOpens(v, R.id.menu_notice, DefaultWebViewActivity.class, "通知公告", base + "Notice/?ukey=" + DEMO);
        clickOpens(v, R.id.menu_news, DefaultWebViewActivity.class, "公共信息", base + "News");
        clickOpens(v, R.id.menu_call, DefaultWebViewActivity.class, "一键拨号", base + "Other/TelList.aspx?ukey=" + DEMO);
        clickSlide(v, "社区春季义诊", base + "News?telephoneNo=" + DEMO);

        click(v, R.id.menu_menjin);
        AlertDialog door = dialog("您的手机并未安装智能门禁app，是否跳转下载页？");
        press(door, DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog must start an ACTION_VIEW intent for the download page.
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://down.yoheyo.com/app_down/downLoad.php", download.getDataString());

        View fuwu = tab(home, 3);
        clickSlide(fuwu, "社区春季义诊", base + "News?telephoneNo=" + DEMO);
        // The payment tile passes a title but no url.
        clickOpens(fuwu, R.id.menu_payment, Payment2Activity.class, "费用缴纳", null);
    }

    @Test
    public void complaintAndPaymentTilesAskForProfileWithoutRoom() throws Exception {
        // This fresh account is expected to lack room data, so both tiles must ask for the profile
        // first.
        server.addUser("13900000001", "111111");
        logIn("13900000001", "111111");
        HomeActivity home = start(HomeActivity.class, new Intent());
        shadowOf(app).clearNextStartedActivities();
        click(tab(home, 0), R.id.menu_complain);
        press(dialog("您需要完善您的信息才能使用以下内容"), DialogInterface.BUTTON_POSITIVE);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddDataActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("完善信息", add.getStringExtra("title"));

        click(tab(home, 3), R.id.menu_payment);
        AlertDialog ask = dialog("您需要完善您的信息才能使用以下内容");
        // Declining the dialog must start nothing.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noticeBarAndVideoTile() throws Exception {
        logInDemo();
        HomeActivity home = start(HomeActivity.class, new Intent());
        clickOpens(tab(home, 0), R.id.push_notice, DefaultWebViewActivity.class, "通知公告",
                server.url() + "/Notice/?ukey=" + DEMO);
        // The intent recorded from the video tile is then started, so the test can check that its
        // call button starts a dial intent.
        VideoActivity video = start(VideoActivity.class, clickOpens(tab(home, 3), R.id.menu_video, VideoActivity.class, "@视界", null));
        click(video.getWindow().getDecorView(), R.id.call);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13000000000", dial.getDataString());
    }

    /** The tab's fragment view, after a tap on its footer tab. */
    private static View tab(HomeActivity home, int position) {
        // Footer ids in tab order. The fragment for position n is found by the tag "Fragment_" +
        // (n + 1), as FragmentTabActivity names it; for example, position 3 gives "Fragment_4".
        int[] tabs = {R.id.home_tab, R.id.neighbour_tab, R.id.life_tab, R.id.repair_tab};
        click(home.getWindow().getDecorView(), tabs[position]);
        return home.getSupportFragmentManager().findFragmentByTag("Fragment_" + (position + 1)).getView();
    }

    private Intent clickOpens(View root, int id, Class<?> cls, String title, String url) {
        // Earlier starts are cleared so that the next intent comes from this click; if the click
        // starts nothing, getComponent throws.
        shadowOf(app).clearNextStartedActivities();
        click(root, id);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("url"));
        return intent;
    }

    private void clickSlide(View root, String title, String url) {
        ViewGroup pager = (ViewGroup) root.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // Advances the main looper 50 ms at a time until the slider has at least one page, then
        // clicks the first page.
        waitFor("slides", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return pager.getChildCount() > 0;
        });
        shadowOf(app).clearNextStartedActivities();
        pager.getChildAt(0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DefaultWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("url"));
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog with this message (the update check may show its own). */
    private static AlertDialog dialog(String message) {
        // Unlike HomeTest's helper, this one fails rather than returning null, and String.valueOf
        // copes with a dialog that has no message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog " + message);
    }
}
