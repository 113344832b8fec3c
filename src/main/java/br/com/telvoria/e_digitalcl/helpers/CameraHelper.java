/*
 * Changes the focus mode of the camera behind a Vision CameraSource by finding its Camera field
 * through reflection and rewriting that camera's parameters.
 */
package br.com.telvoria.e_digitalcl.helpers;

import android.hardware.Camera;
import android.util.Log;

import com.google.android.gms.vision.CameraSource;

import java.lang.reflect.Field;

public class CameraHelper {
    /** Sets the focus mode of the camera that the CameraSource keeps in a private field; says whether that worked. */
    public static boolean cameraFocus(CameraSource cameraSource, String focusMode) {
        // Only the first declared field of type Camera is tried. A null camera, such as one not
        // yet opened, or any failure returns false without looking further.
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                try {
                    field.setAccessible(true);
                    Camera camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFocusMode(focusMode);
                        camera.setParameters(parameters);
                        return true;
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    // setParameters throws a RuntimeException for a rejected parameter such as an
                    // unsupported mode; that is logged and reported as false.
                    Log.e("CameraHelper", String.valueOf(e));
                }
                return false;
            }
        }
        return false;
    }
}
