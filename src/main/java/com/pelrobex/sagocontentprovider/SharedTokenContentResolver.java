/*
 * Client side of the shared token. It keeps a local encrypted copy through SharedTokenLocalStorage
 * and mirrors writes to the provider named by the app's piknik_authority string resource. Each
 * write (insert, update, delete) changes local storage first and then calls the default provider,
 * and exceptions from the provider call are logged rather than thrown. fetchToken reads in a fixed
 * order: local storage, then the default provider, then each authority in the
 * piknik_authorities_group string array, caching the first token it finds. With a null context the
 * fields stay null and the authority list is empty.
 */
package com.pelrobex.sagocontentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SharedTokenContentResolver {

    private static final String TAG = "TokenContentResolver";
    private static final String PIKNIK_AUTHORITY = "piknik_authority";
    private static final String PIKNIK_AUTHORITIES_GROUP = "piknik_authorities_group";

    private final ContentResolver contentResolver;
    private final SharedTokenLocalStorage localStorage;
    /**
     * Read from the same resource name as SharedTokenContentProvider, so when both run in one app
     * the default provider is this app's own.
     */
    private final String defaultAuthority;
    /**
     * Authorities tried in array order after the default one.
     */
    private final String[] knownAuthorities;

    public SharedTokenContentResolver(Context context) {
        if (context != null) {
            this.contentResolver = context.getContentResolver();
            this.localStorage = new SharedTokenLocalStorage(context);
            this.defaultAuthority = getAuthority(context);

            int groupResId = getResourceId(context, PIKNIK_AUTHORITIES_GROUP, "array");
            this.knownAuthorities = context.getResources().getStringArray(groupResId);
        } else {
            Log.e(TAG, "Context is null, SharedTokenContentResolver will not be created.");
            this.contentResolver = null;
            this.localStorage = null;
            this.defaultAuthority = null;
            this.knownAuthorities = new String[0];
        }
    }

    private String getAuthority(Context context) {
        String authority = null;
        int authorityResourceId = getResourceId(context, PIKNIK_AUTHORITY, "string");
        if (authorityResourceId != 0) {
            authority = context.getString(authorityResourceId);
        } else {
            Log.e(TAG, "Authority name resource not found");
        }
        return authority;
    }

    private int getResourceId(Context context, String resourceName, String resourceType) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    private Uri makeUri(String authority) {
        return Uri.parse("content://" + authority + "/session");
    }

    public void insertToken(String token, String environment) {
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Token is null or empty, not inserting");
            return;
        }

        // Save token to local storage first
        localStorage.saveToken(token, environment);

        // Attempt to insert the token into the default content provider
        ContentValues values = new ContentValues();
        values.put("token", token);
        // The environment travels in ContentValues here because the provider's insert and update
        // read it from there, not from the URI.
        if (environment != null) {
            values.put("environment", environment);
        }

        // Local storage already holds the token, so a failed provider call below leaves the local
        // copy intact. If the default provider is this app's own, its insert writes the same
        // SharedPreferences key again.
        Uri uri = makeUri(defaultAuthority);

        try {
            contentResolver.insert(uri, values);
            Log.i(TAG, "Inserted token into " + uri);
        } catch (Exception e) {
            Log.e(TAG, "Failed to insert token into " + uri, e);
        }
    }

    public String fetchToken(String environment) {
        // Try to fetch immediately from local storage
        String token = localStorage.getToken(environment);
        if (token != null) {
            Log.i(TAG, "Fetched token from local storage (env=" + environment + ")");
            return token;
        }

        // If not found in local storage, try fetching from the default content provider
        token = fetchTokenFromProvider(defaultAuthority, environment);
        // Caching under the requested environment lets the next call with that environment return
        // from local storage with no provider query.
        if (token != null) {
            localStorage.saveToken(token, environment); // Cache it locally
            return token;
        }

        // If not found, try fetching from known authorities
        for (String authority : knownAuthorities) {
            token = fetchTokenFromProvider(authority, environment);
            if (token != null) {
                localStorage.saveToken(token, environment); // Cache it locally
                return token;
            }
        }

        return null; // Token not found
    }

    private String fetchTokenFromProvider(String authority, String environment) {
        Uri uri = makeUri(authority);

        // An empty environment is left out of the URI, so the provider receives null and, like
        // local storage, uses the default key.
        if (environment != null && !environment.isEmpty()) {
            uri = uri.buildUpon().appendQueryParameter("env", environment).build();
        }

        try {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                int tokenIndex = cursor.getColumnIndex("token");
                // getColumnIndex returns -1 when the column is absent, and only the first row is
                // read, matching the provider's one-row cursor.
                if (tokenIndex >= 0 && cursor.moveToFirst()) {
                    String token = cursor.getString(tokenIndex);
                    cursor.close();
                    Log.i(TAG, "Fetched token from provider " + authority + " (env=" + environment + ")");
                    return token;
                } else {
                    Log.w(TAG, "Token column not found or cursor is empty for " + uri);
                }
                cursor.close();
            } else {
                Log.w(TAG, "Cursor is null for " + uri);
            }
        } catch (Exception e) {
            // Any exception from the query, such as a SecurityException, is logged and becomes
            // null so fetchToken can try the next authority.
            Log.e(TAG, "Failed to fetch token from " + uri, e);
        }

        return null;
    }

    public void updateToken(String token, String environment) {
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Token is null or empty, not updating");
            return;
        }

        // Update token in local storage first
        localStorage.saveToken(token, environment);

        // Attempt to update the token in the default content provider
        ContentValues values = new ContentValues();
        values.put("token", token);
        if (environment != null) {
            values.put("environment", environment);
        }

        Uri uri = makeUri(defaultAuthority);

        try {
            int result = contentResolver.update(uri, values, null, null);
            // With the provider in this package, 0 means the URI was not matched or the token was
            // null.
            if (result > 0) {
                Log.i(TAG, "Updated token for " + uri + " (env=" + environment + ")");
            } else {
                Log.w(TAG, "No token found to update in " + uri + " (env=" + environment + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update token in " + uri, e);
        }
    }

    public void deleteToken(String environment) {
        // Delete token from local storage first
        localStorage.removeToken(environment);

        Uri uri = makeUri(defaultAuthority);

        // delete takes no ContentValues, so the environment goes in the "env" query parameter that
        // the provider's delete reads.
        if (environment != null && !environment.isEmpty()) {
            uri = uri.buildUpon().appendQueryParameter("env", environment).build();
        }

        try {
            int result = contentResolver.delete(uri, null, null);
            if (result > 0) {
                Log.i(TAG, "Deleted token from " + uri + " (env=" + environment + ")");
            } else {
                Log.w(TAG, "No token found to delete in " + uri + " (env=" + environment + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete token from " + uri, e);
        }
    }
}
