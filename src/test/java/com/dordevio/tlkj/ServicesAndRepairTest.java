/*
 * Checks the home-services screen and the repair screen against the test server: categories, cards
 * and detail pages, then repair submits with pictures, a voice recording and server refusals.
 * Helpers advance the main looper in timed steps, click dialog items, find fragments by their
 * Fragment_ tags, lay out a RecyclerView to read card titles, write small JPEGs into a temporary
 * folder and answer the picture picker. assertSent and sent read the server's repairs and uploads
 * lists by position, so each test's order of submits fixes which index it checks.
 */
package com.dordevio.tlkj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.dordevio.tlkj.ui.activity.*;
import com.dordevio.tlkj.ui.fragment.RepairFragment;
import com.dordevio.tlkj.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

public class ServicesAndRepairTest extends JobTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Advances the main looper's clock by ms and runs what falls due, so delayed posts fire
     * without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void chooseItem(int which) {
        // Clicks item which of the latest alert dialog, then runs the work it posted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle(0);
    }

    /**
     * Fragments are tagged Fragment_ plus their position. The tests use position 1 for the first
     * category's cards and for the repair form.
     */
    private static View fragmentView(FragmentActivity a, int position) {
        return a.getSupportFragmentManager().findFragmentByTag("Fragment_" + position).getView();
    }

    private static void waitForToast(String text) {
        waitFor(text, () -> {
            // Each check also advances the clock by half a second so delayed toasts can appear.
            idle(500);
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    private static List<String> cards(FragmentActivity a, int position) {
        RecyclerView list = fragmentView(a, position).findViewById(R.id.recycler_view);
        waitFor("cards", () -> {
            idle(500);
            return list.getAdapter() != null;
        });
        // MeasureSpec keeps the mode in its top bits and the size in the rest, so OR-ing EXACTLY
        // with 480 gives an exact 480-pixel spec. Laying the list out at 480 by 4000 makes the
        // adapter bind a child for each card that fits.
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(exactly | 480, exactly | 4000);
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.title));
        return titles;
    }

    private String jpeg(String name, int width) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // The height is three quarters of the width, so width 64 gives a 64 by 48 image and width
        // 48 gives 48 by 36.
        ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    /** Plays the picker: opened from the add cell, it answers with the pictures. */
    private static void pick(Fragment camera, boolean original, String... paths) {
        GridView grid = camera.getView().findViewById(R.id.fragment_main_gridview);
        // The add cell is the grid's last item, at count minus one.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        Activity a = camera.getActivity();
        // Answers the intent the add cell started with RESULT_OK, the paths under select_result,
        // and the original-size flag under YUANTU.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths))).putExtra("YUANTU", original));
        idle(0);
    }

    private static void submit(RepairFragment repair, String content) {
        // Cleared first so the latest toast belongs to this submit.
        ShadowToast.reset();
        ((EditText) repair.getView().findViewById(R.id.content)).setText(content);
        // The commit button lives in the current child fragment, not in the repair form's own
        // view.
        click(repair.mCurrentFragment.getView(), R.id.commit);
    }

    private RepairFragment openRepair() throws Exception {
        logInDemo();
        BaoXiuActivity a = start(BaoXiuActivity.class, new Intent().putExtra("title", "报修"));
        RepairFragment repair = (RepairFragment) a.getSupportFragmentManager().findFragmentByTag("Fragment_1");
        // The label shows the first type only after the types answer has arrived.
        waitFor("types", () -> text(repair.getView(), R.id.type).equals("水电维修"));
        return repair;
    }

    /** The i-th repair has that type and content, and the i-th upload of that kind belongs to it. */
    private static void assertSent(int i, String type, String content, String kind) {
        // Pairs repair i with upload i, which holds where it is used because each of those submits
        // sends one upload.
        Map<String, Object> repair = server.list("repairs").get(i), upload = server.list("uploads").get(i);
        assertEquals(Arrays.asList(type, content, repair.get("id"), kind),
                Arrays.asList(repair.get("type"), repair.get("content"), upload.get("targetid"), upload.get("kind")));
    }

    private static byte[] sent(int upload) {
        // Reads the stored bytes through the path the server recorded for that upload.
        return server.file((String) server.list("uploads").get(upload).get("path"));
    }

    @Test
    public void homeServicesShowCategoriesCardsAndPages() throws Exception {
        logInDemo();
        IndustryActivity a = start(IndustryActivity.class, new Intent().putExtra("title", "居家服务"));
        View root = a.getWindow().getDecorView();
        waitFor("categories", () -> text(root, R.id.type_text).startsWith("家政保洁"));
        // Position 1 holds the first category's cards.
        assertEquals(Arrays.asList("名称：好帮手家政", "名称：洁净家保洁"), cards(a, 1));

        // The image on the card page opens the detail pages, whose counter starts at 1/2.
        fragmentView(a, 1).findViewById(R.id.image).performClick();
        View pages = startNext(IndustryDetailActivity.class).getWindow().getDecorView();
        waitFor("pages", () -> {
            idle(100);
            return pages.findViewById(R.id.number) != null;
        });
        assertEquals("1/2", text(pages, R.id.number));
        assertTrue(text(pages, R.id.text).startsWith("日常保洁"));

        click(root, R.id.type_layout);
        // Choosing item 1 switches to the second category, whose cards are at position 2.
        chooseItem(1);
        assertTrue(text(root, R.id.type_text).startsWith("开锁换锁"));
        assertEquals(Arrays.asList("名称：安心开锁"), cards(a, 2));
    }

    @Test
    public void homeServicesHistoryTabAndEmptyCategoriesKeepScreenOpen() throws Exception {
        logInDemo();
        List<Map<String, Object>> categories = server.list("cardCategories");
        // Leaves only the first category on the server.
        categories.subList(1, categories.size()).clear();
        IndustryActivity one = start(IndustryActivity.class, new Intent().putExtra("title", "居家服务"));
        View root = one.getWindow().getDecorView();
        waitFor("category", () -> text(root, R.id.type_text).startsWith("家政保洁"));
        // The history tab still lets the first category's cards load at position 1.
        click(root, R.id.star_before);
        assertEquals(Arrays.asList("名称：好帮手家政", "名称：洁净家保洁"), cards(one, 1));

        // With no categories at all, the screen stays open once its dialog closes, and the history
        // tab leaves the prompt text in place.
        categories.clear();
        View none = start(IndustryActivity.class, new Intent().putExtra("title", "居家服务")).getWindow().getDecorView();
        waitFor("empty categories", () -> !ShadowDialog.getLatestDialog().isShowing());
        click(none, R.id.star_before);
        assertEquals("点击选择类别       ▼", text(none, R.id.type_text));
    }

    @Test
    public void repairWithoutTypesRefusesCommit() throws Exception {
        logInDemo();
        server.list("repairTypes").clear();
        BaoXiuActivity a = start(BaoXiuActivity.class, new Intent().putExtra("title", "报修"));
        RepairFragment repair = (RepairFragment) a.getSupportFragmentManager().findFragmentByTag("Fragment_1");
        // An empty type list changes nothing visible, so the test waits one second of real time.
        long end = System.currentTimeMillis() + 1000;
        waitFor("types answer", () -> System.currentTimeMillis() > end);
        submit(repair, "楼道灯坏了");
        // Without types, the commit is refused with a toast and nothing reaches the server.
        assertEquals("未获取到类型...", ShadowToast.getTextOfLatestToast());
        assertTrue(server.list("repairs").isEmpty());
    }

    @Test
    public void repairRefusesEmptyContentAndSendsPicturesAndVoice() throws Exception {
        RepairFragment repair = openRepair();
        View root = repair.getView();
        click(root, R.id.type);
        chooseItem(1);
        assertEquals("门窗维修", text(root, R.id.type));

        // Empty content is refused with no picture chosen yet, and nothing is sent.
        submit(repair, "");
        assertEquals("内容不能为空...", ShadowToast.getTextOfLatestToast());
        assertTrue(server.list("repairs").isEmpty());

        // One 64-pixel JPEG without the original flag becomes upload 0, of kind repairimg.
        pick(repair.mCurrentFragment, false, jpeg("p1.jpg", 64));
        submit(repair, "厨房窗户关不上");
        waitForToast("发送成功...");
        assertSent(0, "2", "厨房窗户关不上", "repairimg");
        // A sent repair clears the content field.
        assertEquals("", text(root, R.id.content));

        // The first click on recorder_but switches to the voice fragment, and the second click,
        // inside that fragment, starts recording.
        click(root, R.id.recorder_but);
        View rec = repair.mCurrentFragment.getView();
        File audio = new File(Utils.getAudioFileName(repair.getActivity()));
        click(rec, R.id.recorder_but);
        waitFor("recording", () -> audio.length() > 44);
        click(rec, R.id.stop_but);
        // Robolectric's MediaPlayer needs media info for this file before it can play: a duration
        // of 300 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(audio)), new ShadowMediaPlayer.MediaInfo(300, 0));
        click(rec, R.id.play_but);
        ViewGroup player = rec.findViewById(R.id.play_layout);
        // While the recording plays, the last button in the play layout reads 暂停.
        assertEquals("暂停", ((Button) player.getChildAt(player.getChildCount() - 1)).getText().toString());

        submit(repair, "卫生间灯不亮");
        waitForToast("发送成功...");
        assertSent(1, "2", "卫生间灯不亮", "audio");
        // The recording reaches the server byte for byte.
        assertArrayEquals(Files.readAllBytes(audio.toPath()), sent(1));
    }

    @Test
    public void repairSendsEveryPictureConfirmsEachSubmitAndShowsRefusal() throws Exception {
        RepairFragment repair = openRepair();
        String p1 = jpeg("a.jpg", 64), p2 = jpeg("b.jpg", 48);
        byte[] b1 = Files.readAllBytes(new File(p1).toPath()), b2 = Files.readAllBytes(new File(p2).toPath());
        // With the original flag, both pictures arrive unchanged, and the check accepts either
        // upload order.
        pick(repair.mCurrentFragment, true, p1, p2);
        submit(repair, "楼道灯坏了");
        waitForToast("发送成功...");
        // Two pictures still produce a single success toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(Arrays.equals(b1, sent(0)) && Arrays.equals(b2, sent(1)) || Arrays.equals(b2, sent(0)) && Arrays.equals(b1, sent(1)));

        pick(repair.mCurrentFragment, false, p1);
        submit(repair, "门锁坏了");
        waitForToast("发送成功...");
        assertEquals(server.list("repairs").get(1).get("id"), server.list("uploads").get(2).get("targetid"));
        // Without the original flag, the picture is not sent as the same bytes as the file.
        assertFalse(Arrays.equals(b1, sent(2)));

        // With the users list cleared, the server refuses with 用户不存在. No upload is added, and the
        // content stays for another try.
        server.list("users").clear();
        submit(repair, "水管漏水");
        waitForToast("用户不存在");
        assertEquals(3, server.list("uploads").size());
        assertEquals("水管漏水", text(repair.getView(), R.id.content));
    }
}
