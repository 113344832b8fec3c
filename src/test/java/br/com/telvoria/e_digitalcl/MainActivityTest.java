package br.com.telvoria.e_digitalcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.activities.fragments.AuthFragment;
import br.com.telvoria.e_digitalcl.helpers.TokenHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** MainActivity scanning, and talking to the stand-in auth server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    @Test
    public void aFrameWithAQrCodeOpensThePasswordDialog() throws Exception {
        MainActivity activity = startMain(new Intent());
        createSurface(activity);

        // A blank frame changes no status and opens no dialog.
        showCode(null);
        assertEquals("Scan QR Code", status(activity));
        assertNull(dialog(activity));

        showCode("scan-2");
        assertEquals("Id Authentication", status(activity));
        assertEquals("scan-2", activity.sData.get(0));
        // sData holds the scanned code and then the device token of 32 characters.
        assertEquals(32, activity.sData.get(1).length());
        assertTrue(dialog(activity) instanceof AuthFragment);
    }

    @Test
    public void theServersAnswersAreShown() throws Exception {
        MainActivity activity = startMain(new Intent());
        createSurface(activity);
        View target = activity.findViewById(R.id.imgTarget);
        View check = activity.findViewById(R.id.imgCheck);

        showCode("answer-5");
        // No user is stored yet, so the password goes in with its confirmation.
        enterPassword(dialog(activity), PASSWORD, PASSWORD);
        await(() -> "Validation Completed".equals(status(activity)));
        awaitToast("Code answer-5 is now bound to this device.\n");
        // Once the answer animation ends, the target image is back at full size and the check
        // image is hidden.
        await(() -> target.getVisibility() == View.VISIBLE && target.getScaleX() == 1f && check.getVisibility() == View.INVISIBLE);

        // A new device token replaces the one the server bound answer-5 to, so the next login is
        // refused as coming from another device.
        new TokenHelper(activity).generateSecureToken(32);
        showCode("answer-5");
        enterPassword(dialog(activity), PASSWORD, "");
        awaitToast("Error: Sorry, this user is already validated on another device.\nRequest re-registration.");

        // A code of a single space makes the server answer that the code is missing.
        showCode(" ");
        enterPassword(dialog(activity), PASSWORD, "");
        awaitToast("Bad message: the code is missing.");
    }

    @Test
    public void everyCodeCarriesTheSameDeviceToken() {
        MainActivity activity = startMain(new Intent());
        // No camera or server is needed; prepareSocketData alone fills sData.
        activity.prepareSocketData("first");
        String token = activity.sData.get(1);
        assertEquals(32, token.length());

        activity.prepareSocketData("second");
        // The second code reuses the stored token instead of drawing a new one.
        assertEquals(Arrays.asList("second", token), activity.sData);
    }

    @Test
    public void aDeepLinksTokenIsSentAndTheAppCloses() throws Exception {
        MainActivity activity = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("edigitalcl://auth?token=link-7")));
        // The deep link's token takes the place of a scanned code, so the status is set before the
        // camera even starts.
        assertEquals("Id Authentication", status(activity));
        createSurface(activity);

        enterPassword(dialog(activity), PASSWORD, PASSWORD);
        // After the code is sent, the activity finishes itself.
        await(activity::isFinishing);
        // The server bound link-7 to the device token held in sData.
        assertEquals(activity.sData.get(1), server.bindings.get("link-7"));
    }

    @Test
    public void theSandboxSendsItsCodeWithoutAuthentication() throws Exception {
        MainActivity activity = startMain(new Intent());
        createSurface(activity);

        // The sandbox button sends a fixed code without opening any dialog.
        activity.findViewById(R.id.btSandbox).performClick();
        awaitToast("Code codigo qualquer is now bound to this device.\n");
        assertEquals(activity.sData.get(1), server.bindings.get("codigo qualquer"));
    }

    @Test
    @Config(shadows = RefusedCamera.class)
    public void aRefusedCameraLeavesTheScreenWithoutACrash() {
        MainActivity activity = startMain(new Intent());
        ShadowSurfaceView.FakeSurfaceHolder holder = surfaceHolder(activity);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Creating and then destroying the surface with a refused camera must not throw.
            callback.surfaceCreated(holder);
            callback.surfaceDestroyed(holder);
        }
        // No socket is opened when the camera cannot be.
        assertNull(activity.socket);
    }

    /** The device refuses the camera, as it does when the camera permission is denied. */
    @Implements(Camera.class)
    public static class RefusedCamera {
        /**
         * Only the test annotated with this shadow uses it, and there every camera open throws.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }
}
