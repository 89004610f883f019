// Robolectric shadow standing in for VpnService.Builder's check of an app, which asks a system
// service that Robolectric lacks: it asks the PackageManager, which throws for a missing app.
package com.daltanix.lightyearapp;

import android.content.pm.PackageManager;
import android.net.VpnService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }
}
