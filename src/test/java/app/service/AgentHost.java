package app.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import app.config.policy.ConfigKey;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Android's part for AgentLauncher (not a surefire test: the name does not match): installs the
 * app, builds AgentService, keeps the main looper turning and prints the proxy's port and the
 * protection status as they change, until standard input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentHost {
    String last;
    boolean stopped;

    /**
     * What Android does on install and activation: Robolectric's package says it was first
     * installed at 0 (1970), so the install time becomes now; the entitlement code is the one a
     * user's activation stores.
     */
    public static void install(Application app, String entitlement) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        app.getSharedPreferences(AgentService.PREFERENCES, 0).edit()
                .putString(ConfigKey.SPS_ENTITLEMENTCODE.prefKey, entitlement).commit();
    }

    static void print(String line) {
        System.out.println("AgentService: " + line);
        System.out.flush();
    }

    synchronized void report(AgentService service) {
        String status = service.protectionStatus.protectedStatus ? "protected"
                : "not protected (" + service.notifications.getCurrentStatus() + ")";
        if (!stopped && !status.equals(last)) {
            print("protection status " + (last = status));
        }
    }

    @Test
    public void run() throws Exception {
        install(RuntimeEnvironment.getApplication(), "launcher");
        ServiceController<AgentService> controller = Robolectric.buildService(AgentService.class).create();
        AgentService service = controller.get();
        print("proxy port " + service.proxy.port);
        report(service);
        service.notifications.addListener(config -> report(service));
        Thread input = new Thread(() -> {
            try {
                System.in.transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // ended all the same
            }
        }, "stdin");
        input.setDaemon(true);
        input.start();
        while (input.isAlive()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        synchronized (this) {
            stopped = true;
        }
        controller.destroy();
        print("input ended, stopped");
    }
}
