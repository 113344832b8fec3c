package br.com.telvoria.e_digitalcl.helpers;

import android.view.View;
import android.view.ViewGroup;

import javax.annotation.Nullable;

public class AnimationHelper {
    /**
     * Scales the view between scale and full size, showing it (up to full size) or hiding it (down to scale),
     * on the main thread through the frame that holds it; animate false applies the end at once.
     */
    public static void scale(ViewGroup frame, final View view, final float scale, final long duration,
                             final boolean show, final boolean animate, @Nullable final Runnable callback) {
        frame.post(new Runnable() {
            @Override
            public void run() {
                float from = show ? scale : 1f;
                float to = show ? 1f : scale;

                view.setScaleX(from);
                view.setScaleY(from);
                view.setVisibility(View.VISIBLE);
                view.animate().scaleX(to).scaleY(to).setDuration(animate ? duration : 0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!show) {
                            view.setVisibility(View.INVISIBLE);
                            view.setScaleX(1f);
                            view.setScaleY(1f);
                        }
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }
        });
    }
}
