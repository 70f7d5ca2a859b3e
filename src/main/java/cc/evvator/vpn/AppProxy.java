/*
 * Holds the per-app VPN routing choice and moves it between JSON in the "settings" shared
 * preferences and a VpnService.Builder. The choice is an on/off flag, an only-or-bypass mode and a
 * sorted set of package ids. load and decode turn stored JSON into an instance, while encode and
 * save write it back. installed narrows the saved ids to packages present on the device, other
 * than this app. apply and signature both work from that narrowed set, so uninstalled ids stay
 * stored but never reach the builder.
 */
package cc.evvator.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppProxy {
    boolean enabled;
    boolean only;
    final TreeSet<String> packages = new TreeSet<>();

    /**
     * Any failure, including a missing or malformed stored value, yields a fresh instance with
     * routing off, bypass mode and no packages.
     */
    static AppProxy load(Context context) {
        try {
            return decode(context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("appProxy", ""));
        } catch (Exception e) {
            return new AppProxy();
        }
    }

    String encode() throws Exception {
        return new JSONObject()
                .put("version", 1)
                .put("enabled", enabled)
                .put("mode", only ? "only" : "bypass")
                .put("packages", new JSONArray(packages))
                .toString();
    }

    /**
     * Any bad field throws before the instance is returned, so a bad input never yields a
     * half-filled result; duplicate ids collapse in the TreeSet.
     */
    static AppProxy decode(String value) throws Exception {
        if (value.length() > 256 * 1024) throw new IllegalArgumentException();
        var json = new JSONObject(value);
        var result = new AppProxy();
        if (json.getInt("version") != 1) throw new IllegalArgumentException();
        result.enabled = json.getBoolean("enabled");
        var mode = json.getString("mode");
        if (!"only".equals(mode) && !"bypass".equals(mode)) throw new IllegalArgumentException();
        result.only = "only".equals(mode);
        var array = json.getJSONArray("packages");
        if (array.length() > 2048) throw new IllegalArgumentException();
        for (var i = 0; i < array.length(); i++) {
            var id = array.getString(i);
            // Each dot-separated segment starts with a letter followed by letters, digits or
            // underscores: "com.example.app_2" passes, "1app" and "a..b" fail.
            if (id.length() > 220 || !id.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")) throw new IllegalArgumentException();
            result.packages.add(id);
        }
        return result;
    }

    void save(Context context) throws Exception {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("appProxy", encode()).apply();
    }

    Set<String> installed(Context context) {
        var installed = new TreeSet<String>();
        for (var id : packages) {
            if (id.equals(context.getPackageName())) continue;
            try {
                context.getPackageManager().getApplicationInfo(id, 0);
                installed.add(id);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return installed;
    }

    /**
     * Equal mode and installed set give equal strings: enabled bypass with {a.b, c.d} installed
     * gives "bypass:[a.b, c.d]", and disabled or hides gives "-".
     */
    String signature(Context context, boolean hides) {
        return enabled && !hides ? (only ? "only:" : "bypass:") + installed(context) : "-";
    }

    /**
     * Only mode returns early because VpnService.Builder rejects mixing allowed and disallowed
     * apps, and an empty allowed list would send every app through the tunnel. Every other case
     * first excludes this app from the tunnel.
     */
    void apply(Context context, VpnService.Builder builder, boolean hides) throws PackageManager.NameNotFoundException {
        if (enabled && !hides && only) {
            var installed = installed(context);
            if (installed.isEmpty()) throw new IllegalStateException("Выбери хотя бы одно установленное приложение");
            for (var id : installed) builder.addAllowedApplication(id);
            return;
        }
        builder.addDisallowedApplication(context.getPackageName());
        if (enabled && !hides) {
            for (var id : installed(context)) builder.addDisallowedApplication(id);
        }
    }

    String description() {
        return enabled ? (only ? " · Только выбранные через VPN" : " · Обход для выбранных") : "";
    }
}
