/*
 * Checks the camera and fingerprint permissions for an activity and asks the system, in one
 * request with code 0, for any that are missing.
 */
package br.com.telvoria.e_digitalcl.helpers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper extends ActivityCompat {
    public List<String> permissionsNeeded = new ArrayList<>();
    public AppCompatActivity activity;
    public String[] permissions = new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.USE_FINGERPRINT
    };

    public PermissionsHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    private boolean checkPermission(String _permission){
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(_permission) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            } else {
                result = false;
            }
        } else {
            // Below Android M, USE_FINGERPRINT is never checked and counts as granted, since
            // result stays true; the check compares by reference, which works because the constant
            // itself is passed in from permissions.
            if (_permission != Manifest.permission.USE_FINGERPRINT){
                if(checkSelfPermission(this.activity, _permission) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    public void grantPermissions() {
        for (String permission : permissions) {
            if (!checkPermission(permission)) {
                this.permissionsNeeded.add(permission);
            }
        }

        // Missing permissions are added to a list that keeps entries from earlier calls, and a
        // request is made only when that list is not empty.
        if (this.permissionsNeeded.size() > 0) {
            requestPermissions(this.activity, this.permissionsNeeded.toArray(new String[0]), 0);
        }
    }
}
