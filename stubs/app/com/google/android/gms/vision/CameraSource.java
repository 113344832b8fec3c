/*
 * Stand-in for Play Services Vision's CameraSource (not served): opens the device camera through
 * android.hardware.Camera, previews on the given holder and hands each preview frame to its detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CameraSource {
    private final Detector<?> detector;
    private final int requestedWidth;
    private final int requestedHeight;
    private Camera camera;

    private CameraSource(Detector<?> detector, int requestedWidth, int requestedHeight) {
        this.detector = detector;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("No camera could be opened.");
        }
        Camera.Parameters parameters = camera.getParameters();
        // The requested size is set as given, whereas Play Services picks the closest preview size
        // the camera supports.
        parameters.setPreviewSize(requestedWidth, requestedHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(surfaceHolder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                        .build());
            }
        });
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * Zero or negative sizes are accepted here; Play Services throws IllegalArgumentException
         * for them.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height);
        }
    }
}
