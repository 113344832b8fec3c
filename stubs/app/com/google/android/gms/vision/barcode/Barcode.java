/*
 * Stand-in for Play Services Vision's Barcode (not served): one code that a BarcodeDetector found.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
