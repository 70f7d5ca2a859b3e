/*
 * Stand-in for the core controller of the Xray binding (libv2ray). startLoop parses the config
 * (malformed JSON fails), serves each SOCKS inbound on this machine and calls startup(); stopLoop
 * closes every socket and calls shutdown(). A SOCKS inbound takes version 5 with no auth, or
 * username/password when "auth" is "password", checked against its accounts, and connects each
 * CONNECT straight to the requested host and port, copying bytes both ways. The tun inbound and
 * the outbounds are not processed.
 */
package libv2ray;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int index = 0; inbounds != null && index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.getJSONObject(index);
            if (!"socks".equals(inbound.optString("protocol"))) continue;
            String listen = inbound.optString("listen");
            ServerSocket server = new ServerSocket(inbound.getInt("port"), 50,
                    listen.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(listen));
            open.add(server);
            JSONObject settings = inbound.optJSONObject("settings");
            Thread accept = new Thread(() -> accept(server, settings), "core-socks");
            accept.setDaemon(true);
            accept.start();
        }
        running = true;
        handler.startup();
    }

    public void stopLoop() throws Exception {
        running = false;
        for (Closeable socket : open) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        handler.shutdown();
    }

    public boolean getIsRunning() {
        return running;
    }

    private void accept(ServerSocket server, JSONObject settings) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                open.add(client);
                Thread session = new Thread(() -> serve(client, settings), "core-socks-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client, JSONObject settings) {
        try {
            DataInputStream input = new DataInputStream(client.getInputStream());
            OutputStream output = client.getOutputStream();
            // Only SOCKS version 5 is accepted here, whereas Xray's SOCKS inbound also serves
            // SOCKS4 and SOCKS4a clients.
            if (input.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
            byte[] methods = new byte[input.readUnsignedByte()];
            input.readFully(methods);
            boolean password = settings != null && "password".equals(settings.optString("auth"));
            int method = password ? 2 : 0;
            boolean offered = false;
            for (byte offer : methods) offered |= offer == method;
            output.write(new byte[] {5, (byte) (offered ? method : 0xff)});
            if (!offered) throw new IOException("no acceptable method");
            if (password) {
                input.readUnsignedByte();
                String user = text(input);
                String pass = text(input);
                boolean known = false;
                JSONArray accounts = settings.optJSONArray("accounts");
                for (int index = 0; accounts != null && index < accounts.length(); index++) {
                    JSONObject account = accounts.optJSONObject(index);
                    if (account == null) continue;
                    known |= user.equals(account.optString("user")) && pass.equals(account.optString("pass"));
                }
                output.write(new byte[] {1, (byte) (known ? 0 : 1)});
                if (!known) throw new IOException("wrong credentials");
            }
            int version = input.readUnsignedByte();
            int command = input.readUnsignedByte();
            input.readUnsignedByte();
            int type = input.readUnsignedByte();
            String host;
            if (type == 3) {
                host = text(input);
            } else {
                byte[] address = new byte[type == 4 ? 16 : 4];
                input.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = input.readUnsignedShort();
            // Only CONNECT is served; UDP ASSOCIATE, which Xray serves when the inbound's settings
            // enable udp, gets reply 7, command not supported, here.
            if (version != 5 || command != 1) {
                output.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                throw new IOException("unsupported command");
            }
            Socket target = new Socket();
            open.add(target);
            try {
                target.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException refused) {
                output.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                throw refused;
            }
            byte[] bound = target.getLocalAddress().getAddress();
            output.write(new byte[] {5, 0, 0, (byte) (bound.length == 16 ? 4 : 1)});
            output.write(bound);
            output.write(new byte[] {(byte) (target.getLocalPort() >> 8), (byte) target.getLocalPort()});
            Thread upstream = new Thread(() -> copy(client, target), "core-socks-up");
            upstream.setDaemon(true);
            upstream.start();
            copy(target, client);
            upstream.join();
            close(target);
            close(client);
        } catch (IOException | InterruptedException ignored) {
            close(client);
        }
    }

    private static String text(DataInputStream input) throws IOException {
        byte[] value = new byte[input.readUnsignedByte()];
        input.readFully(value);
        return new String(value, StandardCharsets.US_ASCII);
    }

    private void copy(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream input = from.getInputStream();
            OutputStream output = to.getOutputStream();
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            to.shutdownOutput();
        } catch (IOException ignored) {
            close(from);
            close(to);
        }
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        open.remove(socket);
    }
}
