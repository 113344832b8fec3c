/*
 * Tests that the authentication choice made in Pop is saved and obeyed. MainActivity's config
 * image starts Pop for a result, and choosing Clave finishes Pop. Handing Pop's result back stores
 * "Clave" as the User preference and shows it as a toast. A code scanned afterwards opens the
 * password dialog even though fingerprint hardware is reported.
 */
package br.com.telvoria.e_digitalcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.activities.Pop;
import br.com.telvoria.e_digitalcl.activities.fragments.AuthFragment;
import br.com.telvoria.e_digitalcl.helpers.DBHelper;
import br.com.telvoria.e_digitalcl.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The choice of authentication, made in Pop, kept and used for the next code. */
@RunWith(RobolectricTestRunner.class)
public class PopTest extends AppHost {

    @Test
    public void choosingClaveOpensThePasswordDialogDespiteFingerprintHardware() throws Exception {
        ((ShadowFingerprintManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class)))
                .setIsHardwareDetected(true);
        // Fingerprint hardware is reported so that the stored choice, and not the hardware, is
        // what picks the dialog.
        MainActivity activity = startMain(new Intent());

        activity.findViewById(R.id.imgConfig).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Pop is built from the intent that MainActivity sent, so it gets the same extras.
        Pop pop = Robolectric.buildActivity(Pop.class, request.intent).setup().get();
        pop.findViewById(R.id.clave).performClick();
        assertTrue(pop.isFinishing());

        ShadowActivity popShadow = shadowOf(pop);
        // Robolectric does not deliver the result by itself, so Pop's result code and intent are
        // handed to MainActivity here.
        shadowOf(activity).receiveResult(request.intent, popShadow.getResultCode(), popShadow.getResultIntent());
        assertEquals("Clave", DBHelper.getRealm().where(User.class).findFirst().getPreference());
        assertEquals("Clave", ShadowToast.getTextOfLatestToast());

        createSurface(activity);
        showCode("choice-8");
        // The scan comes after the choice, so it follows the stored preference.
        assertTrue(dialog(activity) instanceof AuthFragment);
    }
}
