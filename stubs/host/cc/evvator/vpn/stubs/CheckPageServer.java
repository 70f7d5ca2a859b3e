/*
 * Stand-in for the exit check page at check.vpn.example: GET / answers a page whose result card
 * names the address the request came from, as the real page names the VPN exit.
 */
package cc.evvator.vpn.stubs;

import java.nio.charset.StandardCharsets;

public final class CheckPageServer {
    private static boolean started;

    private CheckPageServer() {}

    public static synchronized void start() throws Exception {
        if (started) return;
        StubHttps.start("check.vpn.example", exchange -> {
            if (!"/".equals(exchange.getRequestURI().getPath())) {
                StubHttps.answer(exchange, 404, null, new byte[0]);
                return;
            }
            String page = "<html><body><div class=\"result\">Подключено через "
                    + exchange.getRemoteAddress().getAddress().getHostAddress() + "</div></body></html>";
            StubHttps.answer(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        started = true;
    }
}
