/*
 * Finds per-app import links for Happ, INCY and Karing on the web portal that belongs to a
 * subscription endpoint. fetch derives the /open/ portal address from the JSON endpoint, follows
 * redirects by hand while carrying cookies, and passes the HTML to extract. extract keeps at most
 * one link per app, and accepts it only when the link's target stays on the endpoint's HTTPS
 * origin or, for Happ crypt links, matches a fixed shape. deviceAccount picks a cabinet page from
 * a profile, or falls back to the same portal address.
 */
package cc.evvator.vpn;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DeviceLinks {
    /**
     * The app names that extract uses as map keys.
     */
    static final String[] APPS = {"Happ", "INCY", "Karing"};
    /**
     * Matches only double-quoted href attributes with one of the three schemes, ignoring case, and
     * captures the link without its quotes.
     */
    private static final Pattern HREF = Pattern.compile(
            "href\\s*=\\s*\"((?:happ|incy|karing)://[^\"]+)\"",
            Pattern.CASE_INSENSITIVE);

    /**
     * The value to hand out: the plain remote subscription URL when the deep link wraps one,
     * otherwise the deep link itself.
     */
    final String share;
    /**
     * The original deep link, as found on the page after unescaping.
     */
    final String open;

    DeviceLinks(String share, String open) {
        this.share = share;
        this.open = open;
    }

    static Map<String, DeviceLinks> fetch(String endpoint) throws Exception {
        URI json = Profiles.jsonEndpoint(endpoint);
        URI current = portal(endpoint);
        // Cookies are keyed by name, so a later Set-Cookie for the same name replaces the earlier
        // one, while LinkedHashMap keeps the order of first arrival in the Cookie header.
        Map<String, String> cookies = new LinkedHashMap<>();
        // Makes at most five requests, so follows at most four redirects, each
        // of which must stay on the endpoint's origin.
        for (int hops = 0; hops < 5; hops++) {
            HttpsURLConnection connection =
                    (HttpsURLConnection) current.toURL().openConnection();
            // Automatic redirects are off so that each Location can be checked against the origin
            // and its cookies collected before the next hop.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("Accept", "text/html");
            if (!cookies.isEmpty()) {
                connection.setRequestProperty(
                        "Cookie", String.join("; ", cookies.values()));
            }
            try {
                int status = connection.getResponseCode();
                for (Map.Entry<String, List<String>> header
                        : connection.getHeaderFields().entrySet()) {
                    if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                    for (String cookie : header.getValue()) {
                        // Keeps only the name=value part; for example "sid=abc; Path=/" stores
                        // "sid=abc" under "sid", and entries without a name before '=' are
                        // dropped.
                        String pair = cookie.split(";", 2)[0];
                        int split = pair.indexOf('=');
                        if (split > 0) {
                            cookies.put(pair.substring(0, split), pair);
                        }
                    }
                }
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException();
                    // resolve turns a relative Location into an absolute URI against the page that
                    // sent it.
                    current = current.resolve(location);
                    if (!sameOrigin(json, current)) throw new IOException();
                    continue;
                }
                // Any other status, including client and server errors, ends the fetch.
                if (status != 200) throw new IOException();
                return extract(new String(Profiles.read(
                        connection.getInputStream()), StandardCharsets.UTF_8),
                        json);
            } finally {
                connection.disconnect();
            }
        }
        // Reached when the fifth response is still a redirect.
        throw new IOException();
    }

    static URI portal(String endpoint) throws Exception {
        URI json = Profiles.jsonEndpoint(endpoint);
        String path = json.getRawPath();
        if (!path.matches("^/json/[^/]+$")) {
            throw new IllegalArgumentException();
        }
        return json.resolve(path.replaceFirst("^/json/", "/open/"));
    }

    static URI deviceAccount(JSONObject profile) throws Exception {
        String endpoint = profile.getString("endpoint");
        URI json = Profiles.jsonEndpoint(endpoint);
        JSONObject auto = profile.optJSONObject("auto");
        // Only a same-origin cabinet page without query or fragment is
        // accepted; otherwise the portal page is used.
        if (auto != null) {
            // profileWebPageUrl is tried before webPageUrl, and a value that URI.create rejects
            // only moves on to the next field.
            for (String field : new String[]{
                    "profileWebPageUrl", "webPageUrl"}) {
                try {
                    URI account = URI.create(auto.optString(field));
                    if (sameOrigin(json, account)
                            && account.getRawUserInfo() == null
                            && account.getRawFragment() == null
                            && account.getRawQuery() == null
                            && account.getRawPath().matches(
                                    "^/cabinet/[A-Za-z0-9_-]+/?$")) {
                        return account;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return portal(endpoint);
    }

    /**
     * putIfAbsent means the first acceptable link for each app on the page wins, and later ones
     * are ignored.
     */
    static Map<String, DeviceLinks> extract(String html, URI portal) {
        Map<String, DeviceLinks> result = new LinkedHashMap<>();
        Matcher matcher = HREF.matcher(html);
        while (matcher.find()) {
            // Links in href attributes are HTML-escaped, so "&amp;" is turned back into the "&"
            // that query strings need.
            String share = matcher.group(1).replace("&amp;", "&");
            // The lower-cased copy is used only for matching; the stored link keeps its original
            // case.
            String lower = share.toLowerCase(Locale.ROOT);
            try {
                // A Happ crypt link carries no readable target, so it is accepted on shape alone
                // and used for both fields.
                if (lower.matches("^happ://crypt[0-9]+/[^\\s<>]+$")) {
                    result.putIfAbsent("Happ", new DeviceLinks(share, share));
                } else if (lower.startsWith("happ://add/")) {
                    String remote = share.substring("happ://add/".length());
                    if (sameOrigin(portal, URI.create(remote))) {
                        result.putIfAbsent("Happ",
                                new DeviceLinks(remote, share));
                    }
                } else if (lower.matches("^incy://crypt1/[a-z0-9_-]+$")) {
                    // An INCY crypt1 link is unwrapped by IncyLink.unwrap so that its real target
                    // can pass the same origin test.
                    if (sameOrigin(portal, URI.create(IncyLink.unwrap(share)))) {
                        result.putIfAbsent("INCY", new DeviceLinks(share, share));
                    }
                } else if (lower.startsWith("incy://import/")
                        || lower.startsWith("incy://add/")) {
                    String remote = share.substring(share.indexOf('/', "incy://".length()) + 1);
                    if (sameOrigin(portal, URI.create(remote))) {
                        result.putIfAbsent("INCY",
                                new DeviceLinks(remote, share));
                    }
                } else if (lower.startsWith("karing://install-config?")) {
                    // The target sits percent-encoded in the url parameter and must also point
                    // under /sub-plain/karing- on the portal's origin.
                    for (String part : URI.create(share).getRawQuery().split("&")) {
                        if (part.startsWith("url=")) {
                            String remote = URLDecoder.decode(
                                    part.substring(4), "UTF-8");
                            URI karing = URI.create(remote);
                            if (sameOrigin(portal, karing) &&
                                    karing.getPath().startsWith("/sub-plain/karing-")) {
                                result.putIfAbsent("Karing",
                                        new DeviceLinks(remote, share));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Malformed links are skipped.
            }
        }
        return result;
    }

    private static boolean sameOrigin(URI base, URI value) {
        return "https".equalsIgnoreCase(value.getScheme())
                && value.getRawUserInfo() == null
                && base.getHost().equalsIgnoreCase(value.getHost())
                && (base.getPort() < 0 ? 443 : base.getPort())
                == (value.getPort() < 0 ? 443 : value.getPort());
    }
}
