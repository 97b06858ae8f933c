package com.dordevio.tlkj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dordevio.tlkj.ui.activity.HomeActivity;
import com.dordevio.tlkj.ui.activity.LoginActivity;

import org.junit.Test;

public class StartAndLoginTest extends JobTestBase {

    @Test
    public void startWithoutUserOpensLogin() {
        HomeActivity home = start(HomeActivity.class, new Intent());
        assertTrue(home.isFinishing());
        LoginActivity login = startNext(LoginActivity.class);
        assertEquals("", text(login.getWindow().getDecorView(), R.id.name));
    }
}
