/*
 * Checks start-up and login. Home without a stored user sends the user to login, and a correct
 * login stores the user and opens home. The remember-password box decides whether the login fields
 * are filled next time. login fills the form and clicks the button, and the tests then check
 * toasts, dialogs, the stored User and the fields of a new LoginActivity.
 */
package com.dordevio.tlkj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.HomeActivity;
import com.dordevio.tlkj.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartAndLoginTest extends JobTestBase {

    @Test
    public void startWithoutUserOpensLogin() {
        HomeActivity home = start(HomeActivity.class, new Intent());
        // With no user in the database, home finishes at once and starts login, whose name field
        // is empty.
        assertTrue(home.isFinishing());
        LoginActivity login = startNext(LoginActivity.class);
        assertEquals("", text(login.getWindow().getDecorView(), R.id.name));
    }

    @Test
    public void loginStoresUserOpensHomeAndRemembersPassword() {
        LoginActivity login = login(DEMO, "123456", true);
        waitFor("home", login::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        User user = User.getUserFromDb();
        assertEquals("张先生", user.name);
        assertEquals("123456", user.localPwd);
        // A new login screen reads back the saved name, password and checkbox.
        View again = start(LoginActivity.class, new Intent()).getWindow().getDecorView();
        assertEquals(DEMO, text(again, R.id.name));
        assertEquals("123456", text(again, R.id.pwd));
        assertTrue(((CheckBox) again.findViewById(R.id.save_pwd_check)).isChecked());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordAndForgetsUnsavedPassword() {
        for (String[] pair : new String[][]{{DEMO, ""}, {"", "123456"}}) {
            login(pair[0], pair[1], true);
            assertEquals("用户名或密码不能为空...", ShadowToast.getTextOfLatestToast());
            // Empty fields are refused before any dialog is shown.
            assertNull(ShadowDialog.getLatestDialog());
        }
        LoginActivity login = login(DEMO, "654321", true);
        waitFor("message", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A wrong password stores no user and keeps login open.
        assertNull(User.getUserFromDb());
        login = login(DEMO, "123456", false);
        waitFor("home", login::isFinishing);
        // A login with the box unchecked leaves both fields empty next time.
        View again = start(LoginActivity.class, new Intent()).getWindow().getDecorView();
        assertEquals("", text(again, R.id.name));
        assertEquals("", text(again, R.id.pwd));
    }

    private static LoginActivity login(String name, String pwd, boolean save) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        View root = login.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.name)).setText(name);
        ((EditText) root.findViewById(R.id.pwd)).setText(pwd);
        ((CheckBox) root.findViewById(R.id.save_pwd_check)).setChecked(save);
        click(root, R.id.login);
        return login;
    }
}
