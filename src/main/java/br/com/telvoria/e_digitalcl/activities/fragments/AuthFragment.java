/*
 * Shows a password dialog that either registers a password or checks one before the app goes on
 * with a pending QR code. When no stored User has a password, a confirmation field appears, and
 * the input must match it and pass a strength rule before its AppHelper.md5 hash is saved through
 * DBHelper.createOrUpdate. Otherwise the hash of the input is compared with the stored one. On
 * success the inputs are locked and, one second later, MainActivity.userAuthenticated is set,
 * scanning is unlocked, the dialog closes and the pending QR code is dispatched. Cancelling only
 * resets the status and scanLocked.
 */
package br.com.telvoria.e_digitalcl.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.telvoria.e_digitalcl.R;
import br.com.telvoria.e_digitalcl.activities.MainActivity;
import br.com.telvoria.e_digitalcl.helpers.AppHelper;
import br.com.telvoria.e_digitalcl.helpers.DBHelper;
import br.com.telvoria.e_digitalcl.models.User;

import io.realm.RealmResults;

import java.util.Timer;
import java.util.TimerTask;

public class AuthFragment extends DialogFragment {
    /**
     * These fields are filled in onCreateDialog, and authenticate and update read them, so neither
     * may run before the dialog is built.
     */
    private MainActivity mainActivity;
    private EditText password1;
    private EditText password2;
    private View rootView;
    private TextView txtLabel;
    private TextView authDesc;

    @Override
    public void onResume() {
        super.onResume();

        // Replacing the positive button's listener after the dialog is shown stops the AlertDialog
        // from closing itself on click, so a failed check keeps the dialog open with its error
        // message.
        final AlertDialog d = (AlertDialog) getDialog();

        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_auth, null);
        mainActivity = (MainActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrimaryFingerprintDialog);

        txtLabel = rootView.findViewById(R.id.txtLabelAuth);
        password1 = rootView.findViewById(R.id.inputPassword1);
        password2 = rootView.findViewById(R.id.inputPassword2);
        authDesc = rootView.findViewById(R.id.authDesc);

        // Starts with an empty message in the error color.
        update("", false);

        // A first-time user must type the password twice; an existing user only gets a different
        // description text.
        if (!passwordExists()) {
            password2.setVisibility(View.VISIBLE);
        } else {
            authDesc.setText(getString(R.string.desc_auth_existing));
        }

        // Pressing Done on the keyboard in either field runs the same check as the positive
        // button.
        password1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    authenticate();
                    return true;
                }

                return false;
            }
        });

        password2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    authenticate();
                    return true;
                }

                return false;
            }
        });

        builder.setView(rootView);

        // The null listener here is replaced in onResume, once the button exists.
        builder.setTitle(this.getString(R.string.title_auth))
                .setPositiveButton(this.getString(R.string.title_auth), null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mainActivity.changeStatus("Scan QR Code");
                        mainActivity.scanLocked = false;
                    }
                });

        return builder.create();
    }

    /**
     * Back or touching outside the dialog resets the same state as the Cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog){
        mainActivity.changeStatus("Scan QR Code");
        mainActivity.scanLocked = false;
    }

    /**
     * Only the first User row is looked at, and a row whose password is empty or null counts as
     * having no password.
     */
    private boolean passwordExists() {
        User user = DBHelper.getRealm().where(User.class).findFirst();
        return user != null && !TextUtils.isEmpty(user.getPassword());
    }

    private void clearUser() {
        RealmResults<User> results = DBHelper.getRealm().where(User.class).findAll();

        DBHelper.getRealm().beginTransaction();

        results.deleteAllFromRealm();

        DBHelper.getRealm().commitTransaction();
    }

    public void authenticate() {
        // matches("") is true only for an empty field, so spaces alone count as input.
        if (password1.getText().toString().matches("")) {
            update("The field password is required.", false);
        } else {
            if (!passwordExists()) {
                if (password2.getText().toString().matches("")) {
                    update("The field password (confirmation) is required", false);
                    return;
                }

                // On a mismatch both fields are cleared so the user retypes both.
                if (!password1.getText().toString().equals(password2.getText().toString())) {
                    update("The password does not match", false);
                    password1.setText("");
                    password2.setText("");
                    return;
                }

                // Each lookahead needs one digit, one lower-case letter, one upper-case letter and
                // one of * - ? ! @ # $ % ^ & + =, and .{8,} needs at least 8 characters in all;
                // for example "Abcdef1!" passes, while "abcdef1!" fails for lack of an upper-case
                // letter.
                if (!password1.getText().toString().matches("(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[*\\-?!@#$%^&+=]).{8,}")) {
                    update("The password must have a digit, a lower case letter, an upper case letter, a special character and at least 8 characters.", false);
                    password1.setText("");
                    password2.setText("");
                    return;
                }

                // A User row can exist with an empty password, so it is updated in place; a new
                // row is created, with the next free id, only when none exists.
                final User currentUser = DBHelper.getRealm().where(User.class).findFirst();

                if (currentUser == null) {
                    DBHelper.createOrUpdate(new Runnable() {
                        @Override
                        public void run() {
                            User user = DBHelper.getRealm().createObject(User.class, DBHelper.getNextID(User.class));
                            user.setPassword(AppHelper.md5(password1.getText().toString()));
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            update("Successful registration. Wait...", true);
                            dispatch();
                        }
                    });
                } else {
                    DBHelper.createOrUpdate(new Runnable() {
                        @Override
                        public void run() {
                            // The row is fetched again inside the transaction rather than reusing
                            // currentUser.
                            User passwdUser = DBHelper.getRealm().where(User.class).findFirst();
                            passwdUser.setPassword(AppHelper.md5(password1.getText().toString()));
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            update("Successful registration. Wait...", true);
                            dispatch();
                        }
                    });
                }
            } else {
                final User currentUser = DBHelper.getRealm().where(User.class).findFirst();

                // currentUser is not null here, because passwordExists just found a row with a
                // password; the stored hash is compared with the hash of what was typed.
                if (!currentUser.getPassword().equals(AppHelper.md5(password1.getText().toString()))) {
                    update("Invalid password", false);
                    password1.setText("");
                    return;
                }

                update("User successfully validated. Wait...", true);
                dispatch();
            }
        }
    }

    /**
     * Success text is shown in the success color and every other message in the error color.
     */
    public void update(String message, boolean success) {
        if (!success) {
            txtLabel.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.errorTextAuth));
        } else {
            txtLabel.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.successTextAuth));
        }

        txtLabel.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the Realm instance returned by getRealm when the dialog's view is torn down.
        DBHelper.getRealm().close();
    }

    /**
     * The fields are disabled so nothing more can be typed during the one-second wait; the timer
     * cancels itself inside its task, so it runs only once.
     */
    private void dispatch() {
        password1.setEnabled(false);
        password2.setEnabled(false);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                MainActivity.userAuthenticated = true;
                mainActivity.scanLocked = false;
                mainActivity.changeStatus("Scan QR Code");
                dismiss();
                mainActivity.dispatchPendingQRCode();
            }
        }, 1000);
    }
}
