/*
 * Finds out which exit the tunnel uses by fetching a check page over HTTPS through a local SOCKS5
 * inbound. The constructor picks a free loopback port number, and inbound() describes a
 * password-protected SOCKS inbound on that port that uses a random secret for each instance. run()
 * then connects to that port, does the SOCKS5 username/password handshake, and asks for a CONNECT
 * to HOST on port 443. checkHttps performs TLS with hostname verification and sends one GET, and
 * parse classifies the result page. The two prefixes that parse returns for a known exit are what
 * ConnectionDiagnostics accepts as confirmation.
 */
package cc.evvator.vpn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ExitCheck {
    private static final String HOST = "check.vpn.example";
    private static final String[] COUNTRIES = {
            "", "", "",
            "", ""
    };
    /**
     * A fresh secret for each instance, so only a client holding this object can authenticate to
     * its inbound.
     */
    private final String secret = UUID.randomUUID().toString();
    private final int port;

    /**
     * Binding to port 0 lets the system pick a free port; the socket is closed at once so that the
     * proxy core can bind that port itself.
     */
    ExitCheck() throws IOException {
        try (ServerSocket probe = new ServerSocket(
                0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
    }

    JSONObject inbound() throws JSONException {
        return new JSONObject().put("tag", "evvator-exit-check")
                .put("listen", "").put("port", port)
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "password")
                        .put("accounts", new JSONArray()
                                .put(new JSONObject().put("user", "example")
                                        .put("pass", secret))));
    }

    String run() throws IOException {
        try (Socket proxy = new Socket()) {
            proxy.connect(new InetSocketAddress("", port), 3000);
            // The connect attempt gets 3 seconds and each later read gets 7 seconds, which bounds
            // how long a diagnostic can hang.
            proxy.setSoTimeout(7000);
            DataInputStream input = new DataInputStream(proxy.getInputStream());
            DataOutputStream output =
                    new DataOutputStream(proxy.getOutputStream());
            // SOCKS5 greeting offering a single method, username/password (2); the server must
            // choose that method.
            output.write(new byte[]{5, 1, 2});
            okay(input, 5, 2);
            byte[] user = "example".getBytes(StandardCharsets.US_ASCII);
            byte[] pass = secret.getBytes(StandardCharsets.US_ASCII);
            // Username/password subnegotiation, version 1; a reply status of 0 means the
            // credentials were accepted.
            output.writeByte(1);
            output.writeByte(user.length);
            output.write(user);
            output.writeByte(pass.length);
            output.write(pass);
            okay(input, 1, 0);
            byte[] domain = HOST.getBytes(StandardCharsets.US_ASCII);
            // CONNECT (1), reserved byte, address type 3 (domain name), then the length-prefixed
            // host and the port in big-endian order.
            output.write(new byte[]{5, 1, 0, 3});
            output.writeByte(domain.length);
            output.write(domain);
            output.writeShort(443);
            okay(input, 5, 0);
            // Skips the reserved byte, then the bound address sized by its type: for example IPv4
            // (1) needs 4 bytes plus 2 for the port; an unknown type is rejected.
            input.readUnsignedByte();
            int bound = input.readUnsignedByte();
            int boundLength =
                    bound == 1 ? 4 : bound == 4 ? 16
                            : bound == 3 ? input.readUnsignedByte() : 0;
            if (boundLength == 0) throw new IOException();
            input.readFully(new byte[boundLength + 2]);
            return checkHttps(proxy);
        }
    }

    private static void okay(
            DataInputStream input, int first, int second) throws IOException {
        if (input.readUnsignedByte() != first
                || input.readUnsignedByte() != second) {
            throw new IOException();
        }
    }

    private String checkHttps(Socket proxy) throws IOException {
        // TLS is layered over the already tunnelled socket, and autoClose makes closing it close
        // the proxy socket as well.
        try (SSLSocket tls = (SSLSocket) ((SSLSocketFactory)
                SSLSocketFactory.getDefault()).createSocket(
                proxy, HOST, 443, true)) {
            SSLParameters parameters = tls.getSSLParameters();
            // Setting HTTPS endpoint identification makes the handshake fail unless the
            // certificate matches HOST.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            tls.getOutputStream().write(("GET / HTTP/1.1\r\nHost: "
                    + HOST + "\r\nConnection: close\r\nAccept: text/html\r\n"
                    + "\r\n").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int read;
            InputStream stream = tls.getInputStream();
            while ((read = stream.read(buffer)) != -1) {
                // "Connection: close" lets the loop read until end of stream, and a body over 64
                // KiB is rejected rather than buffered.
                if (response.size() + read > 65536) throw new IOException();
                response.write(buffer, 0, read);
            }
            return parse(new String(
                    response.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Only an HTTP/1.0 or 1.1 response with status 200 is accepted, and only the text from the
     * first result div up to the next closing div is inspected.
     */
    static String parse(String response) throws IOException {
        if (!response.matches("(?s)^HTTP/1\\.[01] 200 .*"))
            throw new IOException();
        int card = response.indexOf("<div class=\"result\">");
        int end = card < 0 ? -1 : response.indexOf("</div>", card);
        if (end < 0) throw new IOException();
        String result = response.substring(card, end);
        // This phrase also contains "Подключено через", so it has to be checked before the general
        // case further down.
        if (result.contains("Подключено через Анти-глушилку")) {
            return "Выход проверки: Анти-глушилка";
        }
        if (result.contains("Общий выход")) {
            for (String country : COUNTRIES) {
                if (result.contains(country)) {
                    return "Общий выход: " + country;
                }
            }
        }
        if (result.contains("Подключено через")) {
            for (String country : COUNTRIES) {
                if (result.contains(country)) {
                    return "Выход проверки: " + country;
                }
            }
        }
        // Returned when the card matches none of the known phrases; ConnectionDiagnostics treats
        // it as an unconfirmed exit.
        return "Выход проверки не определён";
    }
}
