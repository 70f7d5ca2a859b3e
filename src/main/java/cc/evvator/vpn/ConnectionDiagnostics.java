/*
 * Runs three connection checks and reports each as passed, failed or not checked: whether Android
 * has a validated uplink, whether the saved subscription endpoint answers, and whether traffic
 * leaves through the running tunnel. Every check returns a Result built by one of the three
 * private factories, and report() appends the machine code in brackets to the readable text. The
 * tunnel check reads the static busy, connectedAt and activeExitCheck fields of EvvatorVpnService,
 * and it reads them again after the blocking probe, so a tunnel change during a check is reported
 * as not checked rather than as a failure.
 */
package cc.evvator.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

final class ConnectionDiagnostics {
    static Result pending() {
        return skipped("ожидание проверки", "PENDING");
    }

    /**
     * Immutable outcome: status is set by the factory that builds it, reason is the readable
     * cause, and code is the stable identifier that report() shows in brackets.
     */
    static final class Result {
        private final String status;
        private final String reason;
        private final String code;

        private Result(String status, String reason, String code) {
            this.status = status;
            this.reason = reason;
            this.code = code;
        }

        String text() {
            return status + (reason.isEmpty() ? "" : "" + reason);
        }

        String report() {
            return text() + " [" + code + "]";
        }
    }

    private static Result ok() {
        return new Result("", "", "");
    }

    private static Result error(String reason, String code) {
        return new Result("", reason, code);
    }

    private static Result skipped(String reason, String code) {
        return new Result("Не проверено", reason, code);
    }

    /**
     * When the active network is the VPN itself, its validation says nothing about the real
     * uplink, so the method checks the underlying networks instead; otherwise the active network's
     * own VALIDATED capability decides.
     */
    static Result internet(Context context) {
        ConnectivityManager connectivity =
                context.getSystemService(ConnectivityManager.class);
        if (connectivity == null) {
            return skipped("сведения о сети недоступны", "NETWORK_UNAVAILABLE");
        }
        NetworkCapabilities active = connectivity.getNetworkCapabilities(
                connectivity.getActiveNetwork());
        // No capabilities for the active network, including when there is no active network at
        // all, is reported as offline rather than as not checked.
        if (active == null) {
            return error("нет активной сети", "NETWORK_OFFLINE");
        }
        if (active.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // Behind a VPN, any validated non-VPN network counts as uplink.
            for (Network network : connectivity.getAllNetworks()) {
                NetworkCapabilities candidate =
                        connectivity.getNetworkCapabilities(network);
                if (candidate != null
                        && !candidate.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && candidate.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return ok();
                }
            }
            return skipped(
                    "Android не подтвердил интернет вне VPN",
                    "UNDERLYING_UNVALIDATED");
        }
        return active.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ? ok()
                : error("Android не подтвердил доступ к интернету",
                "NETWORK_UNVALIDATED");
    }

    /**
     * The catch order matters: FileNotFoundException must come before Exception, so that a
     * subscription that was never added is not checked, while any other read or parse failure
     * counts as a storage error.
     */
    static Result subscription(Context context) {
        String endpoint;
        try {
            endpoint = Profiles.load(context).optString("endpoint");
        } catch (FileNotFoundException missing) {
            return skipped("подписка не добавлена", "NEXUS_NO_SUBSCRIPTION");
        } catch (Exception corrupt) {
            return error("не удалось прочитать сохранённую подписку",
                    "NEXUS_STORAGE");
        }
        if (endpoint.isEmpty()) {
            return skipped("нет сохранённой ссылки", "NEXUS_NO_LINK");
        }
        try {
            Profiles.fetchProfiles(Profiles.jsonEndpoint(endpoint),
                    Profiles.deviceId(context));
            return ok();
        } catch (Profiles.ImportFailure failure) {
            // Turns the HTTP-status failure message into a code; for example "Nexus вернул HTTP
            // 503." gives NEXUS_HTTP_503, and any other message falls back to NEXUS_SUBSCRIPTION.
            Matcher status = Pattern.compile(
                    "^Nexus вернул HTTP ([1-5][0-9]{2})\\.$")
                    .matcher(failure.getMessage());
            String code = status.matches()
                    ? "NEXUS_HTTP_" + status.group(1)
                    : "NEXUS_SUBSCRIPTION";
            return error(failure.getMessage(), code);
        } catch (UnknownHostException dns) {
            return error("не удалось определить адрес Nexus", "NEXUS_DNS");
        } catch (SocketTimeoutException timeout) {
            return error("Nexus не ответил вовремя", "NEXUS_TIMEOUT");
        } catch (SSLException tls) {
            return error("не удалось установить защищённое соединение с Nexus",
                    "NEXUS_TLS");
        } catch (Exception failure) {
            return error("не удалось получить ответ Nexus", "NEXUS_REQUEST");
        }
    }

    static Result tunnel() {
        // The probe instance is captured before the state checks, so isCurrent can later tell
        // whether this same instance is still the one in service.
        ExitCheck active =
                EvvatorVpnService.activeExitCheck;
        if (EvvatorVpnService.busy) {
            return skipped("VPN меняет состояние", "");
        }
        if (EvvatorVpnService.connectedAt == 0) {
            return skipped("VPN выключен", "");
        }
        if (active == null) {
            return error("туннель не запущен", "");
        }
        try {
            String exit = active.run();
            // run() blocks on network I/O; if the service went busy or replaced its probe
            // meanwhile, the answer belongs to an old tunnel and is discarded.
            if (!isCurrent(active)) {
                return skipped("VPN сменил состояние", "VPN_CHANGED");
            }
            // Only the two prefixes that ExitCheck.parse returns for a recognised exit count as
            // success; an undetermined exit is reported as not checked, not as an error.
            return exit.startsWith("Выход проверки: ")
                    || exit.startsWith("Общий выход: ")
                    ? ok()
                    : skipped(
                    "check.vpn.example не подтвердил выход EXAMPLE",
                    "VPN_EXIT_UNCONFIRMED");
        } catch (IOException failure) {
            // The staleness test also comes first for failures, since closing the old tunnel can
            // itself make the probe throw.
            if (!isCurrent(active)) {
                return skipped("VPN сменил состояние", "VPN_CHANGED");
            }
            if (failure instanceof SocketTimeoutException) {
                return error("проверочный запрос не ответил вовремя",
                        "VPN_TIMEOUT");
            }
            if (failure instanceof SSLException) {
                return error("ошибка HTTPS при проверке туннеля", "");
            }
            return error("не удалось получить ответ check.vpn.example через VPN",
                    "VPN_PROBE");
        }
    }

    /**
     * True only while the service is idle and still holds the given probe as its active one.
     */
    private static boolean isCurrent(ExitCheck check) {
        return !EvvatorVpnService.busy
                && EvvatorVpnService.activeExitCheck == check;
    }
}
