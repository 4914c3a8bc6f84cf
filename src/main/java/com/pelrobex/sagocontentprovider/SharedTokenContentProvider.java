/*
 * Shares one token per environment with other apps through the content-provider API, backed by
 * SharedTokenLocalStorage. onCreate must succeed first. It reads the authority from the string
 * resource named piknik_authority, registers the path "session" under it in the static UriMatcher,
 * and creates the storage that every other call uses. query and delete take the environment from
 * the "env" URI query parameter, while insert and update read it from the "environment" entry in
 * the ContentValues. A missing environment reaches the storage as null, and URIs that do not match
 * the session path get null or 0.
 */
package com.pelrobex.sagocontentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

public class SharedTokenContentProvider extends ContentProvider {

    private static final String TAG = "TokenContentProvider";
    private static final String PIKNIK_AUTHORITY = "piknik_authority";
    private static final int SESSION = 1;
    /**
     * Static, so it is shared by every instance in the process and rebuilt on each successful
     * onCreate.
     */
    private static UriMatcher sUriMatcher;
    private SharedTokenLocalStorage localStorage;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            String authority = getAuthorityName(context);
            if (authority == null) {
                Log.e(TAG, "Authority name not found, SharedTokenContentProvider will not be created.");
                // Returning false reports a failed start to the platform, and the matcher and
                // storage are left unset.
                return false;
            }
            sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            sUriMatcher.addURI(authority, "session", SESSION);
            localStorage = new SharedTokenLocalStorage(context);
            Log.w(TAG, "onCreate: authority set to " + authority);
            return true;
        }
        Log.e(TAG, "Context is null, SharedTokenContentProvider will not be created.");
        return false;
    }

    private String getAuthorityName(Context context) {
        String authority = null;
        int authorityResourceId = getResourceId(context);
        if (authorityResourceId != 0) {
            authority = context.getString(authorityResourceId);
        } else {
            Log.e(TAG, "Authority name resource not found");
        }
        return authority;
    }

    private int getResourceId(Context context) {
        // getIdentifier returns 0 when the app's package has no string resource with that name,
        // which getAuthorityName treats as not found.
        return context.getResources().getIdentifier(PIKNIK_AUTHORITY, "string", context.getPackageName());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.w(TAG, "[query] get token for key " + uri);

        Context context = getContext();
        if (context != null) {
            if (sUriMatcher.match(uri) == SESSION) {
                String environment = uri.getQueryParameter("env");
                String token = localStorage.getToken(environment);
                // The cursor always has the single column "token". It holds one row when a token
                // is stored and zero rows otherwise, so an unknown token is told apart from a
                // non-matching URI, which returns null.
                MatrixCursor cursor = new MatrixCursor(new String[]{"token"});
                if (token != null) {
                    cursor.addRow(new Object[]{token});
                }
                return cursor;
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i(TAG, "[insert] token for key " + uri);

        Context context = getContext();
        if (context != null) {
            if (sUriMatcher.match(uri) == SESSION) {
                String token = values.getAsString("token");
                // Without an "environment" entry the token goes under the default key that storage
                // uses for null, empty or production environments.
                String environment = values.containsKey("environment") ? values.getAsString("environment") : null;
                if (token != null) {
                    localStorage.saveToken(token, environment);
                    Log.i(TAG, "Inserted token (env=" + environment + ")");
                    // The returned URI only signals success, and "new_id" is a fixed segment
                    // rather than an identifier read from storage.
                    return Uri.withAppendedPath(uri, "new_id");
                } else {
                    Log.e(TAG, "[insert] Failed to insert token, value is null");
                }
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.i(TAG, "[delete] token for key " + uri);

        Context context = getContext();
        if (context != null) {
            if (sUriMatcher.match(uri) == SESSION) {
                String environment = uri.getQueryParameter("env");
                localStorage.removeToken(environment);
                Log.i(TAG, "Deleted token (env=" + environment + ")");
                // Returns 1 for any matching URI, whether or not a token was stored for that
                // environment.
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i(TAG, "[update] token for key " + uri);

        Context context = getContext();
        if (context != null) {
            if (sUriMatcher.match(uri) == SESSION) {
                String token = values.getAsString("token");
                String environment = values.containsKey("environment") ? values.getAsString("environment") : null;
                if (token != null) {
                    localStorage.saveToken(token, environment);
                    Log.i(TAG, "Updated token (env=" + environment + ")");
                    // Update stores exactly as insert does, creating or overwriting the entry, and
                    // reports one affected row.
                    return 1;
                } else {
                    Log.e(TAG, "[update] Failed to update token, value is null");
                }
            }
        }
        return 0;
    }

}
