/*
 * Shared plumbing for the Robolectric tests. app() starts the local servers and resets
 * EvvatorVpnService's static status fields, so that one test's state does not leak into the next.
 * await, find, click and shows run the main looper and search the view tree, while run, stop and
 * connect start services and tear them down. Tests call app(), directly or through connect, before
 * using the service or profiles, and call stop() after any test that ran the service.
 */
package cc.evvator.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.evvator.vpn.stubs.AppRun;
import cc.evvator.vpn.stubs.CheckPageServer;
import cc.evvator.vpn.stubs.SubscriptionServer;
import cc.evvator.vpn.stubs.TvRelayServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

/** Test helpers: the stand-in servers, waiting on background work, the screen's views. */
final class Host {
    /**
     * The subscription link the tests import; its token matches a file the subscription server
     * serves from stubs/subscription.
     */
    static final String LINK = "https://sub.nexus.example/sub/demoToken0001";

    static Application app() throws Exception {
        SubscriptionServer.start();
        CheckPageServer.start();
        TvRelayServer.start();
        SubscriptionServer.serve(new File("stubs/subscription"));
        // Returns the static fields to the disconnected state; -1 means no latency has been
        // measured.
        EvvatorVpnService.busy = false;
        EvvatorVpnService.connectedAt = 0;
        EvvatorVpnService.status = "Отключено";
        EvvatorVpnService.exitStatus = "";
        EvvatorVpnService.pingMillis = -1;
        return RuntimeEnvironment.getApplication();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each advancing looper time by 100 ms and sleeping 100 ms of real time,
        // about 20 seconds in all; advancing the looper runs posted UI work, and the sleep lets
        // background threads make progress.
        for (int tries = 0; tries < 200 && !done.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A final check that turns a timeout into a test failure.
        assertTrue(done.getAsBoolean());
    }

    static View find(View view, String text) {
        // Matches a prefix of the shown text or the exact hint, so empty input fields can be found
        // by their hint; the first match in depth-first order wins.
        if (view instanceof TextView label && (label.getText().toString().startsWith(text)
                || text.equals(String.valueOf(label.getHint())))) return view;
        // The loop condition repeats the instanceof test, so leaf views skip the loop and return
        // null.
        for (int index = 0; view instanceof ViewGroup group && index < group.getChildCount(); index++) {
            View found = find(group.getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity activity, String text) {
        // If no view matches, find returns null and the click throws, failing the test.
        find(activity.getWindow().getDecorView(), text).performClick();
        // Idling runs the handlers the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shows(Activity activity, String text) {
        // Idles first so that pending UI updates are on screen before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return AppRun.text(activity.getWindow().getDecorView()).contains(text);
    }

    /** Stores the profiles file as a save would leave it. */
    static void store(Context context, JSONObject profiles) throws Exception {
        AtomicFile storage = Profiles.storage(context);
        // AtomicFile writes to a new file and finishWrite swaps it in, so readers see either the
        // old content or the full new content.
        FileOutputStream output = storage.startWrite();
        output.write(profiles.toString().getBytes(StandardCharsets.UTF_8));
        storage.finishWrite(output);
    }

    /** Runs the service's next started intent in the given service, or a new one, as Android would. */
    static ServiceController<EvvatorVpnService> run(ServiceController<EvvatorVpnService> service) {
        // getNextStartedService removes the intent from the queue, unlike peek, so each intent is
        // delivered only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) service = Robolectric.buildService(EvvatorVpnService.class, intent).create();
        else service.withIntent(intent);
        // Flags 0 and start id 1, as for a plain start.
        return service.startCommand(0, 1);
    }

    /** Destroys the service and waits for its worker to close the tunnel, so no later test sees it. */
    static void stop(ServiceController<EvvatorVpnService> service) throws Exception {
        if (service == null) return;
        service.destroy();
        // The field is read through reflection; awaitTermination waits up to ten seconds for the
        // worker's tasks to finish.
        Field worker = EvvatorVpnService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(service.get())).awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Gives the active network internet access, which the boot and always-on starts wait for. */
    static void online() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
    }

    /** Imports the shipped subscription, gives VPN consent and connects. */
    static ServiceController<EvvatorVpnService> connect() throws Exception {
        Profiles.importLink(app(), LINK, status -> {});
        ShadowVpnService.setPrepareResult(null);
        // Queues the start intent that run(null) then takes off the queue.
        EvvatorVpnService.startAuto(RuntimeEnvironment.getApplication());
        ServiceController<EvvatorVpnService> service = run(null);
        // Waits until the service is connected and has also left its busy state.
        await(() -> EvvatorVpnService.connectedAt > 0 && !EvvatorVpnService.busy);
        return service;
    }
}
