/*
 * Stand-in for ExoMedia's VideoView (com.devbrackets.android:exomedia), which no registry here
 * serves. It hands on to the platform's android.widget.VideoView, which plays the video.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;

import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends android.widget.VideoView {

    private int repeatMode;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 0 plays once; any other mode repeats the one video it holds
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (repeatMode != 0) {
                    start();
                }
            }
        });
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared();
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onError(new Exception("MediaPlayer error " + what + ", " + extra));
                // the listener has reported the error: the platform shows no dialog of its own
                return true;
            }
        });
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setVideoControls(MediaController controls) {
        setMediaController(controls);
    }

    public void setMedia(Uri uri) {
        setVideoURI(uri);
    }
}
