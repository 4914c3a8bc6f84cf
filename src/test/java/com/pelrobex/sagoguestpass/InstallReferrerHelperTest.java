/*
 * Checks the referrer helper against a referrer service that the test installs and fills with one
 * recorded install. Each fetch opens its own connection and reports to the listener once the main
 * looper runs. hasInstallReferrer answers whether the recorded referrer counts as a real referral.
 * Connection failures reach the listener as error strings during the call, and dispose before
 * delivery silences the listener.
 */
package com.pelrobex.sagoguestpass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playstore.PlayStoreReferrerService;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final InstallReferrerHelper helper = new InstallReferrerHelper(app);
    private final List<String> heard = new ArrayList<>();

    private final InstallReferrerHelper.InstallReferrerListener listener = new InstallReferrerHelper.InstallReferrerListener() {
        @Override
        public void onInstallReferrerReceived(String url, long click, long installBegin, boolean instant) {
            heard.add(url + " " + click + " " + installBegin + " " + instant);
        }

        @Override
        public void onInstallReferrerError(String errorMessage) {
            heard.add(errorMessage);
        }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles right after the check so its answer is recorded before the next recordInstall replaces
     * the record.
     */
    private void hasReferrer() {
        helper.hasInstallReferrer((hasReferrer, url) -> heard.add(hasReferrer + " " + url));
        idle();
    }

    @Test
    public void fetchesTheRecordedReferrerOnceAConnection() {
        PlayStoreReferrerService.install(app)
                .recordInstall(app.getPackageName(), "utm_source=newsletter", 1700000000L, 1700000100L, true);
        helper.fetchInstallReferrer(listener);
        idle();
        assertEquals(List.of("utm_source=newsletter 1700000000 1700000100 true"), heard);
        // A second fetch opens a new connection and delivers the same values again, so the helper
        // keeps answering after the first result.
        helper.fetchInstallReferrer(listener);
        idle();
        assertEquals(2, heard.size());
        assertEquals(heard.get(0), heard.get(1));
    }

    @Test
    public void onlyARealReferralCountsAsOne() {
        PlayStoreReferrerService playStore = PlayStoreReferrerService.install(app);
        playStore.recordInstall(app.getPackageName(), "utm_source=newsletter&utm_medium=email", 1, 2, false);
        hasReferrer();
        // A referrer whose fields are all "(not%20set)" does not count, and neither does an empty
        // string, which is reported with an empty URL.
        playStore.recordInstall(app.getPackageName(), "utm_source=(not%20set)&utm_medium=(not%20set)", 1, 2, false);
        hasReferrer();
        playStore.recordInstall(app.getPackageName(), "", 1, 2, false);
        hasReferrer();
        assertEquals(List.of("true utm_source=newsletter&utm_medium=email", "false utm_source=(not%20set)&utm_medium=(not%20set)", "false "), heard);
    }

    @Test
    public void eachFailedConnectionIsReportedAsAnError() {
        // No service is installed yet, so the fetch reports "not supported" and the check answers
        // false with a null URL.
        helper.fetchInstallReferrer(listener);
        hasReferrer();
        PlayStoreReferrerService.install(app);
        shadowOf(app).declareComponentUnbindable(PlayStoreReferrerService.COMPONENT);
        // These failures are recorded without any idle, so they are reported during the fetch call
        // itself.
        helper.fetchInstallReferrer(listener);
        // A SecurityException while binding is reported as a failed connection with 4 appended.
        shadowOf(app).setThrowInBindService(new SecurityException());
        helper.fetchInstallReferrer(listener);
        assertEquals(List.of("Install Referrer API not supported on this device", "false null",
                "Install Referrer service unavailable", "Install Referrer connection failed: 4"), heard);
    }

    @Test
    public void disposeDropsTheListenerBeforeTheConnectionArrives() {
        PlayStoreReferrerService.install(app).recordInstall(app.getPackageName(), "utm_source=ad", 1, 2, false);
        helper.fetchInstallReferrer(listener);
        // Disposing between the fetch and the idle drops the listener, so the queued result
        // reaches no one.
        helper.dispose();
        idle();
        assertEquals(List.of(), heard);
    }
}
