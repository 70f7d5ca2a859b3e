/*
 * At BOOT_COMPLETED sets the renewal reminder again (Android clears alarms at a reboot), then, when
 * "televisionBoot" is on, hands it to the service as its BOOT action. The service waits for a
 * network and connects.
 */
package cc.evvator.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        RenewalReminder.schedule(context);
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("televisionBoot", false)) return;
        Intent boot = new Intent(context, EvvatorVpnService.class).setAction(EvvatorVpnService.BOOT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(boot);
        else context.startService(boot);
    }
}
