/*
 * Stand-in for the TV relay at check.tv-relay.example. Under /tv-transfer/v1/<mailbox>/ it takes
 * POST register (binds the bearer token to the mailbox), PUT packet and PUT ack (201; 404 for an
 * unknown mailbox, 401 for a wrong token), and GET packet and GET ack (200 with the stored body,
 * 204 while empty, 404 unknown). Mailboxes live in memory; the relay never sees the key.
 */
package cc.evvator.vpn.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TvRelayServer {
    private static final Map<String, Mailbox> MAILBOXES = new ConcurrentHashMap<>();
    private static boolean started;

    private TvRelayServer() {}

    private static final class Mailbox {
        final String token;
        final Map<String, byte[]> slots = new ConcurrentHashMap<>();

        Mailbox(String token) {
            this.token = token;
        }
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        StubHttps.start("check.tv-relay.example", TvRelayServer::handle);
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 5 || !"tv-transfer".equals(parts[1]) || !"v1".equals(parts[2])) {
            StubHttps.answer(exchange, 404, null, new byte[0]);
            return;
        }
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String slot = parts[4];
        Mailbox mailbox = MAILBOXES.get(parts[3]);
        int status;
        byte[] answer = new byte[0];
        if ("POST".equals(method) && "register".equals(slot)) {
            MAILBOXES.put(parts[3], new Mailbox(token));
            status = 201;
        } else if (!"packet".equals(slot) && !"ack".equals(slot) || mailbox == null) {
            status = 404;
        } else if ("PUT".equals(method)) {
            status = mailbox.token.equals(token) ? 201 : 401;
            if (status == 201) mailbox.slots.put(slot, body);
        } else if ("GET".equals(method)) {
            answer = mailbox.slots.getOrDefault(slot, answer);
            status = answer.length == 0 ? 204 : 200;
        } else {
            status = 405;
        }
        StubHttps.answer(exchange, status, status == 200 ? "application/octet-stream" : null, answer);
    }
}
