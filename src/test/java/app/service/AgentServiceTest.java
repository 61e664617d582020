package app.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.stubs.AuthServiceStub;
import app.stubs.ConsoleStub;
import app.stubs.DnsStub;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
    @Test
    public void startJoinsEveryPart() throws Exception {
        try (AuthServiceStub auth = new AuthServiceStub(0); ConsoleStub console = new ConsoleStub(0);
             DnsStub dns = new DnsStub("127.0.0.1", true)) {
            Application app = RuntimeEnvironment.getApplication();
            AgentHost.install(app, "ent-1");
            // the copy the start keeps: the shipped config, with the stand-ins' ports
            Files.writeString(new File(app.getFilesDir(), "mobo_config.yml").toPath(),
                    Files.readString(Path.of("src/main/assets/mobo_config.yml")).replace("http://127.0.0.1:8089", auth.url())
                            .replace("managementConsolePort: 8090", "managementConsolePort: " + console.port()));
            AgentService service = Robolectric.buildService(AgentService.class).create().get();

            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), service.proxy.port)) {
                s.setSoTimeout(10000);
                s.getOutputStream().write(("GET http://127.0.0.1/check HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                        + "X-Example-Proxy-Validate: MARCO\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
                assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.contains("X-Example-Proxy-Validate: POLO\r\n"));
            }
            for (int i = 0; i < 800 && !(service.protectionStatus.protectedStatus && !console.received.isEmpty()); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            assertTrue(service.vpn.isAuthorized() && service.vpn.isInitialized());
            assertTrue(service.protectionStatus.protectedStatus);
            assertFalse(console.received.isEmpty()); // the console poster's first post
        }
    }
}
