package com.pelrobex.sagoguestpass;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Helper class for retrieving Google Play Install Referrer data.
 *
 * Usage:
 *   InstallReferrerHelper helper = new InstallReferrerHelper(context);
 *   helper.fetchInstallReferrer(new InstallReferrerHelper.InstallReferrerListener() {
 *       @Override
 *       public void onInstallReferrerReceived(String referrerUrl, long clickTime, long installTime, boolean isInstantExperienceLaunched) {
 *           // Handle the referrer URL
 *       }
 *       @Override
 *       public void onInstallReferrerError(String error) {
 *           // Handle error (e.g., no referrer, connection failed)
 *       }
 *   });
 */
public class InstallReferrerHelper {
    private static final String TAG = "InstallReferrerHelper";

    private Context context;
    private InstallReferrerClient referrerClient;
    private InstallReferrerListener listener;

    /**
     * Listener interface for install referrer callbacks.
     */
    public interface InstallReferrerListener {
        /**
         * Called when install referrer data is successfully retrieved.
         *
         * @param referrerUrl The full referrer URL string (e.g., "utm_source=google&utm_medium=organic")
         * @param referrerClickTimestamp The timestamp when the referrer link was clicked (seconds since epoch)
         * @param installBeginTimestamp The timestamp when the install began (seconds since epoch)
         * @param isInstantExperienceLaunched Whether the Google Play Instant experience was launched
         */
        void onInstallReferrerReceived(String referrerUrl, long referrerClickTimestamp, long installBeginTimestamp, boolean isInstantExperienceLaunched);

        /**
         * Called when there's an error retrieving the install referrer.
         *
         * @param errorMessage Description of the error
         */
        void onInstallReferrerError(String errorMessage);
    }

    /**
     * Creates a new InstallReferrerHelper.
     *
     * @param context Application or Activity context
     */
    public InstallReferrerHelper(Context context) {
        // Keeps the application context rather than the one passed in, so the helper never holds
        // on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Fetches the install referrer data from Google Play.
     *
     * @param listener Callback to receive the result
     */
    public void fetchInstallReferrer(final InstallReferrerListener listener) {
        // The listener is replaced before the in-progress check, so a second call during an open
        // connection redirects the pending result to the new listener.
        this.listener = listener;

        // A non-null client means a connection is open; cleanup() or a disconnect clears it, and
        // only then can another fetch start.
        if (referrerClient != null) {
            Log.w(TAG, "Install referrer client already initialized");
            return;
        }

        referrerClient = InstallReferrerClient.newBuilder(context).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Every outcome ends with the connection closed: non-OK codes report an error and
                // call cleanup(), and the OK path closes it in retrieveReferrerDetails().
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        Log.d(TAG, "Install Referrer connection established");
                        retrieveReferrerDetails();
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.w(TAG, "Install Referrer API not supported");
                        if (InstallReferrerHelper.this.listener != null) {
                            InstallReferrerHelper.this.listener.onInstallReferrerError(
                                    "Install Referrer API not supported on this device");
                        }
                        cleanup();
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.w(TAG, "Install Referrer service unavailable");
                        if (InstallReferrerHelper.this.listener != null) {
                            InstallReferrerHelper.this.listener.onInstallReferrerError(
                                    "Install Referrer service unavailable");
                        }
                        cleanup();
                        break;

                    default:
                        Log.w(TAG, "Install Referrer connection failed with code: " + responseCode);
                        if (InstallReferrerHelper.this.listener != null) {
                            InstallReferrerHelper.this.listener.onInstallReferrerError(
                                    "Install Referrer connection failed: " + responseCode);
                        }
                        cleanup();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "Install Referrer service disconnected");
                // Dropping the reference lets the next fetchInstallReferrer() build a fresh client
                // instead of returning early.
                referrerClient = null;
            }
        });
    }

    /**
     * Retrieves the referrer details after successful connection.
     */
    private void retrieveReferrerDetails() {
        // Exactly one listener callback fires here. Both timestamps are in seconds, not
        // milliseconds.
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();

            String referrerUrl = response.getInstallReferrer();
            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long installBeginTime = response.getInstallBeginTimestampSeconds();
            boolean isInstantExperienceLaunched = response.getGooglePlayInstantParam();

            Log.d(TAG, "Install Referrer URL: " + referrerUrl);
            Log.d(TAG, "Referrer Click Time: " + referrerClickTime);
            Log.d(TAG, "Install Begin Time: " + installBeginTime);
            Log.d(TAG, "Instant Experience Launched: " + isInstantExperienceLaunched);

            if (listener != null) {
                listener.onInstallReferrerReceived(referrerUrl, referrerClickTime, installBeginTime,isInstantExperienceLaunched);
            }

        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException getting install referrer", e);
            if (listener != null) {
                listener.onInstallReferrerError("RemoteException: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception getting install referrer", e);
            if (listener != null) {
                listener.onInstallReferrerError("Exception: " + e.getMessage());
            }
        } finally {
            // Runs after the listener has returned, on success and on either exception, so
            // callbacks still see an open client.
            cleanup();
        }
    }

    /**
     * Interface for receiving a simple boolean result about install referrer availability.
     */
    public interface HasReferrerListener {
        /**
         * Called with the result of hasInstallReferrer check.
         *
         * @param hasReferrer True if a valid install referrer exists, false otherwise
         * @param referrerUrl The referrer URL string, or null if not available
         */
        void onResult(boolean hasReferrer, String referrerUrl);
    }

    /**
     * Checks if the app was installed via a referral link with install referrer data.
     *
     * @param listener Callback to receive the boolean result
     */
    public void hasInstallReferrer(final HasReferrerListener listener) {
        // This goes through fetchInstallReferrer(), so it replaces any listener from an earlier
        // fetch. Every error, of any kind, is reported as (false, null).
        final HasReferrerListener callback = listener;
        fetchInstallReferrer(new InstallReferrerListener() {
            @Override
            public void onInstallReferrerReceived(String referrerUrl, long referrerClickTimestamp, long installBeginTimestamp, boolean instantExperienceLaunched) {
                boolean hasReferrer = isValidReferrer(referrerUrl);
                if (callback != null) {
                    callback.onResult(hasReferrer, referrerUrl);
                }
            }

            @Override
            public void onInstallReferrerError(String errorMessage) {
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        });
    }

    /**
     * Checks if the referrer URL is a valid install referrer (not empty/default).
     *
     * @param referrerUrl The referrer URL to check
     * @return true if it's a valid referral, false otherwise
     */
    private boolean isValidReferrer(String referrerUrl) {
        // Null, empty and "not set" style values all count as no referral, even though the API
        // returned successfully.
        if (referrerUrl == null || referrerUrl.isEmpty()) {
            return false;
        }

        // Normalize the string for comparison
        String normalized = referrerUrl.toLowerCase().trim();

        // "not%20set", "not set", or similar default values indicate no referrer
        // Check for both encoded and non-encoded versions
        if (normalized.contains("not%20set") ||
            normalized.contains("not set")) {
            return false;
        }

        // Check if the entire string is empty or just whitespace/encoded-spaces
        if (normalized.matches("^[\\s%20]*$")) {
            return false;
        }

        return true;
    }

    /**
     * Cleans up the referrer client connection.
     */
    private void cleanup() {
        // Ends the connection and clears the client. A second call does nothing.
        if (referrerClient != null) {
            referrerClient.endConnection();
            referrerClient = null;
        }
    }

    /**
     * Disconnects the referrer client and drops the listener.
     */
    public void dispose() {
        // After dispose, a callback still in flight finds no listener and reports nothing. A new
        // fetch may be started.
        cleanup();
        listener = null;
    }
}
