/*
 * Robolectric tests of posting from the home screen: complaints, service-star votes and forum
 * posts. Each is checked both in the app's views and in the test server's stored rows and files.
 * Each test opens its screen from a home tile or tab, fills fields, answers the image picker
 * through pick, and submits. The server lists suggestions, uploads, votes and linqbbs are the
 * state the assertions read, and clearing the users list makes the server refuse. Tests wait for
 * loaded data, such as the first complaint type, before using the form.
 */
package com.dordevio.tlkj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.webkit.WebView;

import com.dordevio.tlkj.ui.activity.ComplainActivity;
import com.dordevio.tlkj.ui.activity.HomeActivity;
import com.dordevio.tlkj.ui.activity.SendActivity;
import com.dordevio.tlkj.ui.activity.ServiceStarActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpContext;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class PostingTest extends JobTestBase {

    @Test
    public void complaintSendsSuggestionAndPicture() throws Exception {
        ComplainActivity a = fromHome(R.id.menu_complain, ComplainActivity.class);
        View v = a.getWindow().getDecorView();
        // Types come from the server, so seeing the first one means the list has loaded and the
        // type dialog can be used.
        waitFor("types", () -> text(v, R.id.type).equals("环境卫生"));
        click(v, R.id.type);
        // Item 2 of the type dialog is stored on the server as type 3.
        choose("选择类型:", 2);
        type(v, R.id.content, "楼道灯坏了");
        // With content but no title, the commit is refused locally.
        click(v, R.id.commit);
        assertEquals("地点或者内容不能为空...", ShadowToast.getTextOfLatestToast());
        type(v, R.id.title, "3号楼");
        String jpeg = jpeg();
        // original true sends the picture unchanged, which the byte comparison below relies on.
        pick(a, v, true, jpeg);
        click(v, R.id.commit);
        waitFor("sent", a::isFinishing);
        assertEquals("发送成功...", ShadowToast.getTextOfLatestToast());
        Map<String, Object> s = only("suggestions");
        assertEquals(Arrays.asList(DEMO, "3", "3号楼", "楼道灯坏了"),
                Arrays.asList(s.get("ukey"), s.get("type"), s.get("title"), s.get("content")));
        Map<String, Object> up = only("uploads");
        // The upload row points back at the new suggestion's id with kind suggestimg, and its file
        // matches the picked JPEG byte for byte.
        assertEquals(Arrays.asList(s.get("id"), "suggestimg"), Arrays.asList(up.get("targetid"), up.get("kind")));
        assertArrayEquals(Files.readAllBytes(new File(jpeg).toPath()), server.file((String) up.get("path")));
    }

    @Test
    public void starVoteOnceThenHistory() throws Exception {
        ServiceStarActivity a = fromHome(R.id.menu_service_star, ServiceStarActivity.class);
        // Tab 1 shows three stars from the server.
        ListView list = list(a, 1);
        assertEquals(3, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("姓名：陈师傅    工号：1001", text(row, R.id.title_tev));
        click(row, R.id.vote_but);
        waitFor("vote", () -> "投票成功".equals(ShadowToast.getTextOfLatestToast()));
        // A second vote on the same row is refused, and the server keeps a single vote.
        click(row, R.id.vote_but);
        waitFor("second vote", () -> "本季度您已为TA投过票".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.list("votes").size());
        click(a.getWindow().getDecorView(), R.id.star_before);
        // The history tab lists the voted star with a total of 13 and hides its vote button.
        ListView history = list(a, 2);
        assertEquals(1, history.getAdapter().getCount());
        row = row(history, 0);
        assertEquals("姓名：陈师傅    工号：1001", text(row, R.id.title_tev));
        assertEquals("总票数：13", text(row, R.id.number_tev));
        assertEquals(View.GONE, row.findViewById(R.id.vote_but).getVisibility());
    }

    @Test
    public void forumPostWithPicture() throws Exception {
        HomeActivity home = home();
        SendActivity s = send(home);
        // send opens the post screen with this title extra.
        assertEquals("串个门", s.getIntent().getStringExtra("title"));
        View v = s.getWindow().getDecorView();
        waitFor("tags", () -> text(v, R.id.tag_text).equals("闲聊"));
        click(v, R.id.tag_layout);
        // Item 1 of the tag dialog is stored as bordid 2.
        choose("标签：", 1);
        type(v, R.id.title, "出售婴儿车");
        type(v, R.id.content, "九成新");
        // original false takes the compressed path, so the server only has to hold some file for
        // the post's image.
        pick(s, v, false, jpeg());
        click(v, R.id.submit);
        waitFor("posted", s::isFinishing);
        assertEquals("发布成功...", ShadowToast.getTextOfLatestToast());
        Map<String, Object> post = only("linqbbs");
        assertEquals(Arrays.asList(DEMO, "2", "出售婴儿车", "九成新"),
                Arrays.asList(post.get("ukey"), post.get("bordid"), post.get("title"), post.get("content")));
        assertNotNull(server.file((String) post.get("image")));
        WebView web = (WebView) home.getSupportFragmentManager().findFragmentByTag("Fragment_2").getView().findViewById(R.id.web_view);
        // Handing the post screen's result back to home makes the forum web view reload exactly
        // once.
        shadowOf(home).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), null);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void complaintSendsEveryCompressedPictureThenFinishesOnce() throws Exception {
        ComplainActivity a = fromHome(R.id.menu_complain, ComplainActivity.class);
        View v = a.getWindow().getDecorView();
        waitFor("types", () -> text(v, R.id.type).equals("环境卫生"));
        type(v, R.id.title, "车库");
        type(v, R.id.content, "积水");
        // Two pictures on the compressed path must give two uploads tied to one suggestion.
        pick(a, v, false, jpeg(), jpeg());
        click(v, R.id.commit);
        waitFor("sent", a::isFinishing);
        String id = (String) only("suggestions").get("id");
        assertEquals(2, server.list("uploads").size());
        for (Map<String, Object> up : server.list("uploads")) {
            assertEquals(id, up.get("targetid"));
            assertNotNull(server.file((String) up.get("path")));
        }
        // A single toast means the finish and its message happen once, not once per upload.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void complaintRefusalIsShownAndListTabOpensPage() throws Exception {
        ComplainActivity a = fromHome(R.id.menu_complain, ComplainActivity.class);
        View v = a.getWindow().getDecorView();
        waitFor("types", () -> text(v, R.id.type).equals("环境卫生"));
        // Types are loaded before users are cleared, so the refusal comes from the server's answer
        // rather than from missing types.
        server.list("users").clear();
        type(v, R.id.title, "车库");
        type(v, R.id.content, "积水");
        click(v, R.id.commit);
        waitFor("refusal", () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // The list tab loads the demo user's suggestion page into the web view of Fragment_2.
        click(v, R.id.complain_list);
        WebView web = (WebView) a.getSupportFragmentManager().findFragmentByTag("Fragment_2").getView().findViewById(R.id.web_view);
        assertEquals(server.url() + "/suggestion/?ukey=" + DEMO, shadowOf(web).getLastLoadedUrl());
        String link = server.url() + "/suggestion/1";
        // Fills the shadow's history by hand so the web view reports it can go back.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        web.loadUrl(link);
        shadowOf(web).pushEntryToHistory(link);
        assertTrue(web.canGoBack());
        // Back on the form tab, a back press finishes the activity and never calls goBack on the
        // web view.
        click(v, R.id.complain);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void complaintWithoutTypesOrPicturesAndUploadAnsweredAfterLeaving() throws Exception {
        // With no types from the server, commit is refused with a toast.
        server.list("suggestionTypes").clear();
        ComplainActivity a = fromHome(R.id.menu_complain, ComplainActivity.class);
        View v = a.getWindow().getDecorView();
        type(v, R.id.title, "车库");
        type(v, R.id.content, "积水");
        click(v, R.id.commit);
        assertEquals("未获取到类型...", ShadowToast.getTextOfLatestToast());
        // Resetting the server restores the types, and a fresh activity then sends a complaint
        // with no picture.
        server.reset();
        ComplainActivity b = start(ComplainActivity.class, a.getIntent());
        View w = b.getWindow().getDecorView();
        waitFor("types", () -> text(w, R.id.type).equals("环境卫生"));
        type(w, R.id.title, "车库");
        type(w, R.id.content, "积水");
        click(w, R.id.commit);
        waitFor("sent", b::isFinishing);
        assertEquals("发送成功...", ShadowToast.getTextOfLatestToast());
        only("suggestions");
        // asked opens when the upload request arrives, and answer holds the reply back until the
        // test releases it.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // Swaps in a handler for the upload endpoint. It reads the whole body before signalling,
        // then replies with code 1 once released.
        HttpContext c = answer("/Account/UserUpload.ashx", ex -> {
            ex.getRequestBody().readAllBytes();
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(ex, "{\"code\":\"1\"}");
        });
        try {
            ActivityController<ComplainActivity> late = Robolectric.buildActivity(ComplainActivity.class, a.getIntent()).setup();
            View x = late.get().getWindow().getDecorView();
            waitFor("types", () -> text(x, R.id.type).equals("环境卫生"));
            type(x, R.id.title, "车库");
            type(x, R.id.content, "积水");
            pick(late.get(), x, true, jpeg());
            click(x, R.id.commit);
            waitFor("upload", () -> asked.getCount() == 0);
            // Tears the activity down while its upload is still waiting, and only then releases
            // the reply.
            late.pause().stop().destroy();
            answer.countDown();
            // Keeps looping for two seconds so a reply reaching the destroyed activity has time to
            // surface.
            long end = System.currentTimeMillis() + 2000;
            waitFor("late answer", () -> System.currentTimeMillis() > end);
        } finally {
            answer.countDown();
            c.getServer().removeContext(c);
        }
    }

    @Test
    public void starHistoryEmptyBeforeVotingAndEnquiryTab() throws Exception {
        ServiceStarActivity a = fromHome(R.id.menu_service_star, ServiceStarActivity.class);
        // Waits for tab 1 to load before switching tabs.
        list(a, 1);
        View v = a.getWindow().getDecorView();
        click(v, R.id.star_before);
        // Before any vote the history answer is empty, and the app reports this by toast. The
        // looper is idled 100 ms per check so delayed work can run.
        waitFor("empty history", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "暂无数据..".equals(ShadowToast.getTextOfLatestToast());
        });
        click(v, R.id.star_ques);
        // The enquiry tab's web view loads the demo user's enquiry page.
        WebView web = (WebView) a.getSupportFragmentManager().findFragmentByTag("Fragment_3").getView().findViewById(R.id.web_view);
        assertEquals(server.url() + "/enquiry/?ukey=" + DEMO, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void forumRefusalIsShownAndRemovedPictureIsNotPosted() throws Exception {
        SendActivity s = send(home());
        View v = s.getWindow().getDecorView();
        waitFor("tags", () -> text(v, R.id.tag_text).equals("闲聊"));
        type(v, R.id.content, "有人一起跑步吗");
        pick(s, v, true, jpeg());
        GridView grid = (GridView) v.findViewById(R.id.fragment_main_gridview);
        // Deletes the picked picture through cell 0, leaving only the add cell.
        grid.getAdapter().getView(0, null, grid).findViewById(me.nereo.multi_image_selector.R.id.mis_delete).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        // Keeps the user row so it can be put back after the refusal.
        Map<String, Object> user = server.user(DEMO);
        server.list("users").clear();
        click(v, R.id.submit);
        waitFor("refusal", () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(s.isFinishing());
        server.list("users").add(user);
        click(v, R.id.submit);
        waitFor("posted", s::isFinishing);
        Map<String, Object> post = only("linqbbs");
        // The default tag is stored as bordid 1, the empty title as an empty string and the
        // missing image as null.
        assertEquals(Arrays.asList("1", "", "有人一起跑步吗", null),
                Arrays.asList(post.get("bordid"), post.get("title"), post.get("content"), post.get("image")));
    }

    private HomeActivity home() throws Exception {
        logInDemo();
        return start(HomeActivity.class, new Intent());
    }

    /** The post screen, as the neighbourhood tab's camera button opens it. */
    private SendActivity send(HomeActivity home) {
        click(home.getWindow().getDecorView(), R.id.neighbour_tab);
        // The camera button sits in the neighbourhood fragment, tagged Fragment_2.
        click(home.getSupportFragmentManager().findFragmentByTag("Fragment_2").getView(), R.id.camera);
        return startNext(SendActivity.class);
    }

    private <T extends Activity> T fromHome(int tile, Class<T> cls) throws Exception {
        HomeActivity home = home();
        // Drops any activities home started on its own, so startNext returns the tile's screen.
        shadowOf(app).clearNextStartedActivities();
        click(home.getWindow().getDecorView(), tile);
        return startNext(cls);
    }

    private static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    /**
     * Asserts the server list has exactly one row and returns it.
     */
    private static Map<String, Object> only(String name) {
        List<Map<String, Object>> rows = server.list(name);
        assertEquals(name, 1, rows.size());
        return rows.get(0);
    }

    /** Picks an item of the shown list dialog with this title. */
    private static void choose(String title, int item) {
        // Only a showing AlertDialog with this title qualifies. The looper is idled after the
        // click so the choice is applied before returning.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                shadowOf((AlertDialog) d).clickOnItem(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Writes a 16 by 12 black JPEG to a temp file that is removed at exit.
     */
    private static String jpeg() throws Exception {
        File f = File.createTempFile("pic", ".jpg");
        f.deleteOnExit();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getPath();
    }

    /** Taps the grid's add cell and answers the started picker as the host would. */
    private static void pick(Activity host, View root, boolean original, String... paths) {
        GridView grid = (GridView) root.findViewById(R.id.fragment_main_gridview);
        // The add cell is the last one, so its position is the count minus one.
        int add = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
        Intent picker = shadowOf(host).getNextStartedActivity();
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // select_result carries the picked paths, and YUANTU carries the original flag.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<String>(Arrays.asList(paths)))
                .putExtra("YUANTU", original));
        shadowOf(Looper.getMainLooper()).idle();
        // Each path adds a cell in front of the add cell, so two paths give a count of 3.
        assertEquals(paths.length + 1, grid.getAdapter().getCount());
    }

    /** The list of the star tab with this tag, once loaded (the app shows it 1.5 s after the answer). */
    private static ListView list(ServiceStarActivity a, int tab) {
        ListView list = (ListView) a.getSupportFragmentManager().findFragmentByTag("Fragment_" + tab).getView()
                .findViewById(R.id.list_view);
        // Idles 100 ms per check so the delayed display gets to run.
        waitFor("stars", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getAdapter() != null;
        });
        return list;
    }

    /**
     * Builds row i afresh, with no recycled view.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }
}
