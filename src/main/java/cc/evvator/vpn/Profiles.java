/*
 * Turns a pasted subscription link into one HTTPS endpoint, downloads that endpoint's JSON array
 * of profiles, picks the profiles the app uses, and stores the result in an atomic file in
 * no-backup storage. jsonEndpoint normalizes the text, fetchProfiles follows same-origin redirects
 * and adds details taken from response headers, and saveFromEndpoint maps network errors to
 * ImportFailure, test-converts the result for the tunnel and writes it under STORAGE_LOCK. The
 * static revision counter rises on every successful write or delete, so a save that started
 * earlier can be discarded. tunnelConfig and forTunnel later turn a stored result into a tunnel
 * config with a tun inbound and, when requested, rewritten routing.
 */
package cc.evvator.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class Profiles {
    /**
     * Keys in the stored JSON object: AUTO and ANTI hold profiles chosen by select, DETAILS holds
     * header-derived data, GRACE holds the fallback profile kept for an expired subscription.
     */
    static final String AUTO = "auto";
    static final String ANTI = "anti";
    static final String DETAILS = "details";
    static final String GRACE = "telegramGrace";
    /**
     * Carries a user-facing message; saveFromEndpoint rethrows it unchanged, while other
     * IOExceptions get a generic network message.
     */
    static final class ImportFailure extends IOException {
        ImportFailure(String message) { super(message); }
    }
    /**
     * Incremented only under STORAGE_LOCK, after each successful save and each delete. Saves that
     * captured an older value are dropped in saveFromEndpoint. It is volatile because importTvLink
     * reads it without taking the lock.
     */
    static volatile long revision = 0;
    /**
     * Upper bound on a response body, enforced by read.
     */
    private static final int CAP = 4 * 1024 * 1024;
    /**
     * Serializes load, delete, the revision snapshot in refresh and the check-then-write in
     * saveFromEndpoint. Java monitors are reentrant, so load may be called while the lock is
     * already held.
     */
    private static final Object STORAGE_LOCK = new Object();
    private Profiles() {}
    /**
     * Each call builds a new AtomicFile for the same path; startWrite, finishWrite and failWrite
     * on it make a write either replace the file as a whole or leave the previous content.
     */
    static AtomicFile storage(Context c) {
        return new AtomicFile(new File(c.getNoBackupFilesDir(), "profiles.json"));
    }
    /**
     * Throws if nothing has been saved yet (readFully fails with an IOException) or if the content
     * is not a JSON object.
     */
    static JSONObject load(Context c) throws Exception {
        synchronized (STORAGE_LOCK) {
            return new JSONObject(new String(storage(c).readFully(),
                    StandardCharsets.UTF_8));
        }
    }
    /**
     * Bumping revision makes every in-flight save that checks a revision (expectedRevision >= 0)
     * discard its result instead of recreating the file.
     */
    static void delete(Context c) {
        synchronized (STORAGE_LOCK) {
            storage(c).delete();
            revision++;
        }
    }
    /**
     * Closes the input through try-with-resources. The size check runs before each chunk is
     * stored, so a body of exactly 4 MiB passes. If 4,190,000 bytes are already buffered, an
     * 8192-byte chunk makes 4,198,192 > 4,194,304 and the read fails.
     */
    static byte[] read(InputStream input) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            while (true) {
                int count = source.read(chunk);
                if (count == -1) return output.toByteArray();
                if (output.size() + count > CAP) throw new ImportFailure("Ответ: размер превышает 4 МБ.");
                output.write(chunk, 0, count);
            }
        }
    }
    /**
     * Used for the entered link and for every redirect target: the scheme must be https in any
     * case, a host must parse, and no user info or fragment is allowed.
     */
    private static boolean validHttps(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null && uri.getRawFragment() == null;
    }
    /**
     * Returns the URI to request, or throws an ImportFailure whose message says no request was
     * sent. Typical subscription paths are rewritten to their /json/ form; any other https URI is
     * returned as parsed.
     */
    static URI jsonEndpoint(String link) throws ImportFailure {
        // Removes zero-width, directional-mark and byte-order-mark characters, which would
        // otherwise end up inside the matched link or make the text look non-empty.
        String reference = link.replaceAll("[\\u200B-\\u200F\\u202A-\\u202E\\u2060\\u2066-\\u2069\\uFEFF]", "").trim();
        if (reference.isEmpty()) throw new ImportFailure("Адрес: поле пустое. HTTP-запрос не отправлен.");
        // An app link wraps the real subscription address. The captured part stops at whitespace,
        // Unicode separators, angle brackets and the listed quote characters.
        Matcher appLink = Pattern.compile("(?i)(?:happ://add/|incy://import/)([^\\s\\p{Z}<>\\x22'»”]+)").matcher(reference);
        if (appLink.find()) {
            String candidate = appLink.group(1);
            if (candidate.regionMatches(true, 0, "https%3A%2F%2F", 0, 14)) {
                try {
                    candidate = URLDecoder.decode(candidate.replace("+", "%2B"), "UTF-8");
                } catch (IllegalArgumentException | UnsupportedEncodingException error) {
                    throw new ImportFailure("Приложение передало повреждённую ссылку подписки.");
                }
            }
            // The app link is replaced in place only when the payload is an https URL. Otherwise
            // the text stays as pasted and the search below decides.
            if (candidate.regionMatches(true, 0, "https://", 0, 8)) {
                reference = reference.substring(0, appLink.start()) + candidate
                        + reference.substring(appLink.end());
            }
        }
        var httpsLink = Pattern.compile(
                "(?:https://|incy://crypt1/)[^\\s\\p{Z}<>\\x22'»”]+",
                Pattern.CASE_INSENSITIVE).matcher(reference);
        if (!httpsLink.find()) {
            if (reference.toLowerCase(Locale.ROOT).contains("happ://crypt"))
                throw new ImportFailure("Happ передал закрытую ссылку. Возьми ссылку для EVVATOR или HTTPS-ссылку в личном кабинете.");
            throw new ImportFailure("Нужна ссылка на подписку целиком — HTTPS или INCY crypt1. "
                    + "Отдельный сервер и файл конфигурации не подходят.");
        }
        String candidate = httpsLink.group();
        // A second link anywhere in the text is refused rather than guessing which one is meant.
        if (httpsLink.find())
            throw new ImportFailure("Адрес: найдено несколько ссылок. Вставь одну. HTTP-запрос не отправлен.");
        if (reference.startsWith("[") && candidate.endsWith(")"))
            candidate = candidate.substring(0, candidate.length() - 1);
        // Dropped here because validHttps rejects any URI that still has a fragment.
        int fragmentIndex = candidate.indexOf('#');
        if (fragmentIndex >= 0) candidate = candidate.substring(0, fragmentIndex);
        // The value returned by IncyLink.unwrap is trimmed and stripped of its fragment just like
        // a plain link. Any exception thrown inside this try becomes an ImportFailure.
        if (IncyLink.matches(candidate)) {
            try {
                candidate = IncyLink.unwrap(candidate).trim();
                fragmentIndex = candidate.indexOf('#');
                if (fragmentIndex >= 0) candidate = candidate.substring(0, fragmentIndex);
            } catch (Exception error) {
                throw new ImportFailure("Адрес: данные INCY crypt1 повреждены или ссылка неполная. "
                        + "HTTP-запрос не отправлен.");
            }
        }
        URI parsed;
        try {
            parsed = URI.create(candidate);
        } catch (IllegalArgumentException error) {
            throw new ImportFailure("Адрес: недопустимые символы или неверное кодирование. "
                    + "HTTP-запрос не отправлен.");
        }
        if (!validHttps(parsed))
            throw new ImportFailure("Адрес: не удалось распознать HTTPS-хост или в адресе есть данные входа. "
                    + "HTTP-запрос не отправлен.");
        // The rebuilt URI keeps only the authority and the rewritten path, so a query is dropped.
        // Example: /AbCdEf123456/ (12 to 128 token characters) becomes /json/AbCdEf123456.
        String path = parsed.getRawPath();
        if (path.matches("^/[A-Za-z0-9_-]{12,128}/?$")) {
            path = "/json" + path.replaceFirst("/$", "");
            return URI.create("https://" + parsed.getRawAuthority() + path);
        }
        // Example: /sub/xyz/ becomes /json/xyz. /json/xyz/ only loses its trailing slash, so an
        // endpoint that was already rewritten comes back unchanged when refresh runs it through
        // again.
        if (path.matches("^/(?:happ|sub|sub-plain|open|json)/[^/]+/?$")) {
            path = path.replaceFirst("^/(?:happ|sub|sub-plain|open)/", "/json/").replaceFirst("/$", "");
            return URI.create("https://" + parsed.getRawAuthority() + path);
        }
        return parsed;
    }

    private static boolean sameOrigin(URI first, URI second) {
        int port1 = first.getPort() < 0 ? 443 : first.getPort();
        int port2 = second.getPort() < 0 ? 443 : second.getPort();
        return first.getHost().equalsIgnoreCase(second.getHost()) && port1 == port2;
    }

    static JSONObject fetchProfiles(URI endpoint, String deviceId) throws Exception {
        return fetchProfiles(endpoint, deviceId, status -> {});
    }

    /**
     * Makes at most four requests. The fourth iteration's redirect leaves the loop, so up to three
     * redirects are followed. Redirects are handled here rather than by the connection, so every
     * hop can be checked.
     */
    static JSONObject fetchProfiles(URI endpoint, String deviceId, Consumer<String> status) throws Exception {
        URI current = endpoint;
        for (int redirects = 0; redirects < 4; redirects++) {
            // The cast holds for this file's callers, because every URI reaching here has passed
            // validHttps or was built with an https prefix.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(current.toASCIIString()).openConnection();
            // 12 s to connect and 35 s between reads.
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(35_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "EvvatorAppVPN/0.8 Android");
            connection.setRequestProperty("X-Device-OS", "Android");
            // deviceId returns an empty string when no ANDROID_ID exists; in that case the header
            // is left out entirely.
            if (deviceId != null && !deviceId.isEmpty())
                connection.setRequestProperty("X-HWID", deviceId);
            try {
                status.accept(current.getRawPath().startsWith("/json/")
                        ? "Отправляю HTTPS-запрос JSON-версии."
                        : "Отправляю HTTPS-запрос по введённому адресу.");
                // getResponseCode sends the request. Any network or TLS exception propagates to
                // saveFromEndpoint, which maps it to a message.
                int code = connection.getResponseCode();
                status.accept("Ответ сервера: HTTP " + code + ".");
                // A relative Location is resolved against the current hop. An unparsable or
                // missing Location leaves target null, which fails the check below.
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    URI target = null;
                    String location = connection.getHeaderField("Location");
                    if (location != null) {
                        try {
                            target = current.resolve(location);
                        } catch (IllegalArgumentException error) {
                            target = null;
                        }
                    }
                    // The check is against the original endpoint, not the previous hop, so a chain
                    // of redirects cannot drift to another host or port.
                    if (target == null || !validHttps(target) || !sameOrigin(endpoint, target))
                        throw new ImportFailure("Nexus вернул перенаправление на другой или недопустимый адрес.");
                    current = target;
                    status.accept("Перенаправление HTTPS на том же сервере.");
                    continue;
                }
                // Any other status fails here, including 3xx codes not listed above.
                if (code != 200) throw new ImportFailure("Nexus вернул HTTP " + code + ".");
                String type = connection.getContentType();
                // The Content-Type check is a lowercase prefix match, so application/json;
                // charset=utf-8 passes.
                if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                    String format = type == null ? "Content-Type не указан"
                            : type.startsWith("text/html") ? "HTML"
                            : type.startsWith("text/plain") ? "обычный текст" : "не JSON";
                    throw new ImportFailure("Формат ответа: " + format + ". Ожидался JSON.");
                }
                status.accept("Формат ответа: JSON. Проверяю список конфигураций.");
                JSONArray profiles;
                try {
                    // read enforces CAP, and its ImportFailure is not a JSONException, so it
                    // propagates with its own message. The body must be a top-level JSON array.
                    profiles = new JSONArray(new String(
                            read(connection.getInputStream()), StandardCharsets.UTF_8));
                } catch (JSONException error) {
                    throw new ImportFailure("Nexus вернул JSON без списка конфигураций.");
                }
                JSONObject selected;
                // Every exception in this block, including select finding neither an automatic
                // profile nor the expired marker, is reported as a missing automatic profile.
                try {
                    selected = select(profiles);
                    JSONObject details = new JSONObject();
                    // expiresAt is stored only when the header yields a valid value, so expiry()
                    // returns -1 otherwise.
                    long expiresAt = expirySeconds(connection.getHeaderField("Subscription-Userinfo"));
                    if (expiresAt >= 0) details.put("expiresAt", expiresAt);
                    String updateHeader = connection.getHeaderField("Profile-Update-Interval");
                    if (updateHeader == null)
                        updateHeader = connection.getHeaderField("Subscription-Update-Interval");
                    details.put("updateMillis", updateInterval(updateHeader));
                    // announce-url wins; sub-info-button-link is used only when announce-url is
                    // absent or rejected. Rejected values are stored as empty strings.
                    String channel = safeActionUrl(connection.getHeaderField("announce-url"));
                    if (channel.isEmpty()) channel = safeActionUrl(connection.getHeaderField("sub-info-button-link"));
                    String support = safeActionUrl(connection.getHeaderField("support-url"));
                    details.put("channel", channel);
                    details.put("support", support);
                    // details belongs to the selected result object, not to a single profile, and
                    // is saved along with it.
                    selected.put(DETAILS, details);
                } catch (Exception error) {
                    throw new ImportFailure("В ответе Nexus нет «Автовыбора». "
                            + "Проверь срок подписки и лимит устройств.");
                }
                return selected;
            } finally {
                // Runs on every iteration, including redirects and failures.
                connection.disconnect();
            }
        }
        throw new ImportFailure("Nexus вернул слишком много перенаправлений.");
    }

    static void importLink(Context c, String link, Consumer<String> status) throws Exception {
        // An expected revision of -1 disables the revision check and the supplier is always true,
        // so any fetch that succeeds and converts is written.
        saveFromEndpoint(c, jsonEndpoint(link), status, -1, () -> true);
    }

    static boolean importTvLink(Context c, String link, BooleanSupplier current) throws Exception {
        // revision is captured when the call starts, before the fetch. A save or delete that
        // finishes in the meantime makes this return false without writing, and current lets the
        // caller abandon the result.
        return saveFromEndpoint(c, jsonEndpoint(link), status -> {}, revision, current);
    }

    /**
     * A save discarded because a save or delete finished during the fetch is an ImportFailure, so
     * the screen does not report it as saved.
     */
    static void refresh(Context c, Consumer<String> status) throws Exception {
        // The supplier is always true here, so a false result can only come from the revision
        // check.
        if (!refresh(c, status, () -> true))
            throw new ImportFailure("Подписка изменилась во время обновления. Обнови её ещё раз.");
    }

    /**
     * The saved file and revision are read together under the lock, so the revision check later
     * compares against the state the endpoint came from. load throws if nothing is saved yet.
     */
    static boolean refresh(Context c, Consumer<String> status, BooleanSupplier current)
            throws Exception {
        JSONObject saved;
        long loadedRevision;
        synchronized (STORAGE_LOCK) {
            saved = load(c);
            loadedRevision = revision;
        }
        String endpoint = saved.optString("endpoint");
        // Results saved without an endpoint key cannot be refreshed until a link is imported
        // again.
        if (endpoint.isEmpty()) throw new ImportFailure("Один раз добавь прежнюю ссылку, чтобы включить обновление.");
        return saveFromEndpoint(c, jsonEndpoint(endpoint), status, loadedRevision, current);
    }

    /**
     * Returns 64 lowercase hex characters of SHA-256 over a fixed prefix plus ANDROID_ID, or an
     * empty string when ANDROID_ID is unavailable.
     */
    static String deviceId(Context c) throws Exception {
        String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) return "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(("hanterapp-vpn:" + androidId).getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        // Masking to 0–255 makes each byte print as exactly two hex digits, e.g. -1 becomes ff.
        for (byte value : hash) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    private static boolean saveFromEndpoint(Context c, URI endpoint, Consumer<String> status,
                                          long expectedRevision, BooleanSupplier current)
            throws Exception {
        JSONObject loaded;
        String device = deviceId(c);
        try {
            // Order matters: SSLPeerUnverifiedException and SSLHandshakeException are subclasses
            // of SSLException, and ImportFailure is an IOException. Each is caught before its
            // broader type, so messages stay specific and ImportFailure messages pass through.
            loaded = fetchProfiles(endpoint, device, status);
        } catch (SSLPeerUnverifiedException error) {
            throw new ImportFailure("TLS: подлинность HTTPS-сервера не подтверждена.");
        } catch (SSLHandshakeException error) {
            throw new ImportFailure("TLS: не удалось установить защищённое соединение. "
                    + "Проверь дату и время телефона.");
        } catch (SSLException error) {
            throw new ImportFailure("TLS: защищённое соединение прервано.");
        } catch (UnknownHostException error) {
            throw new ImportFailure("Сеть: DNS не смог определить адрес сервера.");
        } catch (SocketTimeoutException error) {
            throw new ImportFailure("Сеть: истекло время ожидания соединения или ответа.");
        } catch (ConnectException | NoRouteToHostException error) {
            throw new ImportFailure("Сеть: не удалось подключиться к серверу.");
        } catch (ImportFailure error) {
            throw error;
        } catch (IOException error) {
            throw new ImportFailure("Сеть: ошибка чтения HTTPS-ответа.");
        }
        // Trial conversion with the user's full-routing setting. The config is thrown away; the
        // call only ensures that a result which cannot be converted is never saved. A null result
        // (expired with no usable grace profile) passes.
        try {
            SharedPreferences settings = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
            tunnelConfig(loaded, settings.getBoolean("full", false));
        } catch (Exception error) {
            throw new ImportFailure("Nexus вернул конфигурацию, несовместимую с выбранной маршрутизацией.");
        }
        // The normalized URI is stored; refresh feeds it back through jsonEndpoint.
        loaded.put("endpoint", endpoint.toASCIIString());
        status.accept("Конфигурации найдены. Сохраняю подписку.");
        synchronized (STORAGE_LOCK) {
            // && binds tighter than ||. The save is dropped if the caller is no longer current, or
            // if a revision was expected and has moved, e.g. expected 5 while revision is 6.
            if (!current.getAsBoolean() || expectedRevision >= 0 && expectedRevision != revision) {
                return false;
            }
            // When the new response is expired and has no grace profile, telegramEnded is carried
            // over from an earlier save of the same endpoint that had a grace profile or was
            // already marked. A missing earlier file is ignored.
            if (loaded.optBoolean("expired") && !loaded.has(GRACE)) {
                try {
                    JSONObject previous = load(c);
                    if (endpoint.toASCIIString().equals(previous.optString("endpoint"))
                            && (previous.has(GRACE) || previous.optBoolean("telegramEnded"))) {
                        loaded.put("telegramEnded", true);
                    }
                } catch (IOException ignored) {}
            }
            AtomicFile target = storage(c);
            // savedAt is added only once the write has started. revision rises only after
            // finishWrite succeeds; on failure failWrite discards the partial write and the error
            // is rethrown.
            FileOutputStream output = target.startWrite();
            try {
                loaded.put("savedAt", System.currentTimeMillis());
                output.write(loaded.toString().getBytes(StandardCharsets.UTF_8));
                target.finishWrite(output);
                revision++;
            } catch (Exception error) {
                target.failWrite(output);
                throw error;
            }
        }
        // Runs after the lock is released and only for a save that was written.
        EvvatorVpnService.subscriptionUpdated();
        RenewalReminder.schedule(c);
        return true;
    }
    /**
     * The header holds hours as a decimal number. For example, "12" gives 43,200,000 ms. "0.0001"
     * gives 360 ms, which is below the 1 s minimum, so one hour is used. NaN, Infinity,
     * out-of-range or unparsable values also fall back to one hour.
     */
    static long updateInterval(String header) {
        final long hour = 60L * 60L * 1000L;
        if (header != null) {
            try {
                double hours = Double.parseDouble(header.trim());
                double millis = hours * hour;
                if (millis >= 1_000 && millis <= 4.611686018427388E18) return (long) millis;
            } catch (NumberFormatException ignored) {}
        }
        return hour;
    }
    /**
     * Seconds since the epoch taken from details, or -1 if none was recorded.
     */
    static long expiry(JSONObject profile) {
        JSONObject details = profile.optJSONObject(DETAILS);
        return details == null ? -1 : details.optLong("expiresAt", -1);
    }

    /**
     * For a result that is not expired, this is the automatic profile, which may be null. For an
     * expired result, the grace profile is returned only while graceExpiry, in seconds, is later
     * than now.
     */
    static JSONObject usableProfile(JSONObject profiles) {
        if (!profiles.optBoolean("expired")) return profiles.optJSONObject(AUTO);
        long graceExpires = graceExpiry(profiles);
        return graceExpires > System.currentTimeMillis() / 1000 ? profiles.optJSONObject(GRACE) : null;
    }

    /**
     * Returns -1 when there is no grace profile or its remarks contain "без срока", so
     * usableProfile returns null in both cases.
     */
    static long graceExpiry(JSONObject profiles) {
        JSONObject grace = profiles.optJSONObject(GRACE);
        if (grace == null || grace.optString("remarks").contains("без срока")) return -1;
        return expiry(profiles);
    }

    /**
     * Both arguments are in seconds. Minutes round up: 3601 s left gives (3601 + 59) / 60 = 61,
     * printed as hours 01 and minutes 01; 61 s left shows two minutes.
     */
    static String graceCountdown(long expiresAt, long now) {
        if (expiresAt <= 0) return "Nexus не передал время окончания доступа к Telegram";
        if (expiresAt <= now) return "Доступ к Telegram закончился";
        long minutes = (expiresAt - now + 59) / 60;
        return String.format(Locale.ROOT, "Осталось %02d ч %02d мин",
                minutes / 60, minutes % 60);
    }

    /**
     * Returns null when nothing is usable. Full routing is applied only while the subscription is
     * not expired; an expired result gets the restricted routing instead. Only top-level keys are
     * removed from the copy.
     */
    static JSONObject tunnelConfig(JSONObject profiles, boolean full) throws Exception {
        JSONObject selected = usableProfile(profiles);
        if (selected == null) return null;
        boolean expired = profiles.optBoolean("expired");
        JSONObject config = new JSONObject(forTunnel(selected, full && !expired));
        if (expired) restrictToTelegram(config);
        for (String key : new String[] {
                "remarks", "name", "ps", "title", "meta", "subscription", "autoSelect",
                "webPageUrl", "profileWebPageUrl", "brand"}) config.remove(key);
        return config;
    }

    /**
     * Uses the tag of the first vless outbound, and getString throws if it has none. The existing
     * routing, balancers included, is replaced entirely. tcp and udp traffic goes to that outbound
     * only for the IP ranges in telegramNetworks; all other tcp and udp traffic goes to the
     * appended blackhole outbound.
     */
    private static void restrictToTelegram(JSONObject config) throws Exception {
        JSONArray outbounds = config.getJSONArray("outbounds");
        String outboundTag = "";
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.getJSONObject(index);
            if ("vless".equals(outbound.optString("protocol"))) {
                outboundTag = outbound.getString("tag");
                break;
            }
        }
        if (outboundTag.isEmpty()) throw new IOException("Missing Telegram outbound");
        final String dropTag = "evvator-telegram-drop";
        outbounds.put(new JSONObject().put("tag", dropTag).put("protocol", "blackhole"));
        var telegramNetworks = new JSONArray(Arrays.asList(
                "91.108.56.0/22", "91.108.4.0/22", "91.108.8.0/22", "91.108.16.0/22",
                "91.108.12.0/22", "149.154.160.0/20", "91.105.192.0/23", "91.108.20.0/22",
                "185.76.151.0/24", "2001:b28:f23d::/48", "2001:b28:f23f::/48",
                "2001:67c:4e8::/48", "2001:b28:f23c::/48", "2a0a:f280::/32"));
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("type", "field").put("ip", telegramNetworks)
                        .put("outboundTag", outboundTag))
                .put(new JSONObject().put("type", "field").put("network", "tcp,udp")
                        .put("outboundTag", dropTag));
        config.put("routing", new JSONObject().put("domainStrategy", "IPOnDemand").put("rules", rules));
    }
    /**
     * Structural comparison: object key order is ignored, array order counts. Leaves use
     * Objects.equals, so the number types must match as well: Integer 1 and Long 1 compare
     * unequal.
     */
    static boolean sameConfig(Object first, Object second) {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            JSONObject a = (JSONObject) first;
            JSONObject b = (JSONObject) second;
            // With equal sizes, checking each key of a against b is enough, because a JSONObject
            // cannot hold a null value.
            if (a.length() != b.length()) return false;
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!sameConfig(a.opt(key), b.opt(key))) return false;
            }
            return true;
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray a = (JSONArray) first;
            JSONArray b = (JSONArray) second;
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) {
                if (!sameConfig(a.opt(i), b.opt(i))) return false;
            }
            return true;
        }
        return Objects.equals(first, second);
    }

    /**
     * Finds expire=<digits> in a semicolon-separated header, ignoring case and spaces. "upload=0;
     * download=10; total=100; expire=1700000000" gives 1700000000. Digits too long for a long, or
     * values above the fixed limit, give -1.
     */
    static long expirySeconds(String userinfo) {
        if (userinfo == null) return -1;
        Matcher expire = Pattern.compile("(?:^|;)\\s*expire\\s*=\\s*(\\d+)\\s*(?:;|$)",
                Pattern.CASE_INSENSITIVE).matcher(userinfo);
        if (!expire.find()) return -1;
        try {
            long expiresAt = Long.parseLong(expire.group(1));
            return expiresAt <= 253_402_300_799L ? expiresAt : -1;
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    /**
     * Returns an empty string for null, overlong, unparsable, non-https, hostless or user-info
     * values. Fragments are allowed here, unlike validHttps. The ASCII form percent-encodes
     * non-ASCII characters.
     */
    static String safeActionUrl(String value) {
        if (value == null || value.length() > 2048) return "";
        try {
            URI parsed = URI.create(value.trim());
            return "https".equalsIgnoreCase(parsed.getScheme()) && parsed.getHost() != null
                    && parsed.getRawUserInfo() == null ? parsed.toASCIIString() : "";
        } catch (IllegalArgumentException error) { return ""; }
    }

    /**
     * Only array entries with an outbounds array are considered. A profile counts as automatic
     * when it has an autoSelect object, routing.balancers, and observatory or burstObservatory.
     * The first such profile becomes AUTO.
     */
    static JSONObject select(JSONArray source) throws Exception {
        JSONObject result = new JSONObject();
        for (int index = 0; index < source.length(); index++) {
            JSONObject profile = source.optJSONObject(index);
            if (profile == null || profile.optJSONArray("outbounds") == null) continue;
            JSONObject routing = profile.optJSONObject("routing");
            boolean automatic = profile.optJSONObject("autoSelect") != null
                    && routing != null && routing.optJSONArray("balancers") != null
                    && (profile.has("observatory") || profile.has("burstObservatory"));
            if (automatic) {
                if (!result.has(AUTO)) result.put(AUTO, profile);
                continue;
            }
            // Automatic profiles skip this check because of the continue above. The first other
            // profile whose remarks carry either spelling of the label and that has routing.rules
            // becomes ANTI.
            String remarks = profile.optString("remarks").toLowerCase(Locale.ROOT);
            if ((remarks.contains("анти-глушилка") || remarks.contains("антиглушилка"))
                    && !result.has(ANTI) && routing != null && routing.optJSONArray("rules") != null) {
                result.put(ANTI, profile);
            }
        }
        if (!result.has(AUTO)) {
            boolean fallback = false;
            JSONObject grace = null;
            for (int index = 0; index < source.length(); index++) {
                JSONObject profile = source.optJSONObject(index);
                if (profile == null) continue;
                JSONArray outbounds = profile.optJSONArray("outbounds");
                for (int outIndex = 0; outbounds != null && outIndex < outbounds.length(); outIndex++) {
                    JSONObject outbound = outbounds.optJSONObject(outIndex);
                    if (outbound == null || !"vless".equals(outbound.optString("protocol"))) continue;
                    JSONObject settings = outbound.optJSONObject("settings");
                    JSONArray servers = settings == null ? null : settings.optJSONArray("vnext");
                    JSONObject server = servers == null ? null : servers.optJSONObject(0);
                    if (server == null) continue;
                    JSONArray users = server.optJSONArray("users");
                    JSONObject user = users == null ? null : users.optJSONObject(0);
                    if ("127.0.0.1".equals(server.optString("address"))
                            && server.optInt("port") == 1 && user != null
                            && "00000000-0000-4000-8000-000000000001".equals(user.optString("id"))) {
                        fallback = true;
                    } else if (profile.optString("remarks")
                            .matches("(?is)^\\s*Telegram(?:\\s*[—–-].*)?\\s*$")) {
                        grace = profile;
                    }
                }
            }
            if (!fallback) throw new IOException("Full Auto profile missing");
            // A fresh object replaces result, so an ANTI entry found in the first pass is not
            // kept.
            result = new JSONObject().put("expired", true);
            if (grace != null) result.put(GRACE, grace);
        }
        return result;
    }

    /**
     * Extracts "used / total unit" from the remarks, where the total may be ∞. No-break spaces are
     * turned into plain spaces first, because \s does not match them. "Анти 1,5 / 10 гб" gives
     * "1,5 / 10 ГБ"; no match gives an empty string.
     */
    static String antiUsage(JSONObject profile) {
        if (profile == null) return "";
        String remarks = profile.optString("remarks")
                .replace('\u00a0', ' ').replace('\u202f', ' ');
        Matcher usage = Pattern.compile("([\\d]+(?:[.,]\\d+)?)\\s*/\\s*([\\d]+(?:[.,]\\d+)?|∞)\\s*(ГБ|МБ|ТБ)",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(remarks);
        return usage.find()
                ? usage.group(1) + " / " + usage.group(2) + " "
                + usage.group(3).toUpperCase(Locale.ROOT) : "";
    }

    /**
     * True when a vless outbound of anti has the same settings and streamSettings, compared as
     * strings, as a tagged vless outbound of auto. That auto outbound's tag must be a balancer's
     * fallbackTag or start with a non-empty selector prefix.
     */
    static boolean antiInAuto(JSONObject auto, JSONObject anti) {
        if (auto == null || anti == null) return false;
        JSONArray antiOutbounds = anti.optJSONArray("outbounds");
        JSONArray autoOutbounds = auto.optJSONArray("outbounds");
        JSONObject routing = auto.optJSONObject("routing");
        JSONArray balancers = routing == null ? null : routing.optJSONArray("balancers");
        if (antiOutbounds == null || autoOutbounds == null || balancers == null) return false;
        for (int antiIndex = 0; antiIndex < antiOutbounds.length(); antiIndex++) {
            JSONObject antiOutbound = antiOutbounds.optJSONObject(antiIndex);
            if (antiOutbound == null || !"vless".equals(antiOutbound.optString("protocol"))) continue;
            for (int autoIndex = 0; autoIndex < autoOutbounds.length(); autoIndex++) {
                JSONObject autoOutbound = autoOutbounds.optJSONObject(autoIndex);
                if (autoOutbound == null || !"vless".equals(autoOutbound.optString("protocol"))) continue;
                if (!antiOutbound.optString("settings").equals(autoOutbound.optString("settings"))
                        || !antiOutbound.optString("streamSettings")
                        .equals(autoOutbound.optString("streamSettings"))) continue;
                String tag = autoOutbound.optString("tag");
                if (tag.isEmpty()) continue;
                for (int balancerIndex = 0; balancerIndex < balancers.length(); balancerIndex++) {
                    JSONObject balancer = balancers.optJSONObject(balancerIndex);
                    if (balancer == null) continue;
                    if (tag.equals(balancer.optString("fallbackTag"))) return true;
                    JSONArray selectors = balancer.optJSONArray("selector");
                    for (int selector = 0; selectors != null && selector < selectors.length(); selector++) {
                        String prefix = selectors.optString(selector);
                        if (!prefix.isEmpty() && tag.startsWith(prefix)) return true;
                    }
                }
            }
        }
        return false;
    }
    static String forTunnel(JSONObject profile) throws Exception {
        return forTunnel(profile, false);
    }
    /**
     * Works on a deep copy made by a string round trip. Sniffing options come from the original
     * inbound tagged socks if one has them; destOverride and routeOnly are filled in only when
     * absent, while enabled is always forced on.
     */
    static String forTunnel(JSONObject profile, boolean fullTunnel) throws Exception {
        JSONObject tunnel = new JSONObject(profile.toString());
        JSONObject sniffing = new JSONObject();
        JSONArray inbounds = profile.optJSONArray("inbounds");
        for (int index = 0; inbounds != null && index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.optJSONObject(index);
            if (inbound != null && "socks".equals(inbound.optString("tag")) && inbound.has("sniffing")) {
                // Copied because the loop reads the caller's profile, not the copy, and the puts
                // below would otherwise change it.
                sniffing = new JSONObject(inbound.getJSONObject("sniffing").toString());
                break;
            }
        }
        sniffing.put("enabled", true);
        if (!sniffing.has("destOverride"))
            sniffing.put("destOverride", new JSONArray().put("http").put("tls").put("quic"));
        if (!sniffing.has("routeOnly")) sniffing.put("routeOnly", true);
        // All inbounds are replaced by this single tun inbound. Because the tag stays socks,
        // routing rules keyed on that inbound tag still match.
        JSONObject inbound = new JSONObject()
                .put("tag", "socks")
                .put("protocol", "tun")
                .put("port", 0)
                .put("settings", new JSONObject().put("name", "evvator0").put("MTU", 1500))
                .put("sniffing", sniffing);
        tunnel.put("inbounds", new JSONArray().put(inbound));
        // Runs after the inbound replacement and throws IOException for routing it cannot convert.
        if (fullTunnel) fullRouting(tunnel);
        tunnel.put("log", new JSONObject().put("loglevel", "none")
                .put("access", "none").put("error", "none"));
        return tunnel.toString();
    }

    /**
     * Returns false, leaving tunnel untouched, unless a catch-all rule names an existing balancer,
     * every balancer has a fallbackTag, and no freedom outbound is a fallback or matched by a
     * selector prefix. Missing routing, rules, balancers or outbounds throw instead.
     */
    static boolean attachExitProbe(JSONObject tunnel, JSONObject probe) throws Exception {
        JSONObject routing = tunnel.getJSONObject("routing");
        JSONArray rules = routing.getJSONArray("rules");
        JSONArray balancers = routing.getJSONArray("balancers");
        JSONArray outbounds = tunnel.getJSONArray("outbounds");
        String rootTag = "";
        for (int index = 0; index < rules.length(); index++) {
            JSONObject rule = rules.getJSONObject(index);
            if (!rule.has("balancerTag") || rule.has("inboundTag") || rule.has("domain")
                    || rule.has("ip") || rule.has("port")
                    || !"tcp,udp".equals(rule.optString("network"))) continue;
            rootTag = rule.getString("balancerTag");
            break;
        }
        if (rootTag.isEmpty()) return false;
        boolean rootExists = false;
        for (int index = 0; index < balancers.length(); index++) {
            JSONObject balancer = balancers.getJSONObject(index);
            if (rootTag.equals(balancer.optString("tag"))) rootExists = true;
            String fallbackTag = balancer.optString("fallbackTag");
            if (fallbackTag.isEmpty()) return false;
            JSONArray selector = balancer.getJSONArray("selector");
            for (int outbound = 0; outbound < outbounds.length(); outbound++) {
                JSONObject target = outbounds.getJSONObject(outbound);
                if (!"freedom".equals(target.optString("protocol"))) continue;
                String tag = target.optString("tag");
                if (fallbackTag.equals(tag)) return false;
                for (int match = 0; match < selector.length(); match++) {
                    // An empty selector prefix matches every tag, so it rejects the config
                    // whenever any freedom outbound exists.
                    if (tag.startsWith(selector.getString(match))) return false;
                }
            }
        }
        if (!rootExists) return false;
        String probeTag = probe.getString("tag");
        // The probe rule goes first, ahead of the existing rules, and sends traffic from the
        // probe's inbound tag to the root balancer.
        JSONArray updated = new JSONArray()
                .put(new JSONObject().put("type", "field")
                        .put("inboundTag", new JSONArray().put(probeTag))
                        .put("balancerTag", rootTag));
        for (int index = 0; index < rules.length(); index++) updated.put(rules.get(index));
        routing.put("rules", updated);
        tunnel.getJSONArray("inbounds").put(probe);
        return true;
    }

    /**
     * Rebuilds the rules list so that only rules for a single auto-…-reentry inbound survive,
     * followed by one catch-all rule to the balancer. Domain, IP and direct rules from the profile
     * are dropped. Throws IOException when no catch-all balancer exists, the balancer is missing,
     * the drop tag is already used or a selector covers a freedom outbound.
     */
    private static void fullRouting(JSONObject tunnel) throws Exception {
        JSONObject routing = tunnel.getJSONObject("routing");
        JSONArray sourceRules = routing.getJSONArray("rules");
        JSONArray outbounds = tunnel.getJSONArray("outbounds");
        JSONArray rules = new JSONArray();
        String balancerTag = "";
        for (int index = 0; index < sourceRules.length(); index++) {
            JSONObject rule = sourceRules.getJSONObject(index);
            String selectedTag = rule.optString("balancerTag");
            JSONArray inbound = rule.optJSONArray("inboundTag");
            boolean allTraffic = !selectedTag.isEmpty() && inbound == null
                    && !rule.has("domain") && !rule.has("ip") && !rule.has("port")
                    && "tcp,udp".equals(rule.optString("network"));
            // Later catch-all rules overwrite earlier ones, so the last one in the list decides
            // the balancer.
            if (allTraffic) balancerTag = selectedTag;
            // For example, a rule with inboundTag ["auto-eu-reentry"] and a balancerTag is kept in
            // its original order.
            if (inbound != null && inbound.length() == 1
                    && inbound.optString(0).matches("^auto-.*-reentry$")
                    && !selectedTag.isEmpty()) {
                rules.put(rule);
            }
        }
        if (balancerTag.isEmpty()) {
            throw new IOException("No automatic VPN route");
        }

        JSONArray balancers = routing.getJSONArray("balancers");
        boolean requestedBalancerExists = false;
        for (int index = 0; index < balancers.length(); index++) {
            if (balancerTag.equals(balancers.getJSONObject(index).optString("tag"))) {
                requestedBalancerExists = true;
            }
        }
        if (!requestedBalancerExists) throw new IOException("Missing balancer");

        final String dropTag = "evvator-full-drop";
        for (int index = 0; index < outbounds.length(); index++) {
            if (dropTag.equals(outbounds.getJSONObject(index).optString("tag"))) {
                throw new IOException("Conflicting outbound tag");
            }
        }
        // Added before the balancer loop, so a fallback replaced below points at an outbound that
        // exists.
        outbounds.put(new JSONObject().put("tag", dropTag).put("protocol", "blackhole"));

        // Fallback, не ведущий в туннельный или blackhole-выход, заменяется на drop.
        for (int index = 0; index < balancers.length(); index++) {
            JSONObject balancer = balancers.getJSONObject(index);
            String fallbackTag = balancer.optString("fallbackTag");
            boolean fallbackExists = false;
            for (int outIndex = 0; outIndex < outbounds.length(); outIndex++) {
                JSONObject outbound = outbounds.getJSONObject(outIndex);
                String protocol = outbound.optString("protocol");
                if (fallbackTag.equals(outbound.optString("tag"))
                        && ("vless".equals(protocol) || "trojan".equals(protocol)
                        || "loopback".equals(protocol) || "blackhole".equals(protocol))) {
                    fallbackExists = true;
                }
                // Селектор балансировщика не должен захватывать прямой freedom-выход.
                if ("freedom".equals(protocol)) {
                    JSONArray selector = balancer.optJSONArray("selector");
                    for (int selectorIndex = 0; selector != null
                            && selectorIndex < selector.length(); selectorIndex++) {
                        if (outbound.optString("tag").startsWith(selector.optString(selectorIndex))) {
                            throw new IOException("Direct route in automatic balancer");
                        }
                    }
                }
            }
            if (!fallbackExists) balancer.put("fallbackTag", dropTag);
        }

        // Appended after the kept reentry rules, so those stay ahead of the catch-all.
        rules.put(new JSONObject().put("type", "field").put("network", "tcp,udp")
                .put("balancerTag", balancerTag));
        routing.put("domainStrategy", "AsIs").put("rules", rules);
    }
}
