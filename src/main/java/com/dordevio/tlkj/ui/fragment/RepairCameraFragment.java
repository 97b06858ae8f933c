/*
 * Adds a commit button and photo upload to the image-picking MainFragment it extends. Pressing
 * commit asks the parent RepairFragment to upload its data. startUploadFiles sends each selected
 * path as its own asynchronous POST through uploadFiles, either as picked or after compression.
 * Responses share threadCount and photoCount to find the last success, which shows a toast and
 * clears the parent's data.
 */
package com.dordevio.tlkj.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.HandyResponseHandler;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.util.ImageCompressUtils;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import me.nereo.multi_image_selector.MainFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairCameraFragment extends MainFragment {

    public static final int REQUEST_CODE_TAKE_PICTURE = 1000;
    public static final int REQUEST_CODE_ATTACH_PICTURE = 2000;
    private Button mCommitBut;
    private int threadCount = 0;
    private int photoCount;



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCommitBut = (Button) getView().findViewById(R.id.commit);
        mCommitBut.setBackgroundResource(R.drawable.btn_common_tab_blue);

        mCommitBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment must be nested in a RepairFragment, or the cast fails.
                RepairFragment fragment = (RepairFragment) getParentFragment();
                fragment.uploadDataFromNet();
            }
        });
    }


    public void startUploadFiles(String targetid) {

        // With no photos selected there is nothing to send, so success is reported at once.
        int count = mSelectPath.size();
        if (count == 0) {
            Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_SHORT).show();
            return;
        }
        // Counters reset for each batch. For example, three paths give photoCount 2: the first two
        // successes raise threadCount to 1 and then 2, and the third finds 2 equal to 2 and
        // finishes.
        threadCount = 0;
        photoCount = count-1;
        // When isYuantu is set, the picked files are uploaded directly; otherwise each goes
        // through ImageCompressUtils.getFile and that file's absolute path is sent.
        if(isYuantu) {
            for (int i = 0; i < mSelectPath.size(); i++) {
                String path = mSelectPath.get(i);
                uploadFiles(targetid, path);
            }

        } else {
            for (int i = 0; i < mSelectPath.size(); i++) {
                String path = mSelectPath.get(i);
                String absolutePath = ImageCompressUtils.getFile(getActivity(), path).getAbsolutePath();
                uploadFiles(targetid, absolutePath);

            }
        }

    }

    public void uploadFiles(String targetid, final String file) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("targetid", targetid);
        // A missing file ends this call before any request is made, so that path never produces a
        // response.
        try {
            params.put("repairimg", new File(file), "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // A repeatable entity lets the HTTP client resend the body on retry. Turning off the JSON
        // streamer keeps the request as multipart form data, so the file part is sent.
        params.setHttpEntityIsRepeatable(true);
        params.setUseJsonStreamer(false);

        AsyncHttpHelper.post("Account/UserUpload.ashx", params, new HandyResponseHandler() {
            @Override
            public void onResponseString(String responseString) {
                // The screen may be gone before the last answer comes.
                if (getActivity() == null)
                    return;
                try {
                    JSONObject json = new JSONObject(responseString);
                    // optString returns an empty string when code is absent, so a missing code
                    // takes the error branch instead of throwing.
                    String code = json.optString("code");
                    if (code.equals("1")) {
                        // Only the response that finds the counter at photoCount finishes the
                        // batch, and each earlier success just increments it. Other codes show the
                        // server message and leave the counter unchanged.
                        if( threadCount == photoCount) {
                            Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
                            RepairFragment fragment = (RepairFragment) getParentFragment();
                            fragment.clearData();
                        } else {
                            threadCount++;
                        }
                        Log.d("RepairCameraFragment", "count="+threadCount);
                    } else {
                        String message = json.optString("message");
                        Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON ends with a failure toast and does not touch the
                    // counter.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "发送失败...", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
