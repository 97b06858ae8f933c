/*
 * Shows the about-us layout inside the shared default toolbar screen.
 */
package com.dordevio.tlkj.ui.activity;

import com.dordevio.tlkj.R;

public class AboutUsActivity extends DefaultToolbarActivity {
    @Override
    public int getContentResId() {
        return R.layout.activity_about_us;
    }
}
