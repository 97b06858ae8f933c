/*
 * A toolbar page whose content is the invite-family layout; it adds no behaviour of its own.
 */
package com.dordevio.tlkj.ui.activity;

import com.dordevio.tlkj.R;

public class InviteFamilyActivity extends DefaultToolbarActivity {
    @Override
    public int getContentResId() {
        return R.layout.activity_invite_family;
    }
}
