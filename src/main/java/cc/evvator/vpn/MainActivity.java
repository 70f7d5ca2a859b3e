/*
 * Builds the whole main screen in code as one scrolling column and keeps it in step with the
 * static fields of EvvatorVpnService, which a one-second ticker reads while the screen is resumed.
 * Buttons either send actions to the service, start system activities, or hand blocking work to
 * background(), whose thread posts its text to a chosen TextView and then redraws the subscription
 * summary. The static connect() is shared with the quick-settings tile, so both start the tunnel
 * the same way. The pairing field holds the one TV transfer in progress; starting another or
 * destroying the screen closes it.
 */
package cc.evvator.vpn;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The main screen: the connection ring and button, the subscription and its controls, the checks,
 * the per-app button and the links for other devices. Network work runs on background threads and
 * each result is shown on screen.
 */
public final class MainActivity extends Activity {
    /**
     * Focus highlight colour passed to TvUi.focus for the link field and every styled control when
     * running on a television.
     */
    private static final int GREEN = 0xFF123629;
    /**
     * Request code for the VPN consent activity; onActivityResult starts the tunnel only when a
     * result comes back under this code with RESULT_OK.
     */
    private static final int CONSENT = 40;
    /**
     * Bound to the main looper, so tick may touch views directly; onResume posts tick and onPause
     * removes it, so the display only updates while the screen is visible.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposting itself after each run gives a one-second loop that lasts until onPause
            // removes the callback.
            ticker.postDelayed(this, 1000);
        }
    };
    private TunnelRing ring;
    private TextView state;
    private Button connect;
    private Button check;
    private EditText link;
    private TextView subscriptionStatus;
    private TextView subscription;
    private Button channel;
    private Button support;
    private Button appProxy;
    private TextView latency;
    private TextView diagnostics;
    /**
     * One support line per diagnostic check, in the order internet, subscription, tunnel; diagnose
     * clears them and its worker thread fills them, and copyReport reads a null first entry as
     * diagnostics not yet run.
     */
    private final String[] reports = new String[3];
    private LinearLayout devices;
    private TextView pairingStatus;
    private ImageView qr;
    /**
     * The TV transfer in progress, if any; receiveFromPhone closes the previous one before
     * replacing it, and onDestroy closes it.
     */
    private TvPairing pairing;
    private boolean tv;

    /**
     * Starts the tunnel the way the connect button does: Auto while the subscription is active,
     * the Telegram grace profile once it has expired. Returns false without a saved subscription.
     */
    static boolean connect(Context context) {
        JSONObject profiles = saved(context);
        if (profiles == null) return false;
        if (profiles.optBoolean("expired")) EvvatorVpnService.startProfile(context, Profiles.GRACE);
        else EvvatorVpnService.startAuto(context);
        return true;
    }

    /**
     * Any exception from Profiles.load becomes null, and every caller here reads null as no saved
     * subscription.
     */
    private static JSONObject saved(Context context) {
        try {
            return Profiles.load(context);
        } catch (Exception missing) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Must be set before build(), which sizes text, adds TV-only controls and applies focus
        // styling from this flag.
        tv = TvUi.isTelevision(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only Android 13 and later have a runtime notification permission, so older versions
            // skip the request.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 41);
        }
        build();
        JSONObject profiles = saved(this);
        // details is null when nothing is saved or the saved data has no details object, and then
        // no refresh starts. A missing updateMillis defaults to Long.MAX_VALUE, so the age test is
        // then never true; saved an hour ago with updateMillis 1800000, the age 3600000 exceeds it
        // and a refresh runs.
        JSONObject details = profiles == null ? null : profiles.optJSONObject(Profiles.DETAILS);
        // A subscription older than its update interval is refreshed when the screen opens.
        if (details != null && System.currentTimeMillis() - profiles.optLong("savedAt")
                > details.optLong("updateMillis", Long.MAX_VALUE)) {
            // Runs through subscriptionWork on a background thread, so the screen opens at once
            // and status lines appear as the refresh reports them.
            subscriptionWork(status -> Profiles.refresh(this, status));
        }
    }

    /**
     * Builds the view tree top to bottom; fields such as subscriptionStatus, channel and support
     * must exist before showSubscription() runs at the end, and later click handlers read them.
     */
    private void build() {
        var root = column();
        root.setBackgroundColor(0xFF061B13);
        root.setPadding(dp(18), dp(12), dp(18), dp(12));
        ring = new TunnelRing(this);
        root.addView(ring);
        state = text();
        root.addView(state);
        connect = button("Подключить", this::toggle);
        root.addView(connect);
        // Sends the CHECK action to the service; refresh() enables this button only while
        // connected and not busy.
        check = button("Проверить выход VPN", () -> startService(
                new Intent(this, EvvatorVpnService.class).setAction(EvvatorVpnService.CHECK)));
        root.addView(check);

        root.addView(title("Подписка"));
        link = new EditText(this);
        link.setSingleLine(true);
        link.setTextColor(0xFFF0FFF6);
        link.setHint("Ссылка на подписку");
        if (tv) TvUi.focus(link, GREEN);
        root.addView(link);
        var buttons = new LinearLayout(this);
        buttons.addView(button("Добавить", () -> {
            // The field text is read here on the main thread, before the work moves to a
            // background thread that must not touch the EditText.
            var text = link.getText().toString();
            subscriptionWork(status -> Profiles.importLink(this, text, status));
        }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        buttons.addView(button("Обновить", () -> subscriptionWork(status -> Profiles.refresh(this, status))),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Deletion runs on the main thread, and the renewal reminder is rescheduled right after,
        // which cancels its alarm now that nothing is saved.
        buttons.addView(button("Удалить", () -> {
            Profiles.delete(this);
            RenewalReminder.schedule(this);
            subscriptionStatus.setText("Подписка удалена.");
            showSubscription();
        }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(buttons);
        subscriptionStatus = text();
        root.addView(subscriptionStatus);
        subscription = text();
        root.addView(subscription);
        // Created with no click handler and kept hidden until showSubscription finds a non-empty
        // URL for it; support is handled the same way.
        channel = button("Канал", null);
        root.addView(channel);
        support = button("Поддержка", null);
        root.addView(support);

        var full = new Switch(this);
        full.setText("Полный режим: весь трафик через VPN");
        full.setChecked(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("full", false));
        style(full);
        // apply() updates the in-memory preferences at once, so the new value is already stored
        // when subscriptionUpdated() is called.
        full.setOnCheckedChangeListener((__, value) -> {
            getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("full", value).apply();
            EvvatorVpnService.subscriptionUpdated();
        });
        root.addView(full);
        // Starts with an empty label because onResume sets it from the saved per-app settings.
        appProxy = button("", () -> startActivity(new Intent(this, AppProxyActivity.class)));
        root.addView(appProxy);

        root.addView(title("Проверки"));
        root.addView(button("Задержка без VPN", this::measureLatency));
        latency = text();
        root.addView(latency);
        root.addView(button("Диагностика подключения", this::diagnose));
        diagnostics = text();
        root.addView(diagnostics);
        root.addView(button("Скопировать отчёт для поддержки", this::copyReport));

        root.addView(title("Другие устройства"));
        root.addView(button("Ссылки для других приложений", this::findDevices));
        devices = column();
        root.addView(devices);
        root.addView(button("Личный кабинет", this::openAccount));
        // A television gets the receive-from-phone button and the boot switch; other devices get
        // the button that sends a subscription to a TV.
        if (tv) {
            root.addView(button("Получить подписку с телефона", this::receiveFromPhone));
            var boot = new Switch(this);
            boot.setText("Запускать VPN при включении TV");
            boot.setChecked(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("televisionBoot", false));
            style(boot);
            // The "settings" file and "televisionBoot" key must match what BootReceiver reads
            // after a reboot.
            boot.setOnCheckedChangeListener((__, value) -> getSharedPreferences("settings", MODE_PRIVATE)
                    .edit().putBoolean("televisionBoot", value).apply());
            root.addView(boot);
        } else {
            root.addView(button("Отправить подписку на TV", this::askTvCode));
        }
        pairingStatus = text();
        root.addView(pairingStatus);
        qr = new ImageView(this);
        qr.setVisibility(View.GONE);
        root.addView(qr, new LinearLayout.LayoutParams(dp(240), dp(240)));

        var scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF061B13);
        scroll.addView(root);
        setContentView(scroll);
        // Fills in the subscription summary only once every view it touches exists.
        showSubscription();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume because the per-app screen opened from this button can change the
        // setting while this screen is paused.
        appProxy.setText("Прокси по приложениям" + AppProxy.load(this).description());
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        ticker.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes any TV transfer still open so it does not outlive the screen.
        if (pairing != null) pairing.close();
        super.onDestroy();
    }

    /**
     * Shows the time since connectedAt as mm:ss, or h:mm:ss past an hour.
     */
    private void refresh() {
        // connectedAt is compared with elapsedRealtime, so the elapsed time ignores wall-clock
        // changes; zero or less means not connected and shows 00:00.
        var connected = EvvatorVpnService.connectedAt > 0;
        var seconds = connected ? (SystemClock.elapsedRealtime() - EvvatorVpnService.connectedAt) / 1000 : 0;
        // For 3725 seconds this gives 3725/3600 = 1, 3725/60%60 = 2 and 3725%60 = 5, so 1:02:05;
        // 125 seconds gives 02:05, and 59:59 is the largest short form.
        var time = seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        ring.update(time, connected, EvvatorVpnService.status);
        var lines = new StringBuilder(EvvatorVpnService.status);
        if (EvvatorVpnService.alwaysOn()) lines.append(" · постоянная VPN Android");
        // Empty strings are skipped, so only an error or exit line that is present is added, each
        // on its own line; neither field may be null here.
        for (var line : new String[]{EvvatorVpnService.connectionError, EvvatorVpnService.exitStatus}) {
            if (!line.isEmpty()) lines.append('\n').append(line);
        }
        // A negative pingMillis means no measurement and adds no line.
        if (EvvatorVpnService.pingMillis >= 0) {
            lines.append("\nЗадержка: ").append(EvvatorVpnService.pingMillis).append(" мс");
        }
        state.setText(lines);
        connect.setText(connected ? "Отключить" : "Подключить");
        // While the service is busy both buttons are disabled, the same state in which the tile
        // ignores clicks.
        connect.setEnabled(!EvvatorVpnService.busy);
        check.setEnabled(connected && !EvvatorVpnService.busy);
    }

    /**
     * Stops a running tunnel; otherwise opens the consent screen when VpnService.prepare returns
     * an intent, or starts at once when consent was already given.
     */
    private void toggle() {
        if (EvvatorVpnService.connectedAt > 0) {
            startService(new Intent(this, EvvatorVpnService.class).setAction(EvvatorVpnService.STOP));
            return;
        }
        var consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, CONSENT);
        else start();
    }

    private void start() {
        // connect returns false only when no subscription is saved, which becomes a hint in the
        // subscription status.
        if (!connect(this)) subscriptionStatus.setText("Сначала добавь подписку.");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == CONSENT && result == RESULT_OK) start();
    }

    /**
     * Like Task but reports progress through the consumer and returns nothing, so subscriptionWork
     * supplies the final success text.
     */
    private interface SubscriptionTask {
        void run(Consumer<String> status) throws Exception;
    }

    /**
     * Each status line is shown as it comes; a failure shows its ImportFailure message.
     */
    private void subscriptionWork(SubscriptionTask task) {
        background(subscriptionStatus, "Не удалось получить подписку.", () -> {
            // Status lines come from the worker thread, so each is posted to the main thread;
            // reaching the return means success, while an exception skips it and background()
            // picks the message.
            task.run(status -> runOnUiThread(() -> subscriptionStatus.setText(status)));
            return "Подписка сохранена.";
        });
    }

    /**
     * Hides the channel and support buttons first so a deleted or changed subscription cannot
     * leave old links visible; link() shows them again only for non-empty URLs.
     */
    private void showSubscription() {
        var profiles = saved(this);
        channel.setVisibility(View.GONE);
        support.setVisibility(View.GONE);
        if (profiles == null) {
            subscription.setText("Подписка не добавлена.");
            return;
        }
        var lines = new StringBuilder();
        var expiry = Profiles.expiry(profiles);
        // expiry is in seconds, hence the multiplication by 1000 for Date, and zero or less is
        // shown as no stated term; the date uses the device's default time zone.
        if (!profiles.optBoolean("expired")) {
            lines.append(expiry > 0 ? "Подписка до " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT)
                    .format(new Date(expiry * 1000)) : "Срок подписки не указан");
        } else {
            lines.append("Срок подписки истёк.");
            // The Telegram countdown appears only when the grace profile is saved, and the current
            // time is divided to seconds to match its expiry.
            if (profiles.has(Profiles.GRACE)) {
                lines.append("\nTelegram: ").append(Profiles.graceCountdown(
                        Profiles.graceExpiry(profiles), System.currentTimeMillis() / 1000));
            }
            if (profiles.optBoolean("telegramEnded")) lines.append("\nДоступ к Telegram закончился.");
        }
        var anti = profiles.optJSONObject(Profiles.ANTI);
        if (anti != null) {
            // An empty usage string leaves just the label; the line then says whether the anti
            // profile is part of the automatic profile.
            var usage = Profiles.antiUsage(anti);
            lines.append("\nАнти-глушилка").append(usage.isEmpty() ? "" : ": " + usage)
                    .append(Profiles.antiInAuto(profiles.optJSONObject(Profiles.AUTO), anti)
                            ? " · входит в Автовыбор" : " · не входит в Автовыбор");
        }
        subscription.setText(lines);
        var details = profiles.optJSONObject(Profiles.DETAILS);
        if (details != null) {
            link(channel, details.optString("channel"));
            link(support, details.optString("support"));
        }
    }

    private void link(Button button, String url) {
        // optString returns an empty string for a missing key, so a missing or empty URL leaves
        // the button hidden.
        if (url.isEmpty()) return;
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(__ -> view(url));
    }

    private void measureLatency() {
        latency.setText("Измеряю задержку…");
        background(latency, "Ошибка измерения задержки.", () -> {
            // checkWhileDisconnected blocks, so it runs inside background(); a negative result
            // means the measurement failed.
            var millis = EvvatorVpnService.checkWhileDisconnected(this);
            return millis < 0 ? "Задержку измерить не удалось." : "Задержка: " + millis + " мс";
        });
    }

    private void diagnose() {
        // The order of names must match both reports and the results array built below.
        String[] names = {"Интернет", "Подписка", "Туннель"};
        var pending = ConnectionDiagnostics.pending();
        // Old reports are cleared first, so copyReport refuses until this run fills them again.
        for (var index = 0; index < reports.length; index++) reports[index] = null;
        var lines = new StringBuilder();
        // Every check is listed with the pending text before any of them runs, so the user sees
        // all three lines at once.
        for (var name : names) lines.append(name).append(": ").append(pending.text()).append('\n');
        diagnostics.setText(lines.toString().trim());
        background(diagnostics, "Диагностика не завершилась.", () -> {
            // The three checks run one after another on the same background thread, in the order
            // of names.
            ConnectionDiagnostics.Result[] results = {
                    ConnectionDiagnostics.internet(this),
                    ConnectionDiagnostics.subscription(this),
                    ConnectionDiagnostics.tunnel()};
            var done = new StringBuilder();
            for (var index = 0; index < results.length; index++) {
                reports[index] = names[index] + ": " + results[index].report();
                done.append(names[index]).append(": ").append(results[index].text()).append('\n');
            }
            return done.toString().trim();
        });
    }

    private void copyReport() {
        if (reports[0] == null) {
            diagnostics.setText("Сначала запусти диагностику.");
            return;
        }
        // The three report lines are joined with newlines into one plain-text clip.
        getSystemService(ClipboardManager.class).setPrimaryClip(
                ClipData.newPlainText("EVVATOR", String.join("\n", reports)));
        diagnostics.append("\nОтчёт скопирован.");
    }

    private void findDevices() {
        var profiles = saved(this);
        devices.removeAllViews();
        if (profiles == null) {
            pairingStatus.setText("Сначала добавь подписку.");
            return;
        }
        // Only the endpoint string is read on the main thread and handed to the worker.
        var endpoint = profiles.optString("endpoint");
        new Thread(() -> {
            Map<String, DeviceLinks> found;
            try {
                // Any failure becomes null, which showDevices reports as a load error, while an
                // empty map means nothing was found.
                found = DeviceLinks.fetch(endpoint);
            } catch (Exception failure) {
                found = null;
            }
            // A lambda can only capture an effectively final variable, and found is assigned in
            // two branches, hence this copy.
            var links = found;
            runOnUiThread(() -> showDevices(links));
        }).start();
    }

    private void showDevices(Map<String, DeviceLinks> links) {
        if (links == null || links.isEmpty()) {
            var none = text();
            none.setText(links == null ? "Не удалось загрузить ссылки." : "Ссылки для других приложений не найдены.");
            devices.addView(none);
            return;
        }
        // Rows follow the order of DeviceLinks.APPS rather than the map's order, and map entries
        // whose names are not in APPS are not shown.
        for (var name : DeviceLinks.APPS) {
            var app = links.get(name);
            if (app == null) continue;
            var row = new LinearLayout(this);
            var label = text();
            label.setText(name);
            row.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.addView(button("Открыть", () -> view(app.open)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Share sends the share text through the system chooser titled with the app name,
            // while Open views the open link.
            row.addView(button("Поделиться", () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, app.share), name))),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            devices.addView(row);
        }
    }

    private void openAccount() {
        try {
            // Profiles.load throws when nothing is saved; that or any other failure while building
            // or opening the link shows the add-subscription hint.
            view(DeviceLinks.deviceAccount(Profiles.load(this)).toString());
        } catch (Exception failure) {
            pairingStatus.setText("Сначала добавь подписку.");
        }
    }

    private void receiveFromPhone() {
        // The thread below works on its own local reference, so a later replacement of pairing
        // does not change which session it uses.
        if (pairing != null) pairing.close();
        var current = new TvPairing();
        pairing = current;
        pairingStatus.setText("Готовлю код…");
        new Thread(() -> {
            // prepare blocks, so it runs on this thread; when it fails the thread ends without
            // showing a code.
            if (!current.prepare()) {
                runOnUiThread(() -> pairingStatus.setText("Сервис передачи недоступен."));
                return;
            }
            var code = current.qr();
            runOnUiThread(() -> {
                qr.setImageBitmap(qr(code));
                qr.setVisibility(View.VISIBLE);
                pairingStatus.setText("Отсканируй код или введи его на телефоне:\n" + code);
            });
            // receive blocks until a link is handled or the transfer fails; the import is given
            // this session's isOpen check.
            var imported = current.receive(link -> Profiles.importTvLink(this, link, current::isOpen));
            // The session is closed whether or not the import succeeded, before the result is
            // shown.
            current.close();
            runOnUiThread(() -> {
                qr.setVisibility(View.GONE);
                pairingStatus.setText(imported ? "Подписка получена с телефона." : "Подписку получить не удалось.");
                showSubscription();
            });
        }).start();
    }

    private Bitmap qr(String code) {
        try {
            // Encodes the code into a 256 by 256 matrix; set modules become opaque black pixels
            // and clear ones white, and any encoding failure returns null.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 256, 256);
            var pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (var y = 0; y < matrix.getHeight(); y++) {
                for (var x = 0; x < matrix.getWidth(); x++) {
                    // Index y * width + x lays rows one after another, the layout createBitmap
                    // expects when the stride equals the width.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (Exception failure) {
            return null;
        }
    }

    private void askTvCode() {
        var input = new EditText(this);
        input.setHint("Код с экрана TV");
        new AlertDialog.Builder(this).setTitle("Отправить подписку на TV").setView(input)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Отправить", (__, ___) -> sendToTv(input.getText().toString()))
                .show();
    }

    private void sendToTv(String code) {
        try {
            // The code is checked before anything is read or sent; validate signals a bad code
            // with IllegalArgumentException.
            TvPairing.validate(code);
        } catch (IllegalArgumentException malformed) {
            pairingStatus.setText("Код TV не распознан.");
            return;
        }
        var profiles = saved(this);
        if (profiles == null) {
            pairingStatus.setText("Сначала добавь подписку.");
            return;
        }
        pairingStatus.setText("Отправляю подписку на TV…");
        // profiles was read on the main thread; the boolean from send decides which of the two
        // messages is shown.
        background(pairingStatus, "Не удалось передать подписку.", () -> TvPairing.send(code, profiles.optString("endpoint"))
                ? "TV добавил подписку." : "TV не смог добавить подписку.");
    }

    private interface Task {
        String run() throws Exception;
    }

    /**
     * Runs the task off the main thread and shows its result, or the failure's message for an
     * ImportFailure and the fallback text for anything else.
     */
    private void background(TextView target, String fallback, Task task) {
        new Thread(() -> {
            String result;
            try {
                result = task.run();
            } catch (Profiles.ImportFailure failure) {
                result = failure.getMessage();
            } catch (Exception failure) {
                result = fallback;
            }
            var text = result;
            runOnUiThread(() -> {
                target.setText(text);
                // Every result, success or failure, also redraws the subscription summary, since
                // several tasks change the saved subscription.
                showSubscription();
            });
        }).start();
    }

    /**
     * Any exception from startActivity, such as no app able to open the URL, shows a message
     * instead of ending the screen.
     */
    private void view(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception missing) {
            pairingStatus.setText("Нет приложения, чтобы открыть ссылку.");
        }
    }

    private TextView title(String value) {
        var view = text();
        view.setText(value);
        // TV sizes are larger throughout: titles 24 against 20, body text 19 against 16, and
        // styled controls 20 against 16.
        view.setTextSize(tv ? 24 : 20);
        view.setPadding(0, dp(16), 0, dp(4));
        return view;
    }

    private TextView text() {
        var view = new TextView(this);
        view.setTextColor(0xFFC7E4D3);
        view.setTextSize(tv ? 19 : 16);
        return view;
    }

    private Button button(String text, Runnable click) {
        var button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        style(button);
        // A null click leaves no listener, so link() can attach one later.
        if (click != null) button.setOnClickListener(__ -> click.run());
        return button;
    }

    private void style(TextView view) {
        view.setTextColor(0xFFF0FFF6);
        view.setTextSize(tv ? 20 : 16);
        view.setMinHeight(dp(48));
        view.setPadding(dp(10), dp(5), dp(10), dp(5));
        if (tv) TvUi.focus(view, GREEN);
    }

    private LinearLayout column() {
        var view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels; at density 2.75, dp(18) is 18 × 2.75 =
        // 49.5, rounded to 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
