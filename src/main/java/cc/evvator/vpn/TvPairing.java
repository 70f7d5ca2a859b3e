/*
 * Moves a text value from one device to another through an HTTPS relay mailbox, with both sides
 * sharing a random 32-byte key passed as a QR string. On the receiving side, the constructor
 * creates the key, prepare() registers the mailbox, qr() yields the code, and receive() polls for
 * a packet, hands it to a Receiver and posts an acknowledgment. On the sending side, send() parses
 * the code, uploads the encrypted value and polls for that acknowledgment. Mailbox name and bearer
 * token are both hashed from the key. Packets are AES-GCM, with a kind byte as associated data: 1
 * for the payload, 2 for the acknowledgment.
 */
package cc.evvator.vpn;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

final class TvPairing implements Closeable {
	private static final String RELAY = "https://check.tv-relay.example/tv-transfer/v1/";
	private static final String PREFIX = "evvator-tv:v2:";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int TIMEOUT = 5 * 60 * 1000;
	/**
	 * The limit is 16384 + 4 bytes of plaintext plus a 12-byte nonce plus a 16-byte tag, which
	 * equals 16 * 1024 + 32.
	 */
	private static final int MAX_PACKET = 16 * 1024 + 32;

	/**
	 * This one key serves as the AES-256 key, the source of the mailbox name and token, and the QR
	 * payload.
	 */
	private final byte[] key = new byte[32];
	/**
	 * The field is volatile so that close() called from another thread is seen by the receive()
	 * loop.
	 */
	private volatile boolean closed;

	TvPairing() {
		RANDOM.nextBytes(key);
	}

	boolean prepare() {
		try {
			// Registration sends an empty body. Only 201 or 204 counts as success, and any
			// exception returns false.
			int code = request(key, "register", "POST", new byte[0]).status;
			return code == 201 || code == 204;
		} catch (Exception failed) {
			return false;
		}
	}

	/**
	 * The result is the prefix plus 64 lowercase hex digits, which is exactly the form parse()
	 * accepts.
	 */
	String qr() {
		return PREFIX + hex(key);
	}

	static void validate(String code) {
		parse(code);
	}

	/**
	 * The upload must return 201. After that, the ack endpoint is polled every 1.8 s for up to 95
	 * s, where 204 means no reply yet. A 200 body is decrypted as kind 2 and returns true only if
	 * it is the single byte 1. Any other status throws IOException, and running out of time throws
	 * SocketTimeoutException.
	 */
	static boolean send(String code, String value) throws Exception {
		byte[] pairingKey = parse(code);
		HttpResult accepted = request(pairingKey, "packet", "PUT",
				seal(pairingKey, (byte) 1, value.getBytes(StandardCharsets.UTF_8)));
		if (accepted.status != 201) {
			throw new IOException();
		}
		long deadline = System.nanoTime() + 95L * 1_000_000_000L;
		while (System.nanoTime() < deadline) {
			HttpResult result = request(pairingKey, "ack", "GET", null);
			if (result.status == 200) {
				return accepted(unseal(pairingKey, (byte) 2, result.body));
			}
			if (result.status != 204) {
				throw new IOException();
			}
			Thread.sleep(1800);
		}
		throw new SocketTimeoutException();
	}

	/**
	 * Polls for up to five minutes, and a 404 means the mailbox is gone. Network errors, non-200
	 * statuses and packets that fail decryption all count as "nothing yet" and are retried after
	 * 1.8 s. Only the first valid packet is imported; the acknowledgment is best effort and the
	 * import result is returned.
	 */
	boolean receive(Receiver receiver) {
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT);
		while (!closed && System.nanoTime() < deadline) {
			byte[] packet = null;
			try {
				HttpResult result = request(key, "packet", "GET", null);
				if (result.status == 404) {
					return false;
				}
				if (result.status == 200) {
					packet = unseal(key, (byte) 1, result.body);
				}
			} catch (Exception ignored) {
			}
			if (packet == null) {
				try {
					Thread.sleep(1800);
				} catch (InterruptedException stopped) {
					// The interrupt flag is restored so that callers further up still see the
					// interruption.
					Thread.currentThread().interrupt();
					return false;
				}
				continue;
			}
			// A pairing closed while the request was in flight must not import what arrived.
			if (closed) {
				return false;
			}
			boolean imported = apply(receiver, packet);
			try {
				request(key, "ack", "PUT", seal(key, (byte) 2, acknowledgment(imported)));
			} catch (Exception ignored) {
			}
			return imported;
		}
		return false;
	}

	boolean isOpen() {
		return !closed;
	}

	@Override
	public void close() {
		closed = true;
	}

	private static boolean accepted(byte[] result) {
		return result.length == 1 && result[0] == 1;
	}

	private static byte[] acknowledgment(boolean applied) {
		return new byte[] {(byte) (applied ? 1 : 0)};
	}

	/**
	 * If the receiver throws, the import counts as failed, so the sender gets a 0 acknowledgment.
	 */
	private static boolean apply(Receiver receiver, byte[] subscription) {
		try {
			return receiver.importSubscription(new String(subscription, StandardCharsets.UTF_8));
		} catch (Exception failed) {
			return false;
		}
	}

	/**
	 * Redirects are disabled and both timeouts are 3.5 s. Any status other than 200 returns an
	 * empty body. A 200 body must be between 28 bytes and MAX_PACKET long, or IOException is
	 * thrown.
	 */
	private static HttpResult request(byte[] secret, String endpoint, String method, byte[] payload)
			throws Exception {
		String mailbox = derive(secret, "mailbox");
		HttpsURLConnection connection =
				(HttpsURLConnection) new URL(RELAY + mailbox + "/" + endpoint).openConnection();
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(3500);
		connection.setReadTimeout(3500);
		connection.setRequestProperty("Authorization", "Bearer " + derive(secret, "relay-auth"));
		try {
			if (payload != null) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(payload.length);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				try (OutputStream output = connection.getOutputStream()) {
					output.write(payload);
				}
			}
			int status = connection.getResponseCode();
			if (status != 200) {
				return new HttpResult(status, new byte[0]);
			}
			try (InputStream input = connection.getInputStream();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
				byte[] chunk = new byte[2048];
				int count;
				while ((count = input.read(chunk)) != -1) {
					// The size is checked before writing, so the buffer never grows past the
					// limit.
					if (buffer.size() + count > MAX_PACKET) {
						throw new IOException();
					}
					buffer.write(chunk, 0, count);
				}
				// Shorter than nonce plus GCM tag cannot be a sealed packet
				if (buffer.size() < 12 + 16) {
					throw new IOException();
				}
				return new HttpResult(status, buffer.toByteArray());
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Computes SHA-256 over the ASCII purpose, a zero byte and the secret, then hex-encodes it to
	 * 64 characters. The different purposes give unrelated values from the same key.
	 */
	private static String derive(byte[] secret, String purpose) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(purpose.getBytes(StandardCharsets.US_ASCII));
		digest.update((byte) 0);
		return hex(digest.digest(secret));
	}

	/**
	 * Emits two lowercase digits per byte, high nibble first. Example: byte -85 masks to 171,
	 * which becomes "ab".
	 */
	private static String hex(byte[] value) {
		StringBuilder text = new StringBuilder(value.length * 2);
		for (byte signed : value) {
			int unsigned = signed & 0xff;
			text.append(Character.forDigit(unsigned >>> 4, 16));
			text.append(Character.forDigit(unsigned & 0xf, 16));
		}
		return text.toString();
	}

	// Packet layout: 12-byte nonce followed by the AES-GCM ciphertext and tag
	private static byte[] seal(byte[] secret, byte kind, byte[] plaintext)
			throws Exception {
		// The 16388-byte limit keeps the sealed packet within MAX_PACKET once the nonce and tag
		// are added.
		if (plaintext.length > 16 * 1024 + 4) {
			throw new IOException();
		}
		// A fresh random nonce is used for every packet, because GCM must not reuse a nonce with
		// the same key.
		byte[] nonce = new byte[12];
		RANDOM.nextBytes(nonce);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, secret, nonce, kind);
		byte[] encrypted = cipher.doFinal(plaintext);
		// copyOf returns the nonce padded with zeros to the full length, and the ciphertext then
		// overwrites the bytes after the first 12.
		byte[] packet = Arrays.copyOf(nonce, encrypted.length + 12);
		System.arraycopy(encrypted, 0, packet, 12, encrypted.length);
		return packet;
	}

	private static byte[] unseal(byte[] secret, byte kind, byte[] packet)
			throws Exception {
		// The nonce is read from the first 12 bytes. doFinal checks the tag and the kind byte and
		// throws on any mismatch, so a payload can never be accepted as an acknowledgment.
		if (packet.length < 12 + 16 || packet.length > MAX_PACKET) {
			throw new IOException();
		}
		Cipher cipher =
				cipher(Cipher.DECRYPT_MODE, secret, Arrays.copyOf(packet, 12), kind);
		return cipher.doFinal(packet, 12, packet.length - 12);
	}

	private static Cipher cipher(int mode, byte[] secret, byte[] nonce, byte kind)
			throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(secret, "AES"),
				new GCMParameterSpec(128, nonce));
		cipher.updateAAD(new byte[] {kind});
		return cipher;
	}

	/**
	 * Surrounding whitespace is trimmed first. The code must then carry the prefix and exactly 64
	 * lowercase hex digits, so uppercase is rejected. Each digit pair becomes one byte; for
	 * example, "ff" gives 255, which casts to -1.
	 */
	private static byte[] parse(String code) {
		String value = code.trim();
		if (!value.startsWith(PREFIX)) {
			throw new IllegalArgumentException();
		}
		String key = value.substring(PREFIX.length());
		if (!key.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException();
		}
		byte[] bytes = new byte[32];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * The returned flag is what gets sent back to the sender as the acknowledgment.
	 */
	interface Receiver {
		boolean importSubscription(String subscription) throws Exception;
	}

	private static final class HttpResult {
		final int status;
		final byte[] body;

		HttpResult(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}
	}
}
