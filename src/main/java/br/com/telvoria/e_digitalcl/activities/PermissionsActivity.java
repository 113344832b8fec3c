/*
 * Requests the permissions that PermissionsHelper lists as needed and opens MainActivity once none
 * remain. If they are refused, it shows a notice with a retry button. The helper is created and
 * asked to grant permissions in onCreate, and the system's answer arrives in
 * onRequestPermissionsResult.
 */
package br.com.telvoria.e_digitalcl.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.com.telvoria.e_digitalcl.R;
import br.com.telvoria.e_digitalcl.helpers.AppHelper;
import br.com.telvoria.e_digitalcl.helpers.PermissionsHelper;

public class PermissionsActivity extends AppCompatActivity {

    public PermissionsHelper permissionsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        setParams();

        // If nothing is left to grant, the scanner opens at once without waiting for a permission
        // answer.
        if(permissionsHelper.permissionsNeeded.size() == 0) {
            goMainActivity();
        }
    }

    private void setParams() {
        permissionsHelper = new PermissionsHelper(this);
        permissionsHelper.grantPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked; on success the needed list is cleared before
        // moving on.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionsHelper.permissionsNeeded.clear();

            AppHelper.toast(this, "Authorizations granted");
            goMainActivity();
        } else {
            showAuthMessage();
        }
    }

    private void showAuthMessage() {
        findViewById(R.id.layoutNeedAuthorization).setVisibility(View.VISIBLE);
    }

    private void hideAuthMessage() {
        findViewById(R.id.layoutNeedAuthorization).setVisibility(View.GONE);
    }

    public void btAuthorizePermissions(View v) {
        permissionsHelper.grantPermissions();
    }

    /**
     * Finishes after starting MainActivity, so back does not return to this screen.
     */
    private void goMainActivity() {
        Intent intent = new Intent(PermissionsActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
