/*
 * Checks the exit probe, the latency measurement and the diagnostics report against the local
 * servers that Host.app() starts, and tests the parsers behind them directly. Tests that connect
 * keep the service in a field, so the After method can destroy it and wait for its worker. The
 * other tests read or set EvvatorVpnService's static fields directly.
 */
package cc.evvator.vpn;

import static cc.evvator.vpn.Host.await;
import static cc.evvator.vpn.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {
    private ServiceController<EvvatorVpnService> service;

    @After
    public void stop() throws Exception {
        Host.stop(service);
    }

    @Test
    public void checkOnDemandRefreshesTheExit() throws Exception {
        service = Host.connect();
        // Connecting runs one exit check on its own; clearing exitStatus afterwards means the next
        // wait can only pass on a check the button started.
        await(() -> EvvatorVpnService.exitStatus.startsWith("Выход проверки: "));
        EvvatorVpnService.exitStatus = "";
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(screen, "Проверить выход VPN");
        // The button queues an intent for the running service, and Host.run delivers it to that
        // same instance.
        Host.run(service);
        // pingMillis starts at -1 from Host.app(), so a value of zero or more means a latency was
        // recorded.
        await(() -> EvvatorVpnService.exitStatus.startsWith("Выход проверки: ") && EvvatorVpnService.pingMillis >= 0
                && Host.shows(screen, "Выход проверки: "));
    }

    @Test
    public void latencyIsMeasuredWhileDisconnected() throws Exception {
        Profiles.importLink(Host.app(), Host.LINK, status -> {});
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only a subscription is imported and no service is run, so the measurement happens
        // outside the tunnel.
        click(screen, "Задержка без VPN");
        // Waits for a number followed by the millisecond unit and a line break, meaning a
        // measurement was written.
        await(() -> Host.shows(screen, " мс\n"));
        assertTrue(Host.shows(screen, "\nЗадержка: "));
    }

    @Test
    public void diagnosticsReportEachCheck() throws Exception {
        service = Host.connect();
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(screen, "Диагностика подключения");
        // Every check starts as unchecked and is filled in by background work.
        assertTrue(Host.shows(screen, "Туннель: Не проверено"));
        await(() -> !Host.shows(screen, "Туннель: Не проверено"));
        click(screen, "Скопировать отчёт");
        String report = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The report is passed as the failure message so a mismatch shows the whole text; each
        // healthy section ends with an empty code in brackets.
        assertTrue(report, report.contains("Подписка:  []\nТуннель:  []"));

        // An endpoint token the subscription server does not know makes the subscription check end
        // with the 404 code.
        Host.store(app, new JSONObject().put("endpoint", "https://sub.nexus.example/json/unknownToken1"));
        assertTrue(ConnectionDiagnostics.subscription(app).report().endsWith("[NEXUS_HTTP_404]"));
    }

    @Test
    public void exitPageParsing() throws Exception {
        // A minimal 200 response head followed by the opening of the result div; each case appends
        // the div's text.
        String ok = "HTTP/1.1 200 OK\r\n\r\n<div class=\"result\">";
        assertEquals("Выход проверки: Анти-глушилка", ExitCheck.parse(ok + "Подключено через Анти-глушилку</div>"));
        assertTrue(ExitCheck.parse(ok + "Общий выход</div>").startsWith("Общий выход: "));
        assertEquals("Выход проверки не определён", ExitCheck.parse(ok + "Нет VPN</div>"));
        // A non-200 status fails with IOException even when the body that follows holds a valid
        // result.
        assertThrows(IOException.class, () -> ExitCheck.parse("HTTP/1.1 502 Bad Gateway\r\n\r\n" + ok + "</div>"));
        // With the class renamed, no result element is found, and parse must throw instead of
        // reporting an undetermined exit.
        assertThrows(IOException.class, () -> ExitCheck.parse(ok.replace("result", "card") + "</div>"));
    }

    @Test
    public void tunnelDiagnosisFollowsTheServiceState() throws Exception {
        Host.app();
        // Each step adds a flag: with connectedAt set but no tunnel the report changes, and once
        // busy is set its text wins over the connected one.
        assertTrue(ConnectionDiagnostics.tunnel().text().contains("VPN выключен"));
        EvvatorVpnService.connectedAt = 1;
        assertTrue(ConnectionDiagnostics.tunnel().text().contains("туннель не запущен"));
        EvvatorVpnService.busy = true;
        assertTrue(ConnectionDiagnostics.tunnel().text().contains("VPN меняет состояние"));
    }
}
