/*
 * Stand-in for Play services vision's Barcode (com.google.android.gms:play-services-vision),
 * which no registry here serves: a detected code and the text it holds.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;

    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
