/*
 * Stand-in for Play services vision's Detector (com.google.android.gms:play-services-vision),
 * which no registry here serves. A detector hands what the camera stand-in (CameraSource) sees
 * to the processor set on it.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** Finds the items in a frame; a frame here is the text of the code in front of the camera. */
    protected abstract SparseArray<T> detect(String frame);

    void receiveFrame(String frame) {
        if (processor != null) {
            processor.receiveDetections(new Detections<>(detect(frame)));
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
