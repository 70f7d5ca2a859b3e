/*
 * Stand-in for Android's always-on VPN switch: a Robolectric shadow of VpnService that answers
 * isAlwaysOn() from a setting (the system property evvator.alwaysOn, or the field), false by
 * default. Everything else stays with Robolectric's own VpnService shadow.
 */
package cc.evvator.vpn.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowAlwaysOnVpnService extends ShadowVpnService {
    public static volatile boolean alwaysOn = Boolean.getBoolean("evvator.alwaysOn");

    @Implementation
    protected boolean isAlwaysOn() {
        return alwaysOn;
    }
}
