package com.dordevio.tlkj;

import com.activeandroid.app.Application;

public class ProManagerApp extends Application {
    @Override
    public void onCreate() {
        // Keep this call: the ActiveAndroid base class sets up its database here, and queries such
        // as User.getUserFromDb need it.
        super.onCreate();
    }
}
