/*
 * Drives the app end to end under Robolectric: the launcher screen and the VPN consent round trip,
 * the quick settings tile, the expiry reminder alarm, and unwrapping of incy links. The first
 * three tests begin with Host.app(), which starts the local servers and resets the service's
 * static status. Services start only through Host.run, which replays the next intent the app asked
 * Android to start, just as the system would. The After method hands any service left in the field
 * to Host.stop, so its tunnel worker has finished before the next test runs.
 */
package cc.evvator.vpn;

import static cc.evvator.vpn.Host.await;
import static cc.evvator.vpn.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.quicksettings.Tile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The VPN service a test started, or null if it started none; stop() reads it after every
     * test.
     */
    private ServiceController<EvvatorVpnService> service;

    @After
    public void stop() throws Exception {
        // Host.stop returns at once on null, so tests that never ran the service pass straight
        // through.
        Host.stop(service);
    }

    @Test
    public void launcherStartsMainScreenAndConnectsAfterConsent() throws Exception {
        Application app = Host.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(Host.shows(screen, "Отключено"));

        click(screen, "Подключить");
        // The first press asks for VPN consent; the started-for-result intent is kept so the
        // consent result can be fed back to the screen.
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A null prepare result makes VpnService.prepare report consent as already given, so later
        // presses skip the consent screen.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        // Consent alone is not enough: with no subscription stored, the screen asks for one and
        // queues no service.
        assertTrue(Host.shows(screen, "Сначала добавь подписку"));
        Profiles.importLink(app, Host.LINK, status -> {});
        click(screen, "Подключить");
        // Builds a fresh service from the intent the second press queued, as Android would on a
        // first start.
        service = Host.run(null);
        // connectedAt is a static the service sets; a value above zero means the tunnel is up.
        await(() -> EvvatorVpnService.connectedAt > 0 && Host.shows(screen, "Подключено"));

        click(screen, "Отключить");
        // Disconnecting sends a STOP intent to the running service rather than stopping it;
        // Host.run(service) then delivers that intent to the same instance.
        assertEquals(EvvatorVpnService.STOP, shadowOf(app).peekNextStartedService().getAction());
        Host.run(service);
        await(() -> EvvatorVpnService.connectedAt == 0 && Host.shows(screen, "Отключено"));
    }

    @Test
    public void tileClickToggles() throws Exception {
        Application app = Host.app();
        ServiceController<EvvatorTileService> tile = Robolectric.buildService(EvvatorTileService.class).create();
        tile.get().onClick();
        // With no subscription stored, the tile opens the main screen instead of starting the VPN.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Profiles.importLink(app, Host.LINK, status -> {});
        ShadowVpnService.setPrepareResult(null);
        tile.get().onClick();
        assertEquals(EvvatorVpnService.START, shadowOf(app).getNextStartedService().getAction());
        // Setting connectedAt by hand makes the tile see a connected VPN without running one;
        // onStartListening then refreshes the tile state from it.
        EvvatorVpnService.connectedAt = 1;
        tile.get().onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.get().getQsTile().getState());
        tile.get().onClick();
        assertEquals(EvvatorVpnService.STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void reminderFiresADayBeforeExpiry() throws Exception {
        Application app = Host.app();
        // Expiry is in seconds and two days ahead, so the day-before trigger still lies one day in
        // the future.
        long expiry = System.currentTimeMillis() / 1000 + 2 * 86400;
        Host.store(app, new JSONObject().put("details", new JSONObject().put("expiresAt", expiry)));

        RenewalReminder.schedule(app);
        var alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Seconds become milliseconds and one day is taken off; for example, expiry 200000 gives
        // 200,000,000 − 86,400,000 = 113,600,000 ms.
        assertEquals(expiry * 1000 - 86_400_000L, alarm.getTriggerAtMs());
        // Firing the alarm's PendingIntent must post exactly one notification.
        alarm.operation.send();
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() == 1);

        Profiles.importLink(app, Host.LINK, status -> {});
        // Deleting the subscription on a fresh main screen must also cancel the reminder, leaving
        // no alarm scheduled.
        click(Robolectric.buildActivity(MainActivity.class).setup().get(), "Удалить");
        assertEquals(null, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void incyLinksOpenAndDamagedOnesFail() throws Exception {
        // The scheme is matched regardless of case, since the second link is written in upper
        // case.
        assertEquals("https://sub.example.com/test-vector", IncyLink.unwrap("incy://crypt1/AAECAwQFBgcICQoLNyIQL3rDwRZqnyoD8pGKSLXP6o8NdSXQVSSALNbbUyIr__tWGFUexdIfKvvmDnuDGbmBvuppfNef6aKNZUwOm4c-Sg"));
        assertEquals("https://sub.example.org/abc123token", IncyLink.unwrap("INCY://crypt1/AAECAwQFBgcICQoLNyILfyzDvkxjhi4f5IvzN4iYpIMdfyifH2qNdsHETTdwtftXVw0e3scdKLWvAmLTRKed-C2RO_JfY6e8GS2M9raAy5XQkNv80e1qwRWaJKPIE0Nncw"));
        // The import form is not taken as an incy link by IncyLink.
        assertFalse(IncyLink.matches("incy://import/https://sub.example.com/x"));
        // This link differs from the first by a single character, and unwrap must refuse it with
        // an exception instead of returning a URL.
        assertThrows(Exception.class, () -> IncyLink.unwrap("incy://crypt1/AAECAwQFBgcICQoLNyIRL3rDwRZqnyoD8pGKSLXP6o8NdSXQVSSALNbbUyIr__tWGFUexdIfKvvmDnuDGbmBvuppfNef6aKNZUwOm4c-Sg"));
    }
}
