/*
 * Opens INCY's published crypt1 subscription links: "incy://crypt1/" followed by base64url without
 * padding of a 12-byte IV, the AES-256-GCM ciphertext and its 16-byte tag, with no associated
 * data. The plaintext is JSON such as {"n":"Name","url":"https://…","v":1}. INCY publishes the key
 * so that other clients can open these links.
 */
package cc.evvator.vpn;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class IncyLink {
    private static final String PREFIX = "incy://crypt1/";
    private static final String KEY = "f6d40ea0c8a8899d7c682d09ba0d4165dfe2b3dd45e6bb3e25cb233cf00c2462";

    private IncyLink() {}

    static boolean matches(String link) {
        return link.toLowerCase(Locale.ROOT).startsWith(PREFIX);
    }

    /**
     * Throws when the link is not crypt1, does not decrypt, or its JSON has no "url".
     */
    static String unwrap(String link) throws Exception {
        if (!matches(link)) throw new IllegalArgumentException();
        byte[] packet = Base64.decode(link.substring(PREFIX.length()), Base64.URL_SAFE | Base64.NO_PADDING);
        if (packet.length < 12 + 16) throw new IllegalArgumentException();
        byte[] key = new byte[32];
        for (int index = 0; index < key.length; index++) {
            key[index] = (byte) Integer.parseInt(KEY.substring(index * 2, index * 2 + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, packet, 0, 12));
        String json = new String(cipher.doFinal(packet, 12, packet.length - 12), StandardCharsets.UTF_8);
        String url = new JSONObject(json).getString("url");
        if (url.isEmpty()) throw new IllegalArgumentException();
        return url;
    }
}
