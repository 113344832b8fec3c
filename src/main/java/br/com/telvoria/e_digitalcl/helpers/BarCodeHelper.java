/*
 * Decodes an image stream into a bitmap and runs a QR-only barcode detector over it, returning the
 * barcodes found, keyed by the detector's own indices.
 */
package br.com.telvoria.e_digitalcl.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.InputStream;

public class BarCodeHelper {
    public static SparseArray<Barcode> readFromFile(Context context, InputStream inputStream){
        SparseArray<Barcode> barcodes = null;
        try {
            Bitmap myQRCode = BitmapFactory.decodeStream(inputStream);
            BarcodeDetector detector = new BarcodeDetector.Builder(context)
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();

            Frame myFrame = new Frame.Builder().setBitmap(myQRCode).build();
            barcodes = detector.detect(myFrame);
            detector.release();
        } catch(RuntimeException e) {
            e.printStackTrace();
        }

        return barcodes;
    }
}
