/*
 * Drives the register and complete-profile screens through Robolectric and checks what each step
 * leaves behind: toasts, dialogs, the rows held by the test server, the locally stored User and
 * the next started activity. Tests reach the profile screen through addData, which seeds a server
 * user, logs in and waits for the first progress dialog to close. pick, submit and register fill
 * and click the screen's views, while dialog and press find and confirm AlertDialogs. Looping
 * tests reset server, ShadowDialog and ShadowToast between rounds, because dialog, progressClosed
 * and the toast checks read Robolectric's global lists of shown dialogs and toasts.
 */
package com.dordevio.tlkj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dordevio.tlkj.data.PreferenceManager;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.AddDataActivity;
import com.dordevio.tlkj.ui.activity.HomeActivity;
import com.dordevio.tlkj.ui.activity.LoginActivity;
import com.dordevio.tlkj.ui.activity.RegistActivity;

import com.sun.net.httpserver.HttpContext;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


public class RegistrationTest extends JobTestBase {
    /**
     * The phone number every test here registers or completes. The validation test uses a number
     * one digit shorter to trip the phone check.
     */
    private static final String PHONE = "13900000001";

    @Test
    public void registerChooseCommunityAndLogIn() {
        // Register is reached from the login screen's button, so startNext picks up the activity
        // that button started.
        LoginActivity login = start(LoginActivity.class, new Intent());
        click(login.getWindow().getDecorView(), R.id.register);
        RegistActivity regist = startNext(RegistActivity.class);
        register(regist, PHONE, "abc123", "abc123", true);
        AlertDialog choose = dialog("请选择所在小区");
        assertArrayEquals(new CharSequence[]{"青枫苑", "锦绣花园"}, shadowOf(choose).getItems());
        // Item 1 is the second community, 锦绣花园, which the server row below stores as xmid 2 and
        // the local User stores by name.
        shadowOf(choose).clickOnItem(1);
        press(choose);
        // A second dialog asks whether to log in at once. Confirming it must finish register,
        // store the user with its password and turn on the saved-password preference.
        press(dialog("注册成功,是否直接登录？"));
        waitFor("login", regist::isFinishing);
        assertEquals("abc123", server.user(PHONE).get("pwd"));
        assertEquals("2", server.user(PHONE).get("xmid"));
        assertEquals("锦绣花园", User.getUserFromDb().xmmc);
        assertEquals("abc123", User.getUserFromDb().localPwd);
        assertTrue(PreferenceManager.isSavePwd(app));
        assertNext(regist, HomeActivity.class);
    }

    @Test
    public void registrationChecksStopAtFirstFaultAndServerRefusalShowsItsMessage() {
        // Started directly with a title extra, so the validation cases run without the login
        // screen in front.
        RegistActivity regist = start(RegistActivity.class, new Intent().putExtra("title", "注册"));
        // Each row is phone, password, confirmation, agreement flag (empty string means unchecked)
        // and the expected toast. Each row breaks one rule: the second uses a ten-digit phone, and
        // the fourth uses the passwords a and b.
        String[][] cases = {{PHONE, "a", "a", "", "请同意用户协议"}, {"1390000000", "a", "a", "y", "请输入正确的手机号码"},
                {PHONE, "", "", "y", "请输入密码"}, {PHONE, "a", "b", "y", "两次密码输入不相同，请重新输入"}};
        for (String[] c : cases) {
            register(regist, c[0], c[1], c[2], !c[3].isEmpty());
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused attempts may reach the server, so no row exists for PHONE.
        assertNull(server.user(PHONE));
        // This valid form uses DEMO, which the server refuses with 该手机号已注册 as a toast, and no
        // community dialog may open.
        register(regist, DEMO, "a", "a", true);
        waitFor("refusal", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void completeProfileThenBackToLogin() throws Exception {
        // xmid 1 lets the building list load. With null, the account-error dialog appears instead,
        // as a later test checks.
        AddDataActivity add = addData("1", true);
        View root = add.getWindow().getDecorView();
        // Index 2 of the buildings and index 3 of the units show 3号楼 and 4单元, and the server row
        // below holds ldbh 3 and dybh 4.
        pick(root, R.id.edit_add_data_ldbh, "请选择楼栋号", new String[]{"1号楼", "2号楼", "3号楼"}, 2);
        pick(root, R.id.edit_add_data_dybh, "请选择单元号", new String[]{"1单元", "2单元", "3单元", "4单元"}, 3);
        // The tenant radio is sent as ifrent 1. The owner radio sends 0, as the next test checks.
        submit(root, "李女士", "502", R.id.radio_tenant);
        waitFor("done", add::isFinishing);
        assertEquals("完善信息成功，请等待后台审核，审核成功即可登录。（审核时间在24小时内）", ShadowToast.getTextOfLatestToast());
        Map<String, Object> row = server.user(PHONE);
        assertEquals("李女士 3 4 502 1", row.get("name") + " " + row.get("ldbh") + " " + row.get("dybh") + " " + row.get("room") + " " + row.get("ifrent"));
        // A completed profile deletes the local user, so the app returns to login rather than
        // home.
        assertNull(User.getUserFromDb());
        assertNext(add, LoginActivity.class);
    }

    @Test
    public void profileChecksStopAtFirstMissingFieldAndOwnerSendsIfrentZero() throws Exception {
        View root = addData("1", true).getWindow().getDecorView();
        // Each step is name, room and expected toast: room is checked before name, and name before
        // the building choice.
        String[][] steps = {{"", "", "请输入您的房间号"}, {"", "502", "请输入您的姓名，可用X先生、X女士代替"}, {"王先生", "502", "请您选择楼栋号"}};
        for (String[] s : steps) {
            submit(root, s[0], s[1], R.id.radio_owner);
            assertEquals(s[2], ShadowToast.getTextOfLatestToast());
        }
        // The unit picker refuses to open before a building is chosen.
        click(root, R.id.edit_add_data_dybh);
        assertEquals("请先选择楼栋号", ShadowToast.getTextOfLatestToast());
        // A null item list skips the item check, and index 0 chooses the first building.
        pick(root, R.id.edit_add_data_ldbh, "请选择楼栋号", null, 0);
        submit(root, "王先生", "502", R.id.radio_tenant);
        assertEquals("请您选择单元号", ShadowToast.getTextOfLatestToast());
        // The refused submits sent nothing, so the server row still has no room.
        assertNull(server.user(PHONE).get("room"));
        pick(root, R.id.edit_add_data_dybh, "请选择单元号", new String[]{"1单元", "2单元", "3单元"}, 0);
        submit(root, "王先生", "502", R.id.radio_owner);
        // The owner radio sends ifrent 0, and the first building and unit give ldbh 1 and dybh 1.
        waitFor("sent", () -> server.user(PHONE).get("room") != null);
        assertEquals("0 1 1", server.user(PHONE).get("ifrent") + " " + server.user(PHONE).get("ldbh") + " " + server.user(PHONE).get("dybh"));
    }

    @Test
    public void accountWithoutBuildingsOrUnknownToServerGoesBackToLogin() throws Exception {
        // When known is true, the row stays on the server but has no xmid. When it is false, the
        // row is removed after login, so the server answers 用户不存在 and the same error dialog
        // follows.
        for (boolean known : new boolean[]{true, false}) {
            AddDataActivity add = addData(null, known);
            AlertDialog error = dialog("您的账号存在错误，请联系物业人员进行排查...");
            // A known account without buildings shows no toast, hence the expected null.
            assertEquals(known ? null : "用户不存在", ShadowToast.getTextOfLatestToast());
            press(error);
            assertNull(User.getUserFromDb());
            assertNext(add, LoginActivity.class);
            // The next round must not find this round's dialog or toast, so the server and
            // Robolectric's global lists are reset.
            server.reset();
            ShadowDialog.reset();
            ShadowToast.reset();
        }
    }

    @Test
    public void choosingBuildingResetsUnitAndCancelKeepsBuilding() throws Exception {
        View root = addData("1", true).getWindow().getDecorView();
        pick(root, R.id.edit_add_data_ldbh, "请选择楼栋号", null, 2);
        pick(root, R.id.edit_add_data_dybh, "请选择单元号", null, 3);
        // Choosing another building resets the unit label to its prompt text.
        pick(root, R.id.edit_add_data_ldbh, "请选择楼栋号", null, 0);
        assertEquals("点击选择单元号", text(root, R.id.edit_add_data_dybh));
        click(root, R.id.edit_add_data_dybh);
        // Confirming without clicking an item takes the first unit.
        press(dialog("请选择单元号"));
        assertEquals("1单元", text(root, R.id.edit_add_data_dybh));
        click(root, R.id.edit_add_data_ldbh);
        AlertDialog d = dialog("请选择楼栋号");
        // Going back after clicking item 2 dismisses the dialog without applying the choice, so
        // the building stays 1号楼.
        shadowOf(d).clickOnItem(2);
        d.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1号楼", text(root, R.id.edit_add_data_ldbh));
        submit(root, "王先生", "502", R.id.radio_owner);
        waitFor("sent", () -> server.user(PHONE).get("room") != null);
        assertEquals("1 1", server.user(PHONE).get("ldbh") + " " + server.user(PHONE).get("dybh"));
    }

    @Test
    public void failedBuildingListShowsServerMessage() throws Exception {
        // Answers the building list with code 0 and a message. The context is removed in finally
        // so other tests do not get this answer.
        HttpContext c = answer("/api/get_ldbh.ashx", ex -> reply(ex, "{\"code\":\"0\",\"message\":\"系统维护\"}"));
        try {
            AddDataActivity add = addData("1", true);
            assertEquals("系统维护", ShadowToast.getTextOfLatestToast());
            // A failed building list shows the server's message but leaves the screen open.
            assertFalse(add.isFinishing());
        } finally {
            c.getServer().removeContext(c);
        }
    }

    @Test
    public void emptyOrFailedAnswerOnlyClosesTheProgressDialog() throws Exception {
        // Both statuses come with no body, because a length of -1 in sendResponseHeaders means no
        // response body.
        for (int status : new int[]{200, 500}) {
            AddDataActivity add = addData("1", true);
            View root = add.getWindow().getDecorView();
            pick(root, R.id.edit_add_data_ldbh, "请选择楼栋号", null, 0);
            pick(root, R.id.edit_add_data_dybh, "请选择单元号", null, 0);
            HttpContext c = answer("/Account/UserUpdate.ashx", ex -> {
                ex.sendResponseHeaders(status, -1);
                ex.close();
            });
            try {
                // Reset so progressClosed waits for the submit's progress dialog, not the one
                // addData already saw closed.
                ShadowDialog.reset();
                submit(root, "王先生", "502", R.id.radio_owner);
                progressClosed();
            } finally {
                c.getServer().removeContext(c);
            }
            // Neither answer shows a toast, finishes the screen or starts an activity, and the
            // local user survives.
            assertNull(ShadowToast.getLatestToast());
            assertFalse(add.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertEquals(PHONE, User.getUserFromDb().uid);
            // Clears the local user, server rows and dialogs so the second round's addData starts
            // fresh.
            User.deleteUser();
            server.reset();
            ShadowDialog.reset();
        }
    }

    /**
     * Seeds a server user with PHONE and abc123, optionally sets its community, logs in, then
     * opens the profile screen and waits for its first progress dialog to close. When known is
     * false, the row is removed after login, so the screen's requests find no user.
     */
    private AddDataActivity addData(String xmid, boolean known) throws Exception {
        Map<String, Object> row = server.addUser(PHONE, "abc123");
        if (xmid != null) {
            row.put("xmid", xmid);
        }
        logIn(PHONE, "abc123");
        if (!known) {
            server.list("users").remove(row);
        }
        AddDataActivity add = start(AddDataActivity.class, new Intent().putExtra("title", "完善信息"));
        progressClosed();
        return add;
    }

    private static void progressClosed() {
        // Only a ProgressDialog that has been shown and is no longer showing counts, so this
        // passes once one has been dismissed.
        waitFor("answer", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
    }

    /**
     * Opens the picker behind the button, checks its items when given, clicks index, confirms, and
     * checks that the button now shows the chosen item's text.
     */
    private static void pick(View root, int button, String title, String[] items, int index) {
        click(root, button);
        AlertDialog d = dialog(title);
        if (items != null) {
            assertArrayEquals(items, shadowOf(d).getItems());
        }
        shadowOf(d).clickOnItem(index);
        press(d);
        assertEquals(String.valueOf(shadowOf(d).getItems()[index]), text(root, button));
    }

    /**
     * Fills name and room, selects the owner or tenant radio, then clicks submit.
     */
    private static void submit(View root, String name, String room, int radio) {
        ((EditText) root.findViewById(R.id.edit_add_data_name)).setText(name);
        ((EditText) root.findViewById(R.id.edit_add_data_fjh)).setText(room);
        click(root, radio);
        click(root, R.id.btn_add_data);
    }

    /**
     * Fills phone, both passwords and the agreement box, then clicks register.
     */
    private static void register(Activity regist, String phone, String pw1, String pw2, boolean agree) {
        View root = regist.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.edit_register_name)).setText(phone);
        ((EditText) root.findViewById(R.id.edit_register_pw1)).setText(pw1);
        ((EditText) root.findViewById(R.id.edit_register_pw2)).setText(pw2);
        ((CheckBox) root.findViewById(R.id.checkbox_register)).setChecked(agree);
        click(root, R.id.btn_register);
    }

    /**
     * Checks the class of the next activity the application started and that the source screen is
     * finishing. getNextStartedActivity also removes that intent from Robolectric's queue.
     */
    private void assertNext(Activity from, Class<?> cls) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    private static void press(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click, such as the dismiss and any
        // activity start, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String text) {
        // The one-element array lets the lambda hand out its match. The last showing AlertDialog
        // whose title or message equals the text wins.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle()))
                        || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
