/*
 * The run command's host: starts the app the way Android would, under Robolectric. It starts the
 * stand-in servers, launches the launcher activity, imports the subscription that stubs/ ships
 * through the screen's field, connects with the user's VPN consent, then prints the texts on the
 * screen and saves a screenshot to target/screen.png.
 */
package cc.evvator.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        SubscriptionServer.start();
        CheckPageServer.start();
        TvRelayServer.start();
        var app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        var screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();

        ((EditText) find(root, EditText.class, null)).setText("https://" + SubscriptionServer.HOST + "/sub/demoToken0001");
        find(root, TextView.class, "Добавить").performClick();
        await(() -> text(root).contains("Подписка сохранена."));
        ShadowVpnService.setPrepareResult(null);
        find(root, TextView.class, "Подключить").performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // Under Robolectric, starting a service only records the intent, unlike Android, which
        // creates the service itself; here the service is created by hand and given one start
        // command with start id 1.
        Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start)
                .create().startCommand(0, 1);
        await(() -> text(root).contains("Выход проверки"));

        System.out.println(text(root));
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (var output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Снимок экрана: target/screen.png");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 300 && !done.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the visible views, a line each. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView label) {
            String value = label.getText().toString().trim();
            return value.isEmpty() ? "" : value + "\n";
        }
        var lines = new StringBuilder();
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) lines.append(text(group.getChildAt(index)));
        }
        return lines.toString();
    }
}
