/*
 * Runs the device VPN. On a start, boot or always-on intent it builds a TUN interface with
 * VpnService.Builder, hands the interface's descriptor to a libv2ray core controller, and
 * publishes connection state through static volatile fields that other classes read. Lifecycle
 * work (start, reconnect, stop, teardown) runs in order on the single-thread worker. Network
 * polling, exit checks and the grace deadline run on the single-thread checks scheduler.
 * connectedAt is both the connected flag and a session token that stale scheduled callbacks
 * compare against, and busy keeps starts from overlapping.
 */
package cc.evvator.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import go.Seq;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EvvatorVpnService extends VpnService {
	static final String START = "cc.evvator.vpn.START";
	static final String BOOT = "cc.evvator.vpn.BOOT";
	static final String RECONFIGURE = "cc.evvator.vpn.RECONFIGURE";
	static final String CHECK = "cc.evvator.vpn.CHECK";
	static final String STOP = "cc.evvator.vpn.STOP";
	/**
	 * Set before a start, stop or reconnect is queued and cleared when that work finishes;
	 * onStartCommand ignores START and boot intents while it is true.
	 */
	static volatile boolean busy;
	/**
	 * elapsedRealtime of the last successful start, 0 when no session exists; the full-mode
	 * failure fallback also sets it, so nonzero means an interface is held, not that traffic
	 * flows.
	 */
	static volatile long connectedAt;
	static volatile ExitCheck activeExitCheck;
	static volatile String status = "Отключено";
	static volatile String connectionError = "";
	static volatile String exitStatus = "";
	/**
	 * -1 means not yet measured or the last probe failed; the 4-second follow-up check in
	 * startTunnel runs only while it is negative.
	 */
	static volatile long pingMillis = -1;
	private static final int NOTICE = 21;
	private static final String CHANNEL = "vpn";

	private final ScheduledExecutorService checks = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Lets at most one manual CHECK sit on the scheduler; reset in a finally block so a throwing
	 * check cannot leave it stuck.
	 */
	private final AtomicBoolean checkQueued = new AtomicBoolean();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private ParcelFileDescriptor local;
	private CoreController core;
	private ScheduledFuture<?> checkTask;
	private ScheduledFuture<?> graceDeadline;
	/**
	 * Per-app signature the current interface was built with; startTunnel rebuilds the interface
	 * only when the signature differs, and closeTunnel clears it.
	 */
	private volatile String appliedApps;
	/**
	 * Config last applied, compared by applySubscription to skip restarts when nothing changed;
	 * closeCore nulls it.
	 */
	private JSONObject appliedConfig;
	/**
	 * Start id of the intent that began the session, reused by later reconnects.
	 */
	private int startup;
	private volatile Runnable liveCheck;
	/**
	 * True only while waitForNetwork polls; STOP and onDestroy clear it so pending polls and their
	 * queued starts exit.
	 */
	private volatile boolean waiting;
	private boolean appliedGrace;
	/**
	 * Set by START and boot starts and cleared in onDestroy only if it still points to this
	 * instance; the static helpers reach the running service through it.
	 */
	private static volatile EvvatorVpnService activeService;

	static boolean alwaysOn() {
		EvvatorVpnService service = activeService;
		// isAlwaysOn exists only from Android Q, so older versions and a missing service report
		// false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && service != null && service.isAlwaysOn();
	}

	static boolean appProxyChanged(Context context) {
		EvvatorVpnService service = activeService;
		// The signature uses the grace flag the tunnel was started with, so only a real change in
		// app settings returns true while a tunnel is up.
		return service != null && connectedAt > 0
				&& !AppProxy.load(context).signature(context, service.appliedGrace).equals(service.appliedApps);
	}

	private boolean allowAppsReady() {
		AppProxy apps = AppProxy.load(this);
		// False only when per-app proxying is in allow-only mode outside grace and none of the
		// chosen apps is installed; reconnects are skipped in that case.
		return !apps.enabled || !apps.only || appliedGrace || !apps.installed(this).isEmpty();
	}

	static void subscriptionUpdated() {
		EvvatorVpnService service = activeService;
		if (service == null) return;

		try {
			// Queued on the worker so it runs in order with other lifecycle tasks; a rejection
			// after shutdown is ignored.
			service.worker.execute(service::applySubscription);
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Does nothing without an interface. Otherwise it either ends the tunnel, restarts only the
	 * core for a changed config, or just reschedules the grace deadline; exceptions are dropped.
	 */
	private void applySubscription() {
		if (local == null) return;

		try {
			JSONObject profiles = Profiles.load(this);
			boolean grace = profiles.optBoolean("expired");
			SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
			JSONObject config = Profiles.tunnelConfig(profiles, preferences.getBoolean("full", false));
			// Example: a subscription that expires while a normal tunnel runs gives grace true and
			// appliedGrace false, so the tunnel ends instead of switching to grace mode.
			if (grace && (config == null || !appliedGrace)) endExpiredTunnel();
			else if (config != null && allowAppsReady() && !Profiles.sameConfig(appliedConfig, config)) {
				busy = true;
				updateStatus("Переподключаемся…");
				getSystemService(NotificationManager.class).notify(NOTICE, notification(status));
				closeCore();
				startTunnel(grace ? "telegramGrace" : "auto", startup);
			} else scheduleGraceDeadline(profiles);
		} catch (Exception ignored) {
		}
	}

	private void endExpiredTunnel() {
		closeTunnel();
		connectionError = "Срок подписки истёк.";
		busy = false;
		updateStatus("Отключено");
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	private void scheduleGraceDeadline(JSONObject profiles) {
		// Cancelling first keeps at most one deadline pending.
		if (graceDeadline != null) graceDeadline.cancel(false);
		graceDeadline = null;
		if (!profiles.optBoolean("expired") || Profiles.usableProfile(profiles) == null) return;

		// graceExpiry is in seconds: an expiry 90 s ahead gives 90000 ms, and a past expiry clamps
		// to 0 so the re-check runs at once.
		long delay = Math.max(0, Profiles.graceExpiry(profiles) * 1000L - System.currentTimeMillis());
		graceDeadline = checks.schedule(EvvatorVpnService::subscriptionUpdated, delay, TimeUnit.MILLISECONDS);
	}

	static void startAuto(Context context) { startProfile(context, "auto"); }
	static void startProfile(Context context, String profile) {
		Intent intent = new Intent(context, EvvatorVpnService.class).setAction(START).putExtra("mode", profile);
		// From Android O a background start must use startForegroundService, and the START branch
		// then calls startForeground straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
		else context.startService(intent);
	}

	private void updateStatus(String value) {
		status = value;
		// Some paths assign status directly and rely on the tile refresh at the end of startTunnel
		// instead.
		EvvatorTileService.refresh();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		// The intent is null when the system restarts the service.
		String action = intent == null ? null : intent.getAction();

		if (RECONFIGURE.equals(action)) {
			// Restarts only the core; startTunnel rebuilds the interface only if the app signature
			// changed.
			worker.execute(() -> {
				if (local != null && allowAppsReady()) {
					busy = true;
					updateStatus("Переподключаемся…");
					getSystemService(NotificationManager.class).notify(NOTICE, notification(status));
					closeCore();
					startTunnel(appliedGrace ? "telegramGrace" : "auto", id);
				}
			});
		} else if (CHECK.equals(action)) {
			Runnable check = liveCheck;
			// Requires a live session, and compareAndSet drops duplicate requests while one is
			// queued or running.
			if (check != null && connectedAt > 0 && checkQueued.compareAndSet(false, true)) {
				exitStatus = "Проверяю выход VPN…";
				pingMillis = -1;

				checks.execute(() -> {
					try {
						check.run();
					} finally {
						checkQueued.set(false);
					}
				});
			}
		} else if (STOP.equals(action)) {
			// Cleared synchronously so a pending network poll cannot start a tunnel after the
			// stop.
			waiting = false;
			busy = true;
			connectionError = "";

			worker.execute(() -> {
				closeTunnel();
				busy = false;
				updateStatus("Отключено");
				stopForeground(STOP_FOREGROUND_REMOVE);
				stopSelf(id);
			});
		} else if (START.equals(action) && !busy && connectedAt == 0) {
			activeService = this;
			String profile = intent.getStringExtra("mode");
			busy = true;
			updateStatus("Подключаемся…");
			connectionError = "";
			startup = id;
			// startForeground runs on the main thread before any work is queued, which meets the
			// foreground-start requirement.
			startForeground(NOTICE, notification("Подключаемся…"));
			worker.execute(() -> startTunnel(profile, id));
		} else if ((BOOT.equals(action) || action == null || SERVICE_INTERFACE.equals(action))
				&& !busy && connectedAt == 0) {
			// Before Q the always-on state cannot be queried, so an intent with the VpnService
			// interface action counts as always-on.
			boolean alwaysOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? isAlwaysOn()
					: SERVICE_INTERFACE.equals(action);
			// Other non-boot starts stop at once, and boot starts also need the televisionBoot
			// setting.
			if (!BOOT.equals(action) && !alwaysOn) {
				stopSelf(id);
				return START_NOT_STICKY;
			}
			if (BOOT.equals(action) && !getSharedPreferences("settings", MODE_PRIVATE)
					.getBoolean("televisionBoot", false)) {
				stopSelf(id);
				return START_NOT_STICKY;
			}

			activeService = this;
			busy = true;
			waiting = true;
			startup = id;
			updateStatus("Ожидание сети…");
			startForeground(NOTICE, notification(status));
			// 60 tries at 2 s give about two minutes; always-on starts keep polling until a
			// network appears or waiting is cleared.
			waitForNetwork(id, alwaysOn, 60);
		} else if (action == null && !busy && connectedAt == 0) {
			stopSelf(id);
		}

		return START_NOT_STICKY;
	}

	private void waitForNetwork(int id, boolean alwaysOn, int tries) {
		// Each round schedules one new one-shot task with tries reduced by one.
		checks.schedule(() -> {
			if (!waiting) return;
			ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
			NetworkCapabilities caps = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
			if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
				worker.execute(() -> {
					// Checked again on the worker because STOP may have arrived after the poll saw
					// a network.
					if (!waiting) return;
					waiting = false;
					updateStatus("Подключаемся…");
					startTunnel("auto", id);
				});
			} else if (tries <= 0 && !alwaysOn) {
				waiting = false;
				busy = false;
				updateStatus("Отключено");
				stopForeground(STOP_FOREGROUND_REMOVE);
				stopSelf(id);
			} else waitForNetwork(id, alwaysOn, tries - 1);
		}, 2, TimeUnit.SECONDS);
	}

	private Notification notification(String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Recreating a channel with the same id does not duplicate it.
			getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel(CHANNEL, "EVVATOR", NotificationManager.IMPORTANCE_LOW)
			);
		}

		PendingIntent main = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// Request codes 0 and 1 keep the two pending intents apart; the action sends STOP back to
		// this service.
		PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, EvvatorVpnService.class).setAction(STOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
				.setContentTitle("EVVATOR").setContentText(text)
				.setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).setContentIntent(main)
				.addAction(new Notification.Action.Builder(null, "Отключить", stop).build())
				.build();
	}

	/**
	 * Runs on the worker. It loads profiles, checks the mode, builds the config, builds an
	 * interface when needed, starts the core, then publishes the session and schedules checks.
	 * Every path clears busy.
	 */
	private void startTunnel(String profile, int id) {
		boolean fullMode = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("full", false);
		try {
			ExitCheck exitCheck = new ExitCheck();
			JSONObject profiles = Profiles.load(this);
			boolean grace = profiles.optBoolean("expired");
			// Grace mode must be asked for explicitly; any other start during expiry ends the
			// tunnel.
			if (grace && !"telegramGrace".equals(profile)) {
				endExpiredTunnel();
				busy = false;
				EvvatorTileService.refresh();
				return;
			}
			// With an active subscription only "auto" is accepted; anything else fails into the
			// catch as a failed start.
			if (!grace && !"auto".equals(profile)) throw new IllegalArgumentException();
			appliedConfig = Profiles.tunnelConfig(profiles, fullMode);
			if (appliedConfig == null && profiles.optBoolean("expired")) {
				endExpiredTunnel();
				busy = false;
				EvvatorTileService.refresh();
				return;
			}
			if (appliedConfig == null) throw new IllegalStateException();
			AppProxy apps = AppProxy.load(this);
			String signature = apps.signature(this, grace);
			appliedGrace = grace;
			// The probe is added to a copy, so appliedConfig stays comparable with a fresh
			// tunnelConfig in applySubscription.
			JSONObject coreConfig = new JSONObject(appliedConfig.toString());
			boolean probeAttached = !grace && attachExitProbe(coreConfig, exitCheck);
			Seq.setContext(getApplicationContext());
			Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), "");
			if (local == null || !signature.equals(appliedApps)) {
				Builder builder = new Builder()
						.setSession("EVVATOR").setMtu(1500)
						.addAddress("10.87.0.2", 30).addAddress("fd87:6861:6e74::2", 126)
						.addRoute("0.0.0.0", 0).addRoute("::", 0)
						.addDnsServer("1.1.1.1").addDnsServer("2606:4700:4700::1111");
				apps.apply(this, builder, grace);
				// The new interface is established before the old descriptor is closed; a null
				// result is treated as a failed start.
				ParcelFileDescriptor replacement = builder.establish();
				if (replacement == null) throw new IllegalStateException();
				if (local != null) local.close();
				local = replacement;
				appliedApps = signature;
			}
			if (local == null) throw new IllegalStateException();
			core = Libv2ray.newCoreController(new CoreCallbackHandler() {
				@Override public long startup() { return 0; }
				@Override public long shutdown() { return 0; }
				@Override public long onEmitStatus(long code, String detail) { return 0; }
			});
			// The core reads and writes packets through the interface descriptor.
			core.startLoop(coreConfig.toString(), local.getFd());
			if (!core.getIsRunning()) throw new IllegalStateException();
			connectedAt = SystemClock.elapsedRealtime();
			activeExitCheck = probeAttached ? exitCheck : null;
			status = "Подключено";
			exitStatus = grace ? "Telegram" : "Проверяю выход VPN…";
			// Scheduled callbacks compare connectedAt with this token and do nothing once
			// closeCore resets it or a later start replaces it.
			long owner = connectedAt;
			ConnectivityManager monitor = getSystemService(ConnectivityManager.class);
			// The network at connect time; liveCheck reconnects when the active network differs.
			Network monitoredNetwork = monitor.getActiveNetwork();
			// Reconnects when the underlying network changes, otherwise refreshes the exit status.
			liveCheck = () -> {
				if (connectedAt != owner) return;

				Network activeNetwork = monitor.getActiveNetwork();
				if (activeNetwork != null && !activeNetwork.equals(monitoredNetwork) && connectedAt == owner) {
					worker.execute(() -> {
						// The busy check keeps this from stacking on another start already in
						// progress.
						if (busy || connectedAt != owner) return;

						busy = true;
						updateStatus("Переподключаемся…");
						getSystemService(NotificationManager.class).notify(NOTICE, notification(status));
						closeCore();
						startTunnel(grace ? "telegramGrace" : "auto", startup);
					});
					return;
				}

				if (!probeAttached) {
					if (!grace) exitStatus = "Выход проверки не определён";
					return;
				}

				long started = SystemClock.elapsedRealtime();
				String result;
				long elapsed;
				try {
					result = exitCheck.run();
					elapsed = SystemClock.elapsedRealtime() - started;
				} catch (Exception ignored) {
					result = "Выход VPN пока не подтверждён";
					elapsed = -1;
				}
				// A result is dropped if the session changed during the probe.
				if (connectedAt == owner) {
					exitStatus = result;
					pingMillis = elapsed;
				}
			};
			// The first check comes after 1 s, then 15 s pass between the end of one check and the
			// start of the next.
			checkTask = checks.scheduleWithFixedDelay(liveCheck, 1, 15, TimeUnit.SECONDS);
			Runnable check = liveCheck;
			// Extra check at 4 s, only if no ping was recorded, for example because the 1-second
			// probe failed.
			if (!grace) checks.schedule(() -> {
				if (connectedAt == owner && pingMillis < 0) check.run();
			}, 4, TimeUnit.SECONDS);
			scheduleGraceDeadline(profiles);
			getSystemService(NotificationManager.class).notify(NOTICE, notification(status));
		} catch (Exception | LinkageError error) {
			// In full mode with an interface held, only the core stops and the interface stays;
			// connectedAt is set so the blocked state shows and START is refused until STOP.
			if (fullMode && local != null) {
				try {
					closeCore();
					connectedAt = SystemClock.elapsedRealtime();
					status = "Трафик заблокирован";
					connectionError = "Не удалось запустить полный режим.";
					getSystemService(NotificationManager.class).notify(NOTICE, notification(status));
				} catch (Throwable fallbackFailure) {
					busy = false;
					EvvatorTileService.refresh();
					throw fallbackFailure;
				}
				busy = false;
				EvvatorTileService.refresh();
				return;
			}
			// Otherwise everything is torn down and the service stops; if cleanup throws, busy is
			// still cleared before rethrowing.
			try {
				closeTunnel();
				status = "Отключено";
				connectionError = "Не удалось запустить VPN.";
				stopForeground(STOP_FOREGROUND_REMOVE);
				stopSelf();
			} catch (Throwable failure) {
				busy = false;
				EvvatorTileService.refresh();
				throw failure;
			}
		} catch (Throwable failure) {
			busy = false;
			EvvatorTileService.refresh();
			throw failure;
		}
		busy = false;
		EvvatorTileService.refresh();
	}

	// Measures the exit latency through a temporary core that runs without a tunnel.
	static long checkWhileDisconnected(Context context) throws Exception {
		ExitCheck exitCheck = new ExitCheck();
		boolean fullMode = context.getSharedPreferences("settings", MODE_PRIVATE).getBoolean("full", false);
		JSONObject profiles = Profiles.load(context);
		JSONObject config = new JSONObject(Profiles.forTunnel(profiles.getJSONObject("auto"), fullMode));
		// Emptying inbounds leaves only the probe inbound attached next; -1 means no probe could
		// be attached.
		config.put("inbounds", new JSONArray());
		if (!Profiles.attachExitProbe(config, exitCheck.inbound())) return -1;

		Seq.setContext(context.getApplicationContext());
		Libv2ray.initCoreEnv(context.getFilesDir().getAbsolutePath(), "");
		CoreController temporary = Libv2ray.newCoreController(new CoreCallbackHandler() {
			@Override public long startup() { return 0; }
			@Override public long shutdown() { return 0; }
			@Override public long onEmitStatus(long code, String detail) { return 0; }
		});
		try {
			temporary.startLoop(config.toString(), 0);
			// Up to four attempts, the first at once and the rest 1.1 s apart; only IOException is
			// retried. A success on the third try returns that try's time alone, not the 2.2 s of
			// sleeps, and the finally block stops the core on every path.
			for (int attempt = 0; attempt < 4; attempt++) {
				if (attempt > 0) Thread.sleep(1100);
				long started = SystemClock.elapsedRealtime();
				try {
					exitCheck.run();
					return SystemClock.elapsedRealtime() - started;
				} catch (IOException ignored) {
				}
			}
			return -1;
		} finally {
			temporary.stopLoop();
		}
	}

	private static boolean attachExitProbe(JSONObject config, ExitCheck exitCheck) {
		try {
			// Any failure while attaching means the session runs without exit probing.
			return Profiles.attachExitProbe(config, exitCheck.inbound());
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Resets session state but keeps the interface. connectedAt set to 0 invalidates scheduled
	 * callbacks, the check task is cancelled with interrupt, and stopLoop failures are ignored so
	 * teardown finishes.
	 */
	private void closeCore() {
		appliedConfig = null;

		if (graceDeadline != null) graceDeadline.cancel(false);
		graceDeadline = null;

		activeExitCheck = null;
		connectedAt = 0;
		exitStatus = "";
		liveCheck = null;
		pingMillis = -1;

		if (checkTask != null) {
			checkTask.cancel(true);
			checkTask = null;
		}

		if (core != null) {
			try {
				core.stopLoop();
			} catch (Exception ignored) {
			}

			core = null;
		}
	}

	private void closeTunnel() {
		closeCore();
		// Clearing the signature makes the next start build a fresh interface.
		appliedApps = null;

		if (local != null) {
			try {
				local.close();
			} catch (Exception ignored) {
			}

			local = null;
		}
	}

	@Override
	public void onRevoke() {
		updateStatus("Отключено");
		connectionError = "Разрешение VPN отозвано.";
		// stopSelf leads to onDestroy, which does the teardown on the worker.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		waiting = false;
		if (activeService == this) activeService = null;

		// Queued before shutdown, which still runs tasks already submitted; shutdownNow on the
		// scheduler drops pending polls, deadlines and checks.
		worker.execute(() -> {
			closeTunnel();
			busy = false;
			updateStatus("Отключено");
		});

		worker.shutdown();
		checks.shutdownNow();
		super.onDestroy();
	}
}
