// Stands in for AudioWife: plays one audio file with MediaPlayer behind a 播放/暂停 button.
package com.skd.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class AudioWife {
    private static AudioWife sInstance;

    private MediaPlayer mPlayer;
    private Button mPlayBut;

    public static AudioWife getInstance() {
        if (sInstance == null) {
            sInstance = new AudioWife();
        }
        return sInstance;
    }

    public AudioWife init(Context context, Uri uri) {
        release();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(context, uri);
            mPlayer.prepare();
        } catch (Exception e) {
            Log.e("AudioWife", "cannot play " + uri, e);
            mPlayer.release();
            mPlayer = null;
            return this;
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayBut.setText("播放");
            }
        });
        return this;
    }

    /**
     * Unlike AudioWife, whose default UI inflates a player layout with separate play and pause
     * buttons, a seek bar and time labels, this stub adds just one Button that switches between 播放
     * and 暂停.
     */
    public AudioWife useDefaultUi(ViewGroup playerContainer, LayoutInflater inflater) {
        mPlayBut = new Button(inflater.getContext());
        mPlayBut.setText("播放");
        mPlayBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
        playerContainer.addView(mPlayBut);
        return this;
    }

    public AudioWife play() {
        if (mPlayer != null) {
            mPlayer.start();
            mPlayBut.setText("暂停");
        }
        return this;
    }

    private void pause() {
        mPlayer.pause();
        mPlayBut.setText("播放");
    }

    /** Stops playing and takes the button away. */
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mPlayBut != null && mPlayBut.getParent() != null) {
            ((ViewGroup) mPlayBut.getParent()).removeView(mPlayBut);
        }
        mPlayBut = null;
    }
}
