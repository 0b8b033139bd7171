package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltara.ipc.bg.BackgroundService;
import com.raltara.ipc.fg.ForegroundService;
import com.raltara.ui.WifiSDKUIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What StartApp runs under Robolectric: the phone's part. The application is made from the
 * manifest; services are started and bound as the app asks, the launcher opens the screen, and the
 * main looper runs until the screen settles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-mdpi", shadows = {ShadowWifiDevice.class})
public class StartRun {
    private ShadowApplication shadowApp;
    private ServiceController<BackgroundService> background;
    private ServiceController<ForegroundService> foreground;
    private ActivityController<WifiSDKUIActivity> screen;
    private int startId;

    @Test
    public void start() throws Exception {
        ShadowWifiDevice.load(System.getProperty("start.aps"));
        CloudServerStandIn cloud = CloudServerStandIn.start();
        PortalProbeStandIn probe = PortalProbeStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);

        // The foreground service lives in the main process; the background reaches it through
        // the process boundary.
        foreground = Robolectric.buildService(ForegroundService.class).create();
        IBinder binder = foreground.get().onBind(new Intent(app, ForegroundService.class));
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class),
                new CrossProcessBinder(binder, Process.myPid() + 1));

        settle(3000);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, WifiSDKUIActivity.class);
        screen = Robolectric.buildActivity(WifiSDKUIActivity.class, launcher).setup();
        settle(8000);

        Activity activity = screen.get();
        View root = activity.getWindow().getDecorView();
        List<String> lines = new ArrayList<>();
        collectText(root, lines);
        for (String line : lines) {
            System.out.println(line);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + System.getProperty("start.png"));
        probe.stop();
        cloud.stop();
    }

    /** Runs started services and activities and the main looper, for the given real time. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            dispatchStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void dispatchStarts() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(BackgroundService.class.getName())) {
                if (background == null) {
                    background = Robolectric.buildService(BackgroundService.class, intent).create();
                }
                // One counter numbers the start requests for both services, so each service can
                // see gaps in its start ids, unlike Android, which counts start ids for each
                // service separately from 1.
                background.get().onStartCommand(intent, 0, ++startId);
            } else if (name.equals(ForegroundService.class.getName())) {
                foreground.get().onStartCommand(intent, 0, ++startId);
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (screen == null) {
                screen = Robolectric.buildActivity(WifiSDKUIActivity.class, intent).setup();
            } else {
                // Every later activity start goes to the open screen's onNewIntent whatever its
                // target class or flags, unlike Android, which uses the launch mode and intent
                // flags to decide whether a new activity is created.
                screen.newIntent(intent);
            }
        }
    }

    private static void collectText(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                lines.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), lines);
            }
        }
    }
}
