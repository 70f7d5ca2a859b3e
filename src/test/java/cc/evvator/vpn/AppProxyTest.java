/*
 * Robolectric tests for the per-app proxy screen, its saved settings and the service start paths,
 * driven through the shared Host helpers and shadow stubs. The routing test connects a service,
 * installs packages, ticks them on AppProxyActivity and reads back the VpnService.Builder
 * configuration that the rebuilt tunnel used. Other tests export and import settings through
 * picker results, start the service with and without the always-on flag, read the update APK
 * through its content provider, and feed AppProxy.decode input it must refuse. The @After method
 * resets the static always-on flag and hands any started service to Host.stop.
 */
package cc.evvator.vpn;

import static cc.evvator.vpn.Host.await;
import static cc.evvator.vpn.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.provider.OpenableColumns;

import cc.evvator.vpn.stubs.ShadowAlwaysOnVpnService;
import cc.evvator.vpn.stubs.ShadowVpnBuilder;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppProxyTest {
    private ServiceController<EvvatorVpnService> service;

    @After
    public void stop() throws Exception {
        // The shadow's flag is static and would carry into later tests without this reset.
        ShadowAlwaysOnVpnService.alwaysOn = false;
        Host.stop(service);
    }

    /**
     * Registers a package with Robolectric's package manager; nonLocalizedLabel is the label the
     * screen lists and the test clicks.
     */
    private static void install(Application app, String id, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = id;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * mConfig is a private field of VpnService.Builder, read by reflection from the last builder
     * the shadow recorded as established.
     */
    private static VpnConfig applied() throws Exception {
        Field config = VpnService.Builder.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        return (VpnConfig) config.get(ShadowVpnBuilder.established);
    }

    private void reconnect(Activity screen, VpnService.Builder before) throws Exception {
        click(screen, "Переподключить");
        Host.run(service);
        // Waits for a different builder as well as a connection, because connectedAt can still be
        // positive from before the reconnect.
        await(() -> ShadowVpnBuilder.established != before && EvvatorVpnService.connectedAt > 0);
    }

    @Test
    public void tickedAppsBypassOrAloneUseTheRebuiltInterface() throws Exception {
        service = Host.connect();
        Application app = (Application) service.get().getApplicationContext();
        install(app, "com.example.one", "Один");
        install(app, "com.example.two", "Два");
        Activity screen = Robolectric.buildActivity(AppProxyActivity.class).setup().get();
        click(screen, "Включить прокси");
        click(screen, "Только через туннель");
        click(screen, "Переподключить");
        // Only-through-tunnel mode with nothing ticked is refused with this toast.
        assertEquals("Выбери хотя бы одно установленное приложение", ShadowToast.getTextOfLatestToast());

        click(screen, "Обход");
        click(screen, "Один");
        click(screen, "Два");
        reconnect(screen, ShadowVpnBuilder.established);
        // In bypass mode the app's own package leads the disallowed list, followed by the ticked
        // packages.
        assertEquals(List.of("cc.evvator.vpn", "com.example.one", "com.example.two"), applied().disallowedApplications);
        click(screen, "Только через туннель");
        reconnect(screen, ShadowVpnBuilder.established);
        // In only mode the ticked packages form the allowed list and the app's own package is not
        // added.
        assertEquals(List.of("com.example.one", "com.example.two"), applied().allowedApplications);
    }

    @Test
    public void exportThenImportThroughThePicker() throws Exception {
        Application app = Host.app();
        install(app, "com.example.one", "Один");
        Activity screen = Robolectric.buildActivity(AppProxyActivity.class).setup().get();
        click(screen, "Один");
        File file = File.createTempFile("apps", ".json");
        click(screen, "Экспорт");
        // receiveResult delivers the chosen file's URI directly to the activity, as the document
        // picker would.
        Intent export = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        shadowOf(screen).receiveResult(export, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Unticking the package after export lets the following import show that the saved list
        // was restored from the file.
        click(screen, "Один");
        click(screen, "Импорт");
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("[com.example.one]", AppProxy.load(app).packages.toString());

        // This file is refused with a toast, and the list from the previous import stays
        // unchanged.
        Files.writeString(file.toPath(), "{\"version\":2,\"enabled\":true,\"mode\":\"only\",\"packages\":[]}");
        click(screen, "Импорт");
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("Файл настроек EVVATOR не распознан", ShadowToast.getTextOfLatestToast());
        assertEquals("[com.example.one]", AppProxy.load(app).packages.toString());
    }

    @Test
    public void alwaysOnStartConnectsAndAPlainStartStops() throws Exception {
        Application app = Host.app();
        // Started with no action and no saved subscription, the service stops itself.
        service = Robolectric.buildService(EvvatorVpnService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        Profiles.importLink(app, Host.LINK, status -> {});
        Host.online();
        ShadowAlwaysOnVpnService.alwaysOn = true;
        // The SERVICE_INTERFACE intent with the always-on flag set is how the system starts an
        // always-on VPN, and here it connects.
        service = Robolectric.buildService(EvvatorVpnService.class, new Intent(VpnService.SERVICE_INTERFACE))
                .create().startCommand(0, 1);
        await(() -> EvvatorVpnService.connectedAt > 0);
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.shows(screen, "Подключено · постоянная VPN Android"));
    }

    @Test
    public void updateProviderServesTheFileReadOnly() throws Exception {
        Application app = Host.app();
        File apk = UpdateApkProvider.file(app);
        apk.getParentFile().mkdirs();
        // Three known bytes let the test check the size column, the full stream read and that
        // opening for writing is refused.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = app.getContentResolver();
        Uri uri = UpdateApkProvider.uri(app);
        assertEquals(UpdateApkProvider.MIME, resolver.getType(uri));
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("EVVATOR-update.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(3, resolver.openInputStream(uri).readAllBytes().length);
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
    }

    @Test
    public void decodeRefusesWhatIsNotAChoice() throws Exception {
        String head = "{\"version\":1,\"enabled\":true,\"mode\":";
        // Duplicate package names collapse to one entry.
        assertEquals("[a.b_c]", AppProxy.decode(head + "\"only\",\"packages\":[\"a.b_c\",\"a.b_c\"]}").packages.toString());
        // Each refused input breaks one rule: an unknown mode, a name starting with a digit, a
        // 221-character name, 2049 entries, and 262144 characters of padding.
        for (String refused : new String[]{
                head + "\"all\",\"packages\":[]}",
                head + "\"bypass\",\"packages\":[\"1a\"]}",
                head + "\"bypass\",\"packages\":[\"a" + "b".repeat(220) + "\"]}",
                head + "\"bypass\",\"packages\":[" + "\"a\",".repeat(2048) + "\"a\"]}",
                head + "\"bypass\",\"packages\":[],\"pad\":\"" + " ".repeat(256 * 1024) + "\"}"}) {
            assertThrows(Exception.class, () -> AppProxy.decode(refused));
        }
    }
}
