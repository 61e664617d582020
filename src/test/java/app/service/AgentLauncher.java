package app.service;

import app.stubs.AuthServiceStub;
import app.stubs.ConsoleStub;
import app.stubs.DnsStub;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's main (mvn -q test-compile exec:java -Dexec.args=CODE): starts the stand-ins
 * at the shipped config's ports (authorization 8089, console 8090, DNS 127.0.0.1:53), then
 * AgentService under Robolectric through AgentHost, activated with CODE when given, until standard
 * input ends.
 */
public class AgentLauncher {
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty(AgentHost.ACTIVATION, args[0]);
        }
        Result result;
        try (AuthServiceStub auth = new AuthServiceStub(8089);
             ConsoleStub console = new ConsoleStub(8090);
             DnsStub dns = new DnsStub("127.0.0.1", true)) {
            result = new JUnitCore().run(AgentHost.class);
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        // Robolectric leaves its main thread running, which would keep the JVM and exec:java alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
