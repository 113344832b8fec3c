/*
 * Tests the launcher PermissionsActivity. With camera and fingerprint permissions granted it
 * starts MainActivity at once, which shows "Scan QR Code". Without them it requests them, shows
 * its authorization layout when they are denied, asks again from its button and, once they are
 * granted, shows a toast and starts MainActivity. The permission results are given by calling
 * onRequestPermissionsResult directly.
 */
package br.com.telvoria.e_digitalcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.activities.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The launcher asks for the permissions and goes on to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest extends AppHost {

    @Test
    public void grantedGoesStraightOnToMainActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.USE_FINGERPRINT);
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Robolectric records the started intent instead of launching it, so MainActivity is built
        // from it here.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = startMain(next);
        assertEquals("Scan QR Code", ((TextView) main.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void refusedShowsTheRequestAndAsksAgain() {
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // Camera is the first permission in the request.
        assertEquals(Manifest.permission.CAMERA, first.requestedPermissions[0]);

        // Both results denied make the launcher show its authorization layout.
        launcher.onRequestPermissionsResult(0, first.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        View layout = launcher.findViewById(R.id.layoutNeedAuthorization);
        assertEquals(View.VISIBLE, layout.getVisibility());

        launcher.findViewById(R.id.btAuthorizePermissions).performClick();
        // A different request object shows that the button asked again.
        assertNotSame(first, shadow.getLastRequestedPermission());

        // Granting both on the second try shows the toast and moves on to MainActivity.
        launcher.onRequestPermissionsResult(0, first.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Authorizations granted", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
