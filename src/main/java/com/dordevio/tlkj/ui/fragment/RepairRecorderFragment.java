/*
 * Records a voice note into one file, lets the user play it back, and uploads it after the parent
 * form has been submitted. Three views are shown one at a time: the record button when idle, the
 * stop layout while recording, and the play layout after stopping. onClick drives the moves
 * between them: record starts recording, cancel returns to idle and deletes the file, and stop
 * opens playback. mFileName is fixed in initRecorder and reused by every recording, and the file
 * is deleted both on init and on destroy. The commit button goes through the parent's
 * uploadDataFromNet, which calls back into uploadFileFromNet with the server's target id.
 */
package com.dordevio.tlkj.ui.fragment;

import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.async.AsyncHttpHelper;
import com.dordevio.tlkj.async.ProgressResponseHandler;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.util.Utils;
import com.loopj.android.http.RequestParams;
import com.skd.androidrecording.audio.AudioRecordingHandler;
import com.skd.androidrecording.audio.AudioRecordingThread;
import com.skd.androidrecording.visualizer.VisualizerView;
import com.skd.androidrecording.visualizer.renderer.BarGraphRenderer;
import com.skd.audiowife.AudioWife;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairRecorderFragment extends BaseFragment implements View.OnClickListener {

    //    recorder browse
    private ImageButton mRecorderBut;
    private ImageButton mPlayBut;
    private ImageButton mStopBut;
    private Button mCancelBut;
    private Button mOkBut;
    private View mStopView;
    private TextView mStatusTextView;
    private Chronometer mTimer;
    private VisualizerView visualizerView;
    private AudioRecordingThread recordingThread;
    private String mFileName;
    private ViewGroup mPlayView;
    private Button mCommitBut;

    @Override
    public int getContentResId() {
        return R.layout.fragment_repair_recorder2;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initRecorder();
    }

    //    record
    private void initRecorder() {
        // The same path is used for every recording, so a file left from an earlier session is
        // deleted first and cannot be uploaded by mistake.
        mFileName = Utils.getAudioFileName(getActivity());
        deleteAudioFile(mFileName);
        showPlayView(false);
        showStopView(false);
        showRecorderView(true);
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space in the layout, so the other controls do
     * not move when the views are toggled; the two helpers below do the same.
     */
    private void showPlayView(boolean isShow) {
        if (isShow) {
            mPlayView.setVisibility(View.VISIBLE);
        } else {
            mPlayView.setVisibility(View.INVISIBLE);
        }
    }

    private void showRecorderView(boolean isShow) {
        if (isShow) {
            mRecorderBut.setVisibility(View.VISIBLE);
        } else {
            mRecorderBut.setVisibility(View.INVISIBLE);
        }
    }

    //    录音中
    private void showStopView(boolean isShow) {
        if (isShow) {
            mStopView.setVisibility(View.VISIBLE);
        } else {
            mStopView.setVisibility(View.INVISIBLE);
        }
    }


    private void initViews() {
        mRecorderBut = (ImageButton) getView().findViewById(R.id.recorder_but);
        mPlayBut = (ImageButton) getView().findViewById(R.id.play_but);
        mStopBut = (ImageButton) getView().findViewById(R.id.stop_but);
        mCancelBut = (Button) getView().findViewById(R.id.cancel_but);
        mOkBut = (Button) getView().findViewById(R.id.ok_but);

        mPlayView = (ViewGroup) getView().findViewById(R.id.play_layout);
        mStopView = getView().findViewById(R.id.stop_layout);
        mStatusTextView = (TextView) getView().findViewById(R.id.status_text);
        mTimer = (Chronometer) getView().findViewById(R.id.chronometer);
        visualizerView = (VisualizerView) getView().findViewById(R.id.visualizerView);

        mRecorderBut.setOnClickListener(this);
        mPlayBut.setOnClickListener(this);
        mStopBut.setOnClickListener(this);
        mOkBut.setOnClickListener(this);
        mCancelBut.setOnClickListener(this);

        mCommitBut = (Button) getView().findViewById(R.id.commit);
        mCommitBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds because RepairFragment adds this fragment as its child in
                // addFragment.
                RepairFragment repairFragment = (RepairFragment) getParentFragment();
                repairFragment.uploadDataFromNet();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recorder_but:
                showRecorderView(false);
                showPlayView(false);
                showStopView(true);
                // The renderer is attached before the recording thread starts, so the first FFT
                // callbacks already have something to draw.
                setupVisualizer();
                startRecording();
                break;
            case R.id.cancel_but:
                showRecorderView(true);
                showPlayView(false);
                showStopView(false);
                stopRecording();
                // Cancel throws the take away, so a later upload finds no file and sends no
                // request.
                deleteAudioFile(mFileName);
                break;
            case R.id.stop_but:
                showRecorderView(false);
                showPlayView(true);
                showStopView(false);
                stopRecording();
                break;
            case R.id.play_but:
                // AudioWife plays the recorded file and puts its default player controls inside
                // the play layout.
                AudioWife.getInstance().init(getActivity(), Uri.fromFile(new File(mFileName)))
                        .useDefaultUi(mPlayView, getActivity().getLayoutInflater())
                        .play();
                break;
        }
    }


    private void setupVisualizer() {
        Paint paint = new Paint();
        paint.setStrokeWidth(5f);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(2, paint, false);
        visualizerView.addRenderer(barGraphRendererBottom);
    }

    private void startRecording() {
        mStatusTextView.setText("正在录音:");
        // The base is reset to the current time, so the chronometer counts from zero for each
        // take.
        mTimer.setBase(SystemClock.elapsedRealtime());
        mTimer.start();
        recordingThread = new AudioRecordingThread(mFileName, new AudioRecordingHandler() {
            @Override
            public void onFftDataCapture(final byte[] bytes) {
                // The handler is called from the recording thread, so UI work is posted to the
                // main thread. The null check covers callbacks that arrive after releaseVisualizer
                // has cleared the field.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (visualizerView != null) {
                            visualizerView.updateVisualizerFFT(bytes);
                        }
                    }
                });
            }

            @Override
            public void onRecordSuccess() {

            }

            @Override
            public void onRecordingError() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                        Toast.makeText(getActivity(), "录音失败", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onRecordSaveError() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                        Toast.makeText(getActivity(), "保存录音失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        recordingThread.start();
    }

    /**
     * Can be called when nothing is recording: with no thread, only the status text and the timer
     * are reset.
     */
    private void stopRecording() {
        mStatusTextView.setText("录音结束:");
        mTimer.stop();
        if (recordingThread != null) {
            recordingThread.stopRecording();
            recordingThread = null;
        }
    }

    private void releaseVisualizer() {
        visualizerView.release();
        visualizerView = null;
    }

    @Override
    public void onDestroy() {
        // The thread is stopped first so that it no longer writes to the file or the visualizer
        // when they are released and deleted.
        stopRecording();
        releaseVisualizer();
        deleteAudioFile(mFileName);
        super.onDestroy();
    }

    /**
     * Does nothing if the file is missing; the result of delete() is ignored.
     */
    public static void deleteAudioFile(String fileName) {
        File audioFile = new File(fileName);
        if (audioFile.exists()) {
            audioFile.delete();
        }
    }

    @Override
    public void onPause() {
        // Releases the player whenever the fragment leaves the foreground, so playback does not
        // continue in the background.
        AudioWife.getInstance().release();
        super.onPause();
    }


    //    ===============================upload================================

    private File mFile;

    /**
     * Sends a multipart post with ukey, targetid and the recorded file as "audio". If there is no
     * file, for example after cancel or when nothing was recorded, RequestParams throws
     * FileNotFoundException and the method returns without sending anything.
     */
    public void uploadFileFromNet(String targetid) {
        RequestParams params = new RequestParams();
        params.put("ukey", User.getUserFromDb().uid);
        params.put("targetid", targetid);
        mFile = new File(mFileName);
        try {
            params.put("audio", mFile, "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // A repeatable body lets the HTTP client send the file again if the request is retried.
        params.setHttpEntityIsRepeatable(true);
        params.setUseJsonStreamer(false);
        AsyncHttpHelper.post("Account/UserUpload.ashx", params, new ProgressResponseHandler(getActivity(), "正在上传...") {
            @Override
            public void onResponseString(String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    // Code "1" means success. A reply that is not valid JSON lands in the catch
                    // block below and shows the failure toast.
                    if (response.optString("code").equals("1")) {
                        Toast.makeText(getActivity(), "发送成功...", Toast.LENGTH_LONG).show();
                    } else {
                        String message = response.optString("message");
                        Toast.makeText(getActivity(), "" + message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "发送失败...", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

}
