/*
 * Checks that BarCodeHelper.readFromFile finds exactly one QR code, with its text, in a generated
 * PNG and none in a blank one. The images are drawn from ZXing matrices into a 200x200 AWT image
 * and encoded to PNG in memory, so no file is involved.
 */
package br.com.telvoria.e_digitalcl;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import br.com.telvoria.e_digitalcl.helpers.BarCodeHelper;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BarCodeHelper: the QR codes in an image stream. */
@RunWith(RobolectricTestRunner.class)
public class BarCodeHelperTest {

    @Test
    public void readsTheQrCodeInAnImageAndNoneInABlankOne() throws Exception {
        SparseArray<Barcode> found = BarCodeHelper.readFromFile(RuntimeEnvironment.getApplication(), png("image-10"));
        assertEquals(1, found.size());
        assertEquals("image-10", found.valueAt(0).displayValue);

        // The blank image must give an empty result, not an error.
        assertEquals(0, BarCodeHelper.readFromFile(RuntimeEnvironment.getApplication(), png(null)).size());
    }

    private static ByteArrayInputStream png(String text) throws Exception {
        // A null text gives an all-light 200x200 matrix, which is the blank image.
        BitMatrix matrix = text == null ? new BitMatrix(200, 200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Dark modules become black (0) and light ones white (0xFFFFFF).
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        // The stream starts at the PNG header, ready for readFromFile.
        return new ByteArrayInputStream(out.toByteArray());
    }
}
