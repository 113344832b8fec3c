package br.com.telvoria.e_digitalcl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.activities.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start (mvn -q test -Dtest=AppStart), not a test: the app in its host, Robolectric, from its
 * launcher to MainActivity with the permissions granted, the surface created and the stand-in auth server up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.USE_FINGERPRINT);
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        MainActivity main = startMain(shadowOf(launcher).getNextStartedActivity());
        createSurface(main);

        System.out.println("MainActivity is up, connected to the auth server at " + main.socketURL
                + "; its status: " + ((TextView) main.findViewById(R.id.txtStatus)).getText());
    }
}
