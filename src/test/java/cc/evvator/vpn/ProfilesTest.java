/*
 * Exercises the parsing, selection and config-building routines of Profiles, using the
 * subscription list stored under stubs/subscription as fixture data. Two tests also talk to the
 * subscription server that Host.app() starts. The helpers endpoint and refusal wrap jsonEndpoint
 * so that each case reads as one expected string. refusal returns the ImportFailure message, and
 * the test fails if no ImportFailure is thrown.
 */
package cc.evvator.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private static JSONArray demo() throws Exception {
        // The same file the subscription server serves for the token in Host.LINK.
        return new JSONArray(Files.readString(Path.of("stubs/subscription/demoToken0001.json")));
    }

    private static String endpoint(String link) throws Exception {
        return Profiles.jsonEndpoint(link).toString();
    }

    private static String refusal(String link) {
        return assertThrows(Profiles.ImportFailure.class, () -> Profiles.jsonEndpoint(link)).getMessage();
    }

    @Test
    public void jsonEndpointReadsEveryLinkForm() throws Exception {
        // A leading zero-width space and the fragment are removed and the query is kept, because a
        // URL with no known path form is used as it is.
        assertEquals("https://h.example/x/y?q=1", endpoint("\u200Bhttps://h.example/x/y?q=1#frag"));
        // A bare token path becomes /json/ plus the token, and its query is dropped.
        assertEquals("https://h.example/json/AbCdEf123456", endpoint("https://h.example/AbCdEf123456/?q=1"));
        // The URL is taken out of markdown link syntax, a trailing slash is ignored, and /sub/ is
        // rewritten to /json/.
        assertEquals("https://h.example/json/tok", endpoint("[ссылка](https://h.example/sub/tok/)"));
        // The percent-encoded target inside a happ add link is decoded, and its /open/ path is
        // rewritten to /json/.
        assertEquals("https://h.example/json/tok", endpoint("happ://add/https%3A%2F%2Fh.example%2Fopen%2Ftok"));
        // An upper-case incy import scheme is accepted, and a /happ/ path is rewritten the same
        // way.
        assertEquals("https://h.example/json/tok", endpoint("INCY://import/https://h.example/happ/tok"));
        assertEquals("https://sub.example.com/test-vector", endpoint("incy://crypt1/AAECAwQFBgcICQoLNyIQL3rDwRZqnyoD8pGKSLXP6o8NdSXQVSSALNbbUyIr__tWGFUexdIfKvvmDnuDGbmBvuppfNef6aKNZUwOm4c-Sg"));
    }

    @Test
    public void jsonEndpointRefusesBeforeAnyRequest() {
        // Each of these inputs is rejected by jsonEndpoint alone, without any network request: an
        // empty field, two links in one field, login data in the URL, a closed happ link, a
        // single-server link, and a damaged crypt1 payload.
        assertTrue(refusal("").startsWith("Адрес: поле пустое"));
        assertTrue(refusal("https://a.example/x https://b.example/y").contains("несколько ссылок"));
        assertTrue(refusal("https://user:pw@a.example/x").contains("данные входа"));
        assertTrue(refusal("happ://crypt4/abc").startsWith("Happ передал закрытую ссылку"));
        assertTrue(refusal("vless://id@a.example:443").startsWith("Нужна ссылка на подписку целиком"));
        assertTrue(refusal("incy://crypt1/AAAA").contains("INCY crypt1 повреждены"));
    }

    @Test
    public void fetchProfilesRefusesAnswersWithoutAuto() throws Exception {
        Host.app();
        // The body given to SubscriptionTest.serveExpired is what fetchProfiles receives for the
        // expired token; an HTML page has no configuration list.
        SubscriptionTest.serveExpired("<html>не JSON</html>");
        URI expired = URI.create("https://sub.nexus.example/json/expiredToken01");
        assertEquals("Nexus вернул JSON без списка конфигураций.",
                assertThrows(Profiles.ImportFailure.class, () -> Profiles.fetchProfiles(expired, "")).getMessage());
        // replaceFirst on "^" adds "[" at the start, turning config 1 into a one-element array
        // that lacks the auto profile.
        SubscriptionTest.serveExpired(demo().getJSONObject(1).toString().replaceFirst("^", "[") + "]");
        assertTrue(assertThrows(Profiles.ImportFailure.class, () -> Profiles.fetchProfiles(expired, ""))
                .getMessage().startsWith("В ответе Nexus нет «Автовыбора»"));
        // A token the server does not know gives an HTTP 404 message.
        assertEquals("Nexus вернул HTTP 404.", assertThrows(Profiles.ImportFailure.class,
                () -> Profiles.fetchProfiles(URI.create("https://sub.nexus.example/json/unknownToken1"), "")).getMessage());
    }

    @Test
    public void selectFindsAutoAntiOrGrace() throws Exception {
        JSONArray list = demo();
        // Entries are reordered and one is duplicated; select still finds each profile by its
        // role.
        JSONObject selected = Profiles.select(new JSONArray().put(list.get(1)).put(list.get(0)).put(list.get(0)));
        assertEquals("Автовыбор", selected.getJSONObject(Profiles.AUTO).getString("remarks"));
        assertEquals("Анти-глушилка · 12,5 / 100 ГБ", selected.getJSONObject(Profiles.ANTI).getString("remarks"));
        // Removing routing from entry 1 means select no longer finds an anti-jamming profile.
        list.getJSONObject(1).remove("routing");
        assertFalse(Profiles.select(list).has(Profiles.ANTI));

        // The grace-period list yields the expired flag and the grace profile.
        JSONObject expired = Profiles.select(new JSONArray(SubscriptionTest.GRACE_LIST));
        assertTrue(expired.getBoolean("expired"));
        assertEquals("Telegram", expired.getJSONObject(Profiles.GRACE).getString("remarks"));
        // Entry 1 alone has no auto profile, so select throws.
        assertThrows(IOException.class, () -> Profiles.select(new JSONArray().put(list.get(1))));
    }

    @Test
    public void tunnelConfigAppliesFullRoutingOrTheTelegramRestriction() throws Exception {
        JSONObject full = Profiles.tunnelConfig(Profiles.select(demo()), true);
        // Metadata keys are removed, and a tun inbound is placed first.
        assertFalse(full.has("remarks") || full.has("autoSelect"));
        assertEquals("tun", full.getJSONArray("inbounds").getJSONObject(0).getString("protocol"));
        JSONArray rules = full.getJSONObject("routing").getJSONArray("rules");
        // Full routing is one rule sending everything to the auto balancer, and the fourth
        // outbound is the drop tag.
        assertEquals(1, rules.length());
        assertEquals("auto", rules.getJSONObject(0).getString("balancerTag"));
        assertEquals("evvator-full-drop", full.getJSONArray("outbounds").getJSONObject(3).getString("tag"));

        JSONObject grace = Profiles.select(new JSONArray(SubscriptionTest.GRACE_LIST));
        // An expiry 60 seconds ahead keeps the grace period open, so routing sends the first rule
        // to the tg outbound and drops what follows.
        grace.put(Profiles.DETAILS, new JSONObject().put("expiresAt", System.currentTimeMillis() / 1000 + 60));
        JSONArray restricted = Profiles.tunnelConfig(grace, true).getJSONObject("routing").getJSONArray("rules");
        assertEquals("tg", restricted.getJSONObject(0).getString("outboundTag"));
        assertEquals("evvator-telegram-drop", restricted.getJSONObject(1).getString("outboundTag"));
        // An expiry at second 1 lies long past, and with false as the second argument tunnelConfig
        // returns null.
        grace.getJSONObject(Profiles.DETAILS).put("expiresAt", 1);
        assertEquals(null, Profiles.tunnelConfig(grace, false));
    }

    @Test
    public void attachExitProbeRefusesUnsafeRouting() throws Exception {
        JSONObject probe = new JSONObject().put("tag", "probe");
        JSONObject config = demo().getJSONObject(0);
        // Each case works on its own copy made by a toString round trip, so earlier changes do not
        // reach later cases.
        assertTrue(Profiles.attachExitProbe(new JSONObject(config.toString()), probe));
        JSONObject direct = new JSONObject(config.toString());
        // Renaming the third outbound, removing the balancer fallback, or limiting the catch-all
        // rule to one port each makes the probe refuse.
        direct.getJSONArray("outbounds").getJSONObject(2).put("tag", "proxy-direct");
        assertFalse(Profiles.attachExitProbe(direct, probe));
        JSONObject noFallback = new JSONObject(config.toString());
        noFallback.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0).remove("fallbackTag");
        assertFalse(Profiles.attachExitProbe(noFallback, probe));
        JSONObject noCatchAll = new JSONObject(config.toString());
        noCatchAll.getJSONObject("routing").getJSONArray("rules").getJSONObject(1).put("port", "443");
        assertFalse(Profiles.attachExitProbe(noCatchAll, probe));
    }

    @Test
    public void headerAndCountdownRules() {
        // The key is matched regardless of case and may have spaces around "="; a missing key
        // gives -1, and a value this large is also refused with -1.
        assertEquals(42, Profiles.expirySeconds("upload=0; EXPIRE = 42"));
        assertEquals(-1, Profiles.expirySeconds("upload=0"));
        assertEquals(-1, Profiles.expirySeconds("expire=253402300800"));
        // 12 hours × 3,600,000 ms = 43,200,000 ms.
        assertEquals(43_200_000L, Profiles.updateInterval("12"));
        for (String hour : new String[]{null, "0.0001", "NaN", "1e30", "часто"}) {
            // Null, a tiny value, NaN, a huge value and text all fall back to one hour, 3,600,000
            // ms.
            assertEquals(3_600_000L, Profiles.updateInterval(hour));
        }
        // A zero first argument means no end time was given; equal values mean the time has run
        // out.
        assertTrue(Profiles.graceCountdown(0, 5).startsWith("Nexus не передал"));
        assertEquals("Доступ к Telegram закончился", Profiles.graceCountdown(5, 5));
        // 3601 − 0 = 3601 s, which rounds up to 61 minutes and prints as 01 h 01 min.
        assertEquals("Осталось 01 ч 01 мин", Profiles.graceCountdown(3601, 0));
    }

    @Test
    public void sameConfigIgnoresKeyOrderOnly() throws Exception {
        // Key order is ignored, but array order and the difference between int and long are not.
        assertTrue(Profiles.sameConfig(new JSONObject("{\"a\":1,\"b\":[1,2]}"), new JSONObject("{\"b\":[1,2],\"a\":1}")));
        assertFalse(Profiles.sameConfig(new JSONObject("{\"b\":[1,2]}"), new JSONObject("{\"b\":[2,1]}")));
        assertFalse(Profiles.sameConfig(new JSONObject().put("a", 1), new JSONObject().put("a", 1L)));
    }

    @Test
    public void saveThatLostTheRevisionRaceStoresNothing() throws Exception {
        Application app = Host.app();
        Profiles.importLink(app, Host.LINK, status -> {});
        assertThrows(Profiles.ImportFailure.class, () -> Profiles.refresh(app, status -> {
            // Deleting the subscription while the refresh is waiting on the server changes the
            // stored revision under it, so its save must fail.
            if (status.startsWith("Ответ сервера")) Profiles.delete(app);
        }));
        // The failed save wrote nothing back, so the deleted file is still gone.
        assertThrows(FileNotFoundException.class, () -> Profiles.load(app));
    }
}
