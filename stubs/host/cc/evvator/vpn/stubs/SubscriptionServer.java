/*
 * Stand-in for the provider's subscription server ("Nexus") at sub.nexus.example. For each token
 * that has <token>.json in its folder (stubs/subscription, or one a test hands it), GET
 * /json/<token> answers that JSON list with the headers of <token>.headers ("Name: value" lines);
 * any other path ending in a known token is redirected there. /open/<token> answers the app-links
 * page for that token and /cabinet/<token> the account page. Unknown tokens give 404.
 */
package cc.evvator.vpn.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SubscriptionServer {
    public static final String HOST = "sub.nexus.example";
    private static volatile File folder = new File("stubs/subscription");
    private static boolean started;

    private SubscriptionServer() {}

    public static synchronized void start() throws Exception {
        if (started) return;
        StubHttps.start(HOST, SubscriptionServer::handle);
        started = true;
    }

    /**
     * Serves the tokens of another folder from now on.
     */
    public static void serve(File profiles) {
        folder = profiles;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = path.replaceFirst("/+$", "");
        token = token.substring(token.lastIndexOf('/') + 1);
        File profiles = new File(folder, token + ".json");
        if (token.isEmpty() || !profiles.isFile()) {
            StubHttps.answer(exchange, 404, null, new byte[0]);
        } else if (path.equals("/json/" + token)) {
            File sidecar = new File(folder, token + ".headers");
            if (sidecar.isFile()) {
                for (String line : Files.readAllLines(sidecar.toPath(), StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) exchange.getResponseHeaders().add(line.substring(0, colon).trim(),
                            line.substring(colon + 1).trim());
                }
            }
            StubHttps.answer(exchange, 200, "application/json", Files.readAllBytes(profiles.toPath()));
        } else if (path.startsWith("/open/")) {
            String link = "https://" + HOST + "/sub/" + token;
            String karing = URLEncoder.encode("https://" + HOST + "/sub-plain/karing-" + token, "UTF-8");
            String page = "<html><body>"
                    + "<a href=\"happ://add/" + link + "\">Happ</a>"
                    + "<a href=\"incy://import/" + link + "\">INCY</a>"
                    + "<a href=\"karing://install-config?url=" + karing + "&amp;name=EVVATOR\">Karing</a>"
                    + "</body></html>";
            StubHttps.answer(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/cabinet/")) {
            StubHttps.answer(exchange, 200, "text/html; charset=utf-8",
                    "<html><body>Личный кабинет</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().set("Location", "/json/" + token);
            StubHttps.answer(exchange, 302, null, new byte[0]);
        }
    }
}
