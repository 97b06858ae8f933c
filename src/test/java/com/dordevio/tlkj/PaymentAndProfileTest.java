/*
 * Robolectric tests of the payment screen and the personal-information screens, run against the
 * test server. Each test logs in the demo user and drives views by id. It then checks toasts, the
 * rows the server stores and the activities started in reply. The helpers find views, wait for
 * lists and started activities, and read row texts. Profile changes that alter login data end with
 * the app opening LoginActivity and clearing the local user.
 */
package com.dordevio.tlkj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.*;

import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class PaymentAndProfileTest extends JobTestBase {

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    private static void waitForToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Idles the main looper 200 ms per check until some activity has been started, then takes it
     * off the queue and checks its class. Each call therefore consumes exactly one started
     * activity.
     */
    private Intent next(Class<?> cls) {
        waitFor(cls.getSimpleName(), () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Tabs hold their fragments under the tag Fragment_ plus the tab position. This returns that
     * tab's list once its adapter holds at least min rows, since the rows arrive only after the
     * server answers.
     */
    private static ListView list(FragmentActivity a, int position, int min) {
        ListView[] lv = new ListView[1];
        waitFor("list " + position, () -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("Fragment_" + position);
            lv[0] = f == null ? null : f.getView().findViewById(R.id.list_view);
            return lv[0] != null && lv[0].getAdapter() != null && lv[0].getAdapter().getCount() >= min;
        });
        return lv[0];
    }

    /**
     * Builds row i afresh with no recycled view, so its texts reflect the adapter's current data.
     */
    private static View rowOf(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    private static List<String> texts(View row) {
        // The four columns of a payment row, in the order status, date, detail, money.
        return Arrays.asList(text(row, R.id.status), text(row, R.id.date), text(row, R.id.detail), text(row, R.id.money));
    }

    private static List<String> editList(EditListActivity a) {
        ListView lv = a.findViewById(R.id.list);
        waitFor("edit list", () -> lv.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.add(((TextView) rowOf(lv, i)).getText().toString());
        return rows;
    }

    /**
     * Taps the row, then presses the negative button of the dialog that opens. The tests below
     * show this press is what sends the change to the server.
     */
    private static void confirmItem(EditListActivity a, int position) {
        ((ListView) a.findViewById(R.id.list)).performItemClick(null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /**
     * Profile rows are layouts whose value sits in a child with id content.
     */
    private static String row(View root, int id) {
        return text(root.findViewById(id), R.id.content);
    }

    private UserActivity openUser() throws Exception {
        logInDemo();
        return start(UserActivity.class, new Intent().putExtra("title", "个人信息"));
    }

    /**
     * Changes to login data send the user back to LoginActivity, with no user left in the local
     * database.
     */
    private void waitForRelogin() {
        next(LoginActivity.class);
        assertNull(User.getUserFromDb());
    }

    @Test
    public void paymentShowsBillsAndHistoryAndOpensBankPageForOrder() throws Exception {
        logInDemo();
        Payment2Activity a = start(Payment2Activity.class, new Intent().putExtra("title", "缴费"));
        // Tab 1 lists bills. Row 1 is the water bill, with its meter readings split over the
        // detail and money columns.
        assertEquals(Arrays.asList("水费(2024年3月)", "￥42.0", "起止方数:1530 一", "1542"), texts(rowOf(list(a, 1, 2), 1)));

        // The history tab needs at least four rows. Row 3 is a property fee with an empty status
        // column.
        click(root(a), R.id.pay_history);
        assertEquals(Arrays.asList("", "2024-02-05", "物业费(2024年2月)", "210.00"), texts(rowOf(list(a, 2, 4), 3)));

        click(root(a), R.id.pay_dianfei);
        // 20000 is over the 100 to 10000 limit, so only the toast appears and nothing is sent.
        type(root(a), R.id.edittext, "20000");
        click(root(a), R.id.btn);
        assertEquals("请输入100-10000内的缴费数额", ShadowToast.getTextOfLatestToast());
        type(root(a), R.id.edittext, "300");
        type(root(a), R.id.editbeizhu, "2号楼301电表");
        click(root(a), R.id.btn);
        // The payment page url starts at the test server and ends with the new order's id.
        String url = next(CMBWebActivity.class).getStringExtra("url");
        Map<String, Object> order = server.list("orders").get(0);
        // _v is the amount times 100, so 300 gives 30000, and _m carries the note exactly as
        // typed.
        assertEquals("30000", order.get("_v"));
        assertEquals("2号楼301电表", order.get("_m"));
        assertTrue(url, url.startsWith(server.url()) && url.endsWith("&order=" + order.get("id")));
        // Clears the earlier toast so the next assertion cannot pass on a stale one.
        ShadowToast.reset();
        type(root(a), R.id.edittext, "50");
        click(root(a), R.id.btn);
        assertEquals("请输入100-10000内的缴费数额", ShadowToast.getTextOfLatestToast());
        // 10000 is accepted while 50 was refused, so the upper bound is inclusive. The second
        // order stores 1000000.
        type(root(a), R.id.edittext, "10000");
        click(root(a), R.id.btn);
        next(CMBWebActivity.class);
        assertEquals(2, server.list("orders").size());
        assertEquals("1000000", server.list("orders").get(1).get("_v"));
    }

    @Test
    public void electricityOrderRefusesEmptyAmountAndShowsServerRefusal() throws Exception {
        logInDemo();
        Payment2Activity a = start(Payment2Activity.class, new Intent());
        click(root(a), R.id.pay_dianfei);
        // With the amount left empty, the click is refused locally before any request.
        click(root(a), R.id.btn);
        assertEquals("请输入100-10000内的缴费数额", ShadowToast.getTextOfLatestToast());
        // With no users on the server the order is refused, so the toast reports failure and no
        // payment page is started.
        server.list("users").clear();
        type(root(a), R.id.edittext, "300");
        click(root(a), R.id.btn);
        waitForToast("订单提交失败...");
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void personalInfoShowsUserAndEditsReachServerAndScreen() throws Exception {
        UserActivity a = openUser();
        View root = root(a);
        assertEquals(Arrays.asList("张先生", "100", "青枫苑2号楼1单元301", "2号楼"), Arrays.asList(row(root, R.id.name_layout),
                row(root, R.id.score_layout), row(root, R.id.address_layout), row(root, R.id.ldmc_layout)));
        // Each entry pairs a profile row id with the server field it edits and the new value.
        Object[][] edits = {{R.id.contact_layout, "tel", "13911112222"}, {R.id.email_layout, "email", "zhang@example.com"}};
        for (Object[] e : edits) {
            int id = (Integer) e[0];
            click(root, id);
            Intent intent = next(EditInfoActivity.class);
            // next only returns the intent, so the editor is started here with that same intent.
            EditInfoActivity edit = start(EditInfoActivity.class, intent);
            // The editor opens filled with the row's current value.
            assertEquals(row(root, id), text(root(edit), R.id.edit_info));
            type(root(edit), R.id.edit_info, (String) e[2]);
            click(root(edit), R.id.commit_but);
            waitFor("saved", edit::isFinishing);
            assertEquals(e[2], server.user(DEMO).get(e[1]));
            // Hands the editor's result code back to the profile screen as the answer to that
            // intent, after which the row must show the new value.
            shadowOf(a).receiveResult(intent, shadowOf(edit).getResultCode(), null);
            waitFor("row " + e[1], () -> e[2].equals(row(root, id)));
        }
    }

    @Test
    public void roomEditRefusesEmptyAndAsksForNewLogin() throws Exception {
        click(root(openUser()), R.id.roomid_layout);
        EditInfoActivity edit = start(EditInfoActivity.class, next(EditInfoActivity.class));
        // Empty input is refused with a toast and nothing is sent.
        type(root(edit), R.id.edit_info, "");
        click(root(edit), R.id.commit_but);
        assertEquals("您还没有输入任何内容...", ShadowToast.getTextOfLatestToast());
        type(root(edit), R.id.edit_info, "502");
        click(root(edit), R.id.commit_but);
        waitForToast("修改成功");
        // The room change is stored as typed, and it forces a new login.
        assertEquals("502", server.user(DEMO).get("room"));
        waitForRelogin();
    }

    @Test
    public void unitListFollowsTheBuilding() throws Exception {
        UserActivity a = openUser();
        click(root(a), R.id.unitcount_layout);
        // The demo user is in building 2, whose unit list has two entries.
        assertEquals(Arrays.asList("1单元", "2单元"), editList(startNext(EditListActivity.class)));
        click(root(a), R.id.ldmc_layout);
        EditListActivity buildings = startNext(EditListActivity.class);
        assertEquals(Arrays.asList("1号楼", "2号楼", "3号楼"), editList(buildings));
        // Position 2 is 3号楼, which the server stores as ldbh 3.
        confirmItem(buildings, 2);
        waitForRelogin();
        assertEquals("3", server.user(DEMO).get("ldbh"));

        // Logging in again reloads the profile with the new building. Its unit list has four
        // entries, and position 3 stores dybh 4.
        a = openUser();
        assertEquals("3号楼", row(root(a), R.id.ldmc_layout));
        click(root(a), R.id.unitcount_layout);
        EditListActivity units = startNext(EditListActivity.class);
        assertEquals(Arrays.asList("1单元", "2单元", "3单元", "4单元"), editList(units));
        confirmItem(units, 3);
        waitForRelogin();
        assertEquals("4", server.user(DEMO).get("dybh"));
    }

    @Test
    public void passwordChangeChecksOldAndBothNewOnes() throws Exception {
        click(root(openUser()), R.id.password_layout);
        View root = root(startNext(EditPwdActivity.class));
        // Each case gives the old password, the new one, its repeat and the expected refusal. None
        // of them reaches the server, so pwd stays 123456.
        String[][] cases = {{"", "abc", "abc", "旧密码不能为空..."}, {"654321", "abc", "abc", "旧密码输入错误..."},
                {"123456", "", "abc", "新密码不能为空..."}, {"123456", "abc", "abd", "两次输入的密码不一致..."}};
        for (String[] c : cases) {
            type(root, R.id.old_pwd, c[0]);
            type(root, R.id.new_pwd, c[1]);
            type(root, R.id.new_pwd2, c[2]);
            click(root, R.id.commit_but);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("123456", server.user(DEMO).get("pwd"));
        // The fields still hold the last case, with old 123456 and new abc. Fixing only the repeat
        // therefore makes the change valid.
        type(root, R.id.new_pwd2, "abc");
        click(root, R.id.commit_but);
        waitForToast("修改成功");
        assertEquals("abc", server.user(DEMO).get("pwd"));
        waitForRelogin();
    }

    @Test
    public void newAvatarFromCameraUploadsAndShows() throws Exception {
        // Mounted external storage and a provider at the media authority let the camera path run,
        // and MediaScanner answers the scan.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        UserActivity a = openUser();
        click(root(a), R.id.avatar_layout);
        // Item 0 of the avatar dialog starts the capture intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(a).getNextStartedActivity();
        // Writes a 200 px photo where the capture was told to save.
        jpeg(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 200);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivity();
        // The crop intent is fed the captured file's uri.
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        // The crop output is 48 px wide, so a 48 px bitmap in the avatar view proves the cropped
        // image was shown, not the photo.
        jpeg(crop.getParcelableExtra("output"), 48);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitForToast("修改成功...");
        String photo = (String) server.user(DEMO).get("photo");
        // The server keeps the upload under Upload/faceimg/, and the local user must end up with
        // the same photo path.
        assertTrue(photo, photo.startsWith("Upload/faceimg/"));
        ImageView avatar = a.findViewById(R.id.avatar);
        waitFor("new avatar", () -> photo.equals(User.getUserFromDb().photo) && avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 48);
    }

    /**
     * Writes a black square JPEG, width px on each side, to the file path of the uri.
     */
    private static void jpeg(Uri file, int width) throws Exception {
        ImageIO.write(new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB), "jpg", new File(file.getPath()));
    }

    /** The host's media provider: answers the platform's scan of the camera's output file with that file's uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Takes arg as a file path and returns its file uri under EXTRA_STREAM. The method name is
         * not checked.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Returns true so the provider counts as loaded, while the other operations do nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
