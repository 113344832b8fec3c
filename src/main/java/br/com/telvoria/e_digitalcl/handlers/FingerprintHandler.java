/*
 * Receives the system's fingerprint callbacks for FingerprintFragment and writes each result to
 * its label. A success is handled once at a time: the label turns green and, after one second, the
 * user is marked authenticated, the fragment is dismissed and the pending QR code is dispatched.
 */
package br.com.telvoria.e_digitalcl.handlers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import br.com.telvoria.e_digitalcl.R;
import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.activities.fragments.FingerprintFragment;

import java.util.Timer;
import java.util.TimerTask;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private View rootView;
    private MainActivity mainActivity;
    private FingerprintFragment fingerprintFragment;
    private TextView txtLabelFingerprint;
    /**
     * Set on the first success and cleared only after the delayed dispatch ends, so repeated
     * success callbacks within that second are ignored.
     */
    private boolean busy = false;

    public FingerprintHandler(MainActivity mainActivity, View rootView, FingerprintFragment fingerprintFragment){
        this.mainActivity = mainActivity;
        this.rootView = rootView;
        this.fingerprintFragment = fingerprintFragment;

        txtLabelFingerprint = this.rootView.findViewById(R.id.txtLabelFingerprint);
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject){
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Without the USE_FINGERPRINT permission nothing is started and no callback ever arrives;
        // the null handler makes the system deliver callbacks on the main thread.
        if (ActivityCompat.checkSelfPermission(this.mainActivity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        this.update("Error in Digital Authentication\n" + errString, false);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        this.update("Digital Authentication Help\n" + helpString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        this.update("Digital Authentication denied.", false);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (!busy) {
            this.busy = true;

            this.update("Digital Authentication validated successfully. Wait...", true);
            this.dispatch();
        }
    }

    private void dispatch(){
        // The delay leaves the success message on screen for a second, and the task cancels its
        // own timer so it runs once.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                MainActivity.userAuthenticated = true;
                fingerprintFragment.dismiss();
                mainActivity.dispatchPendingQRCode();
                busy = false;
            }
        }, 1000);
    }

    /**
     * Only success changes the color; error and help messages keep whatever color the label
     * already has.
     */
    public void update(String message, Boolean success) {
        this.txtLabelFingerprint.setText(message);

        if (success) {
            this.txtLabelFingerprint.setTextColor(ContextCompat.getColor(this.mainActivity, R.color.colorGreenLight));
        }
    }
}
