/*
 * Tests the message poster against a local console stub. Before each test a temporary YAML config
 * is written that points the management console port at the stub, and the global config path is
 * set to it. Each post then lands in the stub's received list, and the stub is closed after each
 * test. One test checks request headers, an HTTP failure status and the skip on an empty console
 * address. The other checks the zipped log upload and its headers.
 */
package agent.connectivity.v4;

import static org.junit.Assert.*;

import app.agent.platform.wireless.state.DeviceState;
import app.agent.service.device.DeviceInfoSource;
import app.agent.service.messaging.MessageCodec;
import app.agent.service.messaging.Serializer;
import app.stubs.ConsoleStub;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mobophiles.agent.messaging.model.AgentUtilTaskResult;
import com.mobophiles.cacheengine.CacheUtilities;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagePosterTest {
    private ConsoleStub console;

    @Before
    public void pointConfigAtConsole() throws IOException {
        console = new ConsoleStub(0);
        File yml = File.createTempFile("mobo_config", ".yml");
        yml.deleteOnExit();
        // The agent version 7 written here comes back as the agent-version header that postLogs
        // sends.
        Files.writeString(yml.toPath(), "global:\n  managementConsolePort: " + console.port()
                + "\n  managementConsoleAgentVersion: 7\n  postSystemInfoToMmc: true\n");
        // g_yamlPath is a static global, so config readers in this process use this file until
        // something reassigns the path.
        CacheUtilities.g_yamlPath = yml.getPath();
    }

    @After
    public void close() {
        console.close();
    }

    @Test
    public void requestGetsReplyFailsOnOtherStatusAndSkipsEmptyConsole() throws Exception {
        // The headers sent are the caller's entries plus MessageCodec.ORG carrying the request
        // name ("ping"), as the next assertion checks.
        assertTrue(MessagePoster.postRequest("ping", Map.of("k", "v"), "127.0.0.1", null, true).getIsEnabled());
        assertEquals(Map.of(MessageCodec.ORG, "ping", "k", "v"), console.received.get(0).headers);
        // A 503 makes postRequest throw an IOException whose message names the RPC URL with the
        // stub's port and the status line.
        console.status = 503;
        try {
            MessagePoster.postRequest("ping", Map.of(), "127.0.0.1", null, true);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("http://127.0.0.1:" + console.port() + "/client/rpc - HTTP/1.1 503"));
        }
        // An empty console address returns a disabled result without posting, so the stub still
        // holds just two requests: the first and the 503 one.
        assertFalse(MessagePoster.postRequest("ping", Map.of(), "", null, true).getIsEnabled());
        assertEquals(2, console.received.size());
    }

    @Test
    public void postLogsSendsOneCompressedPayloadWithHeaders() throws Exception {
        MessagePoster.postLogs(new DeviceState(), new DeviceInfoSource(), null, new AgentUtilTaskResult(), "guid-1",
                "127.0.0.1", org.slf4j.LoggerFactory.getLogger("test"), new Serializer());
        ConsoleStub.Post post = console.received.get(0);
        // agent-build "unknown" and license info "{}" come from the default objects passed in, and
        // content-length equals the zipped body's byte count.
        assertEquals(Map.of(MessageCodec.ORG, "postLogs", "agent-guid", "guid-1", "agent-version", "7",
                "agent-build", "unknown", "agent-license-info", "{}", "content-type", "application/zip",
                "content-length", String.valueOf(post.payload.length)), post.headers);
        // The body is a zip whose first entry is a JSON object with exactly two keys, agentUtil
        // and systemInfo, each a one-element list.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(post.payload));
        zip.getNextEntry();
        Map<?, ?> logs = new ObjectMapper().readValue(zip.readAllBytes(), Map.class);
        assertEquals(1, ((List<?>) logs.get("agentUtil")).size());
        assertEquals(1, ((List<?>) logs.get("systemInfo")).size());
        assertEquals(2, logs.size());
    }
}
