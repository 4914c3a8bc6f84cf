/*
 * Checks the shared token store from both ends: the content provider under this app's authority,
 * reached through the ContentResolver, and the resolver and local storage classes built on top of
 * it. Tokens are keyed by environment, and the tests show that no env, an empty env and
 * "PRODUCTION" all reach the token stored for "prod". When the local store has nothing, the
 * resolver asks this app's provider and then another app's provider under a second authority, and
 * keeps what it gets in local storage.
 */
package com.pelrobex.sagocontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedTokenTest {

    private static final String SESSION = "content://com.elbetor.gabbysdollhouse.piknik/session";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** The group's other app: another program, whose provider answers with a "token" column. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Static, so the test can change the answer after Robolectric has created the provider
         * instance.
         */
        static String token;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"token"});
            if (token != null) cursor.addRow(new Object[]{token});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The same app seen with an empty local store, as from a fresh install's first launch. */
    private Context withEmptyLocalStore() {
        // Adding a suffix to every preferences name opens separate, empty files for the same app,
        // so local lookups find nothing while this app's provider still holds its token.
        return new ContextWrapper(app) {
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(name + "_empty", mode);
            }
        };
    }

    /**
     * Returns "no match" when no cursor comes back because the URI is not served, null for an
     * empty cursor, and otherwise the token column of the first row.
     */
    private String query(String uri) {
        Cursor cursor = resolver.query(Uri.parse(uri), null, null, null, null);
        if (cursor == null) return "no match";
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("token")) : null;
        } finally {
            cursor.close();
        }
    }

    private ContentValues token(String token, String environment) {
        ContentValues values = new ContentValues();
        values.put("token", token);
        if (environment != null) values.put("environment", environment);
        return values;
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesThroughTheContentResolver() {
        // A successful insert answers with the session URI plus "/new_id".
        assertEquals(Uri.parse(SESSION + "/new_id"), resolver.insert(Uri.parse(SESSION), token("abc", "staging")));
        assertEquals("abc", query(SESSION + "?env=staging"));
        assertEquals(1, resolver.update(Uri.parse(SESSION), token("def", "staging"), null, null));
        assertEquals("def", query(SESSION + "?env=staging"));
        assertEquals(1, resolver.delete(Uri.parse(SESSION + "?env=staging"), null, null));
        assertNull(query(SESSION + "?env=staging"));
    }

    @Test
    public void providerKeysEnvironmentsEncryptsAndRefusesWhatItCannotServe() {
        resolver.insert(Uri.parse(SESSION), token("live", "prod"));
        assertEquals("live", query(SESSION));
        assertEquals("live", query(SESSION + "?env="));
        assertEquals("live", query(SESSION + "?env=PRODUCTION"));
        assertNull(query(SESSION + "?env=staging"));

        // The raw value under "SharedToken" in "TokenPrefs" differs from "live" even after
        // trimming, which shows the token is not stored as it was given.
        String stored = app.getSharedPreferences("TokenPrefs", Context.MODE_PRIVATE).getString("SharedToken", null);
        assertNotEquals("live", stored.trim());

        // Values without a token are refused: insert returns null and update changes 0 rows.
        assertNull(resolver.insert(Uri.parse(SESSION), new ContentValues()));
        assertEquals(0, resolver.update(Uri.parse(SESSION), new ContentValues(), null, null));
        // Only the /session path is served: a query on another path returns no cursor and an
        // insert there returns null.
        assertEquals("no match", query("content://com.elbetor.gabbysdollhouse.piknik/other"));
        assertNull(resolver.insert(Uri.parse("content://com.elbetor.gabbysdollhouse.piknik/other"), token("x", null)));
    }

    @Test
    public void resolverInsertsFetchesUpdatesAndDeletes() {
        SharedTokenContentResolver tokens = new SharedTokenContentResolver(app);
        tokens.insertToken("abc", "dev");
        assertEquals("abc", tokens.fetchToken("dev"));
        assertEquals("abc", query(SESSION + "?env=dev"));
        tokens.updateToken("def", "dev");
        assertEquals("def", tokens.fetchToken("dev"));
        tokens.deleteToken("dev");
        assertNull(tokens.fetchToken("dev"));
        assertNull(query(SESSION + "?env=dev"));
    }

    @Test
    public void resolverFallsBackToThisAppsProviderThenTheGroupAndCaches() {
        resolver.insert(Uri.parse(SESSION), token("own", null));
        Context fresh = withEmptyLocalStore();
        // The fresh context's local store is empty, so this token comes from this app's provider;
        // the next line shows it was then written into that empty store.
        assertEquals("own", new SharedTokenContentResolver(fresh).fetchToken(null));
        assertEquals("own", new SharedTokenLocalStorage(fresh).getToken(null));

        // "qa" was never stored in this app, so after this registration the resolver gets "group"
        // from the other app's provider.
        Robolectric.setupContentProvider(OtherAppProvider.class, "com.pelrobex.app.piknik");
        OtherAppProvider.token = "group";
        SharedTokenContentResolver tokens = new SharedTokenContentResolver(app);
        assertEquals("group", tokens.fetchToken("qa"));
        OtherAppProvider.token = null;
        // The other provider is empty now, yet local storage still yields "group", so the first
        // fetch cached it.
        assertEquals("group", new SharedTokenLocalStorage(app).getToken("qa"));
        // An environment that no source holds gives null.
        assertNull(tokens.fetchToken("other"));

        // Empty and null tokens are ignored by both insert and update, so nothing is ever stored
        // for "empty".
        tokens.insertToken("", "empty");
        tokens.insertToken(null, "empty");
        tokens.updateToken("", "empty");
        assertNull(tokens.fetchToken("empty"));
    }
}
