/*
 * Stand-in for Play services vision's CameraSource (com.google.android.gms:play-services-vision),
 * which no registry here serves. The camera is a device and is not rebuilt: a run puts a code in
 * front of it with putInFrontOfCamera(qrText), and every started camera source hands it, on the
 * main thread, to its detector, whose processor receives it as a detection. A code put in front
 * before a camera starts is seen when it starts; it stays in front until replaced (null takes it
 * away). Stopped or released sources see nothing.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSource {

    private static final List<CameraSource> STARTED = new ArrayList<>();
    private static String codeInFront;

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static void putInFrontOfCamera(String qrText) {
        codeInFront = qrText;
        for (CameraSource source : new ArrayList<>(STARTED)) {
            source.look();
        }
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (!STARTED.contains(this)) {
            STARTED.add(this);
        }
        look();
        return this;
    }

    public void stop() {
        STARTED.remove(this);
    }

    public void release() {
        stop();
        detector.release();
    }

    private void look() {
        final String frame = codeInFront;
        if (frame == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (STARTED.contains(CameraSource.this)) {
                    detector.receiveFrame(frame);
                }
            }
        });
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
