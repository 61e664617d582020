/*
 * Listens to connection events but acts on only one of them. A connect failure to an IPv6 address
 * while the parser reports VPN mode, with an ENETUNREACH message, makes it ask the service
 * callback to disable IPv6. Every other callback does nothing, and shouldRetry always returns
 * false.
 */
package agent.connectivity.v4;

import com.mobophiles.common.config.BlockedTrafficDetectionConfig;

import app.config.policy.LoggerFactory;
import app.agent.http.client.HttpResponse;
import app.agent.platform.vpn.ConnectionMode;
import app.agent.platform.vpn.ResponseParser;

import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.slf4j.Logger;

public class ConnectionErrorHandler implements ConnectionListener {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(ConnectionErrorHandler.class.getSimpleName());
    public final ServiceCallback listener;
    public final ResponseParser responseParser;

    public ConnectionErrorHandler(ServiceCallback listener, ResponseParser responseParser) {
        this.listener = listener;
        this.responseParser = responseParser;
    }

    @Override
    public void onResponse(HttpResponse response) {
    }

    @Override
    public boolean shouldRetry() {
        return false;
    }

    @Override
    public void onFailure(Exception e) {
    }

    @Override
    public void onException(Exception e) {
    }

    @Override
    public void onConnectError(SocketAddress socketAddress, Exception ex) {
        // All conditions must hold. The exception is a ConnectException whose non-null message
        // contains ENETUNREACH, the mode is VPN, and the target is an InetSocketAddress with an
        // IPv6 address. An IPv4 target or any other mode just returns.
        if (ex instanceof ConnectException && this.responseParser.getMode() == ConnectionMode.VPN && ex.getMessage() != null && ex.getMessage().contains("ENETUNREACH") && socketAddress != null && (socketAddress instanceof InetSocketAddress) && (((InetSocketAddress) socketAddress).getAddress() instanceof Inet6Address)) {
            LOG.warn("Error connecting to {}", socketAddress.toString(), ex);
            // No guard against repeats, so the action is sent again on each matching failure; the
            // callback decides what disabling IPv6 does.
            this.listener.onAction(ServiceCallback.Action.DISABLE_IPV6);
        }
    }

    @Override
    public void onBlockedTrafficConfig(BlockedTrafficDetectionConfig blockedTrafficDetection) {
    }

    @Override
    public void onServiceResult(int scanCount, String action, String authentication, String warning) {
    }

    @Override
    public void onFlag(boolean enable) {
    }
}
