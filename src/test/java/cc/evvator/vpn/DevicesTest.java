/*
 * Covers the features aimed at other devices: links for third-party clients, the account page,
 * passing a subscription from phone to TV through the relay, and starting the VPN at boot.
 * screen(boolean) builds the main screen with the leanback feature on or off, so the same activity
 * shows either its TV controls or its phone controls. The last two tests call the link extractor
 * and the pairing code directly. They reach the sealing pair through reflection with access checks
 * lifted.
 */
package cc.evvator.vpn;

import static cc.evvator.vpn.Host.await;
import static cc.evvator.vpn.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * The portal page address used by the extract test; the links it finds are checked against
     * this page's origin.
     */
    private static final URI PORTAL = URI.create("https://sub.nexus.example/open/demoToken0001");
    private ServiceController<EvvatorVpnService> service;

    @After
    public void stop() throws Exception {
        Host.stop(service);
    }

    private Activity screen(boolean television) throws Exception {
        Application app = Host.app();
        // Set before setup() so the activity already sees the TV feature flag when it builds its
        // views.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, television);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void otherDevicesListTheirLinks() throws Exception {
        Activity screen = screen(false);
        Profiles.importLink(screen, Host.LINK, status -> {});
        click(screen, "Ссылки для других приложений");
        // The client list loads in the background, so the test waits for one known entry to
        // appear.
        await(() -> Host.shows(screen, "Karing"));
        // Host.find searches depth first, so this presses the first open button in the list.
        click(screen, "Открыть");
        // The opened link wraps the imported subscription link in the client's scheme.
        assertEquals("happ://add/https://sub.nexus.example/sub/demoToken0001",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void accountPageOpens() throws Exception {
        Activity screen = screen(false);
        Profiles.importLink(screen, Host.LINK, status -> {});
        click(screen, "Личный кабинет");
        Intent account = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, account.getAction());
        assertEquals("https://sub.nexus.example/cabinet/demoToken0001", account.getDataString());
    }

    @Test
    public void televisionReceivesTheSubscriptionFromThePhone() throws Exception {
        Activity tv = screen(true);
        click(tv, "Получить подписку с телефона");
        await(() -> Host.shows(tv, "Отсканируй код"));
        String text = ((TextView) Host.find(tv.getWindow().getDecorView(), "Отсканируй код")).getText().toString();
        // The code is cut from the on-screen text as a fixed 78-character slice, starting at its
        // prefix.
        String code = text.substring(text.indexOf("evvator-tv:v2:"), text.indexOf("evvator-tv:v2:") + 78);
        // send delivers the link through the relay under that code; true means the TV acknowledged
        // the import.
        assertTrue(TvPairing.send(code, Host.LINK));
        await(() -> Host.shows(tv, "Подписка получена с телефона."));
        // The received /sub/ link is stored in its /json/ endpoint form.
        assertEquals("https://sub.nexus.example/json/demoToken0001", Profiles.load(tv).getString("endpoint"));
    }

    @Test
    public void phoneRefusesAMalformedCode() throws Exception {
        Activity phone = screen(false);
        click(phone, "Отправить подписку на TV");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("evvator-tv:v2:ABC");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The phone refuses the code itself and shows the message instead of contacting the relay.
        assertTrue(Host.shows(phone, "Код TV не распознан."));
    }

    @Test
    public void bootConnectsOnlyWithTheSetting() throws Exception {
        Activity tv = screen(true);
        long expiry = System.currentTimeMillis() / 1000 + 2 * 86400;
        Host.store(tv, new JSONObject().put("details", new JSONObject().put("expiresAt", expiry)));
        // With the boot setting off, the broadcast only reschedules the expiry reminder and starts
        // no service.
        tv.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(tv.getApplication()).peekNextStartedService());
        assertEquals(expiry * 1000 - 86_400_000L,
                shadowOf(tv.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());

        Profiles.importLink(tv, Host.LINK, status -> {});
        ShadowVpnService.setPrepareResult(null);
        // A boot start also needs consent and a subscription, so the test supplies both before
        // turning the setting on.
        Host.online();
        click(tv, "Запускать VPN при включении TV");
        // Calling onReceive directly runs the receiver synchronously, so the started intent can be
        // checked straight away.
        new BootReceiver().onReceive(tv, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(EvvatorVpnService.BOOT, shadowOf(tv.getApplication()).peekNextStartedService().getAction());
        // Runs the BOOT intent in a new service and waits for the tunnel to come up.
        service = Host.run(null);
        await(() -> EvvatorVpnService.connectedAt > 0);
    }

    @Test
    public void extractKeepsOnlyLinksToThePortalsOrigin() throws Exception {
        String crypt = "incy://crypt1/AAECAwQFBgcICQoLNyIQL3rDwRZqnyoD8pGKSLXP6o8NdSXQVSSALNbbUyIr__tWGFUexdIfKvvmDnuDGbmBvuppfNef6aKNZUwOm4c-Sg";
        Map<String, DeviceLinks> links = DeviceLinks.extract(
                "<a href=\"happ://add/https://evil.example/sub/x\"></a><a href=\"happ://crypt5/QUJD\"></a>"
                + "<a href=\"" + crypt + "\"></a>"
                + "<a href=\"karing://install-config?url=https%3A%2F%2Fsub.nexus.example%2Fsub%2Fx\"></a>",
                PORTAL);
        // The happ add link points to another host and is dropped, so the encrypted happ link
        // becomes that scheme's entry.
        assertEquals("happ://crypt5/QUJD", links.get("Happ").open);
        // Neither the incy entry nor the karing entry for this URL is kept against this portal.
        assertFalse(links.containsKey("INCY") || links.containsKey("Karing"));
        // The same crypt1 link is kept once the portal is on sub.example.com, which is the host it
        // unwraps to in AppTest.
        assertTrue(DeviceLinks.extract("<a href=\"" + crypt + "\">", URI.create("https://sub.example.com/open/t")).containsKey("INCY"));
        // The url parameter is percent-decoded, and the encoded ampersand together with everything
        // after it is dropped, giving the share address.
        assertEquals("https://sub.nexus.example/sub-plain/karing-x", DeviceLinks.extract(
                "<a href=\"karing://install-config?url=https%3A%2F%2Fsub.nexus.example%2Fsub-plain%2Fkaring-x&amp;n=1\">",
                PORTAL).get("Karing").share);
    }

    @Test
    public void pairingAcknowledgesAFailedImportAndRefusesTheWrongKind() throws Exception {
        Host.app();
        // prepare must succeed before receive; receive then blocks on its own thread while send
        // runs on the test thread.
        TvPairing pairing = new TvPairing();
        assertTrue(pairing.prepare());
        Thread receiver = new Thread(() -> pairing.receive(link -> {
            // The import callback throws, so the TV acknowledges a failure and send returns false.
            throw new IllegalStateException();
        }));
        receiver.start();
        assertFalse(TvPairing.send(pairing.qr(), Host.LINK));
        // Joining makes sure receive has returned before the sealing checks run.
        receiver.join();

        Method seal = TvPairing.class.getDeclaredMethod("seal", byte[].class, byte.class, byte[].class);
        Method unseal = TvPairing.class.getDeclaredMethod("unseal", byte[].class, byte.class, byte[].class);
        seal.setAccessible(true);
        unseal.setAccessible(true);
        // Any fixed key serves here; what matters is that a message sealed with kind byte 2 is
        // refused when unsealed as kind 1.
        byte[] key = new byte[32];
        Object ack = seal.invoke(null, key, (byte) 2, new byte[] {1});
        assertThrows(Exception.class, () -> unseal.invoke(null, key, (byte) 1, ack));
    }
}
