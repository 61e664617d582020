/*
 * Sends agent messages to the management console over HTTP. postLogs gathers an agent-util result,
 * plus a system-info snapshot when global config allows it, into the shared logMessages map. It
 * serializes and compresses that map and passes it to postRequest with headers from buildHeaders.
 * postRequest puts the encoded headers in front of the payload, posts the result to /client/rpc on
 * the configured SSL or plain port, and decodes a control message only for synchronous calls.
 */
package agent.connectivity.v4;

import com.mobophiles.agent.messaging.AgentControlMessage;
import com.mobophiles.agent.messaging.AgentRequestHeader;
import com.mobophiles.agent.messaging.MessageException;
import com.mobophiles.agent.messaging.MoboPostLogType;
import com.mobophiles.agent.messaging.SystemInfoMessage;
import com.mobophiles.agent.messaging.model.AgentUtilTaskResult;
import com.mobophiles.agent.messaging.model.Message;
import com.mobophiles.common.config.GlobalConfig;
import com.mobophiles.common.config.MoboConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import app.config.policy.Charsets;
import app.config.policy.AgentSettings;
import app.common.text.helpers.TextUtil;
import app.agent.http.client.Headers;
import app.agent.http.client.HttpRequest;
import app.agent.http.client.HttpResponse;
import app.agent.platform.compression.Compressor;
import app.agent.platform.wireless.state.DeviceState;
import app.agent.service.HttpClient;
import app.agent.service.device.DeviceInfoSource;
import app.agent.service.messaging.MessageCodec;
import app.agent.service.messaging.Serializer;
import app.agent.service.messaging.SystemInfoBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class MessagePoster {
    /**
     * Shared across calls: postLogs clears and refills it each time, so afterwards it holds the
     * last batch that was sent.
     */
    public static Map<String, List<? extends Message>> logMessages = new HashMap();

    /**
     * Builds the identity headers every request carries: the token as GUID, the console agent
     * version from global config, and the current build, or "unknown" when no build is set.
     */
    public static Map<String, String> buildHeaders(String token) {
        int agentVersion = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion();
        String agentBuild = MoboConfig.getCurrentVersion();
        if (agentBuild == null) {
            agentBuild = "unknown";
        }
        String licenseInfo = new HashMap().toString();
        Map<String, String> headers = new HashMap();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), token);
        headers.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(agentVersion));
        headers.put(AgentRequestHeader.AGENT_BUILD.getToken(), agentBuild);
        headers.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), licenseInfo);
        return headers;
    }

    /**
     * An empty console host returns at once, without any network call, a control message whose
     * enabled flag is false. Otherwise a missing or non-200 response throws IOException, and the
     * result is null unless isSync is set.
     */
    public static AgentControlMessage postRequest(String org, Map<String, String> headers, String mgmtConsole, byte[] body, boolean isSync) throws IOException, MessageException, TimeoutException {
        if (mgmtConsole.isEmpty()) {
            AgentControlMessage message = new AgentControlMessage();
            message.setIsEnabled(Boolean.FALSE);
            return message;
        }
        byte[] headersBytes = MessageCodec.encode(org, headers).getBytes(Charsets.UTF_8);
        // request body is the encoded headers followed by the payload
        byte[][] bytes = new byte[][]{headersBytes, body};
        // Null parts are skipped both when summing the length and when copying, so a null body
        // sends only the headers. For example, 120 header bytes and a 300-byte body give a
        // 420-byte request.
        int messageLength = 0;
        for (byte[] part : bytes) {
            if (part != null) {
                messageLength += part.length;
            }
        }
        byte[] requestBody = new byte[messageLength];
        int index = 0;
        for (byte[] buf : bytes) {
            if (buf != null) {
                System.arraycopy(buf, 0, requestBody, index, buf.length);
                index += buf.length;
            }
        }
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        // The SSL flag chooses both this port and the scheme of the URL below.
        int port = globalConfig.getUseSSL() ? globalConfig.getManagementConsoleSSLPort() : globalConfig.getManagementConsolePort();
        URL url;
        AgentControlMessage message;
        HttpRequest request;
        try {
            url = new URL(MoboConfigInstance.get().getGlobal().getUseSSL() ? "https" : "http", mgmtConsole, port, "/client/rpc");
            message = null;
            request = HttpClient.createRequest("POST", url.toString(), null, requestBody);
        } catch (ParseException e) {
            // A ParseException from building the request becomes a MalformedURLException, which is
            // an IOException, so callers handle a single family of exceptions.
            throw new MalformedURLException(e.getMessage());
        }
        HttpResponse response;
        try {
            // Runs the request with a 40000 ms timeout and no extra headers; a ParseException here
            // is rethrown as an IOException that names the URL.
            response = request.execute(40000L, new Headers.Header[0]);
        } catch (ParseException e) {
            throw new IOException(e.getMessage() + " " + url.toString());
        }
        if (response == null || response.statusLine.statusCode != HttpURLConnection.HTTP_OK) {
            String target = url.toString();
            // The error text is the URL alone when there is no response, or the URL followed by
            // the status line when the status is not 200.
            String failure = response != null ? TextUtil.builder(target).append(" - ").append(response.statusLine).toString() : target;
            throw new IOException(TextUtil.concat("Request failed: ", failure));
        }
        // Only synchronous calls read the body, and a missing body is then an error; asynchronous
        // calls return null even when the post succeeds.
        if (isSync) {
            byte[] responseBody = response.getBody();
            if (responseBody == null) {
                throw new IOException("Expecting response but there was none.");
            }
            message = MessageCodec.decode(new BufferedInputStream(new ByteArrayInputStream(responseBody)));
        }
        return message;
    }

    /**
     * Does nothing when the console host is empty. Any Throwable from serializing, compressing or
     * posting, OutOfMemoryError included, is logged and swallowed.
     */
    public static void postLogs(DeviceState wifi, DeviceInfoSource time, AgentSettings preferences, AgentUtilTaskResult auditIDResult, String token, String managementConsole, Logger log, Serializer serializer) {
        if (!managementConsole.isEmpty()) {
            List<AgentUtilTaskResult> agentUtilMessages = new ArrayList();
            agentUtilMessages.add(auditIDResult);
            logMessages.clear();
            logMessages.put(MoboPostLogType.AGENT_UTIL.getMessageTypeString(), agentUtilMessages);
            // System info is optional: if building it throws a RuntimeException, the error is
            // logged and the agent-util entry is still sent.
            if (MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc()) {
                try {
                    SystemInfoMessage systemInfoMessage = new SystemInfoMessage();
                    systemInfoMessage.setSystemInfo(SystemInfoBuilder.build(wifi, time, preferences));
                    systemInfoMessage.setServerDateTimeMillis(System.currentTimeMillis());
                    List<SystemInfoMessage> systemInfoMessages = new ArrayList<>(1);
                    systemInfoMessages.add(systemInfoMessage);
                    logMessages.put(MoboPostLogType.SYSTEM_INFO.getMessageTypeString(), systemInfoMessages);
                } catch (RuntimeException e) {
                    log.warn(TextUtil.builder("Problem occurred while retrieving system info: ").append(e.getMessage()).toString(), e);
                }
            }
            if (logMessages.size() > 0) {
                try {
                    byte[] payload = Compressor.compress(serializer.serialize(logMessages));
                    int length = payload.length;
                    Map<String, String> headers = buildHeaders(token);
                    headers.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
                    // The length header gives the size of the compressed payload; postRequest
                    // places the encoded headers in front of it in the request body.
                    headers.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(length));
                    // With isSync false, postRequest does not read the response body, and the null
                    // it returns is ignored here.
                    postRequest("postLogs", headers, managementConsole, payload, false);
                    log.debug("Writing payload complete: bytes=" + length);
                } catch (Throwable t) {
                    log.error("Unexpected error posting logs", t);
                    if (t instanceof OutOfMemoryError) {
                        log.error(TextUtil.builder("OutOfMemoryERror posting logs, payloadMap size: ").append(logMessages.size()).toString(), t);
                    }
                }
            }
        }
    }
}
