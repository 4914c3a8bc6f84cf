/*
 * Stores one encrypted token per environment in the private SharedPreferences file TokenPrefs.
 * Tokens are encrypted on save and decrypted on read by a CryptoUtils instance built once in the
 * constructor. Every method maps the environment to a preference key through getKeyForEnvironment,
 * so save, get and remove agree on where a token lives.
 */
package com.pelrobex.sagocontentprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedTokenLocalStorage {

    private static final String TAG = "SharedTokenLocalStorage";
    private static final String TOKEN_PREFS = "TokenPrefs";
    private static final String TOKEN_KEY = "SharedToken";

    private final SharedPreferences sharedPreferences;
    private final CryptoUtils cryptoUtils;

    public SharedTokenLocalStorage(Context context) {
        this.sharedPreferences = context.getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE);
        try {
            this.cryptoUtils = new CryptoUtils();
        } catch (Exception e) {
            // A failure to build the key is rethrown unchecked, so construction either yields a
            // working instance or fails outright.
            throw new RuntimeException("Failed to initialize CryptoUtils", e);
        }
    }

    public void saveToken(String token, String environment) {
        try {
            String key = getKeyForEnvironment(environment);
            String encryptedToken = cryptoUtils.encrypt(token);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getToken already sees the value.
            sharedPreferences.edit().putString(key, encryptedToken).apply();
            Log.i(TAG, "Token saved (env=" + environment + ")");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save token", e);
        }
    }

    public String getToken(String environment) {
        String key = getKeyForEnvironment(environment);
        String encryptedToken = sharedPreferences.getString(key, null);
        if (encryptedToken == null) {
            return null;
        }
        try {
            return cryptoUtils.decrypt(encryptedToken);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt token", e);
            return null;
        }
    }

    public void removeToken(String environment) {
        String key = getKeyForEnvironment(environment);
        sharedPreferences.edit().remove(key).apply();
    }

    private String getKeyForEnvironment(String environment) {
        // For example, null, "", "prod" and "PRODUCTION" all map to SharedToken, while "staging"
        // maps to SharedToken_staging.
        if (environment == null || environment.isEmpty() || environment.equalsIgnoreCase("production") || environment.equalsIgnoreCase("prod")) {
            return TOKEN_KEY;
        } else {
            return TOKEN_KEY + "_" + environment;
        }
    }
}
