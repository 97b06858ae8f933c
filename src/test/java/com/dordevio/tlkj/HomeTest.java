/*
 * Robolectric tests of the home screen against the local test server. They cover the user's name
 * and address, drawer entries opening their pages, the footer tabs switching fragments, Back and
 * logout, ad answers that arrive after the screen is destroyed, the update dialog, and Back in the
 * web page activity. Helpers find shown dialogs, click drawer list items, read toolbar titles and
 * pick out the visible tab fragment.
 */
package com.dordevio.tlkj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;

import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.AboutUsActivity;
import com.dordevio.tlkj.ui.activity.DefaultWebViewActivity;
import com.dordevio.tlkj.ui.activity.HomeActivity;
import com.dordevio.tlkj.ui.activity.InviteFamilyActivity;
import com.dordevio.tlkj.ui.activity.LoginActivity;
import com.dordevio.tlkj.ui.activity.UserActivity;
import com.dordevio.tlkj.ui.fragment.AtFuwuFragment;
import com.dordevio.tlkj.ui.fragment.AtHomeFragment;
import com.dordevio.tlkj.ui.fragment.GDMapWebViewFragment;
import com.dordevio.tlkj.ui.fragment.SocicalFragment;
import com.sun.net.httpserver.HttpContext;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


public class HomeTest extends JobTestBase {

    /**
     * Returns the first shown AlertDialog that is still showing and matches the title and message,
     * where a null argument matches anything; returns null if none matches.
     */
    private static AlertDialog dialog(String title, String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && (title == null || title.equals(shadowOf(d).getTitle().toString()))
                    && (message == null || message.equals(shadowOf((AlertDialog) d).getMessage().toString()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void menu(HomeActivity home, int position) {
        ListView list = home.findViewById(R.id.list_view);
        // performItemClick needs a row view, which is built from the adapter for that position;
        // the position also serves as the id. Idling the main looper runs whatever the click
        // posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity a) {
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Returns the single fragment that is not hidden, failing if two are visible; returns null if
     * every fragment is hidden.
     */
    private Fragment shown(HomeActivity home) {
        Fragment shown = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertNull("one tab shown", shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void homeShowsUserMenuTabsStandbyAndLogsOut() throws Exception {
        logInDemo();
        // The standby message queued for DEMO is expected to appear as a dialog titled 提示： once
        // home starts.
        server.add("standby", "uid", DEMO, "message", "本周六上午停电检修");
        HomeActivity home = start(HomeActivity.class, new Intent());
        waitFor("standby dialog", () -> dialog("提示：", "本周六上午停电检修") != null);
        assertEquals("张先生", text(home.getWindow().getDecorView(), R.id.name));
        assertEquals("青枫苑2号楼1单元301", text(home.getWindow().getDecorView(), R.id.address));

        // Drawer rows 2, 3 and 4 open the user, invite-family and about pages. Each is started
        // from its recorded intent so that the toolbar title, taken from the "title" extra, can be
        // checked.
        menu(home, 2);
        assertEquals("个人信息", title(startNext(UserActivity.class)));
        menu(home, 3);
        assertEquals("邀请家人", title(startNext(InviteFamilyActivity.class)));
        menu(home, 4);
        assertEquals("关于万巷坊", title(startNext(AboutUsActivity.class)));

        assertTrue(shown(home) instanceof AtHomeFragment);
        // The tabs are tapped in an order that ends on home. Afterwards four fragments exist,
        // because switching hides fragments rather than removing them.
        int[] tabs = {R.id.neighbour_tab, R.id.life_tab, R.id.repair_tab, R.id.home_tab};
        Class<?>[] frags = {SocicalFragment.class, GDMapWebViewFragment.class, AtFuwuFragment.class, AtHomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(home.getWindow().getDecorView(), tabs[i]);
            assertEquals(frags[i], shown(home).getClass());
        }
        assertEquals(4, home.getSupportFragmentManager().getFragments().size());
        // The first Back only shows a toast and leaves home open.
        home.onBackPressed();
        assertEquals("再按一次退出...", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // bottom_layout logs out: the stored user is cleared, home finishes and the login screen
        // is started.
        click(home.getWindow().getDecorView(), R.id.bottom_layout);
        assertNull(User.getUserFromDb());
        assertTrue(home.isFinishing());
        startNext(LoginActivity.class);
    }

    @Test
    public void adsAnsweredAfterHomeClosedAreIgnored() throws Exception {
        logInDemo();
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // The ads answer is held back until the activity has been destroyed. After two more
        // seconds to let it be handled, no toast may have appeared.
        HttpContext ads = answer("/Ads/Ads.ashx", ex -> {
            closed.join();
            reply(ex, "{\"code\":\"0\",\"message\":\"暂无广告\"}");
        });
        try {
            ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
            click(c.get().getWindow().getDecorView(), R.id.repair_tab);
            c.pause().stop().destroy();
            closed.complete(null);
            long end = System.currentTimeMillis() + 2000;
            waitFor("ads answers", () -> System.currentTimeMillis() > end);
        } finally {
            closed.complete(null);
            ads.getServer().removeContext(ads);
        }
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void drawerUpdateOffersServersNewerVersion() throws Exception {
        logInDemo();
        HomeActivity home = start(HomeActivity.class, new Intent());
        // The server's initial version data already leads to a 1.1 offer at start. After version
        // 1.2 is added, drawer row 5 must check again and offer 1.2 with its message.
        waitFor("start check", () -> dialog("发现新版本 1.1", null) != null);
        dialog("发现新版本 1.1", null).dismiss();
        server.add("versions", "versionCode", 3, "versionName", "1.2", "url", "app/tlkj-1.2.apk", "updateMessage", "新增邻里");
        menu(home, 5);
        waitFor("drawer check", () -> dialog("发现新版本 1.2", "新增邻里") != null);
    }

    @Test
    public void webPageShowsTitleAndUrlAndBackWalksHistory() throws Exception {
        // The page must show the "title" extra and load the "url" extra. With two history entries,
        // the first Back calls goBack and keeps the page open, and the second Back, with no
        // history left, finishes it.
        String url = server.url() + "/News";
        DefaultWebViewActivity page = start(DefaultWebViewActivity.class,
                new Intent().putExtra("title", "公共信息").putExtra("url", url));
        assertEquals("公共信息", title(page));
        WebView web = page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "/1");
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
