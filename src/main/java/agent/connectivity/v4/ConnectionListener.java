package agent.connectivity.v4;

import com.mobophiles.common.config.BlockedTrafficDetectionConfig;

import app.agent.http.client.HttpResponse;

import java.net.SocketAddress;

/** Receives the events of a connection to a service: answers, failures and what they carry. */
public interface ConnectionListener {
    void onResponse(HttpResponse response);

    boolean shouldRetry();

    void onFailure(Exception e);

    void onException(Exception e);

    void onConnectError(SocketAddress socketAddress, Exception ex);

    void onBlockedTrafficConfig(BlockedTrafficDetectionConfig blockedTrafficDetection);

    void onServiceResult(int scanCount, String action, String authentication, String warning);

    void onFlag(boolean enable);
}
