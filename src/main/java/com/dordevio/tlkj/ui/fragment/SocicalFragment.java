/*
 * A web-view page with an extra camera button that opens SendActivity under request code 44. When
 * the user returns, a RESULT_OK result is only logged, while any other result code for request 44,
 * such as RESULT_CANCELED after a back press, reloads mWebView.
 */
package com.dordevio.tlkj.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.ui.activity.SendActivity;

public class SocicalFragment extends DefaultWebViewFragment {

    @Override
    public int getContentResId() {
        return R.layout.fragment_socical_webview;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        Button cameraBut = (Button) getView().findViewById(R.id.camera);

        cameraBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SendActivity.class);
                intent.putExtra("title", "串个门");
                // Request code 44 marks this launch so that onActivityResult can recognise its
                // result.
                startActivityForResult(intent,44);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            Log.d("onActivityResult", "0");
        }else {
            if (requestCode == 44) {
                mWebView.reload();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
