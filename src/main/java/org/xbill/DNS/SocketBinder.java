package org.xbill.DNS;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Prepares each socket MoboResolver opens for a query before it is used
 * (on Android: VpnService.protect or Network.bindSocket, so the query leaves outside the VPN).
 */
public interface SocketBinder {
    void bind(DatagramSocket socket) throws IOException;

    void bind(Socket socket) throws IOException;
}
