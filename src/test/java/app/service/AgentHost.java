package app.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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
 * app, starts AgentService with the activation code the launcher was given, keeps the main looper
 * turning and prints the proxy's port and the protection status as they change, until standard
 * input ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentHost {
    /** The system property that carries the launcher's activation code into Robolectric's class loader. */
    public static final String ACTIVATION = "agent.activation";
    String last;
    boolean stopped;

    /**
     * What Android does on install: Robolectric's package says it was first installed at 0 (1970),
     * so the install time becomes now.
     */
    public static void install(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
    }

    /** The intent that starts the agent, with a user's activation code when there is one. */
    public static Intent start(Application app, String activation) {
        Intent intent = new Intent(app, AgentService.class);
        return activation == null ? intent : intent.putExtra(AgentService.ACTIVATION_LINK, activation);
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
        Application app = RuntimeEnvironment.getApplication();
        install(app);
        ServiceController<AgentService> controller = Robolectric.buildService(AgentService.class,
                start(app, System.getProperty(ACTIVATION))).create().startCommand(0, 1);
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
