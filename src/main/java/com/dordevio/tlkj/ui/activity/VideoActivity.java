/*
 * Shows one button that opens the phone dialer with a fixed number already filled in. ACTION_DIAL
 * only prefills the dialer, so the user still places the call and no call permission is needed.
 */
package com.dordevio.tlkj.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dordevio.tlkj.R;

public class VideoActivity extends DefaultToolbarActivity {
    Button mCallBut;
    /**
     * The number that the call button prefixes with "tel:" for the dialer intent.
     */
    String telPhone="13000000000";


    @Override
    public int getContentResId() {
        return R.layout.activity_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallBut=(Button)findViewById(R.id.call);
        mCallBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+telPhone));
                startActivity(intent);
            }
        });
    }
}
