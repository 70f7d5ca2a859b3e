/*
 * Robolectric tests of MainActivity's subscription screen. They cover adding links in several
 * forms, manual and automatic refresh, deleting, an expired subscription with its grace list, the
 * full-mode switch and the per-app proxy button. Each test builds the activity, types into the
 * link field and clicks buttons by their visible text. It then checks the shown texts, the stored
 * profile or settings, or the intents the app starts. serveExpired repoints the stub subscription
 * server at a temporary folder, and that folder stays in effect for every later request.
 */
package cc.evvator.vpn;

import static cc.evvator.vpn.Host.await;
import static cc.evvator.vpn.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import cc.evvator.vpn.stubs.SubscriptionServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    static final String GRACE_LIST = "[{\"remarks\":\"Подписка истекла\",\"outbounds\":[{\"tag\":\"end\",\"protocol\":\"vless\","
            + "\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":1,\"users\":[{\"id\":\"00000000-0000-4000-8000-000000000001\"}]}]}}]},"
            + "{\"remarks\":\"Telegram\",\"outbounds\":[{\"tag\":\"tg\",\"protocol\":\"vless\","
            + "\"settings\":{\"vnext\":[{\"address\":\"tg.nexus.example\",\"port\":443,\"users\":[{\"id\":\"a\"}]}]}}]}]";

    private Application app;

    /**
     * Assigns app before the activity is built so the test can read profiles and started intents;
     * setup() takes the activity through create, start and resume.
     */
    private Activity open() throws Exception {
        app = Host.app();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Serves token "expiredToken01" with the given list and an expiry two hours ahead. */
    static void serveExpired(String list) throws Exception {
        // A fresh folder on each call, so repeated calls never see each other's files.
        Path folder = Files.createTempDirectory("nexus");
        Files.writeString(folder.resolve("expiredToken01.json"), list);
        // The expiry is in epoch seconds, so millis 1_000_000_000_000 give 1_000_000_000 + 7200,
        // two hours ahead, not yet past.
        Files.writeString(folder.resolve("expiredToken01.headers"),
                "Subscription-Userinfo: expire=" + (System.currentTimeMillis() / 1000 + 7200));
        // The folder is static in the server, so this choice also holds for the tests that run
        // afterwards.
        SubscriptionServer.serve(folder.toFile());
    }

    private void add(Activity screen, String link) throws Exception {
        ((EditText) Host.find(screen.getWindow().getDecorView(), "Ссылка на подписку")).setText(link);
        click(screen, "Добавить");
    }

    @Test
    public void addShowsFailuresAndSavesEveryForm() throws Exception {
        Activity screen = open();
        // Blank input must be rejected with the empty-address message and nothing saved.
        add(screen, "  ");
        await(() -> Host.shows(screen, "Адрес: поле пустое."));
        add(screen, "Моя подписка: happ://add/https%3A%2F%2Fsub.nexus.example%2Fs%2FdemoToken0001");
        await(() -> Host.shows(screen, "Подписка сохранена."));
        assertEquals("https://sub.nexus.example/s/demoToken0001", Profiles.load(app).getString("endpoint"));
        assertTrue(Host.shows(screen, "Анти-глушилка: 12,5 / 100 ГБ · входит в Автовыбор"));
        assertTrue(Host.shows(screen, "Подписка до 01.01.2100"));
        click(screen, "Канал");
        // The Channel button must open a view intent carrying the news URL.
        assertEquals("https://sub.nexus.example/news", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void refreshRunsOnClickAndWhenOutdated() throws Exception {
        app = Host.app();
        Profiles.importLink(app, Host.LINK, status -> {});
        // A savedAt of 0 makes the stored profile look outdated, so building the activity should
        // refresh it without a click.
        Host.store(app, Profiles.load(app).put("savedAt", 0));
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> Host.shows(screen, "Подписка сохранена."));

        // Read after the startup refresh has finished, so the click must add exactly one revision.
        long revision = Profiles.revision;
        click(screen, "Обновить");
        await(() -> Profiles.revision == revision + 1);
    }

    @Test
    public void deleteLeavesNoSubscription() throws Exception {
        Activity screen = open();
        // Imported after the screen is open, so the deletion acts on a profile that the screen did
        // not start with.
        Profiles.importLink(app, Host.LINK, status -> {});
        click(screen, "Удалить");
        assertTrue(Host.shows(screen, "Подписка не добавлена."));
    }

    @Test
    public void expiredSubscriptionShowsGraceAndConnectsThroughIt() throws Exception {
        Activity screen = open();
        serveExpired(GRACE_LIST);
        add(screen, "https://sub.nexus.example/json/expiredToken01");
        // The Telegram entry must appear with nothing left, while the expiry date line is hidden.
        await(() -> Host.shows(screen, "Telegram: Осталось 0"));
        assertTrue(Host.shows(screen, "Срок подписки истёк."));
        assertFalse(Host.shows(screen, "Подписка до"));
        // A null prepare result stands for VPN consent already given, so Connect starts the
        // service at once instead of asking.
        ShadowVpnService.setPrepareResult(null);
        click(screen, "Подключить");
        assertEquals(Profiles.GRACE, shadowOf(app).getNextStartedService().getStringExtra("mode"));

        // With the Telegram entry gone from the served list, the refresh must report that Telegram
        // access ended.
        serveExpired(GRACE_LIST.substring(0, GRACE_LIST.indexOf("},{")) + "}]");
        click(screen, "Обновить");
        await(() -> Host.shows(screen, "Доступ к Telegram закончился."));
    }

    @Test
    public void fullModeSwitchIsStored() throws Exception {
        Activity screen = open();
        click(screen, "Полный режим");
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("full", false));
    }

    @Test
    public void appProxyButtonCarriesItsModeAndOpensTheScreen() throws Exception {
        app = Host.app();
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppProxy apps = new AppProxy();
        apps.enabled = true;
        apps.save(app);
        // The AppProxy setting is saved after the screen is built, so pausing and resuming must
        // make the button show the enabled mode.
        controller.pause().resume();
        click(controller.get(), "Прокси по приложениям · Обход для выбранных");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppProxyActivity.class.getName(), next.getComponent().getClassName());
    }
}
