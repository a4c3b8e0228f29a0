/*
 * Stand-in for Play services vision's BarcodeDetector (com.google.android.gms:play-services-vision),
 * which no registry here serves. Decoding images is not rebuilt: the camera stand-in hands over
 * the text of the code in front of it, and this detector reports it as one Barcode.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    protected SparseArray<Barcode> detect(String frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        barcodes.put(0, new Barcode(frame));
        return barcodes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
