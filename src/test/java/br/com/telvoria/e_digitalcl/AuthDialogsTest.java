/*
 * Robolectric tests of the dialogs that a scanned code opens. The password test registers a
 * password through the confirmation, match and strength checks, cancels a second code, and then
 * logs in with the stored password, first wrongly and then correctly. The fingerprint test reports
 * hardware and an enrolled finger, so a scan opens FingerprintFragment, and it plays a failed
 * touch and a successful one. The last test shows that a DBHelper write whose body throws does not
 * run its success callback.
 */
package br.com.telvoria.e_digitalcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.activities.fragments.FingerprintFragment;
import br.com.telvoria.e_digitalcl.helpers.AppHelper;
import br.com.telvoria.e_digitalcl.helpers.DBHelper;
import br.com.telvoria.e_digitalcl.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The password and the fingerprint dialogs that a scanned code opens. */
@RunWith(RobolectricTestRunner.class)
public class AuthDialogsTest extends AppHost {

    @Test
    public void thePasswordIsRegisteredThenChecked() throws Exception {
        MainActivity activity = startMain(new Intent());
        createSurface(activity);

        // No user is stored yet, so this first code opens the registration form, which needs a
        // confirmation.
        showCode("password-3");
        DialogFragment fragment = dialog(activity);
        enterPassword(fragment, PASSWORD, "");
        assertEquals("The field password (confirmation) is required", label(fragment));
        enterPassword(fragment, PASSWORD, "Other!pass1");
        assertEquals("The password does not match", label(fragment));
        enterPassword(fragment, "weakpass", "weakpass");
        assertTrue(label(fragment).startsWith("The password must have a digit"));
        // Taken before the successful entry, because the dialog closes afterwards and the await
        // below checks this instance.
        Dialog dialog = fragment.getDialog();
        enterPassword(fragment, PASSWORD, PASSWORD);
        assertEquals("Successful registration. Wait...", label(fragment));
        // Only the MD5 hex of the password is stored.
        assertEquals(AppHelper.md5(PASSWORD), DBHelper.getRealm().where(User.class).findFirst().getPassword());
        // Both the dialog closing and the server binding happen asynchronously, so they are
        // awaited.
        await(() -> !dialog.isShowing() && server.bindings.containsKey("password-3"));
        awaitToast("Code password-3 is now bound to this device.\n");

        showCode("cancel-3");
        // Cancelling returns the status to "Scan QR Code" and unlocks scanning.
        clickButton(dialog(activity), Dialog.BUTTON_NEGATIVE);
        await(() -> "Scan QR Code".equals(((TextView) activity.findViewById(R.id.txtStatus)).getText().toString()));
        assertFalse(activity.scanLocked);

        // The same code now finds a stored password, so an empty confirmation is accepted and only
        // the password is checked.
        showCode("password-3");
        DialogFragment again = dialog(activity);
        enterPassword(again, "Wr0ng!pass", "");
        assertEquals("Invalid password", label(again));
        enterPassword(again, PASSWORD, "");
        assertEquals("User successfully validated. Wait...", label(again));
        awaitToast("Code password-3 authenticated.\n");
    }

    @Test
    public void aRecognisedFingerSendsTheCode() throws Exception {
        // With hardware detected, one enrolled finger and the permission granted, the scan opens
        // the fingerprint dialog instead of the password one.
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        MainActivity activity = startMain(new Intent());
        createSurface(activity);

        showCode("finger-4");
        DialogFragment fragment = dialog(activity);
        assertTrue(fragment instanceof FingerprintFragment);
        Dialog dialog = fragment.getDialog();
        TextView label = dialog.findViewById(R.id.txtLabelFingerprint);
        // The label is asserted right after each shadow call, so each callback has already updated
        // it by then.
        fingerprints.authenticationFails();
        assertEquals("Digital Authentication denied.", label.getText().toString());
        fingerprints.authenticationSucceeds();
        assertEquals("Digital Authentication validated successfully. Wait...", label.getText().toString());
        await(() -> !dialog.isShowing() && server.bindings.containsKey("finger-4"));
    }

    @Test
    public void aFailedWriteIsNotReportedAsSaved() {
        // A one-element array lets the lambda set the flag.
        boolean[] reported = {false};
        DBHelper.createOrUpdate(() -> {
            // Creates a row and then throws, so the write must not report success.
            DBHelper.getRealm().createObject(User.class, DBHelper.getNextID(User.class));
            throw new IllegalStateException("write failed");
        }, () -> reported[0] = true);
        assertFalse(reported[0]);
    }

    private static String label(DialogFragment fragment) {
        return ((TextView) fragment.getDialog().findViewById(R.id.txtLabelAuth)).getText().toString();
    }

    private static void clickButton(DialogFragment fragment, int which) {
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
