/*
 * Draws random alphanumeric tokens and keeps the latest one in private preferences, so it can be
 * checked for and read back later, also from a new TokenHelper. Each generateSecureToken call
 * overwrites the stored token; hasCurrentToken and getCurrentToken only read it.
 */
package br.com.telvoria.e_digitalcl.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class TokenHelper {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String KEY_TOKEN = "currentToken";

    private SharedPreferences preferences;

    public TokenHelper(Activity activity) {
        preferences = activity.getSharedPreferences("TokenHelper", Context.MODE_PRIVATE);
    }

    public boolean hasCurrentToken() {
        return preferences.contains(KEY_TOKEN);
    }

    public String getCurrentToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public String generateSecureToken(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 in CHARACTERS. A length of 0 stores
            // and returns an empty string.
            token.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        // apply writes to disk in the background, but reads through these preferences see the new
        // value at once.
        preferences.edit().putString(KEY_TOKEN, token.toString()).apply();

        return token.toString();
    }
}
