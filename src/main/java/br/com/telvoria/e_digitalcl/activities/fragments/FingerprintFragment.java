/*
 * Builds the fingerprint dialog that MainActivity shows. It inflates the fingerprint layout and
 * starts a FingerprintHandler on that view and this fragment while the dialog is still being
 * built. Cancelling puts MainActivity's status back to "Scan QR Code" and clears scanLocked so
 * scanning resumes, whether through the Cancel button or through onCancel. getActivity() is cast
 * to MainActivity, so the fragment must be hosted by one.
 */
package br.com.telvoria.e_digitalcl.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;

import br.com.telvoria.e_digitalcl.R;
import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.handlers.FingerprintHandler;

public class FingerprintFragment extends DialogFragment {
    private MainActivity mainActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_fingerprint, null);
        // Kept in a field because the Cancel listener and onCancel both need it after this method
        // returns.
        mainActivity = (MainActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryFingerprintDialog);

        builder.setView(rootView);

        builder.setTitle(this.getString(R.string.title_auth))
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Pressing a dialog button dismisses the dialog without calling onCancel,
                        // so the reset is repeated here.
                        mainActivity.changeStatus("Scan QR Code");
                        mainActivity.scanLocked = false;
                    }
                });

        FingerprintManager fingerprintManager = (FingerprintManager) mainActivity.getSystemService(Context.FINGERPRINT_SERVICE);
        // Authentication starts before the dialog is created or shown. The handler gets this root
        // view, so its results appear in this layout.
        new FingerprintHandler(mainActivity, rootView, this).startAuth(fingerprintManager, null);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog){
        mainActivity.changeStatus("Scan QR Code");
        mainActivity.scanLocked = false;
    }
}
