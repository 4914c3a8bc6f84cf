/*
 * Stand-in for the Play Store's install referrer service, the host's part that Robolectric lacks.
 * It answers, for the package named in a request, the referrer recorded for that install, and
 * nothing for a package with no recorded install.
 */
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.HashMap;
import java.util.Map;

public class PlayStoreReferrerService extends IGetInstallReferrerService.Stub {

    /** The Play Store's referrer service, as the installreferrer library binds it. */
    public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private final Map<String, Bundle> installs = new HashMap<>();

    /** Records the referral that the install of a package came through. */
    public void recordInstall(String packageName, String referrer, long clickSeconds, long installBeginSeconds, boolean instant) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putBoolean("google_play_instant", instant);
        installs.put(packageName, details);
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = installs.get(request.getString("package_name"));
        return details != null ? new Bundle(details) : new Bundle();
    }

    /** Installs the Play Store on Robolectric's device with this service, as the host has it. */
    public static PlayStoreReferrerService install(Application application) {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = COMPONENT.getPackageName();
        serviceInfo.name = COMPONENT.getClassName();
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = COMPONENT.getPackageName();
        playStore.versionCode = 80837300;
        playStore.services = new ServiceInfo[]{serviceInfo};
        shadowOf(application.getPackageManager()).installPackage(playStore);

        PlayStoreReferrerService service = new PlayStoreReferrerService();
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, service);
        return service;
    }
}
