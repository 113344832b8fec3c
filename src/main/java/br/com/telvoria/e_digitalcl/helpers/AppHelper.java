/*
 * Static helpers used across the app: a long toast that may be requested from any thread, a
 * main-thread dispatcher, an MD5 hex digest and a connected-network check. toast goes through
 * runOnUiThreadHelper, which runs the work at once on the main thread and otherwise posts it to
 * the main looper.
 */
package br.com.telvoria.e_digitalcl.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppHelper {
    public static void toast(final Context context, final String message) {
        runOnUiThreadHelper(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void runOnUiThreadHelper(Runnable runnable) {
        // Comparing loopers tells whether the caller is already on the main thread; from a
        // background thread the runnable runs later, not before this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the 16 digest bytes as unsigned. %032x restores leading zeros, so a
            // digest starting with 0x00 still gives 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
